/*
 * Collects an out-of-office application with its reason, place, time span, allowance option and
 * approvers, then posts it to the server together with the device's current coordinates. A Baidu
 * location client runs from onCreate and keeps the latest latitude, longitude and address in
 * fields. Submission is rejected until those fields hold a fix. After the user confirms, a pooled
 * worker thread builds a JSON payload and sends it as a multipart POST. Every outcome goes back to
 * the UI thread through submitHandler. On success the handler notifies the approvers, adds a
 * schedule entry and closes the screen with RESULT_OK.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationConfiguration;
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
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.android.work.schedule.ScheduleAddModel;
import net.pelvonia.android.work.schedule.ScheduleAddTask;

import org.json.JSONObject;

/**
 * Each value entered on the form lives in a view or a field until SubmitAppClick reads it. The
 * worker thread then reads those fields and views directly, so the form should not be changed
 * while a submission is running.
 */
public class AppOverseasApply extends Activity {
	private static final String TAG = "AppOverseasApply";

	/**
	 * Used only to pop up the keyboard on the field that failed validation, since onCreate starts
	 * with the keyboard hidden.
	 */
	private InputMethodManager imm; // 获取软键盘服务对象

	/**
	 * Approver ids in the form the server expects: each id is wrapped in pipes and the entries are
	 * separated by commas, e.g. "|a|,|b|". It is sent as approvalIDGroup.
	 */
	private String suserid = "";// 审批人员
	private CheckBox check_op1, check_op2;
	/**
	 * Kept in step with OverseasSubsidies: index 0 pairs with "二环内" and index 1 with "二环外". Both
	 * are set only by chooseOP1Click and chooseOP2Click.
	 */
	private int OverseasSubsidiesIndex = 0;
	private String OverseasSubsidies = "二环内";
	private TextView txt_starttime, txt_endtime;
	private EditText et_overSeasReasons, et_overSeasAddress;
	private ProgressDialog pdg;
	private Calendar c = null;

	// 接受返回值
	private TextView txt_ChoosedPerson;
	/**
	 * Raw selection returned by the person chooser; each element is cast to ColleagueListItem.
	 */
	private Object[] cobjs;
	/**
	 * Plain comma-joined approver ids, e.g. "a,b". It is passed back to the chooser so the current
	 * selection is pre-checked, used as the broadcast target list, and used for the self-approval
	 * check.
	 */
	private String checkedPersons = "";
	private CheckBox check_time1, check_time2;
	private RelativeLayout rl_modeA, rl_modeB, rl_modeC;
	private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyDate,
			tv_expectEndTime, tv_boottomt, tv_ApplyStartDate;
	private CheckBox check_opA1, check_opA2, check_opA3;
	/**
	 * Start and end of the preset span used in mode 0. The defaults match option A1 (09:00–12:00),
	 * so a date alone gives a valid span.
	 */
	private String opTimeStart = "09:00";
	private String opTimeEnd = "12:00";
	/**
	 * 0 means a date from tv_ApplyStartDate combined with opTimeStart/opTimeEnd. 1 means the full
	 * "yyyy-MM-dd HH:mm" texts in txt_starttime and tv_expectEndTime. It chooses how both the
	 * payload and the schedule entry are built.
	 */
	private int sMode = 0;

	private ConnectivityManager sockMan;

