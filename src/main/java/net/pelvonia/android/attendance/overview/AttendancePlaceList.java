/*
 * Shows a per-place attendance summary for one date and attendance mode, and opens the detail list
 * for a place that has records. onCreate reads the weekday, date and mode from the launching
 * intent, shows a blocking spinner and runs initAttendanceListO on MainActivity's shared thread
 * pool. That worker sends a multipart POST to the place-list handler, parses the JSON reply into
 * listPlaceMap and signals searchAttendanceListHandler with what 1 on success or 2 on any failure.
 * The handler runs on the main thread, fills the header views, binds the list adapter and
 * dismisses the spinner, so views are only touched after the worker has finished.
 */
package net.pelvonia.android.attendance.overview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendancePlaceListAdpter;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values read from the intent stay fixed for the life of the screen; listPlaceMap is the one value
 * written by the worker thread and read by the handler, and only after the success message
 * arrives.
 */
public class AttendancePlaceList extends Activity {

    private ListView listPlace;
    /**
     * 列表集合
     */
    private List<Map<String, Object>> listPlaceMap;

    /**
     * 本周是周几
     */
    private TextView tv_nowWeekDay;

    /**
     * 显示当前日期时间
     */
    private TextView tv_nowDate;

    /**
     * 显示考勤地点
     */
    private TextView tv_workPlace;

    /**
     * 显示当前考勤项目
     */
    private TextView tv_title;

    /**
     * 本周星期
     */
    private String nowWeekDay = "";

    /**
     * 选择日期信息
     */
    private String nowDate = "";

    /**
     * 考勤模式
     */
    private int typeId = -1;

    /**
     * Shown before the worker starts and not cancelable, so the screen stays blocked until the
     * handler receives message 1 or 2, each of which dismisses it.
     */
    private ProgressDialog pdg;

    /**
     * 日志标识
     */
    private final static String TAG = "AppAttendanceOverView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_attendance_place_list);

