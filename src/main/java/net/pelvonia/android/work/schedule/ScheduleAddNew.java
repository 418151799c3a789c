/*
 * Lets the user fill in a schedule entry and posts it to the server, either as a new entry or as
 * an edit of one passed in through the launching Intent's "jsonStr" or "schedule" extra. The entry
 * has a name, start and end time, place, kind, shared people and a reminder lead time. onCreate
 * picks a layout and calls init, which wires the widgets, prefills them when an existing entry is
 * given, and starts DownScheduleKindListTask to load the kind choices into kindSpinner. Pressing
 * submit validates the fields, packs them into a ScheduleAddModel and runs AddScheduleTask, which
 * calls uploadSchedule off the main thread and turns its result code into a toast. Share
 * recipients are picked in ChoosePersonOrGroup and come back through onActivityResult into
 * checkedPersons, while the isAdding flag keeps one upload in flight at a time.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the OnItemSelectedListener of the day, hour and kind spinners, so that
 * onItemSelected can recolor the shown selection.
 */
public class ScheduleAddNew extends Activity implements AdapterView.OnItemSelectedListener{

	TextView startTimeText;  //开始时间控件
	TextView endTimeText;  //结束时间控件
	Button submitButton;  //提交控件
	TextView nameText;  //日程名称控件
	TextView addressText;  //地点控件
	TextView shareText;  //分享人控件
	TextView infoText;  //详细内容控件
	TextView otherText;  //其他内容控件
	Spinner daySpinner;  //提前天数控件
	Spinner hourSpinner;  //提前小时控件
	Spinner kindSpinner;  //日程种类控件
	CheckBox checkBox;

	private ProgressDialog mainPd;  //加载进度框
	private List<String> kindList;

	private static final int DATE_DIALOG = 0;  //时间选择框
	private static final int TIME_DIALOG = 1;
	boolean isAdding = false;
	/**
	 * Comma-terminated user IDs of the chosen share recipients; passed to the chooser as its
	 * current selection and sent as sharePerson on submit.
	 */
	private String checkedPersons = "";
	private String checkedPersonsIntStr = "";
	ImageView shareImage;  //分享人图标
	/**
	 * Stays null for a new entry; set from the passed-in detail when editing, sent as the model's
	 * ID, and used in onPostExecute to choose between the add and modify toasts.
	 */
	String scheduleID = null;
	private String promotString;
	/**
	 * Seed text for the date-time picker; each click handler overwrites it with the field's
	 * current text before opening the picker.
	 */
	private String initDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//两种版本界面不同，以下进行区分
		if(ConfigHelper.getIsNxOA(this)){
			setContentView(R.layout.menu3_schedule_add_nx);
		} else {
			setContentView(R.layout.menu3_schedule_add);
		}

