/*
 * Tracks chooser activities in a process-wide stack: screens register themselves, finishActivity
 * drops one, and finishAllActivity closes the rest newest first.
 */
package com.garvetec.filechooser.util;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the open chooser screens so that a confirmed choice closes them all at once.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<Activity>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void finishActivity(Activity activity) {
        // Only a tracked activity is finished, and one already finishing is not asked again.
        if (activity != null && activityStack.remove(activity) && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            // Popping empties the stack, so a second call does nothing.
            Activity activity = activityStack.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
