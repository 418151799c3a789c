/*
 * Loads and shows the details of one out-of-office application, chosen by the "applicationId"
 * Intent extra, along with its approval history. onCreate shows a blocking spinner and runs
 * initMyOverSeasInfo on MainActivity's shared thread pool. That method posts a small multipart
 * request and parses the JSON reply into lOverSeasInfo, AuditList and the audit counters. It then
 * signals searchOverSeasListHandler, which on the UI thread fills the views from the first item,
 * builds the approval timeline with initAuditList and dismisses the spinner. browseLocationClick
 * reads lOverSeasInfo.get(0), so it relies on a successful load having filled the list first.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data fields below are written on the worker thread in initMyOverSeasInfo and read on the UI
 * thread only after the handler message is delivered, so code that reads them must run after that
 * message.
 */
public class UserOverSeasInfo extends Activity {
    /**
     * Filled in response order by the parse loop; every reader in this class uses only index 0.
     */
    private ArrayList<OverSeasApplicationItem> lOverSeasInfo = new ArrayList<OverSeasApplicationItem>();
    /**
     * Created in onCreate and filled only when AuditCount > 0; initAuditList indexes it from 0 to
     * AuditCount - 1, so it must hold at least AuditCount entries.
     */
    private ArrayList<AuditListItem> AuditList;
    /**
     * Comes from the "applicationId" extra and is appended as the id query parameter exactly as
     * received.
     */
    private String infoid; //审批申请ID

    private TextView tv_ApplyName; //申请人姓名
    private TextView tv_ApplyGroup; //申请人的部门

    private TextView tv_ApplyReasons; //申请事由
    private TextView tv_ApplyStartTime; //开始时间
    private TextView tv_ApplyEndTime; //截至时间
    private TextView tv_ApplyOverSeasAddress; //外出地点
    private TextView tv_ApplyOverSeasSubsidies; //外出补助
    private TextView tv_ApplyState; //申请状态
    private TextView tv_OverSeasTime; //外出时长

    private TextView tv_overTime; //结束时间
    private TextView tv_overMessage; //结束信息

    private TextView tv_locationBottom; //查看打卡位置下横线

    private RelativeLayout rl_OverSeasTime; // 外出时长区域
    private TextView tv_OverSeasTimeBottom; //外出时长下横线

    private RelativeLayout rl_ApprovalNameGroup; //部门审批人
    private TextView tv_ApprovalNameGroup; //部门审批人
    private TextView tv_ApprovalName; //最终审批人
    private TextView tv_ApprovalNameTitle; //最终审批人
    private TextView tv_ApplyDate; //申请日期

    private TextView tv_overHead; //结束信息
    private RelativeLayout rl_ShowOver; //结束信息区域
    private TextView tv_boottom; //驳回原因下横线
    private EditText et_refuseReason; //驳回原因
    private RelativeLayout rl_refuseReason; //驳回原因区域
    private TextView tv_boottomApprovalNameGroup; //部门审批人下横线

    private RelativeLayout rl_browselocation; //查看打卡位置

    private ImageView img_Show; //工作流程切换图标

    private LinearLayout rl_ShowProcess;  //流程显示区域
    private LinearLayout ll_process; //流程区域
    private TextView tv_submitTime; //提交申请
    private TextView tv_expectEndTime; //预计结束时间
    private TextView tv_ApplyMessage; //申请消息

    //读取数据loading
    private ProgressDialog pdg;
    private static final String TAG = "UserOverSeasInfo";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * The ".0" pattern keeps one fraction digit and forces no integer digit, so 0.5 formats as
     * ".5" and 2.25 as "2.2" under the default half-even rounding.
     */
    private DecimalFormat df = new DecimalFormat(".0");


