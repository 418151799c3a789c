/*
 * Runs an attendance screen that shows the user's live position on a Baidu map, draws circles
 * around server-defined valid points, and submits clock-in and clock-out punches. On start, a pool
 * thread downloads the work places, valid points, clock rules, today's records and the server
 * time; the place spinner then drives renderOverlay, which keeps only the chosen place's points
 * and rules. Location fixes arrive every second and enable the button only inside a circle. signIn
 * then picks the punch index (1 to 4) from the record count, the rule times and the off-duty flag,
 * and signInFirstTime through signInFourthTime post JSON through signInToServer. Worker threads
 * report back by message code through three Handlers, and users whose name starts with admin can
 * delete points by tapping markers.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.attendance.AppAttendanceList;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.domain.WorkSignInPlaceRules;
import net.pelvonia.android.domain.WorkSignInRecordData;
import net.pelvonia.android.domain.WorkSignInValidPoint;
import net.pelvonia.android.menus.WorkSignInTopRightMenu;
import net.pelvonia.android.services.RemindService;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one sign-in session; onPause finishes it whenever closeMe is true, so leaving the
 * screen normally ends it instead of keeping it in the back stack.
 */
public class UserSignInNew extends Activity {

    private final String TAG = "UserSignIn";

    /**
     * Stays null until initMap runs, which on API 23 and above waits for all five permissions;
     * onPause, onResume, onDestroy and the location listener test it for null, and onDestroy sets
     * it back to null so later fixes return early.
     */
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * One non-cancelable spinner dialog shared by the sign-in flow and the download and marker
     * flows; each path shows it through a handler message and dismisses it in every result case.
     */
    private ProgressDialog mainPd;
    private TextView mCurrentState;
    private TextView mCurrentPosition;
    private TextView mCurrentServerTime;
    private TextView txtTitle;
    /**
     * Its visibility also works as a lock: while it is VISIBLE, location fixes never enable the
     * sign-in button. It is shown for a device id mismatch, an off-duty day, or an allowed
     * mock-location setting.
     */
    private TextView txtInvalidInfo;
    private TextView txtRecord1;
    private TextView txtRecord2;
    private TextView txtRecord3;
    private TextView txtRecord4;
    private EditText txtRemark;
    private Spinner mySpinner;
    /**
     * Null until the spinner selects an entry after the download; getRecordObject,
     * currentServerTime and renderOverlay dereference it without checking.
     */
    private WorkSignInPlace currentSelectedWorkPlace;
    /**
     * Latest location fix, used for punch coordinates and for new valid points; a zero latitude or
     * longitude counts as no fix in addCurrentPoint and in the range check.
     */
    private LatLng currentMyLocation;
    private Button mBtnSignIn;
    private ConnectivityManager sockMan;
    private Vibrator myVibrator;

    /**
     * Server clock in milliseconds, parsed once from the download reply and then advanced locally
     * by 1000 on each one-second tick of showServerTimeHandler; every punch time is derived from
     * it, never from the device clock.
     */
    private long currentServerMiliSecond;

