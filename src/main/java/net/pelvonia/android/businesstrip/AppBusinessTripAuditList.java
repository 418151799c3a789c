/*
 * Shows the current user's business-trip applications that go through approval for one chosen year
 * and month, with a counter for each approval state. onCreate takes the month from the intent
 * extras or the current time, then a pool thread runs initMyBusinesStripAuditList, which POSTs a
 * small multipart form, parses the JSON reply into mDataArrays and sends message 1 (or 3 on
 * failure) to listHandler on the UI thread. Message 1 binds the list and starts
 * initMyBusinesStripCount, whose message 2 fills the counters. Tapping a counter sends messages 0
 * then 4, and the handler filters mDataArrays by state text. Results from the approval screen and
 * the month picker reload the list.
 */
package net.pelvonia.android.businesstrip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListBusinessTripAuditAdpter;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的差旅审批
 */
public class AppBusinessTripAuditList extends Activity {

    private static final String TAG = "AppBusinesStripList";
    private int selectMainIndex;
    private int selectQueryIndex;
    private TextView tv_Select1;
    private TextView tv_Select2;
    private TextView tv_Select3;
    private TextView tv_Select4;
    /**
     * Set by the counter click handlers: 1 pending, 2 approved, 3 rejected, 4 finished.
     */
    private int isClickQuery=0;//是否点击了查询1-4
    /**
     * Filled only from the "applicationId" intent extra in onCreate; stays "" when the activity
     * starts without extras.
     */
    private String applicationId="";
    /**
     * Full list for the chosen month. The loader thread replaces the reference with a newly built
     * list, and the handler's filter and row clicks read whichever list is current.
     */
    private ArrayList<BusinessTripItem> mDataArrays;
    /**
     * Filtered copy built by message 4. Row clicks in filtered mode index into this list, so it
     * must stay the list behind mAdapterquery.
     */
    private ArrayList<BusinessTripItem> mDataArraysquery;
    private ListBusinessTripAuditAdpter mAdapter;

    private ListBusinessTripAuditAdpter mAdapterquery;


    private LinearLayout ll_List;

    private LinearLayout ll_YearMonth;

    private LinearLayout ll_pending;
    private LinearLayout ll_successPend;
    private LinearLayout ll_failurePned;
    private LinearLayout ll_over;
    private LinearLayout ll_Hint;
    private TextView tv_HintDate;
    /**
     * Written by the loader thread from the server's "IsEmpty" field and read by handler message
     * 1: 1 means rows were returned, any other value shows the hint view instead of the list.
     */
    private int IsEmpty=0;//无数据状态0空，1非空

    private ListView ls;

    private TextView tv_qyear;
    private TextView tv_qmonth;

    /**
     * Kept as text because they go straight into the query string and the labels; e.g. Time.month
     * 2 becomes "3" after the +1 in onCreate.
     */
    private String queryyear;//查询年
    private String querymonth;//查询月

    private TextView tv_pending;
    private TextView tv_failurepend;
    private TextView tv_successpend;
    private TextView tv_over;


    private BusinessTripItem currentSelectedItem;

    private ProgressDialog pdg;
    /**
     * Four counts in the order pending, approved, rejected, finished, as built by
     * initMyBusinesStripCount; handler message 2 replaces the whole list.
     */
    List<Integer> listtj = new ArrayList<Integer>();



