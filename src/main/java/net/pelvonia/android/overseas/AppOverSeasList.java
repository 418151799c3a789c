/*
 * Shows one month of a user's entries as a list, with tiles counting entries per approval state
 * and filters that narrow the list by state. onCreate picks the year and month from intent extras
 * or the current date, then a pool thread runs initMySeasList, which fetches the month's entries
 * over HTTP and signals listHandler. The handler installs the adapter and starts initMySeasTjInfo,
 * whose counts come back as another message that paints the tiles. The fields list, IsEmpty,
 * queryyear and querymonth are written on the pool thread and read on the handler's thread after
 * the message arrives, so the message is what orders them. OK results from the apply, submit and
 * month-picker screens re-run the fetch.
 */
package net.pelvonia.android.overseas;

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

import net.pelvonia.android.adapters.OverSeasListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppOverSeasList extends Activity {

	/**
	 * Every entry of the loaded month in server order; each map holds the row keys, a 1-based
	 * tv_number string and the 0-based mainindex. Replaced as a whole by initMySeasList, and the
	 * source that state filters copy from.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Entries matching the last chosen state filter, renumbered from 1; shown instead of list
	 * until the next full load installs a new mAdapter.
	 */
	private List<Map<String, Object>> listquery;
	private OverSeasListAdpter mAdapter;
	private OverSeasListAdpter mAdapterquery;
	private ListView ls;
	private LinearLayout ll_YearMonth;
	private TextView tv_qyear;
	private TextView tv_qmonth;
	private TextView tv_pending;
	private TextView tv_successpend;
	private TextView tv_failurepend;
	private TextView tv_over;
	private LinearLayout ll_pending;
	private LinearLayout ll_successPend;
	private LinearLayout ll_failurePned;
	private LinearLayout ll_over;
	
	private LinearLayout ll_Hint;
	private TextView tv_HintDate;
	
	private TextView tv_Select1;
	private TextView tv_Select2;
	private TextView tv_Select3;
	private TextView tv_Select4;
	
	/**
	 * Copied from the server's IsEmpty value, defaulting to 1 when absent; 1 means entries were
	 * parsed and the list panel is shown, any other value shows the hint panel.
	 */
	private int IsEmpty = 1;
	
	private LinearLayout ll_List;
	
	/**
	 * Spinner shown in onCreate and by message 0; messages 1, 3 and 4 dismiss it.
	 */
	private ProgressDialog pdg;
	
	/**
	 * Year and month sent with both requests as plain numbers without padding; the list response
	 * overwrites them with its own qyear and qmonth.
	 */
	private String queryyear;
	private String querymonth;
	
	/**
	 * Set to 1 to 4 by the four filter click methods, 0 before any of them runs; no reload sets it
	 * back.
	 */
	private int isClickQuery=0;
	/**
	 * Index of the tapped row in list, taken from its mainindex so it points into the full list
	 * even while a filtered list is shown.
	 */
	private int selectMainIndex;
	/**
	 * The tapped row's 1-based tv_number, recorded only while the first filter is active.
	 */
	private int selectQueryIndex;
	
	/**
	 * Latest per-state counts from initMySeasTjInfo, in the order Pending, SuccessPend,
	 * FailurePend, Apply.
	 */
	List<Integer> listtj = new ArrayList<Integer>();
	
	private Map <String, Object> listSelect;
	private static final String TAG = "AppOverSeasList";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.app_overseas_list);
		
		ls = (ListView) this.findViewById(R.id.app_overseas_list_item);
		ll_YearMonth = (LinearLayout)this.findViewById(R.id.ll_YearMonth);
		tv_qyear = (TextView) this.findViewById(R.id.tv_qyear);
		tv_qmonth =  (TextView) this.findViewById(R.id.tv_qmonth);
		tv_pending = (TextView) this.findViewById(R.id.tv_pending);
		tv_failurepend = (TextView) this.findViewById(R.id.tv_failurepend);
		tv_successpend = (TextView) this.findViewById(R.id.tv_successpend);

		ll_pending = (LinearLayout)this.findViewById(R.id.ll_pending);
		ll_successPend = (LinearLayout)this.findViewById(R.id.ll_successPend);
		ll_failurePned = (LinearLayout)this.findViewById(R.id.ll_failurePned);
		
		ll_Hint =  (LinearLayout) this.findViewById(R.id.ll_Hint);
		tv_HintDate =  (TextView) this.findViewById(R.id.tv_HintDate);
		
		tv_Select1 = (TextView) this.findViewById(R.id.tv_select1);
		tv_Select2 =  (TextView) this.findViewById(R.id.tv_select2);
		tv_Select3 =  (TextView) this.findViewById(R.id.tv_select3);

		ll_List = (LinearLayout)this.findViewById(R.id.ll_List);

		// Shown before the first fetch starts and not cancelable, so the screen stays blocked
		// until message 1 or 3 dismisses it.
		pdg = new ProgressDialog(this);
	  	pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  	pdg.setMessage("正在加载外出数据，请稍候...");
	  	pdg.setCancelable(false);
	  	pdg.show();
	  	
	  	// A caller may pass qyear and qmonth; without extras the current month in the
	  	// Asia/Shanghai zone is used.
	  	Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			queryyear = bundle.getString("qyear");
			querymonth = bundle.getString("qmonth");
		}else{
			Time time = new Time("Asia/Shanghai");
		    time.setToNow();
		    int year = time.year;
		    // Time.month counts from 0, so January gives 0 + 1 = 1 and querymonth becomes "1" with
		    // no leading zero.
		    int month = time.month+1;
		    queryyear = String.valueOf(year).toString();
		    querymonth = String.valueOf(month).toString();
		}
		 
		tv_qyear.setText(queryyear+"年");
		tv_qmonth.setText(querymonth+"月");
		
		      // 右侧申请按钮  
        ImageButton rightButton = (ImageButton) findViewById(R.id.right_btn);  
        rightButton.setOnTouchListener(ToolHelper.TouchDark); 
        rightButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
            	// Request code 143 lets onActivityResult reset to the current month and reload
            	// after the apply screen returns OK.
            	Intent intent = new Intent(AppOverSeasList.this, AppOverseasApply.class);
    	 		startActivityForResult(intent, 143);
            	
            }  
        }); 
        
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);  
        backButton.setOnTouchListener(ToolHelper.TouchDark);  
        backButton.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
            	AppOverSeasList.this.finish();  
            }  
        }); 
		
        ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the month picker with the current year; its result arrives under request
				// code 1143 carrying the chosen qyear and qmonth.
				Intent intent = new Intent(AppOverSeasList.this, DialogHistoryList.class);
				intent.putExtra("stype", "2");
				intent.putExtra("qyear",queryyear);
				startActivityForResult(intent, 1143);
			}
		});
        
		// The network fetch blocks, so it runs on the shared pool; its outcome reaches the UI only
		// through listHandler.
		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				 initMySeasList();
			}
		});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK triggers work; a cancelled screen leaves the shown month and list as they
        // are.
        if(resultCode == RESULT_OK)
        {
            // Resets the query to today's month before reloading, so whatever month was being
            // viewed is replaced.
            if(requestCode == 143)
            {
 				OfflineMsgHelper.updateAttandenceModuleNum(this, 5, 3);//刷新外出模块红色数字3
				OfflineMsgHelper.updateHomePageNum(this,6, 3);//刷新新申请红色数字 
				
				Time time = new Time("Asia/Shanghai");
			    time.setToNow();
			    int year = time.year;
			    int month = time.month+1;
			    queryyear = String.valueOf(year).toString();
			    querymonth = String.valueOf(month).toString();
				
				MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						 initMySeasList();
					}
				});
            }
            
            // Returning OK from the submit screen reloads the same month, keeping queryyear and
            // querymonth.
            if(requestCode == 1043)
            {
 				OfflineMsgHelper.updateAttandenceModuleNum(this, 5, 3);//刷新外出模块红色数字3
				OfflineMsgHelper.updateHomePageNum(this,6, 3);//刷新新申请红色数字
				MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						 initMySeasList();
					}
				});
            }
            
            if(requestCode == 1143){
            	 
            	// A null result intent keeps the previous year and month, and the reload still
            	// runs.
            	if(intent!=null){
            		queryyear =  intent.getStringExtra("qyear");
            		querymonth =  intent.getStringExtra("qmonth");
            	}
            	
            	MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						 initMySeasList();
					}
				});
            	
            }
        }
    }
	
	/**
	 * Each filter handler reads the count shown on its tile, and a tile reading "0" does nothing.
	 * Otherwise it sets isClickQuery, shows its own marker and posts message 0 then 4 from a pool
	 * thread; both go to the same handler and run in that order, so the spinner shows before the
	 * filter is applied.
	 */
	public void onPendingClick(View v) {
		
		String pendingNum = tv_pending.getText().toString();
		
		if(!pendingNum.equals("0")){
			isClickQuery=1;
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable(){
				public void run(){
		     		listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle bundle = new Bundle ();
					// SearchType 0 selects the first state label in message 4's switch.
					bundle.putInt ("SearchType", 0);
					message.setData(bundle);
					message.sendToTarget();
				}
		     });
		};
	}
	
	
	/**
	 * Same flow as onPendingClick with isClickQuery 2 and SearchType 1.
	 */
	public void onSuccessPendClick(View v) {
		String successpendNum = tv_successpend.getText().toString();
		
		if(!successpendNum.equals("0")){
			isClickQuery=2;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.VISIBLE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable(){
				public void run(){
		     		listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle bundle = new Bundle ();
					bundle.putInt ("SearchType", 1);
					message.setData(bundle);
					message.sendToTarget();
				}
		     });
		};
	}
	
	
	/**
	 * Same flow with isClickQuery 3 and SearchType 2.
	 */
	public void onFailurePnedClick(View v) {
		String failpendNum = tv_failurepend.getText().toString();
		
		if(!failpendNum.equals("0")){
			isClickQuery=3;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.VISIBLE);
			MainActivity.cachedThreadPool.execute(new Runnable(){
				public void run(){
		     		listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle bundle = new Bundle ();
					bundle.putInt ("SearchType", 2);
					message.setData(bundle);
					message.sendToTarget();
				}
		     });
		};
	}
	
	
	/**
	 * Same flow with isClickQuery 4 and SearchType 3, hiding all three selection markers.
	 */
	public void onOverClick(View v) {
		String overNum = tv_over.getText().toString();
		
		if(!overNum.equals("0")){
			isClickQuery=4;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable(){
				public void run(){
		     		listHandler.sendEmptyMessage(0);
					Message message = listHandler.obtainMessage();
					message.what = 4;
					Bundle bundle = new Bundle ();
					bundle.putInt ("SearchType", 3);
					message.setData(bundle);
					message.sendToTarget();
				}
		     });
		};
	}
	
	/**
	 * Runs on a pool thread: fetches the month's entries, builds list, then posts message 1 on
	 * success or 3 on failure. Success needs HTTP 200 and a true Result; anything thrown, such as
	 * an I/O error, a non-numeric timeout resource or a missing JSON key, is caught and ends as
	 * message 3, leaving list and the adapter unchanged.
	 */
	private void initMySeasList() {
		
		boolean isOK = false;
		try {
			// The user, year and month travel in the query string; the request body built below is
			// fixed.
			String postUrl =ConfigHelper.getServerWebRoot(this)+ this.getResources().getString(R.string.server_overseas_list_handler);
			postUrl += "?key=" + ConfigHelper.getAppClientAccessServerKey();
			
			postUrl += "&uid=" + CurrentUser.getUserId();
			
			postUrl += "&nyear=" + queryyear;
			
			postUrl += "&nmonth=" + querymonth;
			
			URL url = new URL(postUrl);
			
			HttpURLConnection conn = null;
			
            if ( ConfigHelper.getUseHttps(this) ){
          	  //默认采取https信任所有证书，外部版采取正式证书策略
          	    if ( !Boolean.parseBoolean(getString(R.string.server_real_https)) )
          	    	ToolHelper.trustAllHosts();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if ( !Boolean.parseBoolean(getString(R.string.server_real_https)) )
                	   https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);  
              	        conn = https;  
            } else {
                conn = (HttpURLConnection) url.openConnection();  
            }
            
            // The timeout resources are multiplied by 1000 to get milliseconds, so a value of "30"
            // gives 30000 ms.
            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
    		conn.setDoInput(true);
    		conn.setDoOutput(true);
    		conn.setUseCaches(false);
    		conn.setRequestMethod("POST");
			// The body is a single multipart field with a fixed value, opened by the boundary line
			// and closed by the boundary with trailing dashes.
			final String boundary = "+++++";
    		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			byte[] beginbytes = ("--" + boundary + "\r\n"
							 +  "Content-Disposition: form-data; name=\"" + "getOverSeaslist" + "\";" 
							 +  "\r\n"
							 +  "\r\n"
							 +  "IWantToGetOverSeasList").getBytes("UTF-8");
			byte [] endbytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

			// 走网络去上传吧
			conn.connect();
			// Closing in finally releases the stream even when a write fails, before the exception
			// reaches the outer catch.
			OutputStream out = null;
    		try {
				out = conn.getOutputStream();
				out.write(beginbytes);
				out.write(endbytes);
				out.flush();    		            		            		            		            		            
    		} finally {
    			DownloadHelper.safeClose(out);
    		}
    		
    		// Status codes of 400 and above make getInputStream throw, which the outer catch turns
    		// into message 3.
    		int respCode = conn.getResponseCode();
    		Log.d(TAG, "response code: " + respCode);
    		Log.d(TAG, "response headers: " + conn.getHeaderFields());
    		
    		InputStream in = null;
    		String jsonStr = null;
    		try {
    			in = conn.getInputStream();
		        // getContentLength returns -1 when the length is unknown, so the buffer starts at
		        // 1024 bytes; a declared length of 5000 presizes it to 5000. The loop stops when
		        // read returns -1 at end of stream.
		        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
		        byte[] buf = new byte[1024];
		        int rd;
		        while ((rd = in.read(buf)) > 0) {
		            baos.write(buf, 0, rd);
		        }
		        jsonStr = baos.toString("UTF-8");
    		} finally {       			
    			DownloadHelper.safeClose(in);
    		}

    		Log.d(TAG, "got response from server");
    		// Logs at most the first 256 characters of the body.
    		Log.d(TAG, jsonStr.substring(0, Math.min(256, jsonStr.length())));
    		JSONObject jsonObj = new JSONObject(jsonStr);
    		
    		// Built fresh so a parse failure never leaves a half-filled list in the field.
    		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    		// 检查返回结果
    		if ( respCode == HttpURLConnection.HTTP_OK && jsonObj.getBoolean("Result") == true  ) {
    			// The server's year and month replace the requested ones, so the labels painted on
    			// message 2 show the month the server answered for.
    			queryyear = String.valueOf(jsonObj.getInt("qyear"));
    			querymonth = String.valueOf(jsonObj.getInt("qmonth"));
    			// A missing IsEmpty counts as 1; only then is OverSeasList parsed, otherwise an
    			// empty list is stored and message 1 shows the hint panel.
    			IsEmpty = jsonObj.has("IsEmpty")?jsonObj.getInt("IsEmpty"): 1;
    			if (IsEmpty ==1) {
    				// OverSeasList is read as a string and parsed as its own JSON array.
    				JSONArray sList = new JSONArray(jsonObj.getString("OverSeasList"));
    				
    				for (int i = 0; i < sList.length(); i++) {
    					// tv_number is the 1-based display position and mainindex the 0-based
    					// index into list: the third entry gets "3" and 2.
    					String numberStr = String.valueOf(i + 1) ;
						JSONObject mJsonObj;
    					mJsonObj = sList.getJSONObject(i);
 
    					Map <String, Object> item = new HashMap<String, Object>();
    					item.put("id", mJsonObj.getString("id"));
    					item.put("tv_number", numberStr);
    					item.put("tv_smonthday", mJsonObj.getString("tv_smonthday"));
    					item.put("tv_sapprovestate", mJsonObj.getString("tv_sapprovestate"));
    					item.put("tv_overseasaddress", mJsonObj.getString("tv_overseasaddress"));
    					item.put("tv_reasons", mJsonObj.getString("tv_reasons"));
    					item.put("tv_submitDate", mJsonObj.getString("tv_submitDate"));
    					item.put("ISOVER", mJsonObj.getInt("ISOVER"));
    					item.put("mainindex", i);
    					

    					
    					list.add(item);
					}
    			}
    			
    			// Assigned only after every entry parsed and before message 1 is posted, so the
    			// handler sees the complete list.
    			this.list = list;
    			isOK = true;
    		}
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!isOK) {
			listHandler.sendEmptyMessage(3);
			return ;
		}

		Message message = listHandler.obtainMessage();
		message.what = 1;
		message.sendToTarget();
		
		return ;
	}
	
	/**
	 * Runs on a pool thread started by message 1: fetches the per-state counts for queryyear and
	 * querymonth and posts them as message 2, or message 3 on failure. Request and response
	 * handling match initMySeasList except for the handler resource and the parameter names qyear
	 * and qmonth instead of nyear and nmonth.
	 */
	private void initMySeasTjInfo() {
		
		boolean isOK = false;
		List<Integer> counts = new ArrayList<Integer>();
		try {
			String postUrl =ConfigHelper.getServerWebRoot(this)+ this.getResources().getString(R.string.server_overseas_main_info_handler);
			postUrl += "?key=" + ConfigHelper.getAppClientAccessServerKey();
			
			postUrl += "&uid=" + CurrentUser.getUserId();
			
			postUrl += "&qyear=" + queryyear;
			
			postUrl += "&qmonth=" + querymonth;
			
			URL url = new URL(postUrl);
			
			HttpURLConnection conn = null;
			
            if ( ConfigHelper.getUseHttps(this) ){
          	  //默认采取https信任所有证书，外部版采取正式证书策略
          	    if ( !Boolean.parseBoolean(getString(R.string.server_real_https)) )
          	    	ToolHelper.trustAllHosts();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if ( !Boolean.parseBoolean(getString(R.string.server_real_https)) )
                	   https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);  
              	        conn = https;  
            } else {
                conn = (HttpURLConnection) url.openConnection();  
            }
            
            conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
    		conn.setDoInput(true);
    		conn.setDoOutput(true);
    		conn.setUseCaches(false);
    		conn.setRequestMethod("POST");
			final String boundary = "+++++";
    		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			byte[] beginbytes = ("--" + boundary + "\r\n"
							 +  "Content-Disposition: form-data; name=\"" + "getOverSeaslist" + "\";" 
							 +  "\r\n"
							 +  "\r\n"
							 +  "IWantToGetOverSeasList").getBytes("UTF-8");
			byte [] endbytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

			// 走网络去上传吧
			conn.connect();
			OutputStream out = null;
    		try {
				out = conn.getOutputStream();
				out.write(beginbytes);
				out.write(endbytes);
				out.flush();    		            		            		            		            		            
    		} finally {
    			DownloadHelper.safeClose(out);
    		}
    		
    		int respCode = conn.getResponseCode();
    		Log.d(TAG, "response code: " + respCode);
    		Log.d(TAG, "response headers: " + conn.getHeaderFields());
    		
    		InputStream in = null;
    		String jsonStr = null;
    		try {
    			in = conn.getInputStream();
		        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
		        byte[] buf = new byte[1024];
		        int rd;
		        while ((rd = in.read(buf)) > 0) {
		            baos.write(buf, 0, rd);
		        }
		        jsonStr = baos.toString("UTF-8");
    		} finally {       			
    			DownloadHelper.safeClose(in);
    		}

    		Log.d(TAG, "got response from server");
    		Log.d(TAG, jsonStr.substring(0, Math.min(256, jsonStr.length())));
    		JSONObject jsonObj = new JSONObject(jsonStr);
    		
    		// 检查返回结果
    		if ( respCode == HttpURLConnection.HTTP_OK && jsonObj.getBoolean("Result") == true  ) {
    			int pending;
    			int success_pending;
    			int failure_pending;
    			int apply;
    			pending = jsonObj.getInt("Pending");
    			success_pending = jsonObj.getInt("SuccessPend");
    			failure_pending = jsonObj.getInt("FailurePend");
    			apply = jsonObj.getInt("Apply");
    			
    			// This order fixes the indices message 2 reads: 0 Pending, 1 SuccessPend, 2
    			// FailurePend, 3 Apply, which message 2 does not show.
    			counts.add(pending);
    			counts.add(success_pending);
    			counts.add(failure_pending);
    			counts.add(apply);

    			isOK = true;
    		}
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!isOK) {
			listHandler.sendEmptyMessage(3);
			return ;
		}
		Message message = listHandler.obtainMessage();
		message.what = 2;
		// The counts travel in the message rather than a field, so message 2 receives exactly this
		// list.
		message.obj = counts;
		message.sendToTarget();
		
		return ;
	};
	
	/**
	 * Created with no looper argument while the activity is constructed, so its messages run on
	 * that thread and may touch views. Codes: 0 shows the spinner, 1 list loaded, 2 counts loaded,
	 * 3 failure, 4 apply a state filter.
	 */
	private Handler listHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted())
				return;
			
			if (msg.what == 0) {
				pdg.show();
				
			} else if (msg.what == 1) {
				 // A new adapter over the full list replaces any filtered one, so a reload drops
				 // the filtered view.
				 mAdapter = new OverSeasListAdpter(AppOverSeasList.this, list);
				 ls.setAdapter(mAdapter);
				 ls.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				    	
					 @SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

						 // Relies on the adapter returning the row maps as HashMaps; full and
						 // filtered rows both carry id, tv_sapprovestate, ISOVER, mainindex and
						 // tv_number.
						 HashMap selectItemsMap = (HashMap) adapterView.getItemAtPosition(position);
						 
				         String applicationId = String.valueOf(selectItemsMap.get("id").toString());
					     String smonthday = String.valueOf(selectItemsMap.get("tv_sapprovestate").toString());
					     int ISOVER = Integer.valueOf(selectItemsMap.get("ISOVER").toString());
					     
					     selectMainIndex = Integer.parseInt(selectItemsMap.get("mainindex").toString());
					     
					     if (isClickQuery==1) {
					    	 selectQueryIndex = Integer.parseInt(selectItemsMap.get("tv_number").toString());
						}
					     
					     
					     // Rows in the rejected state or with ISOVER 1 open UserOverSeasInfo with
					     // no result; all others open the submit screen under request code 1043,
					     // whose OK result reloads this month.
					     if (smonthday.equals("审批不通过") || ISOVER == 1) {
					    	  Intent intent = new Intent();
					    	  intent.setClass(AppOverSeasList.this, UserOverSeasInfo.class);
						      intent.putExtra("applicationId", applicationId);
						      startActivity(intent);
						}else {
							Intent intent = new Intent(AppOverSeasList.this, AppOverseasApplySubmit.class);
			    	 		intent.putExtra("applicationId", applicationId);
			    	 		startActivityForResult(intent, 1043);

						}
					 }
			    });
				 
				 // Both branches fetch the counts; IsEmpty only decides whether the list panel or
				 // the hint panel is visible.
				 if(IsEmpty == 1){
					 MainActivity.cachedThreadPool.execute(new Runnable(){
							public void run(){
								 initMySeasTjInfo();
							}
						});
					 
					 ll_List.setVisibility(View.VISIBLE);
					ll_Hint.setVisibility(View.GONE);

				 }else{
					 MainActivity.cachedThreadPool.execute(new Runnable(){
							public void run(){
								 initMySeasTjInfo();
							}
						});
					ll_Hint.setVisibility(View.VISIBLE);
					 ll_List.setVisibility(View.GONE);

				 }
				
				pdg.dismiss();

				OfflineMsgHelper.requestMyCurrentLocation(AppOverSeasList.this);

			}else if (msg.what == 2) {
				// Counts arrive in the order built by initMySeasTjInfo; index 3 is not shown.
				listtj = (List<Integer>) msg.obj;
				tv_Select1.setVisibility(View.GONE);
				tv_Select2.setVisibility(View.GONE);
				tv_Select3.setVisibility(View.GONE);
				// Tiles are reset to the default colour and "0" first, so a state whose count
				// dropped to zero does not keep its old colour and number. Each positive count
				// then repaints its tile: with counts 2, 0, 1 the first and third tiles are
				// coloured and the second stays "0".
				ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
				ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
				ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
				
				tv_pending.setText("0");
				tv_successpend.setText("0");
				tv_failurepend.setText("0");
		 			
				// Set here because initMySeasList may have replaced queryyear and querymonth with
				// the server's values.
				tv_qyear.setText(queryyear+"年");
				tv_qmonth.setText(querymonth+"月");
				
				if(listtj.get(0) > 0){
					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
					tv_pending.setText(listtj.get(0).toString());
				}
				if(listtj.get(1) > 0){
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
					tv_successpend.setText(listtj.get(1).toString());
				}
				if(listtj.get(2) > 0){
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
					tv_failurepend.setText(listtj.get(2).toString());
				}
				
			}else if (msg.what == 3) {
				// Failure only dismisses the spinner; the previous list and counts stay on screen.
				pdg.dismiss();
			}else if (msg.what == 4) {
				Bundle bundle = msg.getData();
				int type = bundle.getInt("SearchType");
				
				String TitleStr = "";
				// SearchType picks the state label compared against each row's tv_sapprovestate.
				switch (type) {
				case 0:
					TitleStr = "审批中";
					break;
				case 1:
					TitleStr = "审批通过";
					break;
				case 2:
					TitleStr =  "审批不通过";
					break;
				case 3:
					TitleStr =  "已完结";
					break;
				}
				
				List<Map<String, Object>> newlist = new ArrayList<Map<String,Object>>();

				// numbering counts only the matching entries
				int number = 1;
				// Rows are copied, not shared: with states A, B, A and A chosen, newlist gets two
				// rows numbered "1" and "2" keeping mainindex 0 and 2, so taps still map back to
				// list.
				for (int i = 0; i < list.size(); i++) {
					Map <String, Object> item = new HashMap<String, Object>();

					if (list.get(i).get("tv_sapprovestate").equals(TitleStr)) {
						String numberStr = String.valueOf(number) ;
						item.put("id", list.get(i).get("id"));
						item.put("tv_number", numberStr);
						item.put("tv_smonthday", list.get(i).get("tv_smonthday"));
						item.put("tv_sapprovestate", list.get(i).get("tv_sapprovestate"));
						item.put("tv_overseasaddress", list.get(i).get("tv_overseasaddress"));
						item.put("tv_reasons", list.get(i).get("tv_reasons"));
						item.put("tv_submitDate", list.get(i).get("tv_submitDate"));
						item.put("mainindex", list.get(i).get("mainindex"));
						item.put("ISOVER", list.get(i).get("ISOVER"));
						newlist.add(item);
						number++;
					}
					
					
				}
	 			
				// The filtered list gets its own adapter; the full list stays in list for the next
				// filter or tap.
				listquery =  newlist ;
				
				mAdapterquery = new OverSeasListAdpter(AppOverSeasList.this, listquery);
				 ls.setAdapter(mAdapterquery);

				
				pdg.dismiss();
			}
		   
		   

			super.handleMessage(msg);
		}

	};
	
	
}
