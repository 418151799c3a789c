/*
 * Collects a new work plan in an Activity form and submits it to the server. On start a pooled
 * background thread downloads the work types with a multipart POST and hands them to
 * submitInHandler, which fills the spinner on the UI thread. Helpers are picked through
 * ChoosePersonOrGroup (request 1001), and onActivityResult stores their IDs in checkedPersons.
 * Submitting validates the form, asks for confirmation, then posts a JSON payload from another
 * background thread. The handler maps message codes 0–3 to showing the progress dialog, binding
 * the spinner, toasting a failure, and broadcasting plus finishing with the new planId.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkPlanAdd extends Activity {
	private TextView txtStartDate, txtEndDate, txtChoosedPerson;
	private EditText txtWorkName, txtWorkContent;
	private Spinner mySpinner;
	private InputMethodManager imm;// 弹出输入键盘
	/**
	 * Last selection returned by ChoosePersonOrGroup, each element cast to ColleagueListItem in
	 * onActivityResult.
	 */
	private Object[] cobjs;
	/**
	 * Display texts for the spinner, filled in the same order as lstWorkRealType so one position
	 * indexes both lists.
	 */
	private ArrayList<String> lstWorkType = new ArrayList<String>();
	/**
	 * Server ValueIDs matching lstWorkType by index; the spinner listener reads the ID for the
	 * selected position from here.
	 */
	private ArrayList<Integer> lstWorkRealType = new ArrayList<Integer>();
	/**
	 * Selected user IDs, each followed by a comma (for example "5,9,"); empty means nobody is
	 * chosen, and every reader strips the last character before sending.
	 */
	private String checkedPersons = "";
	/**
	 * Written by submitToServer on a background thread after a successful save, then read by the
	 * handler's success case.
	 */
	private int planId = 0;
	private ConnectivityManager sockMan;
	private CheckBox chk1, chk2, chk3, chk4;
	/**
	 * 0 means no type has been chosen yet, and the submit button rejects it.
	 */
	private int currentSelectedWorkType = 0;
	private ProgressDialog mainPd;
	private final String TAG = "WorkPlanAdd";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.menu3_workplan_add);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 初始化输入键盘
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 初始化ProgressDialog
		mainPd = new ProgressDialog(WorkPlanAdd.this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在操作数据，请稍候...");
		mainPd.setCancelable(false);

		chk1 = (CheckBox) this.findViewById(R.id.cb_1);
		chk2 = (CheckBox) this.findViewById(R.id.cb_2);
		chk3 = (CheckBox) this.findViewById(R.id.cb_3);
		chk4 = (CheckBox) this.findViewById(R.id.cb_4);

		txtWorkName = (EditText) this.findViewById(R.id.et_workname);

		mySpinner = (Spinner) this.findViewById(R.id.Spinner_workType);

		RelativeLayout rl_sdate = (RelativeLayout) this
				.findViewById(R.id.rl_startDate);
		RelativeLayout rl_edate = (RelativeLayout) this
				.findViewById(R.id.rl_endDate);

		txtStartDate = (TextView) this.findViewById(R.id.tv_startDate);
		txtEndDate = (TextView) this.findViewById(R.id.tv_endDate);
		txtWorkContent = (EditText) this.findViewById(R.id.et_workcontent);
		txtChoosedPerson = (TextView) this.findViewById(R.id.tv_choosedperson);

		// 设置工作类型选择事件
		mySpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Maps the adapter position to the server ID; this is valid because the
						// adapter is built from lstWorkType, which is filled in step with
						// lstWorkRealType.
						currentSelectedWorkType = lstWorkRealType
								.get(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		
		Button btnChoose = (Button)this.findViewById(R.id.btnChoosePerson);
		btnChoose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent inMain = new Intent(WorkPlanAdd.this,
						ChoosePersonOrGroup.class);
				// Runs before the picker starts, passing in the current selection so it can be
				// shown as already checked.
				ConfigHelper.setCurrentUserChoosePersonRenderMethod(WorkPlanAdd.this);
				inMain.putExtra("checkPerson", checkedPersons);
				startActivityForResult(inMain, 1001);
			}
		});
		

		// 保存按钮的事件初始化
		Button btnSubmit = (Button) this.findViewById(R.id.btn_ok);
		btnSubmit.setOnTouchListener(ToolHelper.TouchDark);
		btnSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (txtWorkName.getText().toString().trim().equals("")) {
					Toast.makeText(WorkPlanAdd.this, "请输入任务名称",
							Toast.LENGTH_SHORT).show();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					return;
				}
				if (currentSelectedWorkType == 0) {
					Toast.makeText(WorkPlanAdd.this, "请选择任务类型",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// With no helpers chosen, the user gets a toast and the picker opens at once; the
				// save waits for a later click.
				if (checkedPersons.equals("")) {
					Toast.makeText(WorkPlanAdd.this, "请选择计划协助人",
							Toast.LENGTH_SHORT).show();
					Intent inMain = new Intent(WorkPlanAdd.this,
							ChoosePersonOrGroup.class);
					ConfigHelper.setCurrentUserChoosePersonRenderMethod(WorkPlanAdd.this);
					inMain.putExtra("checkPerson", checkedPersons);
					startActivityForResult(inMain, 1001);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						WorkPlanAdd.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				builder.setMessage("是否确定新建工作计划？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								save();
							}
						});
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});

		// 设置日期默认值
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String sDate = sf.format(c.getTime());
		txtStartDate.setText(sDate);
		// The end date defaults to one month after today; Calendar.add keeps the day within the
		// target month's length.
		c.add(Calendar.MONTH, 1);
		txtEndDate.setText(sf.format(c.getTime()));

		// 日期选择初始化
		rl_sdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDate(txtStartDate);
			}
		});

		rl_edate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDate(txtEndDate);
			}
		});

		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				WorkPlanAdd.this.finish();
			}
		});
		
    	// The download runs off the UI thread; message 0 asks the handler (bound to the main
    	// looper because the field is set at construction) to show the dialog first.
    	MainActivity.cachedThreadPool.execute(new Runnable(){

			@Override
			public void run() {
				submitInHandler.sendEmptyMessage(0);
				downloadWorkType();
			}});
	}

	private Handler submitInHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread, so in practice this check passes and the switch always
			// runs.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					mainPd.show();
					break;
				case 1:
					// Case 1 follows a successful downloadWorkType and binds the now-filled
					// lstWorkType; the dialog is dismissed after binding.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							WorkPlanAdd.this,
							android.R.layout.simple_spinner_item, lstWorkType);

					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					mySpinner.setAdapter(adapter);
					mainPd.dismiss();
					break;
				// Case 2 covers every failure path from both background methods, showing the text
				// placed under "signInInfo".
				case 2:
					Toast.makeText(WorkPlanAdd.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					mainPd.dismiss();
					break;
				case 3:
					Toast.makeText(WorkPlanAdd.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					mainPd.dismiss();

					// planId is nonzero only if the server returned a NewPlanId; the helpers are
					// then told with a "#"-separated command of planId, user ID and message text.
					if (planId != 0) {
						String msgContent = CurrentUser.getUserRealName()
								+ "新建了任务计划。";
						// 发送消息通知给协助人
						OfflineMsgHelper.sendCmdBroadCast(
								WorkPlanAdd.this,
								checkedPersons.substring(0,
										checkedPersons.length() - 1),
								"ReceiveAddWorkPlanLogTask#" + planId + "#"
										+ CurrentUser.getUserId() + "#"
										+ msgContent);
					}

					// The caller gets the new ID under "planId" together with RESULT_OK.
					Intent in = new Intent();
					in.putExtra("planId", planId);
					setResult(Activity.RESULT_OK, in);
					WorkPlanAdd.this.finish();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	// 选择日期
	private void chooseDate(final TextView txt) {
		// Defaults to today when the field is empty; otherwise the picker opens on the date
		// already shown, which this class always writes as yyyy-MM-dd.
		final Calendar c = Calendar.getInstance();
		// 通过Calendar获取年月日，修改日历控件的年，月，日
		// 并通过format方法按照格式将时间转换为字符串，赋值给时间TextView
		if (!txt.getText().toString().equals(""))
			c.setTime(strToDate(txt.getText().toString()));
		new DatePickerDialog(WorkPlanAdd.this, new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePickerDialog months are zero-based like Calendar's, so year, month and day
				// pass through unchanged.
				c.set(year, month, dayOfMonth);
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",
						Locale.CHINA);
				String sDate = sf.format(c.getTime());
				txt.setText(sDate);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Parses with a ParsePosition, so text that does not match yields null instead of throwing
	 * ParseException.
	 */
	private Date strToDate(String strDate) {
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date strtodate = sf.parse(strDate, pos);
		return strtodate;
	}

	// 保存
	private void save() {
    	// Network I/O cannot run on the UI thread, so saving uses the shared pool; message 0 shows
    	// the progress dialog before the request starts.
    	MainActivity.cachedThreadPool.execute(new Runnable(){

			@Override
			public void run() {
				submitInHandler.sendEmptyMessage(0);
				submitToServer();
			}});
	}

	private void submitToServer() {
		// This one Message and Bundle carry whichever outcome is reached, so each branch sets
		// what, data and sendToTarget exactly once.
		Message m = submitInHandler.obtainMessage();
		Bundle b = new Bundle();
		boolean executeResult = false;
		NetworkInfo aNet = sockMan.getActiveNetworkInfo();
		// With no active network, failure is reported at once through case 2.
		if (aNet == null) {
			m.what = 2;
			b.putString("signInInfo", "网络连接不可用，请稍后再试");
			m.setData(b);
			m.sendToTarget();
			return;
		}
		String netType = aNet.getTypeName();
		// Only a connected network whose lower-cased type name is wifi, mobile or cellular is
		// used; anything else gets the same message as no network.
		if (aNet.isConnected()
				&& (netType.toLowerCase().equals("wifi")
						|| netType.toLowerCase().equals("mobile") || netType
							.toLowerCase().equals("cellular"))) {

			try {
				HttpURLConnection urlConn = null;
				// Authentication travels in the query string as the client key and current user
				// ID, not in the body.
				URL url = new URL(ConfigHelper.getServerWebRoot(this)
						+ getResources().getString(
								R.string.server_add_work_plan_handler)
						+ "?key="
						+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
						+ CurrentUser.getUserId());

				if (ConfigHelper.getUseHttps(this)) {
					// Boolean.parseBoolean is true only for "true" in any case; otherwise
					// ToolHelper.trustAllHosts is called and the hostname verifier is swapped for
					// ToolHelper.DO_NOT_VERIFY.
					if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection httpsConn = (HttpsURLConnection) url
							.openConnection();
					if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
					urlConn = httpsConn;
				} else {
					urlConn = (HttpURLConnection) url.openConnection();
				}
				// Both timeout resources hold seconds; multiplying by 1000 gives the milliseconds
				// HttpURLConnection expects, so "30" becomes 30000.
				urlConn.setConnectTimeout(Integer.parseInt(getResources()
						.getString(R.string.chat_upload_connection_timeout)) * 1000);
				urlConn.setReadTimeout(Integer.parseInt(getResources()
						.getString(R.string.chat_upload_read_timeout)) * 1000);
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);
				urlConn.setRequestMethod("POST");
				// The boundary declared here must match the "--+++++" opening line and the
				// "--+++++--" closing line written below, or the server cannot split the part.
				urlConn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + "+++++");

				StringBuilder sb1 = new StringBuilder();
				sb1.append("--");
				sb1.append("+++++");
				sb1.append("\r\n");
				sb1.append("Content-Disposition: form-data; name=\""
						+ "addWorkPlanParam" + "\";");
				sb1.append("\r\n");
				// A blank line (two CRLFs) ends the part headers; the JSON text appended next is
				// the part body.
				sb1.append("\r\n");

				// 提交参数：计划ID、任务名称、起止日期、任务类型ID、四个复选框、内容、工作组ID、协助人
				JSONObject jData = new JSONObject();
				// EditPlanId 0 marks a new plan rather than an edit.
				jData.put("EditPlanId", 0);
				jData.put("WorkName", txtWorkName.getText().toString());
				jData.put("WorkStart", txtStartDate.getText().toString());
				jData.put("WorkEnd", txtEndDate.getText().toString());
				jData.put("WorkType", currentSelectedWorkType);
				jData.put("Chk1", chk1.isChecked() ? 1 : 0);
				jData.put("Chk2", chk2.isChecked() ? 1 : 0);
				jData.put("Chk3", chk3.isChecked() ? 1 : 0);
				jData.put("Chk4", chk4.isChecked() ? 1 : 0);
				jData.put("WorkContent", txtWorkContent.getText().toString());
				jData.put("GroupId", CurrentUser.getUserDepId());
				// Relies on the validation in the submit listener: checkedPersons is nonempty
				// here, and its trailing comma is removed.
				jData.put("SendToUserIds", checkedPersons.substring(0,
						checkedPersons.length() - 1));

				sb1.append(jData.toString());

				byte[] data = sb1.toString().getBytes("UTF-8");

				StringBuilder sb2 = new StringBuilder();
				sb2.append("\r\n").append("--");
				sb2.append("+++++");
				sb2.append("--");
				sb2.append("\r\n");

				// The closing delimiter starts with CRLF so the JSON body ends cleanly before
				// "--+++++--".
				byte[] endData = sb2.toString().getBytes("UTF-8");

				urlConn.connect();
				OutputStream outputStream = null;
				try {
					outputStream = urlConn.getOutputStream();
					outputStream.write(data);
					outputStream.write(endData);
					outputStream.flush();
				} finally {
					DownloadHelper.safeClose(outputStream);
				}

				int responseCode = urlConn.getResponseCode();
				Log.d(TAG, "response code: " + responseCode);

				final Map<String, List<String>> headers = urlConn
						.getHeaderFields();
				Log.d(TAG, "response headers: " + headers);

				InputStream stream = null;
				String response = null;
				try {
					stream = urlConn.getInputStream();

					// getContentLength returns -1 when the length is unknown, so the buffer starts
					// at no less than 1024 bytes and still grows as needed.
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
							Math.max(1024,
									urlConn.getContentLength()));

					final byte[] buffer = new byte[1024];
					int bytesRead;
					// read returns -1 at end of stream, which ends the loop; a 1024-byte buffer
					// never reads 0 from a blocking stream.
					while ((bytesRead = stream.read(buffer)) > 0) {
						byteArrayOutputStream.write(buffer, 0, bytesRead);
					}

					response = byteArrayOutputStream.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(stream);
				}

				Log.d(TAG, "got response from server");
				// Only the first 256 characters are logged, so short replies are logged in full.
				Log.d(TAG,
						response.substring(0,
								Math.min(256, response.length())));

				JSONObject respObj = new JSONObject(response);
				// Both HTTP 200 and a true "Result" field are needed; a missing field or non-JSON
				// reply throws and lands in the catch below.
				if (responseCode == 200 && respObj.getBoolean("Result")) {
					executeResult = true;
					planId = respObj.getInt("NewPlanId");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			m.what = 2;
			b.putString("signInInfo", "网络连接不可用，请稍后再试");
			m.setData(b);
			m.sendToTarget();
			return;
		}

		// Reached only when a request was attempted; the network failure branches returned
		// earlier.
		if (!executeResult) {
			m.what = 2;
			b.putString("signInInfo", "保存失败，请重试");
		} else {
			m.what = 3;
			b.putString("signInInfo", "操作成功");
		}
		m.setData(b);
		m.sendToTarget();
	}
	
	

	/**
	 * 下载工作计划添加需要的服务端数据 :工作类型
	 */
	private void downloadWorkType() {
		// Stays false unless the server reply is parsed in full, and decides whether message 1 or
		// 2 is sent.
		boolean isSuccess = false;
		try {
			HttpURLConnection urlConn = null;
				URL url = new URL(ConfigHelper.getServerWebRoot(this)
						+ getResources().getString(
								R.string.server_down_work_add_type_handler)
						+ "?key="
						+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
						+ CurrentUser.getUserId());
				if (ConfigHelper.getUseHttps(this)) {
					if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection httpsConn = (HttpsURLConnection) url
							.openConnection();
					if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
					urlConn = httpsConn;
				} else {
					urlConn = (HttpURLConnection) url.openConnection();
				}
				urlConn.setConnectTimeout(Integer.parseInt(getResources()
						.getString(R.string.chat_upload_connection_timeout)) * 1000);
				urlConn.setReadTimeout(Integer.parseInt(getResources()
						.getString(R.string.chat_upload_read_timeout)) * 1000);
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + "+++++");

				StringBuilder sb1 = new StringBuilder();
				sb1.append("--"); // 必须多两道线
				sb1.append("+++++");
				sb1.append("\r\n");
				sb1.append("Content-Disposition: form-data; name=\""
						+ "downloadWorkPlanAddType" + "\";");
				sb1.append("\r\n");
				sb1.append("\r\n");

				// The body is a fixed marker string, not JSON; the part name tells the server
				// which data to return.
				sb1.append("IWantToDownloadWorkPlanAddType");

				byte[] data = sb1.toString().getBytes("UTF-8");

				StringBuilder sb2 = new StringBuilder();
				sb2.append("\r\n").append("--");
				sb2.append("+++++");
				sb2.append("--");
				sb2.append("\r\n");

				byte[] endData = sb2.toString().getBytes("UTF-8");

				urlConn.connect();
				OutputStream outputStream = null;
				try {
					outputStream = urlConn.getOutputStream();
					outputStream.write(data);
					outputStream.write(endData);
					outputStream.flush();
				} finally {
					DownloadHelper.safeClose(outputStream);
				}

				int responseCode = urlConn.getResponseCode();
				Log.d(TAG, "response code: " + responseCode);

				final Map<String, List<String>> headers = urlConn
						.getHeaderFields();
				Log.d(TAG, "response headers: " + headers);

				InputStream stream = null;
				String response = null;
				try {
					stream = urlConn.getInputStream();

					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
							Math.max(1024,
									urlConn.getContentLength()));

					final byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = stream.read(buffer)) > 0) {
						byteArrayOutputStream.write(buffer, 0, bytesRead);
					}

					response =  byteArrayOutputStream.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(stream);
				}

				Log.d(TAG, "got response from server");
				Log.d(TAG,
						response.substring(0,
								Math.min(256, response.length())));

				JSONObject respObj = new JSONObject(response);
				if (responseCode == 200 && respObj.getBoolean("Result")) {
					// "lstWorkType" holds a JSON array encoded as a string, so it is parsed a
					// second time.
					JSONArray aWt = new JSONArray(
							respObj.getString("lstWorkType")); // 工作类型
					for (int i = 0; i < aWt.length(); i++) {
						JSONObject item = aWt.getJSONObject(i);
						// Entries are appended, not replaced, and the two lists grow together so
						// indexes stay aligned.
						lstWorkType.add(item.getString("V_Text"));
						lstWorkRealType.add(item.getInt("ValueID"));
					}
					isSuccess = true;
				}
			
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}

		// No Bundle is needed on success, because case 1 reads the lists directly from the fields.
		Message m = submitInHandler.obtainMessage();
		if (!isSuccess) {
			Bundle b = new Bundle();
			b.putString("signInInfo", "工作类型初始化失败");
			m.setData(b);
			m.what = 2;
			m.sendToTarget();
			return;
		}
		// 成功
		m.what = 1;
		m.sendToTarget();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's confirmed result counts; a cancelled pick keeps the earlier
		// checkedPersons and label.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			cobjs = (Object[]) data.getSerializableExtra("chooseList");
			StringBuilder sName = new StringBuilder();
			StringBuilder sID = new StringBuilder();
			// For items A (ID 5) and B (ID 9) this builds "A、B、" and "5,9,".
			for (Object o : cobjs) {
				ColleagueListItem temp = (ColleagueListItem) o;
				sName.append(temp.getName());
				sName.append("、");
				sID.append(temp.getUserId());
				sID.append(",");
			}
			// The trailing comma stays on the IDs; every sender strips it later.
			checkedPersons = sID.toString();
			// The last "、" is cut for display, so the label reads "A、B".
			txtChoosedPerson.setText(sName.toString().substring(0,
					sName.length() - 1));
		}
	}
}
