package net.pelvonia.android.testing;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The host's part: a receiver an Activity keeps in a field and registers gets that Activity as its Context, as on a
 * device (Robolectric hands it the sender's Context); the chat receivers cast it to the screen that registered them.
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverContext extends ShadowBroadcastReceiver {
  private static final List<Activity> ACTIVITIES = new ArrayList<>();
  @RealObject BroadcastReceiver real;

  /** Follows the activities the test or the launcher starts. */
  public static void track(Application app) {
    ACTIVITIES.clear();
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity a, Bundle b) { ACTIVITIES.add(a); }
      public void onActivityDestroyed(Activity a) { ACTIVITIES.remove(a); }
      public void onActivityStarted(Activity a) {}
      public void onActivityResumed(Activity a) {}
      public void onActivityPaused(Activity a) {}
      public void onActivityStopped(Activity a) {}
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    });
  }

  @Override
  public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
    for (Activity a : new ArrayList<>(ACTIVITIES)) {
      for (Field f : a.getClass().getDeclaredFields()) {
        try {
          f.setAccessible(true);
          if (BroadcastReceiver.class.isAssignableFrom(f.getType()) && f.get(a) == real) context = a;
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      }
    }
    super.onReceive(context, intent, abort);
  }
}
