/*
 * Robolectric tests of the schedule screens against the OaServer test server, which each test
 * takes from Host before logging a user in and building activities. Entries are added from a
 * calendar day and checked in the server state, the day list, the schedule list and the detail
 * page. The entry SHARED is accepted by zhangsan and the answer read back by its owner lisi, and
 * edit, delete and accept are checked for who may do them. The reminder path runs from
 * ScheduleRemindService's alarm through ScheduleRemindReceiver back to the service and on to its
 * notification.
 */
package net.pelvonia.android.work.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.pelvonia.android.broadcast.receiver.ScheduleRemindReceiver;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.testing.Host;
import net.pelvonia.android.testing.ItemViewSpinner;

import gov.melvono.dx.oa.demo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import oaserver.OaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ItemViewSpinner.class, ItemViewSpinner.OnSpinner.class})
public class ScheduleTest {
    private static final String SHARED = "5c1e2d3a-0001-4000-8000-000000000001"; // lisi's, shared with zhangsan
    private OaServer server;

    @Before
    public void start() {
        server = Host.server();
    }

    private static TextView text(android.app.Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    // Opens the detail page for the given ID and waits until tv_name has text, so callers can read
    // the loaded fields at once.
    private static ScheduleInfoActivity info(String id) {
        ScheduleInfoActivity a = Robolectric.buildActivity(ScheduleInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleInfoActivity.class).putExtra("ScheduleID", id)).setup().get();
        Host.waitFor(() -> text(a, R.id.tv_name).length() > 0);
        return a;
    }

    // Searches the server's "schedules" by name; the tests rely on it giving null when none
    // matches.
    private JSONObject entry(String name) {
        return server.find("schedules", "name", name);
    }

    @Test
    public void addEntryOnADayShowsInListDayAndDetail() throws Exception {
        Host.login("zhangsan");
        ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        // Moving to next month makes day 15 lie in the future, since adding a past entry is
        // refused.
        main.findViewById(R.id.btn_next_month).performClick();
        GridView grid = (GridView) main.findViewById(R.id.gv_calendar);
        int day15 = 0;
        while (!(main.currList.get(day15).isThisMonth() && main.currList.get(day15).getDate() == 15)) day15++;
        grid.performItemClick(null, day15, day15);
        main.findViewById(R.id.ll_add_new).performClick();

        Intent toAdd = shadowOf(main).getNextStartedActivity();
        ScheduleAddNew add = Robolectric.buildActivity(ScheduleAddNew.class, toAdd).setup().get();
        // The four kinds come from the server, so the form is filled only once the spinner has
        // them.
        Host.waitFor(() -> ((Spinner) add.findViewById(R.id.spinner_kind)).getCount() == 4);
        text(add, R.id.tv_name).setText("周例会");
        text(add, R.id.tv_address).setText("二楼会议室");
        add.findViewById(R.id.button_submit).performClick();
        // Submitting saves and then finishes the screen, so finishing marks that the save is done.
        Host.waitFor(add::isFinishing);

        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        JSONObject saved = entry("周例会");
        // Only name and address were typed, so date, time and kind are what the form started with:
        // day 15 of next month, 10:00 and "日志".
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(next.getTime()) + "-15", saved.getString("date"));
        assertEquals("10:00", saved.getString("time"));
        assertEquals("日志", saved.getString("kind"));
        assertEquals(3, saved.getInt("uid"));

        // Hands the add screen's result back with -1, RESULT_OK, so the main screen reloads the
        // chosen day.
        shadowOf(main).receiveResult(toAdd, -1, null);
        ListView day = (ListView) main.findViewById(R.id.lv_schedule);
        Host.waitFor(() -> day.getAdapter().getCount() == 1 && ((ScheduleModel) day.getAdapter().getItem(0)).getTitile().equals("周例会"));

        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        Host.waitFor(() -> Host.texts(list.getWindow().getDecorView()).contains("周例会"));

