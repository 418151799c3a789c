/*
 * Routes each uncaught exception in the process to one CrashListener, along with the activity most
 * recently created or resumed. install registers lifecycle callbacks that keep a weak reference to
 * that activity, then replaces the default uncaught-exception handler and keeps the one it
 * replaced. The listener's recovering flag is the state the two share: it is cleared before
 * onCrash, and only a recover call made during onCrash stops the crash from reaching the old
 * handler.
 */
package com.evtania.app.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Hands uncaught exceptions to a CrashListener. Unless the listener recovers, the exception goes
 * on to the handler that was installed before.
 */
public class FireCrasher {

    public enum AfterAppCrashed {
        TRY_RECOVER
    }

    /**
     * Weak, so a finished activity can still be collected; get() then returns null and onCrash
     * receives null.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static void install(Application application, final CrashListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Read before the replacement, so an unrecovered crash still ends the way it did without
        // this class.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Cleared on each crash, so a recovery from an earlier crash does not carry over.
                listener.recovering = false;
                listener.onCrash(throwable, topActivity.get());
                // If there is no old handler and no recovery, nothing more happens and the thread
                // ends.
                if (!listener.recovering && previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else if (listener.recovering && thread == Looper.getMainLooper().getThread()) {
                    try {
                        // On the main thread, re-entering the looper lets the app keep handling
                        // messages after the crash; a recovering non-main thread simply ends.
                        Looper.loop();
                    } catch (Throwable next) {
                        // A throwable escaping the resumed loop goes through this same handler, so
                        // the listener sees each later crash first.
                        uncaughtException(thread, next);
                    }
                }
            }
        });
    }
}
