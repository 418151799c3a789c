/*
 * Lists the business trips for one day. onCreate reads nowWeekDay and nowDate from the launching
 * intent, shows a blocking spinner and runs initAttendanceListO on MainActivity.cachedThreadPool.
 * The worker POSTs a multipart request with the day as qdate, turns each JSON entry into a row map
 * and resolves approver ids to names through DBManager. It then signals
 * searchAttendanceListHandler, which on the main thread either fills the date labels and binds the
 * rows to AttendanceBusinessTripListAdpter or shows a failure toast.
 */
package net.pelvonia.android.attendance.overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendanceBusinessTripListAdpter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceBusinessTripList extends Activity {

	private static final String TAG = "AttendanceBusinessTrip";

	/**
	 * Set once from the intent extras and shown unchanged. nowDate may contain 年/月/日 markers,
	 * which initAttendanceListO strips for the query.
	 */
	private String nowWeekDay = "", nowDate = "";
	private TextView tv_nowWeekDay, tv_nowDate;
	/**
	 * Replaced only after a fully parsed successful reply; the handler's success case hands it to
	 * the adapter.
	 */
	private List<Map<String, Object>> listInfoMap;
	private ListView listInfo;

	private ProgressDialog pdg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_attendance_businesstrip_list);

		listInfo = (ListView) this
				.findViewById(R.id.app_attendance_businesstrip_list_item);

		tv_nowWeekDay = (TextView) this.findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView) this.findViewById(R.id.tv_nowDate);

		pdg = new ProgressDialog(AttendanceBusinessTripList.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();

		// Requires the launching intent to carry extras, as AppAttendanceOverView's
		// chooseBusinessTripClick provides.
		Bundle extras = getIntent().getExtras();
		nowWeekDay = extras.getString("nowWeekDay");
		nowDate = extras.getString("nowDate");

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The request must run off the main thread; results come back through the handler.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				initAttendanceListO();
			}
		};

		MainActivity.cachedThreadPool.execute(runnable);
	}

	private Handler searchAttendanceListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Case 0 has no break, so after re-showing the spinner it falls into the case 1
				// refresh.
				case 0:
					pdg.show();
					// 继续刷新界面
				case 1:
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					// A new adapter is set on each success, so the list shows only the latest
					// rows.
					listInfo.setAdapter(new AttendanceBusinessTripListAdpter(AttendanceBusinessTripList.this, listInfoMap));
					pdg.dismiss();
					break;
				case 2:
					pdg.dismiss();
					Toast.makeText(AttendanceBusinessTripList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Runs on a worker thread. Turns nowDate into the hyphen form used as qdate (年 and 月 become
	 * "-", 日 is dropped) and requests the list with only the access key and qdate. The outcome is
	 * reported through exactly one handler message.
	 */
	@SuppressLint("DefaultLocale")
	private void initAttendanceListO() {
		Boolean getResult = false;
		try {
			String qdate = nowDate.replace("年", "-").replace("月", "-")
					.replace("日", "");
			
			URL url = new URL(ConfigHelper
					.getServerWebRoot(AttendanceBusinessTripList.this)
					+ getResources()
							.getString(
									R.string.server_attendance_businesstrip_list_handler) + "?key="
							+ ConfigHelper
									.getAppClientAccessServerKey()
							+ "&qdate=" + qdate);
			HttpURLConnection conn = null;

			// As on the overview screen, a server_real_https value other than "true" adds
			// ToolHelper.trustAllHosts and the DO_NOT_VERIFY verifier.
			if (ConfigHelper.getUseHttps(AttendanceBusinessTripList.this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY); // 不进行主机名确认
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// The seconds from resources are scaled to milliseconds, e.g. 30 becomes 30000.
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The "+++++" boundary must match the delimiter lines in the body built below.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

			StringBuilder builder = new StringBuilder();
			builder.append("--");
			builder.append("+++++");
			builder.append("\r\n");
			builder.append("Content-Disposition: form-data; name=\"");
			builder.append("getAttandenceBusinessTripList");
			builder.append("\";");
			builder.append("\r\n");
			builder.append("\r\n");
			builder.append("IWantToGetAttandenceBusinessTripList");

			byte[] first = builder.toString().getBytes("UTF-8");
			byte[] last = "\r\n--+++++--\r\n".getBytes("UTF-8");

			conn.connect();
			OutputStream out = null;
			InputStream in = null;
			JSONObject clientInfo = null;
			try {
				out = conn.getOutputStream();
				out.write(first);
				out.write(last);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			final int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String respStr = null;
			try {
				in = conn.getInputStream();
				// getContentLength is -1 when unknown, so the buffer then starts at 1024.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.max(1024,
						conn.getContentLength()));
				byte[] b = new byte[1024];
				int c;
				while ((c = in.read(b)) > 0) {
					bout.write(b, 0, c);
				}
				respStr = bout.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG,
					respStr.substring(0,
							Math.min(256, respStr.length())));

			clientInfo = new JSONObject(respStr);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Rows are collected in a local list and published only after every entry parses. A
			// JSONException on any entry skips the assignment and leads to the failure message, so
			// the previous list stays.
			if (code == 200 && clientInfo.getBoolean("Result")) {
				// Read with getString and parsed again, which accepts either a nested array or a
				// string containing one.
				JSONArray attandenceList = new JSONArray(
						clientInfo.getString("AttendanceBusinessTripList"));
				for (int m = 0; m < attandenceList.length(); m++) {
					JSONObject item = attandenceList.getJSONObject(m);
					Map<String, Object> itemmap = new HashMap<String, Object>();
					itemmap.put("tv_userName", item.getString("tv_userName"));
					itemmap.put("tv_sumDay", item.getString("tv_sumDay"));
					itemmap.put("tv_userGroup", item.getString("tv_userGroup"));
					itemmap.put("tv_reasons", item.getString("tv_reasons"));
					itemmap.put("tv_address", item.getString("tv_address"));
					itemmap.put("tv_applyState", item.getString("tv_applyState"));
					// Each approver field follows the same rule: an empty string shows 无,
					// otherwise every "|" is removed and the remaining id text is resolved to
					// names by getUserName.
					String approvalIDGroup = item.getString("approvalIDGroup");
					if (approvalIDGroup.equals("")) {
						itemmap.put("tv_approvalGroupName", "无");
					} else {
						approvalIDGroup = approvalIDGroup.replace("|", "");

						itemmap.put("tv_approvalGroupName",
								getUserName(approvalIDGroup));
					}

					String approvalID = item.getString("approvalID");
					if (approvalID.equals("")) {
						itemmap.put("tv_approvalName", "无");
					} else {
						approvalID = approvalID.replace("|", "");
						itemmap.put("tv_approvalName", getUserName(approvalID));
					}

					itemmap.put("tv_BusinessTripTime",
							item.getString("tv_BusinessTripTime"));
					itemmap.put("btid", item.getString("id"));
					itemmap.put("userid", item.getString("userid"));

					String approvalIDPass = item.getString("approvalIDPass");
					if (approvalIDPass.equals("")) {
						itemmap.put("tv_approvalNamePass", "无");
					} else {
						approvalIDPass = approvalIDPass.replace("|", "");
						itemmap.put("tv_approvalNamePass",
								getUserName(approvalIDPass));
					}

					String approvalIDNoPass = item.getString("approvalIDNoPass");
					if (approvalIDNoPass.equals("")) {
						itemmap.put("tv_approvalNamNoPass", "无");
					} else {
						approvalIDNoPass = approvalIDNoPass.replace("|", "");
						itemmap.put("tv_approvalNamNoPass",
								getUserName(approvalIDNoPass));
					}

					// Kept as an int, unlike the other row values, which are strings.
					itemmap.put("ISOVER", item.getInt("ISOVER"));
					list.add(itemmap);
				}
				listInfoMap = list;
				getResult = true;
			} else {
				getResult = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (getResult) {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		} else {
			searchAttendanceListHandler.sendEmptyMessage(2); // 加载失败
		}
	}

	/**
	 * Queries colleagues for the id text on the calling thread, here the worker, and joins their
	 * real names with 、.
	 */
	private String getUserName(String uids) {
		DBManager dbManager = DBManager
				.getInstance(AttendanceBusinessTripList.this);

		List<ColleagueInfo> currentColleagueList = dbManager
				.queryColleagueByUserIds(uids);

		String usernames = "";
		for (ColleagueInfo colleagueItem : currentColleagueList) {
			usernames += colleagueItem.realName + "、";
		}

		// 未查到同事时直接返回空串
		if (usernames.isEmpty()) {
			return usernames;
		}
		// Drops the trailing separator, e.g. names A and B build "A、B、" and return "A、B".
		return usernames.substring(0, usernames.length() - 1);
	}

}
