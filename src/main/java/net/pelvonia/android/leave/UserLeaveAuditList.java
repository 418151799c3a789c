/*
 * Shows the signed-in user's leave applications awaiting their review for one year and month, with
 * counts of pending, approved and rejected items on three tiles. onCreate picks the month from the
 * intent extras or the current Shanghai date, then runs initData on MainActivity's thread pool;
 * initData posts to the server and hands the parsed list to processHandler on the UI thread.
 * processHandler fills the list and starts initMyLeaveAuditTjInfo, whose three counts reach
 * listHandler, which colours the tiles. Tapping a tile filters the loaded list locally through
 * listHandler message 4. Tapping an item opens the review screen or a read-only detail screen, and
 * an approved review reloads the list.
 */
package net.pelvonia.android.leave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListLeaveApplicationViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.LeaveApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的假单审核列表
 * 
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class UserLeaveAuditList extends Activity {

	// Tag for every Log.d call in this activity.
	private static String TAG = "UserLeaveAuditList";

	// 服务器返回的时间格式
	private static final SimpleDateFormat IN_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	// 列表显示的日期格式
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	// One spinner shared by both handlers: message 0 of either handler shows it, and
	// processHandler 1/2 and listHandler 2/3/4 dismiss it.
	protected ProgressDialog pd;
	// The full list for the current month. It is replaced only on the UI thread by processHandler
	// case 1, and it is the source that listHandler case 4 filters.
	private ArrayList<LeaveApplicationItem> mDataArrays;
	// Rebuilt on each tile tap. After filtering, item taps index into this list rather than into
	// mDataArrays.
	private ArrayList<LeaveApplicationItem> mDataArraysquery;// 查询出的假单
	private ListView listApplication;
	private ListLeaveApplicationViewAdapter mAdapter;
	private ListLeaveApplicationViewAdapter mAdapterquery;

	private LinearLayout ll_YearMonth;
	private LinearLayout ll_Hint;
	private LinearLayout ll_List;
	private LinearLayout ll_pending; // 审批中
	private LinearLayout ll_successPend; // 审批通过
	private LinearLayout ll_failurePned; // 审批失败

	private TextView tv_qyear;
	private TextView tv_qmonth;
	private TextView tv_HintDate;
	private TextView tv_pending;
	private TextView tv_failurepend;
	private TextView tv_successpend;
	private TextView tv_Select1;
	private TextView tv_Select2;
	private TextView tv_Select3;

	// Sent as qyear and qmonth on both requests. They are set from the extras, the clock or the
	// month picker, and then overwritten by the values the server echoes back.
	private String queryyear;
	private String querymonth;
	private int isClickQuery = 0;

	private LeaveApplicationItem currentSelectedItem;
	// Written on a pool thread in initData from the server's IsEmpty field and read in
	// processHandler case 1. A value of 1 means the response carried a list to show.
	private int IsEmpty = 0;

	private String applicationId = "";

	// Holds the three counts in the order pending, approved, rejected, as initMyLeaveAuditTjInfo
	// adds them. listHandler reads indexes 0, 1 and 2.
	List<Integer> listtj = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_audit_info_list);
		ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);
		tv_qyear = (TextView) findViewById(R.id.tv_qyear);
		tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
		tv_pending = (TextView) findViewById(R.id.tv_pending);
		tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
		tv_successpend = (TextView) findViewById(R.id.tv_successpend);
		ll_pending = (LinearLayout) findViewById(R.id.ll_pending);
		ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);
		ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);
		ll_Hint = (LinearLayout) findViewById(R.id.ll_Hint);
		tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);
		tv_Select1 = (TextView) findViewById(R.id.tv_select1);
		tv_Select2 = (TextView) findViewById(R.id.tv_select2);
		tv_Select3 = (TextView) findViewById(R.id.tv_select3);
		ll_List = (LinearLayout) findViewById(R.id.ll_List);
		listApplication = (ListView) findViewById(R.id.listLeaveApplication);

		// Starting empty means a tile tap before the first load filters nothing.
		mDataArrays = new ArrayList<LeaveApplicationItem>();

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载数据，请稍候...");
		// Not cancelable, so it stays up until one of the handler cases dismisses it.
		pd.setCancelable(false);

		// When launched with extras, the month to show comes from qyear and qmonth.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			queryyear = bundle.getString("qyear");
			querymonth = bundle.getString("qmonth");
			applicationId = bundle.getString("applicationId");
		} else {
			// With no extras, the current date is used. Time.month counts from 0, so month 0
			// becomes "1"; no zero padding is added.
			Time t = new Time("Asia/Shanghai");
			t.setToNow();
			int year = t.year;
			int month = t.month + 1;
			queryyear = String.valueOf(year).toString();
			querymonth = String.valueOf(month).toString();
		}

		tv_qyear.setText(queryyear + "年");
		tv_qmonth.setText(querymonth + "月");

		// Wires the back button only; the month picker listener is set just below.
		initView();

		// 选择月事件
		ll_YearMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens the month picker with stype "4" and the current year. It returns qyear and
				// qmonth under request code 1143.
				Intent intent = new Intent(UserLeaveAuditList.this,
						DialogHistoryList.class);
				intent.putExtra("stype", "4"); // 审批
				intent.putExtra("qyear", queryyear);
				startActivityForResult(intent, 1143);
			}
		});

		// initData does blocking network I/O, so it runs off the UI thread and reports back
		// through processHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initData(0);
			}
		});
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Routes the tapped item by its leaveState string. Only "审批中" items go to UserLeaveAudit,
	// which gets the whole serialized item and returns a result under code 1001. Any other state
	// opens UserLeaveInfo with just the id, and no result is expected.
	private void viewApplicationDetails() {
		if (currentSelectedItem.leaveState.equals("审批中")) {
			Intent intent = new Intent(UserLeaveAuditList.this,
					UserLeaveAudit.class);

			Bundle bundle = new Bundle();
			bundle.putSerializable("selectedItem", currentSelectedItem);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1001);
		} else {
			Intent intent = new Intent();
			intent.setClass(UserLeaveAuditList.this, UserLeaveInfo.class);
			intent.putExtra("applicationId", currentSelectedItem.id);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A review finished with RESULT_OK: the offline counters are updated through
		// OfflineMsgHelper and the list is fetched again, because the reviewed item's state has
		// changed.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

			OfflineMsgHelper.updateAttandenceModuleNum(UserLeaveAuditList.this,
					3, 1); // 个人相应的考勤相关数目更新
			OfflineMsgHelper.updateHomePageNum(UserLeaveAuditList.this, 6, 1);

			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					initData(1);
				}
			});
		}
		if (requestCode == 1143 && resultCode == Activity.RESULT_OK) {
			// If the picker returns no data, the previous year and month are kept, and the reload
			// still runs.
			if (data != null) {
				queryyear = data.getStringExtra("qyear");
				querymonth = data.getStringExtra("qmonth");
			}
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					initData(0);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog is not left attached to a destroyed window.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	// Created on the UI thread as a field initializer, so its messages run there. 0 shows the
	// spinner, 1 delivers a loaded list, and 2 reports a failure with the "info" string in a
	// toast.
	private Handler processHandler = new Handler() {
		public void handleMessage(Message message) {
			if (!Thread.currentThread().isInterrupted()) {
				Bundle data;
				switch (message.what) {
				case 0:
					pd.show();
					break;
				case 1:
					// obj is the loadedData list that initData built on the worker thread.
					mDataArrays = (ArrayList<LeaveApplicationItem>) message.obj;
					// Only when the server flagged a non-empty list is the adapter rebuilt.
					// Otherwise the hint view replaces the list and the old adapter stays attached
					// but hidden.
					if (IsEmpty == 1) {
						mAdapter = new ListLeaveApplicationViewAdapter(UserLeaveAuditList.this, mDataArrays);
						listApplication.setAdapter(mAdapter);
						listApplication.setCacheColorHint(0);

						listApplication.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Reads mDataArrays at tap time, so it always indexes the most
								// recently loaded list.
								currentSelectedItem = mDataArrays.get(position);
								viewApplicationDetails();
							}

						});

						// The counts request starts only after a successful list load, so it uses
						// the year and month that the server just echoed.
						MainActivity.cachedThreadPool.execute(new Runnable() {
							public void run() {
								initMyLeaveAuditTjInfo(0);
							}
						});

						ll_List.setVisibility(View.VISIBLE);
						ll_Hint.setVisibility(View.GONE);

					} else {
						MainActivity.cachedThreadPool.execute(new Runnable() {
							public void run() {
								initMyLeaveAuditTjInfo(0);
							}
						});
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);
					}
					pd.dismiss();

					// Runs after the data has been applied, on every successful load whether the
					// list is empty or not.
					OfflineMsgHelper.requestMyCurrentLocation(UserLeaveAuditList.this);
					break;
				case 2:
					// Failure path: the list and tiles stay as they were and only a toast is
					// shown.
					pd.dismiss();
					data = message.getData();
					Toast.makeText(UserLeaveAuditList.this,
							data.getString("info"), Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(message);
		}
	};

	// Runs on a pool thread. It builds a URL carrying the key, user id, year and month, posts a
	// one-field multipart body, reads the whole response as UTF-8 and parses it as JSON. Success
	// needs HTTP 200 and Result true; then processHandler gets message 1 with the items. Any
	// thrown exception or a false Result sends message 2 instead.
	private void initData(int sType) {
		// Shows the spinner from the worker thread by posting to the UI handler.
		processHandler.sendEmptyMessage(0);
		Boolean success = false;
		ArrayList<LeaveApplicationItem> loadedData = new ArrayList<LeaveApplicationItem>();
		try {
			URL url = new URL(
					ConfigHelper.getServerWebRoot(UserLeaveAuditList.this)
							+ getResources().getString(
									R.string.server_down_leave_audit_list_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey()
							+ "&uid=" + CurrentUser.getUserId() + "&qyear="
							+ queryyear + "&qmonth=" + querymonth);
			HttpURLConnection con = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				con = https;
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				con = (HttpURLConnection) url.openConnection();
			}

			// 超时设置
			con.setConnectTimeout(Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			// The timeout resources are read as seconds and scaled to milliseconds; a value of 30
			// becomes 30000 ms.
			con.setReadTimeout(Integer
					.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");

			// The body is a single form field, framed as "--+++++", a Content-Disposition header
			// for the key, a blank line, the value, then the closing "--+++++--" line.
			String boundary = "+++++";
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			String key = "downloadLeaveApplicationInfo";
			String value = "IWantToMyLeaveApplicationList";
			byte[] prefixBytes = ("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + key + "\";"
					+ "\r\n" + "\r\n" + value + "").getBytes("UTF-8");
			byte[] suffixBytes = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");
			con.connect();
			InputStream in = null;
			OutputStream out = null;
			try {
				out = con.getOutputStream();
				out.write(prefixBytes);
				out.write(suffixBytes);
				out.flush();
			} finally {
				// The output stream is closed before the response is read, which ends the request
				// body.
				DownloadHelper.safeClose(out);
			}
			// For error codes of 400 and above, the getInputStream call below throws, so those
			// responses land in the catch and are reported as failures.
			int responseCode = con.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Map<String, List<String>> headerFields = con.getHeaderFields();
			Log.d(TAG, "response headers: " + headerFields);
			String responseBody;
			try {
				in = con.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes.
				ByteArrayOutputStream out1 = new ByteArrayOutputStream(Math
						.max(1024, con.getContentLength()));
				byte[] buf = new byte[1024];
				int count;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = in.read(buf)) > 0) {
					out1.write(buf, 0, count);
				}
				responseBody = out1.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so a short body does not make substring
			// throw.
			Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody
					.length())));

			// A body that is not a JSON object throws here and takes the failure path.
			JSONObject jsonObject = new JSONObject(responseBody);
			if (responseCode == HttpURLConnection.HTTP_OK
					&& jsonObject.getBoolean("Result")) {
				// 操作成功并且服务器返回结果success
				queryyear = String.valueOf(jsonObject.getInt("qyear"));
				// The server's year and month replace the local ones. Later requests and the
				// header labels in listHandler case 2 use these values.
				querymonth = String.valueOf(jsonObject.getInt("qmonth"));
				loadedData.clear();
				// The list field is read only when this is 1; any other value yields a successful
				// load with no items.
				IsEmpty = jsonObject.getInt("IsEmpty");
				if (IsEmpty == 1) {
					String strlist = jsonObject
							.getString("MyLeaveApplicationList");
					// MyLeaveApplicationList is a JSON array encoded as a string, so it is parsed
					// a second time.
					JSONArray jsonArray = new JSONArray(strlist);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jobj = jsonArray.getJSONObject(i);
						LeaveApplicationItem item = new LeaveApplicationItem();
						item.id = jobj.getString("ID");
						item.applyUserId = jobj.getInt("USERID");
						item.applyUserName = jobj.getString("APPLYUSERNAME");
						item.applyGroupName = jobj.getString("APPLYGROUPNAME");
						// The two static formatters are shared by every pool thread, and
						// SimpleDateFormat keeps mutable state, hence the lock. An empty time
						// stays empty. A value like "yyyy-MM-dd HH:mm:ss" is cut to its date, and
						// a parse failure fails the whole load.
						synchronized (IN_DATE_FORMAT) {
							item.applySubmitTime = (jobj.getString(
									"APPLYSUBMITTIME").isEmpty() ? ""
									: DATE_FORMAT.format(IN_DATE_FORMAT
											.parse(jobj.getString("APPLYSUBMITTIME"))));
						}
						// Keeps the raw server string next to the date-only display form.
						item.applySubmiDate = jobj.getString("APPLYSUBMITTIME");

						item.leaveReasons = jobj.getString("LEAVEREASONS");
						item.leaveStartTime = jobj.getString("LEAVESTARTTIME");
						item.leaveEndTime = jobj.getString("LEAVEENDTIME");
						item.leaveStartTimeDay = jobj
								.getString("LEAVESTARTTIMEDAY");
						item.leaveEndTimeDay = jobj
								.getString("LEAVEENDTIMEDAY");
						item.leaveTime = jobj.getString("LEAVETIME");
						item.leaveState = jobj.getString("LEAVESTATE");
						item.leaveType = jobj.getString("LEAVETYPE"); 
						item.leaveStartTimeWeekDay = jobj.getString("LEAVESTARTTIMEWEEKDAY");
						item.leaveEndTimeWeekDay = jobj.getString("LEAVEENDTIMEWEEKDAY");
						item.approvalIDGroup = jobj.getString("APPROVALIDGROUP");
						// The "|" characters are stripped before the id string goes to the local
						// contacts lookup.
						item.approvalGroup = getUserName(item.approvalIDGroup.replace("|", ""));
						// Records the item's position in the full list; filtered copies keep this
						// value.
						item.mainIndex = i;

						loadedData.add(item);
					}

				}

				success = true;
			}
		} catch (Exception e) {
			// Any exception leaves success false, so the UI gets message 2.
			e.printStackTrace();
		}
		Message message = processHandler.obtainMessage();
		Bundle data;
		if (!success) {
			data = new Bundle();
			data.putString("info", "数据获取失败，请重试");
			message.what = 2;
			message.setData(data);
			message.sendToTarget();
		} else {
			message.what = 1;
			message.obj = loadedData;
			data = new Bundle();
			data.putInt("loadType", sType);
			message.setData(data);
			message.sendToTarget();
		}
	}

	// Also runs on the UI thread. 0 shows the spinner, 2 applies the three counts, 3 only
	// dismisses after a failed count request, and 4 filters mDataArrays by the tapped tile.
	private Handler listHandler = new Handler() {
		public void handleMessage(Message message) {
			if (!Thread.currentThread().isInterrupted()) {
				Bundle data;
				switch (message.what) {
				case 0:
					pd.show();
					break;
				case 2:
					// All three tiles are first reset to zero, the neutral colour and no selection
					// marker. Only counts above zero then get a colour and their number, so a tile
					// showing "0" ignores taps.
					listtj = (List<Integer>) message.obj;
					tv_Select1.setVisibility(android.view.View.GONE);
					tv_Select2.setVisibility(android.view.View.GONE);
					tv_Select3.setVisibility(android.view.View.GONE);
					ll_pending.setBackgroundColor(getResources()
							.getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_successPend.setBackgroundColor(getResources()
							.getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources()
							.getColor(R.color.a_oa_attendance_overvieww_number_color));
					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
					tv_qyear.setText(queryyear + "年");
					tv_qmonth.setText(querymonth + "月");

					// Index 0 is pending, 1 approved and 2 rejected, following the add order in
					// initMyLeaveAuditTjInfo.
					if (listtj.get(0) > 0) {
						ll_pending.setBackgroundColor(getResources().getColor(
								R.color.a_oa_pending));
						tv_pending.setText(listtj.get(0).toString());
					}

					if (listtj.get(1) > 0) {
						ll_successPend.setBackgroundColor(getResources()
								.getColor(R.color.a_oa_over));
						tv_successpend.setText(listtj.get(1).toString());
					}

					if (listtj.get(2) > 0) {
						ll_failurePned.setBackgroundColor(getResources()
								.getColor(R.color.a_oa_failurepend));
						tv_failurepend.setText(listtj.get(2).toString());
					}
					pd.dismiss();
					break;
				case 3:
					pd.dismiss();
					break;
				// 查询列表
				case 4:
					// SearchType 0, 1 or 2 comes from the pending, approved or rejected tile
					// handler.
					data = message.getData();
					int getSearchType = data.getInt("SearchType");

					String lstate = "";
					// Any other SearchType leaves lstate empty, so only items whose state is the
					// empty string would be kept.
					switch (getSearchType) {
					case 0:
						lstate = "审批中";
						break;
					case 1:
						lstate = "审批通过";
						break;
					case 2:
						lstate = "审批不通过";
						break;
					}

					// Matching items are copied field by field into new objects, so mDataArrays
					// itself is never changed by filtering.
					mDataArraysquery = new ArrayList<LeaveApplicationItem>();
					for (int i = 0; i < mDataArrays.size(); i++) {
						String pdstate = mDataArrays.get(i).leaveState;
						if (mDataArrays.get(i).leaveState.equals(lstate)) {
							LeaveApplicationItem item = new LeaveApplicationItem();
							item.id = mDataArrays.get(i).id;
							item.applyUserId = mDataArrays.get(i).applyUserId;
							item.applyUserName = mDataArrays.get(i).applyUserName;
							item.applyGroupName = mDataArrays.get(i).applyGroupName;
							item.applySubmitTime = mDataArrays.get(i).applySubmitTime;
							item.applySubmiDate= mDataArrays.get(i).applySubmiDate;

							item.leaveReasons = mDataArrays.get(i).leaveReasons;
							item.leaveStartTime = mDataArrays.get(i).leaveStartTime;
							item.leaveEndTime = mDataArrays.get(i).leaveEndTime;
							item.leaveStartTimeDay = mDataArrays.get(i).leaveStartTimeDay;
							item.leaveEndTimeDay = mDataArrays.get(i).leaveEndTimeDay;
							item.leaveTime = mDataArrays.get(i).leaveTime;
							item.leaveState = mDataArrays.get(i).leaveState;
							item.leaveType = mDataArrays.get(i).leaveType ;
							item.leaveStartTimeWeekDay = mDataArrays.get(i).leaveStartTimeWeekDay;
							item.leaveEndTimeWeekDay = mDataArrays.get(i).leaveEndTimeWeekDay;
							item.approvalIDGroup = mDataArrays.get(i).approvalIDGroup;
							item.approvalGroup = mDataArrays.get(i).approvalGroup;
							item.mainIndex = mDataArrays.get(i).mainIndex;
							mDataArraysquery.add(item);
						}
					}
					mAdapterquery = new ListLeaveApplicationViewAdapter(UserLeaveAuditList.this, mDataArraysquery);
					listApplication.setAdapter(mAdapterquery);
					listApplication.setCacheColorHint(0);

					// Replaces the full-list listener, so taps now index the filtered list until
					// the next load.
					listApplication.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int index, long id) {
							currentSelectedItem = mDataArraysquery.get(index);
							viewApplicationDetails();

						}
					});
					pd.dismiss();
					break;

				}
			}
			super.handleMessage(message);
		}
	};

	// Counterpart of initData for the tile counts. It uses the same connection setup and multipart
	// framing with a different handler path and field, and it sends Pending, SuccessPend and
	// FailurePend to listHandler as message 2. It shows the spinner through processHandler and
	// dismisses it through listHandler.
	private void initMyLeaveAuditTjInfo(int sType) {
		processHandler.sendEmptyMessage(0);
		Boolean success = false;
		List<Integer> counts = new ArrayList<Integer>();
		try {
			URL url = new URL(
					ConfigHelper.getServerWebRoot(UserLeaveAuditList.this)
							+ getResources().getString(
									R.string.server_leave_audit_main_info_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey()
							+ "&uid=" + CurrentUser.getUserId() + "&qyear="
							+ queryyear + "&qmonth=" + querymonth);
			HttpURLConnection con = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				con = https;
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				con = (HttpURLConnection) url.openConnection();
			}

			// 超时设置
			con.setConnectTimeout(Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			con.setReadTimeout(Integer
					.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");

			String boundary = "+++++";
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			String key = "getLeavelist";
			String value = "IWantToGetLeaveList";
			byte[] prefixBytes = ("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + key + "\";"
					+ "\r\n" + "\r\n" + value + "").getBytes("UTF-8");
			byte[] suffixBytes = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");
			con.connect();
			InputStream in = null;
			OutputStream out = null;
			try {
				out = con.getOutputStream();
				out.write(prefixBytes);
				out.write(suffixBytes);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			int responseCode = con.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Map<String, List<String>> headerFields = con.getHeaderFields();
			Log.d(TAG, "response headers: " + headerFields);
			String responseBody;
			try {
				in = con.getInputStream();
				ByteArrayOutputStream out1 = new ByteArrayOutputStream(Math
						.max(1024, con.getContentLength()));
				byte[] buf = new byte[1024];
				int count;
				while ((count = in.read(buf)) > 0) {
					out1.write(buf, 0, count);
				}
				responseBody = out1.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody
					.length())));

			JSONObject jsonObject = new JSONObject(responseBody);
			if (responseCode == HttpURLConnection.HTTP_OK
					&& jsonObject.getBoolean("Result")) {
				// 操作成功并且服务器返回结果success

				int Pending = jsonObject.getInt("Pending");
				int FailurePend = jsonObject.getInt("FailurePend");
				int SuccessPend = jsonObject.getInt("SuccessPend");

				// The order here is pending, approved, rejected, which differs from the order the
				// fields are read in just above.
				counts.add(Pending);
				counts.add(SuccessPend);
				counts.add(FailurePend);

				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On failure the tiles keep their previous values and the spinner is only dismissed.
		if (!success) {
			listHandler.sendEmptyMessage(3);
		} else {
			Message message = listHandler.obtainMessage();
			message.what = 2;
			message.obj = counts;
			Bundle data = new Bundle();
			data.putInt("sType", sType);
			message.setData(data);
			message.sendToTarget();
		}
	}

	// Ignored while the tile reads "0". Otherwise it marks this tile as selected and asks
	// listHandler to filter for the pending state.
	public void onPendingClick(View v) {
		String sNumber = tv_pending.getText().toString();
		if (!sNumber.equals("0")) {
			isClickQuery = 1;
			tv_Select1.setVisibility(android.view.View.VISIBLE);
			tv_Select2.setVisibility(android.view.View.GONE);
			tv_Select3.setVisibility(android.view.View.GONE);
			// Both messages go to the same looper in order, so the spinner shows before the filter
			// runs.
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 0);
					message.setData(data);
					message.sendToTarget();
				}
			});

		}
	}

	// Same flow as onPendingClick, filtering with SearchType 1 for the approved state.
	public void onSuccessPendClick(View v) {
		String sNumber = tv_successpend.getText().toString();
		if (!sNumber.equals("0")) {
			isClickQuery = 2;
			tv_Select1.setVisibility(android.view.View.GONE);
			tv_Select2.setVisibility(android.view.View.VISIBLE);
			tv_Select3.setVisibility(android.view.View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 1);
					message.setData(data);
					message.sendToTarget();
				}
			});
		}
	}

	// Same flow as onPendingClick, filtering with SearchType 2 for the rejected state.
	public void onFailurePnedClick(View v) {
		String sNumber = tv_failurepend.getText().toString();
		if (!sNumber.equals("0")) {
			isClickQuery = 3;
			tv_Select1.setVisibility(android.view.View.GONE);
			tv_Select2.setVisibility(android.view.View.GONE);
			tv_Select3.setVisibility(android.view.View.VISIBLE);

			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 2);
					message.setData(data);
					message.sendToTarget();
				}
			});

		}
	}
	
	/*
	 *  获取通讯录 userId 真实姓名
	 */	
	private String getUserName(String approvalGroupIds) {
		// Looks up the stripped id string in the local contacts database and joins the real names
		// with "、". Names A and B give "A、B、", and the last character is then cut to leave "A、B".
		// No matches give "".
		List<ColleagueInfo> cList = DBManager.getInstance(UserLeaveAuditList.this).queryColleagueByUserIds(approvalGroupIds);
		String approvalNames = "";
		for (ColleagueInfo c : cList) {
			approvalNames += c.realName + "、";
		}
		if (approvalNames.length() > 0) {
			approvalNames = approvalNames.substring(0, approvalNames.length() - 1);
		}
		return approvalNames;
	}
}
