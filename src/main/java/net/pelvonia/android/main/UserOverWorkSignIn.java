/*
 * Runs the overtime sign-in and sign-out screen. On create, a pool thread downloads the work
 * places, valid points, clock rules, any existing overtime records and the server time, and
 * processHandler then fills the place spinner. Picking a place redraws its valid circles through
 * renderOverlay. A location fix about every second enables the sign button only inside one of
 * those circles. A tap goes through signIn: with no record it posts a clock-in, and with one
 * record it asks to confirm and then either posts the clock-out or opens the approval form.
 * Background threads report back through signInHandler, so all widget changes happen on the main
 * thread.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.view.View.OnTouchListener;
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
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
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
import java.text.ParseException;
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

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.domain.WorkSignInPlaceRules;
import net.pelvonia.android.domain.WorkSignInRecordData;
import net.pelvonia.android.domain.WorkSignInValidPoint;
import net.pelvonia.android.overwork.AppOverWorkList;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOverWorkSignIn extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	
	private LocationClient mLocClient;
	
	/**
	 * Registered with mLocClient in initMap; each fix it receives re-evaluates whether the sign
	 * button may be enabled.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	
	/**
	 * Toggled between NORMAL and FOLLOWING by btnMapViewType, and reset to NORMAL by
	 * moveToSelectedWorkPlace so that the button label and the map mode stay in step.
	 */
	private MyLocationConfiguration.LocationMode mCurrentMode;
	
	private TextView mCurrentState;
	private TextView mCurrentPosition;
	private TextView mCurrentServerTime;

	private TextView txtTitle;
	private TextView txtRecord1;
	private TextView txtRecord2;
	private TextView txtRecord3;
	
	private EditText txtRemark;
	
	private ConnectivityManager sockMan;
	
	private Spinner mySpinner;
    
	/**
	 * Starts as the device date and is replaced by the first ten characters ("yyyy-MM-dd") of the
	 * server time once the download succeeds; renderOverlay joins it with rule times to build full
	 * timestamps.
	 */
	private String currentDate;
	/**
	 * Set from the server's IsOffDutyDay flag; it is sent as isOffDutyDay 1/0 in every record and,
	 * when true, skips the too-early check in renderOverlay.
	 */
	private boolean isWeekend;
	
	/**
	 * Fixed at 2 and passed as the clock index to currentSignInIndexClockInTime, so the early
	 * check compares against the place's second (or remapped fourth) rule time.
	 */
	private int currentSignTimes;
	
	private Vibrator myVibrator;  
    
	/**
	 * Centres of the selected place's valid points, rebuilt by renderOverlay; the location
	 * listener tests the user's position against these and moveToSelectedWorkPlace centres on the
	 * first one.
	 */
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
	/**
	 * Kept parallel to mWorkSignInPlaceData (both appended in the same loop), so a spinner
	 * position indexes the place list directly.
	 */
	private ArrayList<String> lstWorkPlace = new ArrayList<String>();
	//data
	private ArrayList<WorkSignInPlace> mWorkSignInPlaceData = new ArrayList<WorkSignInPlace>();
	private ArrayList<WorkSignInPlaceRules> mWorkSignInRulesData = new ArrayList<WorkSignInPlaceRules>();
	/**
	 * The rules whose unitId matches the selected place, sorted by clockInIndex; cleared and
	 * refilled on every renderOverlay call.
	 */
	private ArrayList<WorkSignInPlaceRules> mCurrentSelectedWorkSignInPlaceRulesData = new ArrayList<WorkSignInPlaceRules>();
	/**
	 * The size of this list (0, 1 or 2) picks the branch in signIn; records added after a post are
	 * appended on the main thread via signInHandler.
	 */
	private ArrayList<WorkSignInRecordData> mWorkSignInRecordData = new ArrayList<WorkSignInRecordData>();
	private ArrayList<WorkSignInValidPoint> mWorkSignInValidPointData = new ArrayList<WorkSignInValidPoint>();
	
	private WorkSignInPlace currentSelectedWorkPlace;

	private Button mBtnSignIn;
	private Button btnMapViewType;
	
	private ProgressDialog mainPd;  

	private TextView txtInvalidInfo;

	/**
	 * Server clock in milliseconds. It stays 0 until the download parses ServerTime, and then each
	 * tick of showServerTimeHandler advances it by 1000.
	 */
	private long currentServerMiliSecond;
	/**
	 * Recomputed on every sign-out attempt in signInSecondTime from the computed hours against the
	 * user's approval limit.
	 */
	private boolean needApprove = false;
	/**
	 * When true, onPause finishes the activity; it is cleared while the permission dialog or the
	 * approval form is in front so that leaving for them does not close this screen.
	 */
	private boolean closeMe = true;
	
	/**
	 * Lets only the first location fix recentre the map on the user.
	 */
	private boolean isFirstLoc = true;
	
	/**
	 * The word inserted into the in-range and out-of-range messages; it is empty until the first
	 * location fix calls renderSignButtonState.
	 */
	private String currentButtonState;
	
	/**
	 * Latest fix, read by getRecordObject for the sent latitude and longitude; it is null before
	 * the first non-null fix, and the button can only be enabled after one has arrived.
	 */
	private LatLng currentMyLocation;
	//resource
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_marka);
	  
		
	private final String TAG = "UserSignIn";
	
	
	//sign in results
	private Handler signInHandler = new Handler(){  
        // Created on the main thread, so each case runs there. Code 0 shows progress and disables
        // the button; 1 dismisses the dialog and shows the message with a triple vibration; 2
        // handles a successful post; 3 opens the sign-out confirmation; 4 launches the approval
        // form.
        public void handleMessage(Message msg) {  
            if (!Thread.currentThread().isInterrupted()){  
                switch (msg.what)  
                {  
                    case 0:  
                    	// The button is re-enabled only by a later location fix inside a valid
                    	// circle.
                    	mBtnSignIn.setEnabled(false);
                    	mainPd.setMessage("正在操作，请稍候...");
        				mainPd.show();
                        break;                     
                    case 1:
                    	mainPd.dismiss();
						Toast.makeText(UserOverWorkSignIn.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
						myVibrator.vibrate(new long[]{
							    0,	200,	50,	200,	50,	200
							},-1);
                        break;
                    case 2:
                    	// signInToServer posts the new records to this same handler before sending
                    	// message 2; the queue handles them in order, so the list already holds
                    	// them when this renders.
                    	renderTodaySignInRecord();
                    	//clear remark content
                    	txtRemark.setText("");
                    	mainPd.dismiss();
                    	Toast.makeText(UserOverWorkSignIn.this, msg.getData().getString("signInInfo"), Toast.LENGTH_LONG).show();
                    	// The player is released in its completion callback so that each success
                    	// does not leave a player open.
                    	final MediaPlayer endPlay = MediaPlayer.create(UserOverWorkSignIn.this, R.raw.thanks);	
						endPlay.start();
						endPlay.setOnCompletionListener(new OnCompletionListener() {  
				            public void onCompletion(MediaPlayer arg0) {  
				            	endPlay.release();  
				            }
				        });  
                    	
						myVibrator.vibrate(new long[]{
							    0,	300
							},-1);
                    	
						OfflineMsgHelper.requestMyCurrentLocation(UserOverWorkSignIn.this);
                    	break;
                    case 3:
                    	mainPd.dismiss();
                    	// The original tap time travels in the bundle, so the sign-out time is
                    	// when the button was pressed, not when the dialog is confirmed.
                    	questionAndSignInSecondTime(msg.getData().getLong("clickButtonTime"));
                    	break;
                    case 4:
                    	// Cleared so that the pause caused by opening the form does not finish
                    	// this screen; the result comes back to onActivityResult under request
                    	// code 1001.
                    	closeMe = false;
                    	Intent intent = new Intent(UserOverWorkSignIn.this,UserOverWorkApplication.class); 
    					intent.putExtras(msg.getData()); 
    					UserOverWorkSignIn.this.startActivityForResult(intent, 1001);
                    	mainPd.dismiss();
                    	break;
                }  
            }  
            super.handleMessage(msg);  
        }  
    };  
    
    /**
     * Each tick shows the current value and then adds a second. For example, with a server time of
     * 18:00:00 the first tick displays 18:00:00 and leaves the counter at 18:00:01, which is why
     * signIn subtracts 1000.
     */
    private Handler showServerTimeHandler = new Handler(){  
        public void handleMessage(Message msg) {  
            if (!Thread.currentThread().isInterrupted()){  
                switch (msg.what)  
                {
                    case 0:
                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    	Date date = new Date(currentServerMiliSecond);
                    	mCurrentServerTime.setText(sdf.format(date));
                    	currentServerMiliSecond = currentServerMiliSecond + 1000;
                    	break;
                }  
            }  
            super.handleMessage(msg);  
        }  
    };
    
    /**
     * Receives the download outcome: 0 shows the loading dialog, 1 binds the places to the
     * spinner, and 2 reports the failure; cases 1 and 2 both dismiss the dialog.
     */
    private Handler processHandler = new Handler(){  
        public void handleMessage(Message msg) {  
            if (!Thread.currentThread().isInterrupted()){  
                switch (msg.what){
                  case 0:
                	  mainPd.show();
                	  break;
                  // Builds the spinner from lstWorkPlace and restores the saved index; setting the
                  // selection leads to onItemSelected, which draws the place's overlays.
                  case 1:
					//bind location data
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserOverWorkSignIn.this,android.R.layout.simple_spinner_item,lstWorkPlace);
					//set the drop down style
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					//bind adapter
					mySpinner.setAdapter(adapter);
			        //read current selected location from config
					int loc = ConfigHelper.getUserSignInWorkPlaceIndex(UserOverWorkSignIn.this);
					// A saved index outside the current list falls back to the first place; for
					// example, a saved 3 with only two places becomes 0.
					if(loc<0 || loc>lstWorkPlace.size()-1){
						loc = 0;
					}
					//bind location
					mySpinner.setSelection(loc);
					mainPd.dismiss();
					OfflineMsgHelper.requestMyCurrentLocation(UserOverWorkSignIn.this);
                	  break;
                  case 2:
                	  Toast.makeText(UserOverWorkSignIn.this, "数据获取失败，请重试", Toast.LENGTH_LONG).show();
                	  mainPd.dismiss();
                	  break;
                }  
            }
            super.handleMessage(msg);
        }
    };
	
	/**
	 * Wires the widgets, starts the data download on the shared pool, and then either checks
	 * permissions or starts the map. Because the download may finish before or after initMap, the
	 * overlay code checks for a null map, and initMap redraws a place that was already selected.
	 */
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.app_over_work_sign_in);  
		
		// currentButtonState stays empty until the first location fix; currentSignTimes is fixed
		// at 2 for the clock-rule lookup.
		currentButtonState = "";
		currentDate = ToolHelper.getCurrentDate();
		isWeekend = false;
		currentSignTimes = 2;
		
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
		
		myVibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);  
		
		// Keeps the keyboard hidden on entry and pans the window rather than resizing it when the
		// remark field is focused.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		// Not cancelable, so the dialog stays up until a handler dismisses it.
		mainPd.setCancelable(false);
		
		mBtnSignIn = (Button) findViewById(R.id.btn_ok);
        // The click only starts the background flow; the button itself is disabled by
        // signInHandler code 0.
        mBtnSignIn.setOnClickListener(new Button.OnClickListener(){  
            @Override    
            public void onClick(View view) {
            	signIn();
            }});
        //it will be enabled when the current location is inside a valid range
        mBtnSignIn.setEnabled(false);
        
        ImageButton rightButton = (ImageButton) findViewById(R.id.right_btn);
    	rightButton.setOnTouchListener(ToolHelper.TouchDark);
    	rightButton.setOnClickListener(new ImageButton.OnClickListener()  
        {  
            @Override    
            public void onClick(View view) {  
            	viewMyOverWork();
            }  
        });
    	
    	btnMapViewType = (Button) findViewById(R.id.btnMapViewType);
    	mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
    	btnMapViewType.setText("普通");
    	// Each tap flips between the two modes and pushes the new configuration to the map,
    	// keeping the label in sync.
    	btnMapViewType.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(mCurrentMode)
				{
				case NORMAL:
					btnMapViewType.setText("跟随");
					mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
					mBaiduMap
					.setMyLocationConfigeration(new MyLocationConfiguration(
							mCurrentMode, true, null));
					break;
				case FOLLOWING:
					btnMapViewType.setText("普通");
					mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
					mBaiduMap
					.setMyLocationConfigeration(new MyLocationConfiguration(
							mCurrentMode, true, null));
					break;
				}
			}
		});
		
		//invalid device id
		txtInvalidInfo = (TextView) findViewById(R.id.tv_invalidDeviceIdInfo);
		// A device id that differs from the stored one shows the notice; every later fix then
		// keeps the button disabled while the notice is visible.
		if(!CurrentUser.getUserDeviceId().equals(ConfigHelper.getCurrentDeviceId(UserOverWorkSignIn.this))){
			txtInvalidInfo.setVisibility(View.VISIBLE);
			mBtnSignIn.setEnabled(false);
		}
    	
		mySpinner = (Spinner) findViewById(R.id.Spinner_location);
		// The position indexes mWorkSignInPlaceData. The button is disabled until the next fix
		// re-checks the location against the new place's circles.
		mySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				//by the index
				currentSelectedWorkPlace = mWorkSignInPlaceData.get(position);
				//save the config
				ConfigHelper.setUserSignInWorkPlaceIndex(UserOverWorkSignIn.this, position);
				// Disabled here so that a fix checked against the previous place's circles cannot
				// leave the button enabled.
				mBtnSignIn.setEnabled(false);
				//gen overlay
				renderOverlay();
				moveToSelectedWorkPlace();
				renderTodaySignInRecord();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
		
		ImageButton leftButton = (ImageButton) findViewById(R.id.btn_back);
		leftButton.setOnTouchListener(ToolHelper.TouchDark);
    	leftButton.setOnClickListener(new ImageButton.OnClickListener()  
        {  
            @Override    
            public void onClick(View view) {  
            	UserOverWorkSignIn.this.finish();
            }  
        });
    	
    	mCurrentState = (TextView) findViewById(R.id.tv_currentState);
    	mCurrentPosition = (TextView) findViewById(R.id.tv_currentPosition);
    	mCurrentServerTime = (TextView) findViewById(R.id.tv_currentServerTime);
    	
    	txtTitle = (TextView) findViewById(R.id.tv_title);
    	txtRecord1 = (TextView) findViewById(R.id.tv_record1);
    	txtRecord2 = (TextView) findViewById(R.id.tv_record2);
    	txtRecord3 = (TextView) findViewById(R.id.tv_record3);
    	
    	txtRemark = (EditText) findViewById(R.id.et_remark);
    	//hide the cursor when first load
    	txtRemark.setCursorVisible(false);
    	// Shows the cursor once the user touches the remark field.
    	txtRemark.setOnTouchListener(new OnTouchListener(){
    		@Override
    		public boolean onTouch(View view, MotionEvent event) {
    			//let the cursor show
    			txtRemark.setCursorVisible(true);
    			// Returning false leaves the touch to the EditText, so focus and the keyboard
    			// still work.
    			return false;
    		}
    	});
    	
		// The download does network I/O, so it runs on the pool thread, and its result reaches the
		// UI only through processHandler.
		MainActivity.cachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				//download work places, valid points, rules and records
				downloadWorkSignInData();
			}
			
		});
		
		// From Android M on, the location and storage permissions must be granted at run time
		// before the map and locating start.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {  
            //check the runtime permissions first
            showContacts();
        }else
        {
            initMap();
        }
		
	}
	
	
	/**
	 * Starts the map at once if all five permissions are held; otherwise it requests them with
	 * code 1001 and lets onRequestPermissionsResult start the map.
	 */
	private void showContacts() { 
        Context context = getApplicationContext();
        int hasWriteContactsPermission1 = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int hasWriteContactsPermission2 = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int hasWriteContactsPermission3 = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int hasWriteContactsPermission4 = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWriteContactsPermission5 = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteContactsPermission1 == PackageManager.PERMISSION_GRANTED && hasWriteContactsPermission2 == PackageManager.PERMISSION_GRANTED && hasWriteContactsPermission3 == PackageManager.PERMISSION_GRANTED && hasWriteContactsPermission4 == PackageManager.PERMISSION_GRANTED && hasWriteContactsPermission5 == PackageManager.PERMISSION_GRANTED) {  
            //has permission
        	initMap();
        } else {  
            // The permission dialog pauses the activity, so closeMe is cleared first or onPause
            // would finish the screen.
            closeMe = false;
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);  
        }  
    }
	
	/**
	 * Sets up the map view and its gestures, then starts a LocationClient that reports a fix about
	 * every second in bd09ll coordinates. It also draws the selected place if the download already
	 * finished.
	 */
	private void initMap() {  
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		
		// Zoom is limited to levels 10 to 20; both the initial view and later re-centring use
		// level 18.
		mBaiduMap.setMaxAndMinZoomLevel(20,  10);
		//initial map center
		LatLng initPt = new LatLng(Float.parseFloat(getString(R.string.app_company_lat)), Float.parseFloat(getString(R.string.app_company_lng)));
		// The starting centre comes from the app_company_lat and app_company_lng string resources,
		// parsed as floats.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(initPt));
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
		mBaiduMap.animateMapStatus(msu);
		
		UiSettings mapSettings = mBaiduMap.getUiSettings();
		//settings
		mapSettings.setCompassEnabled(true);
		
		//配置为false
		mapSettings.setOverlookingGesturesEnabled(false);
		
		mapSettings.setRotateGesturesEnabled(true);
		mapSettings.setScrollGesturesEnabled(true);
		mapSettings.setZoomGesturesEnabled(true);
		
		
    	//start location data
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap
		.setMyLocationConfigeration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null));
		//init
		mLocClient = new LocationClient(this);
		//event binding
		mLocClient.registerLocationListener(myListener);
		// The options ask for GPS plus network positioning, an address and a location description,
		// which the listener shows in mCurrentPosition.
		LocationClientOption option = new LocationClientOption();
		
		//use both GPS and network
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		
		option.setProdName(getString(net.pelvonia.switchbutton.R.string.app_name));
		
		//set the address type
		option.setAddrType("all");
		//set reverse geo code,for getting the address
		option.setIsNeedAddress(true);
		//set the position describe
		option.setIsNeedLocationDescribe(true);
		//get the surrounding location
		option.setIsNeedLocationPoiList(false);
		
		option.setIgnoreKillProcess(false);
		
		option.SetIgnoreCacheException(false);
		
		option.setEnableSimulateGps(false);
		
		option.setNeedDeviceDirect(false);
		
		option.setOpenGps(true);
		//bd09ll is the baidu map coordinate system
		option.setCoorType("bd09ll");
		//1s
        int span=1000;
        // A 1000 ms scan span makes the listener fire repeatedly, so the in-range state is
        // refreshed about once a second.
        option.setScanSpan(span);
        //start locating
		mLocClient.setLocOption(option);
		mLocClient.start();
		//draw the work place that was selected before the map was ready
		if(currentSelectedWorkPlace != null){
			renderOverlay();
			moveToSelectedWorkPlace();
		}
    }
	
    /**
     * Code 1001 here is the permission request; the approval form also uses 1001, but its result
     * arrives in onActivityResult instead.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// closeMe is restored so that leaving the screen finishes it again.
		if (requestCode == 1001) {  
            closeMe = true;
            // An empty result array counts as denied; otherwise any single refusal blocks initMap
            // and shows a toast.
            boolean isAllGranted = grantResults.length > 0;  
            //check the permission one by one  
            for (int grantResult : grantResults) {  
                if (grantResult != PackageManager.PERMISSION_GRANTED) {  
                    isAllGranted = false;  
                    break;  
                }  
            }  
            if (isAllGranted) {  
            	initMap();
            } else {
            	Toast.makeText(getApplicationContext(), "对应的权限被阻止，无法打卡，请打开权限后重试~", Toast.LENGTH_LONG).show();
            }  
        }
	}


	/**
	 * The tap time is the server clock minus one second, because the ticker has already moved past
	 * the displayed second. For example, if the screen shows 18:30:05, the counter holds 18:30:06
	 * and the record gets 18:30:05.
	 */
	private void signIn(){
		//need -1000 miliseconds
		final long clickButtonTime = currentServerMiliSecond - 1000;
		//sign in
		MainActivity.cachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				signInHandler.sendEmptyMessage(0);
				final Message message = signInHandler.obtainMessage();
				Bundle bundle = new Bundle();
				try{
					int recordCount = mWorkSignInRecordData.size();
					// With 0 records it posts a clock-in; with 1 it asks the main thread to
					// confirm the clock-out (code 3); with 2 it reports that this overtime is
					// already complete (code 1).
					switch (recordCount){
					case 0:
						//sign in
						signInFirstTime(clickButtonTime);
						break;
					case 1:
						//sign out
						message.what = 3;
						bundle.putLong("clickButtonTime", clickButtonTime);
						message.setData(bundle);
						message.sendToTarget();
						break;
					case 2:
						//over
						message.what = 1;
						bundle.putString("signInInfo", "此次加班考勤已完成");
						message.setData(bundle);
						message.sendToTarget();
						break;
					}
				}catch(Exception ex){
					// Any failure, including one from signInFirstTime, is shown as a toast with
					// the exception's message.
					ex.printStackTrace();
					message.what = 1;
					bundle.putString("signInInfo", ex.getMessage());
					message.setData(bundle);
					message.sendToTarget();
				}
			}});
	}
	
	/**
	 * Shows the confirmation on the main thread. "Yes" reruns the progress step and
	 * signInSecondTime on the pool; "No" only closes the dialog, and the button stays disabled
	 * until the next location fix.
	 */
	private void questionAndSignInSecondTime(final long clickButtonTime){
		//create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(UserOverWorkSignIn.this);
	    //set icon
	    builder.setIcon(R.drawable.question);
	    //set title
	    builder.setTitle("询问");  
	    //set content
	    builder.setMessage("是否确定结束本次加班？");
	    //set yes button
	    builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
	    	@Override
	        public void onClick(DialogInterface dialog, int which)    
	        {
	    		MainActivity.cachedThreadPool.execute(new Runnable(){
					@Override
					public void run() {
						// The code-0 message is sent again because the code-3 path already
						// dismissed the progress dialog.
						signInHandler.sendEmptyMessage(0);
						final Message message = signInHandler.obtainMessage();
						Bundle bundle = new Bundle();
						try{
							//sign out
							signInSecondTime(clickButtonTime);
						}catch(Exception ex){
							ex.printStackTrace();
							message.what = 1;
							bundle.putString("signInInfo", ex.getMessage());
							message.setData(bundle);
							message.sendToTarget();
						}
					}});
	        }  
	    });
	    //no
	    builder.setNegativeButton("否", new DialogInterface.OnClickListener(){
                  
            @Override
            public void onClick(DialogInterface dialog, int which){
            	//do nothing
            }  
         });
	    //show
	    builder.show();
	} 
	
	/**
	 * The clock-in record gets a fresh UUID as pairId, index 1, type CLOCK_IN and zero hours; the
	 * later clock-out reuses this pairId.
	 */
	private void signInFirstTime(final long clickButtonTime) throws Exception{
		//construct the param
        JSONArray json = new JSONArray();
        // The timestamp is formatted from the adjusted tap time as "yyyy-MM-dd HH:mm:ss".
        json.put(getRecordObject(UUID.randomUUID().toString(),"加班中",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)),1,"正常","CLOCK_IN",0.00d,0));
        //send data to server
        signInToServer(json.toString(),"签到");
	}
	
	/**
	 * Works out the elapsed time from the stored clock-in to the tap, converts it to hours,
	 * rejects anything under six minutes, and removes dinner time above three hours. Below the
	 * approval limit it posts the clock-out; above it, it hands the record to the approval form
	 * through message 4.
	 */
	private void signInSecondTime(final long clickButtonTime) throws Exception{
		//construct the param
        JSONArray json = new JSONArray();
        Message message = signInHandler.obtainMessage();
        Bundle bundle = new Bundle();
		//millisecond
		long timeLen = clickButtonTime - ToolHelper.dateTimeFormater.get().parse(mWorkSignInRecordData.get(0).signInDate).getTime();
		//to hours
		String overWorkTimeV = String.valueOf(ToolHelper.divRoundUp(String.valueOf(timeLen), "1000", 2));
		// Converts milliseconds to hours in three divisions (by 1000, 60 and 60, at scales 2, 2
		// and 1). For example, 3 h 30 min is 12,600,000 ms, then 12600 s, then 210 min, then 3.5
		// h.
		overWorkTimeV = String.valueOf(ToolHelper.divRoundUp(overWorkTimeV, "60", 2));
		overWorkTimeV = String.valueOf(ToolHelper.divRoundUp(overWorkTimeV, "60", 1));
		// Cuts the fraction to one digit, so a value such as "2.35" becomes "2.3"; this depends on
		// the value's string form containing a dot.
		String[] splitData = String.valueOf(overWorkTimeV).split("\\.");
		if(splitData[1].length() > 1){
			overWorkTimeV = splitData[0] + "." + splitData[1].substring(0, 1);
		}
		// The check uses the raw milliseconds: anything under 360,000 ms (six minutes) is refused
		// before any record is built.
		if(timeLen < 6 * 60 * 1000){
			//less than 6 minute can not sign out
			message.what = 1;
			bundle.putString("signInInfo", "加班时间小于6分钟，不能签退");
			message.setData(bundle);
			message.sendToTarget();
			return;
		}
		
		//over work time of more than 3 hours has the dinner time taken off
		if(Double.parseDouble(overWorkTimeV)>3.0d){
			double fixOverWorkTimeV = Double.parseDouble(overWorkTimeV)-(CurrentUser.getOverWorkDinnerTime()/60d);
			overWorkTimeV = fixOverWorkTimeV + "";
		}
		
		// The adjusted hours are compared with the user's limit; only a strictly greater value
		// needs approval.
		needApprove = Double.parseDouble(overWorkTimeV)>CurrentUser.getNeedApproveOverWorkTimeLimit();
		
		//sign out directly when no approval is needed
		if(!needApprove){
			// The direct clock-out reuses the first record's pairId, with index 2, type CLOCK_OFF
			// and the adjusted hours.
			json.put(getRecordObject(mWorkSignInRecordData.get(0).pairId,"无需审批",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime)),2,"正常","CLOCK_OFF",Double.parseDouble(overWorkTimeV),0));
			//send data to server
			signInToServer(json.toString(),"签退");
		}else{
			// Nothing is posted on this path; the form receives the prepared record in
			// signInParam, along with the dates, both place ids, the hours and the place list, and
			// a record is added locally only when it returns RESULT_OK.
			message.what = 4;
			//send them to the work flow form
			String signOutDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(clickButtonTime));
			bundle.putString("signInParam", getRecordObject(mWorkSignInRecordData.get(0).pairId,"审批中",signOutDate,2,"正常","CLOCK_OFF",Double.parseDouble(overWorkTimeV),0).toString());
			bundle.putString("signInDate",mWorkSignInRecordData.get(0).signInDate);
			bundle.putString("signInPlaceId",mWorkSignInRecordData.get(0).signInPlace);
			bundle.putString("signOutPlaceId",currentSelectedWorkPlace.id);
			bundle.putDouble("overWorkTime",Double.parseDouble(overWorkTimeV));
			bundle.putString("signOutDate", signOutDate);
			bundle.putSerializable("signPlaceData", mWorkSignInPlaceData);
			message.setData(bundle);
			message.sendToTarget();
		}
	}
	
	/**
	 * Builds one record from the arguments plus the current user, the selected place, the latest
	 * fix, the trimmed remark, the phone model and the app version. It needs
	 * currentSelectedWorkPlace and currentMyLocation to be set, which an enabled button implies.
	 */
	private JSONObject getRecordObject(String pairId,String approveStatus,String signDate,int currentSignIndex,String signInState,String signInType,double overWorkTime,long lateMinute) throws Exception{
		JSONObject json = new JSONObject();
		json.put("userId", CurrentUser.getUserId());
		//signInDate,sign date time
		json.put("signInDate", signDate);
		//signInPlace
		json.put("signInPlace", currentSelectedWorkPlace.id);
		//signInIndex
		json.put("signInIndex", currentSignIndex);
		//signInState,status
		json.put("signInState", signInState);
		//signInType,clock mode
		json.put("signInType", signInType);
		//signInLat
		json.put("signInLat", String.valueOf(currentMyLocation.latitude));
		//signInLng
		json.put("signInLng", String.valueOf(currentMyLocation.longitude));
		json.put("overWorkTime", overWorkTime);
		json.put("lateForWorkMinutes", lateMinute);
		json.put("isOffDutyDay", isWeekend?1:0);
		json.put("remark", txtRemark.getText().toString().trim());
		json.put("signInCellPhoneModel",android.os.Build.MODEL);
		json.put("signInVersion",ToolHelper.getAppVersionName(this));
		json.put("pairId", pairId);
		json.put("approveState", approveStatus);
		return json;
	}
	
	//just for signoff currently
	private String currentSignInIndexClockInTime(int clockInIndex){
		// Returns the clockInTime of the selected place's rule with the given index, or "" when no
		// rule matches.
		String clockInTime = "";
		// When the place's clock-in count differs from 2, index 2 is looked up as index 4. For
		// example, a four-clock place asked for index 2 returns its rule 4 time.
		if(currentSelectedWorkPlace.clockInTimes != currentSignTimes && clockInIndex == 2){
			//use the last rule as sign out time
			clockInIndex = 4;
		}
		for(WorkSignInPlaceRules rules : mCurrentSelectedWorkSignInPlaceRulesData){
			if(rules.clockInIndex == clockInIndex){
				clockInTime = rules.clockInTime;
				break;
			}
		}
		return clockInTime;
	}
	
	/**
	 * Runs on a pool thread. It checks the network, posts the JSON array as one multipart field
	 * and, on HTTP 200 with Result true, records the sent entries locally; it then always sends
	 * exactly one signInHandler message, 1 on failure or 2 on success.
	 */
	private void signInToServer(String paramData,String sucInfo){
		boolean executeSuccess = false;
		Message message = signInHandler.obtainMessage();
		Bundle bundle = new Bundle();
		String uploadResult = null;
		
		NetworkInfo activeNetInfo = sockMan.getActiveNetworkInfo();  
		if(activeNetInfo == null){  
			message.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			message.setData(bundle);
			message.sendToTarget();
            return;  
        }
		
		String activeNetInfoName = activeNetInfo.getTypeName();
        // Only a connected network whose type name is wifi, mobile or cellular (any case) is
        // accepted; anything else gets the same "network unavailable" message.
        if(!activeNetInfo.isConnected() || (!activeNetInfoName.toLowerCase().equals("wifi") && !activeNetInfoName.toLowerCase().equals("mobile") && !activeNetInfoName.toLowerCase().equals("cellular"))){
        	message.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			message.setData(bundle);
			message.sendToTarget();
			return;
        }
		
		//>>>>upload data
        try
        {
            //create HttpUrlConnection
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overwork_sign_in_handler)+ "?key=" + ConfigHelper.getAppClientAccessServerKey());
            HttpURLConnection conn = null;
            //is https
            if(ConfigHelper.getUseHttps(this)){
            	if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
            		//ignore the http certification
					ToolHelper.trustAllHosts();
            	}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				conn = httpsConn;
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
					// don't check the host
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
            }else{
            	//is http
            	conn = (HttpURLConnection) url.openConnection();
            }
            //connection timeout
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            //read timeout
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            // Both input and output are enabled because the request writes a body and then reads
            // the JSON reply.
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //disable buffer
            conn.setUseCaches(false);
            // Use a post method.
            conn.setRequestMethod("POST");
            // The multipart body is built by hand: one signInParam part holding the JSON text,
            // then the closing boundary; the fixed boundary has to match the Content-Type header.
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            byte[] signInParamHeader = ("--" + boundary + "\r\n"
            		+ "Content-Disposition: form-data; name=\"" + "signInParam" + "\";\r\n\r\n" + paramData).getBytes("UTF-8");
			//end boundary
			String secondAndOtherHeader =  "\r\n--" + boundary + "--\r\n";
            byte[] secondAndOtherHeaderBytes = secondAndOtherHeader.getBytes("UTF-8");
            //send the params
            conn.connect();
            InputStream in = null;
            OutputStream out = null;
            try {
            	out = conn.getOutputStream();
            	//write param
            	out.write(signInParamHeader);
            	//write end
            	out.write(secondAndOtherHeaderBytes);
                out.flush();
            }finally{
            	DownloadHelper.safeClose(out);
            }
            //receive the response
            int responseCode = conn.getResponseCode();
            // The status is read before the body. For error statuses HttpURLConnection's
            // getInputStream throws, which lands in the catch and reports failure.
            Log.d(TAG, "response code: "+responseCode);
            Log.d(TAG, "response headers: "+conn.getHeaderFields());
            
            try {
            	in = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // a minimum of 1024 bytes.
                ByteArrayOutputStream bout = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) > 0) {
                    bout.write(buf, 0, len);
                }
                uploadResult = bout.toString("UTF-8");
            }finally{
            	DownloadHelper.safeClose(in);
            }
            
            Log.d(TAG, "got response from server");
            Log.d(TAG, uploadResult.substring(0, Math.min(256, uploadResult.length())));

            // The reply must be a JSON object with a boolean Result; a parse failure is caught and
            // reported as failure.
            JSONObject json = new JSONObject(uploadResult);
            //success
            if(responseCode == HttpURLConnection.HTTP_OK && json.getBoolean("Result")){            	
				executeSuccess = true;
            	//keep the sent records locally
				JSONArray signInFeedback= new JSONArray(paramData);
				// The local records are rebuilt from the payload that was sent, not from the
				// server's reply, so they carry the same dates, index and pairId.
				for (int i = 0; i < signInFeedback.length(); i++) {  
					JSONObject signObject= signInFeedback.getJSONObject(i);  
					final WorkSignInRecordData wwr = new WorkSignInRecordData();
					wwr.signInPlace = signObject.getString("signInPlace");
					wwr.signInDate = signObject.getString("signInDate");
					wwr.signInIndex = signObject.getInt("signInIndex");
					wwr.signInState = signObject.getString("signInState");
					wwr.pairId = signObject.getString("pairId");
					wwr.overWorkTime = signObject.getDouble("overWorkTime");
					//add a new record
					signInHandler.post(new Runnable(){
						// The list is changed on the main thread, queued ahead of message 2, so
						// renderTodaySignInRecord sees the new entry.
						public void run(){
							mWorkSignInRecordData.add(wwr);
						}
					});
				}
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The message text is sucInfo followed by a success or failure suffix.
        if(!executeSuccess){
        	message.what = 1;
			bundle.putString("signInInfo", sucInfo + "失败，请重试");
        }else{
        	message.what = 2;
			bundle.putString("signInInfo", sucInfo + "成功");
        }
		message.setData(bundle);
		message.sendToTarget();
	}
	
	/**
	 * Called on every location fix; with no records the button reads as clock-in, otherwise as
	 * clock-out, and currentButtonState is set to match.
	 */
	private void renderSignButtonState(){
		try{
			if(mWorkSignInRecordData.size()==0){
				mBtnSignIn.setText("加 班\n签 到");
				txtTitle.setText("加班签到");
				currentButtonState = "签到";
			}else{
				mBtnSignIn.setText("加 班\n签 退");
				txtTitle.setText("加班签退");
				currentButtonState = "签退";
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears the three labels and then fills them from the records with index 1 and 2; the
	 * sign-out time and hours appear only once an index-2 record exists.
	 */
	private void renderTodaySignInRecord(){
		txtRecord1.setText("");
		txtRecord2.setText("");
		txtRecord3.setText("");
		if(mWorkSignInRecordData.size()==0){
			return;
		}
		//index equals 1
		WorkSignInRecordData wwr1 = getSignRecordByIndex(1);
		
		// substring(5) drops the "yyyy-" prefix of a "yyyy-MM-dd HH:mm:ss" value, leaving "MM-dd
		// HH:mm:ss".
		txtRecord1.setText(wwr1.signInDate.substring(5));
		
		//index equals 2
		WorkSignInRecordData wwr2 = getSignRecordByIndex(2);
		if(wwr2!=null){
			txtRecord2.setText(wwr2.signInDate.substring(5));
			// The hours come from the stored record, after any dinner deduction.
			txtRecord3.setText(wwr2.overWorkTime + "小时");
		}
	}
	
	/**
	 * Linear search; returns the first record with the index, or null when there is none.
	 */
	private WorkSignInRecordData getSignRecordByIndex(int signInIndex){
		WorkSignInRecordData res = null;
		for(WorkSignInRecordData wwr : mWorkSignInRecordData){
			if(wwr.signInIndex == signInIndex){
				res = wwr;
				break;
			}
		}
		return res;
	}
  
    /**
     * Draws one valid point as a marker, a circle of the user's sign-in radius, a dot and a text
     * label.
     */
    private void addOverlayValidPoint(WorkSignInValidPoint vPoint){
    	double lat = vPoint.lat;
		double lng = vPoint.lng;
		//定义Maker坐标点
		LatLng point = new LatLng(lat, lng);
		// The centre is stored before the null-map check, so the range test in the listener works
		// even when the download finishes before initMap.
		mPtArray.add(point);
		if(mBaiduMap == null){
			return;
		}
		//构建MarkerOption，用于在地图上添加Marker
		Bundle extInfo = new Bundle();
		extInfo.putSerializable("validPoint", vPoint);
		OverlayOptions option = new MarkerOptions()
				.position(point)
				.icon(bdA)
				.extraInfo(extInfo)
				.zIndex(10000);
		//在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
		
		CircleOptions ooCircle = new CircleOptions();   
		//设置圆心位置   
		ooCircle.center(point);
		//圆的填充颜色
		ooCircle.fillColor(0x99DEEBEF);
		//半径
		ooCircle.radius(CurrentUser.getUserSignInRadius());
		// The circle uses the same radius that the listener passes to isCircleContainsPoint, so
		// the drawn area matches the accepted area.
		ooCircle.stroke(new Stroke(2, 0xAA6BA6F7));
		mBaiduMap.addOverlay(ooCircle);
		
		//Marker点
		OverlayOptions ooDot = new DotOptions().center(point).radius(6).color(0x996BA6F7);
		mBaiduMap.addOverlay(ooDot);
		
		//label just below the point
		LatLng font = new LatLng(vPoint.lat - 0.0002 , vPoint.lng);
		// The label sits 0.0002 degrees of latitude south of the point.
		OverlayOptions textOption = new TextOptions()
		.bgColor(0x99DEEBEF)
		.fontSize(24)
		.fontColor(0xFFFF00FF)
		.text("有效范围")
		.position(font);
		mBaiduMap.addOverlay(textOption);
    }
    
    /**
     * Does nothing until at least one valid point exists and the map is ready; it then resets to
     * NORMAL mode and centres on the first point at zoom 18.
     */
    private void moveToSelectedWorkPlace(){
    	if(mPtArray.size()==0 || mBaiduMap == null){
    		return;
    	}
		btnMapViewType.setText("普通");
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mBaiduMap
		.setMyLocationConfigeration(new MyLocationConfiguration(
				mCurrentMode, true, null));
		
   	   LatLng pt1 = new LatLng(mPtArray.get(0).latitude, mPtArray.get(0).longitude);
 	   mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(pt1));
 	   MapStatusUpdate settingMu = MapStatusUpdateFactory.zoomTo(18.0f);
 	   mBaiduMap.animateMapStatus(settingMu);
    }
   
	/**
	 * Rebuilds everything that depends on the selected place: the points, filtered and sorted
	 * rules and overlays, the clock rules saved to config, and the too-early and mock-location
	 * checks, which can show the notice and disable the button. The state text is reset to out of
	 * range until the next fix.
	 */
	private void renderOverlay(){
		mPtArray.clear();
		mCurrentSelectedWorkSignInPlaceRulesData.clear();
		//remove old data
		if(mBaiduMap != null){
			mBaiduMap.clear();
		}
		//default will be out of range
		mCurrentState.setTextColor(Color.RED);
		mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");
		for(WorkSignInValidPoint vPoint : mWorkSignInValidPointData){
			if(!currentSelectedWorkPlace.id.equals(vPoint.unitId)){
				continue;
			}
			//add overlay
			addOverlayValidPoint(vPoint);
		}
		for(WorkSignInPlaceRules rules : mWorkSignInRulesData){
			if(!currentSelectedWorkPlace.id.equals(rules.unitId)){
				continue;
			}
			mCurrentSelectedWorkSignInPlaceRulesData.add(rules);
		}
		//sort
		Collections.sort(mCurrentSelectedWorkSignInPlaceRulesData, new SortBySignInIndex());

		//save the clock rules to the config, for the user's daily sign times as the sign-in screen does
		HashSet<String> signInClockInTimesSet = new HashSet<String>();    
		int userSignTimes = CurrentUser.getIsAssignOutWork() ? 2 : 4;
		
		//entries are stored as "index#type#time"
		if(currentSelectedWorkPlace.clockInTimes == userSignTimes){
			// Entries are stored as "index#type#time". When the place's clock count equals the
			// user's (2 if assigned to outside work, else 4), every rule is stored as it is.
			for(WorkSignInPlaceRules rules : mCurrentSelectedWorkSignInPlaceRulesData){
				signInClockInTimesSet.add(rules.clockInIndex + "#" + rules.clokcInType + "#" + rules.clockInTime);
			}
		}else if(currentSelectedWorkPlace.clockInTimes <= userSignTimes){
			//fewer sign times: describe it as 4 sign times
			//first sign item
			for(WorkSignInPlaceRules rules : mCurrentSelectedWorkSignInPlaceRulesData){
				if(rules.clockInIndex == 1){
					signInClockInTimesSet.add(rules.clockInIndex + "#" + rules.clokcInType + "#" + rules.clockInTime);
					break;
				}
			}
			//fixed sign out item
			signInClockInTimesSet.add("2" + "#" + "CLOCK_OFF" + "#" + "11:45:00");
			//fixed sign in item
			signInClockInTimesSet.add("3" + "#" + "CLOCK_IN" + "#" + "13:00:00");
			//end sign item, taken from the rule with index 2
			for(WorkSignInPlaceRules rules : mCurrentSelectedWorkSignInPlaceRulesData){
				// For example, a place with 2 clocks and a user with 4 gives entries 1 (from rule
				// 1), the fixed 2 and 3, and 4 taken from rule 2's type and time.
				if(rules.clockInIndex == 2){
					signInClockInTimesSet.add("4" + "#" + rules.clokcInType + "#" + rules.clockInTime);
					break;
				}
			}
		}else{
			//more sign times: keep only the first and the last item
			for(WorkSignInPlaceRules rules : mCurrentSelectedWorkSignInPlaceRulesData){
				// For example, a place with 4 clocks and a user with 2 keeps only the rules with
				// index 1 and 4.
				if(rules.clockInIndex == 1 || rules.clockInIndex == 4){
					signInClockInTimesSet.add(rules.clockInIndex + "#" + rules.clokcInType + "#" + rules.clockInTime);
				}
			}
		}
		
		// The set is written even when it is empty.
		ConfigHelper.setUserSignInWorkPlaceClocks(this, signInClockInTimesSet);
		
		//check weekend
		if (!isWeekend && txtInvalidInfo.getVisibility() == View.GONE) {
			// Runs only on a workday, when no notice is already shown and nothing has been signed
			// yet. For example, with a first-sign limit of 09:00, a rule time of 17:30 and a
			// server time of 15:00, the button is blocked. An empty rule time fails to parse, and
			// the check is then skipped.
			try {
				if (mWorkSignInRecordData.size() == 0) {
					long maxSignInOfFirstTime = ToolHelper.dateTimeFormater.get()
							.parse(currentDate + " " + CurrentUser.getFirstSignInTimeLimit()).getTime();
					long startTimeOfClockInType = ToolHelper.dateTimeFormater.get()
							.parse(currentDate + " " + currentSignInIndexClockInTime(currentSignTimes)).getTime();
					// now the office is not close
					if (currentServerMiliSecond > maxSignInOfFirstTime && currentServerMiliSecond < startTimeOfClockInType) {
						txtInvalidInfo.setText("现在还未到正常下班时间，若需要加班，请下班后再到此处进行登记");
						txtInvalidInfo.setVisibility(View.VISIBLE);
						mBtnSignIn.setEnabled(false);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		//mock location check
		if(txtInvalidInfo.getVisibility() == View.GONE){
			// Checked only when no other notice is showing; while the notice is visible, every fix
			// keeps the button disabled.
			if(ToolHelper.getCanMockPosition(getApplicationContext())){
				txtInvalidInfo.setText("系统检测到您手机上\"允许模拟位置\"功能已打开，请关闭后再进行操作！");
				txtInvalidInfo.setVisibility(View.VISIBLE);
				mBtnSignIn.setEnabled(false);
			}
		}
	}
	
	class SortBySignInIndex implements Comparator<WorkSignInPlaceRules> {  
	    @Override
	    public int compare(WorkSignInPlaceRules rule1, WorkSignInPlaceRules rule2) {  
	        // Orders ascending by clockInIndex; equal indexes compare as 1, never 0.
	        int flag = (rule1.clockInIndex < rule2.clockInIndex) ? -1 : 1;
	        return flag;  
	    }  
	}
	
	/**
	 * Runs on a pool thread. It posts a fixed request field with the user id in the URL, then
	 * parses four arrays and the server time. On success it starts the per-second clock ticker;
	 * either way it sends exactly one processHandler message (1 or 2), which also dismisses the
	 * loading dialog.
	 */
	private void downloadWorkSignInData() {
		// Message 0 shows the loading dialog on the main thread before the network call blocks
		// this thread.
		processHandler.sendEmptyMessage(0);
		
		boolean uploadSuccessful = false;
		
        try
        {
            // The user id goes in the query string next to the key; the body only carries the
            // fixed request marker.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_down_overwork_signin_data_handler)+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            
            HttpURLConnection conn = null;
            
            if(ConfigHelper.getUseHttps(this)){
            	if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
            		ToolHelper.trustAllHosts();
            	}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				conn = httpsConn;
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
            }else{
            	conn = (HttpURLConnection) url.openConnection();
            }
            
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //disable buffer
            conn.setUseCaches(false);
            // Use a post method.
            conn.setRequestMethod("POST");
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            byte[] signInParamHeader = ("--" + boundary + "\r\n"
            		+ "Content-Disposition: form-data; name=\"" + "downloadOverWorkSignInPlaceAndValidPointInfo" + "\";" 
            		+ "\r\n"
            		+ "\r\n"
			        + "IWantToOverWorkSignInPlaceAndValidPointInfo").getBytes("UTF-8");
			//end boundary
			String secondAndOtherHeader =  "\r\n--" + boundary + "--\r\n";
            byte[] secondAndOtherHeaderBytes = secondAndOtherHeader.getBytes("UTF-8");
            //send the param
            conn.connect();
            
            InputStream in = null;
            OutputStream out = null;
            try {
            	out = conn.getOutputStream();
            	//write param
                out.write(signInParamHeader);
            	//write end
                out.write(secondAndOtherHeaderBytes);
                out.flush();
            }finally{
            	DownloadHelper.safeClose(out);
            }
            
            //receive the response
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: "+responseCode);
            Log.d(TAG, "response headers: "+conn.getHeaderFields());
            
            String downResult = null;
            
            try {
            	in = conn.getInputStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = in.read(buf)) > 0) {
                    bout.write(buf, 0, len);
                }
                
                downResult = bout.toString("UTF-8");
                
            }finally{
            	DownloadHelper.safeClose(in);
            }
            
            Log.d(TAG, "got response from server");
            Log.d(TAG, downResult.substring(0, Math.min(256, downResult.length())));
            JSONObject json = new JSONObject(downResult);
            //judge download success
            if(responseCode == HttpURLConnection.HTTP_OK && json.getBoolean("Result")){    
            	// Each place is added to both the name list and the data list in the same step,
            	// keeping spinner positions aligned.
            	JSONArray placeOptions= new JSONArray(json.getString("WorkSignInPlace"));
				for (int i = 0; i < placeOptions.length(); i++) {
					JSONObject jObject= placeOptions.getJSONObject(i);
					WorkSignInPlace wwp = new WorkSignInPlace();
					wwp.id = jObject.getString("ID");
					wwp.unitName = jObject.getString("UNITNAME");
					wwp.unitAddr = jObject.getString("UNITADDR");
					wwp.clockInTimes = jObject.getInt("CLOCKINTIMES");
					lstWorkPlace.add(wwp.unitName);
					mWorkSignInPlaceData.add(wwp);
				}
				placeOptions= new JSONArray(json.getString("WorkSignInValidPoint"));
				for (int i = 0; i < placeOptions.length(); i++) {
					JSONObject jObject= placeOptions.getJSONObject(i);
					WorkSignInValidPoint vPoint = new WorkSignInValidPoint();
					vPoint.id = jObject.getString("ID");
					vPoint.unitId = jObject.getString("UNITID");
					// Coordinates arrive as strings and are parsed as floats.
					vPoint.lat = Float.parseFloat(jObject.getString("LAT"));
					vPoint.lng = Float.parseFloat(jObject.getString("LNG"));
					mWorkSignInValidPointData.add(vPoint);
				}
				placeOptions= new JSONArray(json.getString("WorkSignInRules"));
				for (int i = 0; i < placeOptions.length(); i++) {
					JSONObject jObject= placeOptions.getJSONObject(i);
					WorkSignInPlaceRules rules = new WorkSignInPlaceRules();
					rules.id = jObject.getString("ID");
					rules.unitId = jObject.getString("UNITID");
					rules.clockInIndex = jObject.getInt("CLOCKININDEX");
					rules.clockInTime = jObject.getString("CLOCKINTIME");
					rules.clokcInType = jObject.getString("CLOCKINTYPE");
					mWorkSignInRulesData.add(rules);
				}
				//existing over work records
				if(!json.getString("OverWorkSignInRecordData").equals("none")){
					// The value "none" means there are no existing records; anything else must
					// parse as an array.
					placeOptions= new JSONArray(json.getString("OverWorkSignInRecordData"));
					for (int i = 0; i < placeOptions.length(); i++) {
						JSONObject jObject= placeOptions.getJSONObject(i);
						WorkSignInRecordData wwr = new WorkSignInRecordData();
						wwr.signInPlace = jObject.getString("SIGNINPLACE");
						wwr.signInDate = jObject.getString("SIGNINDATE");
						wwr.signInIndex = jObject.getInt("SIGNININDEX");
						wwr.signInState = jObject.getString("SIGNINSTATE");
						wwr.pairId = jObject.getString("PAIRID");
						wwr.overWorkTime = jObject.getDouble("OVERWORKTIME");
						//add a new record
						mWorkSignInRecordData.add(wwr);
					}
				}
	            // The server time seeds the clock and today's date, so the timestamps and the
	            // too-early check follow the server rather than the device.
	            currentServerMiliSecond = ToolHelper.dateTimeFormater.get().parse(json.getString("ServerTime")).getTime();
	            currentDate = json.getString("ServerTime").substring(0,10);
	            isWeekend = json.getBoolean("IsOffDutyDay");
				//tick the server time every second
				MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable(){
					// Starts with no delay and repeats every second; onDestroy shuts down the
					// scheduled pool that drives it.
					@Override
					public void run() {
						showServerTimeHandler.sendEmptyMessage(0);
					}
				}, 0, 1, TimeUnit.SECONDS);
				// Set only after every array and the server time have been parsed; an exception
				// partway leaves earlier lists filled but still reports failure.
				uploadSuccessful = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
		
		Message message = processHandler.obtainMessage();
        if(!uploadSuccessful){
        	message.what = 2;
        	message.sendToTarget();
        }else{
        	//render the work place element and replace its data source
        	message.what = 1;
        	message.sendToTarget();
        }
	}
	
	/**
	 * Handles the approval form's return. On RESULT_OK it updates the home and attendance counters
	 * and rebuilds the clock-out record from the returned signInParam JSON, so the list reaches
	 * two records and the next tap reports completion.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//request sign out approval
        if(requestCode == 1001)
        {
			if (resultCode == RESULT_OK){
				OfflineMsgHelper.updateAttandenceModuleNum(UserOverWorkSignIn.this, 4, 3);
				OfflineMsgHelper.updateHomePageNum(UserOverWorkSignIn.this, 6, 3);
				
				OfflineMsgHelper.requestMyCurrentLocation(this);
				
				// A malformed signInParam is only logged, and no record is added.
				try {
					JSONObject jObject= new JSONObject(data.getStringExtra("signInParam"));
					WorkSignInRecordData wwr = new WorkSignInRecordData();
					wwr.signInPlace = jObject.getString("signInPlace");
					wwr.signInDate = jObject.getString("signInDate");
					wwr.signInIndex = jObject.getInt("signInIndex");
					wwr.signInState = jObject.getString("signInState");
					wwr.pairId = jObject.getString("pairId");
					wwr.overWorkTime = jObject.getDouble("overWorkTime");
					mWorkSignInRecordData.add(wwr);
					renderTodaySignInRecord();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }
	}
	
	/**
	 * Nested listener that reads the activity's fields directly; its callback runs for each fix
	 * from mLocClient.
	 */
	public class MyLocationListenner implements BDLocationListener {
	
		/**
		 * Updates the label first so that currentButtonState is current before the range message
		 * is built; it then moves the user marker, tests the fix against every valid circle and
		 * enables the button only inside one.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			//render the sign in text
			renderSignButtonState();
			// map view will be null after the map view has been destroyed
			if (location == null || mMapView == null) {
				// A missing fix or a destroyed map view counts as out of range.
				mBtnSignIn.setEnabled(false);
				//out of range
				mCurrentState.setTextColor(Color.RED);
				mCurrentState.setText("当前位置不在有效的" + currentButtonState + "范围内");
				return;
			}
			
			MyLocationData locData = new MyLocationData.Builder()
			.direction(0).latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
				location.getLongitude());
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
				MapStatusUpdate settingMu = MapStatusUpdateFactory.zoomTo(18.0f);
				mBaiduMap.animateMapStatus(settingMu);
			}
			
			// Stored before the range test, so getRecordObject uses the same fix that enabled the
			// button.
			currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
			Boolean inCircle = false;
			// A fix at latitude or longitude 0 is treated as having no position and stays out of
			// range.
			if(currentMyLocation.latitude!=0 && currentMyLocation.longitude!=0){
				//current point
				for(LatLng v : mPtArray){
					// The first circle that contains the point is enough; the loop stops there.
					if(SpatialRelationUtil.isCircleContainsPoint(v, CurrentUser.getUserSignInRadius(), currentMyLocation)){
						inCircle = true;
						break;
					}
				}
			}
			
			mCurrentState.setTextColor(inCircle?Color.BLUE:Color.RED);
			mCurrentState.setText(inCircle?("当前位置处于有效的" + currentButtonState + "范围内"):("当前位置不在有效的" + currentButtonState + "范围内"));
			//unable to sign in when out of range
			if(txtInvalidInfo.getVisibility() == View.VISIBLE){
				// A visible notice (device mismatch, too early or mock location) always overrides
				// being in range.
				mBtnSignIn.setEnabled(false);
			}else{
				mBtnSignIn.setEnabled(inCircle);
			}
			// Network fixes show the address plus the description; GPS fixes show only the
			// description; other fix types leave the previous text.
			if(location.getLocType() == BDLocation.TypeNetWorkLocation){
				mCurrentPosition.setText(location.getAddrStr()+ "("+location.getLocationDescribe()+")");
			} else if(location.getLocType() == BDLocation.TypeGpsLocation){
				mCurrentPosition.setText(location.getLocationDescribe());
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	//finish when leaving, unless waiting for the approval form result
	@Override
	protected void onPause() {
		// After pausing the map, the screen finishes itself unless closeMe was cleared for the
		// permission dialog or the approval form.
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
		if(closeMe){
			this.finish();
		}
	}
	
	/**
	 * The map view is resumed before the activity, but only once initMap has created it.
	 */
	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}
	
	/**
	 * Stops locating, disables the user marker and destroys the map, then nulls mMapView so that a
	 * late fix takes the listener's out-of-range branch. It also recycles the marker icon,
	 * dismisses the dialog and shuts down the scheduled pool that ticks the server clock.
	 */
	@Override
	protected void onDestroy() {
		//stop locating
		if (mLocClient != null && mLocClient.isStarted())
			mLocClient.stop();
		if (mMapView != null) {
			mBaiduMap.setMyLocationEnabled(false);
			mMapView.onDestroy();
		}
		// The listener checks mMapView for null, so clearing it here keeps late callbacks from
		// using the destroyed map.
		mMapView = null;
		bdA.recycle();
		
		if(mainPd!=null){
			mainPd.dismiss();  
		}
		
		//stop the server time schedule
		MainActivity.getScheduledThreadPool().shutdown();
		super.onDestroy();
	}
	
	/**
	 * Sets closeMe before opening the list, so this screen finishes when the list covers it.
	 */
	public void viewMyOverWork(){
		//set this tag
		closeMe = true;
		Intent toAppOverWorkList = new Intent(UserOverWorkSignIn.this, AppOverWorkList.class);
		startActivity(toAppOverWorkList);
	}
}
