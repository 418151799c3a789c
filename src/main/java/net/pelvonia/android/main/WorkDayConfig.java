/*
 * Lets the user view and change two yes/no work-day settings kept on the server. On creation a
 * pooled background task runs downloadData, which posts a multipart request, reads pass1 and pass2
 * from the JSON reply and signals the handler to check the matching radio buttons. Tapping OK
 * sends the current pass1 and pass2 as JSON through submitToServer. Both network methods run off
 * the UI thread and report only through submitHandler messages: 0 shows the spinner, 1 shows an
 * error, 2 shows success and closes, 3 applies the downloaded values. pass1 and pass2 are shared
 * by the radio listeners, the download task and the submit task.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

/**
 * 工作日配置
 */
public class WorkDayConfig extends Activity {
    /**
     * Boundary token used in the Content-Type header and in every body delimiter. Body delimiters
     * are this value prefixed by multipartSeparator, and the closing delimiter is also suffixed by
     * it.
     */
    private static final String multipartBoundary = "+++++";
    private static final String multipartSeparator = "--";
    private final String TAG = WorkDayConfig.class.getSimpleName();
    /**
     * pass1 and pass2 hold 1 when the checked button of their group reads 是, otherwise 0. They
     * start at 0 until the user picks a button or the download fills them, and they are sent
     * unchanged on submit.
     */
    private int pass1;
    private int pass2;
    private RadioButton rioPass1;
    private RadioButton rioPass2;
    private RadioButton rioFail1;
    private RadioButton rioFail2;
    private ProgressDialog mainPd;
    /**
     * Read by submitToServer on a pool thread to check the network before posting.
     */
    private ConnectivityManager sockMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_work_day_config);
        // Fetched before any background task starts, because submitToServer reads it from the pool
        // thread.
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        // Not cancelable, so the user cannot dismiss the spinner while a request is running. Only
        // handler messages 1, 2 and 3 dismiss it.
        mainPd.setCancelable(false);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rioPass1 = (RadioButton) findViewById(R.id.radioPass);
        rioFail1 = (RadioButton) findViewById(R.id.radioFail);
        rioPass2 = (RadioButton) findViewById(R.id.radioPass2);
        rioFail2 = (RadioButton) findViewById(R.id.radioFail2);
        ((RadioGroup) findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The listener only receives the checked id, so the button is looked up and its
                // label compared with 是 to map the choice to 1 or 0.
                RadioButton rb = (RadioButton) findViewById(i);
                if (rb.getText().equals("是"))
                    pass1 = 1;
                else
                    pass1 = 0;
            }
        });
        ((RadioGroup) findViewById(R.id.radioGroup2)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Same label mapping as the first group, feeding pass2 instead.
                RadioButton rb = (RadioButton) findViewById(i);
                if (rb.getText().equals("是"))
                    pass2 = 1;
                else
                    pass2 = 0;
            }
        });
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs on the shared pool so the network call stays off the UI thread. Message 0
                // goes first so the spinner is shown through the handler, because views may only
                // be touched on the UI thread.
                MainActivity.cachedThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        submitHandler.sendEmptyMessage(0);
                        JSONObject jsonObject;
                        try {
                            // The body is the JSON text, for example {"pass1":1,"pass2":0}, which
                            // submitToServer wraps as the applicationParam form field.
                            jsonObject = new JSONObject();
                            jsonObject.put("pass1", pass1);
                            jsonObject.put("pass2", pass2);
                            submitToServer(jsonObject.toString());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Message success = submitHandler.obtainMessage();
                            Bundle data = new Bundle();
                            success.what = 1;
                            data.putString("signInInfo", e2.getMessage());
                            success.setData(data);
                            success.sendToTarget();
                        }

                    }
                });
            }
        });
        // Loads the stored values as soon as the screen opens. Until this finishes, pass1 and
        // pass2 stay 0.
        MainActivity.cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                downloadData();
            }
        });

    }

    /**
     * Fetches the saved values with a multipart POST carrying the fixed field downloadWorkdayInfo,
     * then posts one handler message. It sends 3 after storing pass1 and pass2, or 1 with an error
     * text. The error text is the server's ErrorMsg when the status is not 200 or Result is false.
     * It is the exception message when the request, the read or the JSON parse fails.
     */
    private void downloadData() {
        InputStream inStream = null;
        OutputStream outStream = null;
        HttpURLConnection connection = null;
        String errormsg = null;
        Boolean Result = false;
        // Shows the spinner. Every path below ends with message 1 or 3, and both dismiss it.
        submitHandler.sendEmptyMessage(0);
        try {
            // Endpoint is the web root plus the handler path from resources, with the access key
            // and the current user id as query parameters.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_get_work_day_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            if (ConfigHelper.getUseHttps(this)) {
                // With HTTPS
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = (HttpURLConnection) httpsConn;
            } else {
                // Without HTTPS
                connection = (HttpURLConnection) url.openConnection();
            }

            // The resource values are in seconds and are multiplied by 1000 for milliseconds, so
            // "15" becomes 15000 ms.
            connection.setConnectTimeout(1000
                    * Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)));
            connection.setReadTimeout(1000 * Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + multipartBoundary);

            String applicationParamString = "downloadWorkdayInfo";
            StringBuilder formPieceBuilder = new StringBuilder();
            // Builds one text part: a delimiter line, a Content-Disposition line naming the field,
            // a blank line, then the value. Together with the closing delimiter the body is
            // --+++++, CRLF, the disposition line, CRLF CRLF, IWantToWorkdayInfo, CRLF, --+++++--,
            // CRLF.
            formPieceBuilder.append("--").append(multipartBoundary).append("\r\n");
            formPieceBuilder.append("Content-Disposition: form-data; name=\"").append(applicationParamString).append("\";")
                    .append("\r\n");
            formPieceBuilder.append("\r\n").append("IWantToWorkdayInfo");
            byte[] formPiece = formPieceBuilder.toString().getBytes("UTF-8");
            byte[] closingBoundary = ("\r\n" + multipartSeparator + multipartBoundary + multipartSeparator + "\r\n").getBytes("UTF-8");

            connection.connect();

            try {
                outStream = connection.getOutputStream();
                outStream.write(formPiece);
                outStream.write(closingBoundary);
                outStream.flush();
            } finally {
                // The output is closed before the response code is requested, which completes the
                // request.
                DownloadHelper.safeClose(outStream);
            }
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            // if reached here without an exception, then we got the response
            String responseString;
            try {
                // Reads only the normal stream. For an error status HttpURLConnection throws here,
                // and the catch turns that into message 1 with the exception text rather than the
                // server's ErrorMsg.
                inStream = connection.getInputStream();
                // Starting capacity is the declared length when known, otherwise 1024.
                // getContentLength returns -1 when the length is unknown, so -1 gives 1024 and
                // 4000 gives 4000.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                int read = 0;
                while ((read = inStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                responseString = outputStream.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inStream);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters; a 1000-character reply logs only characters 0
            // to 255.
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
            JSONObject jsonm = new JSONObject(responseString);
            // Success needs both HTTP 200 and a true Result. getInt throws if pass1 or pass2 is
            // missing, and the catch reports that as an error.
            if (responseCode == HttpURLConnection.HTTP_OK && jsonm.getBoolean("Result")) {

                // These fields are written on the pool thread and read by the handler when it
                // processes message 3 on the UI thread.
                pass1 = jsonm.getInt("pass1");
                pass2 = jsonm.getInt("pass2");
                Result = true;
            } else {
                errormsg = jsonm.getString("ErrorMsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            errormsg = e.getMessage();
        }
        Message msgSuccess = submitHandler.obtainMessage();
        Bundle msgDataSuccess = new Bundle();
        if (!Result) {
            msgSuccess.what = 1;
            msgDataSuccess.putString("signInInfo", errormsg);
            msgSuccess.setData(msgDataSuccess);
            msgSuccess.sendToTarget();
        } else {
            msgSuccess.what = 3;
            msgSuccess.sendToTarget();
        }
    }

    /**
     * Posts applicationParam to the submit handler as the applicationParam form field and ends
     * with one handler message. It sends 2 with a success text, which closes the screen, or 1 with
     * an error text. It returns early with message 1 when there is no active network, the network
     * is not connected, or its type name is not wifi, mobile or cellular.
     */
    private void submitToServer(String applicationParam) {
        Message msgSuccess = submitHandler.obtainMessage();
        Bundle msgDataSuccess = new Bundle();
        // Don't make anything without internet connection
        NetworkInfo netInfo = sockMan.getActiveNetworkInfo();
        if (netInfo == null) {
            msgSuccess.what = 1;
            msgDataSuccess.putString("signInInfo", "网络连接不可用，请稍后再试");
            msgSuccess.setData(msgDataSuccess);
            msgSuccess.sendToTarget();
            return;
        } else {
            String netWorkName = netInfo.getTypeName();
            boolean netOnline = netInfo.isConnected();
            // The type name is lowercased before comparing, so "WIFI" and "MOBILE" pass. Any other
            // type is rejected even when it is connected.
            if (!netOnline || !(netWorkName.toLowerCase().equals("wifi") || netWorkName.toLowerCase().equals("mobile") || netWorkName.toLowerCase().equals("cellular"))) {
                msgSuccess.what = 1;
                msgDataSuccess.putString("signInInfo", "网络连接不可用，请稍后再试");
                msgSuccess.setData(msgDataSuccess);
                msgSuccess.sendToTarget();
                return;
            }
        }

        InputStream inStream = null;
        OutputStream outStream = null;
        String responseString;
        HttpURLConnection connection = null;
        String errormsg = null;
        Boolean Result = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_submit_work_day_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            if (ConfigHelper.getUseHttps(this)) {
                // With HTTPS
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = (HttpURLConnection) httpsConn;
            } else {
                // Without HTTPS
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setConnectTimeout(1000
                    * Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)));
            connection.setReadTimeout(1000 * Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + multipartBoundary);

            String applicationParamString = "applicationParam";
            StringBuilder formPieceBuilder = new StringBuilder();
            // Same single-part layout as downloadData, with the JSON text as the field value.
            formPieceBuilder.append(multipartSeparator + multipartBoundary + "\r\n");
            formPieceBuilder.append("Content-Disposition: form-data; name=\"").append(applicationParamString).append("\";")
                    .append("\r\n");
            formPieceBuilder.append("\r\n").append(applicationParam);
            byte[] formPiece = formPieceBuilder.toString().getBytes("UTF-8");
            byte[] closingBoundary = ("\r\n" + multipartSeparator + multipartBoundary + multipartSeparator + "\r\n").getBytes("UTF-8");

            connection.connect();

            try {
                outStream = connection.getOutputStream();
                outStream.write(formPiece);
                outStream.write(closingBoundary);
                outStream.flush();
            } finally {
                DownloadHelper.safeClose(outStream);
            }
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            // if reached here without an exception, then we got the response
            try {
                // Unlike downloadData, this tries the error stream first. That stream is non-null
                // only when the server answered with an error status, so its JSON ErrorMsg can
                // still be parsed and shown. Otherwise the normal body is read.
                inStream = connection.getErrorStream();
                if (inStream == null)
                    inStream = connection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                int read = 0;
                while ((read = inStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                responseString = outputStream.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
            JSONObject jsonm = new JSONObject(responseString);
            if (responseCode == HttpURLConnection.HTTP_OK && jsonm.getBoolean("Result")) {
                Result = true;
            } else {
                // If the reply has no ErrorMsg, getString throws and the catch uses the exception
                // text instead.
                errormsg = jsonm.getString("ErrorMsg");
            }

        } catch (Exception e) {
            e.printStackTrace();
            errormsg = e.getMessage();
        }
        if (!Result) {
            msgSuccess.what = 1;
            msgDataSuccess.putString("signInInfo", errormsg);
        } else {
            msgSuccess.what = 2;
            msgDataSuccess.putString("signInInfo", "修改成功");
        }

        msgSuccess.setData(msgDataSuccess);
        msgSuccess.sendToTarget();
    }

    /**
     * Built with the no-argument constructor while the activity is being created on the UI thread.
     * Messages sent from pool threads are therefore handled here on that thread.
     */
    private Handler submitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                Bundle data = null;
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        mainPd.dismiss();
                        data = msg.getData();
                        String errorMessage = data.getString("signInInfo");
                        Toast.makeText(WorkDayConfig.this, errorMessage, Toast.LENGTH_SHORT).show();
                        break;
                    // Case 2 shows the success text, dismisses the spinner and closes the screen.
                    case 2:
                        data = msg.getData();
                        String success = data.getString("signInInfo");
                        Toast.makeText(WorkDayConfig.this, success, Toast.LENGTH_SHORT).show();
                        mainPd.dismiss();
                        finish();
                        break;
                    // Case 3 checks the radio buttons for the downloaded values. A value of 1
                    // selects the pass button and any other value selects the fail button.
                    case 3:

                        if (pass1 == 1)
                            rioPass1.setChecked(true);
                        else
                            rioFail1.setChecked(true);

                        if (pass2 == 1)
                            rioPass2.setChecked(true);
                        else
                            rioFail2.setChecked(true);

                        mainPd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
}