    /**
     * Copied from the response and used by initAuditList as the loop bound for approval rows, not
     * AuditList.size().
     */
    private int AuditCount = 0;//审批数量
    /**
     * Overwritten by the response's IsAuditPass; the 1 is only the value before a successful load.
     */
    private int IsAuditPass = 1; //是否通过
    private int NeedAuditCount = 0; //需要审批
    /**
     * Approver ids still pending; initAuditList strips every "|" before looking the ids up
     * locally, and an empty value shows "无".
     */
    private String NoAudit = ""; //未审批人

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The spinner below is not cancelable and is dismissed only by handler message 1 or 2, so
        // the screen stays blocked until the worker reports back.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_info);

        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_ApplyStartTime = (TextView) findViewById(R.id.tv_ApplyStartTime);
        tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);
        tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies);
        tv_OverSeasTime = (TextView) findViewById(R.id.tv_OverSeasTime);
        tv_OverSeasTimeBottom = (TextView) findViewById(R.id.tv_OverSeasTimeBottom);
        tv_locationBottom = (TextView) findViewById(R.id.tv_locationBottom);

        rl_refuseReason = (RelativeLayout) findViewById(R.id.rl_refuseReason);
        tv_boottom = (TextView) findViewById(R.id.tv_boottom);
        et_refuseReason = (EditText) findViewById(R.id.et_refuseReason);

        rl_OverSeasTime = (RelativeLayout) findViewById(R.id.rl_OverSeasTime);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);

        AuditList = new ArrayList<AuditListItem>();
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);

        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        // Resolves to the same view as ll_process, so showProcessClick shows and hides the
        // container that initAuditList fills.
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);

        img_Show = (ImageView) findViewById(R.id.img_Show);

        tv_overTime = (TextView) findViewById(R.id.tv_overTime);
        tv_overMessage = (TextView) findViewById(R.id.tv_overMessage);
        rl_ShowOver = (RelativeLayout) findViewById(R.id.rl_ShowOver);
        tv_overHead = (TextView) findViewById(R.id.tv_overHead);

        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_CANCELED to a caller that used startActivityForResult, then
                // closes the screen.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        //查看打卡地点
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        rl_browselocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseLocationClick();
            }
        });


        Intent intent = getIntent();
        infoid = intent.getStringExtra("applicationId");
        // The caller must supply the extra, because getStringExtra returns null when it is absent
        // and isEmpty would then throw. An empty id starts no load.
        if (!infoid.isEmpty()) {
            // The request must run off the UI thread, since Android rejects network calls on the
            // main thread; results come back only through searchOverSeasListHandler.
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initMyOverSeasInfo();
                }
            });
        }
    }


    /**
     * Does a blocking POST and fills the shared fields. It reports success only if every step,
     * from connecting through the last JSON field, completes without an exception and the server
     * answers 200 with Result true.
     */
    private void initMyOverSeasInfo() {
        Boolean result = false;
        HttpURLConnection urlConnection;

        InputStream bin = null;

        ByteArrayOutputStream bout = null;
        String responseText = "";
        OutputStream os = null;
        int responseCode = 0;

        try {
            // Builds the address from the configured server root, the handler path resource, the
            // client key and the application id.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + this.getResources().getString(R.string.server_overseas_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&id=" + infoid);
            // When the server_real_https resource does not parse as "true" (case ignored), the
            // HTTPS connection uses ToolHelper.trustAllHosts and DO_NOT_VERIFY instead of the
            // platform's default certificate and host-name checks.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection urlConnectionHttps = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
                    urlConnectionHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                
                urlConnection = urlConnectionHttps;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            
            // The timeout resources hold seconds and are converted to milliseconds, so "30"
            // becomes 30000. A non-numeric value throws NumberFormatException, which the outer
            // catch reports as a load failure.
            urlConnection.setConnectTimeout(1000 * Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)));
            urlConnection.setReadTimeout(1000 * Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");

            // The body is a single form part named getOverSeasInfo with the value
            // IWantToGetOverSeasInfo. The closing delimiter on the line building boundaryBytes
            // repeats this boundary literally, so both must change together.
            String boundary = "+++++";
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder clientParameter = new StringBuilder();
            clientParameter.append("--").append(boundary).append("\r\n");
            clientParameter.append("Content-Disposition: form-data; name=\"").append("getOverSeasInfo").append("\";").append("\r\n").append("\r\n");
            clientParameter.append("IWantToGetOverSeasInfo");
            byte clientParameterBytes[] = clientParameter.toString().getBytes("UTF-8");
            byte boundaryBytes[] = "\r\n--+++++--\r\n".getBytes("UTF-8");

            // Connects before writing. The output stream is closed before getResponseCode, which
            // completes the request and reads the status.
            urlConnection.connect();
            try {
                os = urlConnection.getOutputStream();
                os.write(clientParameterBytes);

                os.write(boundaryBytes);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            responseCode = urlConnection.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + urlConnection.getHeaderFields());
            try {
                // HttpURLConnection throws IOException here for status 400 and above, so error
                // replies go to the catch and are reported as failures. The later 200 check only
                // filters other success or redirect codes.
                bin = urlConnection.getInputStream();
                // getContentLength returns -1 when the length is unknown; Math.max keeps the
                // initial buffer at 1024 bytes or more.
                bout = new ByteArrayOutputStream(Math.max(1024, urlConnection.getContentLength()));
                byte[] buffer = new byte[1024];
                int readCount = 0;
                // read returns -1 at end of stream, so the loop stops there; a zero-length read
                // would also end it.
                while ((readCount = bin.read(buffer)) > 0) {
                    bout.write(buffer, 0, readCount);
                }

                responseText = bout.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(bin);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters so large replies do not flood the log.
            Log.d(TAG, responseText.substring(0, Math.min(256, responseText.length())));

            // Parsing happens before the status check, so a non-JSON body throws into the catch
            // whatever the code was.
            JSONObject responseObj = new JSONObject(responseText);
            if (responseCode == 200) {
                // A false Result leaves result false, which makes the handler show the failure
                // toast.
                if (responseObj.getBoolean("Result")) {
                    IsAuditPass = responseObj.getInt("IsAuditPass");
                    AuditCount = responseObj.getInt("AuditCount");
                    NeedAuditCount = responseObj.getInt("NeedAuditCount");
                    NoAudit = responseObj.getString("NoAudit");

                    // MyOverSeasInfo holds the array as JSON text inside a string, so it is read
                    // with getString and parsed a second time.
                    JSONArray array = new JSONArray(responseObj.getString("MyOverSeasInfo"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);

                        OverSeasApplicationItem item = new OverSeasApplicationItem();
                        item.applyUserName = json.getString("APPLYUSERNAME");
                        item.applyGroupName = json.getString("APPLYGROUPNAME");
                        String submitTime = json.getString("SUBMITAPPLYTIME");
                        // An empty submit time stays empty. Otherwise it is normalised to
                        // "yyyy-MM-dd HH:mm", which drops any trailing seconds.
                        item.applyDate = submitTime.equals("") ? "" : formatDateText(submitTime, 1);
                        item.overSeasReasons = json.getString("OVERSEASREASONS");
                        item.overSeasStartTime = json.getString("OVERSEASSTARTTIME");
                        String endTime = json.getString("OVERSEASENDTIME");
                        item.overSeasEndTime = endTime.equals("") ? "" : formatDateText(endTime, 1);
                        item.overSeasAddress = json.getString("OVERSEASADDRESS");
                        item.overSeasSubsidies = json.getString("OVERSEASSUBSIDIES");
                        item.overSeasState = json.getString("OVERSEASSTATE");
                        // Falls back to "无理由" when the OVERSEASREASONS field is empty, so the
                        // handler never receives an empty reason.
                        item.overRefuseReason = json.getString("OVERSEASREASONS").equals("") ? "无理由" : json.getString("OVERSEASREASONS");
                        item.overSeasInLat = json.getString("OVERSEASINLAT");
                        item.overSeasInLng = json.getString("OVERSEASINLNG");
                        item.overSeasCoordinate = json.getString("OVERSEASCOORDINATE");
                        item.overSeasSubmitInLat = json.getString("OVERSEASSUBMITINLAT");
                        item.overSeasSubmitInLng = json.getString("OVERSEASSUBMITINLNG");
                        item.overSeasSubmitCoordinate = json.getString("OVERSEASSUBMITCOORDINATE");
                        item.overSeasTime = json.getString("OVERSEASTIME");
                        item.approvalIDGroup = json.getString("APPROVALIDGROUP");
                        item.overSeasExpectEndTime = json.getString("OVERSEASEXPECTENDTIME");
                        // Keeps the raw server text; the handler takes its first 16 characters, so
                        // the value must be at least that long.
                        item.applySubmitDate = json.getString("SUBMITAPPLYTIME");
                        item.id = json.getString("ID");
                        // ISOVER equal to 1 marks the trip as finished, for both the handler's
                        // end-of-trip block and browseLocationClick.
                        item.IsOver = json.getInt("ISOVER");

                        lOverSeasInfo.add(item);
                    }

                    // The AuditList key is read only when the count is positive, so a reply
                    // without audits does not need that key.
                    if (AuditCount > 0) {
                        JSONArray arrayAuditList = new JSONArray(responseObj.getString("AuditList"));
                        for (int i = 0; i < arrayAuditList.length(); i++) {
                            JSONObject json = arrayAuditList.getJSONObject(i);

                            AuditListItem item = new AuditListItem();
                            item.ApprovalID = json.getInt("APPROVALID");
                            item.ApprovalName = json.getString("APPROVALNAME");
                            item.ApprovalTime = json.getString("APPROVALTIME");
                            item.IsPass = json.getInt("ISPASS");
                            item.Opinion = json.getString("OPINION");
                            AuditList.add(item);
                        }

                    }

                    // Set only after all parsing succeeds. A missing key throws JSONException and
                    // reports failure, even if lOverSeasInfo already holds items parsed earlier.
                    result = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Message 2 makes the handler dismiss the spinner and show a toast. On success, message 0
        // and then message 1 are queued to the same handler and processed in that order.
        if (!result) {
            searchOverSeasListHandler.sendEmptyMessage(2);
        } else {
            searchOverSeasListHandler.sendEmptyMessage(0);
            // obtainMessage binds the Message to this handler, so sendToTarget queues it there.
            Message msg = searchOverSeasListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    //数据加载
    private Handler searchOverSeasListHandler = new Handler() {
        @Override
        public void handleMessage(Message Msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (Msg.what) {
                    case 0:
                        pdg.show();
                        break;
                    case 1:
                        // Reads index 0 throughout; a reply with Result true but an empty
                        // MyOverSeasInfo array would make get(0) throw here.
                        tv_ApplyName.setText(lOverSeasInfo.get(0).applyUserName);
                        tv_ApplyGroup.setText(lOverSeasInfo.get(0).applyGroupName);
                        tv_ApplyReasons.setText(lOverSeasInfo.get(0).overSeasReasons);
                        tv_ApplyStartTime.setText(lOverSeasInfo.get(0).overSeasStartTime);
                        tv_ApplyOverSeasAddress.setText(lOverSeasInfo.get(0).overSeasAddress);
                        tv_ApplyOverSeasSubsidies.setText(lOverSeasInfo.get(0).overSeasSubsidies);
                        lOverSeasInfo.get(0).overSeasState.toString();

                        //部门审批人
                        String approvalGroupUser = lOverSeasInfo.get(0).approvalIDGroup;

                        // Strips every "|" from the department approver ids before the local
                        // lookup; an empty value shows "无".
                        tv_ApprovalNameGroup.setText(approvalGroupUser.equals("") ? "无" : getUserName(approvalGroupUser.replace("|", "")));
                        String Reason = lOverSeasInfo.get(0).overRefuseReason;
                        //驳回原因
                        et_refuseReason.setText(!Reason.equals("") ? Reason : "无");

                        // An empty duration counts as 0. Otherwise the text is parsed as a double,
                        // so "1.5" passes the test and is shown as "1.5 小时", while non-numeric
                        // text throws on the UI thread.
                        if ((lOverSeasInfo.get(0).overSeasTime.equals("") ? 0 : Double.valueOf(lOverSeasInfo.get(0).overSeasTime)) > 0) {
                            rl_OverSeasTime.setVisibility(View.GONE);
                            tv_OverSeasTimeBottom.setVisibility(View.VISIBLE);
                            tv_OverSeasTime.setText(lOverSeasInfo.get(0).overSeasTime + " 小时"); //综合外出时长
                        }
                        // The location row is made visible only when the viewer's real name
                        // differs from the applicant's name, so the match is by name, not by id.
                        if (!lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName())) {
                            rl_browselocation.setVisibility(View.VISIBLE);
                            tv_locationBottom.setVisibility(View.VISIBLE);
                        }
                        /*预计结束时间 */
                        tv_expectEndTime.setText(lOverSeasInfo.get(0).overSeasExpectEndTime);

                        // The first 16 characters are the "yyyy-MM-dd HH:mm" part of the raw
                        // submit time; a shorter string throws StringIndexOutOfBoundsException.
                        tv_submitTime.setText(lOverSeasInfo.get(0).applySubmitDate.substring(0, 16));

                        // Shows "你提交了申请。" to the applicant and "<name>提交了申请。" to anyone else,
                        // using the same name comparison as the location row.
                        tv_ApplyMessage.setText(lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName()) ? "你提交了申请。" : lOverSeasInfo.get(0).applyUserName + "提交了申请。");

                        /*审批流程处理 */
                        initAuditList();

                        /*完结外出工作 */
                        if (lOverSeasInfo.get(0).IsOver == 1) {
                            // Shown only for ISOVER 1; any other value leaves these views
                            // unchanged.
                            tv_overHead.setVisibility(View.VISIBLE);
                            rl_ShowOver.setVisibility(View.VISIBLE);
                            tv_overTime.setText(lOverSeasInfo.get(0).overSeasEndTime);
                            tv_overMessage.setText(lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName()) ? "你完结了外出工作。" : lOverSeasInfo.get(0).applyUserName + "完结了外出工作。");
                        }

                        // Dismissed after the timeline is built, so the spinner covers the whole
                        // UI update.
                        pdg.dismiss();
                        break;
                    case 2:
                        pdg.dismiss();
                        Toast.makeText(UserOverSeasInfo.this, "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            super.handleMessage(Msg);
        }
    };

    //时间转换
    public String formatDateText(String value, int mode) {
        // Mode 0 parses dates, mode 1 parses date and minute, and any other mode uses an empty
        // pattern. Parsing stops at the end of the pattern, so trailing seconds are ignored. Text
        // that does not match makes parse return null and format then throw.
        String parseFormat = (mode == 0) ? "yyyy-MM-dd" : (mode == 1) ? "yyyy-MM-dd HH:mm" : "";
        SimpleDateFormat sdf = new SimpleDateFormat(parseFormat);
        String dateValue = sdf.format(sdf.parse(value, new ParsePosition(0)));
        return dateValue;
    }

    /**
     * Looks the id string up in the local colleague database and joins the real names with "、".
     * Two matches A and B give "A、B", and no matches give an empty string.
     */
    private String getUserName(String value) {
        DBManager dbManager = DBManager.getInstance(this);
        List<ColleagueInfo> colleagueList = dbManager.queryColleagueByUserIds(value);

        String strInfo = "";
        for (ColleagueInfo info : colleagueList) {
            strInfo += info.realName + "、";
        }
        // Removes only the trailing "、" added after the last name; with no matches the string
        // stays empty.
        if (strInfo.length() > 0) {
            strInfo=strInfo.substring(0, strInfo.length() - 1);
        }

        return strInfo;
    }

    /**
     * 查看打卡位置
     */
    private void browseLocationClick() {
        // Both branches send "type" as "0" and the submit coordinates. Only the
        // approved-and-finished case also sends the start coordinates and end time.
        String state = lOverSeasInfo.get(0).overSeasState;
        OverSeasApplicationItem item = lOverSeasInfo.get(0);
        int IsOver = item.IsOver;
        // The state must equal "审批通过" and IsOver must be 1; any other combination opens
        // AppOverseasLocationNew instead.
        if (state.equals("审批通过") && IsOver == 1) {
            Intent intent = new Intent(UserOverSeasInfo.this, AppOverseasLocation.class);
            intent.putExtra("type", "0");
            intent.putExtra("InLat", item.overSeasInLat);
            intent.putExtra("InLng", item.overSeasInLng);
            intent.putExtra("Coordinate", item.overSeasCoordinate);
            intent.putExtra("EndTime", item.overSeasEndTime);
            intent.putExtra("SubmitInLat", item.overSeasSubmitInLat);
            intent.putExtra("SubmitInLng", item.overSeasSubmitInLng);
            intent.putExtra("SubmitCoordinate", item.overSeasSubmitCoordinate);
            intent.putExtra("Address", item.overSeasAddress);
            // The same applyDate value goes under "applySubmitDate" here but under
            // "ApplySubmitTime" in the other branch, so each target activity must read its own
            // key.
            intent.putExtra("applySubmitDate", item.applyDate);
            startActivity(intent);
        } else {
            Intent intent = new Intent(UserOverSeasInfo.this, AppOverseasLocationNew.class);
            intent.putExtra("type", "0");
            intent.putExtra("SubmitInLat", item.overSeasSubmitInLat);
            intent.putExtra("SubmitInLng", item.overSeasSubmitInLng);
            intent.putExtra("SubmitCoordinate", item.overSeasSubmitCoordinate);
            intent.putExtra("Address", item.overSeasAddress);
            intent.putExtra("ApplySubmitTime", item.applyDate);
            startActivity(intent);
        }
    }

    //显示或隐藏审批流程
    public void showProcessClick(View v) {
        // Public with a single View parameter, the signature that an android:onClick layout
        // attribute requires. It flips ll_process between GONE and VISIBLE and swaps the arrow
        // icon to match.
        if (rl_ShowProcess.getVisibility() == View.GONE) {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }

    /**
     * Appends to ll_process rather than replacing its children, so each call adds another full set
     * of rows. It runs once per successful load from handler message 1.
     */
    private void initAuditList() {
        // The separator is 0.5dp tall, converted to pixels by ToolHelper.dp2px, and indented 35dp
        // from the left.
        float lineHeight = 0.5f;
        TextView tv_line = new TextView(this);
        RelativeLayout.LayoutParams lp_line = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, lineHeight));
        lp_line.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
        tv_line.setId(1111);
        tv_line.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(tv_line, lp_line);

        if (AuditCount > 0) {
            // Each approval adds four children: a header row with the time and result, a
            // separator, a row with the avatar and opinion, and another separator.
            for (int i = 0; i < AuditCount; i++) {

                RelativeLayout rl_over = new RelativeLayout(this);
                rl_over.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams lp_over = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                AuditListItem item = AuditList.get(i);

                ImageView img_clock = new ImageView(this);
                img_clock.setId(i);
                RelativeLayout.LayoutParams lp_img = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        ToolHelper.dp2px(this, 30));
                lp_img.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                img_clock.setLayoutParams(lp_img);
                img_clock.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rl_over.addView(img_clock);

                TextView tv_lableOne = new TextView(this);
                RelativeLayout.LayoutParams lp_textOne = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp_textOne.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tv_lableOne.setId(i * 10);
                // The approval time goes through formatDateText mode 1, so text that does not
                // parse throws here on the UI thread.
                tv_lableOne.setText(formatDateText(item.ApprovalTime, 1));
                tv_lableOne.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                tv_lableOne.setTextColor(Color.parseColor("#999999"));
                rl_over.addView(tv_lableOne, lp_textOne);

                TextView tv_lableTwo = new TextView(this);
                RelativeLayout.LayoutParams lp_textTwo = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp_textTwo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // IsPass 0 means approved and any other value means rejected, so IsPass 1 with
                // approver X reads "X驳回了该申请。". The colour test below uses the same rule.
                String processState = item.ApprovalName + (item.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。";
                tv_lableTwo.setText(processState);
                tv_lableTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tv_lableTwo.setId(i * 100);
                tv_lableTwo.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                if (item.IsPass == 0)
                    tv_lableTwo.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                else
                    tv_lableTwo.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                rl_over.addView(tv_lableTwo, lp_textTwo);

                ll_process.addView(rl_over, lp_over);

                TextView tv_atline = new TextView(this);
                // lp_line is shared by every separator; this call sets the same 35dp left margin
                // again.
                lp_line.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tv_atline.setId(i * 1000);
                tv_atline.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tv_atline, lp_line);

                RelativeLayout rl_main = new RelativeLayout(this);
                rl_main.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams lp_main = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp_main.addRule(RelativeLayout.CENTER_VERTICAL);

                ImageView img_clockMain = new ImageView(this);
                img_clockMain.setId(i * 10 + i);
                // Reuses lp_img from the header row, so both clock icons get the same 30dp height
                // and 5dp right margin.
                img_clockMain.setLayoutParams(lp_img);
                img_clockMain.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rl_main.addView(img_clockMain);

                ImageView img_user = new ImageView(this);
                img_user.setId(i * 100 + i);
                RelativeLayout.LayoutParams lp_img2 = new RelativeLayout.LayoutParams(
                        ToolHelper.dp2px(this, 20),
                        ToolHelper.dp2px(this, 20));
                // The 20dp avatar sits 35dp from the left, and the label and opinion start at 58dp
                // and 100dp so they fall to its right.
                lp_img2.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                lp_img2.addRule(RelativeLayout.CENTER_VERTICAL);
                img_user.setLayoutParams(lp_img2);
                img_user.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rl_main.addView(img_user);

                TextView tv_lableThree = new TextView(this);
                RelativeLayout.LayoutParams lp_textThree = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp_textThree.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                lp_textThree.addRule(RelativeLayout.CENTER_VERTICAL);
                tv_lableThree.setId(i * 100 + i * 10);
                tv_lableThree.setText("意见：");
                tv_lableThree.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tv_lableThree.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                rl_main.addView(tv_lableThree, lp_textThree);

                TextView tv_lableFour = new TextView(this);
                RelativeLayout.LayoutParams lp_textFour = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp_textFour.setMargins(ToolHelper.dp2px(this, 100), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                lp_textFour.addRule(RelativeLayout.CENTER_VERTICAL);
                tv_lableFour.setId(i * 1000 + i);
                tv_lableFour.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tv_lableFour.setText(item.Opinion);
                tv_lableFour.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                rl_main.addView(tv_lableFour, lp_textFour);

                ll_process.addView(rl_main, lp_main);

                TextView tv_atlineFloor = new TextView(this);
                tv_atlineFloor.setId(i * 1000 + i * 10);
                tv_atlineFloor.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tv_atlineFloor, lp_line);
            }
        }

        //申请状态
        RelativeLayout.LayoutParams lp_stateLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The footer is added only for the four states tested below; any other state adds nothing
        // after the approval rows.
        String stateGroup = lOverSeasInfo.get(0).overSeasState;
        RelativeLayout rl_stateLayout = new RelativeLayout(this);
        rl_stateLayout.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
        TextView tv_lableStateGroup = new TextView(this);
        tv_lableStateGroup.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
        tv_lableStateGroup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        RelativeLayout.LayoutParams lp_tvlableStateGroup = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                ToolHelper.dp2px(this, 30));
        lp_tvlableStateGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv_lableStateGroup.setId(1100);


        if (stateGroup.equals("审批中")) {
            // Because of operator precedence the suffix "还未进行审批。" is added only when NoAudit is
            // non-empty; an empty NoAudit shows just "无".
            tv_lableStateGroup.setText(NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", "")) + "还未进行审批。");
            tv_lableStateGroup.setTextColor(Color.parseColor("#ffffff"));
            tv_lableStateGroup.setBackgroundResource(R.drawable.voice_rcd_btn_disable);

            rl_stateLayout.addView(tv_lableStateGroup, lp_tvlableStateGroup);
            ll_process.addView(rl_stateLayout, lp_stateLayout);
        } else if (stateGroup.equals("审批通过")) {
            tv_lableStateGroup.setText("该申请已通过审批。");
            tv_lableStateGroup.setTextColor(Color.parseColor("#ffffff"));
            tv_lableStateGroup.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);

            rl_stateLayout.addView(tv_lableStateGroup, lp_tvlableStateGroup);
            ll_process.addView(rl_stateLayout, lp_stateLayout);
        } else if (stateGroup.equals("审批不通过")) {
            // A rejected application uses the same colour as rejected rows in the loop above, on
            // the disabled-button background.
            tv_lableStateGroup.setText("该申请已被驳回。");
            tv_lableStateGroup.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
            tv_lableStateGroup.setBackgroundResource(R.drawable.voice_rcd_btn_disable);

            rl_stateLayout.addView(tv_lableStateGroup, lp_tvlableStateGroup);
            ll_process.addView(rl_stateLayout, lp_stateLayout);
        } else if (stateGroup.equals("已完结")) {
            tv_lableStateGroup.setText("该外出申请已完结。");
            tv_lableStateGroup.setTextColor(Color.parseColor("#ffffff"));
            tv_lableStateGroup.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);

            rl_stateLayout.addView(tv_lableStateGroup, lp_tvlableStateGroup);
            ll_process.addView(rl_stateLayout, lp_stateLayout);
        }
    }
}