		init();
	}

	void init() {
		//两种版本提示文本不同，以下一行进行区分
		promotString = ConfigHelper.getIsNxOA(this)?"日志":"日程";
		// Keeps the keyboard hidden when the screen opens and pans the window instead of resizing
		// it when the keyboard does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		startTimeText = (TextView) findViewById(R.id.tv_starttime);
		endTimeText = (TextView) findViewById(R.id.tv_endtime);
		submitButton = (Button) findViewById(R.id.button_submit);
		nameText = (TextView) findViewById(R.id.tv_name);
		addressText = (TextView) findViewById(R.id.tv_address);
		shareText = (TextView) findViewById(R.id.tv_share);
		infoText = (TextView) findViewById(R.id.tv_info);
		otherText = (TextView) findViewById(R.id.tv_other);
		daySpinner = (Spinner) findViewById(R.id.spinner_day);
		hourSpinner = (Spinner) findViewById(R.id.spinner_hour);
		kindSpinner = (Spinner) findViewById(R.id.spinner_kind);
		shareImage = (ImageView) findViewById(R.id.iv_share);
		checkBox = (CheckBox) findViewById(R.id.checkBox);

		//通过显示时间日期的对话框选择时间，并将格式化的时间添加到相应的控件中显示
		initDate = String.format("%d-%02d-%02d 10:00", ScheduleMainActivity.year,
				ScheduleMainActivity.month, ScheduleMainActivity.lastSelected);
		// The %02d padding turns month 3 and day 5 into 03 and 05, so the default text fits the
		// yyyy-MM-dd HH:mm shape that submit later parses and slices by position.
		startTimeText.setText(initDate);
		startTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!startTimeText.getText().toString().isEmpty()){
					initDate = startTimeText.getText().toString();
				} else {
					// For an empty field the picker is seeded with the day selected on
					// ScheduleMainActivity at 10:00, joined without zero padding.
					initDate = ScheduleMainActivity.year + "-"
							+ (ScheduleMainActivity.month) + "-"
							+ (ScheduleMainActivity.lastSelected) + " 10:00";
				}
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
						ScheduleAddNew.this, initDate);
				// The picker writes the chosen date and time back into startTimeText, which is the
				// value submit later reads.
				dateTimePicKDialog.dateTimePicKDialog(startTimeText);
			}
		});

		//通过显示时间日期的对话框选择时间，并将格式化的时间添加到相应的控件中显示
		endTimeText.setText(initDate);
		endTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!endTimeText.getText().toString().isEmpty()){
					initDate = endTimeText.getText().toString();
				} else {
					initDate = ScheduleMainActivity.year + "-"
							+ (ScheduleMainActivity.month) + "-"
							+ (ScheduleMainActivity.lastSelected) + " 10:00";
				}
				DateTimePickDialogUtil dateTimePicKDialog2 = new DateTimePickDialogUtil(
						ScheduleAddNew.this, initDate);
				dateTimePicKDialog2.dateTimePicKDialog(endTimeText);
			}
		});

		//设置选择时间的下拉框
		List<Integer> dayList = new ArrayList<Integer>(); // 创建一个数据源
		// The values run from 0, so a spinner position equals its day count and submit can use
		// getSelectedItemPosition directly.
		for (int i = 0; i < 32; i++) {
			dayList.add(i);
		}
		ArrayAdapter<Integer> dayAdapter = new ArrayAdapter<Integer>(this,
				android.R.layout.simple_spinner_item, dayList);
		dayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		daySpinner.setAdapter(dayAdapter);
		daySpinner.setSelection(0);
		daySpinner.setOnItemSelectedListener(this);

		//设置选择时间的下拉框
		List<Integer> hourList = new ArrayList<Integer>(); // 创建一个数据源
		// Hours 0 to 23; as with days, a position equals its value.
		for (int i = 0; i < 24; i++) {
			hourList.add(i);
		}
		ArrayAdapter<Integer> hourAdapter = new ArrayAdapter<Integer>(this,
				android.R.layout.simple_spinner_item, hourList);
		hourAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hourSpinner.setAdapter(hourAdapter);
		hourSpinner.setSelection(0);
		hourSpinner.setOnItemSelectedListener(this);

		List<String> kindList = new ArrayList<String>(); // 创建一个数据源
		kindList.add("外出办事");
		kindList.add("会议会务");

		//若点击图标或者文本框则跳转到选择联系人的界面
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScheduleAddNew.this,
						ChoosePersonOrGroup.class);
				// Request code 1001 is the one onActivityResult checks for; the current
				// checkedPersons go along so the chooser can show the existing selection.
				ConfigHelper.setCurrentUserChoosePersonRenderMethod(ScheduleAddNew.this);

				intent.putExtra("checkPerson",checkedPersons);
				startActivityForResult(intent, 1001);
			}
		};

		//点击分享人图标或文本框时选择分享人
		shareImage.setOnClickListener(listener);
		shareText.setOnClickListener(listener);

		// 返回按钮
		ImageButton back = (ImageButton) findViewById(R.id.btn_back);
		back.setOnTouchListener(ToolHelper.TouchDark);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//提交控件的OnClickListener
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The required fields are checked in order, and only the first empty one is
				// reported before returning.
				if (nameText.getText().toString().equals("")) {
					//若日程名称为空，则弹出提示：
					Toast.makeText(ScheduleAddNew.this, "请填写"+promotString+"名称！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (startTimeText.getText().toString().equals("")) {
					Toast.makeText(ScheduleAddNew.this, "请填写"+promotString+"开始时间！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (endTimeText.getText().toString().equals("")) {
					Toast.makeText(ScheduleAddNew.this, "请填写"+promotString+"结束时间！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (addressText.getText().toString().equals("")) {
					Toast.makeText(ScheduleAddNew.this, "请填写"+promotString+"地点！", Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					Calendar temp = Calendar.getInstance();
					Calendar now = Calendar.getInstance();
					temp.setTime(ToolHelper.minuteFormater.get().parse(startTimeText.getText().toString()));

					// A filled end time must not be before the start and must not already be past;
					// an entry whose end is still ahead passes even if its start has gone by.
					if (!endTimeText.getText().toString().isEmpty()){
						Calendar temp2 = Calendar.getInstance();
						temp2.setTime(ToolHelper.minuteFormater.get().parse(endTimeText.getText().toString()));

						if (temp2.before(temp)) {
							Toast.makeText(ScheduleAddNew.this, "结束时间不能早于开始时间！", Toast.LENGTH_SHORT).show();
							return;
						}

						if (temp2.before(now)) {
							Toast.makeText(ScheduleAddNew.this, "不能新建过期"+promotString+"！", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else {

						// With no end time, the start itself must not be in the past.
						if (temp.before(now)) {
							Toast.makeText(ScheduleAddNew.this, "不能新建过期"+promotString+"！", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} catch (ParseException e) {
					// A time that fails to parse skips these checks, and the submission goes on.
					e.printStackTrace();
				}

				// Blocks a second tap while an upload is running; AddScheduleTask.onPostExecute
				// clears the flag.
				if(isAdding)
					return;

				isAdding = true;

				ScheduleAddModel addTask = new ScheduleAddModel();
				addTask.ID = scheduleID;
				addTask.name = nameText.getText().toString();
				// Slices the yyyy-MM-dd HH:mm text by position: the first 10 characters are the
				// date and everything after the space at index 10 is the HH:mm time.
				addTask.date = startTimeText.getText().toString().substring(0, 10);
				addTask.time = startTimeText.getText().toString().substring(11);
				addTask.address = addressText.getText().toString();
				addTask.sharePerson = checkedPersons;
				addTask.info = infoText.getText().toString();
				addTask.other = otherText.getText().toString();
				addTask.kind = (String) kindSpinner.getSelectedItem();
				// Lead time in hours: 2 days and 5 hours give 2*24+5 = 53.
				addTask.aheadTime = daySpinner.getSelectedItemPosition()*24+hourSpinner.getSelectedItemPosition();
				// A checked box means no reminder and sends 0, an unchecked one sends 1; the
				// prefill below checks the box when the stored isRemind is 0.
				addTask.isRemind = checkBox.isChecked()?0:1;
				addTask.endTime = endTimeText.getText().toString();

				nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							addressText.requestFocus();
							return true;
						}

						return false;
					}
				});

				addressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							infoText.requestFocus();
							return true;
						}

						return false;
					}
				});

				infoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							return true;
						}
						return false;
					}
				});

				//读取原日程的可修改标志
				Intent receivedIntent = getIntent();
				// The extras are read again here only to copy the original entry's modifiable
				// flag; if parsing fails, the flag keeps the model's default.
				String jsonStr = receivedIntent.getStringExtra("jsonStr");
				String scheduleObj = receivedIntent.getStringExtra("schedule");
				ScheduleDetail scheduleDetail = null;
				if ((jsonStr != null && !jsonStr.isEmpty()) || (scheduleObj != null && !scheduleObj.isEmpty())) {
					try {
						if (jsonStr != null && !jsonStr.isEmpty()) {
							scheduleDetail = new ScheduleDetail(new JSONObject(jsonStr));
						} else {
							scheduleDetail = (ScheduleDetail) ScheduleDetail.readObject(scheduleObj);
						}
						addTask.modifiable = scheduleDetail.getModifiable();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				new AddScheduleTask().execute(addTask);
			}
		});

		// Kinds load asynchronously, so selecting an edited entry's kind happens in that task's
		// onPostExecute, once the adapter exists.
		new DownScheduleKindListTask().execute();

		//编辑已有日程时填充各字段
		Intent receivedIntent = getIntent();
		String jsonStr = receivedIntent.getStringExtra("jsonStr");
		String scheduleObj = receivedIntent.getStringExtra("schedule");
		ScheduleDetail scheduleDetail = null;
		// Prefill for editing: a non-empty "jsonStr" extra is parsed as JSON, otherwise the
		// "schedule" extra is deserialized through ScheduleDetail.readObject; any failure leaves
		// the fields as set above.
		if ((jsonStr != null && !jsonStr.isEmpty()) || (scheduleObj != null && !scheduleObj.isEmpty())) {
			try {
				if (jsonStr != null && !jsonStr.isEmpty()) {
					scheduleDetail = new ScheduleDetail(new JSONObject(jsonStr));
				} else {
					scheduleDetail = (ScheduleDetail) ScheduleDetail.readObject(scheduleObj);
				}
				scheduleID = scheduleDetail.getID();
				nameText.setText(scheduleDetail.getTitle());
				if (scheduleDetail.getDate() != null) {
					startTimeText.setText(scheduleDetail.getScheduleTime());
				}
				// A literal "null" string is treated the same as a missing end time.
				if (scheduleDetail.getEndTime() != null && !scheduleDetail.getEndTime().isEmpty() && !scheduleDetail.getEndTime().equals("null")) {
					endTimeText.setText(scheduleDetail.getEndTime());
				}
				if (scheduleDetail.getIsRemind() != 0) {
					//提醒：提前的天数和小时数
					String temp = scheduleDetail.getRemindTime();
					String days = "0";
					String hours = "0";
					// The first run of digits in the remind text is taken as days and the second
					// as hours, so text holding 1 and then 6 selects day 1 and hour 6; a missing
					// run counts as 0.
					String patternStr = "([\\d]+)";
					Pattern p = Pattern.compile(patternStr);
					Matcher m = p.matcher(temp);
					try {
						days = m.find() ? m.group(1) : "0";
						hours = m.find() ? m.group(1) : "0";
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					hourSpinner.setSelection(Integer.parseInt(hours));
					daySpinner.setSelection(Integer.parseInt(days));
				} else {
					// A stored isRemind of 0 means no reminder, shown as a checked box.
					checkBox.setChecked(true);
				}
				addressText.setText(scheduleDetail.getAddress());
				shareText.setText(scheduleDetail.getSharedPersons());
				infoText.setText(scheduleDetail.getInfo().equals("null")?"" : scheduleDetail.getInfo());
				// Keeps the original recipients' IDs, so an edit that never opens the chooser
				// sends the same recipients back.
				checkedPersons = scheduleDetail.getSharedPersonIDs();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Uploads one ScheduleAddModel and returns -1 when there is no usable network, 0 when the
	 * server refuses or anything throws, and 1 on success.
	 */
	class AddScheduleTask extends AsyncTask<ScheduleAddModel, Void, Integer> {
		@Override
		protected void onPreExecute() {
			mainPd = new ProgressDialog(ScheduleAddNew.this);
			mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mainPd.setMessage("正在加载数据，请稍候...");
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			mainPd.setCancelable(false);
			mainPd.show();
		}

		@Override
		protected Integer doInBackground(ScheduleAddModel... models) {
			// Only a connected network whose type name is wifi, mobile or cellular, in any case,
			// counts as usable; anything else returns -1 without a request.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info == null)
				return -1;

			String type = info.getTypeName(); // 网络类型
			if (info.isConnected()
					&& (type.toLowerCase().equals("wifi")
							|| type.toLowerCase().equals("mobile")
							|| type.toLowerCase().equals("cellular"))) {

				try {
					// Any exception from the request, including a response body that is not JSON,
					// becomes 0.
					return uploadSchedule(models[0]);
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			} else {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared before the result is handled, so the user can submit again after a failure.
			isAdding = false;
			mainPd.dismiss();
			switch (result) {
			case -1:
				Toast.makeText(ScheduleAddNew.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
				break;

			case 1:
				// An empty or null scheduleID means this was a new entry.
				if (scheduleID == null || scheduleID.isEmpty())
					Toast.makeText(ScheduleAddNew.this, "添加成功！", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ScheduleAddNew.this, "修改成功！", Toast.LENGTH_SHORT).show();
				// On success the counters are refreshed, the caller gets RESULT_OK, the remind
				// service restarts and the screen closes.
				OfflineMsgHelper.updateWorkModuleNum(ScheduleAddNew.this, 4, 3);
				OfflineMsgHelper.updateHomePageNum(ScheduleAddNew.this, 3, 3);
				setResult(RESULT_OK);
				ScheduleRemindService.restartRemindService(ScheduleAddNew.this);
				finish();
				break;

			case 0:
				Toast.makeText(ScheduleAddNew.this, "服务器异常，添加失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	// 获取选择的分享人列表
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed result from the recipient chooser is handled.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			//读取选择界面返回的结果
			Object[] colleagueListItems = (Object[]) data.getSerializableExtra("chooseList");

			ColleagueListItem t = null;
			StringBuilder names = new StringBuilder();
			StringBuilder mapUserIDs = new StringBuilder();
			StringBuilder userIDs = new StringBuilder();
			for (int i = 0; i < colleagueListItems.length; i++) {
				t = (ColleagueListItem) colleagueListItems[i];
				// Every name gets a trailing separator that the substring below cuts off, while
				// the IDs keep their trailing comma, so users 12 and 34 give "12,34,".
				names.append(t.getName() + "、");
				mapUserIDs.append(t.getMapUserId() + ",");
				userIDs.append(t.getUserId() + ",");
			}

			checkedPersons = userIDs.toString();
			checkedPersonsIntStr = userIDs.toString();

			shareText.setText(names.toString().substring(0, names.length() - 1));
		}
	}

	/**
	 * Posts the model's JSON as one multipart form field and returns 1 only when the server
	 * answers HTTP 200 with a true "Result", otherwise 0; network and parse errors are thrown to
	 * the caller.
	 */
	private int uploadSchedule(ScheduleAddModel addTask) throws Exception {
		int result = 0;
		// The handler path comes from a string resource, and the client key and current user ID
		// travel as query parameters.
		URL url = new URL(ConfigHelper.getServerWebRoot(this) +
				getString(R.string.server_add_schedule_handler) +
				"?key=" + ConfigHelper.getAppClientAccessServerKey() +
				"&uid=" + CurrentUser.getUserId());

		HttpURLConnection conn = null;
		// HTTPS is used only when ConfigHelper says so; otherwise a plain HTTP connection is
		// opened.
		if (ConfigHelper.getUseHttps(this)){
			if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				ToolHelper.trustAllHosts();

			HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
			conn = https;

			if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);

		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		// The timeout resources are in seconds, so a value of "30" becomes 30000 ms.
		conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
		conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestMethod("POST");

		String BOUNDARY = "+++++";
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		// Body is a single form-data part named AddScheduleParam whose content is the model's
		// JSON, followed by the closing "--" boundary line.
		String sb1 = "--" + BOUNDARY
				+ "\r\n"
				+ "Content-Disposition: form-data; name=\"AddScheduleParam\";"
				+ "\r\n" + "\r\n"
				+ addTask.toJson();

		String endLine = "\r\n--" + BOUNDARY
				+ "--\r\n";

		OutputStream out = null;
		InputStream in = null;
		try {
			byte[] sendText1 = sb1.getBytes("UTF-8");
			byte[] endData = endLine.getBytes("UTF-8");

			conn.connect();

			out = conn.getOutputStream();
			out.write(sendText1);
			out.write(endData);
			out.flush();

		} finally {
			// The request stream is closed before the response is read.
			DownloadHelper.safeClose(out);
		}

		int responseCode = conn.getResponseCode();

		String inputStr;
		try {
			ByteArrayOutputStream bos = null;
			in = conn.getInputStream();
			// getContentLength returns -1 when the length is unknown, so the buffer starts at no
			// less than 1024 bytes and grows as needed.
			bos = new ByteArrayOutputStream(Math.max(1024,
					conn.getContentLength()));
			byte[] bytes = new byte[1024];
			int i = 0;
			while ((i = in.read(bytes)) > 0) {
				bos.write(bytes, 0, i);
			}
			inputStr = bos.toString("UTF-8");
		} finally {
			DownloadHelper.safeClose(in);
		}

		// The body is parsed before the status is checked, so a non-JSON body throws even on an
		// error status.
		JSONObject json = new JSONObject(inputStr);

		// responseCode == 200 == HttpURLConnection.HTTP_OK
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Both conditions must hold for success; any other combination leaves result at 0.
			if (json.getBoolean("Result")) {
				result = 1;
			}
		}

		return result;
	}



	/**
	 * Loads the kind names: null means no usable network, an empty list means the server refused
	 * or an exception was thrown, and a non-empty list fills kindSpinner.
	 */
	class DownScheduleKindListTask extends	AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null)
				return null;

			String type = info.getTypeName(); // 网络类型
			if (info.isConnected()
					&& (type.toLowerCase().equals("wifi")
					|| type.toLowerCase().equals("mobile")
					|| type.toLowerCase().equals("cellular"))) {

				try {
					return downScheduleKindList();
				} catch (Exception e) {
					List<String> list = new ArrayList<String>();
					e.printStackTrace();
					return list;
				}
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String> result) {
			if (result == null) {
				Toast.makeText(ScheduleAddNew.this, "网络连接不可用，请稍后再试！",
						Toast.LENGTH_SHORT).show();
			} else if (result.isEmpty()) {
				Toast.makeText(ScheduleAddNew.this, "服务器异常，操作失败！",
						Toast.LENGTH_SHORT).show();
			} else { // result.size() > 0
				// The field keeps the loaded names so the matching loop below can find the edited
				// entry's kind.
				kindList = result;
				ArrayAdapter<String> kindAdapter = new ArrayAdapter<String>(
						ScheduleAddNew.this,
						android.R.layout.simple_spinner_item, result);
				kindAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				kindSpinner.setAdapter(kindAdapter);
				kindSpinner.setOnItemSelectedListener(ScheduleAddNew.this);

				//编辑时选中原日程的种类
				Intent receivedIntent = getIntent();
				String jsonStr = receivedIntent.getStringExtra("jsonStr");
				String scheduleObj = receivedIntent.getStringExtra("schedule");
				ScheduleDetail curSchedule = null;
				// A new entry selects the first kind and skips the matching.
				if ((jsonStr == null || jsonStr.isEmpty()) && (scheduleObj == null || scheduleObj.isEmpty())) {
					kindSpinner.setSelection(0);
					return;
				}
				try {
					if (jsonStr != null && !jsonStr.isEmpty()) {
						curSchedule = new ScheduleDetail(new JSONObject(jsonStr));
					} else {
						curSchedule = (ScheduleDetail) ScheduleDetail.readObject(scheduleObj);
					}

					for (int i = 0; i < kindList.size(); i++) {
						// The kind is matched by comparing the entry's getDicID against each
						// DicName; with no match the spinner keeps its current selection.
						if (kindList.get(i).equals(curSchedule.getDicID())) {
							kindSpinner.setSelection(i);
							break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Asks the server for the kind names and returns their DicName values in server order, or an
	 * empty list when the status is not 200 or "Result" is false.
	 */
	private List<String> downScheduleKindList() throws Exception {
		List<String> list = new ArrayList<String>();
		URL url = new URL(ConfigHelper.getServerWebRoot(this) +
				getString(R.string.server_down_schedule_kind_list_handler) +
				"?key=" + ConfigHelper.getAppClientAccessServerKey() +
				"&uid=" + CurrentUser.getUserId());

		HttpURLConnection conn = null;
		if (ConfigHelper.getUseHttps(this)) {
			if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				ToolHelper.trustAllHosts();

			HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
			conn = https;

			if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);

		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
		conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestMethod("POST");

		String BOUNDARY = "+++++";
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		// The form part is named downScheduleKindList and carries that same word as its value.
		StringBuilder sb = new StringBuilder();
		sb.append("--");
		sb.append(BOUNDARY);
		sb.append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"");
		sb.append("downScheduleKindList");
		sb.append("\";");
		sb.append("\r\n" + "\r\n");

		sb.append("downScheduleKindList");

		String endLine = "\r\n--" + BOUNDARY
				+ "--\r\n";

		OutputStream out = null;
		InputStream in = null;
		try {
			byte[] sendText1 = sb.toString().getBytes("UTF-8");
			byte[] endData = endLine.getBytes("UTF-8");

			conn.connect();

			out = conn.getOutputStream();
			out.write(sendText1);
			out.write(endData);
			out.flush();

		} finally {
			DownloadHelper.safeClose(out);
		}

		int responseCode = conn.getResponseCode();

		String inputStr;
		try {
			ByteArrayOutputStream bos = null;
			in = conn.getInputStream();
			bos = new ByteArrayOutputStream(Math.max(1024,
					conn.getContentLength()));
			byte[] bytes = new byte[1024];
			int i = 0;
			while ((i = in.read(bytes)) > 0) {
				bos.write(bytes, 0, i);
			}
			inputStr = bos.toString("UTF-8");
		} finally {
			DownloadHelper.safeClose(in);
		}

		JSONObject json = new JSONObject(inputStr);

		// responseCode == 200 == HttpURLConnection.HTTP_OK
		if (responseCode == HttpURLConnection.HTTP_OK) {
			if (json.getBoolean("Result")) {
				// Each element of ScheduleKindList must be an object with a DicName string, or the
				// call throws and the task reports it as an empty list.
				JSONArray jsonArray = json.getJSONArray("ScheduleKindList");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject scheduleKindobj = jsonArray.getJSONObject(i);

					list.add(scheduleKindobj.getString("DicName"));
				}
			}
		}

		return list;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Sets the shown selection's text to opaque black each time an item is picked.
		TextView tv = (TextView) view;
		tv.setTextColor(0xff000000);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
