/*
 * Keeps one pending alarm set for the user's next schedule reminder. Each start of the service
 * runs DoRemind in the background. If the start came from the alarm receiver, it posts a
 * notification for the earliest reminder. It then fetches the reminder list from the server again,
 * cancels the previous alarm and sets a wake-up alarm at the earliest remaining reminder time,
 * then stops the service. The list is kept in a static field sorted by reminder time, so its first
 * element is the one that gets notified and scheduled.
 */
package net.pelvonia.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.broadcast.receiver.ScheduleRemindReceiver;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.schedule.ScheduleInfoActivity;
import net.pelvonia.android.work.schedule.ScheduleRemindModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleRemindService extends Service {
    /**
     * Cleared at the start of setNextAlarm and by stopRemindService, and set to true only once an
     * alarm has actually been scheduled.
     */
    public static boolean isRunning = false;
    /**
     * Set outside this class before the service is started. sendNotification reads it and always
     * resets it to false, so a later plain start does not post a notification again.
     */
    public static boolean isFromReceiver = false;

    /**
     * A fixed ID, so cancelling and notifying with it replaces any earlier reminder notification
     * instead of stacking new ones.
     */
    public static final int NOTIFICATION_ID = 60218891;

    /**
     * Static, so the list outlives each stopSelf for as long as the process lives. Every start
     * still refetches it inside setNextAlarm.
     */
    private static List<ScheduleRemindModel> remindList;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on a new task for every start. The network fetch must not run on the main thread.
        new ScheduleRemindService.DoRemind().execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Notifies first and schedules second. The notification must use the list as it stood when the
     * alarm fired, before setNextAlarm refetches the list and drops reminders that have passed.
     */
    class DoRemind extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String mAlarm = "";
            // On the first run in a process the static list is still null, so it is filled here;
            // otherwise sendNotification would have nothing to show.
            if(remindList==null){
                initRemindList();
            }

            sendNotification();
            mAlarm = setNextAlarm();
            return mAlarm;
        }

        @Override
        protected void onPostExecute(String alarm) {
            // Toasts appear only in debuggable builds. "false" means the fetch or alarm setup
            // threw, and it shows a message that reminders will be switched off. Any other
            // non-empty value is the formatted next reminder time. A null result (empty list, no
            // alarm) shows nothing.
            if (alarm != null && !alarm.isEmpty() && ToolHelper.isAppDebugable(ScheduleRemindService.this)) {
                if (alarm.equals("false")) {
                    Toast.makeText(ScheduleRemindService.this, "获取用户日程失败，提醒功能将关闭！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ScheduleRemindService.this, "下次日程提醒时间：" + alarm, Toast.LENGTH_SHORT).show();
                }
            }
            // The service does no lasting work of its own. Once the alarm is set, it stops, and
            // the alarm brings it back later.
            ScheduleRemindService.this.stopSelf();
        }
    }


    private void sendNotification() {
        NotificationManager mgr;
        Notification note;
        ScheduleRemindModel remindModel;

        // Only the head of the sorted list is announced, meaning the reminder with the earliest
        // time.
        if (isFromReceiver && remindList != null && !remindList.isEmpty()) {
            remindModel = remindList.get(0);
            mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            //清除之前的提醒
            mgr.cancel(NOTIFICATION_ID);

            Intent i = new Intent(this, ScheduleInfoActivity.class);
            i.putExtra("ScheduleID", remindModel.getID());
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the
            // ScheduleID extra always matches the current reminder.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(remindModel.getTitle())
                    .setSmallIcon(R.drawable.about)
                    .setAutoCancel(true)
                    .setContentTitle(remindModel.getTitle())
                    .setContentText("日程提醒，点击查看详情！");
            // Builds the Notification through the older getNotification call, then adds sound and
            // vibration directly on its fields.
            note = builder.getNotification();
            if (ConfigHelper.getMessageSoundNotify(this)) {
                note.sound = Uri.parse("android.resource://net.pelvonia.oa/2131623954");

            }
            if (ConfigHelper.getMessageVibrateNotify(this)) {
                // Durations in milliseconds that alternate off and on: wait 0, vibrate 200, pause
                // 300, vibrate 200, pause 400, vibrate 300.
                long[] vb = {0, 200, 300, 200, 400, 300};
                note.vibrate = vb;
            }
            mgr.notify(NOTIFICATION_ID, note);
        }
        isFromReceiver = false;
    }

    private String setNextAlarm() {
        String nextAlarm = null;
        Intent intent;
        PendingIntent sender;
        isRunning = false;
        // Refetches on every run, so server-side changes are picked up before the next alarm is
        // chosen.
        initRemindList();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        intent = new Intent(this, ScheduleRemindReceiver.class);
        // The same receiver intent with request code 0 matches the PendingIntent from earlier
        // runs, so am.cancel removes the previously scheduled alarm.
        sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        // 保证之前的闹钟不再被触发
        am.cancel(sender);
        try {
            if (remindList != null && !remindList.isEmpty()) {
                updateRemindList();
            }
            // Checked again because updateRemindList may have removed every entry, leaving nothing
            // to schedule, and isRunning stays false.
            if (remindList != null && !remindList.isEmpty()){
                Calendar remindTime = remindList.get(0).getRemindTime();

                // From API 19, set() may be delivered late, so setExact is used there to fire at
                // the reminder time.
                if (Build.VERSION.SDK_INT >= 19) {
                    am.setExact(AlarmManager.RTC_WAKEUP, remindTime.getTimeInMillis(), sender);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, remindTime.getTimeInMillis(), sender);
                }
                // 设置的时间
                isRunning = true;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Log.d("time", formatter.format(remindTime.getTime()));
                nextAlarm = formatter.format(remindTime.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while scheduling reports "false" to onPostExecute, while an empty list
            // returns null.
            nextAlarm = "false";
        }
        return nextAlarm;
    }

    /**
     * 更新日程提醒列表
     */
    private void updateRemindList() {
        // Refreshes only the head. If the head has no further remind time, it is dropped and the
        // next one is tried. Once one succeeds, the list is re-sorted, because the head's new time
        // may now come after other entries. Example: with times 9:00 and 10:00, if the 9:00 entry
        // moves to 11:00, sorting puts the 10:00 entry first.
        while (remindList.size() > 0) {
            if (!remindList.get(0).updateRemindTime(this, false)) {
                remindList.remove(0);
            } else {
                Collections.sort(remindList, new CompareList());
                break;
            }
        }
    }

    /**
     * 启动日程提醒服务
     */
    public static void startRemindService(Context context) {
        Intent i = new Intent(context.getApplicationContext(), ScheduleRemindService.class);
        context.startService(i);
    }

    /**
     * 重新设置日程提醒服务
     */
    public static void restartRemindService(Context context) {
        // Does the same as startRemindService. Each start cancels and replaces the pending alarm,
        // which is how the reminders get reset.
        Intent i = new Intent(context.getApplicationContext(), ScheduleRemindService.class);
        context.startService(i);
    }

    /**
     * 停止日程提醒服务
     */
    public static void stopRemindService(Context context) {
        Intent i = new Intent(context.getApplicationContext(),
                ScheduleRemindService.class);
        context.stopService(i);
        // Set right away, without waiting for the service to stop.
        isRunning = false;
    }

    @SuppressWarnings({"deprecation"})
    private int initRemindList() {
        if (remindList == null) {
            remindList = new ArrayList<ScheduleRemindModel>();
        }
        // Cleared before the fetch, so a failed or offline fetch leaves an empty list, and
        // setNextAlarm then schedules nothing.
        remindList.clear();

        int result = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Returns -1 with no active network. The same happens when the connection type is not
        // Wi-Fi or mobile.
        if (activeNetInfo == null) {
            return result;
        }
        String netType = activeNetInfo.getTypeName();
        if (activeNetInfo.isConnected()
                && (netType.toLowerCase().equals("wifi")
                || netType.toLowerCase().equals("mobile")
                || netType.toLowerCase().equals("cellular"))) {
            //Post数据
            HttpURLConnection conn = null;
            String resultString = null;
            InputStream in = null;
            try {
                StringBuilder params = new StringBuilder();
                // The access key and user ID go in the query string, and no request body is
                // written.
                params.append("?").append("key=").append(
                        ConfigHelper.getAppClientAccessServerKey());
                params.append("&uid=").append(
                        CurrentUser.getMapUserId());
                URL url = new URL(
                        ConfigHelper.getServerWebRoot(this)
                                + getString(R.string.server_down_schedule_remind_list_handler)
                                + params);
                if (ConfigHelper.getUseHttps(this)) {
                    if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                        ToolHelper.trustAllHosts();
                    }
                    HttpsURLConnection httpsConn = (HttpsURLConnection) url
                            .openConnection();
                    if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                        httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                    }
                    conn = httpsConn;
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // The timeout resources are in seconds and are multiplied by 1000 to get the
                // milliseconds the connection expects.
                conn.setConnectTimeout(Integer.parseInt(this
                        .getString(R.string.chat_upload_connection_timeout)) * 1000);
                conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=+++++");
                conn.connect();

                //Read
                int code = conn.getResponseCode();
                // getContentLength returns -1 when the length is unknown, and the buffer then
                // starts at 1024 bytes.
                try {
                    in = conn.getInputStream();
                    // Read the response
                    ByteArrayOutputStream content = new ByteArrayOutputStream(
                            Math.max(1024, conn.getContentLength()));
                    byte[] tmp = new byte[1024];
                    int l;
                    while ((l = in.read(tmp)) > 0) {
                        content.write(tmp, 0, l);
                    }
                    resultString = content.toString("UTF-8");
                } finally {
                    DownloadHelper.safeClose(in);
                }

                // Entries are kept only on HTTP 200 with "Result" true.
                JSONObject jsonResponse = new JSONObject(resultString);
                if (code == 200
                        && jsonResponse.getBoolean("Result")) {
                    JSONArray jsonScheduleList = jsonResponse
                            .getJSONArray("ScheduleRemindList");
                    JSONObject jsonSchedule;
                    for (int index = 0; index < jsonScheduleList.length(); index++) {
                        jsonSchedule = jsonScheduleList.getJSONObject(index);
                        ScheduleRemindModel remindModel = new ScheduleRemindModel(jsonSchedule);
                        // Only entries that get a valid remind time from updateRemindTime are
                        // added.
                        if (remindModel.updateRemindTime(null, true)) {
                            remindList.add(remindModel);
                        }
                    }
                    // Sorted so that the first element is the earliest reminder, as
                    // sendNotification and setNextAlarm require.
                    Collections.sort(remindList, new CompareList());
                    result = 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    class CompareList implements Comparator<ScheduleRemindModel> {
        @Override
        public int compare(ScheduleRemindModel model1, ScheduleRemindModel model2) {
            Calendar time1 = model1.remindTime;
            Calendar time2 = model2.remindTime;
            // Sorts in ascending order of remind time, and equal times compare as 0.
            if (time1.before(time2)) {
                return -1;
            } else if (time1.after(time2)) {
                return 1;
            }
            return 0;
        }
    }

}
