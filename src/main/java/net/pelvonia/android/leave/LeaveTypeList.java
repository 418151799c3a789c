/*
 * Shows the leave types fetched from the server and returns the one the user taps to the calling
 * activity. onCreate shows a spinner and runs initLeaveTypeList on MainActivity.cachedThreadPool.
 * That method sends a one-part multipart POST, parses the JSON reply into row maps, and reports to
 * listHandler with message 1 for success or 2 for failure. listHandler runs on the main thread, so
 * adapter, click listener and dialog are touched there, after the worker has stored the rows in
 * listleavetype.
 */
package net.pelvonia.android.leave;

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

import net.pelvonia.android.adapters.LeaveTypeListAdpter;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveTypeList extends Activity {
    private ListView lsStatistical;
    private List<Map<String, Object>> listleavetype;
    private ProgressDialog pdg;
    private static final String TAG = "LeaveTypeList";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * The header boundary and the body delimiters must use this same constant: "--+++++" opens the
     * single part and "--+++++--" ends the body.
     */
    private static final String HTTP_REQUEST_BOUNDARY = "+++++";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_leavetype_list);
        lsStatistical = (ListView) this.findViewById(R.id.app_leavetype_list_item);
        // setCancelable(false) blocks the back key, so the dialog stays until listHandler
        // dismisses it on message 1 or 2; every path out of initLeaveTypeList therefore sends one
        // of them.
        pdg = new ProgressDialog(LeaveTypeList.this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        ImageButton btnBack = (ImageButton) this.findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaveTypeList.this.finish();
            }
        });

        // The request runs on a pool thread because network calls on the main thread throw
        // NetworkOnMainThreadException.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initLeaveTypeList();
            }
        });
    }

    /**
     * Runs on a worker thread; success needs HTTP 200, a parsable JSON body and a true "Result".
     * Any exception on the way, including a bad timeout resource or an error status whose
     * getInputStream throws, ends in message 2.
     */
    private void initLeaveTypeList() {
        Boolean connectionSuccess = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(LeaveTypeList.this) + getResources().getString(R.string.server_leavetype_list_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey());
            HttpURLConnection connection = null;
            if (ConfigHelper.getUseHttps(LeaveTypeList.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsURLConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // The resources hold seconds, so a value of "20" becomes 20000 ms.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + HTTP_REQUEST_BOUNDARY);

            byte[] fileDataToSend;
            // Body sent: a boundary line, a Content-Disposition line naming field getLeavelist, a
            // blank line, then the literal value, followed by closeDataToSend.
            fileDataToSend = ("--" + HTTP_REQUEST_BOUNDARY + "\r\n" +
                    "Content-Disposition: form-data; name=\"" + "getLeavelist" + "\";" + "\r\n" + "\r\n" + "IWantToGetLeaveList").getBytes("UTF-8");


            byte[] closeDataToSend = ("\r\n--" + HTTP_REQUEST_BOUNDARY + "--\r\n").getBytes("UTF-8");

            connection.connect();
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(fileDataToSend);
                out.write(closeDataToSend);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            // getResponseCode blocks until the server answers; the request stream must already be
            // closed by then.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            InputStream in = null;
            String responseData = null;
            try {
                in = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes; a 5000-byte reply starts it at 5000.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buf = new byte[1024];
                int red = 0;
                while ((red = in.read(buf)) > 0) buffer.write(buf, 0, red);
                responseData = buffer.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, responseData.substring(0, Math.min(256, responseData.length())));

            // convert response to json
            JSONObject jsonResult = new JSONObject(responseData);

            // The rows are built in a local list, so the field never holds a half-filled list.
            // Only a full success copies them to the field, just before message 1 is sent.
            List<Map<String, Object>> listleavetype = new ArrayList<Map<String, Object>>();

            // check if result is true or not and update ui if result is true
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (jsonResult.getBoolean("Result")) {
                    // The field is read as text and reparsed as an array.
                    JSONArray jsonLeaveList = new JSONArray(jsonResult.getString("LeaveTypeList"));
                    for (int i = 0; i < jsonLeaveList.length(); i++) {
                        String NO = String.valueOf(i + 1);
                        JSONObject leaveObj = jsonLeaveList.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("tv_leavetype", leaveObj.getString("LEAVETYPE"));
                        listleavetype.add(map);
                    }
                    connectionSuccess = true;
                    LeaveTypeList.this.listleavetype = listleavetype;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!connectionSuccess) {
            listHandler.sendEmptyMessage(2);
            return;
        }

        Message msg = listHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    /**
     * Created during activity construction on the main thread, so this Handler is bound to the
     * main Looper.
     */
    private Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        pdg.show();
                    case 1:
                        lsStatistical.setAdapter(new LeaveTypeListAdpter(LeaveTypeList.this, listleavetype));
                        lsStatistical.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The cast relies on the adapter handing back the HashMap rows
                                // built in initLeaveTypeList. The caller receives the chosen name
                                // under the "LeaveType" extra.
                                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                                String APid = String.valueOf(item.get("tv_leavetype").toString());
                                Intent result = new Intent();
                                result.putExtra("LeaveType", APid);
                                setResult(RESULT_OK, result);
                                LeaveTypeList.this.finish();
                            }
                        });
                        pdg.dismiss();
                        break;
                    case 2:
                        // On failure the list stays empty and the activity stays open, so the user
                        // can only go back.
                        pdg.dismiss();
                        Toast.makeText(LeaveTypeList.this, "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        }
    };
}
