package net.pelvonia.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import oaserver.OaServer;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for tests and the launcher: the server stand-in, the missing web login, waiting, screens. */
public final class Host {
  private Host() {}

  private static int port;

  /**
   * Starts the office server stand-in once per test sandbox on a free port, points the app's server web root at it and
   * reloads the seed data. The app's singletons (the database, the screens' instances) are dropped too, since they outlive
   * each test's Application as they would not outlive the app's process. The
   * device is a phone on Wi-Fi that plays sounds and whose clock reads the real time (Robolectric's own clock starts at
   * 1970).
   */
  public static OaServer server() {
    DBManager.releaseInstance();
    MainActivity.instance = null;
    AppMainFrame.instance = null;
    ChatMainActivity.instance = null;
    try {
      if (port == 0) {
        try (ServerSocket free = new ServerSocket(0)) {
          port = free.getLocalPort();
        }
        System.setProperty("oa.server.port", String.valueOf(port));
      }
      OaServer s = OaServer.start();
      s.reset();
      ConfigHelper.setServerWebRoot(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port);
      SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
      wifi();
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the phone plays its sounds
      return s;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Does what the missing web login does: logs in to the stand-in and stores the user as the app reads it back. */
  public static JSONObject login(String loginName) {
    Context ctx = RuntimeEnvironment.getApplication();
    try {
      JSONObject answer = ask("GET", "LoginHandler.ashx", "?loginName=" + URLEncoder.encode(loginName, "UTF-8") + "&password=123456");
      assertTrue(answer.toString(), answer.getBoolean("Result"));
      ConfigHelper.setLastLoginUser(ctx, answer.getJSONObject("User").toString());
      ToolHelper.initialCurrentUser(ctx);
      return answer.getJSONObject("User");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The stand-in handler's JSON answer to a request as the web login and the Cordova pages send it (Robolectric runs
   *  no JavaScript): the handler with its query. */
  public static JSONObject ask(String method, String handler, String query) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(ConfigHelper.getServerWebRoot(RuntimeEnvironment.getApplication())
        + "/MobileClientAjaxServices/" + handler + query).openConnection();
    c.setRequestMethod(method);
    try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return new JSONObject(sc.next());
    }
  }

  /** Puts the device on Wi-Fi, as the app's network checks read it (type name included). */
  private static void wifi() {
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
        true, NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(wifi);
  }

  /** Sets the phone's clock to 03:00 in China on the first of next month (still last month in UTC); returns that month as the lists show it, e.g. "1月". */
  public static String earlyOnTheFirstOfNextMonth() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    c.add(Calendar.MONTH, 1);
    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 3, 0, 0);
    SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    return (c.get(Calendar.MONTH) + 1) + "月";
  }

  /** Runs the main looper until the condition holds (background work posts its results there), at most 60 s: a busy machine may take long. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 60 s");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Lays the view out again now, as the phone may at any moment (a scroll, the keyboard): a list whose rows changed
   *  without its being told fails here as it does there. The height grows by a pixel so that the layout runs. */
  public static void layoutNow(View v) {
    v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom() + 1);
  }

  /** The texts a screen shows, in layout order. */
  public static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View v, List<String> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  /** Draws the activity's window into target/screens/NAME.png (needs @GraphicsMode(NATIVE) to hold real pixels). */
  public static File screenshot(Activity a, String name) throws Exception {
    View root = a.getWindow().getDecorView();
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    File out = new File("target/screens/" + name + ".png");
    out.getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    return out;
  }
}
