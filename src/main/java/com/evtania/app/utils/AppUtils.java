package com.evtania.app.utils;

import android.content.Context;
import android.os.Vibrator;

public class AppUtils {

    /**
     * Vibrates for the given milliseconds when the device has a vibrator.
     */
    public static void vibrator(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }
}
