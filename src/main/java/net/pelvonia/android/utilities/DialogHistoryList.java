/*
 * Shows the current user's yearly attendance summaries fetched from the server and returns the
 * month the user picks. onCreate reads "stype" and "qyear" from the launching intent, shows a
 * non-cancelable spinner and hands initMyAttendanceHistoryList to a shared thread pool. That
 * worker sends a multipart POST, parses the JSON reply into listHistory, and signals listHandler
 * with what=1 on success or 2 on failure. The handler, on the main thread, either binds the
 * adapter or shows a toast, and dismisses the spinner. Picking a row finishes with RESULT_OK and
 * "qyear"/"qmonth" extras; back or an outside touch finishes cancelled.
 */
package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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

import net.pelvonia.android.adapters.DialogHistoryListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 说明：考勤日志统计
 *
 */
public class DialogHistoryList extends Activity {
	private static final String TAG = "DialogHistoryList";
	private ListView lsStatistical = null;
	private String sType;
	private String qyear;
	private TextView tv_qyear;
	private ProgressDialog pdg;
	/**
	 * Written on the worker thread and read on the main thread; it is assigned before the what=1
	 * message is sent, so the handler sees the filled list.
	 */
	private List<Map<String, Object>> listHistory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_dialog_history_list);
		
		lsStatistical = (ListView) this.findViewById(R.id.app_dialog_history_list_item);
		tv_qyear = (TextView) this.findViewById(R.id.tv_qyear);
		
		Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // getExtras returns null when the activity is started without extras, and this line would
        // then throw. Both values go unencoded into the request query string.
        sType = bundle.getString("stype");
        qyear = bundle.getString("qyear");
		
        this.pdg = new ProgressDialog(this);
		this.pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.pdg.setMessage("正在加载考勤数据，请稍候...");
		this.pdg.setCancelable(false);
		// Because the dialog cannot be cancelled, it stays up until the handler dismisses it on
		// message 1 or 2, or the back button closes the activity.
		this.pdg.show();

		ImageButton btnback = (ImageButton) findViewById(R.id.btn_back);
		btnback.setOnTouchListener(ToolHelper.TouchDark);
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Runnable searchAttendanceListRest = new Runnable() {
		    public void run() {
		    	initMyAttendanceHistoryList();
		    }
		};
		// The request runs on the pool because network access on the main thread throws
		// NetworkOnMainThreadException.
		MainActivity.cachedThreadPool.execute(searchAttendanceListRest);
	}
	
	/**
	 * 通过服务器获取当前用户的考勤历史列表
	 */
	private void initMyAttendanceHistoryList() {
		boolean isSuccess = false;
		HttpURLConnection conn = null;
		try {
			String url = ConfigHelper.getServerWebRoot(this)
				+ getResources().getString(R.string.server_get_history_list_handler)
				+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
				+ "&uid=" + CurrentUser.getUserId()
				+ "&qyear=" + qyear
				+ "&stype=" + sType;
			URL uploadUrl = new URL(url);
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) uploadUrl.openConnection();
				conn = httpsConn;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			} else {
				HttpURLConnection httpConn = (HttpURLConnection) uploadUrl.openConnection();
				conn = httpConn;
			}
			// design the conn object
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			// Both timeouts are kept in seconds in string resources and converted to milliseconds
			// here. A non-numeric value throws and ends in the failure message.
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The boundary declared here must match the "--+++++" delimiters written in the body
			// below.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");
			// The body carries one fixed form field; the actual query parameters travel in the URL
			// built above.
			byte[] contentBefore = ("--" + "+++++" + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + "getattendancelist" + "\";"
					+ "\r\n" + "\r\n"
					+ "IWantToGetAttendanceList")
					.getBytes("UTF-8");
			byte[] contentAfter = ("\r\n" + "--" + "+++++" + "--\r\n").getBytes("UTF-8");
			// write data to the http body
			conn.connect();
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(contentBefore);
				out.write(contentAfter);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			// read data from the http body
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String result = null;
			InputStream in = null;
			try {
				in = conn.getInputStream();

				int BUFFER_SIZE = 1024;
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes at least and grows as needed.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(BUFFER_SIZE, conn.getContentLength()));

				byte[] byteBuffer = new byte[BUFFER_SIZE];
				byte[] byteData = null;
				int nReadSize = 0;
				// Reading stops at end of stream. For an error status, getInputStream throws
				// before this point, so the reply is never parsed and the catch below handles it.
				while ((nReadSize = in.read(byteBuffer)) > 0) {
					// write data to baos
					baos.write(byteBuffer, 0, nReadSize);
				}
				byteData = baos.toByteArray();
				result = new String(byteData, "UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, result.substring(0, Math.min(256, result.length())));
			JSONObject jsonObj2 = new JSONObject(result);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Both an HTTP 200 and a true "Result" are required; otherwise isSuccess stays false
			// and listHistory keeps its previous value.
			if (responseCode == 200 && jsonObj2.getBoolean("Result")) {
				// Reading HistoryList with getString and parsing it again accepts either a nested
				// JSON array or a JSON-encoded string.
				JSONArray jsonary = new JSONArray(jsonObj2.getString("HistoryList"));
				for (int i = 0; i < jsonary.length(); i++) {
					JSONObject json1 = jsonary.getJSONObject(i);
					Map<String, Object> map1 = new HashMap<String, Object>();				
					map1.put("tv_monthAttendance", json1.getString("tv_monthAttendance"));
					map1.put("tv_auditCount", json1.getString("tv_auditCount"));
					// These keys are what the adapter and the click listener read; caseType must
					// be numeric, or getInt throws and the whole load counts as failed.
					map1.put("caseType", json1.getInt("caseType"));
					list.add(map1);
				}
				this.listHistory = list;
				isSuccess = true;
			}
		} catch (Exception e) {
			// error occurred
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Exceptions are caught above, so a failed request still reaches the handler as what=2 and
		// the spinner is dismissed.
		if (!isSuccess)
			listHandler.sendEmptyMessage(2);
		else {
			Message msg = listHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
		return;
	}
	/**
	 * The field is initialised while the activity is built on the main thread, so handleMessage
	 * runs there and may touch views.
	 */
	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			switch (msg.what) {
			case 0: {
				pdg.show();
			}
			case 1: {
				tv_qyear.setText(qyear + "年");
				lsStatistical.setAdapter(new DialogHistoryListAdpter(DialogHistoryList.this, listHistory));

				lsStatistical.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {						
						// 获取选项的值
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
						//获取月份
						String qmonth = String.valueOf(map.get("tv_monthAttendance").toString()).substring(0, 2).replace("月", "");
						
						// qmonth keeps the first two characters of the label and drops "月". For
						// example, "03月…" gives "03", and "3月…" gives "3月" and then "3".
						Intent intent = new Intent();
						intent.putExtra("qyear", qyear);
						intent.putExtra("qmonth", qmonth);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				pdg.dismiss();
			}
				break;
			// Failure leaves the list unbound and the activity open, so the user can only go back.
			case 2:
				pdg.dismiss();
				Toast.makeText(DialogHistoryList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch not consumed by a child view closes the dialog-style activity. No result is
		// set, so the caller receives RESULT_CANCELED.
		finish();

		return true;
	}
}
