/*
 * Shows one outing application, fetched by the id in the "applicationId" intent extra, and lets
 * the user close it out with the current GPS fix. onCreate starts initMyOverSeasInfo on a pool
 * thread; it POSTs to the server, fills tOverSeasInfo, AuditList and the audit counters, then
 * posts to searchOverSeasListHandler, which fills the text views on the main thread and calls
 * initAuditList to build the approval timeline. The map and LocationClient start in initMap once
 * permissions allow, and MyLocationListenner keeps currentMyLocation and the address text current.
 * SubmitAppClick checks dateCompare, asks for confirmation, then builds a JSON request on a pool
 * thread and passes it to submitToServer. submitToServer reports through submitHandler, which
 * finishes the activity with RESULT_OK on success.
 */
package net.pelvonia.android.overseas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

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

public class AppOverseasApplySubmit extends Activity {
    private static final String TAG = "AppOverseasApplySubmit";
    // 获取当前GPS位置
    private LatLng currentMyLocation;
    private Button btnMapViewType;
    /**
     * Created and started only in initMap, so it stays null until location permissions are granted
     * on API 23 and later; onDestroy checks for null before stopping it.
     */
    private LocationClient mLocClient;
    /**
     * Registered with mLocClient in initMap; it writes currentMyLocation and mCurrentPosition for
     * the submit path to read.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    private ConnectivityManager sockMan;
    private String currentDate;
    /**
     * JSON text of the last close-out request, set by the submit worker just before submitToServer
     * runs; submitHandler puts it in a result intent when message 2 arrives.
     */
    private String overSeasParam;

    private TextView txtInvalidInfo;
    private TextView tv_Submit;
    private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyDate, tv_ApplyMessage
            , tv_ApplyReasons, tv_ApplyOverSeasAddress, tv_ApplyOverSeasSubsidies, tv_ApprovalName
            , tv_expectEndTime, tv_submitTime;
    /**
     * Taken from the "ID" field of each parsed record, so it holds the last record's id; it is
     * sent as "id" in the close-out JSON and is empty until a load succeeds.
     */
    private String overSeasId = "";
    /**
     * Holds the APPROVALIDGROUP value of the last parsed record; an empty value makes the approver
     * field show "无".
     */
    private String suserId = "";