        ScheduleInfoActivity detail = info(saved.getString("ID"));
        assertEquals("周例会", text(detail, R.id.tv_name).getText().toString());
        assertEquals("二楼会议室", text(detail, R.id.tv_address).getText().toString());
    }

    @Test
    public void pastEntryAndEmptyDayAreRefused() {
        Host.login("zhangsan");
        ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
        ListView day = (ListView) main.findViewById(R.id.lv_schedule);
        // A day with no entries still shows one row, the placeholder "无日程", not an empty list.
        Host.waitFor(() -> day.getAdapter().getCount() == 1);
        assertEquals("无日程", ((ScheduleModel) day.getAdapter().getItem(0)).getTitile());

        ScheduleAddNew add = Robolectric.buildActivity(ScheduleAddNew.class).setup().get();
        text(add, R.id.tv_name).setText("补记");
        text(add, R.id.tv_address).setText("办公室");
        text(add, R.id.tv_starttime).setText("2020-01-01 10:00");
        text(add, R.id.tv_endtime).setText("2020-01-01 11:00");
        add.findViewById(R.id.button_submit).performClick();
        // The past date is refused before anything is sent: the toast is read without waiting and
        // the server has no such entry.
        assertEquals("不能新建过期日程！", ShadowToast.getTextOfLatestToast());
        assertNull(entry("补记"));
    }

    @Test
    public void sharedPersonSeesAndAcceptsEntry() throws Exception {
        Host.login("zhangsan");
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        Host.waitFor(() -> Host.texts(list.getWindow().getDecorView()).contains("项目评审会"));

        ScheduleInfoActivity a = info(SHARED);
        assertEquals("由李四共享", text(a, R.id.tv_comefrom).getText().toString());
        a.findViewById(R.id.bt_accept).performClick();
        // Confirms the accept dialog; the button changes to "已接受" only after the server has stored
        // the answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Host.waitFor(() -> "已接受".equals(((Button) a.findViewById(R.id.bt_accept)).getText().toString()));
        // The stored answer carries zhangsan's employee ID "3" and status 1 for accepted.
        JSONObject check = server.state().getJSONArray("scheduleChecks").getJSONObject(0);
        assertEquals("3", check.getString("employeeID"));
        assertEquals(1, check.getInt("checkStatus"));
        // the owner's detail lists the answer
        Host.login("lisi");
        ScheduleInfoActivity owner = info(SHARED);
        // The answers link shows only on the owner's page once it has loaded, so the test waits
        // for it before clicking.
        Host.waitFor(() -> owner.findViewById(R.id.tv_xq).isShown());
        owner.findViewById(R.id.tv_xq).performClick();
        CheckEntity answer = (CheckEntity) ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getAdapter().getItem(0);
        assertEquals("张三", answer.employeeName);
        assertEquals(1, answer.checkStatus);
    }

    @Test
    public void ownerEditsAndDeletesOthersMayNot() throws Exception {
        Host.login("zhangsan");
        ScheduleInfoActivity shared = info(SHARED);
        // Called directly rather than through the menu; for someone the entry is shared with it
        // stops at a toast.
        shared.deleteSchedule();
        assertEquals("共享日程请联系发起人删除！", ShadowToast.getTextOfLatestToast());

        Host.login("lisi");
        ScheduleInfoActivity a = info(SHARED);
        a.findViewById(R.id.right_btn).performClick();
        // The popup's btnSendPublicMessage entry is the one that starts the edit screen for this
        // entry.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnSendPublicMessage).performClick();
        ScheduleAddNew edit = Robolectric.buildActivity(ScheduleAddNew.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("项目评审会", text(edit, R.id.tv_name).getText().toString());
        text(edit, R.id.tv_name).setText("项目终审会");
        edit.findViewById(R.id.button_submit).performClick();
        Host.waitFor(edit::isFinishing);
        assertEquals("项目终审会", server.find("schedules", "ID", SHARED).getString("name"));

        a.deleteSchedule();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(a::isFinishing);
        assertNull(server.find("schedules", "ID", SHARED));
        // the person it was shared with opens it from a reminder left over and answers
        Host.login("zhangsan");
        // Built without info(), which waits for a name that a deleted entry can no longer load.
        ScheduleInfoActivity gone = Robolectric.buildActivity(ScheduleInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleInfoActivity.class).putExtra("ScheduleID", SHARED)).setup().get();
        gone.findViewById(R.id.bt_accept).performClick();
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        // Whether or not a confirm dialog shows, answering an entry that no longer exists must
        // store nothing.
        if (asked.isShowing()) asked.findViewById(R.id.positiveButton).performClick();
        assertEquals(0, server.state().getJSONArray("scheduleChecks").length());
    }

    @Test
    public void thePersonAnEntryIsSharedWithMayNotEditIt() throws Exception {
        Host.login("zhangsan");
        ScheduleInfoActivity a = info(SHARED);
        // On the detail page this button starts editing; for anyone but the owner it gives a toast
        // and starts no activity.
        a.findViewById(R.id.button_submit).performClick();
        assertEquals("共享日程只允许发起人修改！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void reminderSetsAlarmAndNotificationOpensEntry() throws Exception {
        Host.login("zhangsan");
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        Robolectric.buildService(ScheduleRemindService.class).create().startCommand(0, 1);
        Host.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        Calendar at = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so the expected time can equal the
        // alarm's exact trigger time.
        at.clear();
        at.set(2030, Calendar.JANUARY, 15, 7, 0); // 09:00 less the 2 hours ahead
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // Firing the alarm's intent by hand makes the receiver start the service again, which then
        // posts the notification.
        new ScheduleRemindReceiver().onReceive(ctx, fired);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScheduleRemindService.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildService(ScheduleRemindService.class, restart).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getNotification(ScheduleRemindService.NOTIFICATION_ID);
        assertEquals("项目评审会", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the detail page of the reminded entry through its
        // "ScheduleID" extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ScheduleInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(SHARED, open.getStringExtra("ScheduleID"));
    }
}
