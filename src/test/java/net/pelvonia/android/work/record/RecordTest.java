/*
 * Robolectric tests of going-out reports: filing one through RecordInfoActivity from
 * RecordListActivity, and the auditor's view with list type 2. Each test starts the server in
 * setUp and checks the stored "records" entries, using the leave package's Screens helpers to open
 * child screens, choose an approver and return results.
 */
package net.pelvonia.android.work.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.pelvonia.android.leave.Screens;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.work.Steps;
import oaserver.OaServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Going-out reports: filing one, my reports, the reports naming me. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
  private OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
  }

  /** Opens the time picker of the field and takes the time it offers. */
  private static void pickTime(RecordInfoActivity info, int field) {
    info.findViewById(field).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aReportFiledShowsInMyReports() {
    Host.login("zhangsan");
    RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
    View rows = list.findViewById(R.id.listview);
    // The seeded report "到税务局办事" shows once the list has loaded.
    Host.waitFor(() -> Host.texts(rows).contains("到税务局办事"));

    list.findViewById(R.id.right_btn).performClick();
    RecordInfoActivity info = Screens.child(list, RecordInfoActivity.class);
    assertEquals("张三", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
    pickTime(info, R.id.tv_starttime);
    pickTime(info, R.id.tv_endtime);
    info.findViewById(R.id.tv_persons).performClick();
    Screens.chooseApprover(info, "李四");
    assertEquals("李四", ((TextView) info.findViewById(R.id.tv_persons)).getText().toString());
    ((EditText) info.findViewById(R.id.tv_info)).setText("去银行办理业务");
    info.findViewById(R.id.right_btn).performClick();
    // Passes the info screen's result back to the list, which reloads and shows the new reason.
    Screens.deliver(list, info);
    Host.waitFor(() -> Host.texts(rows).contains("去银行办理业务"));

    JSONObject filed = server.find("records", "REASONS", "去银行办理业务");
    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    day.setTimeZone(TimeZone.getTimeZone("GMT+8:00")); // the screen's clock
    String today = day.format(new Date());
    // Accepting the offered times gives today at 09:00 and 17:30 on the screen's clock.
    assertEquals(today + "T09:00:00", filed.optString("STARTTIME"));
    assertEquals(today + "T17:30:00", filed.optString("ENDTIME"));
    // The report stores zhangsan as user "3" and the chosen auditor 李四 as "2".
    assertEquals("3", filed.optString("USERMAPID"));
    assertEquals("2", filed.optString("AUDITOR"));
  }

  @Test
  public void noReasonIsRefusedAndTheAuditorSeesTheReportsNamingHim() {
    Host.login("zhangsan");
    RecordInfoActivity info = Robolectric.buildActivity(RecordInfoActivity.class).setup().get();
    pickTime(info, R.id.tv_starttime);
    pickTime(info, R.id.tv_endtime);
    info.findViewById(R.id.right_btn).performClick();
    // Times alone are not enough: with no reason the save is refused and only the seeded record
    // stays on the server.
    assertEquals("请填写外出事由！", ShadowToast.getTextOfLatestToast());
    assertEquals(1, server.state().optJSONArray("records").length());

    Host.login("lisi");
    // Type 2 lists the reports that name the signed-in user as auditor, and there the add button
    // is hidden.
    RecordListActivity auditor = Robolectric.buildActivity(RecordListActivity.class, new Intent().putExtra("type", 2)).setup().get();
    ListView rows = ((PullToRefreshListView) auditor.findViewById(R.id.listview)).getRefreshableView();
    Host.waitFor(() -> Host.texts(rows).contains("到税务局办事"));
    assertEquals(View.GONE, auditor.findViewById(R.id.right_btn).getVisibility());

    rows.performItemClick(rows.getChildAt(1), 1, 1); // row 0 is the pull-to-refresh header
    Intent open = shadowOf(auditor).getNextStartedActivityForResult().intent;
    RecordInfoActivity detail = Robolectric.buildActivity(RecordInfoActivity.class, open).setup().get();
    // Opened from this list, the screen shows the report as details with no save button.
    assertEquals("报备详情", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
    assertEquals("张三", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
    assertEquals(View.GONE, detail.findViewById(R.id.right_btn).getVisibility());

    ((EditText) auditor.findViewById(R.id.et_search)).setText("银行");
    Host.waitFor(() -> !Host.texts(rows).contains("到税务局办事"));
  }
}