	private LatLng currentMyLocation; // 当前定位坐标
	private MyLocationConfiguration.LocationMode mCurrentMode; // 地图定位状态
	/**
	 * Stored as strings from the latest successful fix. Both stay null until then, which blocks
	 * SubmitAppClick.
	 */
	private String lat; // 纬度
	private String lng; // 经度
	private String overSeasParam;
	/**
	 * Address text of the latest successful fix, sent as overseassubmitcoordinate; it may be null.
	 */
	private String mCurrentPosition;
	/**
	 * A new random UUID is assigned on each submit attempt. The success branch of submitHandler
	 * puts it into the approver broadcast.
	 */
	private String overSeasId; // 外出ID
	private LocationClient mLocClient;
	/**
	 * Registered with mLocClient in onCreate. It runs once per location result, about every
	 * second.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	private boolean needApprove = false; // 当前签到是否需要审批

	/**
	 * Circles checked in onReceiveLocation, each with the user's sign-in radius; nothing in this
	 * class adds points to it.
	 */
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>(); // 签到区域列表
	private boolean isFirstLoc = true;// 是否首次定位
	/**
	 * sdf gives "yyyy-MM-dd HH:mm" for full date-times and sdfb gives "yyyy-MM-dd" for the
	 * date-only field. Later substring offsets depend on these layouts.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Binds the views, fills in applicant and default times, and starts periodic location updates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_apply);

		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Keeps the keyboard closed on entry and pans instead of resizing when it opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		tv_ApplyName = (TextView) this.findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) this.findViewById(R.id.tv_ApplyGroup);
		tv_ApplyDate = (TextView) this.findViewById(R.id.tv_ApplyDate);
		txt_ChoosedPerson = (TextView) this.findViewById(R.id.tv_choosedperson);
		// txt_starttime is bound to the same view as tv_ApplyDate, so the start time shown and the
		// application time shown are one TextView.
		txt_starttime = (TextView) this.findViewById(R.id.tv_ApplyDate);
		tv_expectEndTime = (TextView) this.findViewById(R.id.tv_expectEndTime);
		tv_boottomt = (TextView) this.findViewById(R.id.tv_boottomt);
		tv_ApplyStartDate = (TextView) this
				.findViewById(R.id.tv_ApplyStartDate);

		check_op1 = (CheckBox) this.findViewById(R.id.check_op1);// ==外出补助选择
		check_op2 = (CheckBox) this.findViewById(R.id.check_op2);

		check_opA1 = (CheckBox) this.findViewById(R.id.check_opA1);// ==外出时间选择
		check_opA2 = (CheckBox) this.findViewById(R.id.check_opA2);
		check_opA3 = (CheckBox) this.findViewById(R.id.check_opA3);

		et_overSeasReasons = (EditText) this
				.findViewById(R.id.et_overSeasReasons);
		et_overSeasAddress = (EditText) this
				.findViewById(R.id.et_overSeasAddress);

		check_time1 = (CheckBox) findViewById(R.id.check_time1);
		check_time2 = (CheckBox) findViewById(R.id.check_time2);

		rl_modeA = (RelativeLayout) findViewById(R.id.rl_modeA);
		rl_modeB = (RelativeLayout) findViewById(R.id.rl_modeB);
		rl_modeC = (RelativeLayout) findViewById(R.id.rl_modeC);

		// A single spinner dialog is shared by every handler case; it cannot be cancelled, so only
		// a handler message closes it.
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细外出数据，请稍候...");
		pdg.setCancelable(false);

		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}); // onClick

		// Default times: now in tv_ApplyDate and now plus three hours as the expected end.
		// Calendar.add rolls over the day, so at 22:30 the end shows 01:30 of the next date.
		Calendar now = Calendar.getInstance();
		String strDate = sdf.format(now.getTime());// 时间表达形式
		String strDateb = sdfb.format(now.getTime());// 时间表达形式
		tv_ApplyDate.setText(strDate);
		now.add(Calendar.HOUR_OF_DAY, 3);// 返回该日历三小时后的时间
		String strEndDate = sdf.format(now.getTime());
		tv_expectEndTime.setText(strEndDate);
		tv_ApplyStartDate.setText(strDateb);

		tv_ApplyName.setText(CurrentUser.getUserRealName());
		tv_ApplyGroup.setText(CurrentUser.getUserDepName());

		// The client is stopped in onDestroy. Without that stop, updates would keep arriving after
		// the screen closes.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setProdName(getString(net.pelvonia.switchbutton.R.string.app_name));
		option.setAddrType("all");
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(false); // 返回的定位结果是否包含手机机头的方向
		option.setOpenGps(true); // 是否打开gps进行定位
		option.setCoorType("bd09ll"); // 设置坐标类型，返回百度经纬度
		// A 1000 ms span makes the SDK report repeatedly rather than once, so lat/lng keep
		// tracking the newest successful fix.
		option.setScanSpan(1000); // 设置发起定位请求的间隔时间为1000ms
		mLocClient.setLocOption(option);
		mLocClient.start();
	};

	/**
	 * Stops location updates before teardown so the listener no longer writes into this activity.
	 */
	@Override
	protected void onDestroy() {
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onDestroy();
	}

