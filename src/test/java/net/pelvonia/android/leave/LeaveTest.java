/*
 * Tests the leave screens against the in-process server: applying from the monthly list, following
 * a request in the list and its detail, switching months, and reviewing as an approver. Screens
 * helpers start activities, open the screen a click started (child) and hand its result back to
 * the opener (deliver); confirm() follows each submit. file() writes a pending request straight
 * into the server's leaves array so review tests skip the apply screens. The ids are consistent
 * across files: zhangsan is 3, lisi 2, wangwu 4, matching userId and ApprovalIDGroup.
 */
package net.pelvonia.android.leave;

import static net.pelvonia.android.leave.Screens.child;
import static net.pelvonia.android.leave.Screens.clickRow;
import static net.pelvonia.android.leave.Screens.confirm;
import static net.pelvonia.android.leave.Screens.deliver;
import static net.pelvonia.android.leave.Screens.start;
import static net.pelvonia.android.leave.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import gov.melvono.dx.oa.demo.R;
import java.util.Calendar;
import java.util.List;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import oaserver.OaServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Apply for leave, follow it in my month's list and its detail, choose another month, review it. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
  OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
  }

  /** A pending request of zhangsan's for lisi, as AppLeaveApply files it. */
  JSONObject file(String id, String start, String type) throws Exception {
    // A pending request from user 3 whose only approver is 2, written as "|2|", with no audits
    // yet; the start date also gives the submit day.
    JSONObject l = new JSONObject().put("ID", id).put("userId", 3).put("leavestarttime", start).put("leaveendtime", "")
        .put("leavestarttimeday", "全天").put("leaveendtimeday", "").put("leavestartweekday", "星期一")
        .put("leaveendweekday", "").put("leavetime", "1.0").put("leavetype", type).put("leavereasons", "看病")
        .put("isAssignOutWork", 0).put("ApprovalIDGroup", "|2|").put("submitTime", start + " 08:00:00")
        .put("state", "审批中").put("refuseReason", "").put("audits", new JSONArray());
    // JSONArray.put keeps this same object, so a caller changing the returned request changes the
    // server's copy; everyApproverMustApprove relies on that.
    server.state().getJSONArray("leaves").put(l);
    return l;
  }

  AppLeaveList myList(Intent intent) {
    AppLeaveList list = start(AppLeaveList.class, intent);
    // The list loads asynchronously; a set adapter means its first query has returned.
    Host.waitFor(() -> ((ListView) list.findViewById(R.id.app_leave_list_item)).getAdapter() != null);
    return list;
  }

  @Test
  public void myListOpensOnChinasDateEarlyInTheMorning() throws Exception {
    String month = Host.earlyOnTheFirstOfNextMonth();
    Host.login("zhangsan");
    // The month label must equal the month string Host.earlyOnTheFirstOfNextMonth returns.
    assertEquals(month, text(start(AppLeaveList.class, new Intent()), R.id.tv_qmonth));
  }

  @Test
  public void applyForLeaveShowsInMyListAndDetail() throws Exception {
    Host.login("zhangsan");
    AppLeaveList list = myList(new Intent());
    list.findViewById(R.id.right_btn).performClick();
    AppLeaveApply apply = child(list, AppLeaveApply.class);

    apply.findViewById(R.id.tv_LeaveType).performClick();
    LeaveTypeList types = child(apply, LeaveTypeList.class);
    ListView lv = types.findViewById(R.id.app_leavetype_list_item);
    Host.waitFor(() -> lv.getAdapter() != null);
    // The server offers three leave types.
    assertEquals(3, lv.getAdapter().getCount());
    clickRow(lv, "病假");
    deliver(apply, types);
    apply.findViewById(R.id.check_op3).performClick();
    ((EditText) apply.findViewById(R.id.et_LeaveReasons)).setText("看病");
    ((View) apply.findViewById(R.id.tv_choosedperson).getParent()).performClick();
    Screens.chooseApprover(apply, "李四");
    assertEquals("李四", text(apply, R.id.tv_choosedperson));
    // With option check_op3 the whole-day total is 1.0; the missing-field test gets 0.5 with
    // check_op1.
    assertEquals("1.0", text(apply, R.id.tv_ApplySumDay));

    Screens.submit(apply);
    confirm();
    deliver(list, apply);

    // The server holds no requests before the submit, so index 0 is the one just filed.
    JSONObject l = server.state().getJSONArray("leaves").getJSONObject(0);
    assertEquals("病假", l.getString("leavetype"));
    assertEquals("|2|", l.getString("ApprovalIDGroup"));
    assertEquals("审批中", l.getString("state"));
    Host.waitFor(() -> server.find("schedules", "kind", "请假") != null); // ScheduleAddTask posts the entry in the background
    JSONObject schedule = server.find("schedules", "kind", "请假");
    assertEquals(3, schedule.getInt("uid"));

    // One request awaiting approval counts in tv_pending, and its row is labelled 待审.
    Host.waitFor(() -> text(list, R.id.tv_pending).equals("1"));
    assertTrue(Host.texts(list.getWindow().getDecorView()).toString(), Host.texts(list.getWindow().getDecorView()).contains("待审"));
    clickRow(list.findViewById(R.id.app_leave_list_item), "病假");
    UserLeaveInfo info = start(UserLeaveInfo.class, shadowOf(list).getNextStartedActivity());
    Host.waitFor(() -> text(info, R.id.tv_LeaveType).equals("病假"));
    assertEquals("看病", text(info, R.id.tv_ApplyReasons));
    // The detail's process section states the approver has not acted yet.
    assertTrue(Host.texts(info.findViewById(R.id.ll_process)).contains("李四还未进行审批。"));
  }

  @Test
  public void applyWithAFieldMissingOrNoServerIsRefused() throws Exception {
    Host.login("zhangsan");
    AppLeaveApply apply = start(AppLeaveApply.class, new Intent());
    Screens.submit(apply);
    // The reason is checked before the type, so with both empty the reason message comes first.
    assertEquals("请输入请假原因", ShadowToast.getTextOfLatestToast());
    ((EditText) apply.findViewById(R.id.et_LeaveReasons)).setText("看病");
    Screens.submit(apply);
    assertEquals("请选择请假类别", ShadowToast.getTextOfLatestToast());
    child(apply, LeaveTypeList.class);
    apply.findViewById(R.id.check_op1).performClick();
    ((View) apply.findViewById(R.id.tv_choosedperson).getParent()).performClick();
    Screens.chooseApprover(apply, "李四");
    apply.findViewById(R.id.tv_LeaveType).performClick();
    LeaveTypeList types = child(apply, LeaveTypeList.class);
    Host.waitFor(() -> ((ListView) types.findViewById(R.id.app_leavetype_list_item)).getAdapter() != null);
    clickRow(types.findViewById(R.id.app_leavetype_list_item), "事假");
    deliver(apply, types);
    assertEquals("0.5", text(apply, R.id.tv_ApplySumDay));

    // With the server root pointed where nothing listens, the submit fails, the screen stays open
    // and no request is filed.
    ConfigHelper.setServerWebRoot(apply, "http://127.0.0.1:9"); // nothing answers there
    Screens.submit(apply);
    confirm();
    Host.waitFor(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(apply.isFinishing());
    assertEquals(0, server.state().getJSONArray("leaves").length());
  }

  @Test
  public void anotherMonthShowsThatMonthsRequestsOnly() throws Exception {
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
    // L1 falls in January, L2 on the first of the current month.
    file("L1", year + "-01-05", "事假");
    file("L2", String.format("%d-%02d-01", year, month), "病假");
    Host.login("zhangsan");
    AppLeaveList list = myList(new Intent());
    list.findViewById(R.id.ll_YearMonth).performClick();
    DialogHistoryList months = child(list, DialogHistoryList.class);
    ListView lv = months.findViewById(R.id.app_dialog_history_list_item);
    Host.waitFor(() -> lv.getAdapter() != null);
    // The month picker lists one row per month from January to the current month.
    assertEquals(month, lv.getAdapter().getCount());
    assertEquals(year + "年", text(months, R.id.tv_qyear));
    clickRow(lv, "1月");
    deliver(list, months);
    Host.waitFor(() -> text(list, R.id.tv_qmonth).equals("1月") && text(list, R.id.tv_pending).equals("1")
        && Host.texts(list.findViewById(R.id.app_leave_list_item)).toString().contains("事假"));
    String shown = Host.texts(list.findViewById(R.id.app_leave_list_item)).toString();
    assertTrue(shown, shown.contains("事假"));
    // 病假 appears under January only when the current month is January, since L2 then falls there
    // too.
    assertEquals(month == 1, shown.contains("病假"));

    // February is checked only when it lies before the current month; in February L2 itself would
    // be listed.
    if (month > 2) { // a month with none
      list.findViewById(R.id.ll_YearMonth).performClick();
      DialogHistoryList again = child(list, DialogHistoryList.class);
      ListView lv2 = again.findViewById(R.id.app_dialog_history_list_item);
      Host.waitFor(() -> lv2.getAdapter() != null);
      clickRow(lv2, "2月");
      deliver(list, again);
      // An empty month shows the hint and hides the list.
      Host.waitFor(() -> list.findViewById(R.id.ll_Hint).getVisibility() == View.VISIBLE);
      assertEquals(View.GONE, list.findViewById(R.id.ll_List).getVisibility());
    }
  }

  @Test
  public void approverRejectsFromTheNotificationAndTheApplicantSeesIt() throws Exception {
    file("L1", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "病假");
    Host.login("lisi");
    Screens.loadColleagues();
    Context app = RuntimeEnvironment.getApplication();
    OfflineMsgHelper.execCommand(app, "ReceiveLeaveApplicationTask#L1#3#张三的请假申请"); // the list opens with only applicationId
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Opens the review list from the intent saved in the notification's content PendingIntent, as
    // a tap on it would.
    Intent open = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
    UserLeaveAuditList audits = Robolectric.buildActivity(UserLeaveAuditList.class, open).setup().get();
    Host.waitFor(() -> text(audits, R.id.tv_pending).equals("1"));
    // The review list opens on the current month.
    assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月", text(audits, R.id.tv_qmonth));
    clickRow(audits.findViewById(R.id.listLeaveApplication), "张三");
    UserLeaveAudit audit = child(audits, UserLeaveAudit.class);
    Host.waitFor(() -> audit.findViewById(R.id.tv_Submit).getVisibility() == View.VISIBLE);
    assertEquals("病假", text(audit, R.id.tv_LeaveType));
    ((RadioButton) audit.findViewById(R.id.rb_refuse)).setChecked(true);
    audit.findViewById(R.id.tv_Submit).performClick();
    // Refusing requires a reason; without one the screen only shows a message.
    assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
    ((EditText) audit.findViewById(R.id.et_leaveRefuse)).setText("人手不足");
    audit.findViewById(R.id.tv_Submit).performClick();
    confirm();
    deliver(audits, audit);
    JSONObject l = server.state().getJSONArray("leaves").getJSONObject(0);
    assertEquals("审批不通过", l.getString("state"));
    assertEquals("人手不足", l.getString("refuseReason"));
    // After the rejection the request moves from the pending count to the rejected count.
    Host.waitFor(() -> text(audits, R.id.tv_failurepend).equals("1") && text(audits, R.id.tv_pending).equals("0"));

    Host.login("zhangsan");
    AppLeaveList list = myList(new Intent());
    Host.waitFor(() -> text(list, R.id.tv_failurepend).equals("1"));
    // As the applicant, zhangsan sees the rejection in his list and in the detail, including the
    // reason and both process lines.
    assertTrue(Host.texts(list.findViewById(R.id.app_leave_list_item)).contains("驳回"));
    UserLeaveInfo info = start(UserLeaveInfo.class, new Intent().putExtra("applicationId", "L1"));
    Host.waitFor(() -> text(info, R.id.tv_LeaveType).equals("病假"));
    assertEquals("人手不足", text(info, R.id.et_refuseReason));
    List<String> process = Host.texts(info.findViewById(R.id.ll_process));
    assertTrue(process.toString(), process.contains("李四驳回了该申请。") && process.contains("该申请已被驳回。"));
  }

  @Test
  public void aReviewWhoseRequestCannotBeLoadedDecidesNothing() throws Exception {
    file("L1", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "病假");
    Host.login("lisi");
    Screens.loadColleagues();
    UserLeaveAuditList audits = start(UserLeaveAuditList.class, new Intent());
    Host.waitFor(() -> text(audits, R.id.tv_pending).equals("1"));
    clickRow(audits.findViewById(R.id.listLeaveApplication), "张三");
    ConfigHelper.setServerWebRoot(audits, "http://127.0.0.1:9"); // nothing answers there
    UserLeaveAudit audit = child(audits, UserLeaveAudit.class);
    // With the server unreachable when the review screen loads the request, it reports the failure
    // and stays open, and no decision is sent.
    Host.waitFor(() -> "获取审批信息失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(audit.isFinishing());
  }

  @Test
  public void everyApproverMustApprove() throws Exception {
    // Two approvers, 2 and 4; the request is approved only after both act, so after lisi alone it
    // stays 审批中.
    file("L1", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "事假").put("ApprovalIDGroup", "|2|,|4|");
    for (String approver : new String[] {"lisi", "wangwu"}) {
      Host.login(approver);
      Screens.loadColleagues();
      UserLeaveAuditList audits = start(UserLeaveAuditList.class, new Intent());
      Host.waitFor(() -> text(audits, R.id.tv_pending).equals("1"));
      clickRow(audits.findViewById(R.id.listLeaveApplication), "张三");
      UserLeaveAudit audit = child(audits, UserLeaveAudit.class);
      Host.waitFor(() -> audit.findViewById(R.id.tv_Submit).getVisibility() == View.VISIBLE);
      audit.findViewById(R.id.tv_Submit).performClick();
      confirm();
      deliver(audits, audit);
      assertEquals(approver.equals("lisi") ? "审批中" : "审批通过",
          server.state().getJSONArray("leaves").getJSONObject(0).getString("state"));
    }
  }
}