        // Views are looked up only after setContentView, because findViewById searches the
        // inflated layout.
        listPlace = (ListView) findViewById(R.id.app_attendance_place_list_item);
        tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
        tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);
        tv_workPlace = (TextView) findViewById(R.id.tv_workPlace);
        tv_title = (TextView) findViewById(R.id.tv_title);

        pdg = new ProgressDialog(AttendancePlaceList.this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载考勤数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        // 接收传递参数
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so the caller must always pass
        // nowWeekDay, nowDate and typeId; a missing typeId reads as 0 from getInt and replaces the
        // field's initial -1.
        nowWeekDay = bundle.getString("nowWeekDay");
        nowDate = bundle.getString("nowDate");
        typeId = bundle.getInt("typeId");

        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The request blocks, so it runs off the main thread; its outcome comes back only through
        // searchAttendanceListHandler.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initAttendanceListO();
            }
        });
    }

    /**
     * 初始化签到列表(传递模式值)
     */
    private void initAttendanceListO() {
        // Stays false unless the reply is HTTP 200 with Result true, so every exception or refused
        // reply ends in failure message 2.
        Boolean blnResult = false;
        try {
            // 将时间转换为有意义查询信息时间
            String cacheNowDate = nowDate;
            // Turns the display form Y年M月D日 into Y-M-D for the qdate parameter: 年 and 月 become
            // dashes and the trailing 日 is dropped.
            cacheNowDate = cacheNowDate.replace("年", "-");
            cacheNowDate = cacheNowDate.replace("月", "-");
            cacheNowDate = cacheNowDate.replace("日", "");

            // 以HttpURLConnection方式Post到服务器(可支持https)
            URL url = new URL(ConfigHelper.getServerWebRoot(AttendancePlaceList.this) + getResources().getString(R.string.server_attendance_place_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&typeId=" + typeId + "&qdate=" + cacheNowDate);
            HttpURLConnection urlConnection = null;
            if (ConfigHelper.getUseHttps(AttendancePlaceList.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                // 非验证证书时不校验主机名
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
                urlConnection = httpsConn;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // The resource values are multiplied by 1000 because the setters take milliseconds, so
            // a value of 30 gives 30000; a resource that is not an integer throws
            // NumberFormatException and ends in failure.
            urlConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000); // 设置超时时间
            urlConnection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000); // 读取超时时间
            urlConnection.setDoInput(true);
            // setDoOutput is needed to write the request body below; the query string already
            // carries key, typeId and qdate.
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            // The boundary declared here must match the '+++++' used in the delimiter lines built
            // below, or the server cannot split the form part.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            // 赋值参数
            String paramName = "getAttandencePlaceList"; // Form表单参数名(写死不变)
            String paramValue = "IWantToGetAttandencePlaceList";
            // The body is a single form field: the line '--+++++', the Content-Disposition line, a
            // blank line, the fixed value, then CRLF '--+++++--' CRLF as the closing delimiter.
            String boundary = "--" + "+++++" + "\r\n";
            String paramContentDisposition = "Content-Disposition: form-data; name=\"" + paramName + "\";" + "\r\n" + "\r\n";
            byte[] sendMsgBytes = (boundary + paramContentDisposition + paramValue).getBytes("UTF-8");
            byte[] endData = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8"); // 定义最后数据分隔线

            urlConnection.connect();
            OutputStream os = null;
            try {
                os = urlConnection.getOutputStream();
                os.write(sendMsgBytes);
                os.write(endData);
                // 发送赋值参数
                os.flush();
            } finally {
                // Closed in finally so a failed write still releases the stream before the
                // exception reaches the outer catch.
                DownloadHelper.safeClose(os);
            }

            // Reading the code completes the request; for codes of 400 and above getInputStream
            // throws, so those replies also take the failure path.
            final int rspCode = urlConnection.getResponseCode();
            Log.d(TAG, "response code: " + rspCode);
            Log.d(TAG, "response headers: " + urlConnection.getHeaderFields());
            InputStream is = null;
            final String rspString;
            try {
                is = urlConnection.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // no less than 1024 bytes and grows as needed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, urlConnection.getContentLength()));
                byte[] buf = new byte[1024];
                int sz = 0;
                // read returns -1 at end of stream, ending the loop; the whole body is gathered
                // before decoding so a UTF-8 character split across two 1024-byte reads still
                // decodes whole.
                while ((sz = is.read(buf)) > 0) {
                    baos.write(buf, 0, sz);
                }
                rspString = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters; a 1000-character reply logs characters 0 to
            // 255.
            Log.d(TAG, rspString.substring(0, Math.min(256, rspString.length())));

            // 解析返回语句
            final JSONObject json = new JSONObject(rspString);
            final List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
            if (rspCode == 200 && json.getBoolean("Result")) {
                // The AttendancePlaceList value is read as text and parsed as an array; an empty
                // array still counts as success and shows an empty list.
                JSONArray arrayPlallResult = new JSONArray(json.getString("AttendancePlaceList"));
                for (int i = 0; i < arrayPlallResult.length(); i++) {
                    String ix=String.valueOf(i + 1);
                    final JSONObject itemResult = arrayPlallResult.getJSONObject(i);
                    final Map<String, Object> listItem = new HashMap<String, Object>();
                    // Each place keeps id, tv_workPlace and tv_workPlaceCount as strings under the
                    // keys Id, tv_workPlace and tv_workPlaceCount that the adapter and the click
                    // listener read; one missing field throws JSONException and fails the whole
                    // load.
                    listItem.put("Id", itemResult.getString("id"));
                    listItem.put("tv_workPlace", itemResult.getString("tv_workPlace"));
                    listItem.put("tv_workPlaceCount", itemResult.getString("tv_workPlaceCount"));
                    listItems.add(listItem);
                }

                // Assigned only after every item has parsed, so a partial list is never handed to
                // the handler.
                this.listPlaceMap = listItems;
                blnResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result goes through the handler because views may only be changed on the main
        // thread.
        if (!blnResult) {
            searchAttendanceListHandler.sendEmptyMessage(2);
        } else {
            Message nsg = searchAttendanceListHandler.obtainMessage();
            nsg.what = 1;
            nsg.sendToTarget();
        }
    }

    /**
     * Created during activity construction on the main thread, so it is bound to the main looper
     * and handleMessage runs there even though messages are sent from the pool thread.
     */
    private Handler searchAttendanceListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Case 0 shows the spinner and then falls through into case 1 to redraw; case 1 binds
            // the data and case 2 reports failure.
            switch (msg.what) {
                case 0:
                    pdg.show();
                    // 继续刷新界面
                case 1:
                    tv_nowWeekDay.setText(nowWeekDay);
                    tv_nowDate.setText(nowDate);
                    // The place label and title are fixed texts on this screen, unlike the detail
                    // screens that show a chosen place.
                    tv_workPlace.setText("本单位");
                    tv_title.setText("考勤汇总");

                    // A new adapter is built on each success message, replacing any previous one.
                    AttendancePlaceListAdpter listitemAdapter = new AttendancePlaceListAdpter(AttendancePlaceList.this, listPlaceMap);
                    listPlace.setAdapter(listitemAdapter);

                    // 为ListView绑定项选择监听器
                    listPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The cast holds because the list items are the HashMaps built in
                            // initAttendanceListO.
                            HashMap<String, Object> listItem = (HashMap<String, Object>) parent.getItemAtPosition(position);
                            // 当点击人员考勤大于0时才执行
                            if (Integer.valueOf(listItem.get("tv_workPlaceCount").toString()) > 0) {
                                String placeID = String.valueOf(listItem.get("Id").toString());
                                String placeName = String.valueOf(listItem.get("tv_workPlace").toString());
                                Intent intent = new Intent();
                                intent.setClass(AttendancePlaceList.this, AttendancePlaceInfoList.class);
                                // The detail screen gets the place id and name plus the same mode,
                                // weekday and date this screen received, so it can query the same
                                // day.
                                intent.putExtra("pid", placeID);
                                intent.putExtra("typeId", typeId);
                                intent.putExtra("nowWeekDay", nowWeekDay);
                                intent.putExtra("nowDate", nowDate);
                                intent.putExtra("placeName", placeName);
                                // 调用startActivity方法发送意图给系统
                                startActivity(intent);
                            }
                        }
                    });

                    pdg.dismiss();
                    break;
                case 2:
                    pdg.dismiss();
                    Toast.makeText(AttendancePlaceList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
            }

            super.handleMessage(msg);
        }
    };

}
