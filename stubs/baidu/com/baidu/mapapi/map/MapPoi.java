// Stand-in for the Baidu map SDK point of interest clicked on the map; the stand-in map has none to offer.
package com.baidu.mapapi.map;

public class MapPoi {
}
