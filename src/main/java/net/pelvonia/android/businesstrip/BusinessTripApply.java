/*
 * Runs a business-trip application form. The user fills in place, reason, distance type, travel
 * mode, start and end dates with half-day choices, and approvers, and the screen computes the trip
 * length in days. Submission validates the form and asks for confirmation. It then builds a JSON
 * request on MainActivity's cached thread pool and posts it to the server as a multipart field.
 * The worker reports back to submitHandler with message codes 0, 1 and 2, which drive the progress
 * dialog and toasts and, on success, an offline broadcast to the approvers and a schedule entry
 * before the activity finishes. A Baidu location client started in onCreate fills lat, lng and the
 * address, and submission is refused until a fix has arrived.
 */
package net.pelvonia.android.businesstrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.android.work.schedule.ScheduleAddModel;
import net.pelvonia.android.work.schedule.ScheduleAddTask;

import org.json.JSONObject;

/**
 * Form state lives in the selection fields below: click handlers set them, getDays, SubmitAppClick
 * and submitHandler read them, and the location listener writes the position fields from its
 * callback.
 */
public class BusinessTripApply extends Activity {
	
	private static final String TAG = "BusinessTripApply";
	private EditText et_BusinessTripAddress,et_BusinessTripReasons;
	private TextView tv_ApplyName,tv_UserPosition,tv_ApplyGroup,tv_BusinessTripStartTime,tv_BusinessTripStartTimeWeekDay,
	tv_ExpectEndTime,tv_ExpectEndTimeWeekDay,tv_ApplySumDay,txt_ChoosedPerson;
	private CheckBox check_opT1,check_opT2,check_opT3,check_op1,check_op2,check_op3,checkB_op1,checkB_op2,checkB_op3,
	check_opTripMode1,check_opTripMode2,check_opTripMode3,check_opTripMode4,check_opTripMode5;
	/**
	 * An empty string means nothing has been chosen yet, and SubmitAppClick rejects an empty
	 * distance type or travel mode. ExpectEndTime starts as "当日", meaning the trip ends on its
	 * start day, and the end-time handlers fall back to it when their box is unchecked.
	 */
	private String BusinessTripDistanceType = "",TripMode = "",StartBusinessTripTime = "",ExpectEndTime = "当日";
	private ImageView img_approve;
	private InputMethodManager imm;
	private ProgressDialog pdg;
	private ConnectivityManager sockMan;
	private String suserid = "";
	/**
	 * Formats to one decimal place with a dot separator taken from Locale.US, so getDays can parse
	 * the result back with Double.valueOf on any device locale. For example, 3.5 formats as "3.5"
	 * and 0 as ".0", which parses to 0.0.
	 */
	private DecimalFormat df = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Holds the last total from the multi-day branch of getDays; chooseOP2Click refuses a new
	 * start half while it is negative.
	 */
	double sumday = 0;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 格式化时间
	private Object[] cobjs;
	/**
	 * checkedPersons holds approver user ids joined by commas and is also the recipient list for
	 * the offline broadcast. BusinessTripId is generated per submission on the worker thread and
	 * read later by submitHandler.
	 */
	private String checkedPersons = "",BusinessTripId,BusinessTripParam;
	private int isMust = 0;
	
	private LocationClient mLocClient;// 定位
	public MyLocationListenner myListener = new MyLocationListenner();
	private LatLng currentMyLocation;
	
	// 签到范围
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
	
