/*
 * Robolectric tests of the ChoosePersonOrGroup picker, opened the way other screens open it: an
 * intent carrying "checkPerson" (comma-separated ids already chosen, or "" for none) and
 * "canNoChoose". Each test logs in, builds the picker, picks rows either by building a row's view
 * and clicking it (tap) or by sending a real touch to an on-screen row (touchBox), then presses OK
 * and reads the "chooseList" result back as names (chosen).
 */
package net.pelvonia.android.work.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.DBManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import gov.melvono.dx.oa.demo.R;

/** The people and group picker other screens open for a result. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChoosePersonOrGroupTest {

  @Before
  public void setUp() {
    Host.server();
    // the app makes its tables once at its start, before any screen reads them from a thread
    DBManager.getInstance(RuntimeEnvironment.getApplication()).queryAllColleague();
  }

  /** The picker as WorkPlanAdd and AppLeaveApply open it, with the people chosen before. */
  private static ChoosePersonOrGroup picker(String checkPerson, boolean canNoChoose) {
    // With canNoChoose false, OK with nobody chosen is refused; with true it finishes with an
    // empty list (see nobodyChosenIsRefusedUnlessTheCallerAllowsIt).
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePersonOrGroup.class)
        .putExtra("checkPerson", checkPerson).putExtra("canNoChoose", canNoChoose);
    ChoosePersonOrGroup a = Robolectric.buildActivity(ChoosePersonOrGroup.class, intent).setup().get();
    ListView list = a.findViewById(R.id.listColleagueInfo);
    // The picker is returned only after the list has an adapter, because tap and touchBox read
    // rows through that adapter.
    Host.waitFor(() -> list.getAdapter() != null);
    return a;
  }

  /**
   * Finds the first adapter row matching text, builds that row's view with no recycled view, and
   * clicks its child viewId, so rows that are off screen can be used too; throws AssertionError
   * when nothing matches.
   */
  private static void tap(ChoosePersonOrGroup a, String text, int viewId) {
    ListView list = a.findViewById(R.id.listColleagueInfo);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      ColleagueListItem item = (ColleagueListItem) list.getAdapter().getItem(i);
      // A row matches by exact name, or as a group header: displayMode 1 with a group name
      // starting with text, so "示范单位/办公室" picks the department header and not a person row of that
      // department.
      if (text.equals(item.getName()) || (item.getGroupName() != null && item.getGroupName().startsWith(text) && item.getDisplayMode() == 1)) {
        list.getAdapter().getView(i, null, list).findViewById(viewId).performClick();
        return;
      }
    }
    throw new AssertionError(text + " not listed");
  }

  /** A finger on the check box of a shown row, handed down the views as on the phone. */
  private static void touchBox(ChoosePersonOrGroup a, String name) {
    ListView list = a.findViewById(R.id.listColleagueInfo);
    // Only child views laid out now are searched; child i shows adapter position
    // getFirstVisiblePosition() + i.
    for (int i = 0; i < list.getChildCount(); i++) {
      if (name.equals(((ColleagueListItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getName())) {
        View box = list.getChildAt(i).findViewById(R.id.cb_choose);
        int[] at = new int[2];
        box.getLocationInWindow(at);
        // Down then up at the centre of the box in window coordinates, sent from the decor view so
        // the list's own touch handling runs as on a device.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
          a.getWindow().getDecorView().dispatchTouchEvent(
              MotionEvent.obtain(0, 0, action, at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f, 0));
        // A click fired on ACTION_UP is posted to the main looper, so the looper is idled before
        // the caller presses OK.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError(name + " not shown");
  }

  /**
   * Reads the result intent's "chooseList" extra as an Object[] of ColleagueListItem and returns
   * their names in array order.
   */
  private static List<String> chosen(Activity a) {
    List<String> names = new ArrayList<>();
    for (Object o : (Object[]) shadowOf(a).getResultIntent().getSerializableExtra("chooseList"))
      names.add(((ColleagueListItem) o).getName());
    return names;
  }

  @Test
  public void chosenPeopleAndAWholeDepartmentComeBackInTheResult() {
    Host.login("admin");
    ChoosePersonOrGroup a = picker("", false);
    assertEquals("可选人员（3人）", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
    tap(a, "示范单位/办公室", R.id.cb_chooseAll);
    // Checking the department box chooses its two members at once, so the OK label reads "确定(2)".
    Host.waitFor(() -> ((TextView) a.findViewById(R.id.btn_ok)).getText().toString().equals("确定(2)"));
    // Clicking 王五's row adds a third person, so the result holds three names: the two department
    // members plus 王五.
    tap(a, "王五", R.id.rl_ColleagueItem);
    a.findViewById(R.id.btn_ok).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    List<String> names = chosen(a);
    assertEquals(3, names.size());
    assertTrue(names.contains("李四") && names.contains("张三") && names.contains("王五"));
  }

  @Test
  public void thePeopleChosenBeforeStayChosenAndCanBeDropped() {
    Host.login("admin");
    // The two preselected ids show as "确定(2)" before any tap; after touching 王五's box only 张三 is
    // returned, so these ids are 张三 and 王五.
    ChoosePersonOrGroup a = picker("3,4", false);
    assertEquals("确定(2)", ((TextView) a.findViewById(R.id.btn_ok)).getText().toString());
    touchBox(a, "王五");
    a.findViewById(R.id.btn_ok).performClick();
    assertEquals(List.of("张三"), chosen(a));
  }

  @Test
  public void nobodyChosenIsRefusedUnlessTheCallerAllowsIt() {
    Host.login("admin");
    ChoosePersonOrGroup strict = picker("", false);
    // With nothing chosen and canNoChoose false, OK shows a toast and the screen stays open.
    strict.findViewById(R.id.btn_ok).performClick();
    assertEquals("请至少选择一个人", ShadowToast.getTextOfLatestToast());
    assertFalse(strict.isFinishing());

    ChoosePersonOrGroup lenient = picker("", true);
    lenient.findViewById(R.id.btn_ok).performClick();
    // The lenient picker finishes and still sets a result, whose chooseList is empty.
    assertTrue(lenient.isFinishing());
    assertEquals(0, chosen(lenient).size());
  }

  @Test
  public void withoutNetworkTheFirstLoadSaysSoAndASearchFindsNobody() {
    Host.login("admin");
    // Clearing the active network makes the screen see no connection; this intent sets no
    // canNoChoose.
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    ChoosePersonOrGroup a = Robolectric.buildActivity(ChoosePersonOrGroup.class,
        new Intent(RuntimeEnvironment.getApplication(), ChoosePersonOrGroup.class).putExtra("checkPerson", "")).setup().get();
    Host.waitFor(() -> "网络连接不可用，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
    ((TextView) a.findViewById(R.id.et_search)).setText("张");
    // Typing in the search box reloads the list, which stays empty offline, so the title counts 0
    // people.
    ListView list = a.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> list.getAdapter() != null);
    assertEquals("可选人员（0人）", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
  }
}
