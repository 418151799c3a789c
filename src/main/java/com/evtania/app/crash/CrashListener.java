package com.evtania.app.crash;

import android.app.Activity;
import android.content.Intent;

/**
 * Told by FireCrasher of every uncaught exception, with the activity that was in front.
 */
public abstract class CrashListener {
    boolean recovering;

    public abstract void onCrash(Throwable throwable, Activity activity);

    /**
     * Starts the crashed activity again in a new task and keeps the crash from ending the app.
     */
    public void recover(Activity activity) {
        recovering = true;
        if (activity != null) {
            Intent intent = new Intent(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