	// 显示时间选择对话框
	@Override
	protected Dialog onCreateDialog(int id) {

		// Seeds the picker with the current hour and minute; the trailing false selects 12-hour
		// display.
		c = Calendar.getInstance();

		return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			// 设置时间
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				// Only the minute is zero-padded. Picking 9:05 gives "9:05", and picking 14:30
				// gives "14:30".
				String strtmp = Integer.toString(minute);
				if (minute < 10)
					strtmp = "0" + strtmp;

				// id is the dialog id this dialog was created for. TIME_START writes the start
				// view and TIME_END writes the end view; any other id is ignored.
				switch (id) {

				case TIME_START:
					txt_starttime.setText(hourOfDay + ":" + strtmp);
					break;
				case TIME_END:
					txt_endtime.setText(hourOfDay + ":" + strtmp);
					break;
				default:
					break;

				}

			}

		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);

	}

	private static final int TIME_START = 0;
	private static final int TIME_END = 1;

	/**
	 * 选择开始时间
	 */
	public void chooseStartTimeClick(View v) {

		// The picker starts from the text already shown and writes its result back into the same
		// view.
		new DateTimePickDialogUtil(AppOverseasApply.this, txt_starttime
				.getText().toString()).dateTimePicKDialog(txt_starttime);

	}

	/**
	 * 选择预计结束时间
	 */
	public void chooseExpectEndTimeClick(View v) {
		new DateTimePickDialogUtil(AppOverseasApply.this, tv_expectEndTime
				.getText().toString()).dateTimePicKDialog(tv_expectEndTime);
	}

	/**
	 * Makes the two allowance boxes act like radio buttons and records option 0.
	 */
	public void chooseOP1Click(View v) {
		check_op2.setChecked(false);
		check_op1.setChecked(true);
		OverseasSubsidiesIndex = 0;
		OverseasSubsidies = "二环内";
	}

	/**
	 * Makes the two allowance boxes act like radio buttons and records option 1.
	 */
	public void chooseOP2Click(View v) {
		check_op1.setChecked(false);
		OverseasSubsidiesIndex = 1;
		check_op2.setChecked(true);
		OverseasSubsidies = "二环外";
	}

	/**
	 * 选择审批人员
	 */
	public void chooseApprovalPersonClick(View v) {
		Intent intent = new Intent(AppOverseasApply.this,
				ChoosePersonOrGroup.class);
		// This call must come before startActivityForResult so the chooser renders according to
		// the current user's setting. Request code 1001 is matched in onActivityResult.
		ConfigHelper.setCurrentUserChoosePersonRenderMethod(AppOverseasApply.this);
		intent.putExtra("checkPerson", checkedPersons);
		startActivityForResult(intent, 1001);
	}

	/**
	 * 
	 * 
	 * @Title: onActivityResult
	 * @Description: 返回值接收
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return: void
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the approver chooser (1001) is handled; cancelling keeps
		// the previous selection.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			cobjs = (Object[]) data.getSerializableExtra("chooseList");
			StringBuilder sNames = new StringBuilder();
			StringBuilder suserids = new StringBuilder();
			StringBuilder susers = new StringBuilder();
			// One pass builds three forms of the selection. For users a and b with names A and B
			// it gives "A、B、", "a,b," and "|a|,|b|,". The substrings below then drop the one
			// trailing separator.
			for (Object item : cobjs) {
				ColleagueListItem um = (ColleagueListItem) item;
				sNames.append(um.getName() + "、");
				suserids.append(um.getUserId() + ",");
				susers.append("|" + um.getUserId() + "|,");
			}
			String usersText = suserids.toString().substring(0,
					suserids.length() - 1);
			checkedPersons = usersText;

			String userNamesText = sNames.toString().substring(0,
					sNames.length() - 1);
			txt_ChoosedPerson.setText(userNamesText);
			suserid = susers.toString().substring(0, susers.length() - 1);
		}

	}

	/**
	 * Runs on the UI thread. Codes 0 and 1 come from submit work, and code 2 comes from a
	 * successful submitToServer.
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// When the current thread is interrupted, every case is skipped and the message is
			// only passed to the superclass.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Shows the spinner when the worker thread starts.
				case 0:
					pdg.show();
					break;
				// Failure: closes the spinner and shows the text stored under "overseasInfo". The
				// form stays open so it can be sent again.
				case 1:
					pdg.dismiss();
					Bundle response_err = msg.getData();
					String errorInfo = response_err.getString("overseasInfo");

					Toast.makeText(AppOverseasApply.this, errorInfo,
							Toast.LENGTH_LONG).show();

					break;

				// Success: toasts, notifies the approvers, queues the schedule entry, then returns
				// RESULT_OK to the caller and finishes.
				case 2:
					pdg.dismiss();
					Bundle response = msg.getData();
					String OverseasInfo = response.getString("overseasInfo");

					Toast.makeText(AppOverseasApply.this, OverseasInfo,
							Toast.LENGTH_LONG).show();
					pdg.show();

					// The broadcast payload is "#"-separated: task tag, application id, sender id,
					// then the notice text. It is addressed to the comma-joined ids in
					// checkedPersons.
					String notice = CurrentUser.getUserRealName()
							+ " 向您提交了外出审批请求。";
					// 发送消息提醒
					OfflineMsgHelper.sendCmdBroadCast(AppOverseasApply.this,
							checkedPersons,
							"ReceiveOverSeasApplicationTask#" + overSeasId + "#"
									+ CurrentUser.getUserId() + "#" + notice);

					// 同步到日程
					ScheduleAddModel sm = new ScheduleAddModel();
					sm.setID(null);
					sm.setName("外出");
					// In mode 1 the start text is "yyyy-MM-dd HH:mm", so its first 10 characters
					// are the date and the text from index 11 on is the HH:mm time. In mode 0 the
					// date field and the preset start are used.
					sm.setDate(sMode == 1 ? txt_starttime.getText().toString()
							.substring(0, 10) : tv_ApplyStartDate.getText()
							.toString());
					// 按当前模式取对应的开始时间
					if (sMode == 1) {
						sm.setTime(txt_starttime.getText().toString()
								.substring(11));
					} else {
						sm.setTime(opTimeStart);
					}
					// The end is built exactly as overSeasExpectEndTime in the payload, so the
					// schedule and the application agree.
					sm.setEndTime(sMode == 1 ? tv_expectEndTime.getText()
							.toString() : tv_ApplyStartDate.getText()
							.toString() + " " + opTimeEnd);
					sm.setAddress(et_overSeasAddress.getText().toString());
					sm.setSharePerson("");
					sm.setKind("外出");
					sm.setInfo(et_overSeasReasons.getText().toString());
					sm.setIsRemind(0);
					sm.setModifiable(0);

					// ScheduleAddTask is an AsyncTask-style task, so the spinner is dismissed and
					// the activity finishes without waiting for it.
					new ScheduleAddTask(AppOverseasApply.this)
							.execute(new ScheduleAddModel[] { sm });

					pdg.dismiss();
					Intent intent = new Intent();
					AppOverseasApply.this.setResult(RESULT_OK, intent);
					finish();
					break;
				// Codes 3 and 4 show the text under "scheduleInfo"; nothing in this class sends
				// them.
				case 3:
					Bundle response_err3 = msg.getData();
					String errorInfo3 = response_err3.getString("scheduleInfo");

					Toast.makeText(AppOverseasApply.this, errorInfo3,
							Toast.LENGTH_LONG).show();
					break;
				case 4:
					Bundle response4 = msg.getData();
					String sid = response4.getString("scheduleInfo");

					Toast.makeText(AppOverseasApply.this, sid,
							Toast.LENGTH_LONG).show();
					break;

				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 
	 * @Title: submitToServer
	 * @Description: keyvalue和服务器通信
	 * @param JSONStr
	 * @return: void
	 */
	public void submitToServer(String JSONStr) {

		// Runs on the worker thread. Every return path sends exactly one message built from this
		// msg/bundle pair, with code 1 or 2.
		Message msg = submitHandler.obtainMessage();
		Bundle bundle = new Bundle();

		// A null active network means there is no connection at all.
		NetworkInfo info = sockMan.getActiveNetworkInfo();// 判断网络是否连接
		if (info == null) {

			msg.what = 1;
			bundle.putString("overseasInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);

			msg.sendToTarget();
			return;
		}

		// Only a connected network whose type name is wifi, mobile or cellular (case-insensitive)
		// counts as usable.
		String typeName = info.getTypeName();
		if (!info.isConnected()
				|| !(typeName.toLowerCase().equals("wifi")
						|| typeName.toLowerCase().equals("mobile") || typeName
							.toLowerCase().equals("cellular"))) {
			msg.what = 1;
			bundle.putString("overseasInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);

			msg.sendToTarget();
			return;
		}

		// Stays false unless the full exchange completes and the server confirms. Any exception
		// leaves it false.
		Boolean bResult = false;

		URL url;
		try {
			// The URL is the configured web root, then the handler path from resources, then the
			// client access key as the "key" query parameter.
			url = new URL(ConfigHelper.getServerWebRoot(this)
					+ this.getResources().getString(
							R.string.server_overseas_apply_add_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey());

			HttpURLConnection httpConn = null;
			OutputStream osw = null;
			InputStream is = null;
			String boundary = "+++++";
			// The HTTPS branch runs when the app is configured for HTTPS; the server_real_https
			// resource selects the setup used for that connection.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				httpConn = https;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				httpConn = (HttpURLConnection) url.openConnection();
			}

			// The resources hold seconds, so values such as 30 become 30000 ms.
			httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			// 发送POST请求必须设置如下两行

			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			httpConn.setUseCaches(false);

			// 设置请求头参数
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			// Upload the JSON param
			StringBuffer sb = new StringBuffer();
			// The multipart body has one part named overSeasParam carrying the JSON text, then the
			// closing "--+++++--" boundary.
			sb.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; ")
					.append("name=\"overSeasParam\";\r\n")
					.append("\r\n").append(JSONStr).append("\r\n");
			byte[] paramBuf = null;
			paramBuf = sb.toString().getBytes("UTF-8");

			sb.setLength(0);
			// The buffer is reused for the footer after the part's bytes are taken.
			sb.append("\r\n").append("--").append(boundary).append("--")
					.append("\r\n");
			byte[] footerBuf = sb.toString().getBytes("UTF-8");

			// The body is written after connecting. The output stream is closed in finally before
			// the response is read, so the request is complete on the wire.
			httpConn.connect();

			try {
				osw = httpConn.getOutputStream();

				osw.write(paramBuf);

				osw.write(footerBuf);

				osw.flush();

			} finally {
				DownloadHelper.safeClose(osw);
				osw = null;
			}

			// Start processing the response
			int status = httpConn.getResponseCode();
			Log.d(TAG, "response code: " + status);
			Log.d(TAG, "response headers: " + httpConn.getHeaderFields());

			String buffer = null;
			try {
				is = httpConn.getInputStream();
				// When the length is unknown, getContentLength gives -1, so the buffer starts at
				// 1024 bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
				byte[] cache = new byte[1024];
				int nRead = -1;
				// read returns -1 at end of stream, which ends the loop.
				while ((nRead = is.read(cache)) > 0) {
					baos.write(cache, 0, nRead);
				}
				buffer = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
				is = null;
			}

			// Process the response

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the body.
			Log.d(TAG, buffer.substring(0, Math.min(256, buffer.length())));
			JSONObject jsonObject = null;
			jsonObject = new JSONObject(buffer);
			// The call succeeds only with HTTP 200 and a true "Result" field. A non-JSON body
			// throws here and counts as failure.
			if (status == HttpURLConnection.HTTP_OK && jsonObject.getBoolean("Result")) {
				bResult = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Chooses the message for the UI thread: code 1 with a retry prompt, or code 2 with a
		// success note.
		if (!bResult) {
			msg.what = 1;
			bundle.putString("overseasInfo", "提交失败，请重试");
		} else {

			msg.what = 2;
			bundle.putString("overseasInfo", "提交成功");
		}

		msg.setData(bundle);

		msg.sendToTarget();

	}

	/**
	 * 
	 * 
	 * @Title: SubmitAppClick
	 * @Description: 提交事件
	 * @param v
	 *            void
	 */
	public void SubmitAppClick(View v) {

		// The checks run in order and the first one that fails stops the method, focusing or
		// opening whatever input needs attention.
		if (et_overSeasReasons.getText().toString().trim().equals("")) {
			Toast.makeText(AppOverseasApply.this, "请输入外出原因",
					Toast.LENGTH_LONG).show();
			et_overSeasReasons.requestFocus();
			et_overSeasReasons.setCursorVisible(true); // 设置可见光标
			imm.showSoftInput(et_overSeasReasons, 0); // 强制显示软键盘

			return;
		}
		// In mode 0 it requires the start and expected-end texts. Otherwise it requires the start
		// date.
		if (sMode == 0) {
			if (txt_starttime.getText().toString().trim().equals("")) {
				Toast.makeText(AppOverseasApply.this, "请选择外出开始时间",
						Toast.LENGTH_LONG).show();
				chooseStartTimeClick(v);
				return;
			}
			if (tv_expectEndTime.getText().toString().trim().equals("")) {

				Toast.makeText(AppOverseasApply.this, "请选择外出预计结束时间",
						Toast.LENGTH_LONG).show();
				chooseExpectEndTimeClick(v);
				return;
			}
		} else {
			if (tv_ApplyStartDate.getText().toString().trim().equals("")) {
				Toast.makeText(AppOverseasApply.this, "请选择外出开始时间",
						Toast.LENGTH_LONG).show();
				chooseStartTimeClick(v);
				return;
			}
		}

		// 外出地点判定
		if (et_overSeasAddress.getText().toString().trim().equals("")) {
			Toast.makeText(AppOverseasApply.this, "请输入外出地点",
					Toast.LENGTH_LONG).show();
			et_overSeasAddress.requestFocus();
			et_overSeasAddress.setCursorVisible(true); // 设置可见光标
			imm.showSoftInput(et_overSeasAddress, 0); // 强制显示软键盘
			return;
		}

		// Both forms of the approver list must be set; they are only ever filled together, in
		// onActivityResult.
		if (checkedPersons.equals("") || suserid.equals("")) {
			Toast.makeText(AppOverseasApply.this, "请选择审批人员",
					Toast.LENGTH_LONG).show();
			chooseApprovalPersonClick(v);
			return;
		}

		// 自己不能选择自己进行审批
		if (("," + checkedPersons + ",").contains("," + CurrentUser.getUserId() + ",")) {
			// Wrapping both sides in commas prevents partial id matches. For the list "ab,c" and
			// user "b", the string ",ab,c," does not contain ",b,", so b is allowed.
			Toast.makeText(AppOverseasApply.this, "不能选择自己进行审批",
					Toast.LENGTH_LONG).show();
			return;
		}

		// lat/lng are set only by a successful location fix, so submission waits for at least one.
		if (lat == null || lng == null) {
			Toast.makeText(AppOverseasApply.this, "定位失败，请尝试移动至开阔地带重试",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Nothing is sent until the user confirms; choosing "否" just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(AppOverseasApply.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("是否确定提交外出申请给 "
				+ txt_ChoosedPerson.getText() + " 进行审批？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The network call runs on the shared pool, keeping it off the UI thread. Results
				// come back only through submitHandler.
				MainActivity.cachedThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						// Shows the spinner through the handler because this code runs off the UI
						// thread.
						submitHandler.sendEmptyMessage(0);
						try {
							JSONObject stobj = new JSONObject();
							// A new id on every attempt, so a retry after failure is sent with a
							// different id.
							overSeasId = UUID.randomUUID().toString();
							stobj.put("ID", overSeasId);
							stobj.put("userId", CurrentUser.getUserId());
							// In mode 1 the full start text is sent. In mode 0 the date and preset
							// start are joined with a space, e.g. the chosen date plus " 13:00"
							// for option A2.
							stobj.put(
									"overseasstarttime",
									sMode == 1 ? txt_starttime.getText()
											.toString() : tv_ApplyStartDate
											.getText().toString()
											+ " "
											+ opTimeStart);
							stobj.put("overseasreasons", et_overSeasReasons
									.getText().toString());
							stobj.put("overseasaddress", et_overSeasAddress
									.getText().toString());
							// The allowance is sent both as an index and as its label.
							stobj.put("overseassubsidiesindex",
									OverseasSubsidiesIndex);
							stobj.put("overseassubsidies", OverseasSubsidies);
							stobj.put("isAssignOutWork",
									CurrentUser.getIsAssignOutWork() ? 1 : 0);
							// 外出坐标填入
							stobj.put("overseassubmitinlat", lat);
							stobj.put("overseassubmitinLng", lng);
							stobj.put("overseassubmitcoordinate",
									mCurrentPosition);
							stobj.put("overSeasExpectEndTime",
									sMode == 1 ? tv_expectEndTime.getText()
											.toString() : tv_ApplyStartDate.getText().toString() + " " + opTimeEnd);
							stobj.put("approvalIDGroup", suserid);

							// overSeasParam keeps a copy of the JSON that was just sent.
							overSeasParam = stobj.toString();
							submitToServer(stobj.toString());

						} catch (Exception e) {
							e.printStackTrace();
							// A failure while building the JSON is reported as code 1, with the
							// exception message as the toast text.
							Message msg = submitHandler.obtainMessage();
							Bundle bundle = new Bundle();

							msg.what = 1;
							bundle.putString("overseasInfo", e.getMessage());

							msg.setData(bundle);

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
	 * Mode 0: shows the section for date and preset span and hides the mode 1 sections.
	 */
	public void chooseTimeAClick(View v) {
		sMode = 0;
		check_time2.setChecked(false);
		check_time1.setChecked(true);
		rl_modeA.setVisibility(View.VISIBLE);
		rl_modeB.setVisibility(View.GONE);
		rl_modeC.setVisibility(View.GONE);
		tv_boottomt.setVisibility(View.GONE);
	}

	/**
	 * Mode 1: shows the explicit start and end sections and the bottom note.
	 */
	public void chooseTimeBClick(View v) {
		sMode = 1;
		check_time1.setChecked(false);
		check_time2.setChecked(true);
		rl_modeA.setVisibility(View.GONE);
		rl_modeB.setVisibility(View.VISIBLE);
		rl_modeC.setVisibility(View.VISIBLE);
		tv_boottomt.setVisibility(View.VISIBLE);
	}

	/**
	 * 选择开始时间
	 */
	public void chooseStartTimeAClick(View v) {

		// This local Calendar hides the field c. It is seeded from the date already shown, and the
		// listener below writes the picked date into it.
		Calendar c = Calendar.getInstance();
		// 如果已经输入有日期则用输入的日期
		if (!tv_ApplyStartDate.getText().toString().equals("")) {
			// strToDate returns null when the text does not begin with a yyyy-MM-dd date.
			c.setTime(strToDate(tv_ApplyStartDate.getText().toString()));
		}

		// Calendar months are zero-based, and the picker uses the same numbering, so the values
		// pass straight through.
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				c.set(year, monthOfYear, dayOfMonth);
				String dateString = sdfb.format(c.getTime());
				tv_ApplyStartDate.setText(dateString);
			}

		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();

	}

	/**
	 * 
	 * @Title: strToDate
	 * @Description: 字符串转日期
	 * @param strDate
	 * @return Date
	 */
	public Date strToDate(String strDate) {
		// Uses its own formatter instead of the field, so calls do not share parsing state.
		SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd");

		// Parsing with a ParsePosition returns null on failure instead of throwing, and ignores
		// any text after the date.
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = sdfb.parse(strDate, pos);
		return strtodate;
	}

	/**
	 * Each preset option is checked first and unchecked again if no start date is shown. A valid
	 * pick clears the other two boxes. A1 sets the span 09:00–12:00.
	 */
	public void chooseOPA1Click(View v) {
		check_opA1.setChecked(true);
		// 开始日期未选择时。不能改变外出时间
		if (tv_ApplyStartDate.getText().equals("")) {
			Toast.makeText(AppOverseasApply.this, "请先选择开始日期",
					Toast.LENGTH_SHORT).show();
			check_opA1.setChecked(false);
			return;
		}
		check_opA2.setChecked(false);
		check_opA3.setChecked(false);
		opTimeStart = "09:00";
		opTimeEnd = "12:00";
	}

	/**
	 * Same pattern as A1 with the span 13:00–17:30.
	 */
	public void chooseOPA2Click(View v) {
		check_opA2.setChecked(true);
		// 开始日期未选择时。不能改变外出时间
		if (tv_ApplyStartDate.getText().equals("")) {
			Toast.makeText(AppOverseasApply.this, "请先选择开始日期",
					Toast.LENGTH_SHORT).show();
			check_opA2.setChecked(false);
			return;
		}
		check_opA1.setChecked(false);
		check_opA3.setChecked(false);
		opTimeStart = "13:00";
		opTimeEnd = "17:30";
	}

	/**
	 * Same pattern as A1 with the span 09:00–17:30, which covers both halves of the day.
	 */
	public void chooseOPA3Click(View v) {
		check_opA3.setChecked(true);
		// 开始日期未选择时。不能改变外出时间
		if (tv_ApplyStartDate.getText().equals("")) {
			Toast.makeText(AppOverseasApply.this, "请先选择开始日期",
					Toast.LENGTH_SHORT).show();
			check_opA3.setChecked(false);
			return;
		}
		check_opA2.setChecked(false);
		check_opA1.setChecked(false);
		opTimeStart = "09:00";
		opTimeEnd = "17:30";
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * Runs for each location result. A zero latitude or longitude skips the circle test, which
		 * checks every point in mPtArray against the user's sign-in radius and stops at the first
		 * match.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			currentMyLocation = new LatLng(location.getLatitude(),
					location.getLongitude());

			Boolean isCircleContainsPoint = false; // 是否在签到区域内标志

			// 在当前位置不为空的情况下判断是否在签到区域内
			if (currentMyLocation.latitude != 0
					&& currentMyLocation.longitude != 0) {
				for (LatLng point : mPtArray) {

					// 判断是否在签到点的半径范围内
					if (SpatialRelationUtil.isCircleContainsPoint(point,
							CurrentUser.getUserSignInRadius(),
							currentMyLocation)) {
						isCircleContainsPoint = true;
						break;
					}
				}
			}

			// 定位成功时更新地址与经纬度
			if (location.getLocType() == 161) {

				// Only results of location type 161 update the address and coordinates, so other
				// results leave the last good values in place.
				mCurrentPosition = location.getAddrStr(); // 当前地址信息
				lat = String.valueOf(currentMyLocation.latitude); // 更新纬度
				lng = String.valueOf(currentMyLocation.longitude); // 更新经度
			}
		}

		/**
		 * Empty; no POI results are handled.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
