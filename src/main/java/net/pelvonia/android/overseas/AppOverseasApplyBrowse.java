/*
 * Shows the details of one overseas application whose id arrives in the "applicationId" intent
 * extra. onCreate binds the text views and, for a non-empty id, runs initMyOverSeasInfo on
 * MainActivity.cachedThreadPool. That method POSTs a one-field multipart form to the configured
 * server, parses the JSON reply into lOverSeasInfo and reports through searchOverSeasListHandler
 * with what 0 (show spinner), 1 (success) or 2 (failure). The handler runs on the main thread, so
 * every view update happens there. It fills the screen from the first parsed item only and turns
 * approver ids into names with getUserName.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppOverseasApplyBrowse extends Activity{
	private static final String TAG = "AppOverseasApplyBrowse";
	private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyDate,tv_ApplySubmitDate,tv_ApprovalName,tv_overSeasSubmitCoordinate,tv_expectEndTime;
	private TextView tv_ApplyReasons, tv_ApplyOverSeasAddress, tv_ApplyOverSeasSubsidies;
	/**
	 * Application id read from the intent in onCreate and sent as the osid query parameter.
	 */
	private String infoid;
	/**
	 * Filled by the worker thread in initMyOverSeasInfo and read by the handler only after message
	 * 1 is posted, which follows the last add; only element 0 reaches the screen.
	 */
	private ArrayList<OverSeasApplicationItem> lOverSeasInfo = new ArrayList<OverSeasApplicationItem>();
	/**
	 * Non-cancellable spinner shown on message 0 and dismissed on message 1 or 2.
	 */
	private ProgressDialog pdg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_apply_submit_browse);
		pdg = new ProgressDialog(AppOverseasApplyBrowse.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在获取数据，请稍候...");
		pdg.setCancelable(false);
		tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		tv_ApplyDate = (TextView) findViewById(R.id.tv_ApplyDate);
		tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
		tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);
		tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies);
		tv_ApprovalName = (TextView) findViewById(R.id.tv_ApprovalName);
		tv_ApplySubmitDate = (TextView) findViewById(R.id.tv_ApplySubmitDate);
		tv_overSeasSubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);
		tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);
		Intent intent = getIntent();
		infoid = intent.getStringExtra("applicationId");
		// With an empty id no request is made and the spinner never appears; the network work runs
		// on a pool thread because HttpURLConnection calls block.
		if (!infoid.isEmpty()){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					initMyOverSeasInfo();
				}
			};
			MainActivity.cachedThreadPool.execute(runnable);
		}
		ImageButton btn=(ImageButton)findViewById(R.id.btn_back);
		btn.setOnTouchListener(ToolHelper.TouchDark);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back returns RESULT_CANCELED to the caller in every case.
				setResult(RESULT_CANCELED);
				finish();
			}
		});	
	}
	/**
	 * Created with no Looper argument during activity construction, so it is bound to the main
	 * thread's looper and handles the worker's messages there, where touching views is allowed.
	 */
	private Handler searchOverSeasListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
					break;
				case 1:
					tv_ApplyName.setText(lOverSeasInfo.get(0).applyUserName);
					tv_ApplyGroup.setText(lOverSeasInfo.get(0).applyGroupName);
					tv_ApplyDate.setText(lOverSeasInfo.get(0).applyDate);
					tv_ApplyReasons.setText(lOverSeasInfo.get(0).overSeasReasons);
					tv_ApplyOverSeasAddress.setText(lOverSeasInfo.get(0).overSeasAddress);
					tv_ApplyOverSeasSubsidies.setText(lOverSeasInfo.get(0).overSeasSubsidies);
					tv_ApplySubmitDate.setText(lOverSeasInfo.get(0).applySubmitDate);
					tv_overSeasSubmitCoordinate.setText(lOverSeasInfo.get(0).overSeasSubmitCoordinate);
					String approvalIDGroup = lOverSeasInfo.get(0).approvalIDGroup;
					// An empty group shows 无; otherwise every | is stripped before the lookup, so
					// "|a|b|" reaches getUserName as "ab".
					approvalIDGroup = approvalIDGroup.equals("") ? "无":getUserName(approvalIDGroup.replace("|",""));
					tv_ApprovalName.setText(approvalIDGroup);
					tv_expectEndTime.setText(lOverSeasInfo.get(0).overSeasExpectEndTime);
					pdg.dismiss();
					break;
				case 2:
					pdg.dismiss();
					Toast.makeText(AppOverseasApplyBrowse.this, "获取数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs on a pool thread. result stays false unless the status is 200, the JSON Result flag is
	 * true and at least one item was parsed. Any exception ends in the catch and then in message
	 * 2, including a non-JSON body or the IOException that getInputStream raises for error
	 * statuses.
	 */
	private void initMyOverSeasInfo() {
		boolean result = false;
		searchOverSeasListHandler.sendEmptyMessage(0);
		InputStream is = null;
		OutputStream os = null;		
		try {
			StringBuilder urlStringBuilder=new StringBuilder();
			urlStringBuilder.append(ConfigHelper.getServerWebRoot(this));
			urlStringBuilder.append(getResources().getString(R.string.server_overseas_info_handler));
			urlStringBuilder.append("?key=");
			urlStringBuilder.append(ConfigHelper.getAppClientAccessServerKey());
			urlStringBuilder.append("&osid=");
			urlStringBuilder.append(infoid);
			URL url = new URL(urlStringBuilder.toString());
			HttpURLConnection conn = null;
			// The HTTPS branch is taken when the app config enables it. When the server_real_https
			// string does not parse as true, ToolHelper.trustAllHosts runs before the connection
			// is opened and ToolHelper.DO_NOT_VERIFY is set as its hostname verifier.
			if(ConfigHelper.getUseHttps(this)){
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					//无证书https 配置
					ToolHelper.trustAllHosts();
				}					
				conn = (HttpsURLConnection)url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					//无证书https 配置
					((HttpsURLConnection)conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}else{
				conn = (HttpURLConnection)url.openConnection();
			}
			// The timeout strings hold seconds; for example a value of 30 becomes 30000 ms.
			conn.setConnectTimeout(Integer.parseInt(getString(
					R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(
					R.string.chat_upload_read_timeout)) * 1000);
			// Allow Inputs & Outputs
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Enable POST method
			conn.setRequestMethod("POST");
			// The body is a single form field: --+++++, a Content-Disposition line naming
			// getOverSeasInfo, a blank line, the text IWantToGetOverSeasInfo, then CRLF --+++++--
			// CRLF closing the multipart body; the boundary here must match the Content-Type
			// header.
			String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			StringBuilder getOverSeasInfoSb = new StringBuilder();
			getOverSeasInfoSb.append("--");
			getOverSeasInfoSb.append(boundary);
			getOverSeasInfoSb.append("\r\n");
			getOverSeasInfoSb.append("Content-Disposition: form-data; name=\""
					+ "getOverSeasInfo" + "\";");
			getOverSeasInfoSb.append("\r\n");
			getOverSeasInfoSb.append("\r\n");
			getOverSeasInfoSb.append("IWantToGetOverSeasInfo");
			byte[] getOverSeasInfoByte = getOverSeasInfoSb.toString()
					.getBytes("UTF-8");
			byte[] getOverSeasInfoEndByte = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");
			// The output stream is written and closed in its own try/finally before the response
			// is read, so the request body is complete before getResponseCode.
			conn.connect();
			try {
				os = conn.getOutputStream();
				os.write(getOverSeasInfoByte);
				os.write(getOverSeasInfoEndByte);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
			int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String jsonstring = "";
			try {
				is = conn.getInputStream();
				// Pre-sizes the buffer to the Content-Length, falling back to 1024 when that is
				// unknown (-1) or smaller; a 5000-byte reply starts at 5000. Reading stops when
				// read returns 0 or -1.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math
						.max(1024, conn.getContentLength()));
				byte[] temp = new byte[1024];
				int len;
				while ((len = is.read(temp)) > 0) {
					baos.write(temp, 0, len);
				}
				jsonstring = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged; shorter replies are logged whole.
			Log.d(TAG,
					jsonstring.substring(0, Math
							.min(256, jsonstring.length())));
			// Parsing happens before the status check, so a non-JSON error page throws here and
			// ends in the failure branch.
			JSONObject jobject = new JSONObject(jsonstring);
			if (code == 200 && jobject.getBoolean("Result")){
				JSONArray dataArray = new JSONArray(jobject
						.getString("MyOverSeasInfo"));
				// Each entry's fields are read with getString, so one missing key throws and
				// abandons the whole result, even when earlier items were already added.
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject temobject = dataArray.getJSONObject(i);				
					OverSeasApplicationItem Item = new OverSeasApplicationItem();
					Item.applyUserName = temobject.getString("APPLYUSERNAME");
					Item.applyGroupName = temobject.getString("APPLYGROUPNAME");
					Item.applyDate = temobject.getString("OVERSEASSTARTTIME");
					Item.overSeasReasons = temobject.getString("OVERSEASREASONS");
					Item.overSeasAddress = temobject.getString("OVERSEASADDRESS");
					Item.overSeasSubsidies = temobject.getString("OVERSEASSUBSIDIES");
					Item.overSeasState = temobject.getString("OVERSEASSTATE");
					Item.overSeasApprovalName = temobject.getString("APPROVALNAME");
					// An empty refuse reason is stored as 无理由.
					Item.overRefuseReason = temobject.getString("REFUSEREASON").equals("") ? "无理由" : temobject.getString("REFUSEREASON");
					Item.applySubmitDate = temobject.getString("SUBMITAPPLYTIME");
					Item.overSeasSubmitCoordinate = temobject.getString("OVERSEASSUBMITCOORDINATE");
					Item.approvalIDGroup = temobject.getString("APPROVALIDGROUP");
					Item.overSeasExpectEndTime = temobject.getString("OVERSEASEXPECTENDTIME");
					lOverSeasInfo.add(Item);
				}
				result = !lOverSeasInfo.isEmpty();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!result){
			searchOverSeasListHandler.sendEmptyMessage(2);
		}else{
			// Success is posted only after every item is added, so the handler sees the complete
			// list.
			Message msg = searchOverSeasListHandler.obtainMessage();
			msg.what =1;
			msg.sendToTarget();
		}
	}
	/**
	 * Joins the realName of each colleague that DBManager returns for ids with 、 and drops the
	 * trailing separator: two matches A and B build "A、B、" and return "A、B". No match returns the
	 * empty string.
	 */
	private String  getUserName(String ids){
		DBManager dbManager = DBManager.getInstance(this);
		Iterator<ColleagueInfo> itUserInfo = dbManager.queryColleagueByUserIds(ids).iterator();
		String Name="";		
		while(itUserInfo.hasNext()){  //遍历colleagueinfo		
			ColleagueInfo Info  = itUserInfo.next();							
			Name += Info.realName +"、";
		}
		if (Name.isEmpty()) {
			return Name;
		}
		return Name.substring(0,Name.length()-1);
	}
}
