/*
 * Shows one month of attendance for the current user: a list of signed-in days and counters for
 * late arrivals, early leaves, absences, overtime, business trips and leave. onCreate takes the
 * month from the launch extras, or from the current Shanghai time, and writes it into the year and
 * month labels. It then shows a blocking spinner and starts two tasks on the shared thread pool.
 * Each task reads the month back from those labels, posts a one-part multipart form to its server
 * handler and parses the JSON reply into fields. It then sends message 1, 2 or 3 to
 * searchAttendanceListHandler, which updates the views on the main thread.
 */
package net.pelvonia.android.attendance;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendanceListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.leave.AppLeaveList;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.AppOverSeasList;
import net.pelvonia.android.overwork.AppOverWorkList;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppAttendanceList extends Activity {
	
	private static final String TAG = "AppAttendanceList";
	private ListView ls;
	private LinearLayout ll_historylist;
	private TextView tv_qyear;// 年
	private TextView tv_qmonth;// 月
	private Calendar calendar;
	private DatePickerDialog mdialog;// 日历对话框
	private String signinyear = "";// 签到年
	private String signinmonth = "";// 签到月
	private ArrayList<String> listA = new ArrayList<String>();
	/**
	 * Built by initMyAttendanceList on a worker thread. Each map holds SginDay as an int plus the
	 * tv_smonth and tv_weekday strings, and message 1 binds it to the list view.
	 */
	private List<Map<String, Object>> list;// 签到日期列表
	private ProgressDialog pdg;
	
	private TextView tv_late;// 迟到次数
	private TextView tv_zt;// 早退次数
	private TextView tv_qq;// 缺勤次数
	private TextView tv_jb;// 加班时间
	private TextView tv_overSeas;// 出差
	private TextView tv_leave;// 请假
	/**
	 * Filled by initMyAttendanceTjInfo in a fixed order that message 2 reads by index: 0 late, 1
	 * early leave, 2 absence, 3 business trips, 4 leave.
	 */
	List<Integer> listtj = new ArrayList<Integer>();
	/**
	 * Overtime from the statistics reply. It stays 0.0 when OverWork is empty or null, which
	 * leaves the overtime counter showing 0.
	 */
	private double WorkTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_attendance_list);

		ls = (ListView) findViewById(R.id.app_attendance_list_item);
		ll_historylist = (LinearLayout) findViewById(R.id.ll_historylist);
		tv_qyear = (TextView) findViewById(R.id.tv_qyear);
		tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
		
		tv_late = (TextView) findViewById(R.id.tv_late);
		tv_qq = (TextView) findViewById(R.id.tv_qq);
		tv_zt = (TextView) findViewById(R.id.tv_zt);
		tv_jb = (TextView) findViewById(R.id.tv_jb);
		tv_overSeas = (TextView) findViewById(R.id.tv_overSeas);
		tv_leave = (TextView) findViewById(R.id.tv_leave);
		
		// Every counter starts with the plain text 0. The click handlers compare getText() with
		// "0", so these values keep the detail screens closed until a positive count arrives.
		tv_jb.setText(Html.fromHtml("<b><big>0</big></b>")); //小数点
		tv_qq.setText(Html.fromHtml("<b><big>0<b><big>"));
		tv_zt.setText(Html.fromHtml("<b><big>0<b><big>"));
		tv_late.setText(Html.fromHtml("<b><big>0<b><big>"));
		tv_overSeas.setText(Html.fromHtml("<b><big>0<b><big>"));
		tv_leave.setText(Html.fromHtml("<b><big>0<b><big>"));
		
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 转圈
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		// Non-cancelable, and shown before either task starts. Only message 1 (list bound) or
		// message 3 (a request failed) dismisses it.
		pdg.show();
		
		// 接收参数
		Bundle bundle = this.getIntent().getExtras();

		// With no extras, the current month is shown and the history entry stays visible. With
		// extras, the given qyear and qmonth are shown and the history entry is hidden. If the
		// extras lack these keys, getString yields null, the labels read null年, and the later
		// parse fails into message 3.
		if (bundle == null) {
			Time mtime = new Time("Asia/Shanghai");
			mtime.setToNow();
			int times = mtime.year;
			// Time.month counts from 0, so January arrives as 0 and is displayed as 1月.
			int month = mtime.month + 1;
			tv_qyear.setText(times + "年");
			tv_qmonth.setText(month + "月");
		} else {
			signinyear = bundle.getString("qyear");
			signinmonth = bundle.getString("qmonth");
			tv_qyear.setText(signinyear + "年");
			tv_qmonth.setText(signinmonth + "月");
			ll_historylist.setVisibility(View.GONE);
		}

		// 返回按钮
		ImageButton imgbtn_back = (ImageButton) findViewById(R.id.btn_back);
		imgbtn_back.setOnTouchListener(ToolHelper.TouchDark);
		imgbtn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppAttendanceList.this.finish();
			}
		});

		// 获取数据
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initMyAttendanceList();
			}
		});

		// 获取统计数据
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initMyAttendanceTjInfo();
			}
		});
	}
	
	// 签到按钮
	public void onManageClick(View view) {
		Intent intent = new Intent();
		intent.setClass(AppAttendanceList.this, AppAttendanceInfo.class);
		startActivity(intent);
	}

	// 迟到次数
	public void onLateClick(View view) {
		String tv = tv_late.getText().toString();
		// The counter text holds only digits, because the HTML tags are stripped. A nonzero count
		// therefore opens the detail screen for the displayed month.
		if (!tv.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(AppAttendanceList.this, AppAttendanceLateList.class);
			// Types 1, 2 and 3 select late, early leave and absence on the same detail screen. The
			// labels lose their suffix character, so 7月 is passed as "7".
			intent.putExtra("statisticaltype", 1);// 统计类型
			intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
			intent.putExtra("qmonth",tv_qmonth.getText().toString().replace("月", ""));
			// Passes the displayed count as text, for example "3".
			intent.putExtra("scount", tv_late.getText().toString());
			startActivity(intent);
		}
	}

	// 早退次数
	public void onLeaveEarlyClick(View view) {
		String tv = tv_zt.getText().toString();
		if (!tv.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(AppAttendanceList.this, AppAttendanceLateList.class);
			intent.putExtra("statisticaltype", 2);// 统计类型
			intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
			intent.putExtra("qmonth",tv_qmonth.getText().toString().replace("月", ""));
			intent.putExtra("scount", tv_zt.getText().toString());
			startActivity(intent);
		}
	}

	// 缺勤次数
	public void onAbsenClick(View view) {
		String tv = tv_qq.getText().toString();
		if (!tv.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(AppAttendanceList.this, AppAttendanceLateList.class);
			intent.putExtra("statisticaltype", 3);// 统计类型
			intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
			intent.putExtra("qmonth",tv_qmonth.getText().toString().replace("月", ""));
			intent.putExtra("scount", tv_qq.getText().toString());
			startActivity(intent);
		}
	}

	// 出差申请列表
	public void onOverSeasClick(View view) {
		String tv = tv_overSeas.getText().toString();
		if (!tv.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(AppAttendanceList.this, AppOverSeasList.class);
			intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
			intent.putExtra("qmonth",tv_qmonth.getText().toString().replace("月", ""));
			// isadd false opens the business-trip list for browsing the month rather than for
			// adding a record.
			intent.putExtra("isadd", false);
			startActivity(intent);
		}
	}

	// 请假列表
	public void onLeaveClick(View view) {
		String tv = tv_leave.getText().toString();
		if (!tv.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(AppAttendanceList.this, AppLeaveList.class);
			intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
			intent.putExtra("qmonth",tv_qmonth.getText().toString().replace("月", ""));
			intent.putExtra("isadd", false);
			startActivity(intent);
		}
	}
	
	// 加班列表
	public void onOverWorkClick(View view) {
		String tv = tv_jb.getText().toString();
		// Overtime text can be a decimal such as 2.5. A value of 0.0 never replaces the initial
		// "0", so that case stays closed.
		if (!tv.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(AppAttendanceList.this, AppOverWorkList.class);
			intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
			intent.putExtra("qmonth",tv_qmonth.getText().toString().replace("月", ""));
			startActivity(intent);
		}
	}

	// 历史纪录
	public void onHistoryListClick(View view) {
		Intent intent = new Intent();
		intent.setClass(AppAttendanceList.this, AttendanceHistoryList.class);
		// The history screen receives only the year, not the month.
		intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
		startActivity(intent);
	}
	
	/**
	 * Runs on a pool thread. It fetches the signed-in days of the displayed month, stores them in
	 * list, and reports through message 1 on success or message 3 on any failure.
	 */
	private void initMyAttendanceList() {
		Boolean ifok = false;
		try {
			// The labels carry a suffix character. Removing it turns 7月 into 7, and a non-numeric
			// label throws here, ending in message 3.
			final int nyear = Integer.parseInt(tv_qyear.getText().toString().replace("年", ""));
			final int nmonth = Integer.parseInt(tv_qmonth.getText().toString().replace("月", ""));

			// The handler path comes from a string resource. The query carries the access key, the
			// user id and the month as nyear and nmonth.
			String u = ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_attendance_list_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId()
					+ "&nyear=" + nyear
					+ "&nmonth=" + nmonth;
			URL url = new URL(u);
			HttpURLConnection http = null;
			// When HTTPS is enabled and server_real_https is false, the ToolHelper trust setup and
			// hostname verifier are applied to the connection. Otherwise the default HTTPS or
			// plain HTTP connection is used.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection _https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					_https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				http = _https;
			} else
				http = (HttpURLConnection) url.openConnection();

			// Timeouts are stored in seconds in string resources and converted to milliseconds, so
			// a value of 30 gives 30000.
			http.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			http.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCaches(false);
			http.setRequestMethod("POST");
			// The boundary declared here must match the "+++++" markers written into the body
			// below, or the server cannot split the form.
			http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

			// multipart request body
			String key = "getattendancelist";
			String value = "IWantToGetAttendanceList";

			// The body is a single form field followed by the closing boundary. The fixed key and
			// value are the only request payload besides the query string.
			String sb1 = "--" + "+++++" + "\r\n";
			sb1 += "Content-Disposition: form-data; name=\"" + key + "\";";
			sb1 += "\r\n" + "\r\n";
			sb1 += value;

			String tail = "\r\n--" + "+++++" + "--" + "\r\n";

			byte[] bytes1 = sb1.getBytes("UTF-8");
			byte[] tail1 = tail.getBytes("UTF-8");

			http.connect();

			// POST
			InputStream in = null;
			OutputStream out = null;
			try {
				// The body is written and its stream closed before getResponseCode, which
				// completes the exchange.
				out = http.getOutputStream();
				out.write(bytes1);
				out.write(tail1);
				out.flush();

			} finally {
				DownloadHelper.safeClose(out);
			}
			// For an error status of 400 or above, getInputStream throws. The outer catch then
			// sends message 3.
			int status = http.getResponseCode();
			Log.d(TAG, "response code: " + status);
			Log.d(TAG, "response headers: " + http.getHeaderFields());
			String content;
			try {
				in = http.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no fewer than 1024 bytes. A 5000-byte reply starts at 5000.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, http.getContentLength()));
				int n;
				byte[] buffer = new byte[1024];
				while ((n = in.read(buffer)) > 0) {
					bos.write(buffer, 0, n);
				}
				content = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG, content.substring(0, Math.min(256, content.length())));

			JSONObject json = new JSONObject(content);

			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Both a 200 status and Result true are required. The list is assembled locally and
			// assigned only after every entry parses, so a malformed entry leaves the field
			// unchanged and ends in message 3.
			if (200 == status && json.getBoolean("Result")) {
				JSONArray json1 = new JSONArray(json.getString("AttendanceListDate")); // 获取考勤时间列表
				for (int i = 0; i < json1.length(); i++) {
					JSONObject dataset = json1.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();
					// SginDay is stored as an int. The item click later turns it into the string
					// extra for the day screen.
					map.put("SginDay", dataset.getInt("SginDay"));
					map.put("tv_smonth", dataset.getString("tv_smonth"));
					map.put("tv_weekday", dataset.getString("tv_weekday"));
					list.add(map);
				}
				this.list = list;
				ifok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exactly one message is sent per call. 3 covers a false result as well as any exception,
		// including a parse failure or a network failure.
		if (!ifok) {
			searchAttendanceListHandler.sendEmptyMessage(3);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}
	
	// 获取考勤数据统计
	private void initMyAttendanceTjInfo() {
		Boolean ifok = false;
		try {
			String qyear = tv_qyear.getText().toString().replace("年", "");
			String qmonth = tv_qmonth.getText().toString().replace("月", "");

			// Unlike the list request, this one passes the month as unparsed label text, together
			// with the user's isassignoutwork flag.
			String u = ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_attendance_main_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId()
					+ "&qyear=" + qyear
					+ "&qmonth=" + qmonth
					+ "&isassignoutwork=" + CurrentUser.getIsAssignOutWork();
			URL url = new URL(u);
			HttpURLConnection http = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection _https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					_https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				http = _https;
			} else
				http = (HttpURLConnection) url.openConnection();

			http.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			http.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCaches(false);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

			// multipart request body
			String key = "getattendancelist";
			String value = "IWantToGetAttendanceList";

			String sb1 = "--" + "+++++" + "\r\n";
			sb1 += "Content-Disposition: form-data; name=\"" + key + "\";";
			sb1 += "\r\n" + "\r\n";
			sb1 += value;

			String tail = "\r\n--" + "+++++" + "--" + "\r\n";

			byte[] bytes1 = sb1.getBytes("UTF-8");
			byte[] tail1 = tail.getBytes("UTF-8");

			http.connect();

			// POST
			InputStream in = null;
			OutputStream out = null;
			try {
				out = http.getOutputStream();
				out.write(bytes1);
				out.write(tail1);
				out.flush();

			} finally {
				DownloadHelper.safeClose(out);
			}
			int status = http.getResponseCode();
			Log.d(TAG, "response code: " + status);
			Log.d(TAG, "response headers: " + http.getHeaderFields());
			String content;
			try {
				in = http.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, http.getContentLength()));
				int n;
				byte[] buffer = new byte[1024];
				while ((n = in.read(buffer)) > 0) {
					bos.write(buffer, 0, n);
				}
				content = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, content.substring(0, Math.min(256, content.length())));

			JSONObject json = new JSONObject(content);

			if (200 == status && json.getBoolean("Result")) {

				// getInt throws when a key is missing. In that case nothing is added to listtj and
				// message 3 follows.
				int NetSginLateCount = json.getInt("LATE"); // 迟到
				int NetSginZTCount = json.getInt("ZT"); // 早退
				int NetAbsen = json.getInt("QQ"); // 缺勤
				int NetOverSeas = json.getInt("OverSeasCountMonth"); // 出差
				int NetLeave = json.getInt("LeaveCountMonth"); // 请假
				
				// org.json returns the text "null" from getString for a JSON null, so both checks
				// are needed before getDouble.
				if (!json.getString("OverWork").isEmpty() && !json.getString("OverWork").equals("null")) {
					this.WorkTime = json.getDouble("OverWork");// 加班
				}

				// This order defines the indices that message 2 reads.
				listtj.add(NetSginLateCount);
				listtj.add(NetSginZTCount);
				listtj.add(NetAbsen);
				listtj.add(NetOverSeas);
				listtj.add(NetLeave);

				ifok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!ifok) {
			searchAttendanceListHandler.sendEmptyMessage(3);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread and may
	 * update views. Message 1 binds the day list, 2 applies the counters, 3 reports failure, and 0
	 * re-shows the spinner.
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted())
				return;

			switch (msg.what) {
			case 0:
				pdg.show();
				break;
			case 1:
				// Binds list, which the worker thread assigned before sending message 1.
				ls.setAdapter(new AttendanceListAdpter(AppAttendanceList.this, list));
				ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
						// The cast relies on the adapter returning the HashMap entries stored in
						// list.
						HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
						// The day is passed as text, so a stored 15 becomes "15", alongside the
						// year and month stripped from the labels.
						String sginDay = String.valueOf(map.get("SginDay").toString());

						Intent intent = new Intent();
						intent.setClass(AppAttendanceList.this, AppAttendanceInfo.class);
						intent.putExtra("SginYear", tv_qyear.getText().toString().replace("年", ""));
						intent.putExtra("SginMonth", tv_qmonth.getText().toString().replace("月", ""));
						intent.putExtra("SginDay", sginDay);
						startActivity(intent);
					}
				});

				pdg.dismiss();
				break;
				
			case 2:
				// Only a positive count changes the view: the text turns red and underlined, and
				// the number replaces 0 so the matching click handler opens details. A zero count
				// leaves the initial 0 in place.
				if (listtj.get(0) > 0) { // 迟到
					tv_late.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));// 字体颜色换成红色
					tv_late.setText(Html.fromHtml("<b><big><u>" + listtj.get(0) + "</u><b><big>"));// 字体加下划线
				}
				
				if (listtj.get(1) > 0) { // 早退
					tv_zt.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));// 字体颜色换成红色
					tv_zt.setText(Html.fromHtml("<b><big><u>" + listtj.get(1) + "</u><b><big>"));// 字体加下划线
				}
				
				if (listtj.get(2) > 0) { // 缺勤
					tv_qq.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));// 字体颜色换成红色
					tv_qq.setText(Html.fromHtml("<b><big><u>" + listtj.get(2) + "</u><b><big>"));// 字体加下划线
				}
				// 小数点
				if (WorkTime > 0) { // 加班时间
					tv_jb.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));// 字体颜色换成红色
					tv_jb.setText(Html.fromHtml("<b><big><u>" + WorkTime + "</u></big></b>"));// 字体加下划线
				}
				
				if (listtj.get(3) > 0) { // 出差次数
					tv_overSeas.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));// 字体颜色换成红色
					tv_overSeas.setText(Html.fromHtml("<b><big><u>" + listtj.get(3) + "</u><b><big>"));// 字体加下划线
				}
				
				if (listtj.get(4) > 0) { // 请假次数
					tv_leave.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));// 字体颜色换成红色
					tv_leave.setText(Html.fromHtml("<b><big><u>" + listtj.get(4) + "</u><b><big>"));// 字体加下划线
				}
				
				break;
				
			// Sent by either task. One failed request is enough to close the spinner and show the
			// retry toast, even if the other request succeeds.
			case 3:
				pdg.dismiss();
				Toast.makeText(AppAttendanceList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