    private BaiduMap mBaiduMap;
    private MapView mMapView;
    /**
     * Cleared by the first location callback, so the map recenters on the device only once and
     * later fixes leave the user's panning alone.
     */
    private boolean isFirstLoc = true;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * Shared by both handlers: message 0 shows it and messages 1 and 2 dismiss it. It is not
     * cancelable, so the user waits until a worker reports back.
     */
    private ProgressDialog pdg;
    /**
     * Read from the intent in onCreate and appended as the "id" query parameter of the info
     * request.
     */
    private String infoid;
    // 审核流程
    private LinearLayout ll_process;
    /**
     * Bound to the same R.id.ll_process view as ll_process, so showProcessClick shows or hides the
     * container that initAuditList fills.
     */
    private LinearLayout rl_ShowProcess;
    private ImageView img_Show;
    /**
     * Set from the server's AuditCount; initAuditList draws this many audit entries from
     * AuditList.
     */
    private int AuditCount = 0;  //审核数量
    private int IsAuditPass = 1;
    private int NeedAuditCount = 0;
    /**
     * Set from the server's NoAudit field; its ids, with every '|' removed, are resolved to names
     * for the "审批中" status badge.
     */
    private String NoAudit ="";
    /**
     * Filled only when the server reports AuditCount greater than zero; entries stay in the order
     * of the server's AuditList array.
     */
    private ArrayList<AuditListItem> AuditList;
    /**
     * Every parsed record is appended here, but the UI and the status badge read only index 0.
     */
    private ArrayList<OverSeasApplicationItem> tOverSeasInfo = new ArrayList<OverSeasApplicationItem>();
    private TextView mCurrentPosition;
    // 是否需要审批标记
    private boolean needApprove = false;
    // 坐标数组
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * Marker bitmap created with the activity; onDestroy recycles it.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);

    // 消息处理, 更新提交状态信息
    @SuppressLint("HandlerLeak")
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Checks the interrupt flag of the thread running the handler, which is the main
            // thread, not the worker that sent the message.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        pdg.show();
                        break;
                    case 1:
                        pdg.dismiss();
                        Toast.makeText(AppOverseasApplySubmit.this, msg.getData().getString("overseasInfo"),
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Intent intent = new Intent();
                        intent.putExtra("overseasParam", overSeasParam);
                        setResult(RESULT_OK, intent);
                        Toast.makeText(AppOverseasApplySubmit.this, msg.getData().getString("overseasInfo"),
                                Toast.LENGTH_LONG).show();
                        pdg.dismiss();
                        Intent intent2 = new Intent();
                        setResult(RESULT_OK, intent2);
                        AppOverseasApplySubmit.this.finish();
                        break;
                    default:
                        break;
                }
            }
            // Calls the base Handler after every message, including codes the switch ignores.
            super.handleMessage(msg);
        }
    };

    // 消息处理, 显示外出申请信息
    @SuppressLint("HandlerLeak")
    private Handler searchOverSeasListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        pdg.show();
                        break;
                    case 1:
                        // 检测是否允许模拟位置
                        if (txtInvalidInfo.getVisibility() == View.GONE
                                && ToolHelper.getCanMockPosition(getApplicationContext())) {
                            txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
                            txtInvalidInfo.setVisibility(View.VISIBLE);
                            tv_Submit.setVisibility(View.GONE);
                        }
                        // Uses only the first record; the loader posts code 1 only after the parse
                        // loop has run.
                        OverSeasApplicationItem info = tOverSeasInfo.get(0);
                        tv_ApplyName.setText(info.applyUserName);
                        tv_ApplyGroup.setText(info.applyGroupName);
                        tv_ApplyDate.setText(info.applyDate);
                        tv_ApplyReasons.setText(info.overSeasReasons);
                        tv_ApplyOverSeasAddress.setText(info.overSeasAddress);
                        tv_ApplyOverSeasSubsidies.setText(info.overSeasSubsidies);
                        // Every '|' is removed from suserId before it goes to getUserName; an
                        // empty suserId shows "无" without touching the database.
                        tv_ApprovalName.setText(suserId.equals("") ? "无" : getUserName(suserId.replace("|", "")));
                        tv_expectEndTime.setText(info.overSeasExpectEndTime);
                        tv_submitTime.setText(info.applyDate);
                        // Compares the applicant's name with CurrentUser's real name, so the line
                        // reads "你提交了申请。" for one's own application and "<name>提交了申请。" otherwise.
                        tv_ApplyMessage.setText(info.applyUserName.equals(CurrentUser.getUserRealName())
                                ? "你提交了申请。" : info.applyUserName + "提交了申请。");
                        // The timeline is built here, on the main thread, after the audit fields
                        // are filled, because initAuditList reads AuditCount, AuditList, NoAudit
                        // and tOverSeasInfo and adds views to ll_process.
                        initAuditList();
                        pdg.dismiss();
                        break;
                    case 2:
                        pdg.dismiss();
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_apply_submit);
        // A spinner that cannot be dismissed by the user; both handlers use it, so it is built
        // before any worker thread starts.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载数据，请稍候...");
        pdg.setCancelable(false);
        // Kept for submitToServer, which checks the active network before each close-out request.
        sockMan = (ConnectivityManager) AppOverseasApplySubmit.this.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_ApplyDate = (TextView) findViewById(R.id.tv_ApplyDate);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);
        tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies);
        tv_ApprovalName = (TextView) findViewById(R.id.tv_ApprovalName);
        // 定位信息
        mCurrentPosition = (TextView) findViewById(R.id.tv_gpsPosition);
        tv_expectEndTime=(TextView) findViewById(R.id.tv_expectEndTime);
        AuditList = new ArrayList<AuditListItem>();
        // 初始化流程信息
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);


        infoid = this.getIntent().getStringExtra("applicationId");
        // The network call runs on MainActivity's shared pool because blocking I/O is not allowed
        // on the main thread; results come back through searchOverSeasListHandler.
        if (!infoid.isEmpty()) {
            MainActivity.cachedThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    initMyOverSeasInfo();
                }
            });
        }
        // 返回按钮
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports RESULT_CANCELED so the caller can tell a back press from a successful
                // close-out, which reports RESULT_OK.
                setResult(RESULT_CANCELED);
                AppOverseasApplySubmit.this.finish();
            }

        });
        // 获取当前日期
        currentDate = ToolHelper.getCurrentDate();
        btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
        /**
         * 当前位置模式：普通，跟随
         */
        mCurrentMode = LocationMode.NORMAL;
        btnMapViewType.setText("普通");
        // Switches between NORMAL and FOLLOWING on each press and pushes a new
        // MyLocationConfiguration to the map, so the button label always names the mode in force.
        OnClickListener btnDefaultClickListener = new OnClickListener() {
            public void onClick(View v) {
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("跟随");
                        mCurrentMode = LocationMode.FOLLOWING;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;
                    case FOLLOWING:
                        btnMapViewType.setText("普通");
                        mCurrentMode = LocationMode.NORMAL;
                        mBaiduMap
                                .setMyLocationConfigeration(new MyLocationConfiguration(
                                        mCurrentMode, true, null));
                        break;

                    default:
                        break;
                }
            }
        };
        btnMapViewType.setOnClickListener(btnDefaultClickListener);
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        // 检查是否为关联的移动设备
        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // When the device id stored for the user differs from the id ConfigHelper reads for this
        // phone, a warning appears and the submit button is hidden, so close-out is only offered
        // on the registered device.
        if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(AppOverseasApplySubmit.this))) {
            txtInvalidInfo.setVisibility(View.VISIBLE);
            tv_Submit.setVisibility(View.GONE);
        }

        // mMapView is bound here even when initMap is deferred, because onPause, onResume and
        // onDestroy call it unconditionally; initMap later binds the same view again.
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // android6.0 权限管理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showContacts();
        } else {
            initMap();
        }

    }

    // android6.0 权限管理
    @TargetApi(Build.VERSION_CODES.M)
    private void showContacts() {
        if (getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, 1001);
        } else {
            initMap();
        }
    }

    /**
     * 获取地图并初始化地图
     */
    private void initMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);
        // 公司位置
        LatLng point = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(update);
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setOverlookingGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        // The location layer must be on for setMyLocationData in the listener to draw the position
        // dot.
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap
                .setMyLocationConfigeration(new MyLocationConfiguration(
                        LocationMode.NORMAL, true, null));
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        // The address-related options are needed because the listener copies getAddrStr into
        // mCurrentPosition, and that text is sent as "overseascoordinate".
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setProdName(getString(net.pelvonia.switchbutton.R.string.app_name)); // 设置产品线名称
        option.setAddrType("all");
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setNeedDeviceDirect(false);// 不需要手机机头的方向
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    // android6.0 权限管理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            boolean result = grantResults.length > 0;
            for (int oneResult : grantResults) {
                if (oneResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
            if (result) {
                initMap();
            } else {
                Toast.makeText(getApplicationContext(),"对应的权限被阻止，无法打卡，请打开权限后重试~",Toast.LENGTH_LONG).show();
            }
        }
    }

    /***
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Each callback feeds the fix, with direction 0, to the map's location layer whatever
            // its type; only type 161 also updates the stored position and the address text.
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(0)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Only the first callback recenters and zooms the map to 18; after that the camera
            // moves only in FOLLOWING mode or by user gestures.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
                MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(18);
                mBaiduMap.animateMapStatus(update);
            }
            // 定位成功时获取当前位置
            if (location.getLocType() == 161) {
                currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
            // 判断是否在可接受签到范围内
            boolean isInRange = false;
            if (currentMyLocation != null && currentMyLocation.latitude != 0d
                    && currentMyLocation.longitude != 0d) {
                for (LatLng point : mPtArray) {
                    if (SpatialRelationUtil.isCircleContainsPoint(point,
                            CurrentUser.getUserSignInRadius(),
                            currentMyLocation)) {
                        isInRange = true;
                        break;
                    }
                }
            }
            // 更新当前位置信息
            if (location.getLocType() == 161) {
                mCurrentPosition.setText(location.getAddrStr());
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Runs on a pool thread. It POSTs a one-field multipart form to the info handler with the
     * access key and infoid in the query, then parses the JSON reply into the counters, the record
     * list and the audit list. Any exception leaves isOk false and posts code 2, which only
     * dismisses the dialog. On success it posts code 0 and then code 1, in that order.
     */
    private void initMyOverSeasInfo() {
        Boolean isOk = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(AppOverseasApplySubmit.this)
                    + getResources().getString(
                    R.string.server_overseas_info_handler)
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&id=" + infoid);
            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(AppOverseasApplySubmit.this)) {
                /*
                 * use ssl
                 */
                if (!Boolean
                        .parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean
                        .parseBoolean(getString(R.string.server_real_https))) {
                    ((HttpsURLConnection) conn)
                            .setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // use post method and get ready for http multipart
            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // This boundary must match the one in the Content-Type header and in both body pieces,
            // or the server cannot split the form.
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            // create request body of http multipart
            StringBuilder requestBodySb = new StringBuilder();
            // The body is "--+++++", CRLF, the Content-Disposition line for field
            // "getOverSeasInfo", a blank line, then the fixed value; requestBodyEnd then adds
            // CRLF, "--+++++--" and CRLF.
            requestBodySb.append("--").append(boundary).append("\r\n");
            requestBodySb
                    .append("Content-Disposition: form-data; name=\"")
                    .append("getOverSeasInfo").append("\";")
                    .append("\r\n");
            requestBodySb.append("\r\n");
            requestBodySb.append("IWantToGetOverSeasInfo");
            byte[] requestBodyBegin = requestBodySb.toString().getBytes(
                    "UTF-8");
            byte[] requestBodyEnd = ("\r\n--" + boundary + "--\r\n")
                    .getBytes("UTF-8");
            // send output
            conn.connect();
            OutputStream out = null;
            InputStream in = null;
            int responseCode;
            String serverResponse;
            try {
                out = conn.getOutputStream();
                out.write(requestBodyBegin);
                out.write(requestBodyEnd);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            // Read only after the output stream is closed, because getResponseCode waits for the
            // request to finish.
            responseCode = conn.getResponseCode();
            Log.d("AppOverseasApplySubmit", "response code: " + responseCode);
            Log.d("AppOverseasApplySubmit",
                    "response headers: " + conn.getHeaderFields());
            try {
                in = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes and grows as data arrives.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] data = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = in.read(data)) > 0) {
                    baos.write(data, 0, bytesRead);
                }
                serverResponse = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d("AppOverseasApplySubmit", "got response from server");
            // Logs at most the first 256 characters, so a long reply does not flood the log.
            Log.d("AppOverseasApplySubmit",
                    serverResponse.substring(0,
                            Math.min(256, serverResponse.length())));
            // parse result
            JSONObject jsonResult = new JSONObject(serverResponse);
            // Both an HTTP 200 and a JSON "Result" of true are required; otherwise the counters
            // stay at their defaults and code 2 is sent.
            if (responseCode == 200 && jsonResult.getBoolean("Result")) {
                IsAuditPass = jsonResult.getInt("IsAuditPass");
                AuditCount = jsonResult.getInt("AuditCount");
                NeedAuditCount = jsonResult.getInt("NeedAuditCount");
                NoAudit = jsonResult.getString("NoAudit");
                //建立JSONArray对象并传入值
                JSONArray jsonArray = new JSONArray(jsonResult.getString("MyOverSeasInfo"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    //建立JSONObject对象并从JSONArray中得到值
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    //create temp object
                    OverSeasApplicationItem tempObject = new OverSeasApplicationItem();
                    tempObject.applyUserName = jsonObject.getString("APPLYUSERNAME");
                    tempObject.applyGroupName = jsonObject.getString("APPLYGROUPNAME");
                    tempObject.applyDate = jsonObject.getString("OVERSEASSTARTTIME");
                    tempObject.overSeasReasons = jsonObject.getString("OVERSEASREASONS");
                    tempObject.overSeasAddress = jsonObject.getString("OVERSEASADDRESS");
                    tempObject.overSeasSubsidies = jsonObject.getString("OVERSEASSUBSIDIES");
                    tempObject.overSeasState = jsonObject.getString("OVERSEASSTATE");
                    tempObject.overSeasExpectEndTime = jsonObject.getString("OVERSEASEXPECTENDTIME");
                    tempObject.overRefuseReason= (jsonObject.getString("OVERSEASREASONS").equals(""))?"无理由":(jsonObject.getString("OVERSEASREASONS"));
                    // suserId and overSeasId are overwritten on every pass, so with several
                    // records they hold the last record's values while the screen shows record 0.
                    suserId = jsonObject.getString("APPROVALIDGROUP");
                    overSeasId = jsonObject.getString("ID").toString();
                    tOverSeasInfo.add(tempObject);
                }
                // AuditList is read only when AuditCount is positive, so a reply with AuditCount 0
                // may omit the AuditList field.
                if (AuditCount > 0) {
                    JSONArray mAuditList = new JSONArray(jsonResult.getString("AuditList"));
                    for (int j = 0; j < mAuditList.length(); j++) {
                        JSONObject jsonObject1 = mAuditList.getJSONObject(j);
                        AuditListItem auditTempObject = new AuditListItem();
                        auditTempObject.ApprovalID = jsonObject1.getInt("APPROVALID");
                        auditTempObject.ApprovalName = jsonObject1.getString("APPROVALNAME");
                        auditTempObject.ApprovalTime = jsonObject1.getString("APPROVALTIME");
                        auditTempObject.IsPass = jsonObject1.getInt("ISPASS");
                        auditTempObject.Opinion = jsonObject1.getString("OPINION");
                        AuditList.add(auditTempObject);
                    }
                    /***
                     * AuditCount 审核数量
                     * AuditList 已审核数据
                     */
                }

                isOk = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        if (!isOk) {
            searchOverSeasListHandler.sendEmptyMessage(2);
            return;
        }
        // Both messages go to the main looper in order, so the dialog is shown before the views
        // are filled and dismissed by code 1.
        searchOverSeasListHandler.sendEmptyMessage(0);
        Message msg = searchOverSeasListHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    @Override
    protected void onPause() {
        // MapView must be told about the activity's pause and resume so the SDK can stop and
        // restart its rendering.
        mMapView.onPause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Tears down in order: stop polling so no callback touches a destroyed map, turn off the
        // location layer, destroy and drop the MapView, recycle the marker bitmap, and dismiss the
        // dialog so the window is not leaked.
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        bdA.recycle();
        if (pdg != null) {
            pdg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called from a pool thread, so its blocking I/O stays off the main thread; the parameter
     * hides the overSeasParam field. Every path sends one message to submitHandler: code 1 with a
     * failure text, or code 2 with "提交成功".
     */
    public void submitToServer(String overSeasParam) {
        Message msg = submitHandler.obtainMessage();
        Bundle data = new Bundle();
        // check if network is available
        NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
        // With no active network, the request is not attempted and the user sees "网络连接不可用".
        if (networkInfo == null) {
            msg.what = 1;
            data.putString("overseasInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }
        String connectWay = networkInfo.getTypeName();
        // Only connected networks whose lower-cased type name is "wifi", "mobile" or "cellular"
        // are used; for example "WIFI" passes, while "ETHERNET" goes to the final else and reports
        // the network as unavailable.
        if (networkInfo.isConnected()
                && (connectWay.toLowerCase().equals("wifi")
                || connectWay.toLowerCase().equals("mobile") || connectWay
                .toLowerCase().equals("cellular"))) {
            Boolean isOk = false;

            try {
                URL url = new URL(ConfigHelper.getServerWebRoot(AppOverseasApplySubmit.this)
                        + getResources().getString(
                        R.string.server_overseas_apply_submit_handler)
                        + "?key="
                        + ConfigHelper.getAppClientAccessServerKey());
                HttpURLConnection conn;
                if (ConfigHelper.getUseHttps(AppOverseasApplySubmit.this)) {
                    /*
                     * use ssl
                     */
                    if (!Boolean
                            .parseBoolean(getString(R.string.server_real_https))) {
                        ToolHelper.trustAllHosts();
                    }
                    conn = (HttpsURLConnection) url.openConnection();
                    if (!Boolean
                            .parseBoolean(getString(R.string.server_real_https))) {
                        ((HttpsURLConnection) conn)
                                .setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                    }

                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // use post method and get ready for http multipart
                conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
                conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                String boundary = "+++++";
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                // create request body of http multipart
                StringBuilder requestBodySb = new StringBuilder();
                requestBodySb.append("--").append(boundary).append("\r\n");
                requestBodySb
                        .append("Content-Disposition: form-data; name=\"")
                        .append("overSeasParam").append("\";").append("\r\n");
                requestBodySb.append("\r\n");
                // The JSON goes in as the value of form field "overSeasParam"; the CRLF written
                // here plus the one at the start of requestBodyEnd put two line breaks between the
                // value and the closing boundary.
                requestBodySb.append(overSeasParam).append("\r\n");
                byte[] requestBodyBegin = requestBodySb.toString().getBytes(
                        "UTF-8");
                byte[] requestBodyEnd = ("\r\n--" + boundary + "--\r\n")
                        .getBytes("UTF-8");
                // send output
                conn.connect();
                OutputStream out = null;
                InputStream in = null;
                int responseCode;
                String serverResponse;
                try {
                    out = conn.getOutputStream();
                    out.write(requestBodyBegin);
                    out.write(requestBodyEnd);
                    out.flush();
                } finally {
                    DownloadHelper.safeClose(out);
                }
                responseCode = conn.getResponseCode();
                Log.d("AppOverseasApplySubmit", "response code: " + responseCode);
                Log.d("AppOverseasApplySubmit",
                        "response headers: " + conn.getHeaderFields());
                try {
                    in = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(
                            Math.max(1024, conn.getContentLength()));
                    byte[] data1 = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = in.read(data1)) > 0) {
                        baos.write(data1, 0, bytesRead);
                    }
                    serverResponse = baos.toString("UTF-8");
                } finally {
                    DownloadHelper.safeClose(in);
                }
                Log.d("AppOverseasApplySubmit", "got response from server");
                Log.d("AppOverseasApplySubmit",
                        serverResponse.substring(0,
                                Math.min(256, serverResponse.length())));
                // parse result
                JSONObject jsonResult = new JSONObject(serverResponse);
                // Success needs both a 200 status and "Result" true; a non-JSON body throws and
                // ends as a failure.
                if (responseCode == 200 && jsonResult.getBoolean("Result")) {
                    isOk = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // The message code chooses what submitHandler does: 1 keeps the screen open with an
            // error toast, 2 finishes with RESULT_OK.
            if (!isOk) {
                msg.what = 1;
                data.putString("overseasInfo", "提交失败，请重试");
            } else {
                msg.what = 2;
                data.putString("overseasInfo", "提交成功");
            }
            msg.setData(data);
            msg.sendToTarget();
            return;
        } else {
            msg.what = 1;
            data.putString("overseasInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }
    }

    @SuppressLint("HandlerLeak")
    public void SubmitAppClick(View v) {
        if(!dateCompare())
        {
            Toast.makeText(AppOverseasApplySubmit.this, "完结时间必须大于外出开始时间!", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(AppOverseasApplySubmit.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("是否确定完结该次外出？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

            @Override
            @SuppressLint("HandlerLeak")
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.cachedThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog is shown before any check, so the null-location failure below
                        // also needs a code-1 message to dismiss it.
                        submitHandler.sendEmptyMessage(0);
                        try {
                            JSONObject jsonOverSeas = new JSONObject();
                            jsonOverSeas.put("id", overSeasId);
                            // A missing fix throws with a user-readable text; the catch forwards
                            // ex.getMessage() through code 1, so the user sees "正在定位，请稍后再试".
                            if (currentMyLocation == null) {
                                throw new Exception("正在定位，请稍后再试");
                            }
                            jsonOverSeas.put("overseasinlat",
                                    String.valueOf(currentMyLocation.latitude)
                                            .toString());
                            jsonOverSeas.put("overseasinlng",
                                    String.valueOf(currentMyLocation.longitude)
                                            .toString());
                            // The server gets the address text last written by the location
                            // listener, and the start time exactly as shown in tv_ApplyDate.
                            jsonOverSeas.put("overseascoordinate",
                                    mCurrentPosition.getText().toString());
                            jsonOverSeas.put("overseastartstime",
                                    tv_ApplyDate.getText().toString());
                            // Stored before the call so submitHandler can return the same JSON in
                            // the result intent when the close-out succeeds.
                            overSeasParam = jsonOverSeas.toString();
                            submitToServer(jsonOverSeas.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Message msg = submitHandler.obtainMessage();
                            Bundle data = new Bundle();
                            msg.what = 1;
                            data.putString("overseasInfo", ex.getMessage());
                            msg.setData(data);
                            msg.sendToTarget();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    // 根据用户ID得到名字
    private String getUserName(String ApplyIds) {
        ArrayList<ColleagueInfo> colleagueInfos = DBManager
                .getInstance(AppOverseasApplySubmit.this).queryColleagueByUserIds(ApplyIds);
        String UserNames = "";
        for (ColleagueInfo item : colleagueInfos) {
            UserNames = UserNames + item.realName + "、";
        }
        if (UserNames.length() > 0)
            UserNames = UserNames.substring(0, UserNames.length()-1);
        return UserNames;
    }
    /**
     * Returns true only when the current time, cut to the minute, is strictly later than the start
     * time shown in tv_ApplyDate, read with the "yyyy-MM-dd HH:mm" pattern. An empty start text
     * returns false.
     */
    private boolean dateCompare() {
        String mApplyDate=tv_ApplyDate.getText().toString();
        if(mApplyDate==null|| mApplyDate.equals("")){

            return  false;
        }else{
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm");
            // Formatting now and parsing it back drops seconds and milliseconds, so both sides are
            // compared at minute precision; a start time equal to the current minute gives a
            // difference of 0 and returns false.
            String dateString = formatter.format(Calendar.getInstance()
                    .getTime());
            Date DateNow = null;
            Date DateStart = null;
            try {
                DateNow = formatter.parse(dateString);
                DateStart = formatter.parse(mApplyDate);
            } catch (Exception e) {

            }
            long time = DateNow.getTime() - DateStart.getTime();
            if (time > 0) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Re-renders a date string with the chosen pattern: type 0 keeps only the date, type 1 the
     * date and minutes. Parsing from position 0 stops at the end of the pattern, so trailing
     * seconds such as ":45" are ignored and dropped from the output.
     */
    public String formatDateText(String strDate,int type) {  //type 0 yyyy-MM-dd  1 yyyy-MM-dd HH:mm
        String dateformat="";
        switch (type){
            case 0:
                dateformat="yyyy-MM-dd";
                break;
            case 1:
                dateformat="yyyy-MM-dd HH:mm";
                break;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(dateformat);
        ParsePosition pos = new ParsePosition(0);
        Date dateTime = formatter.parse(strDate, pos);
        return formatter.format(dateTime);
    }
    /**
     * Each click flips the timeline container between GONE and VISIBLE and swaps the arrow icon to
     * match: up while shown, down while hidden.
     */
    public void showProcessClick(View v){
        if ( rl_ShowProcess.getVisibility()==View.GONE){
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        }else{
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }
    // 初始化审核流程信息
    private void initAuditList() {
        RelativeLayout rl = null;
        float height = 0.5f;
        // Separators are plain TextViews 0.5 dp high, converted to pixels by ToolHelper.dp2px,
        // with a grey background.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToolHelper.dp2px(AppOverseasApplySubmit.this, height));
        // lp1 is shared by every separator; its 35 dp left margin indents them past the icon
        // column.
        lp1.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 35), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
        TextView tv9 = new TextView(AppOverseasApplySubmit.this);
        tv9.setId(1111);
        tv9.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(tv9, lp1);
        if (AuditCount > 0) {
            for (int i = 0; i < AuditCount; i++) {
                // 审核结果行：时间与审核人
                RelativeLayout rlAudit = new RelativeLayout(AppOverseasApplySubmit.this);
                rlAudit.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams lpAudit = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                AuditListItem item = AuditList.get(i);
                ImageView imgTime = new ImageView(AppOverseasApplySubmit.this);
                imgTime.setId(i);
                RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(AppOverseasApplySubmit.this, 30));
                lpImg.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                imgTime.setLayoutParams(lpImg);
                imgTime.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlAudit.addView(imgTime);
                TextView tvTime = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams lpTime = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpTime.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 30), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                // Ids are derived from the index: for i = 2 the time text gets 20, the result text
                // 200 and the first separator 2000, and the opinion row uses 22, 202, 220, 2002
                // and 2020.
                int timeId = i * 10;
                tvTime.setId(timeId);
                // ApprovalTime is shown through formatDateText type 1, so only date, hour and
                // minute appear.
                tvTime.setText(formatDateText(item.ApprovalTime, 1));
                tvTime.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5));
                tvTime.setTextColor(Color.parseColor("#999999"));
                rlAudit.addView(tvTime, lpTime);
                TextView tvResult = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams lpResult = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpResult.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // IsPass 0 reads as "审批通过" in the punctual color; any other value reads as "驳回" in
                // the leave-early color.
                tvResult.setText(item.ApprovalName + (item.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                int resultId = i * 100;
                tvResult.setId(resultId);
                tvResult.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5));
                if (item.IsPass == 0) {
                    tvResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                } else {
                    tvResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                }
                rlAudit.addView(tvResult, lpResult);
                ll_process.addView(rlAudit, lpAudit);
                TextView tvLine = new TextView(AppOverseasApplySubmit.this);
                // Sets the same margins again on the shared lp1, so every separator keeps the 35
                // dp indent.
                lp1.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 35), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                int lineId = i * 1000;
                tvLine.setId(lineId);
                tvLine.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tvLine, lp1);
                // 审核意见行
                RelativeLayout rlOpinion = new RelativeLayout(AppOverseasApplySubmit.this);
                rlOpinion.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams lpOpinion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpOpinion.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView imgTime2 = new ImageView(AppOverseasApplySubmit.this);
                imgTime2.setId(timeId + i);
                // The opinion row's clock icon reuses lpImg, so both icons in an entry have the
                // same size and margins.
                imgTime2.setLayoutParams(lpImg);
                imgTime2.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlOpinion.addView(imgTime2);
                ImageView imgUser = new ImageView(AppOverseasApplySubmit.this);
                imgUser.setId(resultId + i);
                RelativeLayout.LayoutParams lpUser = new RelativeLayout.LayoutParams(ToolHelper.dp2px(AppOverseasApplySubmit.this, 20), ToolHelper.dp2px(AppOverseasApplySubmit.this, 20));
                lpUser.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 35), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                lpUser.addRule(RelativeLayout.CENTER_VERTICAL);
                imgUser.setLayoutParams(lpUser);
                imgUser.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rlOpinion.addView(imgUser);
                TextView tvOpinionLabel = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams lpOpinionLabel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The label sits 58 dp in, after the 35 dp user icon margin and the 20 dp icon;
                // the opinion text starts at 100 dp to leave room for "意见：".
                lpOpinionLabel.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 58), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                lpOpinionLabel.addRule(RelativeLayout.CENTER_VERTICAL);
                tvOpinionLabel.setId(resultId + timeId);
                tvOpinionLabel.setText("意见：");
                tvOpinionLabel.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2));
                tvOpinionLabel.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                rlOpinion.addView(tvOpinionLabel, lpOpinionLabel);
                TextView tvOpinion = new TextView(AppOverseasApplySubmit.this);
                RelativeLayout.LayoutParams lpOpinionText = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpOpinionText.setMargins(ToolHelper.dp2px(AppOverseasApplySubmit.this, 100), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0), ToolHelper.dp2px(AppOverseasApplySubmit.this, 0));
                lpOpinionText.addRule(RelativeLayout.CENTER_VERTICAL);
                tvOpinion.setId(lineId + i);
                tvOpinion.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2));
                tvOpinion.setText(item.Opinion);
                tvOpinion.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                rlOpinion.addView(tvOpinion, lpOpinionText);
                ll_process.addView(rlOpinion, lpOpinion);
                TextView tvLine2 = new TextView(AppOverseasApplySubmit.this);
                tvLine2.setId(lineId + timeId);
                tvLine2.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tvLine2, lp1);
            }
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The badge follows only the first record's state; the four strings below are matched
        // exactly, and any other state adds no badge.
        String overSeasStateSts = tOverSeasInfo.get(0).overSeasState;
        rl = new RelativeLayout(AppOverseasApplySubmit.this);
        rl.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2), ToolHelper.dp2px(AppOverseasApplySubmit.this, 2));
        TextView tvi = new TextView(AppOverseasApplySubmit.this);
        tvi.setPadding(ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5), ToolHelper.dp2px(AppOverseasApplySubmit.this, 5));
        tvi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(AppOverseasApplySubmit.this, 30));
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvi.setId(1100);
        if (overSeasStateSts.equals("审批中")) {
            // The ternary wraps only the name lookup and the suffix, so an empty NoAudit shows
            // just "无", while a non-empty one shows the names followed by "还未进行审批。".
            tvi.setText(NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", "")) + "还未进行审批。");
            tvi.setTextColor(Color.parseColor("#ffffff"));
            tvi.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            rl.addView(tvi, lp2);
            ll_process.addView(rl, lp);
        } else if (overSeasStateSts.equals("审批通过")) {
            tvi.setText("该申请已通过审批。");
            tvi.setTextColor(Color.parseColor("#ffffff"));
            tvi.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            rl.addView(tvi, lp2);
            ll_process.addView(rl, lp);
        } else if (overSeasStateSts.equals("审批不通过")) {
            tvi.setText("该申请已被驳回。");
            tvi.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
            tvi.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            rl.addView(tvi, lp2);
            ll_process.addView(rl, lp);
        } else if (overSeasStateSts.equals("已完结")) {
            tvi.setText("该外出申请已完结。");
            tvi.setTextColor(Color.parseColor("#ffffff"));
            tvi.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            rl.addView(tvi, lp2);
            ll_process.addView(rl, lp);
        }
    }
}
