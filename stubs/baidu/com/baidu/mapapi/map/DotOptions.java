// Stand-in for the Baidu map SDK dot overlay: keeps centre, radius (pixels) and colour.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class DotOptions extends OverlayOptions {
    public LatLng center;
    public int radius, color;

    public DotOptions center(LatLng center) { this.center = center; return this; }
    public DotOptions radius(int radius) { this.radius = radius; return this; }
    public DotOptions color(int color) { this.color = color; return this; }
}
