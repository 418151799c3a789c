/*
 * Robolectric tests for the business-trip screens, run against Host.server() with the screen
 * helpers from leave.Screens. An applicant files a trip through BusinessTripApply and ends it
 * through BusinessTripEnd, which posts the phone's position. An approver decides it through
 * AppBusinessTripAuditList and BusinessTripAudit. Each flow is checked both in the server's JSON
 * and in what the screens then show. file() swaps the seeded trip for a pending copy, so the
 * review tests find exactly one item to decide.
 */
package net.pelvonia.android.businesstrip;

import static net.pelvonia.android.leave.Screens.child;
import static net.pelvonia.android.leave.Screens.clickRow;
import static net.pelvonia.android.leave.Screens.confirm;
import static net.pelvonia.android.leave.Screens.deliver;
import static net.pelvonia.android.leave.Screens.start;
import static net.pelvonia.android.leave.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import gov.melvono.dx.oa.demo.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.pelvonia.android.leave.Screens;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.testing.ShadowReceiverContext;
import oaserver.OaServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Request a business trip, end it where I am, review it. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTripTest {
  /**
   * Assigned in setUp before each test.
   */
  OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
    standAt("25.0401", "102.7101"); // about 15 m from sign-in point V1 of zhangsan's work place P1
    // The same permissions the attendance tests grant, on the application's shadow.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  static void standAt(String lat, String lng) {
    System.setProperty("baidu.location.lat", lat);
    System.setProperty("baidu.location.lng", lng);
    // Besides the coordinates, an address text is set, again as a JVM-wide property.
    System.setProperty("baidu.location.addr", "示范路1号");
  }

  /** Logs in on the phone bound to the user, or on another one. */
  static void login(String name, boolean boundPhone) throws Exception {
    Host.login(name);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id",
        boundPhone ? "" : "another-phone");
    Screens.loadColleagues();
  }

  /** Instead of the seeded trip, a pending one of zhangsan's for lisi starting today, as BusinessTripApply files it. */
  void file(String id) throws Exception {
    // The toString round trip gives an independent copy of T1. It gets the new id, today's date
    // from the JVM clock in yyyy-MM-dd form, the 审批中 state and an empty audit list.
    JSONObject t = new JSONObject(server.find("businessTrips", "ID", "T1").toString()).put("ID", id)
        .put("BusinessTripStartTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).put("state", "审批中")
        .put("audits", new JSONArray());
    // Removal is by position, so this relies on the seeded trip sitting at index 0.
    server.state().getJSONArray("businessTrips").remove(0);
    server.state().getJSONArray("businessTrips").put(t);
  }

  /** Opens the one pending trip from the review list, once it can be decided. */
  static BusinessTripAudit review(AppBusinessTripAuditList audits) throws Exception {
    // Waits until the list counts one pending trip before it looks for the row.
    Host.waitFor(() -> text(audits, R.id.tv_pending).equals("1"));
    ListView lv = audits.findViewById(R.id.app_businesstrip_audit_list_item);
    // Opens the row that holds 待审, then takes the screen that tap started.
    clickRow(lv, "待审");
    BusinessTripAudit audit = child(audits, BusinessTripAudit.class);
    // The submit control becomes visible only once the trip can be decided.
    Host.waitFor(() -> audit.findViewById(R.id.tv_Submit).getVisibility() == View.VISIBLE);
    return audit;
  }

  @Test
  public void myListOpensOnChinasDateEarlyInTheMorning() throws Exception {
    String month = Host.earlyOnTheFirstOfNextMonth();
    login("zhangsan", true);
    assertEquals(month, text(start(AppBusinesStripList.class, new Intent()), R.id.tv_qmonth));
  }

  @Test
  public void requestATripShowsInMyListAndDetail() throws Exception {
    login("zhangsan", true);
    AppBusinesStripList list = start(AppBusinesStripList.class, new Intent());
    // The list must have loaded before the add button is pressed.
    Host.waitFor(() -> ((ListView) list.findViewById(R.id.app_businesstrip_info_list_item)).getAdapter() != null);
    list.findViewById(R.id.right_btn).performClick();
    BusinessTripApply apply = child(list, BusinessTripApply.class);
    ((EditText) apply.findViewById(R.id.et_BusinessTripAddress)).setText("大理");
    ((EditText) apply.findViewById(R.id.et_BusinessTripReasons)).setText("项目验收");
    // The asserts below show that check_opT1 and check_opTripMode3 are stored as the distance type
    // and the trip mode.
    apply.findViewById(R.id.check_opT1).performClick();
    apply.findViewById(R.id.check_opTripMode3).performClick();
    apply.findViewById(R.id.check_op3).performClick();
    ((View) apply.findViewById(R.id.tv_choosedperson).getParent()).performClick();
    Screens.chooseApprover(apply, "李四");
    Screens.submit(apply);
    confirm();
    // Hands the apply screen's result back to the list, as the system would.
    deliver(list, apply);

    JSONArray trips = server.state().getJSONArray("businessTrips");
    // The new trip is the last one appended.
    JSONObject t = trips.getJSONObject(trips.length() - 1);
    assertEquals("大理", t.getString("BusinessTripAddress"));
    assertEquals("省内", t.getString("BusinessTripDistanceType"));
    assertEquals("火车", t.getString("TripMode"));
    // The chosen approver's id, 2, is stored between bars.
    assertEquals("|2|", t.getString("ApprovalIDGroup"));
    // The submit position is the latitude set in setUp.
    assertEquals("25.0401", t.getString("SubmitInLat"));
    assertEquals("审批中", t.getString("state"));
    Host.waitFor(() -> server.find("schedules", "kind", "出差") != null); // ScheduleAddTask posts the entry in the background
    assertEquals("大理", server.find("schedules", "kind", "出差").getString("address"));

    Host.waitFor(() -> text(list, R.id.tv_pending).equals("1"));
    assertTrue(Host.texts(list.findViewById(R.id.app_businesstrip_info_list_item)).contains("地点：大理"));
    BusinessTripInfo info = start(BusinessTripInfo.class, new Intent().putExtra("applicationId", t.getString("ID")));
    Host.waitFor(() -> text(info, R.id.tv_BusinessTripAddress).equals("大理"));
    assertEquals("火车", text(info, R.id.tv_TripMode));
    // While the trip is undecided, the process list says the approver has not acted.
    assertTrue(Host.texts(info.findViewById(R.id.ll_process)).contains("李四还未进行审批。"));
  }

  BusinessTripEnd endScreen(String id) {
    BusinessTripEnd end = start(BusinessTripEnd.class, new Intent().putExtra("applicationId", id));
    // Returns only when both the trip's address and the phone's position are shown, since ending
    // needs both.
    Host.waitFor(() -> text(end, R.id.tv_BusinessTripAddress).length() > 0 && text(end, R.id.tv_gpsPosition).length() > 0);
    return end;
  }

  @Test
  public void endATripWhereIAm() throws Exception {
    login("zhangsan", true);
    BusinessTripEnd end = endScreen("T1");
    assertEquals("昆明", text(end, R.id.tv_BusinessTripAddress));
    end.findViewById(R.id.tv_Submit).performClick();
    confirm();
    Host.waitFor(end::isFinishing);
    JSONObject t = server.find("businessTrips", "ID", "T1");
    assertEquals(1, t.getInt("ISOVER"));
    // The stored end latitude is the phone's position.
    assertEquals("25.0401", t.getString("BUSINESSTRIPINLAT"));

    BusinessTripInfo info = start(BusinessTripInfo.class, new Intent().putExtra("applicationId", "T1"));
    Host.waitFor(() -> info.findViewById(R.id.tv_overMessage).getVisibility() == View.VISIBLE);
    assertEquals("你完结了出差工作。", text(info, R.id.tv_overMessage));
    assertTrue(Host.texts(info.findViewById(R.id.ll_process)).contains("该出差申请已完结。"));
  }

  @Test
  public void endingATripThatHasNotLoadedSaysSo() throws Exception {
    login("zhangsan", true);
    // An id the server does not know, so the screen never loads a trip.
    BusinessTripEnd end = start(BusinessTripEnd.class, new Intent().putExtra("applicationId", "NOPE"));
    end.findViewById(R.id.tv_Submit).performClick();
    // Submitting before the load fails at once with a toast, so no waiting is needed.
    assertEquals("加载数据失败，请稍后重试", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void endingOutOfRangeOnAnotherPhoneOrAMockedPositionIsRefused() throws Exception {
    login("zhangsan", true);
    standAt("25.0900", "102.7600"); // some 7 km away
    BusinessTripEnd far = endScreen("T1");
    far.findViewById(R.id.tv_Submit).performClick();
    // The question is still asked; the refusal comes back from the server.
    confirm();
    Host.waitFor(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    // The trip stays open.
    assertEquals(0, server.find("businessTrips", "ID", "T1").getInt("ISOVER"));

    // On another phone the screen shows the device message and hides submit.
    login("zhangsan", false);
    BusinessTripEnd other = endScreen("T1");
    assertEquals(View.VISIBLE, other.findViewById(R.id.tv_invalidDeviceIdInfo).getVisibility());
    assertEquals(View.GONE, other.findViewById(R.id.tv_Submit).getVisibility());

    login("zhangsan", true);
    // With mock positions allowed, the same message field names the setting.
    Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
    BusinessTripEnd mocked = endScreen("T1");
    assertTrue(text(mocked, R.id.tv_invalidDeviceIdInfo).contains("允许模拟位置"));
    assertEquals(View.GONE, mocked.findViewById(R.id.tv_Submit).getVisibility());
  }

  @Test
  @Config(shadows = ShadowReceiverContext.class)
  public void approverApprovesAndTheApplicantSeesIt() throws Exception {
    file("T2");
    login("lisi", true);
    ShadowReceiverContext.track(RuntimeEnvironment.getApplication());
    // The main frame's badge counts are read by reflection; slot 8 goes from 1 to 0 once the
    // decision is delivered.
    int[] badges = ReflectionHelpers.getField(start(AppMainFrame.class, new Intent()), "attendanceCount");
    Host.waitFor(() -> badges[8] == 1);
    AppBusinessTripAuditList audits = start(AppBusinessTripAuditList.class, new Intent());
    BusinessTripAudit audit = review(audits);
    // T2 is a copy of T1, so it keeps T1's address.
    assertEquals("昆明", text(audit, R.id.tv_BusinessTripAddress));
    audit.findViewById(R.id.tv_Submit).performClick();
    confirm();
    deliver(audits, audit);
    // The decision is stored on the server as soon as the result is delivered.
    assertEquals("审批通过", server.find("businessTrips", "ID", "T2").getString("state"));
    Host.waitFor(() -> badges[8] == 0);
    // The list moves the trip from pending to approved.
    Host.waitFor(() -> text(audits, R.id.tv_successpend).equals("1") && text(audits, R.id.tv_pending).equals("0"));

    // Logging back in as the applicant shows the same decision on that side.
    login("zhangsan", true);
    AppBusinesStripList list = start(AppBusinesStripList.class, new Intent());
    Host.waitFor(() -> text(list, R.id.tv_successpend).equals("1"));
    assertTrue(Host.texts(list.findViewById(R.id.app_businesstrip_info_list_item)).contains("通过"));
    BusinessTripInfo info = start(BusinessTripInfo.class, new Intent().putExtra("applicationId", "T2"));
    Host.waitFor(() -> Host.texts(info.findViewById(R.id.ll_process)).contains("该申请已通过审批。"));
    assertTrue(Host.texts(info.findViewById(R.id.ll_process)).contains("李四审批通过了该申请。"));
  }

  @Test
  public void aDecisionTakenMeanwhileSaysSo() throws Exception {
    file("T2");
    login("lisi", true);
    AppBusinessTripAuditList audits = start(AppBusinessTripAuditList.class, new Intent());
    BusinessTripAudit audit = review(audits);
    // The state changes on the server after the screen loaded it and before submit.
    server.find("businessTrips", "ID", "T2").put("state", "审批不通过");
    audit.findViewById(R.id.tv_Submit).performClick();
    confirm();
    Host.waitFor(audit::isFinishing);
    // The screen closes and reports that another approver has already decided.
    assertEquals("该信息已被其他审核人审批", ShadowToast.getTextOfLatestToast());
  }
}
