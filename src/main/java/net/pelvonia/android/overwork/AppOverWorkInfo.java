/*
 * Shows the details of one overtime record, identified by the "pairid" intent extra. onCreate
 * binds the views, shows a modal spinner and hands initMyOverWorkInfo to MainActivity's shared
 * thread pool. That method posts a one-field multipart form to the server, parses the JSON reply
 * into lOverWorkInfo and OWStartTime, then sends message 1 (success) or 2 (failure) to
 * searchOverWorkListHandler. The handler runs on the thread that created the activity, so it can
 * fill the views and dismiss the spinner. Only the first parsed record is ever displayed or passed
 * on to the approval screen.
 */
package net.pelvonia.android.overwork;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverWorkInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

//加班详情
public class AppOverWorkInfo extends Activity {

    // Log tag
    private static final String TAG = "AppOverWorkInfo";

    // 日期格式化方式
    private static final SimpleDateFormat IN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

    //加班单据列表数组
    private ArrayList<OverWorkInfo> lOverWorkInfo = new ArrayList<OverWorkInfo>();
    /**
     * Set from the top-level "OWStartDateTime" key of the reply, not from each record, and shown
     * unchanged in the start-time view.
     */
    private String OWStartTime;
    private String pairid;//本条记录的id

    private TextView tv_owname,tv_owunitname,tv_owoverworktime,tv_owstarttime,tv_owendttime,tv_owsapprovestate,tv_owsapprovename,tv_boottom;//我的加班->审核
    private RelativeLayout rl_owremark;//备注
    private EditText et_owremark;//备注
    private ImageView img_remark,img_approve;//审核状态

    // 启动进度等待圈
    private ProgressDialog pdg;

