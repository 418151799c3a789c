// Stand-in for the Baidu location SDK client (a device): start() delivers, on the main looper, a fix read from the
// system properties baidu.location.lat/.lng/.addr/.describe/.type, again every scan span until stop(). Without .addr the
// address is the coordinates ("北纬25.04 东经102.71"), without .describe "当前位置".
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    /** Kind of fix delivered when baidu.location.lat or .lng is not set: no position could be had. */
    static final int TYPE_NO_FIX = 62;

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            BDLocation location = read();
            for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(deliver);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public boolean isStarted() {
        return started;
    }

    private static BDLocation read() {
        String lat = System.getProperty("baidu.location.lat");
        String lng = System.getProperty("baidu.location.lng");
        if (lat == null || lng == null) return new BDLocation(0, 0, null, null, TYPE_NO_FIX);
        return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lng),
                System.getProperty("baidu.location.addr", "北纬" + lat + " 东经" + lng),
                System.getProperty("baidu.location.describe", "当前位置"),
                Integer.getInteger("baidu.location.type", BDLocation.TypeNetWorkLocation));
    }
}
