/*
 * Posts a record query to the server in the background and returns the parsed records in a
 * RecordResultSet. Constructing a subclass starts the task at once, so a subclass supplies only
 * onPostExecute, which receives the result on the main thread. downloadRecord checks for a
 * connected wifi or mobile network, sends param as one multipart field with type in the query, and
 * fills recordList according to type. resultCode keeps its default when there is no usable
 * network. It becomes 0 once a request is attempted, 1 on a successful reply and 3 for type 3.
 */
package net.pelvonia.android.work.record;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录下载异步处理类
 */
public abstract class RecordDownTask extends AsyncTask<Void, Void, RecordResultSet> {
    //传入参数
    Context context;
    /**
     * Selects the query: types 1 and 2 parse record lists, type 3 only sets resultCode to 3.
     */
    int type;
    String param;

    //结束调用,务必重写
    @Override
    protected abstract void onPostExecute(RecordResultSet reSet);

    public RecordDownTask(Context context, int type, String param) {
        this.context = context;
        this.type = type;
        this.param = param;
        // Starting the task from the constructor means each object runs once; AsyncTask allows
        // only one execute per instance, so every request needs a new object.
        execute();
    }

    /**
     * 处理工作
     *
     * @return 返回数据集
     */
    @Override
    protected RecordResultSet doInBackground(Void... voids) {
        return downloadRecord();
    }

    //具体处理
    private RecordResultSet downloadRecord() {
        //返回结果集
        RecordResultSet mRSet = new RecordResultSet();
        //网络监测
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the result set then
        // comes back untouched.
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo == null) {//如果网络不可用，直接回复
            return mRSet;
        }
        //当前使用的网络类型
        String netType = netInfo.getTypeName();
        if (!netInfo.isConnected()) {
            return mRSet;
        }
        // Type names are compared in lower case, so "WIFI" and "MOBILE" match; any other network
        // type is treated as offline.
        if (!((netType.toLowerCase().equals("wifi")) || (netType.toLowerCase().equals("mobile")) || (netType
                .toLowerCase().equals("cellular")))) {
            return mRSet;
        }

        //网络连接可用
        try {
            // Marks that a request was attempted; any exception below leaves the code at 0.
            mRSet.resultCode = 0;
            // uid uses the map user id and typ passes type, while param travels in the body.
            URL url = new URL(ConfigHelper.getServerWebRoot(context)
                    + context.getString(R.string.server_record_handler) +
                    "?key=" + ConfigHelper.getAppClientAccessServerKey() +
                    "&uid=" + CurrentUser.getMapUserId() + "&typ=" + type);

            String boundary = "+++++";
            String charset = "UTF-8";
            String crlf = "\r\n";
            String twoHyphens = "--";
            OutputStream output = null;
            HttpURLConnection connection;
            if (ConfigHelper.getUseHttps(context)) {
                //是否真正的https链接
                if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                connection = httpsConn;
                if (!Boolean.parseBoolean(context.getString(R.string.server_real_https)))
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            //设置超时时间
            connection.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
            //读取超时 单位毫秒
            connection.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens).append(boundary).append(crlf);
            // The body holds one form field named RecordParam whose value is param as given,
            // encoded as UTF-8.
            sb.append("Content-Disposition: form-data; name=\"RecordParam\";").append(crlf)
                    .append(crlf);
            sb.append(param);
            byte[] preFile = sb.toString().getBytes(charset);
            byte[] endFile = (crlf + twoHyphens + boundary + twoHyphens + crlf).getBytes(charset);
            connection.connect();
            try {
                output = connection.getOutputStream();
                //写数据
                output.write(preFile);
                //写后缀
                output.write(endFile);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            // For error statuses getInputStream throws below, and the outer catch turns that into
            // resultCode 0.
            int response = connection.getResponseCode();
            //读取返回信息
            String json = null;
            InputStream in = null;
            try {
                in = connection.getInputStream();
                // -1 means an unknown length, so the buffer starts at 1024 bytes or more.
                int contentLength = connection.getContentLength();
                ByteArrayOutputStream payload = new ByteArrayOutputStream(
                        Math.max(1024, contentLength));
                int _bufferSize = 1024;
                int bytesRead;
                byte[] buffer = new byte[_bufferSize];
                while ((bytesRead = in.read(buffer)) > 0) {
                    payload.write(buffer, 0, bytesRead);
                }
                json = payload.toString(charset);
            } finally {
                DownloadHelper.safeClose(in);
            }
            //解析返回数据集
            JSONObject obj = new JSONObject(json);
            boolean result = false;
            // Only a 200 reply is examined; any other status that still returns a body leaves
            // resultCode at 0.
            if (response == 200) {
                //分析返回结果
                result = obj.getBoolean("result");
                if (result) {
                    // Set before parsing, so a JSONException inside a case still returns code 1
                    // with the records parsed so far; a type outside 1 to 3 returns 1 without
                    // touching recordList.
                    mRSet.resultCode = 1;
                    //成功，分别获取记录，解析
                    switch (type) {
                        case 1:
                            try {
                                JSONArray jarr = new JSONArray(obj.getString("GoOutRegisterList"));
                                // 审核人列表
                                JSONArray jnam = obj.getJSONArray("NameList");
                                // 解析记录
                                mRSet.recordList = new ArrayList<RecordModel>();
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject tj = jarr.getJSONObject(i);
                                    RecordModel mRecordModel = new RecordModel(tj);
                                    // Pairs record i with NameList entry i; if NameList is
                                    // shorter, getString throws and the loop stops with the
                                    // earlier records kept.
                                    mRecordModel.auditors = jnam.getString(i);
                                    mRecordModel.type = 1;
                                    mRSet.recordList.add(mRecordModel);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                JSONArray jarr = new JSONArray(obj.getString("GoOutRegisterList"));
                                // 解析记录
                                mRSet.recordList = new ArrayList<RecordModel>();
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject tj = jarr.getJSONObject(i);
                                    RecordModel mRecordModel = new RecordModel(tj);
                                    // Type 2 records get no auditors.
                                    mRecordModel.type = 2;
                                    mRSet.recordList.add(mRecordModel);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 3:
                            // Type 3 replaces the success code and reads no records.
                            mRSet.resultCode = 3;
                            break;
                    }

                }
            }

        } catch (Exception e) {
            //出错
            e.printStackTrace();
        }
        //返回数据集
        return mRSet;
    }
}
