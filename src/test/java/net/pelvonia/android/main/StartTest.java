/*
 * Robolectric tests of the app's start path: MainActivity's first launch (database, background
 * service, login page, first-launch guide), paging through the guide, restoring the logged-in user
 * on the clock's minute broadcast, and leaving with two back presses. setUp fetches the
 * application, calls Host.server() and clears the static CurrentUser id before each test.
 * startedAfter is the shared wait for an activity a MainActivity starts. It first waits for
 * MainActivity's static thread pool to exist, then polls for up to ten seconds.
 */
package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import gov.melvono.dx.oa.demo.R;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.guid.AppFirstLaunchDoor;
import net.pelvonia.android.guid.AppFirstLaunchGuid;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: MainActivity, the first-launch guide, the login on the minute tick, leaving with back twice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Host.server();
    // CurrentUser is static, so an id left by an earlier test would carry into this one; clearing
    // it lets the minute-tick test see the id come back.
    CurrentUser.setUserId(null);
  }

  /**
   * Returns the next activity intent the given MainActivity starts, or null once ten seconds pass
   * without one; a null is how the second launch shows the guide is not opened again.
   */
  private Intent startedAfter(MainActivity a) {
    Host.waitFor(() -> MainActivity.cachedThreadPool != null);
    long end = System.currentTimeMillis() + 10000;
    // A one-element array, because the lambda cannot assign a captured local variable but can fill
    // an array slot.
    Intent[] next = new Intent[1];
    // getNextStartedActivity removes the intent it returns, so the value is kept in next[0] inside
    // the same condition instead of being read a second time.
    Host.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null || System.currentTimeMillis() > end);
    return next[0];
  }

  /**
   * Depth-first search of the view tree that returns the first WebView found, or null if there is
   * none; used to read the URL the activity loaded.
   */
  private static WebView webView(android.view.View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
        if (w != null) return w;
      }
    return null;
  }

  @Test
  public void startOpensThePageTheServiceTheDatabaseAndTheGuideOnce() {
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The query returns an empty list rather than failing, so the first start has created the
    // tables.
    assertTrue(DBManager.getInstance(app).queryAllColleague().isEmpty());
    assertTrue(java.util.Arrays.asList(app.databaseList()).contains(DBHelper.DB_NAME));
    assertEquals(AppEndListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals("file:///android_asset/www/androidgovoa/login.html",
        shadowOf(webView(first.getWindow().getDecorView())).getLastLoadedUrl());
    assertEquals(AppFirstLaunchGuid.class.getName(), startedAfter(first).getComponent().getClassName());

    // A second start finishes the first MainActivity and, with the version already stored, opens
    // no guide.
    MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(first.isFinishing());
    assertNull(startedAfter(later));

    // Storing an older version name makes the next start treat the app as updated. The guide opens
    // again and the stored name is set back to the app's own version name.
    ConfigHelper.setCurrentAppVersionName(app, "0.9");
    MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(AppFirstLaunchGuid.class.getName(), startedAfter(updated).getComponent().getClassName());
    assertEquals(ToolHelper.getAppVersionName(app), ConfigHelper.getCurrentAppVersionName(app));
  }

  @Test
  public void aDatabaseFromAnEarlierVersionOpensAfterTheUpdate() {
    // Opening through DBHelper gives the current schema; lowering the stored version to 2 makes
    // the next open run the upgrade to 3 over tables that already hold the columns, and it must
    // still finish at version 3.
    SQLiteDatabase earlier = new DBHelper(app).getWritableDatabase(); // its tables already have the added columns
    earlier.setVersion(2);
    earlier.close();
    SQLiteDatabase updated = new DBHelper(app).getWritableDatabase();
    assertEquals(3, updated.getVersion());
    updated.close();
  }

  @Test
  public void guidePagesThroughAndOpensTheApp() {
    AppFirstLaunchGuid guide = Robolectric.buildActivity(AppFirstLaunchGuid.class).setup().get();
    ViewPager pager = guide.findViewById(R.id.appfirstlaunch_viewpager);
    assertEquals(3, pager.getAdapter().getCount());
    assertTrue(Host.texts(pager).contains("版本号 " + ToolHelper.getAppVersionName(app)));
    // After the jump to the last page, the pager keeps two child pages. The version text is absent
    // from them, so it appears on the first page only.
    pager.setCurrentItem(2, false);
    Host.waitFor(() -> pager.getCurrentItem() == 2 && pager.getChildCount() == 2);
    assertFalse(Host.texts(pager).contains("版本号 " + ToolHelper.getAppVersionName(app)));
    // Auto-login is still "no" before the start button is pressed.
    assertEquals("no", ConfigHelper.getAutoLoginSign(app));
    ((Button) pager.getChildAt(1).findViewById(R.id.btnStartApp1)).performClick();
    assertEquals(AppFirstLaunchDoor.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    assertTrue(guide.isFinishing());
  }

  @Test
  public void minuteTickRestoresTheLoggedInUser() {
    // The service is created before the broadcast, because the test relies on it to handle the
    // minute tick.
    Robolectric.buildService(AppEndListener.class).create();
    Host.login("lisi");
    // After login, clearing the in-memory id leaves only what login stored, which the tick has to
    // read back.
    CurrentUser.setUserId(null);
    app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    Host.waitFor(() -> CurrentUser.getUserId() != null);
    assertEquals("2", CurrentUser.getUserId());
    assertEquals("李四", CurrentUser.getUserRealName());
    assertEquals("办公室", CurrentUser.getUserDepName());
    assertEquals("主任", CurrentUser.getUserPost());
    assertEquals(500, CurrentUser.getUserSignInRadius());
    assertEquals("08:00:00", CurrentUser.getFirstSignInTimeLimit());
  }

  @Test
  public void nothingStoredLeavesNoUser() {
    // With no user stored in this test's fresh app data, initialCurrentUser leaves the id null.
    ToolHelper.initialCurrentUser(app);
    assertNull(CurrentUser.getUserId());
  }

  @Test
  public void backTwiceLeaves() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first back press is consumed (onKeyDown returns true) and only shows the toast; the
    // second press, straight after, finishes the activity.
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals("再点击一次退出系统", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(a.isFinishing());
  }
}
