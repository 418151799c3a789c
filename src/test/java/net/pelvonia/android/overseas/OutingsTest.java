/*
 * Exercises the outing request, approval and finish flows of the app under Robolectric against an
 * in-process OaServer. Each test seeds server records, logs a user in, drives the screens by
 * clicks and waits, then checks both the views and the records the server holds. setUp pins the
 * time zone, grants the phone and location permissions and sets the reported position through
 * baidu.location system properties; tearDown undoes the zone and the properties so no test
 * inherits another's position or fix type. The helpers share the one server field. login must run
 * before a screen is started, because the device id and colleague list it sets are what the
 * screens read.
 */
package net.pelvonia.android.overseas;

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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;

import gov.melvono.dx.oa.demo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.pelvonia.android.leave.Screens;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.testing.ShadowReceiverContext;
import net.pelvonia.android.utilities.DialogHistoryList;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OutingsTest {
    /**
     * Server whose state the helpers seed and the tests read back with find; set anew in each
     * setUp from Host.
     */
    private OaServer server;

    @Before
    public void setUp() {
        // Pins the default zone so the minute strings built with SimpleDateFormat here agree with
        // what the screens show; tearDown passes null, which restores the JVM's own default.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        server = Host.server();
        // Granted up front so screens start without a permission prompt; the refusal test denies
        // fine location for one screen and grants it back afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every test starts at this position unless it calls standAt again; the request test
        // expects this address back as the submit coordinate.
        standAt("25.0500", "102.7200", "昆明市盘龙区北京路");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
        // Clears "type" too, which only some tests set, so a no-fix location type cannot carry
        // into the next test.
        for (String p : new String[]{"lat", "lng", "addr", "type"}) {
            System.clearProperty("baidu.location." + p);
        }
    }

    /**
     * Later location reads report these values; the stored copy loses trailing zeros, so "25.0620"
     * comes back from the server as "25.062".
     */
    static void standAt(String lat, String lng, String addr) {
        System.setProperty("baidu.location.lat", lat);
        System.setProperty("baidu.location.lng", lng);
        System.setProperty("baidu.location.addr", addr);
    }

    /** Logs in on the phone bound to the user (or another one) with the address book loaded as the main frame keeps it. */
    void login(String name, String deviceId) throws Exception {
        // The server binds the user to "phone-<name>"; the phone's android_id gets the same value
        // unless deviceId is given, so passing "phone-other" makes the bound phone and this phone
        // differ.
        server.user(name).put("deviceId", "phone-" + name);
        Host.login(name);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id",
                deviceId != null ? deviceId : "phone-" + name);
        Screens.loadColleagues();
    }

    /** An outing of zhangsan's to 李四, as a request leaves it, that started an hour ago (a minute ago on a month's first hour). */
    JSONObject outing(String id, String state) throws Exception {
        // Minute precision matches the OVERSEASSTARTTIME format; SUBMITAPPLYTIME gets ":00"
        // appended below to add seconds.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String start = minute.format(new Date(System.currentTimeMillis() - 3600000));
        // Compares the "yyyy-MM-" prefix of the start with that of now; e.g. at 00:30 on a month's
        // first day, an hour back lands in the previous month, so the start becomes a minute back
        // and the outing stays in the month the list shows.
        if (!start.startsWith(minute.format(new Date()).substring(0, 8))) {
            start = minute.format(new Date(System.currentTimeMillis() - 60000));
        }
        // The approval group "|2|" names the approver, ISOVER 0 leaves the outing unfinished, and
        // the empty finish fields and AUDITS array are what the finish and review tests fill; the
        // submit coordinates are the ones the map test looks up.
        JSONObject o = new JSONObject().put("ID", id).put("USERID", 3).put("APPLYUSERNAME", "张三").put("APPLYGROUPNAME", "办公室")
                .put("SUBMITAPPLYTIME", start + ":00").put("OVERSEASSTARTTIME", start).put("OVERSEASEXPECTENDTIME", start)
                .put("OVERSEASENDTIME", "").put("OVERSEASREASONS", "送文件").put("OVERSEASADDRESS", "市政府")
                .put("OVERSEASSUBSIDIESINDEX", "0").put("OVERSEASSUBSIDIES", "二环内").put("ISOFFDUTYDAY", "0")
                .put("OVERSEASSUBMITINLAT", "25.0400").put("OVERSEASSUBMITINLNG", "102.7100").put("OVERSEASSUBMITCOORDINATE", "办公楼")
                .put("OVERSEASINLAT", "").put("OVERSEASINLNG", "").put("OVERSEASCOORDINATE", "").put("OVERSEASTIME", "0")
                .put("OVERSEASSTATE", state).put("ISOVER", 0).put("APPROVALIDGROUP", "|2|").put("REFUSEREASON", "")
                .put("AUDITS", new JSONArray());
        // Appends the live object, so callers can still change fields afterwards and the server
        // sees the change, as the decision test does with APPROVALIDGROUP.
        server.state().getJSONArray("overseas").put(o);
        return o;
    }

    static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search that counts the view itself first and returns the first match in child
     * order, or null if none; the instanceof check in the loop ends it at once for a leaf.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches by contained text, ignoring case, over the whole window; with no match, get(0)
     * throws and the test fails there.
     */
    static View byText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The applicant's month list, loaded, with the counts shown. */
    static AppOverSeasList myList() {
        // Waits until loading has shown something: a non-zero count in any of the three totals, or
        // the hint an empty month shows.
        AppOverSeasList list = start(AppOverSeasList.class, new Intent());
        Host.waitFor(() -> !text(list, R.id.tv_pending).equals("0") || list.findViewById(R.id.ll_Hint).isShown()
                || !text(list, R.id.tv_successpend).equals("0") || !text(list, R.id.tv_failurepend).equals("0"));
        return list;
    }

    @Test
    public void myMonthOpensOnChinasDateEarlyInTheMorning() throws Exception {
        // Taken before login and before the screen starts, so the screen's month label is compared
        // against this value.
        String month = Host.earlyOnTheFirstOfNextMonth();
        login("zhangsan", null);
        assertEquals(month, text(start(AppOverSeasList.class, new Intent()), R.id.tv_qmonth));
    }

    @Test
    public void requestAnOutingShowsInMyMonthAndItsDetail() throws Exception {
        login("zhangsan", null);
        AppOverSeasList list = myList();
        // The right-hand button opens the request screen, which child picks up as the activity the
        // list started.
        list.findViewById(R.id.right_btn).performClick();
        AppOverseasApply apply = child(list, AppOverseasApply.class);
        ((EditText) apply.findViewById(R.id.et_overSeasReasons)).setText("拜访客户");
        ((EditText) apply.findViewById(R.id.et_overSeasAddress)).setText("高新区");
        apply.findViewById(R.id.check_op2).performClick();
        apply.findViewById(R.id.check_time2).performClick();
        // Tapping the date opens a dialog holding a TimePicker; setting 15:30 and pressing the
        // positive button writes a date with that time into the field.
        apply.findViewById(R.id.tv_ApplyDate).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(15);
        time.setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> text(apply, R.id.tv_ApplyDate).matches("\\d{4}-\\d{2}-\\d{2} 15:30"));
        // Kept to check it against both the stored start time and the schedule entry the request
        // creates.
        String startTime = text(apply, R.id.tv_ApplyDate);
        apply.findViewById(R.id.tv_choosedperson).performClick();
        Screens.chooseApprover(apply, "李四");
        assertEquals("李四", text(apply, R.id.tv_choosedperson));
        Host.waitFor(() -> true);
        byText(apply, "提交").performClick();
        confirm();
        deliver(list, apply);

        // The new record is found by its reason, since its id is assigned by the server.
        JSONObject o = server.find("overseas", "OVERSEASREASONS", "拜访客户");
        assertEquals("审批中", o.getString("OVERSEASSTATE"));
        assertEquals("|2|", o.getString("APPROVALIDGROUP"));
        assertEquals("二环外", o.getString("OVERSEASSUBSIDIES"));
        assertEquals(startTime, o.getString("OVERSEASSTARTTIME"));
        assertEquals(text(apply, R.id.tv_expectEndTime), o.getString("OVERSEASEXPECTENDTIME"));
        // Set as "25.0500" in setUp and stored without trailing zeros.
        assertEquals("25.05", o.getString("OVERSEASSUBMITINLAT"));
        assertEquals("昆明市盘龙区北京路", o.getString("OVERSEASSUBMITCOORDINATE"));
        // The schedule entry appears on its own after the request, so it is waited for rather than
        // read at once.
        Host.waitFor(() -> server.find("schedules", "address", "高新区") != null);
        assertEquals("15:30", server.find("schedules", "address", "高新区").getString("time"));

        ListView lv = list.findViewById(R.id.app_overseas_list_item);
        // The row is only clicked once the pending total shows the new outing, i.e. once the list
        // has reloaded.
        Host.waitFor(() -> text(list, R.id.tv_pending).equals("1"));
        clickRow(lv, "地点：高新区");
        AppOverseasApplySubmit detail = child(list, AppOverseasApplySubmit.class);
        Host.waitFor(() -> text(detail, R.id.tv_ApplyReasons).equals("拜访客户"));
        assertEquals("李四", text(detail, R.id.tv_ApprovalName));
        assertTrue(texts(detail).contains("李四还未进行审批。"));
    }

    /** The count the month picker the screen opened shows for the month. */
    static TextView monthCount(Activity screen, int month) {
        // Rows run from the first month, so month 3 is row 2; the label check below confirms the
        // row before its count is returned, and a null convertView makes the adapter build a fresh
        // row.
        DialogHistoryList months = child(screen, DialogHistoryList.class);
        ListView lv = months.findViewById(R.id.app_dialog_history_list_item);
        Host.waitFor(() -> lv.getAdapter() != null);
        View row = lv.getAdapter().getView(month - 1, null, lv);
        assertEquals(month + "月", ((TextView) row.findViewById(R.id.tv_monthAttendance)).getText().toString());
        return row.findViewById(R.id.tv_auditCount);
    }

    @Test
    public void theMonthPickersCountMyOutingsAndThoseIApproveAndMarkAPendingOne() throws Exception {
        outing("os-a", "审批中");
        // Calendar.MONTH counts from zero, so adding 1 gives the number the picker labels rows
        // with.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        login("zhangsan", null);
        AppOverSeasList list = myList();
        list.findViewById(R.id.ll_YearMonth).performClick();
        TextView mine = monthCount(list, month);
        assertEquals("1", mine.getText().toString());
        // A pending outing shows its count in the badge colour.
        assertEquals(list.getResources().getColor(R.color.a_oa_main_badgeview_color_c), mine.getCurrentTextColor());

        // The same pending outing also counts in the approver's month picker.
        login("lisi", null);
        UserOverSeasAuditList audits = start(UserOverSeasAuditList.class, new Intent());
        audits.findViewById(R.id.tv_qmonth).performClick();
        assertEquals("1", monthCount(audits, month).getText().toString());
    }

    /** The finish screen of the outing, opened from my month's list, with its detail and my position shown. */
    static AppOverseasApplySubmit finishScreen(AppOverSeasList list, String address) {
        // Rows are found by the address line with its prefix, so address must be the exact stored
        // address.
        clickRow((ListView) list.findViewById(R.id.app_overseas_list_item), "地点：" + address);
        AppOverseasApplySubmit finish = child(list, AppOverseasApplySubmit.class);
        // Waits for both the detail and a non-empty position, so a submit right after this call
        // has a location to send.
        Host.waitFor(() -> text(finish, R.id.tv_ApplyOverSeasAddress).equals(address)
                && !text(finish, R.id.tv_gpsPosition).isEmpty());
        return finish;
    }

    @Test
    public void finishAnOutingWhereIAm() throws Exception {
        outing("os-a", "审批通过");
        login("zhangsan", null);
        // Moved after login and before the list opens; the finish must store this position, not
        // the one the request was made from.
        standAt("25.0620", "102.7330", "昆明市五华区人民中路");
        AppOverSeasList list = myList();
        AppOverseasApplySubmit finish = finishScreen(list, "市政府");
        assertTrue(finish.findViewById(R.id.tv_Submit).isShown());
        finish.findViewById(R.id.tv_Submit).performClick();
        confirm();
        deliver(list, finish);

        JSONObject o = server.find("overseas", "ID", "os-a");
        assertEquals(1, o.getInt("ISOVER"));
        assertEquals("25.062", o.getString("OVERSEASINLAT"));
        assertEquals("102.733", o.getString("OVERSEASINLNG"));
        assertEquals("昆明市五华区人民中路", o.getString("OVERSEASCOORDINATE"));
        // An hour back gives 1.0 and the month-start case of outing, a minute back, gives 0.0.
        assertTrue(o.getString("OVERSEASTIME").matches("1\\.0|0\\.0"));

        ListView lv = list.findViewById(R.id.app_overseas_list_item);
        // The first row no longer carries the unfinished mark once the list has reloaded after the
        // finish.
        Host.waitFor(() -> !Host.texts(lv.getAdapter().getView(0, null, lv)).contains("未完结"));
        clickRow(lv, "地点：市政府");
        UserOverSeasInfo info = child(list, UserOverSeasInfo.class);
        Host.waitFor(() -> info.findViewById(R.id.rl_ShowOver).isShown());
        assertEquals("你完结了外出工作。", text(info, R.id.tv_overMessage));
        // The screen shows the end time to the minute, the first 16 characters of the stored
        // value.
        assertEquals(o.getString("OVERSEASENDTIME").substring(0, 16), text(info, R.id.tv_overTime));
        assertTrue(texts(info).contains("该申请已通过审批。"));
    }

    @Test
    public void finishIsRefusedOnAnotherPhoneAMockedPositionWithoutLocationOrBeforeTheStart() throws Exception {
        outing("os-a", "审批通过");
        // The phone's id no longer matches the bound one, so the screen shows the device notice
        // and hides submit.
        login("zhangsan", "phone-other");
        AppOverSeasList list = myList();
        AppOverseasApplySubmit finish = finishScreen(list, "市政府");
        assertTrue(finish.findViewById(R.id.tv_invalidDeviceIdInfo).isShown());
        assertFalse(finish.findViewById(R.id.tv_Submit).isShown());

        login("zhangsan", null);
        // With mock locations allowed the same notice field carries the mock-location message; it
        // is turned off again so the steps after it are not blocked.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        finish = finishScreen(list, "市政府");
        assertEquals("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！", text(finish, R.id.tv_invalidDeviceIdInfo));
        assertFalse(finish.findViewById(R.id.tv_Submit).isShown());
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built directly rather than from the list so its permission request can be answered by
        // hand.
        ActivityController<AppOverseasApplySubmit> denied = Robolectric.buildActivity(AppOverseasApplySubmit.class,
                new Intent(RuntimeEnvironment.getApplication(), AppOverseasApplySubmit.class).putExtra("applicationId", "os-a")).setup();
        // Answers every permission the screen asked for as denied, which must raise the
        // blocked-permission toast.
        String[] asked = shadowOf(denied.get()).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        denied.get().onRequestPermissionsResult(1001, asked, answers);
        assertEquals("对应的权限被阻止，无法打卡，请打开权限后重试~", ShadowToast.getTextOfLatestToast());
        // The controller is driven to destroy before the permission is granted back, so the next
        // screen starts with it allowed.
        denied.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        System.setProperty("baidu.location.type", "62"); // no fix indoors
        // Submitting without a fix only raises the retry toast after confirm; the record stays
        // unfinished.
        clickRow((ListView) list.findViewById(R.id.app_overseas_list_item), "地点：市政府");
        AppOverseasApplySubmit indoors = child(list, AppOverseasApplySubmit.class);
        Host.waitFor(() -> text(indoors, R.id.tv_ApplyOverSeasAddress).equals("市政府"));
        indoors.findViewById(R.id.tv_Submit).performClick();
        confirm();
        Host.waitFor(() -> "正在定位，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.find("overseas", "ID", "os-a").getInt("ISOVER"));
        // Cleared here so the start-time check below gets a position again.
        System.clearProperty("baidu.location.type");

        // With the start far in the future, finish comes before the start and is refused at once,
        // before any confirm dialog.
        server.find("overseas", "ID", "os-a").put("OVERSEASSTARTTIME", "2099-01-01 09:00");
        finish = finishScreen(list, "市政府");
        finish.findViewById(R.id.tv_Submit).performClick();
        assertEquals("完结时间必须大于外出开始时间!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.find("overseas", "ID", "os-a").getInt("ISOVER"));
    }

    @Test
    public void finishOfAnOutingRejectedMeanwhileFails() throws Exception {
        outing("os-a", "审批中");
        login("zhangsan", null);
        AppOverSeasList list = myList();
        AppOverseasApplySubmit finish = finishScreen(list, "市政府");
        // The state changes on the server after the screen loaded it; the submit then fails, and
        // the screen stays open with the record unfinished.
        server.find("overseas", "ID", "os-a").put("OVERSEASSTATE", "审批不通过");
        finish.findViewById(R.id.tv_Submit).performClick();
        confirm();
        Host.waitFor(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(finish.isFinishing());
        assertEquals(0, server.find("overseas", "ID", "os-a").getInt("ISOVER"));
    }

    static List<OverlayOptions> overlays(Activity a) {
        // Reads the overlays held by the map of the screen's MapView, in the order they were
        // added.
        return ((MapView) a.findViewById(R.id.bmapView)).getMap().overlays;
    }

    /**
     * Markers must match both coordinates within 1e-4, text only the longitude; results keep
     * overlay order, so the expected lists assume each marker is added before its label.
     */
    static List<String> labelsAt(Activity a, double lat, double lng) {
        List<String> out = new ArrayList<String>();
        for (OverlayOptions o : overlays(a)) {
            if (o instanceof MarkerOptions && Math.abs(((MarkerOptions) o).position.latitude - lat) < 1e-4
                    && Math.abs(((MarkerOptions) o).position.longitude - lng) < 1e-4) {
                out.add("marker");
            }
            if (o instanceof TextOptions && Math.abs(((TextOptions) o).position.longitude - lng) < 1e-4) {
                out.add(((TextOptions) o).text);
            }
        }
        return out;
    }

    @Test
    public void theMapShowsWhereAnOutingWasRequestedAndFinished() throws Exception {
        login("lisi", null);
        // This id is not seeded by outing, so the record and its two positions come from the
        // server's own starting data.
        UserOverSeasInfo info = start(UserOverSeasInfo.class, new Intent().putExtra("applicationId", "os-1"));
        Host.waitFor(() -> info.findViewById(R.id.rl_browselocation).isShown());
        info.findViewById(R.id.rl_browselocation).performClick();
        // The map screen is started from the intent the detail screen fired on the browse click.
        AppOverseasLocation map = (AppOverseasLocation) start(AppOverseasLocation.class, shadowOf(info).getNextStartedActivity());
        assertEquals(Arrays.asList("marker", "提交位置"), labelsAt(map, 25.04, 102.71));
        assertEquals(Arrays.asList("marker", "外派位置"), labelsAt(map, 25.09, 102.76));
        assertEquals("示范单位办公楼", text(map, R.id.tv_overSeasSubmitCoordinate));
        assertEquals("工业园区管委会", text(map, R.id.tv_overSeasCoordinate));
        assertEquals("2026-11-10 11:30", text(map, R.id.tv_overSeasEndTime));

        // A second path: the approver's review screen opens the other map screen for a seeded
        // outing that has no finish position yet.
        outing("os-b", "审批中");
        UserOverSeasAuditList audits = start(UserOverSeasAuditList.class, new Intent().putExtra("applicationId", "os-b"));
        ListView lv = audits.findViewById(R.id.listOverSeasApplication);
        Host.waitFor(() -> lv.getAdapter() != null);
        clickRow(lv, "地点：市政府");
        UserOverSeasAuditNew audit = child(audits, UserOverSeasAuditNew.class);
        audit.findViewById(R.id.rl_browselocation).performClick();
        AppOverseasLocationNew where = (AppOverseasLocationNew) start(AppOverseasLocationNew.class,
                shadowOf(audit).getNextStartedActivity());
        assertEquals(Arrays.asList("marker", "提交位置"), labelsAt(where, 25.04, 102.71));
        // Checks the total overlay count the second map screen adds for an unfinished outing.
        assertEquals(4, overlays(where).size());
        assertEquals("办公楼", text(where, R.id.tv_overSeasSubmitCoordinate));
    }

    /** The pending outing in the approver's month list, opened for review. */
    static UserOverSeasAuditNew review(UserOverSeasAuditList audits, String address) {
        ListView lv = audits.findViewById(R.id.listOverSeasApplication);
        // Waits for both the adapter and the pending total, so the row is present before it is
        // clicked.
        Host.waitFor(() -> lv.getAdapter() != null && text(audits, R.id.tv_pending).equals("1"));
        clickRow(lv, "地点：" + address);
        UserOverSeasAuditNew audit = child(audits, UserOverSeasAuditNew.class);
        // The applicant message only appears once the review screen has loaded the outing.
        Host.waitFor(() -> text(audit, R.id.tv_ApplyMessage).equals("张三提交了申请。"));
        return audit;
    }

    @Test
    @Config(shadows = ShadowReceiverContext.class)
    public void reviewAnOutingAsTheApprover() throws Exception {
        outing("os-a", "审批中");
        login("lisi", null);
        ShadowReceiverContext.track(RuntimeEnvironment.getApplication());
        // Reads the main frame's private count array by reflection; entry 5 must go from 1 to 0
        // once the outing is approved.
        int[] badges = ReflectionHelpers.getField(start(AppMainFrame.class, new Intent()), "attendanceCount");
        Host.waitFor(() -> badges[5] == 1);
        UserOverSeasAuditList audits = start(UserOverSeasAuditList.class, new Intent().putExtra("applicationId", "os-a"));
        UserOverSeasAuditNew audit = review(audits, "市政府");
        assertTrue(audit.findViewById(R.id.tv_Submit).isShown());
        RadioGroup choice = audit.findViewById(R.id.overSeasradioGroup);
        choice.getChildAt(1).performClick(); // the approver changes his mind
        choice.getChildAt(0).performClick();
        audit.findViewById(R.id.tv_Submit).performClick();
        confirm();
        deliver(audits, audit);
        JSONObject o = server.find("overseas", "ID", "os-a");
        assertEquals("审批通过", o.getString("OVERSEASSTATE"));
        assertEquals("李四", o.getJSONArray("AUDITS").getJSONObject(0).getString("APPROVALNAME"));
        Host.waitFor(() -> badges[5] == 0);
        // The approved outing moves from the pending total to the approved total in the approver's
        // list.
        Host.waitFor(() -> text(audits, R.id.tv_successpend).equals("1") && text(audits, R.id.tv_pending).equals("0"));

        login("zhangsan", null);
        AppOverSeasList list = myList();
        Host.waitFor(() -> text(list, R.id.tv_successpend).equals("1"));
        // The applicant's finish screen now shows both the approved state and the approver's
        // decision line.
        AppOverseasApplySubmit detail = finishScreen(list, "市政府");
        Host.waitFor(() -> texts(detail).contains("该申请已通过审批。"));
        assertTrue(texts(detail).contains("李四审批通过了该申请。"));
    }

    @Test
    public void aRejectionNeedsAReasonAndShowsToTheApplicant() throws Exception {
        outing("os-a", "审批中");
        login("lisi", null);
        UserOverSeasAuditList audits = start(UserOverSeasAuditList.class, new Intent());
        UserOverSeasAuditNew audit = review(audits, "市政府");
        RadioGroup choice = audit.findViewById(R.id.overSeasradioGroup);
        // Chooses the second option by id; submitting without a reason only raises the toast and
        // sends nothing.
        choice.check(choice.getChildAt(1).getId());
        audit.findViewById(R.id.tv_Submit).performClick();
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        ((EditText) audit.findViewById(R.id.et_OverSeasRefuse)).setText("材料不全");
        // With a reason entered the submit goes through the confirm dialog and is delivered to the
        // list.
        audit.findViewById(R.id.tv_Submit).performClick();
        confirm();
        deliver(audits, audit);
        assertEquals("审批不通过", server.find("overseas", "ID", "os-a").getString("OVERSEASSTATE"));

        login("zhangsan", null);
        AppOverSeasList list = myList();
        // The rejected outing counts in the applicant's failure total and its detail shows the
        // reason given.
        Host.waitFor(() -> text(list, R.id.tv_failurepend).equals("1"));
        clickRow((ListView) list.findViewById(R.id.app_overseas_list_item), "地点：市政府");
        UserOverSeasInfo info = child(list, UserOverSeasInfo.class);
        Host.waitFor(() -> texts(info).contains("该申请已被驳回。"));
        assertTrue(texts(info).contains("材料不全"));
    }

    @Test
    public void aDecisionTakenMeanwhileIsNotTakenAgainAndAnEmptyMonthShowsTheHint() throws Exception {
        // Two approvers share the outing; the state set on the server after review opened stands
        // for the other one's decision.
        outing("os-a", "审批中").put("APPROVALIDGROUP", "|2|,|1|");
        login("lisi", null);
        UserOverSeasAuditList audits = start(UserOverSeasAuditList.class, new Intent());
        UserOverSeasAuditNew audit = review(audits, "市政府");
        server.find("overseas", "ID", "os-a").put("OVERSEASSTATE", "审批通过");
        audit.findViewById(R.id.tv_Submit).performClick();
        confirm();
        // The screen closes itself with the toast, and no audit entry is added for the late
        // decision.
        Host.waitFor(audit::isFinishing);
        assertEquals("该信息已被其他审核人审批", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.find("overseas", "ID", "os-a").getJSONArray("AUDITS").length());

        // A user with no outings to review gets the hint and no list.
        login("wangwu", null);
        UserOverSeasAuditList none = start(UserOverSeasAuditList.class, new Intent());
        Host.waitFor(() -> none.findViewById(R.id.ll_Hint).isShown());
        assertFalse(none.findViewById(R.id.ll_List).isShown());
    }

    @Test
    public void aRequestIsRefusedWithoutAFixOrAnApprover() throws Exception {
        login("zhangsan", null);
        // No fix from the start; tearDown clears this.
        System.setProperty("baidu.location.type", "62");
        AppOverseasApply apply = start(AppOverseasApply.class, new Intent());
        ((EditText) apply.findViewById(R.id.et_overSeasReasons)).setText("拜访客户");
        ((EditText) apply.findViewById(R.id.et_overSeasAddress)).setText("高新区");
        byText(apply, "提交").performClick();
        // Without an approver the request stops at the first check, before location is looked at.
        assertEquals("请选择审批人员", ShadowToast.getTextOfLatestToast());
        Screens.chooseApprover(apply, "李四");
        Host.waitFor(() -> true);
        byText(apply, "提交").performClick();
        assertEquals("定位失败，请尝试移动至开阔地带重试", ShadowToast.getTextOfLatestToast());
        // The count stays at the one record the server starts with, so neither refused request was
        // stored.
        assertEquals(1, server.state().getJSONArray("overseas").length());
    }
}
