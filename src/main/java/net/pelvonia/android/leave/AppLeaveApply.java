/*
 * Collects a leave request on one screen (start and end dates, half-day choices, leave type,
 * reason and approvers), shows the computed day count in tv_ApplySumDay, and posts the request to
 * the server. The date pickers and the half-day checkboxes all call getDays, which rebuilds the
 * total from the date text views and the StartLeaveTime and EndLeaveTime fields. dateCompare
 * decides when the end choice must be cleared. SubmitAppClick validates and asks for confirmation,
 * then builds JSON on a pool thread and calls submitToServer, which reports through submitHandler:
 * message 0 shows the spinner, 1 shows a failure toast and 2 means success. On success the handler
 * notifies the approvers, adds a schedule entry and finishes with RESULT_OK.
 */
package net.pelvonia.android.leave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class AppLeaveApply extends Activity {
	private TextView txt_starttime, txt_endtime, txt_ChoosedPerson,
			tv_ApplyName, tv_ApplyGroup, tv_LeaveType, tv_ApplySumDay,txt_starttimeWeekDay,txt_endtimeWeekDay;
	private ImageView img_approve;
	private CheckBox check_op1, check_op2, check_op3,checkB_op1,checkB_op2,checkB_op3;
	private EditText et_LeaveReasons;
	private InputMethodManager imm;
	private ProgressDialog pdg;
	private String suserid = "";
	/**
	 * StartLeaveTime holds the start half-day label set by chooseOP1Click to chooseOP3Click and
	 * stays empty until one is picked. EndLeaveTime uses 当日 as its "no end choice" marker, which
	 * getDays, the submit JSON and the schedule entry all test for. LeaveId is assigned on each
	 * submit and read later by the success branch of submitHandler.
	 */
	private String StartLeaveTime = "",EndLeaveTime="当日",LeaveId,LeaveParam;
	/**
	 * One fractional digit with US symbols, so the text always parses back with
	 * Double.parseDouble; 2 + 1 - 0.5 formats as "2.5".
	 */
	private DecimalFormat df = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Last multi-day total from getDays, which writes it only in its two-date branch;
	 * chooseOP2Click checks it for a negative value.
	 */
	double sumday=0.0;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Comma-joined approver ids; suserid holds the same ids wrapped in pipes, so ids 7 and 9 give
	 * "7,9" here and "|7|,|9|" there.
	 */
	private String checkedPersons = "";
	private int isMust = 0;
	private static final String TAG = "AppLeaveApply";
	private Object[] cobjs;
	private ConnectivityManager sockMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_leave_apply);
		
		imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) this.getApplicationContext()
				.getSystemService(Service.CONNECTIVITY_SERVICE);
		this.getWindow().setSoftInputMode(35);

		tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		txt_ChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		txt_starttime = (TextView) findViewById(R.id.tv_ApplyStartDate);
		txt_endtime = (TextView) findViewById(R.id.tv_ApplyEndDate);
		txt_starttimeWeekDay = (TextView) findViewById(R.id.tv_ApplyStartDateWeekDay);
		txt_endtimeWeekDay = (TextView) findViewById(R.id.tv_ApplyEndDateWeekDay);
		tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
		img_approve = (ImageView) findViewById(R.id.img_approve);
		check_op1 = (CheckBox) findViewById(R.id.check_op1);
		check_op2 = (CheckBox) findViewById(R.id.check_op2);
		check_op3 = (CheckBox) findViewById(R.id.check_op3);
		checkB_op1 = (CheckBox) findViewById(R.id.checkB_op1);
		checkB_op2 = (CheckBox) findViewById(R.id.checkB_op2);
		checkB_op3 = (CheckBox) findViewById(R.id.checkB_op3);
		
		tv_LeaveType = (TextView) findViewById(R.id.tv_LeaveType);
		et_LeaveReasons=(EditText)findViewById(R.id.et_LeaveReasons);

		// Shown by handler message 0 and dismissed by messages 1 and 2; it cannot be cancelled, so
		// the user waits for one of those.
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细请假数据，请稍候...");
		pdg.setCancelable(false);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back leaves without submitting and reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// The start date defaults to today in yyyy-MM-dd, the same pattern that strToDate, getDays
		// and dateCompare parse.
		Calendar cal = Calendar.getInstance();
		String currDate = sdf.format(cal.getTime());
		txt_starttime.setText(currDate);
		Time mytime=new Time("Asia/Shanghai");
		mytime.setToNow();
		
		int year=mytime.year;
		int month=mytime.month;
		int day=mytime.monthDay;
		// Time.month is zero-based, hence the +1 for the weekday helper.
		String weekDay=ToolHelper.CaculateWeekDay(year, month+1, day);
		txt_starttimeWeekDay.setText(weekDay);
		
		tv_ApplyName.setText(CurrentUser.getUserRealName());
		tv_ApplyGroup.setText(CurrentUser.getUserDepName());

	}

	/**
	 * Opens the picker at the current start date, or today when it is empty. After a pick, if
	 * dateCompare fails (an end date exists and is not after the new start), the end date, weekday
	 * and end checkboxes are cleared and EndLeaveTime goes back to 当日. The total is always
	 * recomputed afterwards.
	 */
	public void chooseStartTimeClick(View v) {
		final Calendar c = Calendar.getInstance();
		if (!txt_starttime.getText().toString().equals("")) {
			c.setTime(strToDate(txt_starttime.getText().toString()));
		}

		new DatePickerDialog(AppLeaveApply.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker dp, int year,int month, int dayOfMonth) {
						
						// The picker month is zero-based like Calendar's, so it is passed straight
						// to set, and only the weekday helper gets month+1.
						c.set(year, month, dayOfMonth);
						String dayForWeek = "";
						String dateTime = sdf.format(c.getTime());
						txt_starttime.setText(dateTime);
						dayForWeek=ToolHelper.CaculateWeekDay(year, month+1, dayOfMonth);
						txt_starttimeWeekDay.setText(dayForWeek);
						if(!dateCompare()){
							txt_endtime.setText("");
							Toast.makeText(AppLeaveApply.this, "开始日期不能大于或等于结束日期",0).show();
							EndLeaveTime="当日";
							txt_endtimeWeekDay.setText("");
							checkB_op2.setChecked(false);
							checkB_op3.setChecked(false);
							checkB_op1.setChecked(false);
						}
						getDays();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * The end picker acts only on every other onDateSet call. mFired starts true, so the first
	 * call applies the date and clears the flag, and the next call only sets it back.
	 */
	public void chooseEndTimeClick(View v) {
		final Calendar c = Calendar.getInstance();
		if (!txt_endtime.getText().toString().equals("")) {
			c.setTime(strToDate(txt_endtime.getText().toString()));
		}

		new DatePickerDialog(AppLeaveApply.this, new DatePickerDialog.OnDateSetListener() {
					boolean mFired = true;

					@Override
					public void onDateSet(DatePicker dp, int year,int month, int dayOfMonth) {
						if (mFired) {
							c.set(year, month, dayOfMonth);
							String dateTime = sdf.format(c.getTime());
							txt_endtime.setText(dateTime);
							String dayofWeek="";
							dayofWeek=ToolHelper.CaculateWeekDay(year, month+1, dayOfMonth);
							txt_endtimeWeekDay.setText(dayofWeek);
							closeDaterDialog();
							mFired = false;
						} else {
							mFired = true;
						}
					}

					private void closeDaterDialog() {
						
						// Same rule as for the start date: an end date that is not strictly after
						// the start is cleared, together with the end half-day choice.
						if(!dateCompare()){
							Toast.makeText(AppLeaveApply.this, "结束日期不能小于或等于开始日期", 0).show();
							txt_endtime.setText("");
							EndLeaveTime="当日";
							txt_endtimeWeekDay.setText("");
							checkB_op2.setChecked(false);
							checkB_op3.setChecked(false);
							checkB_op1.setChecked(false);
						}					
						
						getDays();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * The ParsePosition overload returns null instead of throwing when the text does not match
	 * yyyy-MM-dd.
	 */
	public Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}

	public void chooseLeaveTypeClick(View v) {
		Intent singleChoosePerson = new Intent(this, LeaveTypeList.class);
		// Request code 1043 is matched in onActivityResult to read back the chosen type.
		startActivityForResult(singleChoosePerson, 1043);
	}

	public void chooseApprovalPersonClick(View v) {
		Intent choosePerson = new Intent(this, ChoosePersonOrGroup.class);
		ConfigHelper.setCurrentUserChoosePersonRenderMethod(this);
		// The current ids are passed so the chooser can show the existing selection; the result
		// comes back under code 1001.
		choosePerson.putExtra("checkPerson", checkedPersons);
		startActivityForResult(choosePerson, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			// Each selected item is appended with a trailing separator, and substring(0, length-1)
			// then drops the last one. For two colleagues A(7) and B(9) this gives names "A、B",
			// checkedPersons "7,9" and suserid "|7|,|9|".
			cobjs = (Object[]) data.getSerializableExtra("chooseList");
			StringBuilder chooseName = new StringBuilder();
			StringBuilder chooseId = new StringBuilder();
			StringBuilder chooseUid = new StringBuilder();
			for (Object name : cobjs) {
				ColleagueListItem cli = (ColleagueListItem) name;
				chooseName.append(cli.getName());
				chooseName.append("、");
				chooseId.append(cli.getUserId());
				chooseId.append(",");
				chooseUid.append("|").append(cli.getUserId()).append("|");
				chooseUid.append(",");
			}

			checkedPersons = chooseId.toString().substring(0, chooseId.length()-1);
			txt_ChoosedPerson.setText(chooseName.toString().substring(0, chooseName.length()-1));
			suserid = chooseUid.toString().substring(0, chooseUid.length()-1);
		}
		if(requestCode==1043 && resultCode==RESULT_OK){
			// The chosen type text is kept only in the view; SubmitAppClick reads it from there.
			String leaveType=data.getStringExtra("LeaveType");
			tv_LeaveType.setText(leaveType);
		}		
	}

	/**
	 * The Handler is created with the activity, so the messages sent by submitToServer on the pool
	 * thread are handled on the UI thread where the dialog and views can be touched.
	 */
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {
				case 0:
					pdg.show();
					break;

				case 1:
					pdg.dismiss();
					Toast.makeText(AppLeaveApply.this, msg.getData().getString("leaveInfo"),1).show();
					break;
				case 2:
					pdg.dismiss();
					String leaveInfo=msg.getData().getString("leaveInfo");
					Toast.makeText(AppLeaveApply.this,leaveInfo,Toast.LENGTH_LONG).show();
					//消息内容
					String replyText =CurrentUser.getUserRealName()+" 向您提交了请假申请。";
					//发送透传
					String replyNamesReceived=checkedPersons;
					// The command is joined with '#': task tag, LeaveId, sender id, then the
					// message text. It is sent to the ids in checkedPersons.
					OfflineMsgHelper.sendCmdBroadCast(AppLeaveApply.this, replyNamesReceived, "ReceiveLeaveApplicationTask#"+LeaveId+"#"+CurrentUser.getUserId()+"#"+replyText);
								
					//向个人日程添加该请假
					ScheduleAddModel addSchedule=new ScheduleAddModel();
					addSchedule.setID(null);
					addSchedule.setName("请假");
					addSchedule.setDate(txt_starttime.getText().toString());
					// Schedule start time: morning start gives 09:00, afternoon gives 13:00, full
					// day keeps the 09:00 default, and no start choice gives 00:00.
					String startTime="09:00",endTime="17:30";
					if(StartLeaveTime.equals("上午(上班)")) startTime="09:00";
					else if(StartLeaveTime.equals("下午(上班)")) startTime="13:00";
					else if(!StartLeaveTime.equals("全天")) startTime="00:00";
					addSchedule.setTime(startTime);
					//如果结束时间是当日，则跟开始时间相等
					String endStartTime="";
					// With no end choice, the end time follows the start choice: morning gives
					// 12:00, afternoon or full day gives 17:30, anything else 00:00. With an end
					// choice, the afternoon label gives 12:00, full day gives 17:30, and any other
					// choice, morning included, gives 00:00.
					if(EndLeaveTime.equals("当日")){
						if(StartLeaveTime.equals("上午(上班)"))endTime="12:00";
						else if(StartLeaveTime.equals("下午(上班)")) endTime="17:30";
						else if(StartLeaveTime.equals("全天")) endTime="17:30";
						else endTime="00:00";
					}
					else{
						if(EndLeaveTime.equals("下午(上班)")) endTime="12:00";
						else if(EndLeaveTime.equals("全天")) endTime="17:30";
						else endTime="00:00";
					}
					// With no end date, the entry ends on the start date, so a single-day leave is
					// stored as start date plus the end time above.
					endStartTime=txt_endtime.getText().toString().equals("")?txt_starttime.getText().toString():txt_endtime.getText().toString();
					addSchedule.setEndTime(endStartTime+" "+endTime);
					addSchedule.setAddress("无");
					addSchedule.setKind("请假");
					addSchedule.setInfo(et_LeaveReasons.getText().toString());
					addSchedule.setIsRemind(0);
					addSchedule.setModifiable(0);
					ScheduleAddTask sumbitHandle=new ScheduleAddTask(AppLeaveApply.this);
					sumbitHandle.execute(addSchedule);
				
					// The schedule task is started before finish, and the caller gets RESULT_OK as
					// soon as the server has accepted.
					Intent data=new Intent();
					setResult(RESULT_OK,data);
					finish();
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the pool thread and sends exactly one message on every path. No active network or an
	 * unusable one returns early with message 1. Otherwise any exception is caught and the result
	 * is reported at the end as message 1 or 2.
	 */
	public void submitToServer(String LeaveParam) {
		Message msg = submitHandler.obtainMessage();
		Bundle b = new Bundle();
		NetworkInfo info = sockMan.getActiveNetworkInfo();
		if (info == null) {
			msg.what = 1;
			b.putString("leaveInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}

		String type = info.getTypeName();

		// Only a connected network whose type name, lowercased, is wifi, mobile or cellular counts
		// as usable.
		if (!info.isConnected()
				|| !(type.toLowerCase().equals("wifi")
						|| type.toLowerCase().equals("mobile") || type
						.toLowerCase().equals("cellular"))) {
			msg.what = 1;
			b.putString("leaveInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}

		// 是否返回正确结果
		Boolean retSubmitSuccess = false;

		// Server web root, then the leave handler path, then the client key as a query parameter.
		String loginUrl = ConfigHelper.getServerWebRoot(this)
				+ this.getResources().getString(R.string.server_leave_apply_handler)
				+ "?key=" + ConfigHelper.getAppClientAccessServerKey();

		HttpURLConnection httpConn = null;
		try {
			URL u = new URL(loginUrl);
			if(ConfigHelper.getUseHttps(this)){
				if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection)u.openConnection();    
				if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
				    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);    // Don't check host name       
				}
				httpConn = https;
			}else{
				httpConn = (HttpURLConnection)u.openConnection();
			}
			// The timeout resources are in seconds; the connection takes milliseconds, hence the
			// *1000.
			httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
			httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			// The body is one multipart field named LeaveParam that carries the JSON text,
			// followed directly by the closing boundary delimiter.
			String boundary = "+++++";
			httpConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			String start = "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"LeaveParam\";" + "\r\n" + "\r\n"
					+ LeaveParam + "\r\n";
			byte[] startbt = start.getBytes("UTF-8");
			byte[] endbt = ("\r\n" + "--" + boundary + "--" + "\r\n")
					.getBytes("UTF-8");
			httpConn.connect();

			OutputStream os = null;
			try {
				os = httpConn.getOutputStream();
				os.write(startbt);
				os.write(endbt);
				os.flush();
			} finally {
				// safeClose in finally releases the stream even when a write throws.
				DownloadHelper.safeClose(os);
			}

			// For error statuses getInputStream throws, so the outer catch turns those into a
			// failure.
			int responseCode = httpConn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + httpConn.getHeaderFields());

			InputStream is = null;
			String responseString;
			try {
				is = httpConn.getInputStream();
				ByteArrayOutputStream ret = new ByteArrayOutputStream(
						Math.max(1024, httpConn.getContentLength()));
				byte[] b_temp = new byte[1024];
				int n;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((n = is.read(b_temp)) > 0) {
					ret.write(b_temp, 0, n);
				}
				responseString = ret.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG,
					responseString.substring(0,
							Math.min(256, responseString.length())));
			// The body is parsed before the status is checked, so a reply that is not JSON throws
			// and ends as a failure.
			JSONObject json = new JSONObject(responseString);
			if(responseCode == 200){
				if(json.getBoolean("Result"))
				retSubmitSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Failure and success are told apart only by what: message 1 just toasts, while message 2
		// also broadcasts, schedules and finishes.
		if(retSubmitSuccess == false){
			
			msg.what = 1;
			b.putString("leaveInfo", "提交失败，请重试");
		}else{
			msg.what = 2;
			b.putString("leaveInfo", "提交成功");
		}
		msg.setData(b);
		msg.sendToTarget();

	}

	public void SubmitAppClick(View v) {
		// The checks run in order: reason, leave type, start date, a total above zero, approvers
		// chosen, and the applicant not among the approvers. The first failing check shows its
		// toast and stops.
		if(et_LeaveReasons.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入请假原因", 0).show();
			et_LeaveReasons.requestFocus();
			et_LeaveReasons.setCursorVisible(true);
			imm.showSoftInput(et_LeaveReasons, 0);
			return;
		}
		else if(tv_LeaveType.getText().toString().trim().equals("")){
			Toast.makeText(this, "请选择请假类别", 0).show();
			chooseLeaveTypeClick(v);
			return;
		}
		else if(txt_starttime.getText().toString().trim().equals("")){
			Toast.makeText(this, "请选择请假开始时间", 0).show();
			chooseLeaveTypeClick(v);
			return;
		}
		else if(Double.valueOf(tv_ApplySumDay.getText().toString())<=0){
			Toast.makeText(this, "请假时间不能为0天", 0).show();
			return;
		}
		else if (checkedPersons.equals("") || suserid.equals("")) {
			Toast.makeText(this, "请选择审批人员", 0).show();
			chooseApprovalPersonClick(v);
			return;
		}
		else if(("," + checkedPersons + ",").contains("," + CurrentUser.getUserId() + ",")){
			Toast.makeText(this, "不能选择自己进行审批", 0).show();
			return;
		}
		
		AlertDialog.Builder alerDialog = new AlertDialog.Builder(AppLeaveApply.this);
		alerDialog.setIcon(R.drawable.question);
		alerDialog.setTitle("询问");
		alerDialog.setMessage("是否确定提交请假申请给 " + txt_ChoosedPerson.getText() + " 进行审批？");
		alerDialog.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pool thread sends message 0 first so the spinner appears before the
						// request starts.
						MainActivity.cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								submitHandler.sendEmptyMessage(0);
								try {
									JSONObject ArgJson = new JSONObject();
									// A fresh UUID for each submit, kept in LeaveId so the success
									// branch can include it in the broadcast.
									LeaveId = UUID.randomUUID().toString();
									ArgJson.put("ID",LeaveId);
									ArgJson.put("userId",CurrentUser.getUserId());// 查询参数userId请假人ID
									ArgJson.put("leavestarttime",txt_starttime.getText().toString());// 请假开始日期
									// While EndLeaveTime is 当日, both the end date and the end
									// half-day are sent empty, even if an end date is shown.
									ArgJson.put("leaveendtime",EndLeaveTime.equals("当日") ? ""
													: txt_endtime.getText().toString());// 请假结束日期
									ArgJson.put("leavestarttimeday",StartLeaveTime);// 请假开始上下午
									ArgJson.put("leaveendtimeday",!EndLeaveTime.equals("当日") ? EndLeaveTime:"");															
									ArgJson.put("leavestartweekday",txt_starttimeWeekDay.getText().toString());// 请假开始星期几										
									ArgJson.put("leaveendweekday",txt_endtimeWeekDay.getText().toString());// 请假结束星期几
									ArgJson.put("leavetime",tv_ApplySumDay.getText().toString());// 请假总天数
									ArgJson.put("leavetype",tv_LeaveType.getText().toString());// 请假种类
									ArgJson.put("leavereasons",et_LeaveReasons.getText().toString().trim());// 请假原因
									ArgJson.put("isAssignOutWork",CurrentUser.getIsAssignOutWork() ? 1: 0);// 1：外出,0 否
									// suserid uses the "|id|,|id|" form built in onActivityResult.
									ArgJson.put("ApprovalIDGroup", suserid);// 审批人员ID
																			// 审批人、抄送人
																			// 中间用“|”
																			// 和“,”分割
                                    LeaveParam =ArgJson.toString();
									submitToServer(ArgJson.toString());
								} catch (Exception e) {
									e.printStackTrace();
									Message msg = submitHandler.obtainMessage();
									Bundle bd = new Bundle();
									msg.what = 1;
									bd.putString("leaveInfo", e.getMessage());
									msg.setData(bd);
									msg.sendToTarget();
								}
							}
						});
					}
				});
		alerDialog.setNegativeButton("否",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alerDialog.show();
	}

	/**
	 * The three start boxes are kept mutually exclusive: the clicked one is forced checked and its
	 * label is stored for getDays.
	 */
	public void chooseOP1Click(View v) {
		if(txt_starttime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", 0).show();
			check_op1.setChecked(false);
			return;
		}
		check_op2.setChecked(false);
		check_op3.setChecked(false);
		check_op1.setChecked(true);
		this.StartLeaveTime="上午(上班)";
		this.getDays();
	}

	public void chooseOP2Click(View v) {
		// Refuses the afternoon start while the last multi-day total is negative.
		if(sumday<0.0){
			Toast.makeText(this, "请正确选择请假时间", 0).show();
			return;
		}
		if(txt_starttime.getText().equals("")){
			check_op2.setChecked(false);
			Toast.makeText(this, "请先选择开始日期", 0).show();
			return;
		}
		check_op1.setChecked(false);
		check_op3.setChecked(false);
		check_op2.setChecked(true);
		this.StartLeaveTime="下午(上班)";
		this.getDays();
	}

	public void chooseOP3Click(View v) {
		if(txt_starttime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", 0).show();
			check_op3.setChecked(false);
			return;
		}
		check_op1.setChecked(false);
		check_op2.setChecked(false);
		check_op3.setChecked(true);
		this.StartLeaveTime="全天";
		this.getDays();
	}
	
	/**
	 * The end-morning label adds nothing in getDays, so picking it gives the plain whole-day
	 * difference.
	 */
	public void chooseBOP1Click(View v) {
		if(txt_starttime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", 0).show();
			checkB_op1.setChecked(false);
			return;
		}
		checkB_op2.setChecked(false);
		checkB_op3.setChecked(false);
		checkB_op1.setChecked(true);
		this.EndLeaveTime="上午(上班)";
		this.getDays();
	}


	
	public void chooseBOP2Click(View v) {
		if(txt_starttime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", 0).show();
			checkB_op2.setChecked(false);
			return;
		}
		
		if(txt_endtime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择结束日期", 0).show();
			checkB_op2.setChecked(false);
			return;
		}
		// The click has already toggled the box, so checked means select it and clear the others,
		// and unchecked means go back to 当日 with no end choice.
		if(checkB_op2.isChecked()){
			checkB_op1.setChecked(false);
			checkB_op3.setChecked(false);
			checkB_op2.setChecked(true);
			this.EndLeaveTime="下午(上班)";
		}else{
			checkB_op2.setChecked(false);
			this.EndLeaveTime="当日";
		}
		this.getDays();
	}

	public void chooseBOP3Click(View v) {
		if(txt_starttime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", 0).show();
			checkB_op3.setChecked(false);
			return;
		}
		if(txt_endtime.getText().equals("")){
			Toast.makeText(AppLeaveApply.this, "请先选择结束日期", 0).show();
			checkB_op3.setChecked(false);
			return;
		}
		if(checkB_op3.isChecked()){
			checkB_op1.setChecked(false);
			checkB_op2.setChecked(false);
			checkB_op3.setChecked(true);
			this.EndLeaveTime="全天";
		}else{
			checkB_op3.setChecked(false);
			this.EndLeaveTime="当日";
		}
		this.getDays();
	}
	
	/**
	 * Recomputes the total and writes it to tv_ApplySumDay. With no start date the total is 0.
	 * With no end date, or with EndLeaveTime still 当日, a single-day value is shown: 0.5 for
	 * morning or afternoon, 1.0 for full day, 0.0 for none. Otherwise the total is the whole-day
	 * difference plus the end offset minus the start offset.
	 */
	private void getDays() {
		//取出两个时间
		String sTime=txt_starttime.getText().toString();
		String eTime=this.txt_endtime.getText().toString();
		if(sTime.equals("")){
			tv_ApplySumDay.setText("0");
			return;
		}else if(eTime.equals("")){
			if(!StartLeaveTime.equals("上午(上班)")&&!StartLeaveTime.equals("下午(上班)")){
				if(StartLeaveTime.equals("全天")){
					tv_ApplySumDay.setText("1.0");
				}else
					tv_ApplySumDay.setText("0.0");
			}else
				tv_ApplySumDay.setText("0.5");
		}
		else{
			//计算请假天数
			if(StartLeaveTime.equals(""))
			{
				// An end choice without a start half-day gives 0, which SubmitAppClick then
				// rejects.
				tv_ApplySumDay.setText("0");
				return;
			}
			else if(EndLeaveTime.equals("当日")){
				if(!StartLeaveTime.equals("上午(上班)")) {
					if(!StartLeaveTime.equals("下午(上班)")) {
						if(StartLeaveTime.equals("全天")){
							tv_ApplySumDay.setText("1.0");
						}else
							tv_ApplySumDay.setText("0.0");
					}else tv_ApplySumDay.setText("0.5");
				}else tv_ApplySumDay.setText("0.5");
				return;
			}
				
		     //定义日期格式
		     SimpleDateFormat simpleFormat=new SimpleDateFormat("yyyy-MM-dd");
		     //保存日期
		     Date sDate = null,eDate = null;
		     try {
		         sDate=simpleFormat.parse(sTime);
		         eDate=simpleFormat.parse(eTime);
		     } catch (Exception e) {
		         
		     }
		     
		     //相减得出天数
		     long day=(eDate.getTime()-sDate.getTime())/DateUtils.DAY_IN_MILLIS;
		     // Start offset: only the afternoon start subtracts 0.5. Morning, full day and none
		     // subtract nothing.
		     double startLeaveDay=0.0,endLeaveDay=0.0;
		     if(!StartLeaveTime.equals("上午(上班)")) {
					if(!StartLeaveTime.equals("下午(上班)")) {
						if(StartLeaveTime.equals("全天")){
							startLeaveDay=0.0;
						}else
							startLeaveDay=0.0;
					}else startLeaveDay=0.5;
				}else startLeaveDay=0.0;
		     
		     // End offset: full day adds 1, afternoon adds 0.5, morning and any other value add 0.
		     if(!EndLeaveTime.equals("上午(上班)")) {
					if(!EndLeaveTime.equals("下午(上班)")) {
						if(EndLeaveTime.equals("全天")){
							endLeaveDay=1;
						}
					}else endLeaveDay=0.5;
				}else endLeaveDay=0.0;
		     
		     // Worked example: start afternoon and end full day, three days apart, gives 3 + 1 -
		     // 0.5 = 3.5. Start morning and end afternoon, one day apart, gives 1 + 0.5 - 0 = 1.5.
		     sumday =Double.parseDouble(this.df.format(day+endLeaveDay-startLeaveDay));
		     tv_ApplySumDay.setText(String.valueOf(sumday));
		     
		}
				
	}

	/**
	 * Returns false when the start is empty and true when the end is empty. With both dates set it
	 * is true only when the end is at least one whole day after the start, so the same date on
	 * both sides gives false.
	 */
	private boolean dateCompare(){
		String sTime=txt_starttime.getText().toString();
		String eTime=this.txt_endtime.getText().toString();
		if(sTime==null||sTime.equals("")){
			return false;
		}
		if(eTime==null||eTime.equals("")){
			
		}else{
			//日期比较
			
			SimpleDateFormat simpleFormat=new SimpleDateFormat("yyyy-MM-dd");
		     //保存日期
		     Date sDate = null,eDate = null;
		     try {
		         sDate=simpleFormat.parse(sTime);
		         eDate=simpleFormat.parse(eTime);
		     } catch (Exception e) {
		         
		     }
		     
		     //相减得出天数
		     long day=(eDate.getTime()-sDate.getTime())/DateUtils.DAY_IN_MILLIS;
		     return day>0;
		     
		}
		
		return true;
	}
	
	
}
