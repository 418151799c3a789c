/*
 * Shows the current user's overtime applications for one year and month, fetched from the server,
 * with counts per approval state that also act as filters. onCreate takes the month from the
 * launching intent or the clock and runs initData on MainActivity's thread pool. initData posts to
 * processHandler, which fills the list and then starts initMyOverWorkAuditTjInfo, whose counts
 * reach listHandler. The three count tiles post a filter request to listHandler, which rebuilds
 * the list from mDataArrays. Returning from the audit screen or the month picker reloads
 * everything.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListOverWorkApplicationViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverWorkApplicationItem;
import net.pelvonia.android.overwork.AppOverWorkInfo;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background threads do the network work and write shared fields (mDataArrays, IsEmpty, queryyear,
 * querymonth); the two Handlers, created on the main thread, read them and touch views only after
 * the worker posts a message.
 */
public class UserOverWorkAuditList extends Activity {

	private static String TAG = UserOverWorkAuditList.class.getSimpleName();

	/**
	 * Full list from the last successful load; it is replaced as a whole, never edited in place,
	 * and is the source for every state filter.
	 */
	private ArrayList<OverWorkApplicationItem> mDataArrays;
	/**
	 * Filtered copy built by listHandler message 4; row taps index into it while its adapter is
	 * shown.
	 */
	private ArrayList<OverWorkApplicationItem> mDataArraysquery;
	private ListOverWorkApplicationViewAdapter mAdapter;
	private ListOverWorkApplicationViewAdapter mAdapterquery;
	private String applicationId = "";
	/**
	 * Set from the server's "IsEmpty" field; processHandler fills the list only when it equals 1
	 * and otherwise shows the hint panel.
	 */
	private int IsEmpty = 0;
	/**
	 * Year and month are kept as strings because they go straight into the query URL and the
	 * labels; initData overwrites them with the values the server echoes back.
	 */
	private String queryyear;
	private String querymonth;
	private TextView tv_qyear;
	private TextView tv_qmonth;
	private TextView tv_pending;
	private TextView tv_failurepend;
	private TextView tv_successpend;
	private LinearLayout ll_pending;
	private LinearLayout ll_successPend;
	private LinearLayout ll_failurePned;
	private LinearLayout ll_Hint;
	private LinearLayout ll_List;
	private TextView tv_HintDate;
	private LinearLayout ll_YearMonth;
	private ListView listApplication;
	/**
	 * Item chosen by the last row tap, read by viewApplicationDetails.
	 */
	private OverWorkApplicationItem currentSelectedItem;
	private TextView tv_Select1;
	private TextView tv_Select2;
	private TextView tv_Select3;
	/**
	 * Counts from the server in a fixed order: index 0 pending, 1 approved, 2 rejected, matching
	 * the three tiles.
	 */
	List<Integer> listtj = new ArrayList<Integer>();
	private int isClickQuery = 0;
	/**
	 * One spinner dialog is shared by both handlers; message 0 shows it and later messages dismiss
	 * it.
	 */
	protected ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overwork_audit_info_list);
		mDataArrays = new ArrayList<OverWorkApplicationItem>();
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
		listApplication = (ListView) findViewById(R.id.listApplication);
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载数据，请稍候...");
		pd.setCancelable(false);
		// Extras from a caller, or from DialogHistoryList, supply the month directly; a missing
		// bundle means the current month is used instead.
		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			queryyear = extra.getString("qyear");
			querymonth = extra.getString("qmonth");
			applicationId = extra.getString("applicationId");
		} else {
			// Time.month is zero-based, so January gives 0 and becomes "1" after the +1.
			Time t = new Time("Asia/Shanghai");
			t.setToNow(); // 取得系统时间。
			int year = t.year;
			int month = t.month + 1;
			queryyear = String.valueOf(year).toString();
			querymonth = String.valueOf(month).toString();
		}
		tv_qyear.setText(queryyear + "年");
		tv_qmonth.setText(querymonth + "月");
		// Views must be bound and listeners set before the worker starts, because its handler
		// messages update these views.
		initView();
		// Network calls cannot run on the main thread, so loading goes through the shared pool; 0
		// marks a first or month-change load.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initData(0);
			}
		});
	}

	/**
	 * Wires the back button and the year/month strip; the strip opens DialogHistoryList with
	 * request code 1143, which onActivityResult handles.
	 */
	private void initView() {
		ImageButton backButton = (ImageButton) this.findViewById(R.id.btn_back);
		backButton.setOnTouchListener(ToolHelper.TouchDark);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserOverWorkAuditList.this.finish();
			}
		});
		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserOverWorkAuditList.this, DialogHistoryList.class);
				intent.putExtra("stype", "6");
				intent.putExtra("qyear", queryyear);
				startActivityForResult(intent, 1143);
			}
		});
	}

	/**
	 * The approval state string picks the screen: items still under review open the audit screen
	 * with request code 1001 so a decision can trigger a reload, and all others open
	 * AppOverWorkInfo by pairId without waiting for a result.
	 */
	private void viewApplicationDetails() {
		// 审批中可审批，历史记录只查看
		if (currentSelectedItem.approveState.equals("审批中")) {
			Intent intent = new Intent(this, UserOverWorkAudit.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("selectedItem", currentSelectedItem);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1001);
		} else {
			Intent intent = new Intent();
			intent.setClass(UserOverWorkAuditList.this, AppOverWorkInfo.class);
			intent.putExtra("pairid", currentSelectedItem.pairId);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After an audit finishes, the badge counters kept by OfflineMsgHelper are updated and the
		// list is reloaded with load type 1.
		if (requestCode == 1001 && resultCode == this.RESULT_OK) {
			OfflineMsgHelper.updateAttandenceModuleNum(UserOverWorkAuditList.this, 1, 1);
			OfflineMsgHelper.updateHomePageNum(UserOverWorkAuditList.this, 6, 1);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initData(1);
				}
			});
		}
		if (requestCode == 1143 && resultCode == this.RESULT_OK) {
			// If the picker returns no data, the previous year and month are kept and the same
			// month is reloaded.
			if (data != null) {
				queryyear = data.getStringExtra("qyear");
				querymonth = data.getStringExtra("qmonth");
			}
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initData(0);
				}
			});
		}
	}

	/**
	 * Runs on a pool thread. It posts message 0 to show the spinner, POSTs a fixed form field to
	 * the list endpoint with key, user id, year and month in the query string, and parses the JSON
	 * reply into items. It posts message 1 on success or message 2 with an error text on any
	 * failure. type is forwarded in the bundle as "loadType".
	 */
	private void initData(int type) {
		processHandler.sendEmptyMessage(0);
		Boolean flag = false;
		try {
			OutputStream outputStream = null;
			URL url = new URL(ConfigHelper.getServerWebRoot(UserOverWorkAuditList.this) + getResources().getString(R.string.server_down_over_work_audit_list_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth=" + querymonth);
			HttpURLConnection conn = null;
			// Uses HTTPS when the app config asks for it; when the server_real_https resource is
			// false, ToolHelper's host-trust setup and hostname verifier replace the defaults for
			// this connection.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The timeout resources are in seconds; for example "30" becomes 30000 ms.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			// Output must be enabled before getOutputStream, or the body below cannot be written.
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			final String boundary = "+++++";
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			String fieldName = "downloadOverWorkApplicationInfo";
			String fieldValue = "IWantToMyOverWorkApplicationList";

			final String lineEnd = "\r\n";
			final String twoHyphens = "--";

			// The body is one multipart part followed by the closing boundary, giving "--+++++",
			// the header line, a blank line, the value, then "\r\n--+++++--\r\n".
			byte[] buffer = (twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + fieldName + "\";" + lineEnd + lineEnd + fieldValue).getBytes("UTF-8");
			byte[] end = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes("UTF-8");

			conn.connect();

			try {
				outputStream = conn.getOutputStream();

				outputStream.write(buffer);
				outputStream.write(end);

				outputStream.flush();

			} finally {
				// Closing the stream in finally finishes the request body even if a write throws.
				DownloadHelper.safeClose(outputStream);
			}

			final int res = conn.getResponseCode();
			Log.d(TAG, "response code: " + res);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response = null;
			InputStream inputStream = null;
			try {
				// For 4xx or 5xx responses HttpURLConnection throws here, so those end in the
				// catch block and become message 2.
				inputStream = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes and grows as needed.
				ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

				byte[] temporaryBuffer = new byte[1024];
				int count;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = inputStream.read(temporaryBuffer)) > 0) {
					output.write(temporaryBuffer, 0, count);
				}
				response = output.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters so long replies stay readable in logcat.
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			JSONObject json = new JSONObject(response);
			// Both the HTTP status and the JSON "Result" flag must pass; otherwise flag stays
			// false and the user sees the retry toast.
			if (res == 200 && json.getBoolean("Result")) {
				queryyear = String.valueOf(json.getInt("qyear"));
				querymonth = String.valueOf(json.getInt("qmonth"));
				ArrayList<OverWorkApplicationItem> items = new ArrayList<OverWorkApplicationItem>();
				IsEmpty = json.getInt("IsEmpty");
				// When IsEmpty is not 1, items stays empty and still replaces mDataArrays, so an
				// earlier month's rows are not kept.
				if (IsEmpty == 1) {
					JSONArray myApplicationNodes = new JSONArray(json.getString("MyApplicationList"));
					for (int i = 0; i < myApplicationNodes.length(); i++) {
						JSONObject applicationJsonObject = myApplicationNodes.getJSONObject(i);
						OverWorkApplicationItem item = new OverWorkApplicationItem();
						item.id = applicationJsonObject.getString("ID");
						item.applyUserId = applicationJsonObject.getInt("USERID");
						item.applyUserName = applicationJsonObject.getString("APPLYUSERREALNAME");
						item.signInPlace = applicationJsonObject.getString("SIGNINPLACE");
						item.signInDate = applicationJsonObject.getString("SIGNINDATE");
						// For rows whose SIGNINSTATE is "外派", the sign-out place column shows
						// REMARK instead of SIGNOUTPLACE.
						if (!applicationJsonObject.getString("SIGNINSTATE").equals("外派")) {
							item.signOutPlace = applicationJsonObject.getString("SIGNOUTPLACE");
						} else {
							item.signOutPlace = applicationJsonObject.getString("REMARK");
						}
						item.signOutDate = applicationJsonObject.getString("SIGNOUTDATE");
						item.overWorkTime = applicationJsonObject.getString("OVERWORKTIME");
						item.applyExplain = applicationJsonObject.getString("APPLYEXPLAIN");
						item.pairId = applicationJsonObject.getString("PAIRID");
						item.approveState = applicationJsonObject.getString("APPROVESTATE");
						// An empty REMARK is shown as "无", so the adapter never receives an empty
						// remark.
						item.Remark = applicationJsonObject.getString("REMARK").isEmpty() ? "无" : applicationJsonObject.getString("REMARK");
						// mainIndex records the row's position in the full list and is carried
						// into filtered copies.
						item.mainIndex = i;
						items.add(item);
					}
				}
				// Assigned before the success message is posted, so processHandler always sees the
				// new list.
				mDataArrays = items;
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = processHandler.obtainMessage();
		if (!flag) {
			Bundle bundle = new Bundle();
			bundle.putString("info", "数据获取失败，请重试");
			msg.what = 2;
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		} else {
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putInt("loadType", type);
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}
	}

	/**
	 * Runs on a pool thread after a list load. It sends the same request to the count endpoint and
	 * collects Pending, SuccessPend and FailurePend in that order. On success it posts message 2
	 * to listHandler with the list in msg.obj; on failure it posts message 3, which only dismisses
	 * the spinner.
	 */
	private void initMyOverWorkAuditTjInfo(final int type) {
		Boolean flag = false;
		List<Integer> counts = new ArrayList<Integer>();
		try {
			OutputStream outputStream = null;
			URL url = new URL(ConfigHelper.getServerWebRoot(UserOverWorkAuditList.this) + getResources().getString(R.string.server_down_over_work_audit_list_count_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth=" + querymonth);
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			final String boundary = "+++++";
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			String fieldName = "downloadOverWorkApplicationInfo";
			String fieldValue = "IWantToMyOverWorkApplicationList";

			final String lineEnd = "\r\n";
			final String twoHyphens = "--";

			byte[] buffer = (twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + fieldName + "\";" + lineEnd + lineEnd + fieldValue).getBytes("UTF-8");
			byte[] end = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes("UTF-8");

			conn.connect();

			try {
				outputStream = conn.getOutputStream();

				outputStream.write(buffer);
				outputStream.write(end);

				outputStream.flush();

			} finally {
				DownloadHelper.safeClose(outputStream);
			}

			final int res = conn.getResponseCode();
			Log.d(TAG, "response code: " + res);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response = null;
			InputStream inputStream = null;
			try {
				inputStream = conn.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

				byte[] temporaryBuffer = new byte[1024];
				int count;
				while ((count = inputStream.read(temporaryBuffer)) > 0) {
					output.write(temporaryBuffer, 0, count);
				}
				response = output.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			JSONObject json = new JSONObject(response);
			if (res == 200 && json.getBoolean("Result")) {
				int pending = json.getInt("Pending");
				int failurePend = json.getInt("FailurePend");
				int successPend = json.getInt("SuccessPend");
				// The add order (pending, approved, rejected) is the order listHandler reads by
				// index, not the order the JSON fields are read.
				counts.add(pending);
				counts.add(successPend);
				counts.add(failurePend);
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!flag) {
			listHandler.sendEmptyMessage(3);
			return;
		} else {
			Message msg = listHandler.obtainMessage();
			msg.what = 2;
			msg.obj = counts;
			Bundle bundle = new Bundle();
			bundle.putInt("sType", type);
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}
	}

	/**
	 * Runs on the main thread: 0 shows the spinner, 1 shows the loaded list or the hint panel, and
	 * 2 dismisses the spinner and shows the error text.
	 */
	private Handler processHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					if (IsEmpty == 1) {
						// The click listener indexes mDataArrays by row position, which matches
						// because this adapter shows that same list.
						mAdapter = new ListOverWorkApplicationViewAdapter(UserOverWorkAuditList.this, mDataArrays);
						listApplication.setAdapter(mAdapter);
						listApplication.setCacheColorHint(0);
						listApplication.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								currentSelectedItem = mDataArrays.get(arg2);
								viewApplicationDetails();
							}
						});
						// Counts are fetched in both branches, so the tiles and the year/month
						// labels refresh even for an empty month.
						MainActivity.cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								initMyOverWorkAuditTjInfo(0);
							}
						});
						ll_List.setVisibility(View.VISIBLE);
						ll_Hint.setVisibility(View.GONE);
					} else {
						MainActivity.cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								initMyOverWorkAuditTjInfo(0);
							}
						});
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);
					}
					// The spinner is dismissed here, before the count request returns; listHandler
					// message 2 does not dismiss it.
					pd.dismiss();
					OfflineMsgHelper.requestMyCurrentLocation(UserOverWorkAuditList.this);
					break;
				case 2:
					pd.dismiss();
					Bundle data = msg.getData();
					String msgData = data.getString("info");
					Toast.makeText(UserOverWorkAuditList.this, msgData, Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the main thread: 2 redraws the count tiles, 3 ends a failed count load, and 4
	 * filters the list by approval state; 0 shows the spinner before a filter.
	 */
	private Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 2:
					listtj = (List<Integer>) msg.obj;
					// Every tile is reset to zero and the neutral colour first, so a tile whose
					// count dropped to 0 does not keep an old number or highlight.
					tv_Select1.setVisibility(View.GONE);
					tv_Select2.setVisibility(View.GONE);
					tv_Select3.setVisibility(View.GONE);
					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
					// The labels use the year and month echoed by the server in initData, which
					// may differ from those requested.
					tv_qyear.setText(queryyear + "年");
					tv_qmonth.setText(querymonth + "月");
					if (listtj.get(0) > 0) {
						ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
						tv_pending.setText(listtj.get(0).toString());
					}
					if (listtj.get(1) > 0) {
						ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
						tv_successpend.setText(listtj.get(1).toString());
					}
					if (listtj.get(2) > 0) {
						ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
						tv_failurepend.setText(listtj.get(2).toString());
					}
					break;
				case 3:
					pd.dismiss();
					break;
				case 4:
					// SearchType 0, 1 and 2 map to the pending, approved and rejected state
					// strings; any other value leaves strtype empty and keeps only items whose
					// state is an empty string.
					int searchType = msg.getData().getInt("SearchType");
					String strtype = "";
					switch (searchType) {
					case 0:
						strtype = "审批中";
						break;
					case 1:
						strtype = "审批通过";
						break;
					case 2:
						strtype = "审批不通过";
						break;
					}
					mDataArraysquery = new ArrayList<OverWorkApplicationItem>();
					for (int i = 0; i < mDataArrays.size(); i++) {
						String judge = mDataArrays.get(i).approveState;
						if (judge.equals(strtype)) {
							// Each match is copied field by field into a new item instead of
							// sharing the object held in mDataArrays.
							OverWorkApplicationItem item = new OverWorkApplicationItem();
							item.id = mDataArrays.get(i).id;
							item.applyUserId = mDataArrays.get(i).applyUserId;
							item.applyUserName = mDataArrays.get(i).applyUserName;
							item.approveState = judge;
							item.signInDate = mDataArrays.get(i).signInDate;
							item.overWorkTime = mDataArrays.get(i).overWorkTime;
							item.applyExplain = mDataArrays.get(i).applyExplain;
							item.pairId = mDataArrays.get(i).pairId;
							item.signInDate = mDataArrays.get(i).signInDate;
							item.signInPlace = mDataArrays.get(i).signInPlace;
							item.signOutDate = mDataArrays.get(i).signOutDate;
							item.signOutPlace = mDataArrays.get(i).signOutPlace;
							item.mainIndex = mDataArrays.get(i).mainIndex;
							item.Remark = mDataArrays.get(i).Remark;
							mDataArraysquery.add(item);
						}
					}
					mAdapterquery = new ListOverWorkApplicationViewAdapter(UserOverWorkAuditList.this, mDataArraysquery);
					listApplication.setAdapter(mAdapterquery);
					listApplication.setCacheColorHint(0);
					// The listener is replaced so that row positions index the filtered list, not
					// the full one.
					listApplication.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							currentSelectedItem = mDataArraysquery.get(arg2);
							viewApplicationDetails();
						}
					});
					// Closes the spinner shown by the message 0 that the tile handler sent just
					// before this one.
					pd.dismiss();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Bound from the layout. A tile showing "0" ignores taps, so a filter only runs when there is
	 * something to show. It marks the pending tile and asks listHandler to filter with SearchType
	 * 0.
	 */
	public void onPendingClick(View view) {
		if (!tv_pending.getText().toString().equals("0")) {
			isClickQuery = 1;
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// Both messages come from this thread to the same handler, so the spinner is
					// shown before the filter runs.
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle bundle = new Bundle();
					bundle.putInt("SearchType", 0);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * Same as onPendingClick for the approved tile, using SearchType 1 and the second marker.
	 */
	public void onSuccessPendClick(View view) {
		if (!tv_successpend.getText().toString().equals("0")) {
			isClickQuery = 2;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.VISIBLE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle bundle = new Bundle();
					bundle.putInt("SearchType", 1);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * Same as onPendingClick for the rejected tile, using SearchType 2 and the third marker.
	 */
	public void onFailurePnedClick(View view) {
		if (!tv_failurepend.getText().toString().equals("0")) {
			isClickQuery = 3;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.VISIBLE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle bundle = new Bundle();
					bundle.putInt("SearchType", 2);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
		}
	}
}
