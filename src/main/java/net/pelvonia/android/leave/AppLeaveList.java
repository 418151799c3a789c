/*
 * Shows the signed-in user's leave applications for one year and month, with three counters
 * (pending, approved, rejected) that filter the list when tapped. onCreate picks the year and
 * month and shows a spinner, then runs initMyLeaveList on MainActivity.cachedThreadPool. That
 * worker posts message 1 or 3 to listHandler, which runs on the UI thread; message 1 binds the
 * list and starts initMyLeaveTjInfo, whose counts come back as message 2. Tapping a counter posts
 * messages 0 and 4, which filter the cached list without a new request. The fields list,
 * queryyear, querymonth and IsEmpty are written by the worker threads and read later by the
 * handler.
 */
package net.pelvonia.android.leave;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.LeaveListAdpter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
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
 * Activity for browsing one month of leave applications; opens AppLeaveApply to add one and
 * UserLeaveInfo to view one.
 */
public class AppLeaveList extends Activity {
	
	private static final String TAG = "AppLeaveList";
	
	/**
	 * Tapping this row opens DialogHistoryList to choose another year and month.
	 */
	private LinearLayout ll_YearMonth;
	private TextView tv_qyear;
	private TextView tv_qmonth;
	/**
	 * Hint panel shown instead of ll_List when the server reports no records (IsEmpty other than
	 * 1).
	 */
	private LinearLayout ll_Hint;
	private TextView tv_HintDate;
	/**
	 * Selection markers under the three counters; at most one is made visible, by the matching
	 * click method.
	 */
	private TextView tv_Select1;
	private TextView tv_Select2;
	private TextView tv_Select3;
	private LinearLayout ll_List;
	
	private ListView ls;
	
	private TextView tv_pending;
	private TextView tv_failurepend;
	private TextView tv_successpend;
	private LinearLayout ll_pending;
	private LinearLayout ll_successPend;
	private LinearLayout ll_failurePned;
	
	/**
	 * Year and month sent to the server, kept as plain numbers without padding, e.g. "1" for
	 * January; the list load may overwrite them with the values the server returns.
	 */
	private String queryyear;
	private String querymonth;
	
	/**
	 * Records the last tapped counter: 1 pending, 2 approved, 3 rejected.
	 */
	private int isClickQuery=0;
	/**
	 * Copied from the server's IsEmpty field; only the value 1 makes initMyLeaveList parse
	 * LeaveList and makes the handler show ll_List.
	 */
	private int IsEmpty=0;
	
	/**
	 * Row maps for the adapter, replaced as a whole on each successful list load; the filter in
	 * message 4 reads from it.
	 */
	private List<Map<String, Object>> list; // 数据列表
	private List<Map<String, Object>> listquery; // 查询数据列表
	/**
	 * Counts in fixed order: index 0 pending, 1 approved, 2 rejected, as filled by
	 * initMyLeaveTjInfo.
	 */
	List<Integer> listtj=new ArrayList<Integer>();
	
