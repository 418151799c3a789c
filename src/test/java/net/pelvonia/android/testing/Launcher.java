package net.pelvonia.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import java.util.TimeZone;
import oaserver.OaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the host's part. Run it as the README says, e.g.
 * mvn -q test -Dtest=Launcher -Dlaunch.user=zhangsan -Dlaunch.activity=net.pelvonia.android.leave.AppLeaveList -Dlaunch.extras=name=value,count=i:3
 * It starts the server stand-in, logs in as the user (as the missing web login would) on the user's own phone (permissions
 * granted, the phone bound to the user), starts MainActivity or the named
 * Activity with its extras, lets the looper run, prints the texts each screen shows and saves target/screens/NAME.png;
 * an Activity that the screen starts is started the same way (up to three).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

  @Test
  public void launch() throws Exception {
    OaServer server = Host.server();
    Application app = RuntimeEnvironment.getApplication();
    // the user's own phone: in the app's time zone, its permissions granted, bound to the user
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    Settings.Secure.putString(app.getContentResolver(), "android_id", "launcher-phone");
    String user = System.getProperty("launch.user", "zhangsan");
    if (!user.isEmpty()) {
      server.user(user).put("deviceId", "launcher-phone");
      System.out.println("logged in as " + Host.login(user).getString("UserRealName"));
    }
    Intent intent = new Intent(RuntimeEnvironment.getApplication(),
        Class.forName(System.getProperty("launch.activity", "net.pelvonia.android.main.MainActivity")));
    for (String extra : System.getProperty("launch.extras", "").split(",")) {
      int eq = extra.indexOf('=');
      if (eq < 0) continue;
      String name = extra.substring(0, eq), value = extra.substring(eq + 1);
      if (value.startsWith("i:")) intent.putExtra(name, Integer.parseInt(value.substring(2)));
      else if (value.startsWith("b:")) intent.putExtra(name, Boolean.parseBoolean(value.substring(2)));
      else intent.putExtra(name, value);
    }
    long settle = Long.getLong("launch.wait", 3000);
    for (int screens = 0; intent != null && screens < 4; screens++) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Activity a = Robolectric.buildActivity(cls, intent).setup().get();
      // the looper's clock moves with the real one, so delayed and repeated work runs
      for (long end = System.currentTimeMillis() + settle; System.currentTimeMillis() < end; Thread.sleep(20))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      System.out.println("== " + cls.getName() + " -> " + Host.screenshot(a, cls.getSimpleName()));
      for (String t : Host.texts(a.getWindow().getDecorView())) System.out.println("   " + t);
      ShadowActivity shadow = shadowOf(a);
      intent = shadow.getNextStartedActivity();
      if (intent != null && intent.getComponent() == null) intent = null;
    }
  }
}
