/*
 * Shows one month of late, early-leave or absence records for the current user. onCreate reads the
 * year, month, record type and total from the launching intent and shows a spinner. When the type
 * is positive, it fetches the records on the shared thread pool. The worker builds the request,
 * posts a fixed one-field multipart body, parses the JSON reply into row maps and stores them in
 * listStatistical. It then sends message 1 or 2 to searchAttendanceListHandler, which runs on the
 * main thread, fills the header texts and list, and closes the spinner.
 */
package net.pelvonia.android.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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

import net.pelvonia.android.adapters.AttendanceStatisticalListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考勤统计明细列表
 */
public class AppAttendanceLateList extends Activity{
	private static final String TAG="AppAttendanceLateList";
	private ListView lsStatistical;
	//考勤类型 1、迟到 2、早退  3、缺勤
	private int stype;
	private ProgressDialog pdg;
	private String signinyear;
	private String signinmonth;
	private TextView tv_qyear;
	private TextView tv_qmonth;
	private TextView tv_statetittle;
	private String scount;
	private TextView tv_sumcount;
	private String sname;
	private TextView tv_sname;
	/**
	 * Written by the worker thread before it sends message 1, then read by the handler to build
	 * the adapter; it stays null when loading fails.
	 */
	private List<Map<String, Object>> listStatistical;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_attendance_late_list);
		lsStatistical=(ListView)findViewById(R.id.app_attendance_late_list_item);
		tv_qyear=(TextView)findViewById(R.id.tv_qyear);
		tv_qmonth=(TextView)findViewById(R.id.tv_qmonth);
		tv_statetittle=(TextView)findViewById(R.id.tv_statetittle);
		tv_sumcount=(TextView)findViewById(R.id.tv_sumcount);
		tv_sname=(TextView)findViewById(R.id.tv_sname);
		//默认设置
		tv_sumcount.setText(Html.fromHtml("<b><big>0<b><big>"));
		//获取参数
		Bundle bundle = this.getIntent().getExtras();
		stype=bundle.getInt("statisticaltype");
		signinyear=bundle.getString("qyear");
		signinmonth=bundle.getString("qmonth");
		scount=bundle.getString("scount");
		//加载提示框
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细考勤数据，请稍候...");
		// The spinner cannot be cancelled, so it closes only when the handler gets message 1 or 2.
		pdg.setCancelable(false);
		pdg.show();
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		//实现按钮的触屏反馈
				btnBack.setOnTouchListener(ToolHelper.TouchDark);
		   btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Network work runs off the main thread, as Android requires; a zero or negative type
		// starts no request.
		if(stype > 0){
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initMyAttendancelateList();
				}
			});
		}
	}
	//获取用户当月所有考勤
		private void initMyAttendancelateList(){
			List<Map<String, Object>> l = null;
			Boolean success = true;
			try {
				// All filters travel in the query string; the POST body below carries only a fixed
				// marker field.
				String urlString = ConfigHelper.getServerWebRoot(this)
						+ getResources().getString(
								R.string.server_attendance_statistical_list_handler)
						+ "?"
						+ "key="
						+ ConfigHelper.getAppClientAccessServerKey()
						+ "&uid="+CurrentUser.getUserId()+"&qyear="+signinyear+"&qmonth="+signinmonth+"&statisticaltype="+stype
						 +"&isassignoutwork="+CurrentUser.getIsAssignOutWork();
			URL url = new URL(urlString);
			HttpURLConnection c;
			boolean useHttps = ConfigHelper.getUseHttps(this);
			if (useHttps) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				c = https;
			} else {
				c = (HttpURLConnection) url.openConnection();
			}
			// The resources hold seconds; for example, "30" becomes a 30000 ms timeout.
			int uploadConnectionTimeout = Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000;
			c.setConnectTimeout(uploadConnectionTimeout);
			int uploadReadTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000;
			c.setReadTimeout(uploadReadTimeout);
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(false);
			c.setRequestMethod("POST");

			String boundary = "+++++";
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			String action = "getattendancelist";
			String content = "IWantToGetAttendanceList";

			// The body is one multipart part named getattendancelist with value
			// IWantToGetAttendanceList, opened by "--+++++" and closed by the end boundary, which
			// adds a trailing "--".
			byte[] contentBytes = new StringBuilder().append("--").append(boundary)
					.append("\r\n").append("Content-Disposition: form-data; name=\"")
					.append(action).append("\";").append("\r\n").append("\r\n")
					.append(content).toString().getBytes("UTF-8");
			byte[] endBoundaryBytes = new StringBuilder().append("\r\n").append("--")
					.append(boundary).append("--").append("\r\n").toString()
					.getBytes("UTF-8");

			// 开始向服务器写数据
			c.connect();
			OutputStream s = null;
			try {
				s = c.getOutputStream();
				s.write(contentBytes);

				// write end boundary
				s.write(endBoundaryBytes);

				s.flush();
			} finally {
				DownloadHelper.safeClose(s);
			}

			// 读取服务器返回的数据
			int rc = c.getResponseCode();
			Log.d(TAG, "response code: " + rc);
			Log.d(TAG, "response headers: " + c.getHeaderFields());
			String response = "";
			InputStream is = null;
			// For an error status getInputStream throws, so control goes to the catch and message
			// 2 is sent.
			try {
				is = c.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes; a 5000-byte reply starts at 5000.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(
						1024, c.getContentLength()));
				byte[] bytes = new byte[1024];
				int read;
				// read returns -1 at end of stream, which ends the loop.
				while ((read = is.read(bytes)) > 0) {
					baos.write(bytes, 0, read);
				}
				response = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged, so long replies do not flood the log.
			Log.d(TAG,
					response.substring(0,
							Math.min(256, response.length())));

			JSONObject jsonResponse = new JSONObject(response);
			l = new ArrayList<Map<String, Object>>();
			// A non-200 status or a false Result sends message 2, and listStatistical keeps its
			// earlier value.
			if ((rc == 200) && (jsonResponse.getBoolean("Result"))) {
				// The list arrives as a JSON array encoded inside a string, so it is parsed a
				// second time.
				JSONArray lsary=new JSONArray(jsonResponse.getString("AttendanceStatisticalList"));
					for(int i=0;i<lsary.length();i++) {
						// One-based row number: the third element gets "3".
						String snumber=String.valueOf(i+1);
						JSONObject jb = lsary.getJSONObject(i);
						Map<String, Object> m = new HashMap<String, Object>();
						// A missing field throws JSONException, which drops the whole list and
						// sends message 2.
						m.put("SginDay", jb.getInt("SignInDay"));
						m.put("tv_number", snumber);
						m.put("tv_smonthday", jb.getString("tv_smonth"));
						m.put("tv_sindex", jb.getString("tv_signinindex"));
						m.put("tv_stateinfo", jb.getString("tv_stateinfo"));
						l.add(m);
					}
					listStatistical = l;
				} else {
					success = false;
				}
				} catch (Exception ex) {
					ex.printStackTrace();
					success = false;
				}
			// Exactly one message is sent per load, so the spinner is always closed by the
			// handler.
			if (!success) {
				//从服务器获取线上考勤失败
				searchAttendanceListHandler.sendEmptyMessage(2);
			} else {
				//从服务器获取线上考勤成功
				Message msg = searchAttendanceListHandler.obtainMessage ();
				msg.what = 1;
				msg.sendToTarget();
			}
		}
		/**
		 * Created as a field while the activity is built on the main thread, so handleMessage runs
		 * there and may update views.
		 */
		private Handler searchAttendanceListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(!Thread.currentThread().isInterrupted()){
					switch (msg.what) {
					case 0:
						pdg.show();
					case 1:
						//回到主线程中,刷新界面
						tv_qyear.setText(signinyear+"年");
						tv_qmonth.setText(signinmonth+"月");
						tv_sumcount.setText(Html.fromHtml("<b><big>"+scount+"</big></b>"));
						// Type values other than 1 to 3 leave both labels as the layout set them.
						switch(stype){
						case 1:
							tv_statetittle.setText("迟到记录");
							tv_sname.setText("当月迟到（累计）");
							break;
						case 2:
							tv_statetittle.setText("早退记录");
							tv_sname.setText("当月早退（累计）");
							break;
						case 3:
							tv_statetittle.setText("缺勤记录");
							tv_sname.setText("当月缺勤（累计）");
							break;
						}
						lsStatistical.setAdapter(new AttendanceStatisticalListAdpter(AppAttendanceLateList.this,listStatistical));
						pdg.dismiss();
						break;
					// On failure only the spinner closes; the header texts and the empty list keep
					// their defaults.
					case 2:
						pdg.dismiss();
						break;
					}
					super.handleMessage(msg);
				}else{
					return;
				}
			}
		};
}