	/**
	 * The address text, lat and lng are written by MyLocationListenner only for network or GPS
	 * fixes; SubmitAppClick treats a null lat or lng as no fix yet.
	 */
	private String mCurrentPosition;
	private String lat,lng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_businesstrip_apply);
		
		// 获得InputMethodManager实例
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Used by submitToServer to refuse sending when no suitable network is active.
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// 设置软键盘的模式：始终隐藏软键盘，并平移窗口内容以显示输入框
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		tv_UserPosition = (TextView) findViewById(R.id.tv_UserPosition);
		tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		
		et_BusinessTripAddress = (EditText) findViewById(R.id.et_BusinessTripAddress);
		et_BusinessTripReasons = (EditText) findViewById(R.id.et_BusinessTripReasons);
		
		check_opT1 = (CheckBox) findViewById(R.id.check_opT1);
		check_opT2 = (CheckBox) findViewById(R.id.check_opT2);
		check_opT3 = (CheckBox) findViewById(R.id.check_opT3);
		
		check_opTripMode1 = (CheckBox) findViewById(R.id.check_opTripMode1);
		check_opTripMode2 = (CheckBox) findViewById(R.id.check_opTripMode2);
		check_opTripMode3 = (CheckBox) findViewById(R.id.check_opTripMode3);
		check_opTripMode4 = (CheckBox) findViewById(R.id.check_opTripMode4);
		check_opTripMode5 = (CheckBox) findViewById(R.id.check_opTripMode5);
		
		tv_BusinessTripStartTime = (TextView) findViewById(R.id.tv_BusinessTripStartTime);
		tv_BusinessTripStartTimeWeekDay = (TextView) findViewById(R.id.tv_BusinessTripStartTimeWeekDay);
		check_op1 = (CheckBox) findViewById(R.id.check_op1);
		check_op2 = (CheckBox) findViewById(R.id.check_op2);
		check_op3 = (CheckBox) findViewById(R.id.check_op3);

		tv_ExpectEndTime = (TextView) findViewById(R.id.tv_ExpectEndTime);
		tv_ExpectEndTimeWeekDay = (TextView) findViewById(R.id.tv_ExpectEndTimeWeekDay);
		checkB_op1 = (CheckBox) findViewById(R.id.checkB_op1);
		checkB_op2 = (CheckBox) findViewById(R.id.checkB_op2);
		checkB_op3 = (CheckBox) findViewById(R.id.checkB_op3);
		
		tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
		txt_ChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		img_approve = (ImageView) findViewById(R.id.img_approve);
		
		// Shown by submitHandler on message 0 and dismissed on 1 or 2; it is not cancelable, so
		// the user waits for the worker's result.
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
		pdg.setMessage("正在加载详细出差数据，请稍候...");// 设置进度条的提示信息
		pdg.setCancelable(false);
		
		// 返回按钮
		final ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports RESULT_CANCELED so the caller can tell it apart from a successful
				// submission.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Defaults the start date to today. Time.month is zero-based, hence the +1 passed to
		// ToolHelper.CaculateWeekDay, as the date-picker callbacks also pass month + 1.
		Calendar c = Calendar.getInstance();
		String times = sdf.format(c.getTime());// 格式化当前时间
		tv_BusinessTripStartTime.setText(times);
		Time t = new Time("Asia/Shanghai");
		t.setToNow(); // 取得系统时间。
		tv_BusinessTripStartTimeWeekDay.setText(ToolHelper.CaculateWeekDay(t.year, t.month + 1, t.monthDay));
		
		tv_ApplyName.setText(CurrentUser.getUserRealName());
		tv_UserPosition.setText(CurrentUser.getUserPost());
		tv_ApplyGroup.setText(CurrentUser.getUserDepName());
		
		// Requests a high-accuracy, GPS-enabled fix every 1000 ms in bd09ll coordinates with
		// address lookup, so myListener keeps refreshing lat, lng and mCurrentPosition while the
		// screen is open.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		// 百度定位服务配置
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setProdName(this.getString(net.pelvonia.switchbutton.R.string.app_name));
		option.setAddrType("all");
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the periodic location requests started in onCreate, so the listener no longer
		// writes into this activity.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * 选择出差开始日期事件
	 * @param v
	 */
	public void chooseStartTimeClick(View v){
		// Opens the picker on the current start date, or on today when none is set. After a pick,
		// the end date and its half-day boxes are cleared when dateCompare finds the end not
		// strictly after the new start; an empty end date passes that check and is kept.
		final Calendar c = Calendar.getInstance();
		if(!tv_BusinessTripStartTime.getText().toString().equals(""))
			c.setTime(strToDate(tv_BusinessTripStartTime.getText().toString()));
		
		DatePickerDialog dialog = new DatePickerDialog(this,
			new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker p1, int year, int month, int day)
				{
					c.set(year, month, day);
					String times = sdf.format(c.getTime());// 格式化当前日期
					tv_BusinessTripStartTime.setText(times);
					tv_BusinessTripStartTimeWeekDay.setText(ToolHelper.CaculateWeekDay(year, month + 1, day));
					if(!dateCompare()){
						tv_ExpectEndTime.setText("");
						Toast.makeText(BusinessTripApply.this, "开始日期不能大于或等于结束日期", Toast.LENGTH_SHORT).show();
						tv_ExpectEndTimeWeekDay.setText("");
						checkB_op2.setChecked(false);
						checkB_op3.setChecked(false);
						checkB_op1.setChecked(false);
					}
					
					// Runs even when the end date was just cleared, so the total falls back to the
					// value for the start half-day alone.
					getDays();
				}
			},
			c.get(Calendar.YEAR), // 传入年份
			c.get(Calendar.MONTH), // 传入月份
			c.get(Calendar.DAY_OF_MONTH) // 传入天数
		);

		dialog.show();
	}
	
	/**
	 * 选择出差结束日期事件
	 * @param v
	 */
	public void chooseEndTimeClick(View v){
		final Calendar c = Calendar.getInstance();
		if(!tv_ExpectEndTime.getText().toString().equals(""))
			c.setTime(strToDate(tv_ExpectEndTime.getText().toString()));
		
		DatePickerDialog enddialog = new DatePickerDialog(this,
			new DatePickerDialog.OnDateSetListener(){
				// Only alternate calls act. The first onDateSet applies the date and clears
				// mFired, and the next call only sets it again, so two consecutive callbacks for
				// one pick are handled once.
				boolean mFired = true;
				public void onDateSet(DatePicker p1, int year, int month, int day)
				{
					if(mFired) {
						c.set(year, month, day);
						String times = sdf.format(c.getTime());// 格式化时间
						tv_ExpectEndTime.setText(times);
						tv_ExpectEndTimeWeekDay.setText(ToolHelper.CaculateWeekDay(year, month + 1, day));
						closeDaterDialog();
						mFired = false;
					}
					else mFired = true;
				}
				private void closeDaterDialog()
				{
					// Uses the same check as chooseStartTimeClick: an end date that is not
					// strictly after the start is cleared along with the end half-day boxes before
					// getDays recomputes.
					if(!dateCompare()){
						Toast.makeText(BusinessTripApply.this, "结束日期不能小于或等于开始日期", Toast.LENGTH_SHORT).show();
						tv_ExpectEndTime.setText("");
						tv_ExpectEndTimeWeekDay.setText("");
						checkB_op2.setChecked(false);
						checkB_op3.setChecked(false);
						checkB_op1.setChecked(false);
					}
					
					getDays();
				}
			},
			c.get(Calendar.YEAR), // 传入年份
			c.get(Calendar.MONTH), // 传入月份
			c.get(Calendar.DAY_OF_MONTH) // 传入天数
		);

		enddialog.show();
	}
	
	/**
	 * Parses a yyyy-MM-dd prefix with a ParsePosition, which makes SimpleDateFormat return null
	 * instead of throwing when the text does not match.
	 */
	public Date strToDate(String strDate) {
		Date date = null;        
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");      
		date = df.parse(strDate, new ParsePosition(0));       
		return date;
	}
	
	/**
	 * 选择审批人事件
	 * @param v
	 */
	public void chooseApprovalPersonClick(View v){
		// Passes the current approver ids so the chooser can mark them; the result returns to
		// onActivityResult under request code 1001.
		Intent chooseperson = new Intent(this,ChoosePersonOrGroup.class);
		ConfigHelper.setCurrentUserChoosePersonRenderMethod(this);
		// 传递人员ID
		chooseperson.putExtra("checkPerson", checkedPersons);
		startActivityForResult(chooseperson, 1001);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilds three strings from the chosen ColleagueListItem array, each ending with a
		// separator that the substring calls cut off, so at least one item is expected. For users
		// 7 and 9 named A and B, checkedPersons becomes "7,9", the label "A、B" and suserid
		// "|7|,|9|".
		if(requestCode == 1001 && resultCode == Activity.RESULT_OK){
			cobjs = (Object[]) data.getSerializableExtra("chooseList");
			StringBuilder ychooseperson = new StringBuilder();
			StringBuilder ychoosepersonid = new StringBuilder();
			StringBuilder choosepersonid = new StringBuilder();
			for(Object obj : cobjs){
				ColleagueListItem chooseitem = (ColleagueListItem) obj;
				ychoosepersonid.append(chooseitem.getName()).append("、");
				ychooseperson.append(chooseitem.getUserId()).append(",");
				choosepersonid.append("|").append(chooseitem.getUserId()).append("|").append(",");
			}
			
			checkedPersons = ychooseperson.toString().substring(0, ychooseperson.length()-1);
			txt_ChoosedPerson.setText(ychoosepersonid.toString().substring(0, ychoosepersonid.length()-1));
			suserid = choosepersonid.toString().substring(0, choosepersonid.length()-1);
		}
	}
	
	/**
	 * 处理界面消息
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// The handler is bound to the looper of the thread that constructs the activity,
				// so worker messages are handled on the UI here. Code 0 shows the progress dialog,
				// 1 dismisses it and toasts the BusinessTripInfo text, and 2 does the same and
				// then completes the submission.
				switch (msg.what) {
					case 0:
						pdg.show();
						break;
					case 1:
						pdg.dismiss();
						Toast.makeText(BusinessTripApply.this, msg.getData().getString("BusinessTripInfo"), Toast.LENGTH_LONG).show();
						break;
					case 2:
						pdg.dismiss();
						Toast.makeText(BusinessTripApply.this, msg.getData().getString("BusinessTripInfo"), Toast.LENGTH_LONG).show();
						
						String offlineMsg = CurrentUser.getUserRealName() + " 向您提交了出差申请。";
						// Notifies the approvers in checkedPersons with a '#'-separated command
						// carrying the command name, the new BusinessTripId, the applicant id and
						// a display text. BusinessTripId was set on the worker before the message
						// was sent.
						OfflineMsgHelper.sendCmdBroadCast(BusinessTripApply.this, checkedPersons, "ReceiveBusinessTripApplicationTask" + "#" + BusinessTripId + "#" + CurrentUser.getUserId() + "#" + offlineMsg);
						
						// 插入日程
						ScheduleAddModel saModel = new ScheduleAddModel();
						saModel.setID(null);
					    saModel.setName("出差");
					    saModel.setDate(tv_BusinessTripStartTime.getText().toString());
					    
				    	// Maps the start half-day choice to a clock time: morning and full day
				    	// start at 09:00, afternoon at 13:00, and no choice leaves 00:00. The same
				    	// mapping is sent to the server as BusinessTripStartTimeDay.
				    	String stime = "00:00";
					    // 根据出差开始时间自选控件
					    if(StartBusinessTripTime.equals("上午(上班)"))
					    	stime = "09:00";
					    else if(StartBusinessTripTime.equals("下午(上班)"))
					    	stime = "13:00";
					    else if(StartBusinessTripTime.equals("全天"))
					    	stime = "09:00";
					    saModel.setTime(stime);
					    
				    	// A same-day trip ends at 12:00 after a morning start and at 17:30 after
				    	// an afternoon or full-day start. Otherwise the end choice decides:
				    	// afternoon maps to 12:00, full day to 17:30, and morning stays at 00:00.
				    	String etime = "00:00";
					    // 根据出差开始时间自选控件
					    if(ExpectEndTime.equals("当日")){
					    	if(StartBusinessTripTime.equals("上午(上班)"))
					    		etime = "12:00";
					    	else if(StartBusinessTripTime.equals("下午(上班)"))
					    		etime = "17:30";
					    	else if(StartBusinessTripTime.equals("全天"))
					    		etime = "17:30";
					    }else{
					    	if(ExpectEndTime.equals("下午(上班)"))
					    		etime = "12:00";
					    	else if(ExpectEndTime.equals("全天"))
					    		etime = "17:30";
					    }
					    
					    String endtime = "00:00";
						// Uses the start date when no end date is set; for example, a same-day
						// afternoon trip ends at the start date followed by " 17:30".
						if(tv_ExpectEndTime.getText().toString().equals(""))
							endtime = tv_BusinessTripStartTime.getText().toString()
									+ " " + etime;
						else
							endtime = tv_ExpectEndTime.getText().toString()
									+ " " + etime;
					    
					    saModel.setEndTime(endtime);
					    
					    saModel.setAddress(et_BusinessTripAddress.getText().toString());
					    
					    saModel.setKind("出差");
					    saModel.setInfo(et_BusinessTripReasons.getText().toString());
					    saModel.setIsRemind(0);
					    saModel.setModifiable(0);
				    	// Adds the calendar entry through ScheduleAddTask with this activity as
				    	// its context before the screen finishes.
				    	new ScheduleAddTask(BusinessTripApply.this).execute(new ScheduleAddModel[]{saModel});
						
						Intent intent = new Intent();
						// Returns RESULT_OK with an empty intent, distinguishing a submitted
						// application from the back button's RESULT_CANCELED.
						setResult(RESULT_OK, intent);
						finish();
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Does blocking network I/O, so it is called from the worker thread and reports only through
	 * submitHandler: code 1 with a message on any failure, code 2 on success. The parameter
	 * shadows the field of the same name.
	 */
	public void submitToServer(String BusinessTripParam) {
		Message message = submitHandler.obtainMessage();
		Bundle data = new Bundle();
		
		NetworkInfo activeInfo = this.sockMan.getActiveNetworkInfo();
		// With no active network at all, it reports and stops without opening a connection.
		if (activeInfo == null) {
			message.what = 1;
			data.putString("BusinessTripInfo", "网络连接不可用，请稍后再试");
			message.setData(data);
			message.sendToTarget();
			return;
		}

		String activeNetwork = activeInfo.getTypeName();
		// Because && binds tighter than ||, this rejects a network that is not connected, or one
		// whose type name is none of wifi, mobile or cellular in any letter case.
		if ((!activeInfo.isConnected()) || (!activeNetwork.toLowerCase().equals("wifi"))
				&& (!activeNetwork.toLowerCase().equals("mobile"))
				&& (!activeNetwork.toLowerCase().equals("cellular"))) {
			message.what = 1;
			data.putString("BusinessTripInfo", "网络连接不可用，请稍后再试");
			message.setData(data);
			message.sendToTarget();
			return;
		}

		Boolean result = false;

		HttpURLConnection urlConnection = null;
		try {
			// The endpoint is the configured web root plus the handler path resource, with the
			// client access key as a query parameter.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_mybusinesstrip_apply_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey());
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection urlsConnection = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					urlsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				urlConnection = urlsConnection;
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			// The timeout resources are in seconds and are converted to milliseconds here.
			urlConnection.setConnectTimeout(Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			urlConnection.setReadTimeout(Integer
					.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");

			// This boundary must match the literal inside fileEndBlock below; changing one without
			// the other breaks the multipart body the server parses.
			String boundary = "+++++";
			urlConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			OutputStream outputStream = null;
			StringBuilder outputParamBuilder = new StringBuilder();
			// Builds a single form-data part named BusinessTripParam whose body is the JSON text
			// followed by CRLF; fileEndBlock then adds the closing delimiter.
			outputParamBuilder
					.append("--")
					.append(boundary)
					.append("\r\n")
					.append("Content-Disposition: form-data; name=\"BusinessTripParam\";")
					.append("\r\n").append("\r\n")
					.append(BusinessTripParam).append("\r\n");

			// Both byte arrays are UTF-8 encoded, so the Chinese form text in the JSON is sent as
			// UTF-8.
			byte[] outputParam = outputParamBuilder.toString().getBytes("UTF-8");
			byte[] fileEndBlock = "\r\n--+++++--\r\n".getBytes("UTF-8");

			urlConnection.connect();
			try {
				outputStream = urlConnection.getOutputStream();
				outputStream.write(outputParam);
				outputStream.write(fileEndBlock);
				outputStream.flush();
			} finally {
				// Closing in finally releases the stream even when a write fails, before the
				// exception reaches the outer catch.
				DownloadHelper.safeClose(outputStream);
			}

			// getResponseCode completes the request; the code is kept and checked together with
			// the JSON result below.
			int responseCode = urlConnection.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + urlConnection.getHeaderFields());

			String responseBody = null;
			InputStream inputStream = null;
			try {
				// getInputStream throws for error status codes; that exception lands in the outer
				// catch and counts as a failure.
				inputStream = urlConnection.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes and grows as needed.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.max(
						1024, urlConnection.getContentLength()));
				byte[] buffer = new byte[1024];
				int readed;
				// read returns -1 at end of stream; the loop also stops on a 0-byte read.
				while ((readed = inputStream.read(buffer)) > 0) {
					bout.write(buffer, 0, readed);
				}
				responseBody = bout.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the body.
			Log.d(TAG,
					responseBody.substring(0,
							Math.min(256, responseBody.length())));

			// Success needs both HTTP 200 and a true Result field. A non-JSON body or a missing
			// Result throws into the catch, leaving result false.
			JSONObject parms = new JSONObject(responseBody);
			if (responseCode == 200 && parms.getBoolean("Result")) {
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Each path reaching here sends exactly one message: code 1 with a retry text or code 2
		// with a success text.
		if (!result) {
			message.what = 1;
			data.putString("BusinessTripInfo", "提交失败，请重试");
		} else {
			message.what = 2;
			data.putString("BusinessTripInfo", "提交成功");
		}
		message.setData(data);
		message.sendToTarget();
	}
	
	/**
	 * 提交申请事件
	 * @param v
	 */
	public void SubmitAppClick(View v){
		// The checks run in a fixed order and stop at the first failure: address, reason,
		// distance, travel mode, start date, a positive day count, approvers, self-approval, then
		// a location fix. The confirmation dialog appears only when all of them pass.
		if(et_BusinessTripAddress.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入出差地点", Toast.LENGTH_SHORT).show();
			et_BusinessTripAddress.requestFocus();
			et_BusinessTripAddress.setCursorVisible(true);
			imm.showSoftInput(et_BusinessTripAddress, 0);
			return;
		}
		if(et_BusinessTripReasons.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入出差事由", Toast.LENGTH_SHORT).show();
			et_BusinessTripReasons.requestFocus();
			et_BusinessTripReasons.setCursorVisible(true);
			imm.showSoftInput(et_BusinessTripReasons, 0);
			return;
		}
		if(BusinessTripDistanceType.equals("")){
			Toast.makeText(this, "请选择出差距离", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TripMode.equals("")){
			Toast.makeText(this, "请选择出差出行交通方式", Toast.LENGTH_SHORT).show();
			return;
		}
		if(tv_BusinessTripStartTime.getText().toString().trim().equals("")){
			Toast.makeText(this, "请选择出差开始时间", Toast.LENGTH_SHORT).show();
			return;
		}

		// Parses the total that getDays wrote; for example, a start date with no half-day choice
		// gives 0.0 and is rejected here.
		if(Double.valueOf(tv_ApplySumDay.getText().toString()) <= 0){
			Toast.makeText(this, "出差时间不能为0天", Toast.LENGTH_SHORT).show();
			return;
		}

		if(checkedPersons.equals("") || suserid.equals("")){
			Toast.makeText(this, "请选择审批人员", Toast.LENGTH_SHORT).show();
			// Opens the approver chooser directly so the user can supply the missing selection.
			chooseApprovalPersonClick(v);
			return;
		}
		
		// Wrapping both sides in commas matches whole ids only. With checkedPersons "12,35" and
		// user 3, ",12,35," does not contain ",3,", while user 35 does match.
		if(("," + checkedPersons + ",").contains("," + CurrentUser.getUserId() + ",")){
			Toast.makeText(this, "不能选择自己进行审批", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (lat == null || lng == null) {
			Toast.makeText(this, "定位失败，请尝试移动至开阔地带重试", Toast.LENGTH_LONG).show();
			return;
		}
		
		AlertDialog.Builder SubmitAlertDialog = new AlertDialog.Builder(BusinessTripApply.this);
		SubmitAlertDialog.setIcon(R.drawable.question);
		SubmitAlertDialog.setTitle("询问");
		SubmitAlertDialog.setMessage("是否确定提交出差申请给 " + txt_ChoosedPerson.getText() + " 进行审批？");
		// 设置按钮
		SubmitAlertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the request from MainActivity's shared pool instead of the UI thread;
				// message 0 shows the progress dialog before any work starts.
				MainActivity.cachedThreadPool.execute(new Runnable(){
					@Override
					public void run() {
						submitHandler.sendEmptyMessage(0);
						try {
							JSONObject BusinessTripObj = new JSONObject();
							// A fresh UUID is created per submission; it goes to the server as ID
							// and is reused by submitHandler's broadcast.
							BusinessTripId = UUID.randomUUID().toString();
							BusinessTripObj.put("ID", BusinessTripId);
							BusinessTripObj.put("userId", CurrentUser.getUserId());
							BusinessTripObj.put("UserPosition", CurrentUser.getUserPost());
							BusinessTripObj.put("BusinessTripAddress", et_BusinessTripAddress.getText().toString().trim());
							BusinessTripObj.put("BusinessTripReasons", et_BusinessTripReasons.getText().toString().trim());
							BusinessTripObj.put("BusinessTripDistanceType", BusinessTripDistanceType);
							BusinessTripObj.put("TripMode", TripMode);

							BusinessTripObj.put("BusinessTripStartTime", tv_BusinessTripStartTime.getText().toString());
							
							// Uses the same start mapping as the schedule entry in submitHandler;
							// the two must stay in step.
							String starttime = "00:00";
						    // 根据出差开始时间自选控件
						    if(StartBusinessTripTime.equals("上午(上班)"))
						    	starttime = "09:00";
						    else if(StartBusinessTripTime.equals("下午(上班)"))
						    	starttime = "13:00";
						    else if(StartBusinessTripTime.equals("全天"))
						    	starttime = "09:00";
							
							BusinessTripObj.put("BusinessTripStartTimeDay", starttime);
							
							BusinessTripObj.put("BusinessTripStartTimeWeekDay", tv_BusinessTripStartTimeWeekDay.getText().toString());
							
							// A same-day trip sends an empty end date and an empty end time.
							// Otherwise afternoon sends 12:00, full day 17:30, and morning the
							// default 00:00.
							BusinessTripObj.put("ExpectEndTime", ExpectEndTime.equals("当日") ? "" :tv_ExpectEndTime.getText().toString());
						    
						    String endtime = "00:00";
						    // 结束时间为当日时不传结束时间点
						    if(ExpectEndTime.equals("当日"))
						    	endtime = "";
						    else if(ExpectEndTime.equals("下午(上班)"))
						    	endtime = "12:00";
						    else if(ExpectEndTime.equals("全天"))
						    	endtime = "17:30";
							BusinessTripObj.put("ExpectEndTimeDay", endtime);
							
							BusinessTripObj.put("ExpectEndTimeWeekDay", tv_ExpectEndTimeWeekDay.getText().toString());
							
							BusinessTripObj.put("BusinessTripTime", tv_ApplySumDay.getText().toString());
							BusinessTripObj.put("ApprovalIDGroup", suserid);
							BusinessTripObj.put("SubmitInLat", lat);
							BusinessTripObj.put("SubmitInLng", lng);
							BusinessTripObj.put("SubmitCoordinate", mCurrentPosition);
							// Sends the assigned-out-work flag as 1 or 0.
							BusinessTripObj.put("isAssignOutWork", (CurrentUser.getIsAssignOutWork() ? 1 : 0));
							BusinessTripParam = BusinessTripObj.toString();
							
							submitToServer(BusinessTripObj.toString());
						} catch (Exception e) {
							e.printStackTrace();
							// JSON or other failures while building the request are reported as
							// code 1, with the exception message as the toast text.
							Message message = submitHandler.obtainMessage();
							Bundle data = new Bundle();
							message.what = 1;
							data.putString("BusinessTripInfo", e.getMessage());
							message.setData(data);
							message.sendToTarget();
						}
					}
				});
			}
		});
		SubmitAlertDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		SubmitAlertDialog.show();
	}
	
	/**
	 * 出差时间点击事件
	 * @param v
	 */
	public void chooseOP1Click(View v){
		// The three start half-day boxes act as one radio group. Each handler clears the other
		// two, checks its own, records its label in StartBusinessTripTime and recomputes the
		// total; without a start date the click is undone.
		if(tv_BusinessTripStartTime.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			check_op1.setChecked(false);
		}else{
			check_op2.setChecked(false);
			check_op3.setChecked(false);
			check_op1.setChecked(true);
			StartBusinessTripTime = "上午(上班)";
			getDays();
		}
	}
	public void chooseOP2Click(View v){
		// Refuses the afternoon start while the last multi-day total held in the sumday field is
		// negative.
		if(sumday < 0){
			Toast.makeText(this, "请正确选择出差时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if(tv_BusinessTripStartTime.getText().equals("")){
			check_op2.setChecked(false);
			Toast.makeText(this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
		}else{
			check_op1.setChecked(false);
			check_op3.setChecked(false);
			check_op2.setChecked(true);
			StartBusinessTripTime = "下午(上班)";
			getDays();
		}
	}
	public void chooseOP3Click(View v){
		if(tv_BusinessTripStartTime.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			check_op3.setChecked(false);
		}else{
			check_op1.setChecked(false);
			check_op2.setChecked(false);
			check_op3.setChecked(true);
			StartBusinessTripTime = "全天";
			getDays();
		}
	}
	
	/**
	 * 预计结束时间点击事件
	 * @param v
	 */
	public void chooseBOP1Click(View v){
		// Unlike the afternoon and full-day ends, a morning end can be chosen without an end date,
		// and a second click cannot uncheck it because it is set back to checked.
		if(tv_BusinessTripStartTime.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			checkB_op1.setChecked(false);
		}else{
			checkB_op2.setChecked(false);
			checkB_op3.setChecked(false);
			checkB_op1.setChecked(true);
			ExpectEndTime = "上午(上班)";
			getDays();
		}
	}
	public void chooseBOP2Click(View v){
		if(tv_BusinessTripStartTime.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			checkB_op2.setChecked(false);
			return;
		}
		
		if(tv_ExpectEndTime.getText().equals("")){
			Toast.makeText(this, "请先选择结束日期", Toast.LENGTH_SHORT).show();
			checkB_op2.setChecked(false);
		}else{
			// isChecked already reflects this click's toggle. Checking selects the afternoon end
			// and clears the others; unchecking returns ExpectEndTime to "当日", so the trip counts
			// as ending on its start day.
			if(checkB_op2.isChecked()){
				checkB_op1.setChecked(false);
				checkB_op3.setChecked(false);
				checkB_op2.setChecked(true);
				ExpectEndTime = "下午(上班)";
			}else{
				checkB_op2.setChecked(false);
				ExpectEndTime = "当日";
			}
			getDays();
		}
	}
	public void chooseBOP3Click(View v){
		if(tv_BusinessTripStartTime.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			checkB_op3.setChecked(false);
			return;
		}
		
		if(tv_ExpectEndTime.getText().equals("")){
			Toast.makeText(this, "请先选择结束日期", Toast.LENGTH_SHORT).show();
			checkB_op3.setChecked(false);
		}else{
			// Follows the same toggle rule as chooseBOP2Click, with full day as the checked value.
			if(checkB_op3.isChecked()){
				checkB_op1.setChecked(false);
				checkB_op2.setChecked(false);
				checkB_op3.setChecked(true);
				ExpectEndTime = "全天";
			}else{
				checkB_op3.setChecked(false);
				ExpectEndTime = "当日";
			}
			getDays();
		}
	}
	
	/**
	 * 出差距离点击事件
	 * @param v
	 */
	public void chooseOPT1Click(View v){
		// The distance-type boxes form a three-way radio group; the chosen label is sent as
		// BusinessTripDistanceType.
		check_opT2.setChecked(false);
		check_opT3.setChecked(false);
		check_opT1.setChecked(true);
		BusinessTripDistanceType = "省内";
	}
	
	public void chooseOPT2Click(View v){
		check_opT3.setChecked(false);
		check_opT1.setChecked(false);
		check_opT2.setChecked(true);
		BusinessTripDistanceType = "省外";
	}
	
	public void chooseOPT3Click(View v){
		check_opT1.setChecked(false);
		check_opT2.setChecked(false);
		check_opT3.setChecked(true);
		BusinessTripDistanceType = "国外";
	}
	
	/**
	 * 出行交通方式点击事件
	 * @param v
	 */
	public void chooseTripMode1Click(View v){
		// The travel-mode boxes form a five-way radio group; each handler clears the other four
		// and stores its label in TripMode.
		check_opTripMode5.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(true);
		TripMode = "自驾车";
	}
	
	public void chooseTripMode2Click(View v){
		check_opTripMode5.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode2.setChecked(true);
		TripMode = "客车";
	}
	
	public void chooseTripMode3Click(View v){
		check_opTripMode5.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode3.setChecked(true);
		TripMode = "火车";
	}
	
	public void chooseTripMode4Click(View v){
		check_opTripMode5.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode4.setChecked(true);
		TripMode = "飞机";
	}
	
	public void chooseTripMode5Click(View v){
		check_opTripMode3.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode5.setChecked(true);
		TripMode = "轮船";
	}
	
	/**
	 * 计算时间差事件
	 */
	private void getDays() {
		// Computes the total shown in tv_ApplySumDay. With no start date it is 0. With no end
		// date, or an end of "当日", it is the start half alone: 0.5 for morning or afternoon, 1 for
		// full day, otherwise 0.
		String bdate = tv_BusinessTripStartTime.getText().toString();
		String edate = tv_ExpectEndTime.getText().toString();
		
		if(bdate.equals("")){
			tv_ApplySumDay.setText("0");
		}else if(edate.equals("")){
			double sumday;
			if(StartBusinessTripTime.equals("上午(上班)"))
				sumday = 0.5;
			else if(StartBusinessTripTime.equals("下午(上班)"))
				sumday = 0.5;
			else if(StartBusinessTripTime.equals("全天"))
				sumday = 1;
			else
				sumday = 0;
			
			tv_ApplySumDay.setText(String.valueOf(sumday));
		}else{
			if(StartBusinessTripTime.equals("")){
				tv_ApplySumDay.setText("0");
			}else{
				if(ExpectEndTime.equals("当日")){
					double sumday;
					if(StartBusinessTripTime.equals("上午(上班)"))
						sumday = 0.5;
					else if(StartBusinessTripTime.equals("下午(上班)"))
						sumday = 0.5;
					else if(StartBusinessTripTime.equals("全天"))
						sumday = 1;
					else
						sumday = 0;
					
					tv_ApplySumDay.setText(String.valueOf(sumday));
				}else{
					// In the multi-day case, the total is the number of days between the dates,
					// minus 0.5 for an afternoon start, plus 0.5 for an afternoon end or 1 for a
					// full-day end. For dates three days apart, an afternoon start and a full-day
					// end give 3 - 0.5 + 1 = 3.5, and a morning start with a morning end gives
					// 3.0.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date b =null;
					Date e =null;
					try {
						b = sdf.parse(bdate);
						e = sdf.parse(edate);
					} catch (Exception exception) {
					}
					// 间隔天数
					long between = (e.getTime() - b.getTime()) / DateUtils.DAY_IN_MILLIS;
					
					double st=0,et=0;
					if(StartBusinessTripTime.equals("上午(上班)")){
						st = 0;
					}else if(StartBusinessTripTime.equals("下午(上班)")){
						st = 0.5;
					}else if(StartBusinessTripTime.equals("全天")){
						st = 0;
					}
					if(ExpectEndTime.equals("上午(上班)")){
						et = 0;
					}else if(ExpectEndTime.equals("下午(上班)")){
						et = 0.5;
					}else if(ExpectEndTime.equals("全天")){
						et = 1;
					}
					
					// Rounds through df to one decimal and writes the sumday field, the only
					// branch that does; the other branches use locals of the same name.
					sumday = Double.valueOf(df.format(between - st + et));
					tv_ApplySumDay.setText(String.valueOf(sumday));
				}
			}
		}
	}
	
	/**
	 * 判断两个日期的大小
	 * @return boolean
	 */
	private boolean dateCompare() {
		// Returns false when no start date is set, true when no end date is set yet, and otherwise
		// true only when the end is at least one whole day after the start, so equal dates fail.
		String bdate = tv_BusinessTripStartTime.getText().toString();
		String edate = tv_ExpectEndTime.getText().toString();
		
		if (bdate == null || bdate.equals(""))
			return false;
		else if (edate == null || edate.equals("")) {}
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date b =null;
			Date e =null;
			try {
				b = sdf.parse(bdate);
				e = sdf.parse(edate);
			} catch (Exception exception) {}
			long between = (e.getTime() - b.getTime()) / DateUtils.DAY_IN_MILLIS;
			if(between <= 0)
				return false;
		}
		
		return true;
	}
	
	/**
	 * 获取位置信息
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Called by the location client about once per scan period. A zero coordinate on
			// either axis skips the range check against the circles in mPtArray, each of which
			// uses the user's sign-in radius.
			currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
			
			// 判断是否在签到范围内（定位坐标为0值时跳过）
			Boolean isin = false;
			if(currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0){
				for (LatLng pt : mPtArray) {
					if(SpatialRelationUtil.isCircleContainsPoint(pt, CurrentUser.getUserSignInRadius(), currentMyLocation)){
						isin = true;
						break;
					};
				}
			}
			
			// Only network or GPS fixes update the address and coordinates. Other result types
			// keep the previous values, so lat and lng stay null until the first such fix.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation) {
				mCurrentPosition = location.getAddrStr();
				
				lat = String.valueOf(currentMyLocation.latitude);
				lng = String.valueOf(currentMyLocation.longitude);
			}
		}
		
		/**
		 * POI callbacks are ignored.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
}