    /**
     * Created while the activity is constructed on the main thread, so every message below runs on
     * the UI thread. Codes: 0 show progress, 1 list loaded, 2 counts loaded, 3 request failed, 4
     * filter by state.
     */
    private Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Checks the interrupt flag of the thread running the handler, which is the UI thread.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            switch (msg.what) {
                case 0:             //开始搜索
                    pdg.show();
                    break;
                case 1:             //完成 服务器获取到数据
                    // IsEmpty was set by the loader thread before it sent this message, so it
                    // matches the list just stored in mDataArrays.
                    if(IsEmpty==1){
                        mAdapter = new ListBusinessTripAuditAdpter(AppBusinessTripAuditList.this,mDataArrays);
                        ls.setAdapter(mAdapter);
                        // A cache colour hint of 0 makes the list draw its scrolling cache with a
                        // transparent background.
                        ls.setCacheColorHint(0);//选中状态下背景色
                        //选取某行后显示详情
                        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Uses mDataArrays because this listener belongs to the full-list
                                // adapter; filtered mode installs its own listener so positions
                                // stay aligned with the list on screen.
                                currentSelectedItem = mDataArrays.get(position);
                                viewApplicationDetails();
                            }
                        });
                        //异步加载四个状态待审批，已通过，已拒绝，已进行count数
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                initMyBusinesStripCount();
                            }
                        });
                        ll_List.setVisibility(View.VISIBLE);
                        ll_Hint.setVisibility(View.GONE);
                    }else {
                        ll_Hint.setVisibility(View.VISIBLE);
                        ll_List.setVisibility(View.GONE);
                        MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                initMyBusinesStripCount();
                            }
                        });
                    }


                    // Closes the dialog shown in onCreate or by message 0, in either branch.
                    pdg.dismiss();
                    //重新定位
                    OfflineMsgHelper.requestMyCurrentLocation(AppBusinessTripAuditList.this);
                    break;
                // Reached after message 0 from a counter click. The state filter works on the list
                // already in memory and sends no server request.
                case 4:    //查询
                    Bundle bd=msg.getData();
                    String selectStauts="";
                    // SearchType 0 to 3 maps to the exact state text stored in BusinessTripState.
                    // Any other value leaves selectStauts empty, so only items whose state is ""
                    // would match.
                    switch (bd.getInt("SearchType")){
                        case 0:
                            selectStauts="审批中";
                            break;
                        case 1:
                            selectStauts="审批通过";
                            break;
                        case 2:
                            selectStauts="审批不通过";
                            break;
                        case 3:
                            selectStauts="已完结";
                            break;
                    }

                    //进行搜索
                    mDataArraysquery = new ArrayList<BusinessTripItem>();
                    // Linear scan of the full list; each match is copied field by field into a new
                    // item, so mDataArraysquery holds new objects built from the same field
                    // values.
                    for (int i = 0; i < mDataArrays.size(); i++) {
                        BusinessTripItem u = mDataArrays.get(i);
                        String stauts=u.BusinessTripState;

                        // Matching is an exact string comparison against the server's
                        // BUSINESSTRIPSTATE text.
                        if(stauts.equals(selectStauts)){
                            BusinessTripItem searchedUser = new BusinessTripItem();
                            searchedUser.userId = u.userId;
                            searchedUser.UserName = u.UserName;
                            searchedUser.UserPosition = u.UserPosition;
                            searchedUser.UserGroup = u.UserGroup;
                            searchedUser.BusinessTripAddress = u.BusinessTripAddress;
                            searchedUser.BusinessTripReasons = u.BusinessTripReasons;
                            searchedUser.BusinessTripDistanceType = u.BusinessTripDistanceType;
                            searchedUser.TripMode = u.TripMode;
                            searchedUser.BusinessTripStartTime = u.BusinessTripStartTime;
                            searchedUser.ListStartTime = u.ListStartTime;
                            searchedUser.BusinessTripStartTimeWeekDay=u.BusinessTripStartTimeWeekDay;
                            searchedUser.BusinessTripStartTimeDay=u.BusinessTripStartTimeDay;
                            searchedUser.ExpectEndTime = u.ExpectEndTime;
                            searchedUser.ExpectEndTimeWeekDay=u.ExpectEndTimeWeekDay;
                            searchedUser.ExpectEndTimeDay=u.ExpectEndTimeDay;
                            searchedUser.BusinessTripTime = u.BusinessTripTime;
                            searchedUser.SubmitInLat = u.SubmitInLat;
                            searchedUser.SubmitInLng = u.SubmitInLng;
                            searchedUser.SubmitCoordinate = u.SubmitCoordinate;
                            searchedUser.ApplySubmitTime = u.ApplySubmitTime;
                            searchedUser.approvalIDGroup = u.approvalIDGroup;
                            searchedUser.BusinessTripState = stauts;
                            searchedUser.BusinessTripTime = u.BusinessTripTime;
                            searchedUser.ID = u.ID;
                            searchedUser.IsOver = u.IsOver;

                            mDataArraysquery.add(searchedUser);
                        }
                    }
                    // Swapping the adapter replaces the full list on screen; the full list comes
                    // back only when message 1 runs again after a reload.
                    mAdapterquery = new ListBusinessTripAuditAdpter(AppBusinessTripAuditList.this, mDataArraysquery);
                    ls.setAdapter(mAdapterquery);
                    ls.setCacheColorHint(0);//选中状态下背景色
                    ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            currentSelectedItem = mDataArraysquery.get(position);
                            viewApplicationDetails();
                        }
                    });


                    // Closes the progress dialog that message 0 opened just before this message.
                    pdg.dismiss();
                    break;
                case 2:     //完成 服务器获取待审批，已通过，已拒绝，已进行的数据个数
                    // msg.obj comes from initMyBusinesStripCount and always holds four entries
                    // there, so indexes 0 to 2 below exist.
                    listtj = (List<Integer>) msg.obj;
                    // Hides the selection markers and resets the three counters to "0" on the
                    // neutral colour, then colours only counts above zero. Example: counts [2, 0,
                    // 1, 0] give pending "2" in the pending colour, approved "0" neutral, rejected
                    // "1". The click handlers ignore counters that show "0".
                    tv_Select1.setVisibility(View.GONE);
                    tv_Select2.setVisibility(View.GONE);
                    tv_Select3.setVisibility(View.GONE);
                    ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                    ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                    ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                    tv_pending.setText("0");
                    tv_successpend.setText("0");
                    tv_failurepend.setText("0");
                    // Labels are rewritten because the loader may have replaced queryyear and
                    // querymonth with the values the server echoed.
                    tv_qyear.setText(queryyear+"年");
                    tv_qmonth.setText(querymonth+"月");
                    if(listtj.get(0)>0){
                        ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
                        tv_pending.setText(listtj.get(0).toString());
                    }
                    if(listtj.get(1)>0){
                        ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
                        tv_successpend.setText(listtj.get(1).toString());
                    }
                    if(listtj.get(2)>0){
                        ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
                        tv_failurepend.setText(listtj.get(2).toString());
                    }

                    break;
                // Last case of the switch, so the missing break lets nothing fall through.
                case 3: //任务出现异常
                    pdg.dismiss();
                    Toast.makeText(AppBusinessTripAuditList.this, "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the views and progress dialog, picks the month to show and starts the first load
        // on a pool thread.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_businesstrip_audit_list);
        ls = (ListView) findViewById(R.id.app_businesstrip_audit_list_item);

        this.ll_YearMonth = (LinearLayout) this.findViewById(R.id.ll_YearMonth);
        this.tv_qyear = (TextView) this.findViewById(R.id.tv_qyear);
        this.tv_qmonth = (TextView) this.findViewById(R.id.tv_qmonth);
        this.tv_pending = (TextView) this.findViewById(R.id.tv_pending);
        this.tv_failurepend = (TextView) this.findViewById(R.id.tv_failurepend);
        this.tv_successpend = (TextView) this.findViewById(R.id.tv_successpend);

        this.ll_pending = (LinearLayout) this.findViewById(R.id.ll_pending);
        this.ll_successPend = (LinearLayout) this.findViewById(R.id.ll_successPend);
        this.ll_failurePned = (LinearLayout) this.findViewById(R.id.ll_failurePned);

        this.ll_Hint=(LinearLayout)this.findViewById(R.id.ll_Hint);
        this.tv_HintDate=(TextView)this.findViewById(R.id.tv_HintDate);

        tv_Select1 = (TextView) findViewById(R.id.tv_select1);
        tv_Select2 = (TextView) findViewById(R.id.tv_select2);
        tv_Select3 = (TextView) findViewById(R.id.tv_select3);

        ll_List= (LinearLayout) findViewById(R.id.ll_List);
        mDataArrays = new ArrayList<BusinessTripItem>();

        // Shown at once and not cancelable; it closes only through handler messages 1, 3 or 4.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载出差数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();

        // With extras present the caller's values are used, and a missing key leaves the field
        // null. Without extras the current time in the Asia/Shanghai zone is used.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            queryyear=extras.getString("qyear");
            querymonth=extras.getString("qmonth");
            applicationId=extras.getString("applicationId");
        }else{
            Time time = new Time("Asia/Shanghai");
            time.setToNow();  //取得系统时间
            int year = time.year;
            // Time.month counts from 0, so 1 is added; e.g. month 0 is shown and sent as "1".
            int month = time.month+1;
            queryyear=String.valueOf(year).toString();
            querymonth=String.valueOf(month).toString();
        }

        tv_qyear.setText(queryyear+"年");
        tv_qmonth.setText(querymonth+"月");

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(ToolHelper.TouchDark);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the month picker with stype "8" and the current year; its reply comes back to
        // onActivityResult under request code 1143.
        ll_YearMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AppBusinessTripAuditList.this,
                        DialogHistoryList.class);
                i.putExtra("stype", "8");
                i.putExtra("qyear", queryyear);
                startActivityForResult(i, 1143);
            }
        });

        // The network request runs on the shared pool because HTTP calls are not allowed on the UI
        // thread.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initMyBusinesStripAuditList(0);//异步加载任务列表
            }
        });
    }

    /** View application details **/
    private void viewApplicationDetails() {
        // Items in the "审批中" (under approval) state open the approval screen with the whole item
        // serialized, and its result comes back as 1001. Every other state opens a read-only info
        // screen by ID with no result.
        if(currentSelectedItem.BusinessTripState.equals("审批中")){
            Intent intent = new Intent(AppBusinessTripAuditList.this, BusinessTripAudit.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedItem", currentSelectedItem);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1001);
        }else {
            Intent intent = new Intent();
            intent.setClass(AppBusinessTripAuditList.this ,BusinessTripInfo.class);
            intent.putExtra("applicationId", currentSelectedItem.ID);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 comes from the approval screen and 1143 from the month picker; other request codes
        // are ignored.
        switch (requestCode) {
            case 1001:  //审批返回
                // Only a confirmed approval updates the badge numbers held by OfflineMsgHelper and
                // reloads the list; the reload passes type 1, which travels to message 1 as
                // "loadType".
                if (resultCode == RESULT_OK) {

                    OfflineMsgHelper.updateAttandenceModuleNum(AppBusinessTripAuditList.this, 8, 1);
                    OfflineMsgHelper.updateHomePageNum(AppBusinessTripAuditList.this, 6, 1);
                    MainActivity.cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            initMyBusinesStripAuditList(1);
                        }
                    });
                }
                break;
            case 1143://日期回传
                // When the picker returns no data the previous year and month stay, but the list
                // is still reloaded.
                if (data!=null){
                    queryyear= data.getStringExtra("qyear");
                    querymonth= data.getStringExtra("qmonth");
                }
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        initMyBusinesStripAuditList(0);
                    }
                });
                break;
        }
    }
    //点击待审批
    public void onPendingClick(View view){
        // A counter showing "0" has nothing to filter, so the tap is ignored; message 2 sets the
        // text.
        if(tv_pending.getText().toString().equals("0"))
            return;

        isClickQuery=1;

        tv_Select1.setVisibility(View.VISIBLE);
        tv_Select2.setVisibility(View.GONE);
        tv_Select3.setVisibility(View.GONE);
        // Messages 0 and 4 go to the same queue in order, so the progress dialog appears before
        // the filter runs and message 4 then dismisses it.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                listHandler.sendEmptyMessage(0);
                Message m = listHandler.obtainMessage();
                m.what = 4;
                Bundle b = new Bundle();
                b.putInt("SearchType",0);
                m.setData(b);
                m.sendToTarget();
            }
        });
    }

    //点击已通过
    public void onSuccessPendClick(View view){
        // Same flow as onPendingClick with SearchType 1 (approved).
        if(tv_successpend.getText().toString().equals("0"))
            return;
        isClickQuery=2;

        tv_Select1.setVisibility(View.GONE);
        tv_Select2.setVisibility(View.VISIBLE);
        tv_Select3.setVisibility(View.GONE);
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                listHandler.sendEmptyMessage(0);
                Message m = listHandler.obtainMessage();
                m.what = 4;
                Bundle b= new Bundle();
                b.putInt("SearchType",1);
                m.setData(b);
                m.sendToTarget();
            }
        });
    }

    //点击已拒绝
    public void onFailurePnedClick(View view){
        // Same flow as onPendingClick with SearchType 2 (rejected).
        if(tv_failurepend.getText().toString().equals("0"))
            return;
        isClickQuery=3;

        tv_Select1.setVisibility(View.GONE);
        tv_Select2.setVisibility(View.GONE);
        tv_Select3.setVisibility(View.VISIBLE);
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                listHandler.sendEmptyMessage(0);
                Message m = listHandler.obtainMessage();
                m.what = 4;
                Bundle b= new Bundle();
                b.putInt("SearchType",2);
                m.setData(b);
                m.sendToTarget();
            }
        });
    }

    //点击已进行
    public void onOverClick(View view){
        // Same flow with SearchType 3 (finished); all three markers are hidden because there are
        // only three.
        if(tv_over.getText().toString().equals("0"))
            return;
        isClickQuery=4;

        tv_Select1.setVisibility(View.GONE);
        tv_Select2.setVisibility(View.GONE);
        tv_Select3.setVisibility(View.GONE);
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                listHandler.sendEmptyMessage(0);
                Message m = listHandler.obtainMessage();
                m.what = 4;
                Bundle b= new Bundle();
                b.putInt("SearchType",3);
                m.setData(b);
                m.sendToTarget();
            }
        });
    }
    /**
     * 从服务器请求我的审批出差申请列表
     */
    private void initMyBusinesStripAuditList(int type) {
        // Runs on a pool thread. It POSTs the list request for queryyear and querymonth, parses
        // the reply into a new list and reports to listHandler: message 1 on success, message 3
        // for any exception, non-200 status or false "Result".
        HttpsURLConnection httpsConn;
        HttpURLConnection httpConn;
        boolean isSuccess = false;

        try {
            // The month requested is kept so the UI thread can later tell whether the user picked
            // another month while the request was in flight.
            final String reqYear = queryyear;
            final String reqMonth = querymonth;
            // The query string carries the access key, user ID and month; values are appended as
            // they are, without URL encoding.
            URL url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources()
                    .getString(R.string.server_mybusinesstrip_audit_list_handler)
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey()
                    +"&uid=" + CurrentUser.getUserId()
                    + "&qyear=" + reqYear
                    + "&qmonth=" + reqMonth
            );
            // When the server_real_https resource does not parse as true, the connection uses
            // ToolHelper's host trust setup and hostname verifier instead of the defaults.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpConn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            } else {
                httpConn = (HttpURLConnection) url.openConnection();
            }

            // 设置URL请求头
            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            httpConn.setDoInput(true);
            // Output is enabled because the request sends a multipart body with POST.
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");
            // "+++++" is the boundary string; the body lines below must use the same text or the
            // server cannot split the part.
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            // 构造请求头
            StringBuilder reqBody = new StringBuilder();
            // The body is one form field followed by the closing boundary: header bytes, the field
            // value, then "\r\n--+++++--\r\n".
            reqBody.append("--").append("+++++").append("\r\n");
            reqBody.append("Content-Disposition: form-data; name=\"")
                    .append("getBusinessTripAuditlist").append("\";").append("\r\n").append("\r\n");
            reqBody.append("IWantToGetBusinessTripAuditList");
            byte[] headerBytes = reqBody.toString().getBytes("UTF-8");
            byte[] footerBytes = ("\r\n--" + "+++++" + "--" + "\r\n").getBytes("UTF-8");

            httpConn.connect();

            OutputStream reqStream = null;
            try {
                reqStream = httpConn.getOutputStream();
                reqStream.write(headerBytes);
                reqStream.write(footerBytes);
                reqStream.flush();
            } finally {
                DownloadHelper.safeClose(reqStream);
            }

            // For an error status getInputStream below throws IOException, which ends in the catch
            // and message 3.
            final int status = httpConn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + httpConn.getHeaderFields());

            // 获取返回内容
            InputStream respStream = null;
            String repStr;
            try {
                respStream = httpConn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so Math.max gives at
                // least a 1024-byte starting buffer.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
                byte[] bufBytes = new byte[1024];
                int readLen;
                // read returns -1 at end of stream, which ends the loop.
                while ((readLen = respStream.read(bufBytes)) > 0) {
                    buffer.write(bufBytes, 0, readLen);
                }
                repStr = buffer.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(respStream);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters of the reply.
            Log.d(TAG, repStr.substring(0, Math.min(256, repStr.length())));

            // The body is parsed before the status check; a non-JSON reply throws here and leads
            // to message 3.
            JSONObject result = new JSONObject(repStr);

            if (status == 200) {
                if (result.getBoolean("Result")) {
                    // The server echoes the month as integers. The update runs on the UI thread
                    // and applies only if queryyear and querymonth still equal the values sent;
                    // e.g. a request for "3" is ignored if the user picked "4" meanwhile.
                    final String respYear = String.valueOf(result.getInt("qyear"));
                    final String respMonth = String.valueOf(result.getInt("qmonth"));
                    // This runnable is queued before message 1, so by the time message 1 starts
                    // the count request, queryyear and querymonth already hold the echoed values.
                    listHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.equals(reqYear, queryyear) && TextUtils.equals(reqMonth, querymonth)) {
                                queryyear = respYear;
                                querymonth = respMonth;
                            }
                        }
                    });
                    // Rows are parsed into a separate list and assigned in one step at the end; if
                    // any field is missing, getString throws and mDataArrays keeps its previous
                    // list.
                    ArrayList<BusinessTripItem> newDataArrays = new ArrayList<BusinessTripItem>();

                    IsEmpty = result.getInt("IsEmpty");
                    if (IsEmpty ==1) {
                        // The list arrives as a string holding JSON array text, so it is parsed a
                        // second time.
                        JSONArray li = new JSONArray(result.getString("MyBusinessTripApplicationList"));

                        for (int i = 0; i < li.length(); i++) {
                            JSONObject o = li.getJSONObject(i);

                            BusinessTripItem myBusinesStripItem = new BusinessTripItem();

                            String STATES =o.getString("BUSINESSTRIPSTATE");

                            myBusinesStripItem.userId = o.getInt("USERID");
                            myBusinesStripItem.UserName =o.getString("USERNAME");
                            myBusinesStripItem.UserPosition =o.getString("USERPOSITION");
                            myBusinesStripItem.UserGroup = o.getString("USERGROUP");
                            myBusinesStripItem.BusinessTripAddress = o.getString("BUSINESSTRIPADDRESS");
                            myBusinesStripItem.BusinessTripReasons = o.getString("BUSINESSTRIPREASONS");
                            myBusinesStripItem.BusinessTripDistanceType = o.getString("BUSINESSTRIPDISTANCETYPE");
                            myBusinesStripItem.TripMode = o.getString("TRIPMODE");
                            myBusinesStripItem.BusinessTripStartTime = o.getString("BUSINESSTRIPSTARTTIME");
                            // Built from separate month and day fields; e.g. "3" and "15" give
                            // "3月15日".
                            myBusinesStripItem.ListStartTime =o.getString("BUSINESSTRIPMONTH")+"月"+o.getString("BUSINESSTRIPDAY")+"日";
                            myBusinesStripItem.BusinessTripStartTimeWeekDay = o.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
                            myBusinesStripItem.BusinessTripStartTimeDay = o.getString("BUSINESSTRIPSTARTTIMEDAY");
                            myBusinesStripItem.ExpectEndTime = o.getString("EXPECTENDTIME");
                            myBusinesStripItem.ExpectEndTimeWeekDay = o.getString("EXPECTENDTIMEWEEKDAY");
                            myBusinesStripItem.ExpectEndTimeDay = o.getString("EXPECTENDTIMEDAY");
                            myBusinesStripItem.BusinessTripTime = o.getString("BUSINESSTRIPTIME");
                            myBusinesStripItem.SubmitInLat = o.getString("SUBMITINLAT");
                            myBusinesStripItem.SubmitInLng = o.getString("SUBMITINLNG");
                            myBusinesStripItem.SubmitCoordinate = o.getString("SUBMITCOORDINATE");
                            // Cut to minute precision by formatDateText.
                            myBusinesStripItem.ApplySubmitTime = formatDateText(o.getString("APPLYSUBMITTIME"));
                            myBusinesStripItem.approvalIDGroup = o.getString("APPROVALIDGROUP");
                            myBusinesStripItem.BusinessTripState=STATES;
                            myBusinesStripItem.BusinessTripTime = o.getString("BUSINESSTRIPTIME");
                            myBusinesStripItem.ID = o.getString("ID");
                            myBusinesStripItem.IsOver=o.getInt("ISOVER");
                            // The end time is read only for finished trips, so the field stays
                            // unset for the others.
                            if(o.getInt("ISOVER")==1){
                                myBusinesStripItem.BusinessTripEndTime = o.getString("BUSINESSTRIPENDTIME");
                            }

                            newDataArrays.add(myBusinesStripItem);

                        }

                    }

                    mDataArrays = newDataArrays;
                    isSuccess = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The type only travels inside the message bundle as "loadType".
        if (isSuccess) {
            Message m = listHandler.obtainMessage();
            m.what = 1;
            Bundle b = new Bundle();
            b.putInt("loadType", type);
            m.setData(b);
            m.sendToTarget();
        } else {
            listHandler.sendEmptyMessage(3);

        }
    }
    /**
     * 将时间字符串格式化为 yyyy-MM-dd HH:mm
     */
    public String formatDateText(String strTime) {
        // 注意：SimpleDateFormat构造函数的样式与strTime的样式必须相符
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Parsing with a ParsePosition stops at the first character the pattern does not cover, so
        // trailing seconds are dropped. If parsing fails, date is null and format throws, which
        // the loader's catch turns into message 3.
        Date date = formatter.parse(strTime,new ParsePosition(0));
        return formatter.format(date);
    }
    /**
     * 从服务器请求我的审批出差申请列表各状态数目
     */
    private void initMyBusinesStripCount() {
        // Same request flow as initMyBusinesStripAuditList with another handler path and form
        // field. It reads queryyear and querymonth when it runs, after the UI thread may have
        // applied the echoed month.
        HttpsURLConnection httpsConn;
        HttpURLConnection httpConn;
        final List<Integer> counts = new ArrayList<Integer>();
        boolean isSuccess = false;

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(AppBusinessTripAuditList.this)
                    + getResources()
                    .getString(R.string.server_mybusinesstrip_audit_list_count_handler)
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey()
                    +"&uid=" + CurrentUser.getUserId()
                    + "&qyear=" + queryyear
                    + "&qmonth=" + querymonth
            );
            if (ConfigHelper.getUseHttps(AppBusinessTripAuditList.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpConn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            } else {
                httpConn = (HttpURLConnection) url.openConnection();
            }

            // 设置URL请求头
            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            // 构造请求头
            StringBuilder reqBody = new StringBuilder();
            reqBody.append("--").append("+++++").append("\r\n");
            reqBody.append("Content-Disposition: form-data; name=\"")
                    .append("getBusinessTripAuditlistCount").append("\";").append("\r\n").append("\r\n");
            reqBody.append("IWantToGetBusinessTripAuditListCount");
            byte[] headerBytes = reqBody.toString().getBytes("UTF-8");
            byte[] footerBytes = ("\r\n--" + "+++++" + "--" + "\r\n").getBytes("UTF-8");

            httpConn.connect();

            OutputStream reqStream = null;
            try {
                reqStream = httpConn.getOutputStream();
                reqStream.write(headerBytes);
                reqStream.write(footerBytes);
                reqStream.flush();
            } finally {
                DownloadHelper.safeClose(reqStream);
            }

            final int status = httpConn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + httpConn.getHeaderFields());

            // 获取返回内容
            InputStream respStream = null;
            String repStr;
            try {
                respStream = httpConn.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
                byte[] bufBytes = new byte[1024];
                int readLen;
                while ((readLen = respStream.read(bufBytes)) > 0) {
                    buffer.write(bufBytes, 0, readLen);
                }
                repStr = buffer.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(respStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, repStr.substring(0, Math.min(256, repStr.length())));

            JSONObject result = new JSONObject(repStr);

            if (status == 200) {
                if (result.getBoolean("Result")) {
                    // The counts are added in the order pending, approved, rejected, finished,
                    // which is the index order handler message 2 reads.
                    int Pending=result.getInt("Pending");
                    int SuccessPend=result.getInt("SuccessPend");
                    int FailurePend=result.getInt("FailurePend");
                    int IsOver=result.getInt("IsOver");
                    counts.add(Pending);
                    counts.add(SuccessPend);
                    counts.add(FailurePend);
                    counts.add(IsOver);
                    isSuccess = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // On success the list goes to the handler as msg.obj with code 2. On any failure code 3
        // closes the dialog and shows the load-failed toast.
        if (isSuccess) {
            Message m = listHandler.obtainMessage();
            m.what = 2;
            m.obj = counts;
            m.sendToTarget();
        } else {
            listHandler.sendEmptyMessage(3);

        }
    }

}
