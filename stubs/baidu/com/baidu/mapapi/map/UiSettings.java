// Stand-in for the Baidu map SDK gesture and compass settings: values are kept, nothing is drawn or handled.
package com.baidu.mapapi.map;

public class UiSettings {
    public boolean compassEnabled, overlookingGesturesEnabled, rotateGesturesEnabled, scrollGesturesEnabled,
            zoomGesturesEnabled;

    public void setCompassEnabled(boolean b) { compassEnabled = b; }
    public void setOverlookingGesturesEnabled(boolean b) { overlookingGesturesEnabled = b; }
    public void setRotateGesturesEnabled(boolean b) { rotateGesturesEnabled = b; }
    public void setScrollGesturesEnabled(boolean b) { scrollGesturesEnabled = b; }
    public void setZoomGesturesEnabled(boolean b) { zoomGesturesEnabled = b; }
}
