package net.pelvonia.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import net.pelvonia.android.main.MainActivity;
import oaserver.OaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the host's part. Run it as the README says, e.g.
 * mvn -q test -Dtest=Launcher -Dlaunch.user=zhangsan -Dlaunch.activity=net.pelvonia.android.leave.AppLeaveList -Dlaunch.extras=name=value,count=i:3
 * It starts the server stand-in, logs in as the user (as the missing web login would) on the user's own phone (permissions
 * granted, the phone bound to the user), starts MainActivity as the app always starts, then the named Activity with its
 * extras as the web front-end would open it, lets the looper run, prints the texts each screen shows and saves
 * target/screens/NAME.png; an Activity that the screen starts is started the same way (up to three). Meanwhile it is the
 * phone's system: it runs the services the app starts and sends the minute tick at each new minute of the clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowReceiverContext.class, ShadowGifMovie.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
  private final Map<String, ServiceController<?>> services = new HashMap<>();
  private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
  private long minute = System.currentTimeMillis() / 60000;

  @Test
  public void launch() throws Exception {
    OaServer server = Host.server();
    Application app = RuntimeEnvironment.getApplication();
    ShadowReceiverContext.track(app);
    // the user's own phone: in the app's time zone, its permissions granted, bound to the user
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a spinner selects after the layout pass, as a phone does
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    Settings.Secure.putString(app.getContentResolver(), "android_id", "launcher-phone");
    String user = System.getProperty("launch.user", "zhangsan");
    if (!user.isEmpty()) {
      server.user(user).put("deviceId", "launcher-phone");
      System.out.println("logged in as " + Host.login(user).getString("UserRealName"));
    }
    Intent named = new Intent(app, Class.forName(System.getProperty("launch.activity", MainActivity.class.getName())));
    for (String extra : System.getProperty("launch.extras", "").split(",")) {
      int eq = extra.indexOf('=');
      if (eq < 0) continue;
      String name = extra.substring(0, eq), value = extra.substring(eq + 1);
      if (value.startsWith("i:")) named.putExtra(name, Integer.parseInt(value.substring(2)));
      else if (value.startsWith("b:")) named.putExtra(name, Boolean.parseBoolean(value.substring(2)));
      else named.putExtra(name, value);
    }
    // MainActivity first, as the app always starts; then the named screen, as the web front-end would open it
    Intent intent = new Intent(app, MainActivity.class);
    if (named.getComponent().equals(intent.getComponent())) {
      intent = named;
      named = null;
    }
    long settle = Long.getLong("launch.wait", 3000);
    for (int screens = 0; intent != null && screens < 4; screens++) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Activity a = Robolectric.buildActivity(cls, intent).setup().get();
      run(app, settle);
      System.out.println("== " + cls.getName() + " -> " + Host.screenshot(a, cls.getSimpleName()));
      for (String t : Host.texts(a.getWindow().getDecorView())) System.out.println("   " + t);
      ShadowActivity shadow = shadowOf(a);
      intent = shadow.getNextStartedActivity();
      if (intent != null && intent.getComponent() == null) intent = null;
      if (named != null) { // over what MainActivity opened (the first-launch guide, which a logged-in user has passed)
        shadow.clearNextStartedActivities();
        intent = named;
        named = null;
      }
    }
  }

  /**
   * Lets the app run as on the phone: the looper's clock moves with the real one, so delayed and repeated work runs; a
   * service the app starts runs (and the system reports it running); each new minute brings the system's minute tick.
   */
  @SuppressWarnings("unchecked")
  private void run(Application app, long millis) throws Exception {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
        ServiceController<?> service = services.get(started.getComponent().getClassName());
        if (service == null) {
          Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
          services.put(cls.getName(), service = Robolectric.buildService(cls, started).create());
          ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
          info.service = started.getComponent();
          running.add(info);
          shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
        service.withIntent(started).startCommand(0, 1);
      }
      if (System.currentTimeMillis() / 60000 != minute) {
        minute = System.currentTimeMillis() / 60000;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
      }
    }
  }
}