    /**
     * The spinner is shown before the back button is wired, so the user cannot dismiss it. It
     * closes only when the handler gets message 1 or 2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置该Activity使用的XML
        setContentView(R.layout.app_overwork_info);

        //关联
        tv_owname = (TextView)findViewById(R.id.tv_owname);
        tv_owunitname = (TextView)findViewById(R.id.tv_owunitname);
        tv_owoverworktime = (TextView)findViewById(R.id.tv_owoverworktime);
        tv_owstarttime = (TextView)findViewById(R.id.tv_owstarttime);
        tv_owendttime = (TextView)findViewById(R.id.tv_owendttime);
        tv_owsapprovestate = (TextView)findViewById(R.id.tv_owsapprovestate);
        tv_owsapprovename = (TextView)findViewById(R.id.tv_owsapprovename);
        tv_boottom = (TextView)findViewById(R.id.tv_boottom);
        rl_owremark = (RelativeLayout)findViewById(R.id.rl_owremark);
        img_remark = (ImageView)findViewById(R.id.img_remark);
        img_approve = (ImageView)findViewById(R.id.img_approve);
        et_owremark = (EditText)findViewById(R.id.et_owremark);

        // 初始化 ProgressDialog
        pdg = new ProgressDialog(AppOverWorkInfo.this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载详细加班数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        // 返回按钮
        ImageButton back = (ImageButton) this.findViewById(R.id.btn_back);
        // 监听Touch事件
        back.setOnTouchListener(ToolHelper.TouchDark);
        // 监听Click事件
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取参数
        pairid = getIntent().getStringExtra("pairid");

        // The network call runs on the pool thread, not the UI thread, and reports back only
        // through searchOverWorkListHandler. With an empty id nothing is fetched, so the spinner
        // stays up.
        if (!pairid.isEmpty()) {
            //制定控件的值
            MainActivity.cachedThreadPool.execute(new Runnable()
            {
                public void run()
                {
                    //获取数据
                    initMyOverWorkInfo();
                }
            });
        }
    }

    //显示、隐藏 备注
    public void showRemarkClick(View view){
        // Swaps the remark panel with tv_boottom so exactly one of them is visible, and flips the
        // arrow icon to match.
        if(rl_owremark.getVisibility() == View.GONE){
            img_remark.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
            rl_owremark.setVisibility(View.VISIBLE);
            tv_boottom.setVisibility(View.GONE);
        }else{
            img_remark.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
            rl_owremark.setVisibility(View.GONE);
            tv_boottom.setVisibility(View.VISIBLE);
        }
    }

    //查看状态
    public void owApproveStateClick(View view){
        // Does nothing until data has loaded, because the list is empty before then. It also does
        // nothing for records whose state is "无需审批", since those have no approval details to show.
        if(!lOverWorkInfo.isEmpty() && !lOverWorkInfo.get(0).ApproveState.equals("无需审批")){
            //启动审核信息页面
            Intent intent = new Intent();
            intent.setClass(AppOverWorkInfo.this, AppOverWorkApprovalInfo.class);
            intent.putExtra("ApproveState", lOverWorkInfo.get(0).ApproveState);//审核状态
            intent.putExtra("ApproveName", lOverWorkInfo.get(0).ApproveName);//审核人
            intent.putExtra("RefuseReason",lOverWorkInfo.get(0).RefuseReason);//拒绝理由
            intent.putExtra("ApplyExplain",lOverWorkInfo.get(0).ApplyExplain);//加班说明
            startActivity(intent);
        }
    }

    //初始化我的加班数据
    private void initMyOverWorkInfo(){

        // Stays false unless the reply is HTTP 200, has "Result" true, and yields at least one
        // record. Any exception along the way also leaves it false.
        Boolean fbool = false;

        try{
            // 初始化服务器URL
            String reqUrl = ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overwork_info_handler) + "?key=" +ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&pairid=" + pairid;
            URL url = new URL(reqUrl);

            // 忽略证书
            HttpURLConnection conn = null;
            if (ConfigHelper.getUseHttps(this)) {
                if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) url
                        .openConnection();
                if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // 超时设置
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            // 不使用缓存
            conn.setUseCaches(false);
            // 设置请求方式为POST
            conn.setRequestMethod("POST");
            // 设置消息体内容为multipart/form-data
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            //构造消息体
            // 文本域数据的boundary
            String textBoundary = "--" + "+++++"  + "\r\n";
            // 文本域数据的描述
            String textContentDispositionHeader = "Content-Disposition: form-data; name=\"";
            // 文本域数据的名称
            String name = "getOverWorklist";
            // 文本域数据的值
            String strQrCodeInfo = "IWantToGetOverWorkList";
            // Post消息体
            StringBuilder sb = new StringBuilder();
            // Builds the opening boundary, the part header for field "getOverWorklist", a blank
            // line, and then the value. The boundary text must match the one declared in the
            // Content-Type header, or the server cannot split the body.
            sb.append(textBoundary).append(textContentDispositionHeader).append(name).append("\";").append("\r\n").append("\r\n").append(strQrCodeInfo);
            byte[] bodyBegin = sb.toString().getBytes("UTF-8");

            // 文本域数据的boundary
            textBoundary = "\r\n--" + "+++++" + "--"  + "\r\n";
            // The closing delimiter adds a trailing "--" to the boundary and starts with CRLF,
            // which ends the single part's value.
            byte[] bodyEnd = textBoundary.getBytes("UTF-8");

            // 数据输出流,用于上传POST消息
            OutputStream out = null;
            // 服务器的响应信息
            String response = "";

            // 建立链接
            conn.connect();

            try {
                // 获得数据输出流
                out = conn.getOutputStream();

                // 输出正文数据
                out.write(bodyBegin);
                out.write(bodyEnd);

                // 清空缓冲区,发送数据
                out.flush();

            } finally {
                // Closes the output stream whether the write succeeded or threw, before the
                // response is read.
                DownloadHelper.safeClose(out);
            }

            // 获取服务器响应状态码
            int code = conn.getResponseCode();
            Log.d(TAG, "response code: " + code);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            // 获取响应数据信息
            InputStream content = null;
            try {
                // For HTTP error statuses, getInputStream throws, which skips parsing and leads to
                // the failure message. The buffer's starting size never goes below 1024: an
                // unknown length of -1 gives 1024, and a length of 5000 gives 5000.
                content = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream. With this 1024-byte buffer it does not return
                // 0, so the loop ends only at end of stream.
                while (true) {
                    int rd = content.read(buffer);
                    if (rd <= 0)
                        break;
                    bytes.write(buffer, 0, rd);
                }
                response = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(content);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters: a 1000-character reply logs 256, and a
            // 100-character reply logs all 100.
            Log.d(TAG,
                    response.substring(0, Math.min(256, response.length())));

            // A non-JSON reply throws here. "OWStartDateTime" is read before "Result" is checked,
            // so a reply without that key also fails, even when the status is OK.
            JSONObject jObject = new JSONObject(response);

            //加班开始时间
            OWStartTime = jObject.getString("OWStartDateTime");

            // 取得返回的数据：返回数据根据通信双方的约定而定
            if (code == HttpURLConnection.HTTP_OK && jObject.getBoolean("Result")) {

                JSONArray jsonObjs = new JSONArray(jObject.getString("OverWorkListDate"));

                // Each array element becomes one OverWorkInfo appended to the field list. An empty
                // array leaves fbool false, so an empty result is reported like a failure.
                for (int i = 0; i < jsonObjs.length(); i++) {
                    JSONObject jsonObjn = jsonObjs.getJSONObject(i);
                    OverWorkInfo owinfo = new OverWorkInfo();
                    //谁
                    owinfo.ApplyUserName = jsonObjn.getString("ApplyUserName");
                    //单位
                    owinfo.UnitName = jsonObjn.getString("UnitName");
                    //加班时长
                    owinfo.OverWorkTime = jsonObjn.getDouble("OverWorkTime");
                    //加班结束时间
                    owinfo.OWEndDateTime = jsonObjn.getString("OWEndDateTime");
                    //审核状态
                    owinfo.ApproveState = jsonObjn.getString("ApproveState");
                    //审核人
                    owinfo.ApproveName = jsonObjn.getString("ApproveName");
                    //拒绝理由
                    String RefuseReason = jsonObjn.getString("RefuseReason");
                    // Empty refuse-reason, remark and explanation strings are replaced with fixed
                    // placeholder texts. The approval screen and remark box then never show a
                    // blank value.
                    if(RefuseReason.isEmpty()){
                        RefuseReason = "没有理由";
                    }
                    owinfo.RefuseReason = RefuseReason;
                    //备注
                    String Remark = jsonObjn.getString("Remark");
                    if(Remark.isEmpty()){
                        Remark = "没有备注";
                    }
                    owinfo.Remark = Remark;
                    //加班说明
                    String ApplyExplain = jsonObjn.getString("ApplyExplain");
                    if(ApplyExplain.isEmpty()){
                        ApplyExplain = "没有说明";
                    }
                    owinfo.ApplyExplain = ApplyExplain;
                    //告诉我是否可以取消
                    owinfo.SignInState = jsonObjn.getString("SignInState");

                    //加入数组
                    lOverWorkInfo.add(owinfo);

                }

                //获取到数据
                fbool = !lOverWorkInfo.isEmpty();

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Both branches only enqueue a message. All view updates happen later in handleMessage on
        // the handler's own thread.
        if(!fbool){
            searchOverWorkListHandler.sendEmptyMessage(2);
        }else{
            Message msg = searchOverWorkListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    //处理加班详情数据的显示
    private Handler searchOverWorkListHandler = new Handler(){
        // Created as a field initializer, so the handler is bound to the thread that constructs
        // the activity. Messages sent from the pool thread are therefore handled there.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: {
                        pdg.show();
                        break;
                    }
                    // Fills every view from record 0 plus OWStartTime. The duration uses the
                    // pattern "0.##": 2.5 shows "2.5 小时", 3.0 shows "3 小时", and 1.75 shows "1.75
                    // 小时".
                    case 1: {
                        //设置保留小数点后两位
                        NumberFormat nf = new DecimalFormat( "0.##");

                        //填充数据
                        tv_owname.setText(lOverWorkInfo.get(0).ApplyUserName);//姓名
                        tv_owunitname.setText(lOverWorkInfo.get(0).UnitName);//单位
                        et_owremark.setText(lOverWorkInfo.get(0).Remark);//备注
                        tv_owoverworktime.setText(nf.format(lOverWorkInfo.get(0).OverWorkTime)+" 小时");//加班时长
                        tv_owstarttime.setText(OWStartTime);//加班开始时间
                        tv_owendttime.setText(lOverWorkInfo.get(0).OWEndDateTime);//加班结束时间
                        // The shown state text picks the styling. "无需审批" hides the arrow that
                        // leads to the approval details, and the other three known states each get
                        // their own color. Any other text keeps the default look.
                        tv_owsapprovestate.setText(lOverWorkInfo.get(0).ApproveState);//审核状态
                        tv_owsapprovename.setText(lOverWorkInfo.get(0).ApproveName);//审批人

                        //当不是无需审批时可以点击查看状态
                        if(tv_owsapprovestate.getText().equals("无需审批")){
                            img_approve.setVisibility(View.GONE);
                        }else if(tv_owsapprovestate.getText().equals("审批中")){
                            tv_owsapprovestate.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_late));
                        }else if(tv_owsapprovestate.getText().equals("审批不通过")){
                            tv_owsapprovestate.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                        }else if(tv_owsapprovestate.getText().equals("审批通过")){
                            tv_owsapprovestate.setTextColor(getResources().getColor(R.color.a_oa_overwork_title_success));
                        }

                        // The spinner is dismissed only after the views are filled, so the user
                        // never sees empty fields.
                        pdg.dismiss();
                        break;
                    }
                    // A failure dismisses the spinner and shows a toast but keeps the screen open
                    // with its views unfilled. The back button remains the way out.
                    case 2: {
                        //获取数据失败
                        pdg.dismiss();
                        Toast.makeText(AppOverWorkInfo.this, "获取加班数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }
            }

            // Runs for every message, including ones skipped by the interrupt check or the default
            // branch.
            super.handleMessage(msg);
        }
    };

    //转化时间格式
    public static String dateToStrLong(String s){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(s);
    }
}
