/*
 * Runs the schedule screen. showMonth builds a 42-cell grid for a month offset from today, then
 * reloadDay fetches the selected day's schedules on MainActivity.singleThreadPool. initDayList
 * posts a multipart request, parses the reply and hands the list back to the UI thread, where it
 * replaces dayList unless the month shown has changed. year, month and lastSelected are static
 * fields written by showMonth, and initDayList reads them on the background thread to build the
 * date. Returning from any activity started here reloads the day.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日程主界面：上方月历，下方为选中日期的日程；可新建日程、切换到日程列表
 */
public class ScheduleMainActivity extends Activity {

    public static int year;
    public static int month;
    /**
     * Public static, so they are visible to any class and kept across instances. lastSelected is
     * the selected day of the month, and month is 1-based.
     */
    public static int lastSelected;

    public List<CalendarAdapter.Day> currList = new ArrayList<CalendarAdapter.Day>();
    /**
     * Also tags each download, so a late reply for another month is dropped.
     */
    public int currPager;  // 当前显示月份相对本月的偏移

    private CalendarAdapter calendarAdapter;
    private List<ScheduleModel> dayList = new ArrayList<ScheduleModel>();
    private ScheduleAdapter dayAdapter;
    private LinearLayout loadingProgress;
    private TextView monthText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu3_schedule_main);

        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH) + 1;
        lastSelected = today.get(Calendar.DAY_OF_MONTH);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_prev_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(currPager - 1);
            }
        });
        findViewById(R.id.btn_next_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(currPager + 1);
            }
        });
        findViewById(R.id.ll_add_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ScheduleMainActivity.this, ScheduleAddNew.class), 1001);
            }
        });
        findViewById(R.id.ll_switch_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ScheduleMainActivity.this, ScheduleListActivity.class), 1001);
            }
        });
        loadingProgress = (LinearLayout) findViewById(R.id.ll_progress);
        monthText = (TextView) findViewById(R.id.tv_month);

        GridView calendarGrid = (GridView) findViewById(R.id.gv_calendar);
        calendarAdapter = new CalendarAdapter(this, currList);
        calendarGrid.setAdapter(calendarAdapter);
        calendarGrid.setOnItemClickListener(new OnItemClickListenerImpl(calendarAdapter, this));

        ListView dayListView = (ListView) findViewById(R.id.lv_schedule);
        dayAdapter = new ScheduleAdapter(this, R.layout.menu3_schedule_day_item, dayList);
        dayListView.setAdapter(dayAdapter);
        dayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows with a non-empty ID open the detail screen, using request code 1001
                // like the other launches.
                if (!dayList.get(position).getID().isEmpty()) {
                    Intent intent = new Intent(ScheduleMainActivity.this, ScheduleInfoActivity.class);
                    intent.putExtra("ScheduleID", dayList.get(position).getID());
                    startActivityForResult(intent, 1001);
                }
            }
        });

        showMonth(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code and result code triggers a reload, so adding, listing or viewing a
        // schedule all refresh the selected day.
        super.onActivityResult(requestCode, resultCode, data);
        reloadDay();
    }

    /** 显示相对本月偏移offset个月的月历，本月选中今天，其他月选中1日 */
    private void showMonth(int offset) {
        // Set first, so a download already running for the previous offset is discarded when it
        // returns.
        currPager = offset;
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        // Moving to the 1st before adding months makes the month change start from day 1, so the
        // later DAY_OF_WEEK read is for the first of the target month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        // Example: offset 0 on the 17th selects 17, while offset -1 or 1 selects the 1st.
        lastSelected = offset == 0 ? today : 1;
        monthText.setText(year + "年" + month + "月");

        currList.clear();
        // DAY_OF_WEEK is 1 for Sunday, so a month starting on Wednesday (4) steps back 3 days, and
        // a Sunday start steps back 0.
        c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));  // 补齐到周日
        int selected = 0;
        // 42 cells make six full weeks, enough for any month from any starting weekday; the tail
        // is padded from the next month.
        for (int i = 0; i < 42; i++) {
            boolean thisMonth = c.get(Calendar.MONTH) + 1 == month;
            // Only a day of the displayed month can match, so the same number in a padding day is
            // not selected. If nothing matches, cell 0 is selected.
            if (thisMonth && c.get(Calendar.DAY_OF_MONTH) == lastSelected) {
                selected = i;
            }
            currList.add(new CalendarAdapter.Day(c.get(Calendar.DAY_OF_MONTH), thisMonth));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendarAdapter.setSelectedPosition(selected);
        calendarAdapter.notifyDataSetChanged();
        reloadDay();
    }

    private void reloadDay() {
        // The progress bar is hidden again only by initDayList's UI-thread callback for the
        // current offset.
        showProgress();
        MainActivity.singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Always page 1. currPager is read when the task runs, not when it is queued.
                initDayList(1, currPager);
            }
        });
    }

    public void showProgress() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * 下载选中日期（year-month-lastSelected）的日程第pageIndex页；在后台线程调用，
     * 下载完成时若已切换到其他月份（pager不再是currPager）则丢弃结果
     */
    public void initDayList(int pageIndex, final int pager) {
        // Built from the static fields without zero padding; for example, month 3 and day 5 end in
        // "-3-5".
        final String day = year + "-" + month + "-" + lastSelected;
        final List<ScheduleModel> result = new ArrayList<ScheduleModel>();
        boolean ok = false;
        try {
            HttpURLConnection conn = DownloadHelper.openConnection(this, ConfigHelper.getServerWebRoot(this)
                    + getString(R.string.server_down_schedule_list_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getMapUserId() + "&pgi=" + pageIndex);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The boundary declared here must match the "--+++++" delimiter and the "--+++++--"
            // terminator written below.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
            JSONObject param = new JSONObject();
            param.put("condition", "");
            param.put("date", day);
            OutputStream out = conn.getOutputStream();
            try {
                // One form part named downScheduleList, carrying the JSON with an empty condition
                // and the day string as date.
                out.write(("--+++++\r\nContent-Disposition: form-data; name=\"downScheduleList\";\r\n\r\n" + param
                        + "\r\n--+++++--\r\n").getBytes("UTF-8"));
            } finally {
                DownloadHelper.safeClose(out);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    content.write(buf, 0, n);
                }
            } finally {
                DownloadHelper.safeClose(in);
            }
            JSONObject json = new JSONObject(content.toString("UTF-8"));
            // The body is parsed before the status is checked. A non-200 reply or a false Result
            // leaves ok false, and errors from reading or parsing land in the catch.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && json.getBoolean("Result")) {
                JSONArray arr = new JSONArray(json.getString("ScheduleList"));
                for (int i = 0; i < arr.length(); i++) {
                    result.add(new ScheduleModel(arr.getJSONObject(i)));
                }
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty or failed result becomes one default ScheduleModel row, so the list never shows
        // zero rows.
        if (result.isEmpty()) {
            result.add(new ScheduleModel());
        }
        final boolean loaded = ok;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dropped when the user has moved to another month since the task started, which
                // leaves the progress bar to the newer task.
                if (pager != currPager) {
                    return;
                }
                loadingProgress.setVisibility(View.GONE);
                if (!loaded) {
                    Toast.makeText(ScheduleMainActivity.this, "服务器连接异常！", Toast.LENGTH_SHORT).show();
                }
                dayList.clear();
                dayList.addAll(result);
                dayAdapter.notifyDataSetChanged();
            }
        });
    }
}
