/*
 * Robolectric tests that drive the attendance screens against the server from Host.server(),
 * seeding its JSON state and checking it directly. setUp fixes the server time through a system
 * property, places the phone through location properties and grants permissions, and tearDown
 * clears the time. Tests that move across screens take the Intent each screen fired with
 * getNextStartedActivity and start the next screen themselves. The public static helpers cover
 * login, starting screens, polling while the main looper advances, and answering dialogs.
 */
package net.pelvonia.android.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import gov.melvono.dx.oa.demo.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import net.pelvonia.android.attendance.overview.AppAttendanceOverView;
import net.pelvonia.android.attendance.overview.AttendanceBusinessTripList;
import net.pelvonia.android.attendance.overview.AttendanceLeaveList;
import net.pelvonia.android.attendance.overview.AttendancePlaceInfoList;
import net.pelvonia.android.attendance.overview.AttendancePlaceList;
import net.pelvonia.android.attendance.overview.MyAttendanceInfoList;
import net.pelvonia.android.attendance.overview.PlaceStatisticList;
import net.pelvonia.android.main.UserSignInNew;
import net.pelvonia.android.main.WorkDayConfig;
import net.pelvonia.android.menus.WorkSignInTopRightMenu;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.utilities.ConfigHelper;
import oaserver.OaServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clock in and out, my attendance, the manager's overview, sign-in points and work-day settings. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
  /**
   * setUp uses this position, and a test that has moved out of range uses it again to step back
   * into range.
   */
  static final String IN_RANGE_LAT = "25.0401", IN_RANGE_LNG = "102.7101"; // about 15 m from point V1 of P1

  /**
   * Assigned in setUp before each test; its state() is the JSON the tests seed and assert on.
   */
  OaServer server;

  @Before
  public void setUp() {
    server = Host.server();
    System.setProperty("oa.server.now", "2026-12-17 08:20:00"); // a Thursday, a work day
    // Every test starts in range; a test that needs another position calls standAt before it opens
    // its screen.
    standAt(IN_RANGE_LAT, IN_RANGE_LNG);
    phone();
  }

  /** What the phone the sign-in screens run on has besides sounds and Wi-Fi (Host.server): the permissions granted. */
  public static void phone() {
    // Granted on the application's shadow, so permission checks in the screens pass without a
    // prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @After
  public void tearDown() {
    // System properties are JVM-wide, so the fixed time set in setUp or by a test would otherwise
    // stay in effect after this test.
    System.clearProperty("oa.server.now");
  }

  /**
   * Both coordinates are JVM-wide system properties, so the position holds until the next call.
   */
  public static void standAt(String lat, String lng) {
    System.setProperty("baidu.location.lat", lat);
    System.setProperty("baidu.location.lng", lng);
  }

  /** On a phone that is not the bound one, and with mock positions allowed, the screen's button stays off. */
  public static void refusesOtherPhoneAndMockedPosition(Class<? extends Activity> screen) {
    // First half: the user's account on a device id that differs from the bound one.
    login("zhangsan", "another-phone");
    Activity c = start(screen, new Intent());
    // The assertions wait until the map holds location data, so the screen has had its first
    // position update.
    waitFor(() -> ((MapView) c.findViewById(R.id.bmapView)).getMap().myLocationData != null);
    assertEquals(View.VISIBLE, c.findViewById(R.id.tv_invalidDeviceIdInfo).getVisibility());
    assertFalse(c.findViewById(R.id.btn_ok).isEnabled());
    c.finish();
    // Passing null restores the bound phone, so the second half tests only the mock-location
    // setting.
    login("zhangsan", null);
    Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
    Activity d = start(screen, new Intent());
    waitFor(() -> text(d, R.id.tv_invalidDeviceIdInfo).contains("允许模拟位置"));
    assertFalse(d.findViewById(R.id.btn_ok).isEnabled());
  }

  /** Logs in; the phone is the one bound to the user unless another device id is given. */
  public static void login(String name, String deviceId) {
    // The device id is written as the secure android_id setting; with null it is the UserDeviceId
    // from the login answer, so the phone matches the user's binding.
    JSONObject user = Host.login(name);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id",
        deviceId != null ? deviceId : user.optString("UserDeviceId"));
  }

  public static <T extends Activity> T start(Class<T> cls, Intent intent) {
    // setClass overrides any component already on the Intent, and setup() takes the activity
    // through create, start, post-create, resume and visible before it is returned.
    return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
  }

  public static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Taps the cell holding the view (the counts are tapped on their cell). */
  public static void tap(Activity a, int id) {
    ((View) a.findViewById(id).getParent()).performClick();
  }

  /** Waits as Host.waitFor does, the phone's clock running meanwhile (the location comes again each second). */
  public static void waitFor(BooleanSupplier c) {
    // Each poll first advances the main looper by 50 ms, so posted callbacks and timers run
    // between checks, including before the very first one.
    Host.waitFor(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      return c.getAsBoolean();
    });
  }

  /**
   * ProgressDialog is a subclass of AlertDialog, so the second instanceof check is needed to skip
   * it; the positive button is pressed only once the question is showing.
   */
  public static void confirm() {
    // the question, not the progress dialog that a sign-out shows while it asks the server
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
        && ShadowDialog.getLatestDialog().isShowing());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /**
   * record() appends to this array, which seeds rows that the screens then read from the server.
   */
  JSONArray records() {
    return server.state().optJSONArray("signInRecords");
  }

  /**
   * lateForWorkMinutes is 12 for a 迟到 row and 0 otherwise; that 12 is what the late list later
   * shows as 迟到12分钟.
   */
  void record(String uid, String date, int index, String state, String place) throws Exception {
    records().put(new JSONObject().put("userId", uid).put("signInDate", date).put("signInPlace", place)
        .put("signInIndex", index).put("signInState", state).put("lateForWorkMinutes", state.equals("迟到") ? 12 : 0)
        .put("overWorkTime", 0).put("remark", ""));
  }

  UserSignInNew signInScreen() {
    UserSignInNew a = start(UserSignInNew.class, new Intent());
    // Returns only after the server-time field has been filled, which shows the screen has had its
    // first answer.
    waitFor(() -> !text(a, R.id.tv_currentServerTime).isEmpty());
    return a;
  }

  // ---- clock in and out

  @Test
  public void clockInWithinRangeIsRecordedAndShown() throws Exception {
    login("zhangsan", null);
    UserSignInNew a = signInScreen();
    Button ok = a.findViewById(R.id.btn_ok);
    waitFor(ok::isEnabled);
    assertEquals("当前位置处于有效的签到范围内", text(a, R.id.tv_currentState));
    ok.performClick();
    waitFor(() ->  "签到成功".equals(ShadowToast.getTextOfLatestToast()));
    // Exactly one row: one tap posts one clock-in.
    assertEquals(1, records().length());
    JSONObject r = records().getJSONObject(0);
    // Id 3 is zhangsan in the seeded state, the same id record() uses for his rows.
    assertEquals("3", r.getString("userId"));
    assertEquals("P1", r.getString("signInPlace"));
    assertEquals(1, r.getInt("signInIndex"));
    assertEquals("正常", r.getString("signInState"));
    // The pattern accepts minute 19 or 20, so it holds whether the shown time is the set minute or
    // the one before it.
    assertTrue(text(a, R.id.tv_record1), text(a, R.id.tv_record1).matches("08:(19|20):\\d\\d\\(正常\\)"));
  }

  @Test
  public void lateClockInAndClockOutsAreRecordedWithTheirStates() throws Exception {
    System.setProperty("oa.server.now", "2026-12-17 08:44:30");
    login("zhangsan", null);
    UserSignInNew a = signInScreen();
    waitFor(a.findViewById(R.id.btn_ok)::isEnabled);
    a.findViewById(R.id.btn_ok).performClick();
    waitFor(() -> records().length() == 1 && text(a, R.id.tv_record1).endsWith("(迟到)"));
    // Here the minutes come from the clock-in the screen posted, not from record()'s fixed 12.
    assertEquals(14, records().getJSONObject(0).getInt("lateForWorkMinutes"));
    a.finish();

    // before noon's clock-out time the screen asks first, then records an early clock-out
    System.setProperty("oa.server.now", "2026-12-17 11:30:00");
    // A new screen at the later time, which turns the button into the clock-out action.
    UserSignInNew b = signInScreen();
    waitFor(b.findViewById(R.id.btn_ok)::isEnabled);
    assertEquals("签 退", ((Button) b.findViewById(R.id.btn_ok)).getText().toString());
    b.findViewById(R.id.btn_ok).performClick();
    // Answers the early clock-out question; without it nothing is posted.
    confirm();
    waitFor(() -> records().length() == 2);
    assertEquals("早退", records().getJSONObject(1).getString("signInState"));
    // The second row of the day gets index 2.
    assertEquals(2, records().getJSONObject(1).getInt("signInIndex"));
  }

  @Test
  public void clockInIsRefusedAsTheScreenSays() throws Exception {
    // out of range: the button stays off
    standAt("25.0500", "102.7300");
    login("zhangsan", null);
    UserSignInNew a = signInScreen();
    // Out of range, the state text changes and the button stays disabled.
    waitFor(() -> text(a, R.id.tv_currentState).equals("当前位置不在有效的签到范围内"));
    assertFalse(a.findViewById(R.id.btn_ok).isEnabled());
    a.finish();

    // before the earliest allowed time
    standAt(IN_RANGE_LAT, IN_RANGE_LNG);
    // Back in range but before the earliest allowed time.
    System.setProperty("oa.server.now", "2026-12-17 07:30:00");
    UserSignInNew b = signInScreen();
    // The button still enables this early; the time rule shows up only after the tap, as a toast.
    waitFor(b.findViewById(R.id.btn_ok)::isEnabled);
    b.findViewById(R.id.btn_ok).performClick();
    waitFor(() -> "对不起，每天08:00:00点以后才能签到".equals(ShadowToast.getTextOfLatestToast()));
    b.finish();

    refusesOtherPhoneAndMockedPosition(UserSignInNew.class);
    // None of the three refusals left a row behind.
    assertEquals(0, records().length());
  }

  @Test
  public void dayOffFromTheWorkDaySettingsSendsToOvertime() throws Exception {
    // A 1 under the day in offDutyDays marks it as a day off; WorkDayConfig writes the same map,
    // as the last test shows.
    server.state().getJSONObject("offDutyDays").put("2026-12-17", 1);
    login("zhangsan", null);
    UserSignInNew a = signInScreen();
    // The message appears in the device-info field, and the button stays disabled.
    waitFor(() -> text(a, R.id.tv_invalidDeviceIdInfo).contains("正常休息日"));
    assertFalse(a.findViewById(R.id.btn_ok).isEnabled());
  }

  // ---- my attendance

  @Test
  public void myMonthOpensADaysClockInsAndTheYearItsMonths() throws Exception {
    record("3", "2026-12-14 08:42:00", 1, "迟到", "P1");
    record("3", "2026-12-14 12:01:00", 2, "正常", "P1");
    record("3", "2026-12-14 13:58:00", 3, "正常", "P1");
    record("3", "2026-12-14 17:10:00", 4, "早退", "P1");
    record("3", "2026-12-15 08:25:00", 1, "正常", "P1"); // then nothing more: 3 missed on the 15th, 4 on the 16th
    login("zhangsan", null);
    // Year and month are passed as strings under qyear and qmonth.
    AppAttendanceList a = start(AppAttendanceList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "12"));
    ListView days = a.findViewById(R.id.app_attendance_list_item);
    waitFor(() -> days.getAdapter() != null);

    // one day's clock-ins (the list runs from the 17th back to the 14th)
    shadowOf(days).performItemClick(3);
    // Robolectric records a started Intent but does not launch it, so the test starts the day
    // screen from it; position 3 is the fourth row, the day with all four seeded clock-ins.
    Intent dayIntent = shadowOf(a).getNextStartedActivity();
    AppAttendanceInfo day = start(AppAttendanceInfo.class, dayIntent);
    waitFor(() -> !text(day, R.id.tv_sign4).isEmpty());
    assertEquals("08:42:00 迟到", text(day, R.id.tv_sign1));
    assertEquals("17:10:00 早退", text(day, R.id.tv_sign4));
    // The screen shows P1 under its place name.
    assertEquals("示范单位本部", text(day, R.id.tv_signaddress1));

    // the year's months
    AttendanceHistoryList year = start(AttendanceHistoryList.class, new Intent().putExtra("qyear", "2026"));
    ListView months = year.findViewById(R.id.app_attendance_history_list_item);
    waitFor(() -> months.getAdapter() != null);
    // The seeded rows all fall in the queried month, and the year list holds a single row.
    assertEquals(1, months.getAdapter().getCount());
    // Seven absences are the three missed clock-ins on one day plus the four on the next; one late
    // and one early come from the fully seeded day.
    assertTrue(Host.texts(months).get(0).startsWith("12月：迟到1次，早退1次，缺勤7次"));
  }

  @Test
  public void aFieldWorkersDayShowsTheDaysEndAsTheLastClockIn() throws Exception {
    // IsAssignOutWork is set on the server's user before login, and only clock-ins 1 and 4 are
    // seeded.
    server.user("zhangsan").put("IsAssignOutWork", true);
    record("3", "2026-12-14 08:42:00", 1, "迟到", "P1");
    record("3", "2026-12-14 17:10:00", 4, "早退", "P1");
    login("zhangsan", null);
    // The day screen reads the extras SginYear, SginMonth and SginDay, all as strings.
    AppAttendanceInfo day = start(AppAttendanceInfo.class, new Intent().putExtra("SginYear", "2026")
        .putExtra("SginMonth", "12").putExtra("SginDay", "14"));
    waitFor(() -> !text(day, R.id.tv_sign4).isEmpty());
    assertEquals("17:10:00 早退", text(day, R.id.tv_sign4));
    // For this user the middle clock-ins are shown as not needed rather than missed.
    assertEquals("无需打卡", text(day, R.id.tv_sign2));
  }

  @Test
  public void myMonthsLateCountOpensItsClockIns() throws Exception {
    record("3", "2026-12-14 08:42:00", 1, "迟到", "P1");
    record("3", "2026-12-15 08:25:00", 1, "正常", "P1");
    login("zhangsan", null);
    AppAttendanceList a = start(AppAttendanceList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "12"));
    // One 迟到 row in the month gives a late count of 1.
    waitFor(() -> text(a, R.id.tv_late).equals("1"));
    tap(a, R.id.tv_late);
    AppAttendanceLateList late = start(AppAttendanceLateList.class, shadowOf(a).getNextStartedActivity());
    ListView rows = late.findViewById(R.id.app_attendance_late_list_item);
    waitFor(() -> rows.getAdapter() != null);
    assertEquals("迟到记录", text(late, R.id.tv_statetittle));
    assertEquals(1, rows.getAdapter().getCount());
    // The row reads: position, day, clock-in number, and the 12 minutes record() stored.
    assertEquals("[1, 12月14日, 第1次打卡, 迟到12分钟]", Host.texts(rows).toString());
  }

  @Test
  public void myMonthWithoutClockInsIsEmptyAndAFailedRequestShowsNothing() throws Exception {
    // wangwu has no seeded rows.
    login("wangwu", null);
    AppAttendanceList a = start(AppAttendanceList.class, new Intent().putExtra("qyear", "2026").putExtra("qmonth", "12"));
    ListView days = a.findViewById(R.id.app_attendance_list_item);
    waitFor(() -> days.getAdapter() != null);
    // No clock-ins yield an empty adapter, not a missing one.
    assertEquals(0, days.getAdapter().getCount());
    assertEquals("0", text(a, R.id.tv_qq));

    ConfigHelper.setServerWebRoot(a, "http://127.0.0.1:9"); // nothing answers there
    AppAttendanceLateList late = start(AppAttendanceLateList.class, new Intent().putExtra("statisticaltype", 1)
        .putExtra("qyear", "2026").putExtra("qmonth", "12").putExtra("scount", "1"));
    // Waits until the progress dialog has closed after the request failed; the list never gets an
    // adapter.
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    assertEquals(null, ((ListView) late.findViewById(R.id.app_attendance_late_list_item)).getAdapter());
  }

  @Test
  public void myMonthOpensOnChinasDateEarlyInTheMorning() throws Exception {
    // With no qyear or qmonth extras the screen picks the month itself; the helper returns the
    // text it should show.
    String month = Host.earlyOnTheFirstOfNextMonth();
    login("zhangsan", null);
    AppAttendanceList a = start(AppAttendanceList.class, new Intent());
    assertEquals(month, text(a, R.id.tv_qmonth));
  }

  // ---- the manager's overview

  @Test
  public void overviewOpensThePlacesAndPeopleOfTheDay() throws Exception {
    // zhangsan is on time and user 2 is late; the leave below is an approved one for user 1 on the
    // same day.
    record("3", "2026-12-17 08:10:00", 1, "正常", "P1");
    record("2", "2026-12-17 08:40:00", 1, "迟到", "P1");
    server.state().getJSONArray("leaves").put(new JSONObject().put("ID", "L9").put("userId", 1).put("leavetype", "事假")
        .put("leavestarttime", "2026-12-17").put("leaveendtime", "2026-12-17").put("leavetime", "1").put("leavereasons", "家中有事")
        .put("state", "审批通过").put("ApprovalIDGroup", "|2|"));
    login("lisi", null);
    AppAttendanceOverView a = start(AppAttendanceOverView.class, new Intent());
    // The date header being filled shows the overview has loaded.
    waitFor(() -> text(a, R.id.tv_nowDate).equals("2026年12月17日"));
    assertEquals("星期四", text(a, R.id.tv_nowWeekDay));

    // the places of the day, one place, the late ones there
    AttendancePlaceList places = start(AttendancePlaceList.class, new Intent().putExtra("nowWeekDay", "星期四")
        .putExtra("nowDate", "2026年12月17日").putExtra("typeId", 1));
    ListView list = places.findViewById(R.id.app_attendance_place_list_item);
    waitFor(() -> list.getAdapter() != null);
    assertEquals("示范单位本部", Host.texts(list).get(0));
    shadowOf(list).performItemClick(0);
    // Started from the Intent the row click fired.
    AttendancePlaceInfoList place = start(AttendancePlaceInfoList.class, shadowOf(places).getNextStartedActivity());
    waitFor(() -> text(place, R.id.tv_workPlaceLateA).equals("1")); // the late ones open when there are any
    tap(place, R.id.tv_workPlaceLateA);
    PlaceStatisticList late = start(PlaceStatisticList.class, shadowOf(place).getNextStartedActivity());
    ListView people = late.findViewById(R.id.app_attendance_place_statistic_list_item);
    waitFor(() -> people.getAdapter() != null);
    // Only the late person is listed, with the time and state of that clock-in.
    assertEquals("[李四, 08:40:00 迟到]", Host.texts(people).toString());

    // one person's clock-ins
    MyAttendanceInfoList mine = start(MyAttendanceInfoList.class, new Intent().putExtra("nowWeekDay", "星期四")
        .putExtra("nowDate", "2026年12月17日").putExtra("placeID", "P1").putExtra("placeName", "示范单位本部")
        .putExtra("userName", "张三").putExtra("userID", 3).putExtra("imgUrl", ""));
    ListView rows = mine.findViewById(R.id.app_myattendance_info_list_item);
    waitFor(() -> rows.getAdapter() != null);
    assertEquals("[第1次, 08:10:00 示范单位本部]", Host.texts(rows).toString());

    // who has not clocked in, who is on leave, who was on a trip on the 2nd (seeded)
    tap(a, R.id.tv_noSignInCount);
    // The counts are tapped on the overview, which is still open; each tap fires its own list's
    // Intent.
    PlaceStatisticList none = start(PlaceStatisticList.class, shadowOf(a).getNextStartedActivity());
    ListView nobody = none.findViewById(R.id.app_attendance_place_statistic_list_item);
    waitFor(() -> nobody.getAdapter() != null);
    // Only wangwu is listed, since zhangsan and the late person both clocked in.
    assertEquals("[王五, 技术科 未打卡]", Host.texts(nobody).toString());
    tap(a, R.id.tv_leaveCount);
    AttendanceLeaveList away = start(AttendanceLeaveList.class, shadowOf(a).getNextStartedActivity());
    ListView leaves = away.findViewById(R.id.app_attendance_leave_list_item);
    waitFor(() -> leaves.getAdapter() != null);
    assertTrue(Host.texts(leaves).toString(), Host.texts(leaves).contains("管理员"));
    // The trip list is opened for another day, with the weekday and date as text extras.
    AttendanceBusinessTripList trips = start(AttendanceBusinessTripList.class, new Intent().putExtra("nowWeekDay", "星期三")
        .putExtra("nowDate", "2026年12月02日"));
    ListView tripRows = trips.findViewById(R.id.app_attendance_businesstrip_list_item);
    waitFor(() -> tripRows.getAdapter() != null);
    assertTrue(Host.texts(tripRows).toString(), Host.texts(tripRows).contains("张三"));
  }

  // ---- sign-in points and work-day settings (admin)

  @Test
  public void adminAddsAndDeletesSignInPoints() throws Exception {
    // A position away from the seeded points, where clock-in is out of range until a point is
    // added here.
    standAt("25.0450", "102.7200");
    login("admin", null);
    UserSignInNew a = signInScreen();
    BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
    waitFor(() -> map.myLocationData != null && !map.overlays.isEmpty()); // the place's points are drawn once it is chosen
    // The menu is built directly on the screen, and its add-point button is pressed.
    new WorkSignInTopRightMenu(a).getContentView().findViewById(R.id.btnAddValidPoint).performClick();
    confirm();
    // Two seeded points plus the one just added.
    waitFor(() -> server.state().optJSONArray("signInValidPoints").length() == 3);
    JSONObject added = server.state().getJSONArray("signInValidPoints").getJSONObject(2);
    assertEquals("P1", added.getString("UNITID"));
    // The new point is taken from the phone's current position.
    assertEquals(25.045, Double.parseDouble(added.getString("LAT")), 1e-6);
    waitFor(a.findViewById(R.id.btn_ok)::isEnabled); // now within range of the new point

    MarkerOptions first = null;
    // Picks the first marker in overlay order; other overlay kinds are skipped.
    for (OverlayOptions o : map.overlays) if (o instanceof MarkerOptions && first == null) first = (MarkerOptions) o;
    // The marker click goes straight to the map's listener, and the info window it opens is then
    // clicked to ask for the deletion.
    map.onMarkerClickListener.onMarkerClick(new Marker(first));
    map.infoWindow.view.performClick();
    confirm();
    waitFor(() -> server.state().optJSONArray("signInValidPoints").length() == 2);
    // Two points remain with V2 first, so the first marker deleted V1 and not the added point.
    assertEquals("V2", server.state().getJSONArray("signInValidPoints").getJSONObject(0).getString("ID"));
  }

  @Test
  public void workDaySettingsAreReadAndSaved() throws Exception {
    login("admin", null);
    WorkDayConfig a = start(WorkDayConfig.class, new Intent());
    // radioFail being checked shows the saved settings have loaded.
    waitFor(() -> ((RadioButton) a.findViewById(R.id.radioFail)).isChecked());
    assertTrue(((RadioButton) a.findViewById(R.id.radioPass2)).isChecked() == false);
    ((RadioButton) a.findViewById(R.id.radioPass)).setChecked(true);
    // Saving finishes the screen, which the next wait relies on.
    a.findViewById(R.id.btnOk).performClick();
    waitFor(a::isFinishing);
    // The chosen option is stored as 1 for the current day, and the next day keeps 0.
    assertEquals(1, server.state().getJSONObject("offDutyDays").getInt("2026-12-17"));
    assertEquals(0, server.state().getJSONObject("offDutyDays").getInt("2026-12-18"));
  }
}