    /**
     * Id generated by addMarker and read again by processHandler case 5 to build the local copy,
     * so the id sent to the server and the one kept in memory match.
     */
    private String currentAddPointId;
    private String currentDate;
    /**
     * Holds the sign-in or sign-out label chosen by renderSignButtonState and is spliced into the
     * in-range and out-of-range status texts; it stays empty until the first location fix.
     */
    private String currentButtonState; // 按钮模式
    /**
     * Taken from download tag 5 and sent as isOffDutyDay; it exempts lateness, fills slots 2 to 4
     * at once in signInSecondTime and changes the overtime reference in signInFourthTime.
     */
    private boolean isWeekend;
    /**
     * Set by signInFourthTime before submitting, then read by signInHandler case 2 to choose the
     * off-work sound over the thanks sound; nothing in this class clears it again.
     */
    private boolean isOffWork = false;
    /**
     * When true, onPause finishes the activity. It is cleared before the permission request and
     * the add and delete point dialogs so those pauses keep the screen alive, and set back by the
     * permission result and viewMyAttendence.
     */
    private boolean closeMe = true;
    /**
     * Lets only the first location fix recenter and zoom the map, so later fixes don't fight the
     * user's panning.
     */
    private boolean isFirstLoc = true;
    /**
     * Number of punches per day for this user: 2 when assigned to outside work, else 4. It is
     * recomputed after the download because tag 7 updates that flag.
     */
    private int currentSignTimes;
    /**
     * Marker tapped last by an admin; deleteMarker reads the point id from its extra info and
     * processHandler case 4 uses it to drop the point locally.
     */
    private Marker selectedMarker;
    /**
     * Centers of the selected place's valid points, rebuilt by renderOverlay. The location
     * listener tests the user's position against these, and they are filled even when the map
     * isn't ready.
     */
    private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    /**
     * Spinner labels kept index-parallel to mWorkSignInPlaceData, so a spinner position selects
     * the matching place object.
     */
    private ArrayList<String> lstWorkPlace = new ArrayList<String>();
    private ArrayList<WorkSignInPlace> mWorkSignInPlaceData = new ArrayList<WorkSignInPlace>();
    private ArrayList<WorkSignInPlaceRules> mWorkSignInRulesData = new ArrayList<WorkSignInPlaceRules>();
    /**
     * Rules of the selected place only, sorted by clockInIndex; currentServerTime searches this
     * list for the time of a punch index.
     */
    private ArrayList<WorkSignInPlaceRules> mCurrentSelectedWorkSignInPlaceRulesData = new ArrayList<WorkSignInPlaceRules>();
    /**
     * Today's punches; filled by the download and appended on the main thread after each
     * successful submission. Its size and the indices present decide which punch signIn records
     * next.
     */
    private ArrayList<WorkSignInRecordData> mWorkSignInRecordData = new ArrayList<WorkSignInRecordData>();
    /**
     * Every downloaded valid point for all places; renderOverlay filters it by the selected place
     * id, and the add and delete flows update it.
     */
    private ArrayList<WorkSignInValidPoint> mWorkSignInValidPointData = new ArrayList<WorkSignInValidPoint>();
    public MyLocationListenner myListener = new MyLocationListenner();
    private LocationClient mLocClient;
    /**
     * Map follow mode toggled by btnMapViewType between NORMAL and FOLLOWING;
     * moveToSelectedWorkPlace resets it to NORMAL.
     */
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private Button btnMapViewType;
    /**
     * Marker icon shared by all valid-point markers and recycled in onDestroy.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_sign_in);

        currentButtonState = "";
        // Device date for now; downloadWorkSignInData replaces it with the server's date part, so
        // punch times are built on the server day.
        currentDate = ToolHelper.getCurrentDate();
        isWeekend = false;
        // Provisional value from the stored flag; the download reply can change the flag, and
        // currentSignTimes is recomputed from it there.
        currentSignTimes = CurrentUser.getIsAssignOutWork() ? 2 : 4;
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        myVibrator = (Vibrator) getApplicationContext().getSystemService(getApplicationContext().VIBRATOR_SERVICE);

        // Keeps the soft keyboard hidden on entry and pans the window instead of resizing it when
        // the remark field opens it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainPd = new ProgressDialog(UserSignInNew.this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在加载数据，请稍候...");
        mainPd.setCancelable(false);

        mBtnSignIn = (Button) findViewById(R.id.btn_ok);
        mBtnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });
        // Stays disabled until a location fix inside a valid circle arrives and txtInvalidInfo is
        // hidden.
        mBtnSignIn.setEnabled(false);

        // 地图状态
        btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
        mCurrentMode = LocationMode.NORMAL;
        btnMapViewType.setText("普通");
        // Cycles the location layer between NORMAL and FOLLOWING and updates the button label; any
        // other mode falls to default and changes nothing.
        btnMapViewType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (mCurrentMode) {
                    case NORMAL:
                        btnMapViewType.setText("跟随");
                        mCurrentMode = LocationMode.FOLLOWING;
                        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                                mCurrentMode, true, null));
                        break;
                    case FOLLOWING:
                        btnMapViewType.setText("普通");
                        mCurrentMode = LocationMode.NORMAL;
                        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                                mCurrentMode, true, null));
                        break;
                    default:
                        break;
                }
            }
        });

        txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
        // Compares the device id stored for the user with this device's id; on a mismatch the
        // warning becomes visible and, through the listener's visibility check, keeps the button
        // disabled.
        if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(UserSignInNew.this))) {
            txtInvalidInfo.setVisibility(View.VISIBLE);
            mBtnSignIn.setEnabled(false);
        }

        mySpinner = (Spinner) findViewById(R.id.Spinner_location);
        mySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            // Switching places stores the index for the next visit and disables the button until
            // the next fix re-tests the range. renderOverlay runs before the remind service
            // restarts, so that service starts after the new place's clock set has been saved.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentSelectedWorkPlace = mWorkSignInPlaceData.get(position);
                ConfigHelper.setUserSignInWorkPlaceIndex(UserSignInNew.this, position);
                mBtnSignIn.setEnabled(false);
                renderOverlay();
                moveToSelectedWorkPlace();
                renderTodaySignInRecord();
                RemindService.restartRemindService(UserSignInNew.this);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        // ToolHelper.TouchDark supplies the pressed-state darkening for the back button.
        btnBack.setOnTouchListener(ToolHelper.TouchDark); // 设置触摸监听
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final ImageButton btnRight = (ImageButton) findViewById(R.id.right_btn);
        btnRight.setOnTouchListener(ToolHelper.TouchDark); // 设置触摸监听
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the top-right menu anchored under the button; the public methods
                // viewMyAttendence and addCurrentPoint are the actions this activity exposes for
                // it.
                WorkSignInTopRightMenu tm = new WorkSignInTopRightMenu(UserSignInNew.this);
                tm.showAsDropDown(btnRight);
            }
        });

        mCurrentState = (TextView) findViewById(R.id.tv_currentState);
        mCurrentPosition = (TextView) findViewById(R.id.tv_currentPosition);
        mCurrentServerTime = (TextView) findViewById(R.id.tv_currentServerTime);

        txtTitle = (TextView) findViewById(R.id.tv_title);
        txtRecord1 = (TextView) findViewById(R.id.tv_record1);
        txtRecord2 = (TextView) findViewById(R.id.tv_record2);
        txtRecord3 = (TextView) findViewById(R.id.tv_record3);
        txtRecord4 = (TextView) findViewById(R.id.tv_record4);

        txtRemark = (EditText) findViewById(R.id.et_remark);
        // The cursor stays hidden until the first touch; the touch listener returns false so the
        // EditText still receives the event and opens the keyboard.
        txtRemark.setCursorVisible(false);
        txtRemark.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                txtRemark.setCursorVisible(true);
                return false;
            }
        });

        // 下载打卡数据
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                // Network work must stay off the main thread; results come back only through
                // processHandler messages, which fill the spinner and start the clock ticker.
                downloadWorkSignInData();
            }
        });

        // Runtime permissions exist from API 23; below that, the manifest grants are enough and
        // the map can start right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showContacts();
        } else {
            //低于API 23可以初始化地图
            initMap();
        }
    }

    /**
     * Despite its name, checks five permissions (phone state, both location levels, external
     * storage read and write). If any one is missing it requests all five with code 1001 and
     * clears closeMe so the system dialog's pause doesn't finish the activity.
     */
    private void showContacts() {
        if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，申请权限。
            closeMe = false;
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        } else {
            //有权限，初始化地图
            initMap();

        }
    }

    /**
     * Creates the map and the location client, so it must run only after permissions are granted.
     * It sets the marker popup for admins, zoom limits 10 to 20, the start center from resources,
     * and a location client that delivers a high-accuracy fix in bd09ll coordinates every 1000 ms
     * to myListener.
     */
    private void initMap() {
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 地图点击事件处理
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             *
             * @param point 点击的地理坐标
             */
            @Override
            public void onMapClick(LatLng point) {
                // 如果没有点击标注，隐藏弹出的窗体
                mBaiduMap.hideInfoWindow();
            }

            /**
             * 地图内 Poi 单击事件回调函数
             *
             * @param poi 点击的 poi 信息
             */
            @Override
            public boolean onMapPoiClick(MapPoi poi) {
                // 如果没有点击标注，隐藏弹出的窗体
                mBaiduMap.hideInfoWindow();
                // Returning false lets the map keep its default handling of the POI tap after the
                // popup is hidden.
                return false;
            }
        });

        // 是管理员，才赋予标注删除权限
        if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
            // Registered only when the lowercased user name starts with admin, so other users
            // never get the delete popup. A tap remembers the marker, clears closeMe and, on the
            // popup button, asks for confirmation before deleting.
            mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                public boolean onMarkerClick(final Marker marker) {
                    selectedMarker = marker;
                    Button pop = new Button(UserSignInNew.this.getApplicationContext());
                    pop.setText("删除此点");
                    pop.setTextColor(Color.BLACK);
                    pop.setBackgroundResource(R.drawable.popup);
                    pop.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            closeMe = false;

                            showConfirmDelPointDialog();
                        }
                    });

                    LatLng ll = marker.getPosition();
                    // 把弹出窗体加入到地图上
                    mBaiduMap.showInfoWindow(new InfoWindow(pop, ll, -47));
                    // Returning true consumes the tap so the map's own marker handling doesn't
                    // also run.
                    return true;
                }
            });
        }

        // 设置标准地图
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        // 设置地图放大缩小时的最大级别和最小级别
        mBaiduMap.setMaxAndMinZoomLevel(20, 10);

        // 地图移动到公司的位置
        LatLng cenpt = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
        // Starts centered on the company coordinates from string resources; the first location fix
        // later moves the map to the user.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(cenpt));

        // 设置地图放大倍数
        MapStatusUpdate zoomto = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(zoomto);

        // 设置地图的Ui控件显示
        UiSettings mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setCompassEnabled(true); // 指南针
        mUiSettings.setOverlookingGesturesEnabled(false); // 3D俯视
        mUiSettings.setRotateGesturesEnabled(true); // 旋转
        mUiSettings.setScrollGesturesEnabled(true); // 平移
        mUiSettings.setZoomGesturesEnabled(true); // 缩放

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // Enables the location layer in NORMAL mode with the direction arrow shown and the default
        // icon (null).
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(LocationMode.NORMAL, true, null));

        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 高精度
        option.setProdName(getString(net.pelvonia.switchbutton.R.string.app_name));
        option.setAddrType("all"); // 返回全部地址信息
        option.setIsNeedAddress(true); // 可选。设置是否需要地址信息，默认为无地址。
        option.setIsNeedLocationDescribe(true); // 可选。设置是否需要地址描述。
        option.setIsNeedLocationPoiList(false); // 可选。设置是否需要POI列表。
        option.setIgnoreKillProcess(false); // 可选。定位SDK内部是一个SERVICE，并放到了独立进程。
        // 设置是否在stop的时候杀死这个进程，默认杀死。
        option.SetIgnoreCacheException(false); // 可选。设置是否收集Crash信息，默认收集。
        option.setEnableSimulateGps(false); // 可选。设置是否需要过滤GPS仿真结果，默认需要。
        option.setNeedDeviceDirect(false); // 可选。设置是否需要设备方向结果。
        option.setOpenGps(true); // 可选。设置是否使用GPS，默认使用。
        // bd09ll results share the map's coordinate system, so SpatialRelationUtil in the listener
        // compares the fix with the valid-point circles in the same coordinates.
        option.setCoorType("bd09ll"); // 可选。设置返回的定位结果坐标，默认gcj02，可选值：bd09ll
        // One fix per second drives both the range test and renderSignButtonState, so the button
        // state is re-evaluated at that rate.
        option.setScanSpan(1000); // 可选。设置发起定位请求的间隔，int类型，单位ms
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1001: {
                // Restores closeMe so that later pauses finish the activity again.
                closeMe = true;
                //初始化地图
                boolean isRequestSuc = grantResults.length > 0;
                for (int res : grantResults) {
                    //是否全部被同意
                    isRequestSuc = (res == PackageManager.PERMISSION_GRANTED);
                    if (!isRequestSuc) {
                        break;
                    }
                }
                if (isRequestSuc) {
                    // A place may already have been selected before the map existed; renderOverlay
                    // then drew nothing, so it runs again now to draw the overlays and center on
                    // the place.
                    initMap();
                    if (currentSelectedWorkPlace != null) {
                        renderOverlay();
                        moveToSelectedWorkPlace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),"对应的权限被阻止，无法打卡，请打开权限后重试~",Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Entry point of the sign-in button. On a pool thread it shows progress (message 0), then
     * decides which punch comes next: punch 1 if none exist, otherwise by the two- or four-punch
     * mode, the off-duty flag and the times of the place's rules. Early leave is turned into a
     * confirmation dialog through message 3 or 4 instead of being submitted at once.
     */
    private void signIn() {
        // showServerTimeHandler shows a time and then adds 1000, so the field runs one second
        // ahead of the clock on screen; subtracting 1000 makes the punch time equal the time the
        // user saw. For example, when 09:00:10 is shown the field holds 09:00:11, and the punch
        // uses 09:00:10.
        final long clickButtonTime = this.currentServerMiliSecond - 1000;

        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                signInHandler.sendEmptyMessage(0);
                Message msg = signInHandler.obtainMessage();
                Bundle bl = new Bundle();

                try {
                    boolean existSignInIndex1 = existSignIndex(1);
                    boolean existSignInIndex4 = existSignIndex(4);

                    // When both the first and the last slots are filled the day is complete, and
                    // the user only gets an informational toast.
                    if (existSignInIndex1 && existSignInIndex4) {
                        msg.what = 1;
                        bl.putString("signInInfo", "今天的考勤已全部存在，无需再打卡");
                        msg.setData(bl);
                        msg.sendToTarget();
                        return;
                    }

                    // 从打卡规则中获取
                    String standardTimeString = currentServerTime(currentSignTimes);
                    // End-of-day time: currentServerTime(2) for two-punch users and
                    // currentServerTime(4) for four-punch users, which the index mapping turns
                    // into the place's clock-out rule.
                    long standardTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + standardTimeString).getTime();

                    // With no record today the only option is punch 1, and clicks before
                    // getFirstSignInTimeLimit on the server day are refused with a toast.
                    if (mWorkSignInRecordData.size() == 0) // 今日打卡都没有
                    {
                        long firstTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + CurrentUser.getFirstSignInTimeLimit()).getTime();
                        if (clickButtonTime < firstTime) {
                            msg.what = 1;
                            bl.putString("signInInfo", "对不起，每天" + CurrentUser.getFirstSignInTimeLimit() + "点以后才能签到");
                            msg.setData(bl);
                            msg.sendToTarget();
                            return;
                        } else {
                            signInFirstTime(clickButtonTime);
                        }
                    } else // 不是第一次签到
                    {
                        if (currentSignTimes == 2) {
                            // Two-punch user on a working day clicking before the end time:
                            // message 4 asks for confirmation of early leave. Otherwise, including
                            // every off-duty click, the punch goes straight to slot 4.
                            if (clickButtonTime < standardTime && !isWeekend) {
                                msg.what = 4;
                                bl.putLong("clickButtonTime", clickButtonTime);
                                msg.setData(bl);
                                msg.sendToTarget();
                                return;
                            } else {
                                signInFourthTime(clickButtonTime);
                            }
                        } else if (currentSignTimes == 4) {
                            String noonTimeString = currentServerTime(2);
                            // Noon clock-out time, the index 2 rule, or the fixed 11:45:00 when
                            // the place itself only has two punches.
                            long noonTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + noonTimeString).getTime();

                            // On off-duty days the second click writes slots 2, 3 and 4 together,
                            // with no early-leave check.
                            if (isWeekend) {
                                // 节假日签到
                                signInSecondTime(clickButtonTime);
                                return;
                            }

                            // With four punches on a working day the record count decides the
                            // slot. Before noon: one record asks via message 3, two records go to
                            // punch 3, three records ask via message 4. For example, noon at
                            // 11:45:00, one record and a click at 11:30:00 give message 3, and
                            // confirming records punch 2 as early leave.
                            if (clickButtonTime < noonTime) // 早退
                            {
                                if (mWorkSignInRecordData.size() == 1) {
                                    msg.what = 3;
                                    bl.putLong("clickButtonTime", clickButtonTime);
                                    msg.setData(bl);
                                    msg.sendToTarget();
                                } else if (mWorkSignInRecordData.size() == 2) // 第三次打卡
                                {
                                    signInThirdTime(clickButtonTime);
                                } else if (mWorkSignInRecordData.size() == 3) // 早退，询问是否确定
                                {
                                    msg.what = 4;
                                    bl.putLong("clickButtonTime", clickButtonTime);
                                    msg.setData(bl);
                                    msg.sendToTarget();
                                }
                            } else // 没有早退
                            {
                                // At or after noon: one record records punch 2 as normal and two
                                // records record punch 3; with three records the click is compared
                                // with the end time, and an earlier click asks via message 4
                                // instead of submitting.
                                if (mWorkSignInRecordData.size() == 1) {
                                    signInSecondTime(clickButtonTime);
                                } else if (mWorkSignInRecordData.size() == 2) // 第三次打卡
                                {
                                    signInThirdTime(clickButtonTime);
                                } else if (mWorkSignInRecordData.size() == 3) // 早退，询问是否确定
                                {
                                    if (clickButtonTime < standardTime) {
                                        msg.what = 4;
                                        bl.putLong("clickButtonTime", clickButtonTime);
                                        msg.setData(bl);
                                        msg.sendToTarget();
                                    } else {
                                        signInFourthTime(clickButtonTime);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = 1;
                    bl.putString("signInInfo", e.getMessage());
                    msg.setData(bl);
                    msg.sendToTarget();
                }
            }
        });

    }

    /**
     * 上午提前签退时询问并打卡
     */
    private void questionAndSignInSecondTime(final long clickButtonTime) {
        // 早退，询问是否确定
        playZaoTuiVoice();

        // Runs on the main thread from signInHandler case 3 after the early-leave sound. Yes
        // submits punch 2 on a pool thread with the time captured at the original click, not at
        // confirmation; No only closes the dialog, because case 3 already dismissed the progress.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("现在还未到下班时间，是否确定提前签退？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                        signInHandler.sendEmptyMessage(0);
                        Message msg = signInHandler.obtainMessage();
                        Bundle bl = new Bundle();
                        try {
                            signInSecondTime(clickButtonTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.what = 1;
                            bl.putString("signInInfo", e.getMessage());
                            msg.setData(bl);
                            msg.sendToTarget();
                        }
                    }
                });

            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    /**
     * 下午提前签退时询问并打卡
     */
    private void questionAndSignInFourthTime(final long clickButtonTime) {
        // 早退，询问是否确定
        playZaoTuiVoice();

        // Same confirmation for the final punch, reached from case 4; Yes submits signInFourthTime
        // with the originally captured click time, and errors come back as message 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("现在还未到下班时间，是否确定提前签退？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                        signInHandler.sendEmptyMessage(0);
                        Message msg = signInHandler.obtainMessage();
                        Bundle bl = new Bundle();
                        try {
                            signInFourthTime(clickButtonTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.what = 1;
                            bl.putString("signInInfo", e.getMessage());
                            msg.setData(bl);
                            msg.sendToTarget();
                        }
                    }
                });

            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    /**
     * 播放早退Voice
     */
    private void playZaoTuiVoice() {
        // Each call creates its own player and releases it when playback completes, so repeated
        // early-leave prompts don't keep players alive.
        final MediaPlayer endPlay = MediaPlayer.create(this, R.raw.zaotui);
        endPlay.start();
        endPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                endPlay.release();
            }
        });
    }

    /**
     * 第一次签到
     */
    private void signInFirstTime(long clickButtonTime) throws Exception {
        // Builds punch 1. Within 59 seconds after the index 1 rule time it is normal; later it is
        // late, with whole minutes counted. For example, with a 09:00:00 rule, 09:00:59 is normal,
        // 09:01:00 is late by 1 minute and 09:05:30 is late by 5 minutes.
        JSONArray recordData = new JSONArray();

        String standardTimeString = currentServerTime(1);
        long standardTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + standardTimeString).getTime();

        long timeInterval = 59 * 1000;// 59s的时间间隔
        if (clickButtonTime <= (standardTime + timeInterval)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 1, "正常", "CLOCK_IN", 0, 0));
        } else {
            String signInState = "迟到";
            long lateForMinutes = 0;
            // Off-duty days never count as late: the state stays normal with 0 late minutes
            // whatever the click time.
            if (isWeekend) {
                signInState = "正常";
            } else {
                // Integer division truncates: 330,000 ms gives 330 seconds and then 5 minutes.
                lateForMinutes = ((clickButtonTime - standardTime) / 1000) / 60;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 1, signInState, "CLOCK_IN", 0, lateForMinutes));
        }

        signInToServer(recordData.toString(), "签到");
    }

    /**
     * 第二次打卡(签退)
     */
    private void signInSecondTime(long clickButtonTime) throws Exception {
        // Builds the second submission. On working days it is one punch 2 record, early leave when
        // before the noon rule time. On off-duty days it is three records with the same click
        // time: 2 clock-off, 3 clock-in and 4 clock-off with overtime hours, so the day closes in
        // one step.
        JSONArray recordData = new JSONArray();

        if (isWeekend) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // 第二次签退
            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 2, "正常", "CLOCK_OFF", 0, 0));

            // 第三次签入
            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 3, "正常", "CLOCK_IN", 0, 0));

            // Overtime on an off-duty day starts from the first listed record's time plus the
            // dinner minutes; with an empty date the reference equals the click, which gives 0
            // hours.
            String offWorkTimeString = mWorkSignInRecordData.get(0).signInDate;
            long offWorkTime = clickButtonTime;
            if (!offWorkTimeString.equals("")) {
                // Index 11 skips the yyyy-MM-dd part and the space, leaving HH:mm:ss to combine
                // with the server date.
                offWorkTimeString = offWorkTimeString.substring(11);
                offWorkTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + offWorkTimeString).getTime() + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
            }

            // 节假日第四次签退
            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 4, "正常", "CLOCK_OFF", ((clickButtonTime - offWorkTime) > 0) ? ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(
                    String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - offWorkTime), "1000", 2)), "60", 2)),
                    "60", 1) : 0, 0));
        } else {
            // Working-day noon time through the index mapping; clicking before it marks the punch
            // as early leave, which signIn only submits after the user confirms.
            String standardTimeString = currentServerTime(2);
            long standardTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + standardTimeString).getTime();

            String signInState = (clickButtonTime < standardTime) ? "早退" : "正常";
            // 不是法定假日
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 2, signInState, "CLOCK_OFF", 0, 0));
        }

        signInToServer(recordData.toString(), "签退");
    }

    /**
     * 第三次打卡
     */
    private void signInThirdTime(long clickButtonTime) throws Exception {
        // Builds punch 3, the afternoon clock-in, with the same 59-second grace and truncated late
        // minutes as punch 1. signIn reaches it only on working days, so there is no off-duty
        // exemption here.
        JSONArray recordData = new JSONArray();

        String standardTimeString = currentServerTime(3);
        long standardTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + standardTimeString).getTime();
        long timeInterval = 59 * 1000;// 59s的时间间隔
        if (clickButtonTime <= (standardTime + timeInterval)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 3, "正常", "CLOCK_IN", 0, 0));
        } else {
            String signInState = "迟到";
            long lateForMinutes = ((clickButtonTime - standardTime) / 1000) / 60;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            recordData.put(getRecordObject(sdf.format(new Date(clickButtonTime)), 3, signInState, "CLOCK_IN", 0, lateForMinutes));
        }

        signInToServer(recordData.toString(), "签到");
    }

    /**
     * 第四次打卡(签退)
     */
    private void signInFourthTime(long clickButtonTime) throws Exception {
        // Builds the final punch in slot 4 for both modes. The state depends on the end time;
        // overtime depends on a separate reference time that includes dinner when that rule
        // applies.
        JSONArray recordData = new JSONArray();

        String standardTimeString = currentServerTime(currentSignTimes);
        long standardTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + standardTimeString).getTime();

        // 加班时间计算的参照时间
        long compareOverWorkTime = standardTime;
        // 节假日以第一次打卡时间加晚餐时间为参照；工作日超过晚餐计算起始时间才加上晚餐时间
        if (isWeekend && !mWorkSignInRecordData.get(0).signInDate.equals("")) {
            // Off-duty day with a dated first record: the reference is that record's time plus the
            // dinner minutes, as in signInSecondTime.
            String offWorkTimeString = mWorkSignInRecordData.get(0).signInDate;
            offWorkTimeString = offWorkTimeString.substring(11);
            compareOverWorkTime = ToolHelper.dateTimeFormater.get().parse(currentDate + " " + offWorkTimeString).getTime() + CurrentUser.getOverWorkDinnerTime() * 60
                    * 1000;
        } else if (!isWeekend) {
            // Working day: dinner minutes are added to the end time only when the click is after
            // getOverWorkComputeDinnerTimeStart. For example, end at 17:30:00, 30 dinner minutes
            // and a 18:00:00 start: a click at 19:30:00 uses 18:00:00 and gives 1.5 hours.
            long overWorkComputeDinnerTimeStart = ToolHelper.dateTimeFormater.get()
                    .parse(currentDate + " " + CurrentUser.getOverWorkComputeDinnerTimeStart()).getTime();
            if (clickButtonTime > overWorkComputeDinnerTimeStart) {
                compareOverWorkTime = standardTime + CurrentUser.getOverWorkDinnerTime() * 60 * 1000;
            }
        }

        String signInState = "";
        double overWorkHour = 0;
        // At or after the end time the punch is normal, and only the part past the reference
        // counts as overtime.
        if (clickButtonTime >= standardTime) {
            signInState = "正常";
            if (clickButtonTime > compareOverWorkTime) {
                overWorkHour = ToolHelper.divRoundUp(
                        String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - compareOverWorkTime), "1000", 2)),
                                "60", 2)), "60", 1);
            }
        } else {
            // Before the end time a working day is early leave with no overtime, while an off-duty
            // day stays normal and still earns overtime past the reference.
            signInState = (!isWeekend) ? "早退" : "正常";
            if (isWeekend) {
                if (clickButtonTime > compareOverWorkTime) {
                    overWorkHour = ToolHelper.divRoundUp(
                            String.valueOf(ToolHelper.divRoundUp(String.valueOf(ToolHelper.divRoundUp(String.valueOf(clickButtonTime - compareOverWorkTime), "1000", 2)),
                                    "60", 2)), "60", 1);
                }
            }
        }

        // Set before submitting so that signInHandler case 2 plays the off-work sound for this
        // success.
        isOffWork = true;

        SimpleDateFormat sdfForSignIndex4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        recordData.put(getRecordObject(sdfForSignIndex4.format(new Date(clickButtonTime)), 4, signInState, "CLOCK_OFF", overWorkHour, 0));

        signInToServer(recordData.toString(), "签退");
    }

    /**
     * 获取打卡记录
     */
    private JSONObject getRecordObject(String signInDate, int signInIndex, String signInState, String signInType, double overWorkTime, long lateForWorkMinutes)
            throws Exception {
        // One punch row as the server expects it. It needs both currentSelectedWorkPlace and
        // currentMyLocation to be set; coordinates go as strings, the remark is trimmed, and the
        // two boolean flags go as 1 or 0.
        JSONObject record1 = new JSONObject();
        record1.put("userId", CurrentUser.getUserId());
        record1.put("signInDate", signInDate);
        record1.put("signInPlace", currentSelectedWorkPlace.id);
        record1.put("signInIndex", signInIndex);
        record1.put("signInState", signInState);
        record1.put("signInType", signInType);
        record1.put("signInLat", String.valueOf(currentMyLocation.latitude));
        record1.put("signInLng", String.valueOf(currentMyLocation.longitude));
        record1.put("overWorkTime", overWorkTime);
        record1.put("lateForWorkMinutes", lateForWorkMinutes);
        record1.put("isOffDutyDay", isWeekend ? 1 : 0);
        record1.put("remark", txtRemark.getText().toString().trim());
        record1.put("signInCellPhoneModel", android.os.Build.MODEL);
        record1.put("signInVersion", ToolHelper.getAppVersionName(UserSignInNew.this));
        record1.put("isAssignOutWork", CurrentUser.getIsAssignOutWork() ? 1 : 0);

        return record1;
    }

    /**
     * 根据打卡序号，按照当前地点的打卡次数查询应当返回的时间点
     */
    private String currentServerTime(int clockInIndexInSign) {
        // Maps a punch index to the place's rule time when the place's punch count differs from
        // the user's. For a four-punch place and a two-punch user, index 2 reads rule 4. For a
        // two-punch place and a four-punch user, 2 and 3 give fixed noon times and 4 reads rule 2.
        // For example, currentServerTime(4) on a two-punch place returns the rule with
        // clockInIndex 2.
        if (currentSelectedWorkPlace.clockInTimes != currentSignTimes) {
            if (currentSelectedWorkPlace.clockInTimes > currentSignTimes) {
                // 地点为四次打卡而当前只需两次时，下班时间取第四次打卡规则
                if (clockInIndexInSign == 2) {
                    clockInIndexInSign = 4;
                }
            } else {
                // 地点为两次打卡而当前需要四次时，中午时间固定，下班时间取第二次打卡规则
                if (clockInIndexInSign == 2) {
                    return "11:45:00";
                }
                if (clockInIndexInSign == 3) {
                    return "13:00:00";
                }
                if (clockInIndexInSign == 4) {
                    clockInIndexInSign = 2;
                }
            }
        }

        // Returns an empty string when the selected place has no rule for the mapped index.
        String resClokcInTime = "";

        for (WorkSignInPlaceRules r : mCurrentSelectedWorkSignInPlaceRulesData) {
            if (r.clockInIndex == clockInIndexInSign) {
                resClokcInTime = r.clockInTime;
                break;
            }
        }

        return resClokcInTime;
    }

    /**
     * 提交到服务器签到
     */
    private void signInToServer(String recordData, String actionName) {
        // Runs on a pool thread and always ends by sending one signInHandler message: 2 with the
        // success text, or 1 with the error text. The message is obtained first so every early
        // return reports through it.
        Message msg = signInHandler.obtainMessage();
        Bundle b = new Bundle();
        NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
        // There is no active network at all, so the request is skipped and the unavailable-network
        // toast is shown.
        if (mNetworkInfo == null) {
            msg.what = 1;
            b.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        } else {
            String netType = mNetworkInfo.getTypeName();
            // Only a connected network whose type name is wifi, mobile or cellular (any case) may
            // submit; any other type is treated as unavailable.
            if (!mNetworkInfo.isConnected() || !(netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {
                msg.what = 1;
                b.putString("signInInfo", "网络连接不可用，请稍后再试");
                msg.setData(b);
                msg.sendToTarget();
                return;
            }
        }

        Boolean success = false;
        String errorMsg = "";

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this) + getResources().getString(R.string.server_sign_in_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey());
            HttpURLConnection urlConn = null;
            // The stored HTTPS setting picks the connection class; the server_real_https resource
            // decides whether ToolHelper's host helpers are applied to it.
            if (ConfigHelper.getUseHttps(UserSignInNew.this)) {
                /*首先判断使用的是否为正式服务器*/
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection urlConnHttps = (HttpsURLConnection) url.openConnection();
                urlConn = urlConnHttps;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    urlConnHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }
            // Timeout resources hold seconds; multiplying by 1000 gives the milliseconds
            // HttpURLConnection expects.
            urlConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            urlConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");

            // The body is a single multipart field named signInParam whose value is the JSON array
            // text, framed by this boundary and closed with the trailing boundary line.
            String boundary = "+++++";

            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder partName = new StringBuilder();
            partName.append("--");
            partName.append(boundary);
            partName.append("\r\n");
            partName.append("Content-Disposition: form-data; name=\"" + "signInParam" + "\";");
            partName.append("\r\n");
            partName.append("\r\n");
            partName.append(recordData);
            byte[] partNameBytes = partName.toString().getBytes("UTF-8");

            partName.setLength(0);
            partName.append("\r\n");
            partName.append("--");
            partName.append(boundary);
            partName.append("--");
            partName.append("\r\n");
            byte[] endpartNameBytes = partName.toString().getBytes("UTF-8");

            urlConn.connect();

            OutputStream os = null;
            try {
                os = urlConn.getOutputStream();
                os.write(partNameBytes);
                os.write(endpartNameBytes);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            int serverResponseCode = urlConn.getResponseCode();
            Log.d(TAG, "response code: " + serverResponseCode);
            Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

            InputStream is = null;
            String serverResponseString = "";
            try {
                is = urlConn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes and grows as the loop writes.
                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(Math.max(1024, urlConn.getContentLength()));
                byte[] heapBuff = new byte[1024];
                int len = 0;
                while ((len = is.read(heapBuff)) > 0) {
                    byteArrayOS.write(heapBuff, 0, len);
                }
                serverResponseString = byteArrayOS.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, serverResponseString.substring(0, Math.min(256, serverResponseString.length())));

            // The reply is hash-separated text: part 0 is a boolean success flag and, on failure,
            // part 1 is the message shown to the user.
            String[] tags = serverResponseString.split("#");
            if (serverResponseCode == 200 && Boolean.parseBoolean(tags[0])) {
                success = true;

                // Rebuilds local records from the JSON that was sent rather than from the reply.
                // Each add is posted to the main thread before message 2 is sent, so the handler
                // queue runs the adds first and case 2 renders the new records.
                JSONArray puserArrays = new JSONArray(recordData);
                for (int i = 0; i < puserArrays.length(); i++) {
                    JSONObject node = puserArrays.getJSONObject(i);
                    final WorkSignInRecordData record = new WorkSignInRecordData();
                    record.signInPlace = node.getString("signInPlace");
                    record.signInDate = node.getString("signInDate");
                    record.signInIndex = node.getInt("signInIndex");
                    record.signInState = node.getString("signInState");
                    signInHandler.post(new Runnable() {
                        public void run() {
                            mWorkSignInRecordData.add(record);
                        }
                    });
                }
            } else {
                errorMsg = tags[1];
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = e.getMessage();
        }

        // A false flag, a non-200 code or an exception all reach message 1; only a 200 reply with
        // a true flag gives message 2.
        if (success) {
            msg.what = 2;
            b.putString("signInInfo", actionName + "成功");
        } else {
            msg.what = 1;
            b.putString("signInInfo", errorMsg);
        }
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * 渲染打卡按钮的状态
     */
    private void renderSignButtonState() {
        // Runs on every location fix to set the button and title to sign in or sign out. For a
        // four-punch working day, no records means sign in; {1} means sign out, {1,2} sign in, and
        // {1,2,3} sign out. Two-punch users and off-duty days always sign out after the first
        // punch.
        try {
            if (mWorkSignInRecordData.size() == 0) {
                mBtnSignIn.setText("签 到");
                txtTitle.setText("考勤签到");
                currentButtonState = "签到";
            } else {
                // Without a selected place the previous label stays in place.
                if (currentSelectedWorkPlace == null) {
                    return;
                }

                if (currentSignTimes == 2) {
                    mBtnSignIn.setText("签 退");
                    txtTitle.setText("考勤签退");
                    currentButtonState = "签退";
                } else if (currentSignTimes == 4) {
                    if (isWeekend) {
                        mBtnSignIn.setText("签 退");
                        txtTitle.setText("考勤签退");
                        currentButtonState = "签退";
                    } else {
                        if (existSignIndex(4) || existSignIndex(3)) {
                            mBtnSignIn.setText("签 退");
                            txtTitle.setText("考勤签退");
                            currentButtonState = "签退";
                        } else if (existSignIndex(2)) {
                            mBtnSignIn.setText("签 到");
                            txtTitle.setText("考勤签到");
                            currentButtonState = "签到";
                        } else {
                            mBtnSignIn.setText("签 退");
                            txtTitle.setText("考勤签退");
                            currentButtonState = "签退";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 渲染打卡记录
     */
    private void renderTodaySignInRecord() {
        // Clears the four slots, then fills only those that apply. Two-punch users, and four-punch
        // users on off-duty days, get the no-punch-needed placeholder in slots 2 and 3.
        txtRecord1.setText("");

        if (currentSignTimes == 2) {
            txtRecord2.setText("无需打卡");
            txtRecord3.setText("无需打卡");
        } else {
            if (!isWeekend) {
                txtRecord2.setText("");
                txtRecord3.setText("");
            } else {
                txtRecord2.setText("无需打卡");
                txtRecord3.setText("无需打卡");
            }
        }

        txtRecord4.setText("");

        if (mWorkSignInRecordData.size() == 0) {
            return;
        }

        // Slot 1 is read without a null check because at least one record exists past the early
        // return.
        WorkSignInRecordData w1 = getSignRecordByIndex(1);
        if (!w1.signInDate.equals("")) {
            // Index 11 onward is the HH:mm:ss part of the stored date; a record with an empty date
            // shows only its state.
            txtRecord1.setText(w1.signInDate.substring(11) + "(" + w1.signInState + ")");
        } else {
            txtRecord1.setText(w1.signInState);
        }

        if (currentSignTimes == 2) {
            // Two-punch users have only slots 1 and 4 to show.
            WorkSignInRecordData w4 = getSignRecordByIndex(4);
            if (w4 != null) {
                if (!w4.signInDate.equals("")) {
                    txtRecord4.setText(w4.signInDate.substring(11) + "(" + w4.signInState + ")");
                } else {
                    txtRecord4.setText(w4.signInState);
                }
            }
        } else if (currentSignTimes == 4) {
            if (!isWeekend) {
                WorkSignInRecordData w2 = getSignRecordByIndex(2);
                if (w2 != null) {
                    if (!w2.signInDate.equals("")) {
                        txtRecord2.setText(w2.signInDate.substring(11) + "(" + w2.signInState + ")");
                    } else {
                        txtRecord2.setText(w2.signInState);
                    }
                }

                WorkSignInRecordData w3 = getSignRecordByIndex(3);
                if (w3 != null) {
                    if (!w3.signInDate.equals("")) {
                        txtRecord3.setText(w3.signInDate.substring(11) + "(" + w3.signInState + ")");
                    } else {
                        txtRecord3.setText(w3.signInState);
                    }
                }
            }

            WorkSignInRecordData w4 = getSignRecordByIndex(4);
            if (w4 != null) {
                if (!w4.signInDate.equals("")) {
                    txtRecord4.setText(w4.signInDate.substring(11) + "(" + w4.signInState + ")");
                } else {
                    txtRecord4.setText(w4.signInState);
                }
            }
        }
    }

    /**
     * Linear scan of today's records for any record with the given punch index; it gives false on
     * an empty list.
     */
    private boolean existSignIndex(int signIndex) {
        boolean existIndex = false;
        for (WorkSignInRecordData w : mWorkSignInRecordData) {
            if (w.signInIndex == signIndex) {
                existIndex = true;
                break;
            }
        }

        return existIndex;
    }

    /**
     * Returns the first record with the given punch index, or null when there is none; callers
     * other than slot 1 check for null.
     */
    private WorkSignInRecordData getSignRecordByIndex(int signIndex) {
        WorkSignInRecordData tmp = null;
        for (WorkSignInRecordData w : mWorkSignInRecordData) {
            if (w.signInIndex == signIndex) {
                tmp = w;
                break;
            }
        }

        return tmp;
    }

    /**
     * 添加单个条目到百度地图
     */
    private void addOverlayValidPoint(WorkSignInValidPoint p) {
        // Coordinates are stored as Float and widened to double, so the circle centers carry float
        // precision.
        double lat = p.lat.floatValue();
        double lng = p.lng.floatValue();
        // 定义Maker坐标点
        LatLng point = new LatLng(lat, lng);
        // The point joins mPtArray before the map check, so range testing works even while the map
        // is not yet created.
        mPtArray.add(point);
        if (mBaiduMap == null) {
            return;
        }
        Bundle bd = new Bundle();
        bd.putSerializable("validPoint", p);
        // 构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions().position(point).icon(bdA).extraInfo(bd).zIndex(10000);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);

        CircleOptions mCircleOptions = new CircleOptions();
        mCircleOptions.center(point);
        mCircleOptions.fillColor(0x99DEEBEF); // 圈内填充色
        // Uses the same radius as the range test in the listener, so the drawn circle matches
        // where the button becomes enabled.
        mCircleOptions.radius(CurrentUser.getUserSignInRadius());
        mCircleOptions.stroke(new Stroke(2, 0xAA6BA6F7)); // 圆圈边框色，宽度
        mBaiduMap.addOverlay(mCircleOptions);

        DotOptions mDotOption = new DotOptions().center(point).radius(6).color(0x996BA6F7); // 圆点颜色
        mBaiduMap.addOverlay(mDotOption);

        // 添加文字
        LatLng llText = new LatLng(p.lat.floatValue() - 0.0002, p.lng.floatValue());
        TextOptions mTextOptions = new TextOptions().bgColor(0x99DEEBEF).fontSize(24).fontColor(0XFFFF00FF).text("有效范围").position(llText);
        mBaiduMap.addOverlay(mTextOptions);
    }

    /**
     * 移动百度地图中心到指定地点
     */
    private void moveToSelectedWorkPlace() {
        // Centers the map on the first valid point of the selected place at zoom 18, and resets
        // the follow mode so the map doesn't jump back to the user; without points or a map it
        // does nothing.
        if (mPtArray.size() == 0 || mBaiduMap == null) {
            return;
        }
        btnMapViewType.setText("普通");
        mCurrentMode = LocationMode.NORMAL;
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
        LatLng pt = new LatLng(mPtArray.get(0).latitude, mPtArray.get(0).longitude);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(pt));
        // 设置地图放大倍数
        MapStatusUpdate zoomto = MapStatusUpdateFactory.zoomTo(18);
        mBaiduMap.animateMapStatus(zoomto);
    }

    /**
     * 在百度地图上显示上班地点的有效点，并保存上下班时间
     */
    private void renderOverlay() {
        // Rebuilds everything tied to the selected place: the circle centers, the filtered and
        // sorted rules, the map overlays, and the clock set saved through ConfigHelper.
        mPtArray.clear();
        mCurrentSelectedWorkSignInPlaceRulesData.clear();

        if (mBaiduMap != null) {
            // BaiduMap.clear removes every overlay, markers included, so the points of the
            // previous place disappear before the new ones are added.
            mBaiduMap.clear();
        }
        mCurrentState.setTextColor(Color.RED);
        // The status falls back to not in range until the next location fix tests the new circles.
        mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");

        for (WorkSignInValidPoint p : mWorkSignInValidPointData) {
            if (!currentSelectedWorkPlace.id.equals(p.unitId)) {
                continue;
            }
            addOverlayValidPoint(p);
        }

        for (WorkSignInPlaceRules r : mWorkSignInRulesData) {
            if (!currentSelectedWorkPlace.id.equals(r.unitId)) {
                continue;
            }
            mCurrentSelectedWorkSignInPlaceRulesData.add(r);
        }

        // Sorts the rules by clockInIndex ascending, so the lookups in currentServerTime and the
        // loops below see slot order.
        Collections.sort(mCurrentSelectedWorkSignInPlaceRulesData, new SortBySignInIndex());

        // Entries are index#type#time strings. A set keeps one entry per distinct rule and ignores
        // ordering.
        HashSet<String> clocks = new HashSet<String>();

        // Equal punch counts copy the rules as they are.
        if (currentSelectedWorkPlace.clockInTimes == currentSignTimes) {
            for (WorkSignInPlaceRules r : mCurrentSelectedWorkSignInPlaceRulesData) {
                clocks.add(r.clockInIndex + "#" + r.clokcInType + "#" + r.clockInTime);
            }
        } else if (currentSelectedWorkPlace.clockInTimes <= currentSignTimes) {
            for (WorkSignInPlaceRules r : mCurrentSelectedWorkSignInPlaceRulesData) {
                if (r.clockInIndex == 1) {
                    clocks.add(r.clockInIndex + "#" + r.clokcInType + "#" + r.clockInTime);
                    break;
                }
            }

            clocks.add("2#CLOCK_OFF#11:45:00");
            clocks.add("3#CLOCK_IN#13:00:00");

            for (WorkSignInPlaceRules r : mCurrentSelectedWorkSignInPlaceRulesData) {
                if (r.clockInIndex == 2) {
                    clocks.add("4#" + r.clokcInType + "#" + r.clockInTime);
                    break;
                }
            }
        } else {
            // Place with more punches than the user: only slots 1 and 4 are kept, which matches
            // currentServerTime mapping 2 to 4.
            for (WorkSignInPlaceRules r : mCurrentSelectedWorkSignInPlaceRulesData) {
                if (r.clockInIndex == 1 || r.clockInIndex == 4) {
                    clocks.add(r.clockInIndex + "#" + r.clokcInType + "#" + r.clockInTime);
                }
            }
        }

        ConfigHelper.setUserSignInWorkPlaceClocks(UserSignInNew.this, clocks);
    }

    /**
     * 对上班单位的数据进行下载
     */
    private void downloadWorkSignInData() {
        // Pool-thread download that shows progress first and always ends with processHandler
        // message 1 on success or 2 on any failure. The lists are appended without clearing, which
        // relies on a single call from onCreate.
        processHandler.sendEmptyMessage(0);
        Boolean success = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this) + getResources().getString(R.string.server_down_work_signin_data_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            HttpURLConnection urlConn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew.this)) {
                /*首先判断使用的是否为正式服务器*/
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection urlConnHttps = (HttpsURLConnection) url.openConnection();
                urlConn = urlConnHttps;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    urlConnHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }
            urlConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            urlConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");

            String boundary = "+++++";

            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder partName = new StringBuilder();
            partName.append("--");
            partName.append(boundary);
            partName.append("\r\n");
            partName.append("Content-Disposition: form-data; name=\"" + "downloadWorkSignInPlaceAndValidPointInfo" + "\";");
            partName.append("\r\n");
            partName.append("\r\n");
            // The request has one fixed field name and value; user selection happens through the
            // uid query parameter instead.
            partName.append("IWantToWorkSignInPlaceAndValidPointInfo");
            byte[] partNameBytes = partName.toString().getBytes("UTF-8");

            partName.setLength(0);
            partName.append("\r\n");
            partName.append("--");
            partName.append(boundary);
            partName.append("--");
            partName.append("\r\n");
            byte[] endpartNameBytes = partName.toString().getBytes("UTF-8");

            urlConn.connect();

            OutputStream os = null;
            try {
                os = urlConn.getOutputStream();
                os.write(partNameBytes);
                os.write(endpartNameBytes);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            int serverResponseCode = urlConn.getResponseCode();
            Log.d(TAG, "response code: " + serverResponseCode);
            Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

            InputStream is = null;
            String serverResponseString = "";
            try {
                is = urlConn.getInputStream();
                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(Math.max(1024, urlConn.getContentLength()));
                byte[] heapBuff = new byte[1024];
                int len = 0;
                while ((len = is.read(heapBuff)) > 0) {
                    byteArrayOS.write(heapBuff, 0, len);
                }
                serverResponseString = byteArrayOS.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, serverResponseString.substring(0, Math.min(256, serverResponseString.length())));

            // Reply layout by hash-separated part: 0 success flag, 1 places, 2 valid points, 3
            // rules, 4 today's records or none, 5 off-duty flag, 6 server date-time, 7
            // outside-work flag. Parts 1 to 4 are JSON arrays with upper-case keys.
            String[] tags = serverResponseString.split("#");
            if (serverResponseCode == 200 && Boolean.parseBoolean(tags[0])) {
                // 打卡地点信息
                JSONArray puserArrays = new JSONArray(tags[1]);
                for (int i = 0; i < puserArrays.length(); i++) {
                    JSONObject node = puserArrays.getJSONObject(i);
                    WorkSignInPlace place = new WorkSignInPlace();
                    place.id = node.getString("ID");
                    place.unitName = node.getString("UNITNAME");
                    place.unitAddr = node.getString("UNITADDR");
                    place.clockInTimes = node.getInt("CLOCKINTIMES");
                    // The spinner label and the place object are added at the same position, which
                    // keeps the two lists index-parallel.
                    lstWorkPlace.add(place.unitName);
                    mWorkSignInPlaceData.add(place);
                }

                // 有效打卡地点信息
                JSONArray pointArrays = new JSONArray(tags[2]);
                for (int i = 0; i < pointArrays.length(); i++) {
                    JSONObject node = pointArrays.getJSONObject(i);
                    WorkSignInValidPoint point = new WorkSignInValidPoint();
                    point.id = node.getString("ID");
                    point.unitId = node.getString("UNITID");
                    // LAT and LNG come as strings and are parsed to Float.
                    point.lat = Float.parseFloat(node.getString("LAT"));
                    point.lng = Float.parseFloat(node.getString("LNG"));

                    mWorkSignInValidPointData.add(point);
                }

                // 打卡地点的上下班规则信息
                JSONArray rulesArrays = new JSONArray(tags[3]);
                for (int i = 0; i < rulesArrays.length(); i++) {
                    JSONObject node = rulesArrays.getJSONObject(i);
                    WorkSignInPlaceRules rule = new WorkSignInPlaceRules();
                    rule.id = node.getString("ID");
                    rule.unitId = node.getString("UNITID");
                    rule.clockInIndex = node.getInt("CLOCKININDEX");
                    rule.clockInTime = node.getString("CLOCKINTIME");
                    rule.clokcInType = node.getString("CLOCKINTYPE");

                    mWorkSignInRulesData.add(rule);
                }

                // 今日的打卡记录
                if (!tags[4].equals("none")) {
                    JSONArray recordsArrays = new JSONArray(tags[4]);
                    for (int i = 0; i < recordsArrays.length(); i++) {
                        JSONObject node = recordsArrays.getJSONObject(i);
                        WorkSignInRecordData record = new WorkSignInRecordData();
                        record.signInPlace = node.getString("SIGNINPLACE");
                        record.signInDate = node.getString("SIGNINDATE");
                        record.signInIndex = node.getInt("SIGNININDEX");
                        record.signInState = node.getString("SIGNINSTATE");

                        mWorkSignInRecordData.add(record);
                    }
                }

                // 服务器时间
                currentServerMiliSecond = ToolHelper.dateTimeFormater.get().parse(tags[6]).getTime();
                currentDate = tags[6].substring(0, 10);

                isWeekend = Boolean.parseBoolean(tags[5]);
                CurrentUser.setIsAssignOutWork(Boolean.parseBoolean(tags[7]));
                // Recomputed here because part 7 may have changed the outside-work flag read in
                // onCreate.
                currentSignTimes = CurrentUser.getIsAssignOutWork() ? 2 : 4;

                // 实现每秒更新界面
                MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        showServerTimeHandler.sendEmptyMessage(0);
                    }
                }, 0, 1, TimeUnit.SECONDS);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result message goes out even after an exception, so the progress dialog is always
        // dismissed.
        Message msg = processHandler.obtainMessage();
        if (success) {
            msg.what = 1;
            msg.sendToTarget();
        } else {
            msg.what = 2;
            msg.sendToTarget();
        }
    }

    /**
     * 定位中心监听
     */
    public class MyLocationListenner implements BDLocationListener {

        public void onReceivePoi(BDLocation location) {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Runs first so that the label spliced into the status text below matches the current
            // records.
            renderSignButtonState();

            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null) {
                // A null fix or a destroyed map disables the button and shows the out-of-range
                // text, without touching the map.
                mBtnSignIn.setEnabled(false);
                mCurrentState.setTextColor(Color.RED);
                mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");

                return;
            }

            // 构造定位数据
            MyLocationData locData = new MyLocationData.Builder().direction(0)// 方向
                    .latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);

            // Only the first fix moves the map to the user at zoom 18; later fixes just update the
            // location layer.
            if (isFirstLoc) {
                isFirstLoc = false;

                // 地图放大到当前地址
                LatLng pt = new LatLng(location.getLatitude(), location.getLongitude());
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(pt));
                // 设置地图放大倍数
                MapStatusUpdate zoomto = MapStatusUpdateFactory.zoomTo(18);
                mBaiduMap.animateMapStatus(zoomto);
            }

            currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
            Boolean isInPoint = false;

            // A zero coordinate is treated as no fix, so the button stays disabled.
            if (currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0) {
                for (LatLng pt : mPtArray) {
                    // The user is in range when inside any one circle of the selected place, with
                    // radius getUserSignInRadius; the loop stops at the first match.
                    if (SpatialRelationUtil.isCircleContainsPoint(pt, CurrentUser.getUserSignInRadius(), currentMyLocation)) {
                        isInPoint = true;
                        break;
                    }
                }
            }

            mCurrentState.setTextColor(isInPoint ? Color.BLUE : Color.RED);
            mCurrentState.setText(isInPoint ? "当前位置处于有效的" + currentButtonState + "范围内" : "当前位置不在有效的" + currentButtonState + "范围内");

            // The warning line overrides the range result, so a device mismatch, an off-duty day
            // or an allowed mock location keeps the button off.
            if (txtInvalidInfo.getVisibility() == View.VISIBLE) {
                mBtnSignIn.setEnabled(false);
            } else {
                mBtnSignIn.setEnabled(isInPoint);
            }

            // Network fixes show the address plus its description, GPS fixes only the description;
            // other fix types leave the previous text.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                mCurrentPosition.setText(location.getAddrStr() + "(" + location.getLocationDescribe() + ")");
            } else if (location.getLocType() == BDLocation.TypeGpsLocation) {
                mCurrentPosition.setText(location.getLocationDescribe());
            }
        }
    }

    /**
     * Result code OK for request 1001 reopens the delete confirmation and for 1002 the add
     * confirmation; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {// 删除
            if (resultCode == RESULT_OK) {
                showConfirmDelPointDialog();
            }
        } else if (requestCode == 1002) {// 增加
            if (resultCode == RESULT_OK) {
                showConfirmAddPointDialog();
            }
        }
    }

    /**
     * 删除用户选择的百度地图上的标注的确认对话框
     */
    private void showConfirmDelPointDialog() {
        // Checks the network on the main thread and shows a toast instead of starting the request.
        // On Yes it sets the progress text; deleteMarker then shows the dialog through
        // processHandler message 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("是否确定删除当前所选考勤坐标点？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
                if (mNetworkInfo == null) {
                    Toast.makeText(UserSignInNew.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    String netType = mNetworkInfo.getTypeName();
                    if (!mNetworkInfo.isConnected()) {
                        Toast.makeText(UserSignInNew.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    } else if (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular")) {
                        // wifi或者2G、3G、4G
                    } else {
                        Toast.makeText(UserSignInNew.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                mainPd.setMessage("正在执行操作，请稍候...");

                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                        deleteMarker();
                    }
                });

            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * 删除标注
     */
    private void deleteMarker() {
        // Posts the tapped point's id to the delete handler and reports through processHandler: 4
        // on a 200 reply with a true flag, 3 otherwise.
        processHandler.sendEmptyMessage(0);
        Boolean success = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this) + getResources().getString(R.string.server_del_work_signin_valid_point_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey());
            HttpURLConnection urlConn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew.this)) {
                /*首先判断使用的是否为正式服务器*/
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection urlConnHttps = (HttpsURLConnection) url.openConnection();
                urlConn = urlConnHttps;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    urlConnHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }

            urlConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            urlConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");

            String boundary = "+++++";

            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder partName = new StringBuilder();
            partName.append("--");
            partName.append(boundary);
            partName.append("\r\n");
            partName.append("Content-Disposition: form-data; name=\"" + "deleteWorkSignInValidPointInfo" + "\";");
            partName.append("\r\n");
            partName.append("\r\n");

            // The point id comes from selectedMarker's extra info, which addOverlayValidPoint
            // stored when drawing the marker.
            WorkSignInValidPoint p = (WorkSignInValidPoint) selectedMarker.getExtraInfo().getSerializable("validPoint");
            partName.append(p.id);
            byte[] partNameBytes = partName.toString().getBytes("UTF-8");

            partName.setLength(0);
            partName.append("\r\n");
            partName.append("--");
            partName.append(boundary);
            partName.append("--");
            partName.append("\r\n");
            byte[] endpartNameBytes = partName.toString().getBytes("UTF-8");

            urlConn.connect();

            OutputStream os = null;
            try {
                os = urlConn.getOutputStream();
                os.write(partNameBytes);
                os.write(endpartNameBytes);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            int serverResponseCode = urlConn.getResponseCode();
            Log.d(TAG, "response code: " + serverResponseCode);
            Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

            InputStream is = null;
            String serverResponseString = "";
            try {
                is = urlConn.getInputStream();
                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(Math.max(1024, urlConn.getContentLength()));
                byte[] heapBuff = new byte[1024];
                int len = 0;
                while ((len = is.read(heapBuff)) > 0) {
                    byteArrayOS.write(heapBuff, 0, len);
                }
                serverResponseString = byteArrayOS.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, serverResponseString.substring(0, Math.min(256, serverResponseString.length())));

            String[] tags = serverResponseString.split("#");
            if (serverResponseCode == 200 && Boolean.parseBoolean(tags[0])) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message msg = processHandler.obtainMessage();
        if (success) {
            msg.what = 4;
            msg.sendToTarget();
        } else {
            msg.what = 3;
            msg.sendToTarget();
        }
    }

    /**
     * 增加有效打卡坐标点的确认对话框
     */
    private void showConfirmAddPointDialog() {
        // Same network check as the delete dialog; on Yes, addMarker posts the current coordinates
        // for the selected place.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        builder.setMessage("是否确定增加当前坐标为此\n\n上班地点的有效考勤坐标点？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
                if (mNetworkInfo == null) {
                    Toast.makeText(UserSignInNew.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    String netType = mNetworkInfo.getTypeName();
                    if (!mNetworkInfo.isConnected()) {
                        Toast.makeText(UserSignInNew.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    } else if (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular")) {
                        // wifi或者2G、3G、4G
                    } else {
                        Toast.makeText(UserSignInNew.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                mainPd.setMessage("正在执行操作，请稍候...");

                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                        addMarker();
                    }
                });
            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * 增加标注
     */
    private void addMarker() {
        // Sends a new valid point and reports through processHandler: 5 on success so the point is
        // added locally and drawn, 3 on failure.
        processHandler.sendEmptyMessage(0);
        Boolean success = false;
        // The id is created on the client before the request; the server receives it as pointId
        // and case 5 reuses it for the local copy.
        currentAddPointId = UUID.randomUUID().toString();
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserSignInNew.this) + getResources().getString(R.string.server_add_work_signin_valid_point_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey());
            HttpURLConnection urlConn = null;
            if (ConfigHelper.getUseHttps(UserSignInNew.this)) {
                /*首先判断使用的是否为正式服务器*/
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection urlConnHttps = (HttpsURLConnection) url.openConnection();
                urlConn = urlConnHttps;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    urlConnHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }

            urlConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            urlConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");

            String boundary = "+++++";

            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder partName = new StringBuilder();
            partName.append("--");
            partName.append(boundary);
            partName.append("\r\n");
            partName.append("Content-Disposition: form-data; name=\"" + "addWorkSignInValidPointParam" + "\";");
            partName.append("\r\n");
            partName.append("\r\n");

            JSONObject obj = new JSONObject();
            obj.put("unitId", currentSelectedWorkPlace.id);
            obj.put("pointId", currentAddPointId);
            obj.put("lat", String.valueOf(currentMyLocation.latitude));
            obj.put("lng", String.valueOf(currentMyLocation.longitude));
            obj.put("createUser", CurrentUser.getUserId());
            NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
            // Records the active network type name, or an empty string without a network.
            obj.put("pointType", (mNetworkInfo == null ? "" : mNetworkInfo.getTypeName()));
            obj.put("cellPhoneModel", android.os.Build.MODEL);
            partName.append(obj.toString());

            byte[] partNameBytes = partName.toString().getBytes("UTF-8");

            partName.setLength(0);
            partName.append("\r\n");
            partName.append("--");
            partName.append(boundary);
            partName.append("--");
            partName.append("\r\n");
            byte[] endpartNameBytes = partName.toString().getBytes("UTF-8");

            urlConn.connect();

            OutputStream os = null;
            try {
                os = urlConn.getOutputStream();
                os.write(partNameBytes);
                os.write(endpartNameBytes);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            int serverResponseCode = urlConn.getResponseCode();
            Log.d(TAG, "response code: " + serverResponseCode);
            Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

            InputStream is = null;
            String serverResponseString = "";
            try {
                is = urlConn.getInputStream();
                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(Math.max(1024, urlConn.getContentLength()));
                byte[] heapBuff = new byte[1024];
                int len = 0;
                while ((len = is.read(heapBuff)) > 0) {
                    byteArrayOS.write(heapBuff, 0, len);
                }
                serverResponseString = byteArrayOS.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, serverResponseString.substring(0, Math.min(256, serverResponseString.length())));

            String[] tags = serverResponseString.split("#");
            if (serverResponseCode == 200 && Boolean.parseBoolean(tags[0])) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message msg = processHandler.obtainMessage();
        if (success) {
            msg.what = 5;
            msg.sendToTarget();
        } else {
            msg.what = 3;
            msg.sendToTarget();
        }
    }

    /**
     * Sets closeMe so the pause caused by the attendance list finishes this activity.
     */
    public void viewMyAttendence() {
        closeMe = true;
        Intent it = new Intent(UserSignInNew.this, AppAttendanceList.class);
        startActivity(it);
    }

    /**
     * Refuses when there is no usable fix; otherwise it clears closeMe and asks for confirmation
     * before adding the point.
     */
    public void addCurrentPoint() {
        if (currentMyLocation == null || currentMyLocation.latitude == 0 || currentMyLocation.longitude == 0) {
            Toast.makeText(UserSignInNew.this, "没有获取到当前坐标点信息，请重试", Toast.LENGTH_LONG).show();
        } else {
            closeMe = false;
            showConfirmAddPointDialog();
        }
    }

    @Override
    protected void onPause() {
        // 未授权时地图尚未初始化
        if (mMapView != null) {
            // The map is null until permissions allow initMap, hence the check.
            mMapView.onPause();
        }
        super.onPause();
        // Finishing on pause means coming back always rebuilds the screen and downloads fresh
        // server time and records.
        if (closeMe) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null && mLocClient.isStarted()) {
            // Stops the location client so no more fixes reach the listener.
            mLocClient.stop();
        }
        // 关闭定位图层
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // Nulling the map makes any late listener callback take the early-return branch.
        mMapView = null;
        // 回收 bitmap 资源
        bdA.recycle();

        // Destroy加载窗体
        if (mainPd != null) {
            // Dismissing the dialog avoids leaking its window after the activity is gone.
            mainPd.dismiss();
        }

        // Shuts down the shared scheduled pool to stop the one-second clock ticker scheduled on
        // it.
        MainActivity.getScheduledThreadPool().shutdown();

        super.onDestroy();
    }

    /**
     * Main-thread receiver for the sign-in flow. Code 0 shows progress and disables the button, 1
     * shows an error with a vibration, 2 shows success, and 3 and 4 open the noon and final
     * early-leave confirmations with the click time from the bundle.
     */
    private Handler signInHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mBtnSignIn.setEnabled(false);
                        mainPd.setMessage("正在操作，请稍候...");
                        mainPd.show();
                        break;
                    case 1:
                        mainPd.dismiss();
                        Toast.makeText(UserSignInNew.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                        // Vibration pattern in milliseconds: no delay, then three 200 ms pulses
                        // with 50 ms gaps; -1 means no repeat.
                        myVibrator.vibrate(new long[]{0, 200, 50, 200, 50, 200}, -1);
                        break;
                    case 2:
                        // The new records were already added by the posts in signInToServer, which
                        // ran before this message in queue order, so the render shows them; the
                        // remark is cleared for the next punch.
                        renderTodaySignInRecord();
                        txtRemark.setText("");
                        mainPd.dismiss();

                        Toast.makeText(UserSignInNew.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();

                        // The off-work sound plays once a final punch has been built, otherwise
                        // the thanks sound; the player releases itself on completion.
                        final MediaPlayer startPlay = MediaPlayer.create(UserSignInNew.this,
                                isOffWork ? R.raw.offwork : R.raw.thanks);
                        startPlay.start();
                        startPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                startPlay.release();
                            }
                        });
                        myVibrator.vibrate(new long[]{0, 300}, -1);

                        // 主动上传位置到服务器
                        OfflineMsgHelper.requestMyCurrentLocation(UserSignInNew.this);

                        break;
                    case 3:
                        // The progress dialog is closed before the question appears, because the
                        // confirming path shows it again through message 0.
                        mainPd.dismiss();
                        questionAndSignInSecondTime(msg.getData().getLong("clickButtonTime"));
                        break;
                    case 4:
                        mainPd.dismiss();
                        questionAndSignInFourthTime(msg.getData().getLong("clickButtonTime"));
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Shows currentServerMiliSecond and then adds one second. Only the tick drives it, so between
     * ticks the punch time in signIn lags the shown value by the subtraction there.
     */
    private Handler showServerTimeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                if (msg.what == 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    Date curDate = new Date(currentServerMiliSecond);
                    String str = formatter.format(curDate);
                    mCurrentServerTime.setText(str);
                    currentServerMiliSecond += 1000;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Main-thread receiver for the download and marker flows: 0 shows progress, 1 fills the
     * spinner and applies the warnings, 2 and 3 show failure toasts, 4 drops a deleted point and 5
     * adds a new one.
     */
    private Handler processHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        // Setting the adapter and the selection fires onItemSelected, which draws
                        // the overlays, centers the map and renders today's records.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserSignInNew.this, android.R.layout.simple_spinner_item, lstWorkPlace);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mySpinner.setAdapter(adapter);
                        int selectedWorkPlaceIndex = ConfigHelper.getUserSignInWorkPlaceIndex(UserSignInNew.this);

                        // A saved index outside the current list falls back to the first place;
                        // for example, a saved 5 with three places gives 0.
                        if (selectedWorkPlaceIndex < 0 || selectedWorkPlaceIndex > (lstWorkPlace.size() - 1)) {
                            selectedWorkPlaceIndex = 0;
                        }
                        mySpinner.setSelection(selectedWorkPlaceIndex);

                        if (isWeekend) {
                            // These warnings appear only when the line is still hidden, so a
                            // device mismatch message set in onCreate keeps its text; showing one
                            // also disables the button.
                            if (txtInvalidInfo.getVisibility() == View.GONE) {
                                txtInvalidInfo.setText("今天是公司正常休息日，若需要加班，请到加班登记模块中进行操作");
                                txtInvalidInfo.setVisibility(View.VISIBLE);
                                mBtnSignIn.setEnabled(false);
                            }
                        } else {
                            // Working days also block punching while the device allows mock
                            // locations, as reported by ToolHelper.getCanMockPosition.
                            if (txtInvalidInfo.getVisibility() == View.GONE
                                    && ToolHelper.getCanMockPosition(getApplicationContext())) {
                                txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
                                txtInvalidInfo.setVisibility(View.VISIBLE);
                                mBtnSignIn.setEnabled(false);
                            }
                        }

                        mainPd.dismiss();

                        OfflineMsgHelper.requestMyCurrentLocation(UserSignInNew.this);

                        break;
                    case 2:
                        Toast.makeText(UserSignInNew.this, "数据获取失败，请重试", Toast.LENGTH_LONG).show();
                        mainPd.dismiss();

                        break;
                    case 3:
                        Toast.makeText(UserSignInNew.this, "操作失败，请重试", Toast.LENGTH_LONG).show();
                        mainPd.dismiss();

                        break;
                    case 4:
                        // 删除
                        final Marker marker = selectedMarker;
                        // Takes the point stored in the tapped marker, removes it from the list
                        // and redraws the place, so its circle disappears.
                        WorkSignInValidPoint p = (WorkSignInValidPoint) marker.getExtraInfo().getSerializable("validPoint");
                        mWorkSignInValidPointData.remove(p);
                        renderOverlay();
                        mainPd.dismiss();

                        Toast.makeText(UserSignInNew.this, "操作成功", Toast.LENGTH_LONG).show();

                        break;
                    case 5:
                        // Builds the local copy from the id sent to the server and the current
                        // location, then draws it without redrawing the other overlays.
                        WorkSignInValidPoint p1 = new WorkSignInValidPoint();
                        p1.id = currentAddPointId;
                        p1.unitId = currentSelectedWorkPlace.id;
                        p1.lat = Float.parseFloat(String.valueOf(currentMyLocation.latitude));
                        p1.lng = Float.parseFloat(String.valueOf(currentMyLocation.longitude));
                        mWorkSignInValidPointData.add(p1);
                        addOverlayValidPoint(p1);
                        mainPd.dismiss();

                        Toast.makeText(UserSignInNew.this, "操作成功", Toast.LENGTH_LONG).show();
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Orders rules by clockInIndex ascending for the sort in renderOverlay.
     */
    class SortBySignInIndex implements Comparator<WorkSignInPlaceRules> {
        public int compare(WorkSignInPlaceRules arg0, WorkSignInPlaceRules arg1) {
            if (arg0.clockInIndex < arg1.clockInIndex) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