	/**
	 * Shared spinner, dismissed by messages 1, 3 and 4.
	 */
	private ProgressDialog pdg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_list);
		
		ll_YearMonth=(LinearLayout)findViewById(R.id.ll_YearMonth);
		tv_qyear=(TextView)findViewById(R.id.tv_qyear);
		tv_qmonth=(TextView)findViewById(R.id.tv_qmonth);
		tv_pending=(TextView)findViewById(R.id.tv_pending);
		tv_failurepend=(TextView)findViewById(R.id.tv_failurepend);
		tv_successpend=(TextView)findViewById(R.id.tv_successpend);
		ll_pending=(LinearLayout)findViewById(R.id.ll_pending);
		ll_successPend=(LinearLayout)findViewById(R.id.ll_successPend);
		ll_failurePned=(LinearLayout)findViewById(R.id.ll_failurePned);
		ll_Hint=(LinearLayout)findViewById(R.id.ll_Hint);
		tv_HintDate=(TextView)findViewById(R.id.tv_HintDate);
		tv_Select1=(TextView)findViewById(R.id.tv_select1);
		tv_Select2=(TextView)findViewById(R.id.tv_select2);
		tv_Select3=(TextView)findViewById(R.id.tv_select3);
		ll_List=(LinearLayout)findViewById(R.id.ll_List);
		
		ls=(ListView)findViewById(R.id.app_leave_list_item);
		
		// Not cancellable, so the screen stays blocked until the handler dismisses the spinner
		// after success or failure.
		pdg=new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载请假数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A caller can pass qyear and qmonth; without extras the current month in the
		// Asia/Shanghai zone is used.
		if(bundle!=null){
			queryyear=bundle.getString("qyear");
			querymonth=bundle.getString("qmonth");
		}
		else{
			Time dateTime = new Time("Asia/Shanghai");
			dateTime.setToNow();
			int year = dateTime.year;
			// Time.month is zero-based, so January (0) becomes "1".
			int month = dateTime.month + 1;

			queryyear = String.valueOf(year).toString();
			querymonth = String.valueOf(month).toString();
		}
		
		tv_qyear.setText(queryyear+"年");
		tv_qmonth.setText(querymonth+"月");
		
		ImageButton btnAdd = (ImageButton) findViewById(R.id.right_btn);
		btnAdd.setOnTouchListener(ToolHelper.TouchDark);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				Intent intent = new Intent(AppLeaveList.this, AppLeaveApply.class);
				// Request code 143 is matched in onActivityResult, which reloads the list when the
				// result is RESULT_OK.
				AppLeaveList.this.startActivityForResult(intent, 143);
			}
		});
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				AppLeaveList.this.finish();
			}
		});
		
		//查询历史年月
		ll_YearMonth.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// stype "1" and the current year go to the picker; its result comes back under
				// request code 1043.
				Intent intent = new Intent(AppLeaveList.this, DialogHistoryList.class);

				intent.putExtra("stype", "1");
				intent.putExtra("qyear", queryyear);

				startActivityForResult(intent, 1043);
			}
		});
		
		// Network access must stay off the UI thread; results return through listHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				initMyLeaveList();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a new application is saved, the stored counters are updated, the query is reset to
		// the current month, and the list is reloaded.
		if (requestCode == 143 && resultCode == RESULT_OK) {
			//新增请假记录后，更新数据库记录数和请假数量
			OfflineMsgHelper.updateAttandenceModuleNum(this, 6, 3);
			OfflineMsgHelper.updateHomePageNum(this, 6, 3);
			Time dateTime = new Time("Asia/Shanghai");
			dateTime.setToNow();
			int year = dateTime.year;
			int month = dateTime.month + 1;

			queryyear = String.valueOf(year).toString();
			querymonth = String.valueOf(month).toString();
			
			MainActivity.cachedThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					initMyLeaveList();
				}
			});
			
		}
		// If the picker returns no data, the previous year and month are kept but the list is
		// still reloaded.
		if(requestCode == 1043 && resultCode == RESULT_OK){
			if(data!=null){
				queryyear=data.getStringExtra("qyear");
				querymonth=data.getStringExtra("qmonth");
			}
			MainActivity.cachedThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					initMyLeaveList();
				}
			});
		}
	}
		
	/**
	 * Created on the UI thread, so every message posted by the worker threads is handled there.
	 * Codes: 0 show spinner, 1 bind list, 2 show counts, 3 report failure, 4 filter by state.
	 */
	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// When the handling thread is flagged as interrupted, the message goes only to the
			// base handler and no view is touched.
			if (Thread.currentThread().isInterrupted()) {  
				super.handleMessage(msg);
                return;
            } 
			
			switch (msg.what) {
			case 0:
				//显示进度
				pdg.show();
				break;
			case 1:
				//绑定列表
				ls.setAdapter(new LeaveListAdpter(AppLeaveList.this, list));

				//从考勤查询列表中选择一行时启动，传入相应参数值
				ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// 需要实现点击单项ITEM的方法
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long id) {

						// The row object must be one of the HashMap rows built in this class; its
						// "id" string is passed on as applicationId.
						HashMap<?, ?> map = (HashMap<?, ?>) arg0.getItemAtPosition(position);

						String appid=String.valueOf(map.get("id").toString());

						Intent intent = new Intent();

						intent.setClass(AppLeaveList.this, UserLeaveInfo.class);
						intent.putExtra("applicationId", appid);
						
						AppLeaveList.this.startActivity(intent);

					}
				});
				
				// Both branches start the count query; they differ only in whether the list or the
				// empty-hint panel is shown.
				if(IsEmpty==1){
                   
                    MainActivity.cachedThreadPool.execute(new Runnable() {

						@Override
						public void run() {
							initMyLeaveTjInfo();
						}
					});
                    ll_List.setVisibility(View.VISIBLE);
                    ll_Hint.setVisibility(View.GONE);
                }
                else{
                   
                    MainActivity.cachedThreadPool.execute(new Runnable() {

						@Override
						public void run() {
							initMyLeaveTjInfo();
						}
					});
                	ll_Hint.setVisibility(View.VISIBLE);
                    ll_List.setVisibility(View.GONE);
                }
   
				// The spinner closes before the counts arrive; the counters are filled in later by
				// message 2.
				pdg.dismiss();
				
				OfflineMsgHelper.requestMyCurrentLocation(AppLeaveList.this);
				break;

			case 2:
				// Unchecked cast of the list sent by initMyLeaveTjInfo; indices 0, 1 and 2 are
				// pending, approved and rejected.
				listtj = (List<Integer>) msg.obj;
				tv_Select1.setVisibility(View.GONE);
				tv_Select2.setVisibility(View.GONE);
				tv_Select3.setVisibility(View.GONE);

				ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
				ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
				ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));

				// Each counter is reset to "0" with the neutral color first; the click methods
				// ignore any counter that still shows "0".
				tv_pending.setText("0");
				tv_successpend.setText("0");
				tv_failurepend.setText("0");
				
				// Labels are refreshed here because initMyLeaveList may have replaced queryyear
				// and querymonth with the server's values.
				tv_qyear.setText(queryyear+"年");
				tv_qmonth.setText(querymonth+"月");
				
				if(listtj.get(0)>0){
					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
					tv_pending.setText(listtj.get(0).toString());
				}
				
				if(listtj.get(1)>0){
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
					tv_successpend.setText(listtj.get(1).toString());
				}
				
				if(listtj.get(2)>0){
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
					tv_failurepend.setText(listtj.get(2).toString());
				}
				break;
			case 3:
				//查询失败
				pdg.dismiss();
				Toast.makeText(AppLeaveList.this, "数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Bundle bundle = msg.getData();
				int selestate = bundle.getInt("SearchType");
				
				String selKey="";
				
				// Maps SearchType to the state label stored in tv_lapprovestate; any other value
				// leaves selKey empty, which matches only rows with an empty label.
				switch (selestate) {
				case 0:
					selKey="审批中";
					break;
				case 1:
					selKey="审批通过";
					break;
				case 2:
					selKey="审批不通过";
					break;
				default:
					break;
				}

				List<Map<String, Object>> listq = new ArrayList<Map<String, Object>>();

				// Matching rows are renumbered from 1; for example, if rows 2 and 5 match, they
				// show as 1 and 2.
				int index=1;
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();

					if (list.get(i).get("tv_lapprovestate").equals(selKey)) {
						String Num=String.valueOf(index);
						map.put("id", list.get(i).get("id"));
						map.put("tv_number", Num);
						map.put("tv_userName", "");
						map.put("tv_leavetype", list.get(i).get("tv_leavetype"));
						map.put("tv_leavetime", list.get(i).get("tv_leavetime"));
						map.put("tv_lapprovestate", list.get(i).get("tv_lapprovestate"));
						map.put("tv_reasons", list.get(i).get("tv_reasons"));
						map.put("tv_approvalGroup", list.get(i).get("tv_approvalGroup"));
						map.put("tv_lmonthday", list.get(i).get("tv_lmonthday"));

						listq.add(map);
						index++;
					}
				}

				listquery = listq;
				// The item click listener set in message 1 stays on the ListView, so taps on
				// filtered rows still open UserLeaveInfo.
				ls.setAdapter(new LeaveListAdpter(AppLeaveList.this, listquery));
				pdg.dismiss();
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	//审批中查询
	public void onPendingClick(View v) {
		// A counter showing "0" has nothing to filter, so the tap is ignored.
		if (!tv_pending.getText().toString().equals("0")) {
			isClickQuery = 1;
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					// Messages 0 and 4 are queued in order, so the spinner shows before the filter
					// runs on the UI thread.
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

	//审批不通过查询
	public void onFailurePnedClick(View v) {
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
	
	//审批通过查询
	public void onSuccessPendClick(View v) {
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
	 * Sends uid, nyear and nmonth in the query string and a fixed multipart POST body. On HTTP 200
	 * with Result true it rebuilds list and posts message 1; any other outcome, including any
	 * exception, posts message 3.
	 */
	private void initMyLeaveList() {
		boolean bOK = false;
		HttpURLConnection urlConn = null;
		try {
			
			StringBuilder sUrl = new StringBuilder(ConfigHelper.getServerWebRoot(this)).
					append(getResources().getString(R.string.server_leave_list_handler)).append("?key=")
					.append(ConfigHelper.getAppClientAccessServerKey()).append("&uid=")
					.append(CurrentUser.getUserId()).append("&nyear=").append(queryyear).append("&nmonth=")
					.append(querymonth);

			URL url = new URL(sUrl.toString());

			// If the server_real_https resource parses to false, ToolHelper.trustAllHosts is
			// called and the DO_NOT_VERIFY hostname verifier is set.
			if (ConfigHelper.getUseHttps(this)) {
				boolean isTrustSSL = Boolean.parseBoolean(getString(R.string.server_real_https));
				if(!isTrustSSL){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection urlHttpsConn = (HttpsURLConnection) url.openConnection();  
				// 不进行主机名确认  
				if(!isTrustSSL){
					urlHttpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				urlConn = urlHttpsConn;
			} else {
				urlConn = (HttpURLConnection) url.openConnection();
			}

			int connectTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout));
			// The timeout resources are in seconds; for example, 30 becomes 30000 ms.
			urlConn.setConnectTimeout(connectTimeout * 1000);

			int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout));
			urlConn.setReadTimeout(readTimeout * 1000);

			// Allow Inputs & Outputs
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			// Enable POST method
			urlConn.setRequestMethod("POST");

			String boundary = "+++++", key = "getLeavelist", value = "IWantToGetLeaveList";
			
			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			StringBuilder sb = new StringBuilder();
			// The body is "--+++++", CRLF, the Content-Disposition line for field getLeavelist, a
			// blank line and the value; the closing "--+++++--" boundary follows as a separate
			// write.
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(key)
					.append("\";").append("\r\n").append("\r\n").append(value);

			String content = sb.toString();

			byte[] postContentBytes = content.getBytes("UTF-8");

			byte[] postEndBoundaryBytes = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");

			urlConn.connect();

			OutputStream os = null;

			try {
				os = urlConn.getOutputStream();
				os.write(postContentBytes);
				os.write(postEndBoundaryBytes);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int status = urlConn.getResponseCode();

			Log.d(TAG, "response code: " + status);
			Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

			InputStream is = null;
			String strRet = null;
			try {
				is = urlConn.getInputStream();

				ByteArrayOutputStream bao = new ByteArrayOutputStream(
						Math.max(1024, urlConn.getContentLength()));
				byte[] buffer = new byte[1024];
				int readBytes = 0;
				while ((readBytes = is.read(buffer)) > 0) {
					bao.write(buffer, 0, readBytes);
				}
				strRet = bao.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
            // Only the first 256 characters are logged, to keep large responses out of the log.
            Log.d(TAG,strRet.substring(0, Math.min(256, strRet.length())));
			
			// Parsed before the status is checked; a body that is not JSON ends in the catch
			// block.
			JSONObject result = new JSONObject(strRet);
			List<Map<String, Object>> listqh = new ArrayList<Map<String, Object>>();
			
			if (status == HttpURLConnection.HTTP_OK) {
				boolean bResult = result.getBoolean("Result");
				if (bResult) {
					
					// The server's year and month replace the requested ones, and the counters and
					// labels then use them.
					queryyear=String.valueOf(result.getInt("qyear"));
					querymonth=String.valueOf(result.getInt("qmonth"));
					IsEmpty=result.getInt("IsEmpty");
					
		            // With any IsEmpty other than 1, list becomes an empty list.
		            if(IsEmpty==1){
		            	//请假记录JSON数组
						JSONArray llist = new JSONArray(
								result.getString("LeaveList"));

						for (int i=0; i < llist.length(); i++) {
							// Display number is 1-based: item 0 shows as "1".
							String index=String.valueOf(i+1);
	                        JSONObject tmp = llist.getJSONObject(i);
							Map<String, Object> ms=new HashMap<String, Object>();
							ms.put("id", tmp.getString("id"));
							ms.put("tv_number", index);
							ms.put("tv_userName", "");
							ms.put("tv_leavetype", tmp.getString("tv_leavetype"));
							ms.put("tv_leavetime", tmp.getString("tv_leavetime"));
							ms.put("tv_lapprovestate", tmp.getString("tv_lapprovestate"));
							ms.put("tv_reasons", tmp.getString("tv_reasons"));
							
							String ApproverIds=tmp.getString("approvalIDGroup");
							
                            // With no approver IDs, the group shows "无". Otherwise every "|" is
                            // removed before lookup, e.g. "|12|" becomes "12".
                            if(ApproverIds.equals("")){
                            	ms.put("tv_approvalGroup", "无");
                            }
                            else{
                            	ms.put("tv_approvalGroup", getUserName(ApproverIds.replace("|","")));
                            }
							
							ms.put("tv_lmonthday", tmp.getString("tv_lmonthday"));


							listqh.add(ms);
						}
		            }
					
		            // Assigned only on success; on failure the previous list stays in place.
		            list=listqh;
				
					bOK = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		if (!bOK) {
			listHandler.sendEmptyMessage(3);
		} else {
			Message msg = listHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}
	
	//查询请假统计数量
	private void initMyLeaveTjInfo(){
		boolean bOK = false;
		List<Integer> counts = new ArrayList<Integer>();
		HttpURLConnection urlConn = null;
		try {
			
			StringBuilder sUrl = new StringBuilder(ConfigHelper.getServerWebRoot(this)).
					append(getResources().getString(R.string.server_leave_main_info_handler)).append("?key=")
					.append(ConfigHelper.getAppClientAccessServerKey()).append("&uid=")
					.append(CurrentUser.getUserId()).append("&qyear=").append(queryyear).append("&qmonth=")
					.append(querymonth);

			URL url = new URL(sUrl.toString());

			if (ConfigHelper.getUseHttps(this)) {
				boolean isTrustSSL = Boolean.parseBoolean(getString(R.string.server_real_https));
				if(!isTrustSSL){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection urlHttpsConn = (HttpsURLConnection) url.openConnection();  
				// 不进行主机名确认  
				if(!isTrustSSL){
					urlHttpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				urlConn = urlHttpsConn;
			} else {
				urlConn = (HttpURLConnection) url.openConnection();
			}

			int connectTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout));
			urlConn.setConnectTimeout(connectTimeout * 1000);

			int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout));
			urlConn.setReadTimeout(readTimeout * 1000);

			// Allow Inputs & Outputs
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			// Enable POST method
			urlConn.setRequestMethod("POST");

			String boundary = "+++++", key = "getLeavelist", value = "IWantToGetLeaveList";
			
			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			StringBuilder sb = new StringBuilder();
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(key)
					.append("\";").append("\r\n").append("\r\n").append(value);

			String content = sb.toString();

			byte[] postContentBytes = content.getBytes("UTF-8");

			byte[] postEndBoundaryBytes = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");

			urlConn.connect();

			OutputStream os = null;

			try {
				os = urlConn.getOutputStream();
				os.write(postContentBytes);
				os.write(postEndBoundaryBytes);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			int status = urlConn.getResponseCode();

			Log.d(TAG, "response code: " + status);
			Log.d(TAG, "response headers: " + urlConn.getHeaderFields());

			InputStream is = null;
			String strRet = null;
			try {
				is = urlConn.getInputStream();

				ByteArrayOutputStream bao = new ByteArrayOutputStream(
						Math.max(1024, urlConn.getContentLength()));
				byte[] buffer = new byte[1024];
				int readBytes = 0;
				while ((readBytes = is.read(buffer)) > 0) {
					bao.write(buffer, 0, readBytes);
				}
				strRet = bao.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
            Log.d(TAG,strRet.substring(0, Math.min(256, strRet.length())));
			
			JSONObject result = new JSONObject(strRet);
			
			if (status == HttpURLConnection.HTTP_OK) {
				boolean bResult = result.getBoolean("Result");
				if (bResult) {
					
					int qPending=result.getInt("Pending");
					int qFailurePend=result.getInt("FailurePend");
					int qSuccessPend=result.getInt("SuccessPend");
	
					// The insertion order (pending, approved, rejected) sets the indices read in
					// message 2, which differs from the order the fields are read from the JSON.
					counts.add(qPending);
					counts.add(qSuccessPend);
					counts.add(qFailurePend);
					bOK = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		if (!bOK) {
			listHandler.sendEmptyMessage(3);
		} else {
			Message msg = listHandler.obtainMessage();
			msg.what = 2;
			msg.obj = counts;
			msg.sendToTarget();
		}
			
	}
	
	/**
	 * Looks up colleagues for the ID string in the local DBManager store and joins their realName
	 * values with "、"; for example, two matches A and B give "A、B", and no match gives "".
	 */
	private String getUserName(String approverID){
		
		String str ="";
		
		Iterator<?> ciIterator = DBManager.getInstance(AppLeaveList.this)
						.queryColleagueByUserIds(approverID).iterator();
					
		while(ciIterator.hasNext()){
			str += ((ColleagueInfo) ciIterator.next()).realName+"、";
		}
		
		// 没有匹配的同事时直接返回空串
		if(str.length()==0){
			return str;
		}
		
		// Removes the trailing one-character separator added after the last name.
		return str.substring(0, str.length()-1);
	}

}
