/*
 * Runs the application with its docflow and crash hooks overridden and checks what its startup and
 * crash handling do. The test application's onCreate has already run once with the default fields
 * before each test, so the docflow preferences start filled. The second test clears them, changes
 * one condition at a time and runs onCreate again.
 */
package com.evtania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import com.evtania.app.crash.FireCrasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = RHMOApplicationTest.DocflowApplication.class)
public class RHMOApplicationTest {

    /**
     * Test application whose fields steer the overridden hooks; tests change a field through app()
     * and then call onCreate again to see the effect.
     */
    public static class DocflowApplication extends RHMOApplication {
        String server = "http://127.0.0.1:18080";
        boolean enabled = true;
        /**
         * Returned from onAppCrashed; the first test expects TRY_RECOVER to restart the activity
         * that was in front.
         */
        FireCrasher.AfterAppCrashed afterCrash = FireCrasher.AfterAppCrashed.TRY_RECOVER;
        /**
         * Set by onAppCrashed so a test can check that the thrown object reached the hook as it
         * was.
         */
        Throwable crash;

        @Override
        protected boolean docflowEnabled() {
            return enabled;
        }

        @Override
        protected String getPushToken() {
            return "token-1";
        }

        @Override
        protected String getPushServer() {
            return server;
        }

        @Override
        protected FireCrasher.AfterAppCrashed onAppCrashed(Throwable throwable) {
            crash = throwable;
            return afterCrash;
        }
    }

    private static DocflowApplication app() {
        // The cast holds because the class-level Config makes DocflowApplication the application
        // of every test here.
        return (DocflowApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences docflow() {
        return app().getSharedPreferences("docflow_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void crashListenerRecoversTheActivityAndDocflowSettingsAreStored() {
        // Startup already stored the values of getPushServer and getPushToken, so no onCreate call
        // is needed first.
        assertEquals("http://127.0.0.1:18080", docflow().getString("server", null));
        assertEquals("token-1", docflow().getString("token", null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the default handler directly, as if the worker thread had thrown; the app's
        // startup must have installed it for the crash to reach onAppCrashed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
        assertSame(crash, app().crash);
        // With TRY_RECOVER the activity in front is started again, so the next started intent
        // names its class.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void docflowSettingsNeedTheMainProcessAServerAndDocflowEnabled() {
        // Cleared first because the startup onCreate has already written the server; otherwise
        // each null check below would fail.
        docflow().edit().clear().commit();
        app().server = "";
        app().onCreate();
        assertNull(docflow().getString("server", null));

        // The server is restored before disabling, so in this case only docflowEnabled returning
        // false blocks the write.
        app().server = "http://127.0.0.1:18080";
        app().enabled = false;
        app().onCreate();
        assertNull(docflow().getString("server", null));

        app().enabled = true;
        // Reports the current pid under a name with a suffix after the package, so the app does
        // not take itself for the main process and skips the settings.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName() + ":push", Process.myPid(), null);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
        app().onCreate();
        assertNull(docflow().getString("server", null));
    }
}
