/*
 * Schedules attendance reminders. Each start does three things in order: it posts a notification
 * if the start was flagged as coming from the alarm, it cancels the pending alarm and arms the
 * next one from the saved clock times, and then it stops itself. isFromReceiver must be set to
 * true before the service is started for a notification to appear, and onStartCommand clears it.
 * nextRemindTime takes now as a parameter and touches no Android state, so the chosen time depends
 * only on its inputs.
 */
package net.pelvonia.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import gov.melvono.dx.oa.demo.R;

import java.util.Calendar;
import java.util.Set;

import net.pelvonia.android.broadcast.receiver.RemindReceiver;
import net.pelvonia.android.main.UserSignInNew;
import net.pelvonia.android.utilities.ConfigHelper;

/**
 * 考勤打卡提醒：按所选上班地点的打卡时间(ConfigHelper中保存的"序号#类型#时间")设置下一次闹钟
 */
public class RemindService extends Service {
    /**
     * Static, so the flag lives in the process rather than in the intent. It is cleared on every
     * start, so a later start through restartRemindService only reschedules and does not notify
     * again.
     */
    public static boolean isFromReceiver = false;

    /**
     * A fixed id makes each new reminder replace the previous one instead of adding another
     * notification.
     */
    private static final int NOTIFICATION_ID = 60218890;

    // 上班打卡提前提醒的分钟数
    private static final int CLOCK_IN_AHEAD_MINUTES = 5;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isFromReceiver) {
            sendNotification();
        }
        isFromReceiver = false;
        setNextAlarm();
        // Nothing keeps running between reminders; only the alarm set in setNextAlarm remains.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendNotification() {
        if (!ConfigHelper.getNeedAlarmAttendence(this)) {
            return;
        }
        Intent i = new Intent(this, UserSignInNew.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.about)
                .setAutoCancel(true)
                .setContentTitle("考勤提醒")
                .setContentText("请记得按时打卡，点击进入考勤打卡")
                .getNotification();
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(NOTIFICATION_ID, note);
    }

    /**
     * 取消之前的闹钟，并按打卡时间设置下一次提醒(上班打卡提前几分钟，下班签退按时)
     */
    private void setNextAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same context, request code 0 and target intent give a matching PendingIntent on
        // every run. That is why cancel removes the alarm from an earlier run and set replaces it.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, RemindReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        am.cancel(sender);
        // The cancel above runs before this check, so turning reminders off also clears an alarm
        // that was already set.
        if (!ConfigHelper.getNeedAlarmAttendence(this)) {
            return;
        }
        Calendar next = nextRemindTime(ConfigHelper.getUserSignInWorkPlaceClocks(this), Calendar.getInstance());
        if (next != null) {
            am.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), sender);
        }
    }

    /**
     * 从"序号#类型#HH:mm:ss"的打卡时间中找出now之后最近的提醒时间，今天没有则取明天最早的
     */
    static Calendar nextRemindTime(Set<String> clocks, Calendar now) {
        // Example at 08:00: "1#CLOCK_IN#08:30:00" becomes 08:25 today and "2#CLOCK_OUT#17:30:00"
        // becomes 17:30 today; the earlier one, 08:25, wins. At 18:00 both have passed, so both
        // move to tomorrow and 08:25 tomorrow wins. An empty set returns null, and no alarm is
        // set.
        Calendar next = null;
        for (String clock : clocks) {
            String[] tags = clock.split("#");
            // Each entry needs at least three '#' parts and an H:m time; otherwise indexing or
            // parseInt throws and the whole start fails. Seconds in the saved time are ignored.
            String[] hms = tags[2].split(":");
            Calendar c = (Calendar) now.clone();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (tags[1].equals("CLOCK_IN")) {
                c.add(Calendar.MINUTE, -CLOCK_IN_AHEAD_MINUTES);
            }
            // A time equal to now also moves to tomorrow, so the alarm is never set for the
            // instant that has just passed.
            if (!c.after(now)) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (next == null || c.before(next)) {
                next = c;
            }
        }
        return next;
    }

    /**
     * 重新设置考勤提醒
     */
    public static void restartRemindService(Context context) {
        Intent i = new Intent(context.getApplicationContext(), RemindService.class);
        context.startService(i);
    }
}
