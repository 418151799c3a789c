// Stand-in for the Baidu map SDK initializer: nothing to load, the map stand-in needs no native engine.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
