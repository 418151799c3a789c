/*
 * Loads the details of one business-trip application from the server, lets the user end that trip
 * from their current map position, and posts the result back to the caller. On creation a worker
 * thread fetches the trip by the id in the launching intent. Two main-thread handlers fill the
 * form and the approval history from that data, or show the outcome of a submit. The map and a
 * location client run alongside, and each location fix updates currentMyLocation, which a submit
 * needs before it can send. A submit first checks the start time and the expected end time, asks
 * for confirmation, then posts a JSON payload on a worker thread.
 */
package net.pelvonia.android.businesstrip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessTripEnd extends Activity {

	private static final String TAG = "BusinessTripEnd";
	/**
	 * Looked up once in onCreate; submitToServer checks it for an active Wi-Fi or mobile network
	 * before opening any connection.
	 */
	private ConnectivityManager sockMan;
	private TextView tv_UserName,tv_UserPosition,tv_UserGroup,tv_BusinessTripAddress,
	tv_BusinessTripReasons,tv_BusinessTripDistanceType,tv_TripMode,tv_BusinessTripStartTime,
	tv_BusinessTripStartTimeDay,tv_ExpectTime,tv_ExpectTimeDay,tv_ApplySumDay,
	tv_ApprovalName,tv_ApprovalNameGroup,
	tv_submitTime,tv_ApplyMessage;
    private RelativeLayout rl_ApprovalNameGroup;
	/**
	 * infoid is the application id from the launching intent; it goes into the fetch URL and the
	 * submit payload.
	 */
	private String currentDate,infoid;
	/**
	 * Set on the worker thread just before submitting; the success branch of submitHandler puts it
	 * into the result intent.
	 */
	private String BusinessTripParam;//完结提交的参数
	private Button btnMapViewType;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Null until the first location fix; SubmitAppClick refuses to send while it is still null.
	 */
	private LatLng currentMyLocation;
	private LocationClient mLocClient;
	private MyLocationConfiguration.LocationMode mCurrentMode;//地图定位模式
	private ArrayList<AuditListItem> AuditList;
	private LinearLayout ll_process,rl_ShowProcess;
	private ImageView img_Show;
	private BusinessTripItem currentApplyItem;
	/**
	 * Set here and not read anywhere in this class.
	 */
	private boolean isPass=true;
	private int AuditProcessState=0;//获取当前审核流程的状态
	private TextView mCurrentPosition,txtInvalidInfo,tv_boottom,tv_boottomApprovalNameGroup,tv_Submit;
	/**
	 * Starts as an empty item whose ID is null; SubmitAppClick uses that null ID to tell that the
	 * fetch has not filled it yet.
	 */
	private BusinessTripItem BusinessTripInfo=new BusinessTripItem();
	/**
	 * Locale.US keeps the decimal separator a '.', so getDays can pass the formatted text straight
	 * to Double.valueOf.
	 */
	private DecimalFormat df = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));//精确小数点后一位
	public MyLocationListenner myListener = new MyLocationListenner();
	private boolean	needApprove=false;
	/**
	 * Centres of the areas tested in the location listener; nothing in this class adds to it.
	 */
	private ArrayList<LatLng> mPtArray=new ArrayList<LatLng>();
	/**
	 * Cleared by the first fix, so the map recentres on the user only once, and later fixes do not
	 * fight the user's panning.
	 */
	private boolean isFirstLoc = true;//是否首次进行定位
    /**
     * Taken from the fetch response; initAuditList draws this many records from AuditList.
     */
    private int AuditCount=0;//审批记录数
    private ProgressDialog mainPd;
    private int IsAuditPass=1;
    private int NeedAuditCount=0;//还需要审批的人数
    /**
     * Ids of the approvers who have not yet approved, separated by '|'; initAuditList resolves
     * them to names while the trip is still under approval.
     */
    private String NoAudit="";//未审批的人
    /**
     * Days used so far when the trip ends early, as computed by getDays, in steps of 0.5. It is
     * sent as AdvanceTime when it differs from the applied total.
     */
    private double advanceSum=0;//提前完成，出差申请剩余时间
    /**
     * Filled only on the early-finish path with the displayed expected date and time; otherwise it
     * is sent as an empty string.
     */
    private String AdvanceExpectEndTime="";//预计返回时间
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Sets up the progress dialog and views, starts the trip fetch on the shared thread pool,
		// and then starts the map, asking for runtime permissions first on Android 6.0 and later.
		// The fetch reports back through searchHandler, so it can finish before or after the map
		// is ready.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_businesstrip_end);
		
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在提交，请稍候...");
		mainPd.setCancelable(false);
		
		sockMan=(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		tv_UserName=(TextView)this.findViewById(R.id.tv_UserName);
		tv_UserPosition=(TextView)this.findViewById(R.id.tv_UserPosition);
		tv_UserGroup=(TextView)this.findViewById(R.id.tv_UserGroup);
		tv_BusinessTripAddress=(TextView)this.findViewById(R.id.tv_BusinessTripAddress);
		tv_BusinessTripReasons=(TextView)this.findViewById(R.id.tv_BusinessTripReasons);
		tv_BusinessTripDistanceType=(TextView)this.findViewById(R.id.tv_BusinessTripDistanceType);
		tv_TripMode=(TextView)this.findViewById(R.id.tv_TripMode);
		tv_BusinessTripStartTime=(TextView)this.findViewById(R.id.tv_BusinessTripStartTime);
		tv_BusinessTripStartTimeDay=(TextView)this.findViewById(R.id.tv_BusinessTripStartTimeDay);
		tv_ExpectTime=(TextView)this.findViewById(R.id.tv_ExpectTime);
		tv_ExpectTimeDay=(TextView)this.findViewById(R.id.tv_ExpectTimeDay);
		tv_ApplySumDay=(TextView)this.findViewById(R.id.tv_ApplySumDay);
		rl_ApprovalNameGroup=(RelativeLayout)this.findViewById(R.id.rl_ApprovalNameGroup);
		tv_ApprovalNameGroup=(TextView)this.findViewById(R.id.tv_ApprovalNameGroup);
		tv_boottomApprovalNameGroup=(TextView)this.findViewById(R.id.tv_boottomApprovalNameGroup);
		mCurrentPosition=(TextView)findViewById(R.id.tv_gpsPosition);//当前坐标
		AuditList=new ArrayList<AuditListItem>();
		ll_process=(LinearLayout)this.findViewById(R.id.ll_process);
		tv_submitTime=(TextView)this.findViewById(R.id.tv_submitTime);
		tv_ApplyMessage=(TextView)this.findViewById(R.id.tv_ApplyMessage);
		rl_ShowProcess=(LinearLayout)this.findViewById(R.id.ll_process);
		img_Show=(ImageView)this.findViewById(R.id.img_Show);
		
		//接收对象
	    infoid = getIntent().getStringExtra("applicationId");
		// Reads the "applicationId" extra; the fetch runs only when it is non-empty.
		if(!infoid.isEmpty())
		{
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initMyBusinessTripInfo();
				}
			});
		}
		
		ImageButton btnBack=(ImageButton)this.findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});		
		currentDate=ToolHelper.getCurrentDate();
		btnMapViewType=(Button)findViewById(R.id.btnMapViewType);
		mCurrentMode=MyLocationConfiguration.LocationMode.NORMAL;//初始化模式
		btnMapViewType.setText("普通");
		// Switches between NORMAL and FOLLOWING location modes and keeps the button text in step,
		// using the same direction-enabled configuration each time.
		btnMapViewType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mCurrentMode) {
				case NORMAL:
					btnMapViewType.setText("跟随");
					mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
					mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
					break;
				case FOLLOWING:
					btnMapViewType.setText("普通");
					mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
					mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
					break;
				default:
					break;
				}
			}
		});	
		//提交按钮
		tv_Submit = (TextView) this.findViewById(R.id.tv_Submit);
		//错误提示
		txtInvalidInfo=(TextView)this.findViewById(R.id.tv_invalidDeviceIdInfo);
		// When the user's registered device id differs from this device's id, a warning is shown
		// and the submit button is hidden, so no submit can start from here.
		if (!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(this))) {
			txtInvalidInfo.setVisibility(View.VISIBLE);
			tv_Submit.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			showContacts();
		}else{
			initMap();
		}
	}
	/**
	 * Asks for all five permissions under request code 1001 when any one of them is missing;
	 * onRequestPermissionsResult then decides whether to start the map. When all five are already
	 * granted, the map starts right away.
	 */
	private void showContacts() {
		//检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
		if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
				|| getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
		}else{
			initMap();
		}
	}
	/**
	 * Creates the map centred on the company coordinates from string resources at zoom 18, with
	 * zoom limited to 10–20, enables the my-location layer, and starts a high-accuracy location
	 * client. The client reports to myListener once a second in bd09ll coordinates, which match
	 * the map's coordinate system.
	 */
	private void initMap()
	{
		//地图							
		mMapView = (MapView)findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.setMaxAndMinZoomLevel(20.0f, 10.0f);
	
		//地图工厂设定地图状态，定位。
		LatLng point = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)),Float.parseFloat(getString(R.string.app_company_lng)));
		// Sets the centre first and then animates the zoom; the two updates are separate, so the
		// pan happens at once and the zoom animates.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));		
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18);
		mBaiduMap.animateMapStatus(msu);
		UiSettings mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setOverlookingGesturesEnabled(false);
		mUiSettings.setRotateGesturesEnabled(true);
		mUiSettings.setScrollGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		mBaiduMap.setMyLocationEnabled(true);
		//初始化位置
		MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,true,null);
		mBaiduMap.setMyLocationConfigeration(config);
		// 定位初始化
		mLocClient = new LocationClient(this);
		// The listener must be registered before start(), or the first fixes would be lost.
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setProdName(getString(net.pelvonia.switchbutton.R.string.app_name)); //设置产品线名称。
		option.setAddrType("all");//返回的定位结果包含地址信息
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		option.setNeedDeviceDirect(false);//不需要返回手机机头的方向
		option.setOpenGps(true);//设置是否使用gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	//得到权限之后
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request 1001 is handled. Access counts as granted only when the result array is
		// non-empty and every entry is PERMISSION_GRANTED, because a request that was interrupted
		// comes back with an empty array. If access is refused the map and location client never
		// start, so currentMyLocation stays null and any submit stops with the "locating" message.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1001) {
			boolean allow = grantResults.length > 0;
			//判断是否全部授权
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allow = false;
					break;
				}
			}
			if (allow) {
				initMap();
			} else {
				Toast.makeText(getApplicationContext(), "对应的权限被阻止，无法打卡，请打开权限后重试~", Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * 向服务器端发送出差完结信息
	 * @param BusinessTripParam
	 */
	public void submitToServer(String BusinessTripParam)
	{
		// Runs on a worker thread. It always ends by sending exactly one message to submitHandler:
		// what=2 on success, what=1 with a message to show otherwise. Success requires HTTP 200
		// and a JSON body whose "Result" is true.
		boolean isSuccess=false;
		
		// One message and bundle serve all three outcome branches; each branch sets what and the
		// text before sending.
		Message msg=submitHandler.obtainMessage();
		Bundle bundle=new Bundle();
		
		NetworkInfo info=sockMan.getActiveNetworkInfo();
		if(info == null)
		{
			msg.what = 1;
			bundle.putString("businessTripInfo", "网络连接不可用，请稍后再试");	
			msg.setData(bundle);
			msg.sendToTarget();
		}
		else
		{
			String sockType=info.getTypeName();
			// Type names are compared in lower case, so "WIFI" and "MOBILE" both match; any other
			// connected type is treated as no network.
			if(info.isConnected() && (sockType.toLowerCase().equals("wifi") || sockType.toLowerCase().equals("mobile") || sockType.toLowerCase().equals("cellular")))
			{					
				HttpURLConnection urlConnection=null;
				InputStream instream=null;
				OutputStream os=null;
				try
				{ 
				    // The access key goes in the query string, and the trip data goes in the POST
				    // body.
				    URL url = new URL(ConfigHelper.getServerWebRoot(this)+getResources().getString(R.string.server_mybusinesstrip_end_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey());
					if(ConfigHelper.getUseHttps(this))
					{
						if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
							ToolHelper.trustAllHosts(); //  the server might not be configured with ca.crt, so trust everything
						}
					    HttpsURLConnection httpsUrlConnection=(HttpsURLConnection)url.openConnection();
						urlConnection=httpsUrlConnection;						
						if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
							httpsUrlConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY); //  the server might not be configured with ca.crt, so trust everything
						}
					}
					else
					{
						urlConnection = (HttpURLConnection)url.openConnection();
					}
					//设置超时时间
					urlConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);// unit ms
					// Both timeouts are stored in resources as seconds and converted here to
					// milliseconds, e.g. "30" becomes 30000.
					urlConnection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000); //unit ms
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					// A hand-built multipart body with the fixed boundary "+++++": an opening
					// boundary line, one form field carrying the JSON payload, then the closing
					// boundary.
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
					byte[] boundaryLineBytes=("--+++++\r\n").getBytes("UTF-8");
					byte[] dataBeginLineBytes=("Content-Disposition: form-data; name=\"bsinessTripParam\";\r\n\r\n"+BusinessTripParam+"\r\n").getBytes("UTF-8");
					byte[] dataEndLineBytes=("\r\n--+++++--\r\n").getBytes("UTF-8");
					urlConnection.connect();
					try
					{
						os = urlConnection.getOutputStream();
						os.write(boundaryLineBytes);
						os.write(dataBeginLineBytes);
						os.write(dataEndLineBytes);
						os.flush();
					}
					finally
					{
						DownloadHelper.safeClose(os);
					}
					// Reading the response code first lets the body be read afterwards; a non-200
					// response usually makes getInputStream throw, which ends up in the catch as a
					// failure.
					int resp=urlConnection.getResponseCode();
					Log.d(TAG, "response code: "+resp);
					Log.d(TAG, "response headers: "+urlConnection.getHeaderFields());

					String result="";
					try
					{
						instream=urlConnection.getInputStream();
						// Presizes the buffer to the Content-Length, but never below 1024 bytes,
						// because getContentLength returns -1 when the length is unknown.
						ByteArrayOutputStream baos=new ByteArrayOutputStream(Math.max(1024, urlConnection.getContentLength()));
						byte[] buff=new byte[1024];
						int len=0;
						while((len=instream.read(buff))>0)
						{
					        baos.write(buff,0,len);
						}
						result=baos.toString("UTF-8");
					}
					finally
					{
						DownloadHelper.safeClose(instream);
					}
					Log.d(TAG, "got response from server");
					Log.d(TAG, result.substring(0, Math.min(256, result.length())));
					// The body is parsed before the status is checked, so a body that is not JSON
					// counts as a failure even on HTTP 200.
					JSONObject jsonObj=new JSONObject(result);
					if(resp == HttpURLConnection.HTTP_OK)
					{
						if(jsonObj.getBoolean("Result"))
						{
						   isSuccess=true;
						}
					}
				
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					isSuccess=false;
				}
				if(!isSuccess){
					msg.what = 1;
				    bundle.putString("businessTripInfo", "提交失败，请重试");	
				}
				else
				{
					msg.what = 2;
					bundle.putString("businessTripInfo", "提交成功");//返回一个字符串值，表示固定提示
				}
				msg.setData(bundle);
				msg.sendToTarget();
			}
			else
			{
				msg.what = 1;
				bundle.putString("businessTripInfo", "网络连接不可用，请稍后再试");	
				msg.setData(bundle);		
				msg.sendToTarget();	
			}
		}
	}
	/**
	 * Handles the submit tap. It needs the fetched trip, an end time strictly later than the trip
	 * start, and, when ending before the expected end, at least 0.5 days used. The confirmation
	 * text then says "early" only on that early path. Confirming shows the progress dialog and
	 * builds and sends the payload on a worker thread.
	 */
	public void SubmitAppClick(View view)
	{
		if (BusinessTripInfo.ID == null)
		{
			Toast.makeText(BusinessTripEnd.this, "加载数据失败，请稍后重试", Toast.LENGTH_LONG).show();
			return;
		}
		// Mode 0 compares now with the start date and time shown on screen; the two being in the
		// same minute counts as not later.
		if (!dateCompare(0))//完结时间必须大于外出开始时间
		{
			Toast.makeText(BusinessTripEnd.this, "完结时间必须大于外出开始时间!", Toast.LENGTH_LONG).show();
			return;
		}
		
		String advanceText="";
		// Mode 1 returns false while now is not yet past the expected end, which marks the finish
		// as early.
		if (!dateCompare(1))//提前完结
		{
			advanceText= "'提前'";
			AdvanceExpectEndTime = tv_ExpectTime.getText().toString()+" "+tv_ExpectTimeDay.getText().toString();
			// Fills advanceSum from the start date, the start half-day and the current hour.
			// Example: starting at 13:00 and ending at 10:00 the next day gives 1 − 0.5 + 0 = 0.5,
			// which is allowed; ending at 11:00 on the start day gives 0 − 0.5 + 0 = -0.5, which
			// is refused.
			getDays();
			if(advanceSum < 0.5){
				Toast.makeText(BusinessTripEnd.this, "出差时间不能小于0.5天!", Toast.LENGTH_LONG).show();
				return;
			}
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("是否确定"+advanceText+"完结该次出差？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MainActivity.cachedThreadPool.execute(new Runnable()
				{
					@Override
					public void run() 
					{
						// Message 0 makes submitHandler show the progress dialog on the main
						// thread; the failure and success messages dismiss it later.
						submitHandler.sendEmptyMessage(0);
						try
						{
							String num1="";
							String num2="";
							final JSONObject jsonObj=new JSONObject();
							// AdvanceTime stays empty when the used days equal the applied total
							// as text. Example: applied "3.0" with advanceSum 3.0 gives equal
							// strings, so it sends "". On the on-time path advanceSum is 0, and
							// "0.0" is also sent as "".
							num1=tv_ApplySumDay.getText().toString();
							num2=String.valueOf(advanceSum);
							if(num1.equals(num2)){
								num1="";
							}else{
								num1=String.valueOf(advanceSum);
							}
							jsonObj.put("id", infoid);
							// Thrown before anything is sent, so the catch below shows this text
							// as the failure toast and dismisses the dialog.
							if (currentMyLocation == null) {
								throw new Exception("正在定位，请稍后再试");
							}
							jsonObj.put("inlat", String.valueOf(currentMyLocation.latitude).toString());
							jsonObj.put("inlng", String.valueOf(currentMyLocation.longitude).toString());
							jsonObj.put("coordinate", mCurrentPosition.getText().toString());
							jsonObj.put("AdvanceTime",num1.equals("0.0")?"":num1);
							jsonObj.put("AdvanceExpectEndTime",AdvanceExpectEndTime);
							// Kept in the field so the success branch of submitHandler can return
							// it to the caller.
							BusinessTripParam = jsonObj.toString();
							submitToServer(jsonObj.toString());
						}
						catch(Exception e)
						{
							e.printStackTrace();
							// Covers JSON errors and the missing-location case; submitToServer
							// reports its own network and server failures.
							Message msg=submitHandler.obtainMessage();
							Bundle bundle=new Bundle();
							msg.what = 1;
							bundle.putString("businessTripInfo", e.getMessage());			
							msg.setData(bundle);
							msg.sendToTarget();
						}
					}
				});
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}
	/**
	 * Looks up colleagues for the given id string in the local database and joins their real names
	 * with "、", dropping the trailing separator. Example: two matches A and B give "A、B"; no
	 * matches give "".
	 */
	private String getUserName(String UserIDs){
		DBManager dbmanager =DBManager.getInstance(BusinessTripEnd.this);
		ArrayList<ColleagueInfo> lstColleague=dbmanager.queryColleagueByUserIds(UserIDs);	
		String approvalName="";
		for (ColleagueInfo colleagueInfo : lstColleague) {
			approvalName+=colleagueInfo.realName+"、";
		}
		if(approvalName.length()>0){
			approvalName=approvalName.substring(0, approvalName.length()-1);
		}
		return approvalName;
	}
	/**
	 * Runs on a worker thread. It posts the fixed form field getBusinessTripInfo for infoid, and
	 * on HTTP 200 with "Result" true it fills the audit counters, BusinessTripInfo and AuditList.
	 * It then signals searchHandler: 0 then 1 on success, 2 on any failure. Failure leaves
	 * BusinessTripInfo.ID null.
	 */
	private void initMyBusinessTripInfo()
	{
		boolean isSuccess=false;
		
		HttpURLConnection urlConnection=null;
		InputStream instream=null;
		OutputStream os=null;
		try
		{
		    // Unlike the submit call, the id travels in the query string, and there is no network
		    // check before connecting.
		    URL url = new URL(ConfigHelper.getServerWebRoot(this)+getResources().getString(R.string.server_mybusinesstrip_info_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()+"&id="+infoid);
			if(ConfigHelper.getUseHttps(this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts(); //  the server might not be configured with ca.crt, so trust everything
				}
			    HttpsURLConnection httpsUrlConnection=(HttpsURLConnection)url.openConnection();
				urlConnection=httpsUrlConnection;						
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					httpsUrlConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY); //  the server might not be configured with ca.crt, so trust everything
				}
			}
			else
			{
				urlConnection = (HttpURLConnection)url.openConnection();
			}
			//设置超时时间
			urlConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);// unit ms
			urlConnection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000); //unit ms
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			String requestString="IWantToGetBusinessTripInfo";
			
			StringBuilder sb=new StringBuilder();
			sb.append("--").append("+++++").append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append("getBusinessTripInfo").append("\";").append("\r\n");
			sb.append("\r\n");
			sb.append(requestString);
			byte[] dataBeginLineBytes=sb.toString().getBytes("UTF-8");
			byte[] dataEndLineBytes=("\r\n--+++++--\r\n").getBytes("UTF-8");
			
			urlConnection.connect();					 
			try
			{
				os = urlConnection.getOutputStream();
				os.write(dataBeginLineBytes);
				os.write(dataEndLineBytes);
				os.flush();
			}
			finally
			{
				DownloadHelper.safeClose(os);
			}
			
			// As in submitToServer, the code is read before the body, and the body must parse as
			// JSON whatever the status.
			int resp=urlConnection.getResponseCode();
			Log.d(TAG, "response code: "+resp);
			Log.d(TAG, "response headers: "+urlConnection.getHeaderFields());

			String result="";
			try
			{
				instream=urlConnection.getInputStream();
				ByteArrayOutputStream baos=new ByteArrayOutputStream(Math.max(1024, urlConnection.getContentLength()));
				byte[] buff=new byte[1024];
				int len=0;
				while((len=instream.read(buff))>0)
				{
			        baos.write(buff,0,len);
				}
				result=baos.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(instream);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, result.substring(0, Math.min(256, result.length())));
			JSONObject jsonObj=new JSONObject(result);
			if(resp == HttpURLConnection.HTTP_OK)
			{
				if(jsonObj.getBoolean("Result"))
				{
					IsAuditPass = jsonObj.getInt("IsAuditPass");
					AuditCount = jsonObj.getInt("AuditCount");
					NeedAuditCount = jsonObj.getInt("NeedAuditCount");
					NoAudit = jsonObj.getString("NoAudit");
					// "MyBusinessTripInfo" arrives as a JSON array encoded inside a string, so it
					// is parsed a second time.
					JSONArray jarr=new JSONArray(jsonObj.getString("MyBusinessTripInfo"));
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject node=jarr.getJSONObject(i);						
						BusinessTripItem businessTripItem=new BusinessTripItem();
						String BusinessTripState =  node.getString("BUSINESSTRIPSTATE");
						businessTripItem.UserName = node.getString("USERNAME");
						businessTripItem.UserPosition =  node.getString("USERPOSITION");
						businessTripItem.UserGroup =  node.getString("USERGROUP");
						businessTripItem.BusinessTripAddress =  node.getString("BUSINESSTRIPADDRESS");
						businessTripItem.BusinessTripReasons =  node.getString("BUSINESSTRIPREASONS");
						businessTripItem.BusinessTripDistanceType =  node.getString("BUSINESSTRIPDISTANCETYPE");
						businessTripItem.TripMode = node.getString("TRIPMODE");
						businessTripItem.BusinessTripStartTime = node.getString("BUSINESSTRIPSTARTTIME");
						businessTripItem.BusinessTripStartTimeWeekDay = node.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
						businessTripItem.BusinessTripStartTimeDay = node.getString("BUSINESSTRIPSTARTTIMEDAY");
						businessTripItem.ExpectEndTime = node.getString("EXPECTENDTIME");
						businessTripItem.ExpectEndTimeWeekDay = node.getString("EXPECTENDTIMEWEEKDAY");
						businessTripItem.ExpectEndTimeDay = node.getString("EXPECTENDTIMEDAY");
						businessTripItem.BusinessTripTime = node.getString("BUSINESSTRIPTIME");
						businessTripItem.SubmitInLat = node.getString("SUBMITINLAT");
						businessTripItem.SubmitInLng = node.getString("SUBMITINLNG");
						businessTripItem.SubmitCoordinate = node.getString("SUBMITCOORDINATE");
						businessTripItem.ApplySubmitTime = formatDateText(node.getString("APPLYSUBMITTIME"), 1);
						businessTripItem.approvalIDGroup = node.getString("APPROVALIDGROUP");
						businessTripItem.BusinessTripState = BusinessTripState;
						// An empty refusal reason is replaced with "无理由" ("no reason given").
						businessTripItem.RefuseReason =  node.getString("REFUSEREASON").equals("")?"无理由":node.getString("REFUSEREASON");
						businessTripItem.BusinessTripTime =  node.getString("BUSINESSTRIPTIME");
						businessTripItem.ID = node.getString("ID");
						businessTripItem.approvalID = node.getString("APPROVALID");
						// Each element overwrites BusinessTripInfo, so with several elements the
						// last one is the one shown.
						BusinessTripInfo=businessTripItem;
					}
					// Records are parsed only when AuditCount is positive; initAuditList then
					// reads AuditCount entries, so the server's count must not exceed the array
					// length.
					if(AuditCount > 0){
						JSONArray jarr1=new JSONArray(jsonObj.getString("AuditList"));
						for (int i = 0; i < jarr1.length(); i++) {
							JSONObject node=jarr1.getJSONObject(i);						
							AuditListItem auditItem=new AuditListItem();
							auditItem.ApprovalID = node.getInt("APPROVALID");
							auditItem.ApprovalName = node.getString("APPROVALNAME");
							auditItem.ApprovalTime = node.getString("APPROVALTIME");
							auditItem.IsPass = node.getInt("ISPASS");
							auditItem.Opinion = node.getString("OPINION");
							AuditList.add(auditItem);
						}
					}		    
					isSuccess=true;
					
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			isSuccess=false;
		}
		if(!isSuccess)
		{
			searchHandler.sendEmptyMessage(2);
		}
		else
		{
			// Message 0 shows the progress dialog, and message 1 then fills the views and
			// dismisses it; both are queued on the same Looper, so they run in this order.
			searchHandler.sendEmptyMessage(0);
			Message msg=searchHandler.obtainMessage();
			msg.what =1;
			msg.sendToTarget();
		}
	}	
	/**
	 * The map must follow the activity lifecycle; mMapView stays null when the permissions were
	 * refused, hence the checks here and in onResume.
	 */
	@Override
	protected void onPause() {
		//在Activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		//在Activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}
	/**
	 * Stops location updates first so the listener receives no fixes after the map is gone, then
	 * disables the layer and destroys the view. Dismissing the dialog here keeps the window from
	 * outliving the activity.
	 */
	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		if (mLocClient != null && mLocClient.isStarted())
		{
			mLocClient.stop();
		}
		// 关闭定位图层
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(false);
		}
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		mMapView = null;
		// Releases the marker bitmap created when the activity was constructed.
		bdA.recycle();
		if (mainPd != null) {
			mainPd.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * 完结提交结果处理
	 */
	private Handler submitHandler=new Handler(){
		// Runs on the main thread, as the Handler was created during construction there. what=0
		// shows the progress dialog. what=2 shows a success toast, sets RESULT_OK and finishes.
		// what=1 dismisses the dialog and shows the text from the bundle.
		public void handleMessage(Message msg)
		{
			if(Thread.currentThread().isInterrupted()){
				super.handleMessage(msg);
				return;
			}
			switch(msg.what)
			{
				case 0:
					mainPd.show();
					break;
				case 2:
					Bundle bundle=msg.getData();
					Intent intent = new Intent();
					intent.putExtra("BusinessTripParam",BusinessTripParam);
					BusinessTripEnd.this.setResult(RESULT_OK, intent);
					Toast.makeText(BusinessTripEnd.this, bundle.getString("businessTripInfo"), Toast.LENGTH_LONG).show();
					mainPd.dismiss();
					Intent it = new Intent();
					BusinessTripEnd.this.setResult(RESULT_OK, it);
					BusinessTripEnd.this.finish();
					break;
				case 1:
					mainPd.dismiss();
					Bundle bd=msg.getData();
					Toast.makeText(BusinessTripEnd.this, bd.getString("businessTripInfo"), Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 出差申请详情
	 */
	private Handler searchHandler=new Handler(){
		// Main-thread side of the trip fetch: 0 shows the progress dialog, 1 fills every view from
		// BusinessTripInfo and builds the approval history, and 2 only dismisses the dialog.
		public void handleMessage(Message msg)
		{
			if(Thread.currentThread().isInterrupted()){
				super.handleMessage(msg);
				return;
			}
			switch(msg.what)
			{
				case 0:
					mainPd.show();
					break;
				case 1:
					
					// The mock-location check runs only while no device-id warning is showing, so
					// that warning keeps its text. If mock locations are allowed, a warning
					// appears and submit is hidden.
					if (txtInvalidInfo.getVisibility()==View.GONE) {
						if(ToolHelper.getCanMockPosition(getApplicationContext())){
							txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
							txtInvalidInfo.setVisibility(View.VISIBLE);
							tv_Submit.setVisibility(View.GONE);
						}
					}
					
					BusinessTripItem businessTripItem = BusinessTripInfo;
					
					tv_UserName.setText(businessTripItem.UserName);
					tv_UserPosition.setText(businessTripItem.UserPosition);
					tv_UserGroup.setText(businessTripItem.UserGroup);
					tv_BusinessTripAddress.setText(businessTripItem.BusinessTripAddress);
					tv_BusinessTripReasons.setText(businessTripItem.BusinessTripReasons);
					tv_BusinessTripDistanceType.setText(businessTripItem.BusinessTripDistanceType);
					tv_TripMode.setText(businessTripItem.TripMode);
					tv_BusinessTripStartTime.setText(businessTripItem.BusinessTripStartTime+" "+businessTripItem.BusinessTripStartTimeWeekDay);
					tv_BusinessTripStartTimeDay.setText(businessTripItem.BusinessTripStartTimeDay);
					// With no expected end date, the start date is shown instead, and the end time
					// falls back to "17:30". dateCompare(1) reads these same views, so the
					// fallbacks decide whether a finish counts as early.
					tv_ExpectTime.setText(businessTripItem.ExpectEndTime.equals("")?businessTripItem.BusinessTripStartTime+" "+businessTripItem.BusinessTripStartTimeWeekDay
							:businessTripItem.ExpectEndTime+" "+businessTripItem.ExpectEndTimeWeekDay);
					tv_ExpectTimeDay.setText(businessTripItem.ExpectEndTimeDay.equals("")?"17:30":businessTripItem.ExpectEndTimeDay);
					tv_ApplySumDay.setText(businessTripItem.BusinessTripTime);
					String approvalIDGroup = businessTripItem.approvalIDGroup;
					// Approver ids are stored as a '|'-separated string; removing the bars before
					// the lookup gives the id text the database query expects. An empty group
					// shows "无" ("none").
					tv_ApprovalNameGroup.setText(approvalIDGroup.equals("")?"无":getUserName(approvalIDGroup.replace("|", "")));					
					tv_submitTime.setText(businessTripItem.ApplySubmitTime);
					// Says "you submitted" when the applicant's name equals the signed-in user's
					// real name; otherwise it names the applicant.
					tv_ApplyMessage.setText(businessTripItem.UserName.equals(CurrentUser.getUserRealName())?"你提交了申请。":businessTripItem.UserName+"提交了申请。");
					// Must run after the fields above are set, because it reads
					// BusinessTripInfo.BusinessTripState and the audit data loaded by the fetch.
					initAuditList();
					mainPd.dismiss();
					break;
				case 2:
					mainPd.dismiss();
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Receives fixes from the location client on each one-second scan. It moves the location dot,
	 * recentres the map on the first fix, and keeps currentMyLocation current for the submit
	 * payload.
	 */
	public class MyLocationListenner implements BDLocationListener
	{
		public void onReceivePoi(BDLocation location) {		
			
		}
		@Override
		public void onReceiveLocation(BDLocation location) 
		{				
			// Direction is fixed at 0 because the client is set not to report device heading.
			MyLocationData locData = new MyLocationData.Builder()
			.direction(0) // 此处设置开发者获取到的方向信息，顺时针0-360
			.latitude(location.getLatitude())
			.longitude(location.getLongitude())
			.build();
		
			mBaiduMap.setMyLocationData(locData);
			
			if (isFirstLoc)
			{
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));		
				MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18);
				mBaiduMap.animateMapStatus(msu);
			}
		    									
			// Replaced on every fix, so a submit sends the latest position at the moment its
			// payload is built.
			currentMyLocation=new LatLng(location.getLatitude(),location.getLongitude());
			Boolean isInArea = false;
			if(currentMyLocation.latitude!=0 && currentMyLocation.longitude!=0)
			for(LatLng point:mPtArray)
			{
				isInArea=SpatialRelationUtil.isCircleContainsPoint(point, CurrentUser.getUserSignInRadius(), currentMyLocation);
				if(isInArea == true){
					isInArea= true;
					break;
				}					
			}			
			// The address text is set only for network-based fixes; other fix types leave the
			// previous address in place.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation){
				mCurrentPosition.setText(location.getAddrStr());
			}
		}
	}
	/**
	 * Created as a field initializer, which runs when the activity is constructed, before
	 * onCreate.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
	/**
	 * 计算时间差
	 * @param mode =0,与出差开始时间比较，=1,与预计结束时间比较
	 * @return 当前时间晚于所比较的时间时返回true
	 */
	private boolean dateCompare(int mode){
		// Returns true only when the current minute is strictly later than the chosen moment. The
		// moment is built from the first 10 characters (the yyyy-MM-dd date) of the date label
		// plus the separate HH:mm label, so those labels must start with a full date. Example:
		// with a start label beginning with a date and a time label "09:00", calling at 09:00 that
		// day gives a difference of 0 and returns false.
		String date1 = "";//待比较的时间
		String   format   =   "yyyy-MM-dd HH:mm";   
		switch(mode){
		case 0:
			String BusinessTripStartTimeDay = tv_BusinessTripStartTimeDay.getText().toString();
			date1 = tv_BusinessTripStartTime.getText().toString().substring(0, 10)+" "+BusinessTripStartTimeDay;
			break;
		case 1:
			String ExpectEndTimeDay = tv_ExpectTimeDay.getText().toString();
			date1 = tv_ExpectTime.getText().toString().toString().substring(0, 10)+" "+ExpectEndTimeDay;
			break;
		}
		if(date1 == null || date1.equals("")){
			return false;
		}
		//返回当前日期
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		// Formatting and reparsing the current time drops seconds and milliseconds, so both sides
		// are compared at minute precision.
		String currentStr = formatter.format(currentDate);
		
		Date startDate = null;
		Date endDate = null;
		try {   
	    	endDate = formatter.parse(currentStr);   
	    	startDate = formatter.parse(date1); 
		} catch (Exception e) {   
		}
		long sub = endDate.getTime() - startDate.getTime();   //时间差		
		if(sub>0){
			return true;
		}
		return false;
	}
	private String getUserNameSingle(int UserID){
		DBManager dbmanager =DBManager.getInstance(BusinessTripEnd.this);
		ColleagueInfo colleagueInfo = dbmanager.queryColleagueByUserId(UserID);		
		return colleagueInfo!=null?colleagueInfo.realName:"查无此人";
	}
	
	/**
	 * 查看详情
	 * @param view
	 */
	public void showProcessClick(View view){
		// Toggles the approval history panel and swaps the arrow icon to match: up while open,
		// down while closed.
		if(rl_ShowProcess.getVisibility()==View.GONE){
			rl_ShowProcess.setVisibility(View.VISIBLE);
			Drawable icon_show_normal = getResources().getDrawable(R.drawable.mm_submenu_up_normal);
			img_Show.setImageDrawable(icon_show_normal);
		}else{
			rl_ShowProcess.setVisibility(View.GONE);
			Drawable icon_flow_select = getResources().getDrawable(R.drawable.mm_submenu_down_normal);
			img_Show.setImageDrawable(icon_flow_select);
		}
	}
	
	/** 初始化审批记录 **/
	private void initAuditList(){
		// Appends rows to ll_process. It adds a 0.5dp divider, then for each record a
		// time-and-outcome row and an opinion row, each followed by a divider, and then a status
		// banner chosen by the trip state. It only adds views, so each call grows the list again.
		float lineWidth= 0.5f;
		TextView textView=new TextView(this);						
		// The divider LayoutParams is reused for every divider; setting the same margins again
		// inside the loop leaves it as it was.
		LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,ToolHelper.dp2px(this,lineWidth));
		params.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
		textView.setId(1111);
		textView.setBackgroundColor(Color.parseColor("#dddddd"));
		ll_process.addView(textView,params);
		if(AuditCount > 0){
			for(int i=0;i<AuditCount;i++){	
				//审批记录
				RelativeLayout relativeLayout=new RelativeLayout(this);
				relativeLayout.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				LayoutParams params3=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				AuditListItem auditListItem=AuditList.get(i);
				
				ImageView imageView=new ImageView(this);
				imageView.setId(i);
		    	LayoutParams params2=new LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this,30));
		    	params2.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
		    	imageView.setLayoutParams(params2);
		    	Drawable drawable = getResources().getDrawable(R.drawable.time);
		    	imageView.setImageDrawable(drawable);
		    	relativeLayout.addView(imageView);

				TextView textLable=new TextView(this);
				LayoutParams params1=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				textLable.setId(i*10);
				textLable.setText(formatDateText(auditListItem.ApprovalTime, 1));
				textLable.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				textLable.setTextColor(Color.parseColor("#999999"));
				relativeLayout.addView(textLable,params1);
				
				TextView textValue=new TextView(this);
				LayoutParams params11=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);				
				// IsPass 0 is shown as approved in the "punctual" colour; any other value is shown
				// as rejected in the "leave early" colour.
				textValue.setText(auditListItem.ApprovalName+(auditListItem.IsPass==0?"审批通过":"驳回")+"了该申请。");
				textValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				textValue.setId(i*100);
				textValue.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				if(auditListItem.IsPass==0){
					textValue.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
				}else{
					textValue.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
				}
				
				relativeLayout.addView(textValue,params11);
				ll_process.addView(relativeLayout,params3);
				
				TextView textViewStroke=new TextView(this);
				params.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				textViewStroke.setId(i*1000);
				textViewStroke.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(textViewStroke,params);
				
				//审批意见
				RelativeLayout relativeLayout1=new RelativeLayout(this);
				// Background for the opinion row; the row's contents are placed with fixed left
				// margins (35dp icon, 58dp label, 100dp text) so they line up with the row above.
				relativeLayout1.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				LayoutParams params3_1=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				params3_1.addRule(RelativeLayout.CENTER_VERTICAL);
				
				//时钟
				ImageView imageView_1=new ImageView(this);
				imageView_1.setId(i*10+i);
		    	imageView_1.setLayoutParams(params2);	    	
		    	imageView_1.setImageDrawable(getResources().getDrawable(R.drawable.time));	    	
		    	relativeLayout1.addView(imageView_1);
				
		    	//审批点
				ImageView imageUser=new ImageView(this);
				imageUser.setId(i*100+i);
				LayoutParams params2_1=new LayoutParams(ToolHelper.dp2px(this,20),ToolHelper.dp2px(this,20));
				params2_1.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
				params2_1.addRule(RelativeLayout.CENTER_VERTICAL);
				imageUser.setLayoutParams(params2_1);
		    	Drawable drawable1 = getResources().getDrawable(R.drawable.user);
		    	imageUser.setImageDrawable(drawable1);
		    	relativeLayout1.addView(imageUser);
		    	
		    	//意见
		    	TextView titleTextPoint=new TextView(this);				
				LayoutParams titleTextParamPoint=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleTextParamPoint.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				titleTextParamPoint.addRule(RelativeLayout.CENTER_VERTICAL);
				titleTextPoint.setId(i*100+i*10);
				titleTextPoint.setText("意见：");
				titleTextPoint.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				titleTextPoint.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
				relativeLayout1.addView(titleTextPoint,titleTextParamPoint);
				
				//意见内容
		    	TextView valueTextPoint=new TextView(this);
				LayoutParams valueTextParamPoint=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				valueTextParamPoint.setMargins(ToolHelper.dp2px(this, 100), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				valueTextParamPoint.addRule(RelativeLayout.CENTER_VERTICAL);
				valueTextPoint.setId(i*1000+i);
				valueTextPoint.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				valueTextPoint.setText(auditListItem.Opinion);
				valueTextPoint.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
				relativeLayout1.addView(valueTextPoint,valueTextParamPoint);

				ll_process.addView(relativeLayout1,params3_1);
				
				TextView textViewStroke_1=new TextView(this);
				textViewStroke_1.setId(i*1000+i*10);
				textViewStroke_1.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(textViewStroke_1,params);
			}
		}
		
		LayoutParams params3=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// No banner is added when the state matches none of the four known values.
		String BusinessTripState=BusinessTripInfo.BusinessTripState;
		//审批现状
		RelativeLayout relativeLayout_Audit = new RelativeLayout(this);
		relativeLayout_Audit.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
		TextView textValue_Audit_Message=new TextView(this);
		textValue_Audit_Message.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
	   	textValue_Audit_Message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	   	LayoutParams params11_Audit_Message=new LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
	   	params11_Audit_Message.addRule(RelativeLayout.CENTER_IN_PARENT);
	   	textValue_Audit_Message.setId(11*100);		
		if(BusinessTripState.equals("审批中")){
			// The ternary takes in the whole concatenation, so an empty NoAudit shows only "无",
			// while otherwise the names are followed by "have not approved yet".
			textValue_Audit_Message.setText(NoAudit.equals("")?"无":getUserName(NoAudit.replace("|", ""))+"还未进行审批。");
			textValue_Audit_Message.setTextColor(Color.parseColor("#ffffff"));
			textValue_Audit_Message.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			relativeLayout_Audit.addView(textValue_Audit_Message,params11_Audit_Message);
			ll_process.addView(relativeLayout_Audit,params3);
			
		}else if(BusinessTripState.equals("审批通过")){
			textValue_Audit_Message.setText("该申请已通过审批。");
			textValue_Audit_Message.setTextColor(Color.parseColor("#ffffff"));
			textValue_Audit_Message.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
			relativeLayout_Audit.addView(textValue_Audit_Message,params11_Audit_Message);
			ll_process.addView(relativeLayout_Audit,params3);
			
		}else if(BusinessTripState.equals("审批不通过")){
			textValue_Audit_Message.setText("该申请已被驳回。");
			textValue_Audit_Message.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
			textValue_Audit_Message.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			relativeLayout_Audit.addView(textValue_Audit_Message,params11_Audit_Message);
			ll_process.addView(relativeLayout_Audit,params3);
			
		}else if(BusinessTripState.equals("已完结")){
			textValue_Audit_Message.setText("该出差申请已完结。");
			textValue_Audit_Message.setTextColor(Color.parseColor("#ffffff"));
			textValue_Audit_Message.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
			relativeLayout_Audit.addView(textValue_Audit_Message,params11_Audit_Message);
			ll_process.addView(relativeLayout_Audit,params3);
		}
	}
	
	/**
	 * 日期字符串格式化
	 * @param date 日期字符串
	 * @param mode 0:yyyy-MM-dd，1:yyyy-MM-dd HH:mm
	 * @return 格式化后的日期字符串
	 */
			
	public String formatDateText(String date,int mode){ 
		String format="";
		switch(mode){
		case 0:
			format = "yyyy-MM-dd";
			break;
		case 1:
			format = "yyyy-MM-dd HH:mm";
			break;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format); 
		ParsePosition pos = new ParsePosition(0); 
		// A null result from parse is possible for text that doesn't match, and format would then
		// throw.
		Date strtodate = sdf.parse(date, pos); 
		return sdf.format(strtodate);
	}
	
	/**
	 * Sets advanceSum to whole days from the start date to today, minus 0.5 for a 13:00 start,
	 * plus a fraction for the current hour: 0 before 12:00, 0.5 from 12:00 to 16:59, 1 from 17:00.
	 * The result is rounded to one decimal. Empty start text sets the applied-total label to "0"
	 * and leaves advanceSum alone.
	 */
	private void getDays(){
		String startTimeText=tv_BusinessTripStartTime.getText().toString();		
		if(startTimeText == null || startTimeText.equals("")){
			tv_ApplySumDay.setText("0");
			return ;
		}else{	
	    	//计算当前日期并对比计算时间差   		
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
        	// The start text is parsed with "yyyy-MM-dd", which reads only the date at its front,
        	// so the weekday suffix does not matter.
        	Calendar calendarTo = Calendar.getInstance();   
        	String date = formatter.format(calendarTo.getTime());
	    	Date currentDate = null;
	    	Date startDate=null;
	    	try {   
		    	currentDate = formatter.parse(date);
		    	startDate=formatter.parse(startTimeText);
			} catch (Exception e) {   
			}
			long sub = currentDate.getTime() - startDate.getTime();  //时间差	
			double endDayPart=0;
			double startDayPart=0;
			// Only "09:00" and "13:00" are recognised; any other start time counts like a morning
			// start, 0.
			if(tv_BusinessTripStartTimeDay.getText().equals("09:00")){
				startDayPart=0;
			}else if((tv_BusinessTripStartTimeDay.getText().equals("13:00"))){
				startDayPart=0.5;
			}								
			int hourOfDay = calendarTo.get(Calendar.HOUR_OF_DAY);
			if(hourOfDay < 12 && hourOfDay >= 0){//上半天
				endDayPart=0.0;
			}else if(hourOfDay < 17 && hourOfDay >= 12){//中间
				endDayPart=0.5;
			}else if(hourOfDay >= 17){//下半天
				endDayPart=1;
			}
			// Long division gives whole days before the value becomes a double. Example: 2 days
			// and 23 hours between midnights gives 2; a daylight-saving hour can make a day
			// boundary fall short by one.
			double days = sub/DateUtils.DAY_IN_MILLIS;			
			// Example: 3 days, a 13:00 start and ending at 15:00 give 3 − 0.5 + 0.5 = 3.0,
			// formatted "3.0" and read back as 3.0.
			advanceSum=Double.valueOf(df.format(days-startDayPart+endDayPart));
		}		
	}
}
