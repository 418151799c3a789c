package net.pelvonia.android.leave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import gov.melvono.dx.oa.demo.R;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import net.pelvonia.android.adapters.ListChooseColleagueViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Steps the leave and business trip tests share: screens opened for a result, the approver picker, dialogs. */
public final class Screens {
  private Screens() {}

  public static <T extends Activity> T start(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
  }

  /** The screen the parent started for a result, started with the parent's Intent. */
  public static <T extends Activity> T child(Activity parent, Class<T> cls) {
    ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
    assertEquals(cls.getName(), next.intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, next.intent).setup().get();
  }

  /** Hands what the finished child set as its result back to the parent. */
  public static void deliver(Activity parent, Activity child) {
    Host.waitFor(child::isFinishing);
    shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  /** Ticks the colleague in the picker the parent opened and confirms. */
  public static void chooseApprover(Activity parent, String realName) {
    ChoosePersonOrGroup picker = child(parent, ChoosePersonOrGroup.class);
    ListView lv = picker.findViewById(R.id.listColleagueInfo);
    Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
    ListChooseColleagueViewAdapter a = (ListChooseColleagueViewAdapter) lv.getAdapter();
    for (int i = 0; i < a.getCount(); i++) {
      if (a.getItem(i).getDisplayMode() == 2 && a.getItem(i).getName().equals(realName)) {
        a.getView(i, null, lv).findViewById(R.id.rl_ColleagueItem).performClick();
        break;
      }
    }
    picker.findViewById(R.id.btn_ok).performClick();
    deliver(parent, picker);
  }

  /** Taps the screen's submit button (it has no id, the layout calls its click handler). */
  public static void submit(Activity a) {
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(found, "提交", View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }

  public static void confirm() {
    Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  public static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Clicks the row of the list that shows the given text. */
  public static void clickRow(ListView lv, String contains) {
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      View row = lv.getAdapter().getView(i, null, lv);
      if (Host.texts(row).contains(contains)) {
        lv.performItemClick(row, i, i);
        return;
      }
    }
    throw new AssertionError(contains + " not in the list");
  }

  /** The address book the main frame keeps locally (the screens show approvers' names from it). */
  public static void loadColleagues() throws Exception {
    String url = ConfigHelper.getServerWebRoot(RuntimeEnvironment.getApplication())
        + "/MobileClientAjaxServices/DownloadColleagueInfoHandler.ashx?mapuid=" + CurrentUser.getMapUserId();
    try (InputStream in = new URL(url).openStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
      db.clearColleagueTable();
      db.addColleaguesFromJsonString(sc.next().split("#")[1]);
    }
  }
}
