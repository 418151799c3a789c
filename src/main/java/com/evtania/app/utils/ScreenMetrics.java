/*
 * Reads the display size in pixels from the system resources rather than from an activity's own
 * configuration.
 */
package com.evtania.app.utils;

import android.content.res.Resources;

public class ScreenMetrics {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
