package net.pelvonia.android.overwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.pelvonia.android.attendance.AttendanceTest.confirm;
import static net.pelvonia.android.attendance.AttendanceTest.login;
import static net.pelvonia.android.attendance.AttendanceTest.phone;
import static net.pelvonia.android.attendance.AttendanceTest.refusesOtherPhoneAndMockedPosition;
import static net.pelvonia.android.attendance.AttendanceTest.standAt;
import static net.pelvonia.android.attendance.AttendanceTest.start;
import static net.pelvonia.android.attendance.AttendanceTest.text;
import static net.pelvonia.android.attendance.AttendanceTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import com.baidu.mapapi.map.MapView;
import gov.melvono.dx.oa.demo.R;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.main.UserOverWorkApplication;
import net.pelvonia.android.main.UserOverWorkAudit;
import net.pelvonia.android.main.UserOverWorkAuditList;
import net.pelvonia.android.main.UserOverWorkSignIn;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import oaserver.OaServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Clock overtime, ask for approval above the limit, review it. */
@RunWith(RobolectricTestRunner.class)
public class OverWorkTest {
  OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
    System.setProperty("oa.server.now", "2026-12-17 18:30:00"); // a work day, after 17:30
    // A position the tests treat as inside the sign-in range; the refusal test moves the latitude
    // to 25.0600 to fall outside it.
    standAt("25.0401", "102.7101");
    phone();
  }

  @After
  public void tearDown() {
    // Clearing the property keeps a later test in the same JVM from inheriting a fixed server
    // time.
    System.clearProperty("oa.server.now");
  }

  /**
   * Records are read in the order they were stored, so index 0 is the clock-in and index 1 the
   * clock-out. optJSONArray gives null for an absent key, so the length checks rely on the state
   * holding this array.
   */
  JSONArray records() {
    return server.state().optJSONArray("overWorkRecords");
  }

  /** Opens the overtime clock, waits for the location, taps the button. */
  UserOverWorkSignIn clock(String now) {
    // Set before the screen starts, so the requests it makes on opening see this time.
    System.setProperty("oa.server.now", now);
    UserOverWorkSignIn a = start(UserOverWorkSignIn.class, new Intent());
    Button ok = a.findViewById(R.id.btn_ok);
    // The tap waits until the screen enables the button, so it happens with the location in hand.
    waitFor(ok::isEnabled);
    ok.performClick();
    return a;
  }

  /** zhangsan clocks overtime in at 18:30 and out at the given time. */
  UserOverWorkSignIn clockInAndOut(String out) throws Exception {
    login("zhangsan", null);
    UserOverWorkSignIn a = clock("2026-12-17 18:30:00");
    // Waiting for the sign-in toast ensures the clock-in is stored before the clock-out screen
    // asks for the day's state.
    waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
    // The first screen is finished so the second opens fresh and reads the stored clock-in.
    a.finish();
    UserOverWorkSignIn b = clock(out);
    confirm();
    return b;
  }

  /** ... and asks lisi to approve 2.5 hours. */
  void applyToLisi() throws Exception {
    // 18:30 to 21:00 is 2.5 hours, above the limit, so the clock-out opens the application form
    // instead of closing the pair.
    UserOverWorkSignIn b = clockInAndOut("2026-12-17 21:00:00");
    // A one-slot array lets the lambda store the intent it finds, since a lambda may only capture
    // effectively final locals.
    Intent[] form = new Intent[1];
    waitFor(() -> (form[0] = shadowOf(b).getNextStartedActivity()) != null);
    UserOverWorkApplication apply = start(UserOverWorkApplication.class, form[0]);
    assertEquals("示范单位本部", text(apply, R.id.tv_signInPlace));
    ((View) apply.findViewById(R.id.rl_auditPerson)).performClick();
    ColleagueListItem lisi = new ColleagueListItem();
    lisi.setUserId("2");
    lisi.setName("李四");
    // Feeds the chooser's result back as if a colleague were picked; user id "2" is what the tests
    // later expect in sendToUserId.
    shadowOf(apply).receiveResult(shadowOf(apply).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("chooseEntity", lisi));
    ((EditText) apply.findViewById(R.id.et_brief)).setText("赶材料");
    apply.findViewById(R.id.btnSubmit).performClick();
    confirm();
    // The confirmation text names the chosen approver, proving the picked colleague reached the
    // form.
    assertEquals("是否确定提交加班申请给李四进行审批？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    waitFor(apply::isFinishing);
  }

  @Test
  public void overtimeWithinRangeIsRecordedInAndOut() throws Exception {
    // 18:30 to 19:30 is one hour, under the limit, so the pair closes without an approval.
    UserOverWorkSignIn b = clockInAndOut("2026-12-17 19:30:00");
    waitFor(() -> records().length() == 2);
    JSONObject in = records().getJSONObject(0), out = records().getJSONObject(1);
    assertEquals("加班中", in.getString("approveState"));
    // Clock-in and clock-out are tied by a shared pairId.
    assertEquals(in.getString("pairId"), out.getString("pairId"));
    assertEquals("无需审批", out.getString("approveState"));
    double hours = out.getDouble("overWorkTime"); // one hour, rounded up to a tenth with the seconds the screens ran
    assertTrue(String.valueOf(hours), hours >= 1.0 && hours <= 1.1);
    // The screen shows Java's double text plus the unit, so one hour reads "1.0小时".
    waitFor(() -> text(b, R.id.tv_record3).equals(hours + "小时"));
    b.finish();
    // A new screen must rebuild the same figures from the stored records rather than from the
    // earlier screen.
    UserOverWorkSignIn again = start(UserOverWorkSignIn.class, new Intent());
    waitFor(() -> !text(again, R.id.tv_record2).isEmpty());
    assertEquals(hours + "小时", text(again, R.id.tv_record3));
    assertEquals(4, ConfigHelper.getUserSignInWorkPlaceClocks(again).size()); // the day's clock reminders stay

    // December 2026 is passed explicitly because the server time is fixed to that month.
    AppOverWorkList mine = start(AppOverWorkList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "12"));
    waitFor(() -> text(mine, R.id.tv_over).equals("1"));
    assertEquals(String.valueOf(hours), text(mine, R.id.tv_sumvalidoverworktime));
  }

  @Test
  public void overtimeIsRefusedAsTheScreenSays() throws Exception {
    // before the day's end of work on a work day
    System.setProperty("oa.server.now", "2026-12-17 15:00:00");
    login("zhangsan", null);
    UserOverWorkSignIn a = start(UserOverWorkSignIn.class, new Intent());
    waitFor(() -> text(a, R.id.tv_invalidDeviceIdInfo).contains("还未到正常下班时间"));
    a.finish();

    // out of range
    System.setProperty("oa.server.now", "2026-12-17 18:30:00");
    // 0.0199 degrees north of the in-range point, far enough to leave the sign-in range.
    standAt("25.0600", "102.7101");
    UserOverWorkSignIn b = start(UserOverWorkSignIn.class, new Intent());
    waitFor(() -> text(b, R.id.tv_currentState).equals("当前位置不在有效的签到范围内"));
    assertFalse(b.findViewById(R.id.btn_ok).isEnabled());
    b.finish();

    // a phone that is not the bound one; mock positions allowed
    standAt("25.0401", "102.7101");
    refusesOtherPhoneAndMockedPosition(UserOverWorkSignIn.class);
    // None of the three refused attempts may have stored a record.
    assertEquals(0, records().length());
  }

  @Test
  public void overtimeUnderSixMinutesIsNotClockedOut() throws Exception {
    // One minute of overtime is below the six-minute minimum, so only the clock-in record stays.
    clockInAndOut("2026-12-17 18:31:00");
    waitFor(() -> "加班时间小于6分钟，不能签退".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(1, records().length());
  }

  @Test
  public void overtimeAboveThreeHoursLosesTheDinnerTimeInMinutes() throws Exception {
    // A 30-minute dinner deduction: 18:30 to 22:00 is 3.5 hours, less 0.5, giving 3.0, which the
    // range below checks.
    server.state().getJSONObject("settings").put("OverWorkDinnerTime", 30);
    UserOverWorkSignIn b = clockInAndOut("2026-12-17 22:00:00");
    Intent[] form = new Intent[1];
    waitFor(() -> (form[0] = shadowOf(b).getNextStartedActivity()) != null);
    double hours = form[0].getDoubleExtra("overWorkTime", 0); // 3.5 hours, rounded up with the seconds the screens ran
    assertTrue(String.valueOf(hours), hours >= 3.0 && hours <= 3.1);
  }

  @Test
  public void myMonthOpensOnChinasDateEarlyInTheMorning() throws Exception {
    // The phone's clock is set to 03:00 in GMT+8 on the first of next month, still the previous
    // day in UTC; the list opened without extras must show the China month, e.g. "1月".
    String month = Host.earlyOnTheFirstOfNextMonth();
    login("zhangsan", null);
    assertEquals(month, text(start(AppOverWorkList.class, new Intent()), R.id.tv_qmonth));
  }

  @Test
  public void overtimeAboveTheLimitIsSentForApprovalAndShownInMyMonth() throws Exception {
    applyToLisi();
    JSONObject app = server.state().getJSONArray("overWorkApplications").getJSONObject(0);
    // Matches the user id given to the chosen colleague in applyToLisi.
    assertEquals(2, app.getInt("sendToUserId"));
    assertEquals("审批中", app.getString("approveState"));
    // The clock-out record also takes the pending state once its application is filed.
    assertEquals("审批中", records().getJSONObject(1).getString("approveState"));

    AppOverWorkList mine = start(AppOverWorkList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "12"));
    waitFor(() -> text(mine, R.id.tv_pending).equals("1"));
    ListView list = mine.findViewById(R.id.app_overwork_list_item);
    double hours = records().getJSONObject(1).getDouble("overWorkTime");
    assertTrue(String.valueOf(hours), hours >= 2.5 && hours <= 2.6);
    // The list row uses double text ("2.5"), while the info screen below formats with "0.##",
    // which drops trailing zeros, so 2.0 would read "2".
    assertTrue(Host.texts(list).contains("加班" + hours + "小时"));
    shadowOf(list).performItemClick(0);
    // The row click only records the started intent; the test builds that screen itself.
    AppOverWorkInfo info = start(AppOverWorkInfo.class, shadowOf(mine).getNextStartedActivity());
    waitFor(() -> text(info, R.id.tv_owsapprovestate).equals("审批中"));
    assertEquals(new java.text.DecimalFormat("0.##").format(hours) + " 小时", text(info, R.id.tv_owoverworktime));
    assertEquals("李四", text(info, R.id.tv_owsapprovename));
  }

  @Test
  public void approverReviewsAndTheApplicantSeesTheDecision() throws Exception {
    applyToLisi();
    login("lisi", null);
    // The application's Id scopes the audit list to this one application.
    String id = server.state().getJSONArray("overWorkApplications").getJSONObject(0).getString("Id");
    UserOverWorkAuditList audits = start(UserOverWorkAuditList.class, new Intent().putExtra("applicationId", id));
    waitFor(() -> text(audits, R.id.tv_pending).equals("1"));
    ListView list = audits.findViewById(R.id.listApplication);
    shadowOf(list).performItemClick(0);
    // The audit screen is started for a result, which the list needs back to refresh its counts.
    Intent auditIntent = shadowOf(audits).getNextStartedActivityForResult().intent;

    // a refusal needs a reason
    UserOverWorkAudit audit = start(UserOverWorkAudit.class, auditIntent);
    ((RadioButton) audit.findViewById(R.id.radioFail)).setChecked(true);
    audit.findViewById(R.id.btnSubmit).performClick();
    // A refusal with no reason is stopped on the screen before any request is sent.
    assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
    ((RadioButton) audit.findViewById(R.id.radioPass)).setChecked(true);
    audit.findViewById(R.id.btnSubmit).performClick();
    confirm();
    waitFor(audit::isFinishing);
    assertEquals("审批通过", server.state().getJSONArray("overWorkApplications").getJSONObject(0).getString("approveState"));
    // Returning the audit's result makes the list reload: one passed, none pending.
    shadowOf(audits).receiveResult(auditIntent, Activity.RESULT_OK, shadowOf(audit).getResultIntent());
    waitFor(() -> text(audits, R.id.tv_successpend).equals("1") && text(audits, R.id.tv_pending).equals("0"));

    // the same decision again is refused by the server
    UserOverWorkAudit again = start(UserOverWorkAudit.class, auditIntent);
    again.findViewById(R.id.btnSubmit).performClick();
    confirm();
    waitFor(() -> "审批失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

    login("zhangsan", null);
    AppOverWorkList mine = start(AppOverWorkList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "12"));
    waitFor(() -> text(mine, R.id.tv_successpend).equals("1"));
    // The approved total equals the clock-out record's hours, the one that carries overWorkTime.
    assertEquals(String.valueOf(records().getJSONObject(1).getDouble("overWorkTime")), text(mine, R.id.tv_sumvalidoverworktime));
    // The info screen is opened by the clock-in record's pairId, which the pair shares.
    AppOverWorkInfo info = start(AppOverWorkInfo.class, new Intent().putExtra("pairid", records().getJSONObject(0).getString("pairId")));
    waitFor(() -> text(info, R.id.tv_owsapprovestate).equals("审批通过"));
    ((View) info.findViewById(R.id.tv_owsapprovestate).getParent()).performClick();
    AppOverWorkApprovalInfo approval = start(AppOverWorkApprovalInfo.class, shadowOf(info).getNextStartedActivity());
    waitFor(() -> text(approval, R.id.tv_owsapprovestate).equals("审批通过"));
    assertEquals("李四", text(approval, R.id.tv_owsapprovename));
    assertEquals("赶材料", text(approval, R.id.et_owexplain));
  }

  @Test
  public void monthsWithoutOvertimeShowTheHint() throws Exception {
    login("zhangsan", null);
    // November 2026 has no records, so the empty hint replaces the list.
    AppOverWorkList mine = start(AppOverWorkList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "11"));
    waitFor(() -> mine.findViewById(R.id.ll_HintEmpty).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, mine.findViewById(R.id.ll_List).getVisibility());

    login("lisi", null);
    // An application id matching nothing gives the audit list no rows.
    UserOverWorkAuditList audits = start(UserOverWorkAuditList.class, new Intent().putExtra("applicationId", "none"));
    waitFor(() -> audits.findViewById(R.id.ll_Hint).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, audits.findViewById(R.id.ll_List).getVisibility());
  }
}
