/*
 * Shows one workplace's attendance summary for a single day: on-time, late and early-leave counts,
 * plus a grid of the people listed. onCreate reads the caller's extras, shows a blocking spinner
 * and runs initAttendanceInfoCountO on the shared thread pool. That worker POSTs a small multipart
 * form, parses the JSON reply into the count fields and mDataArrays, then sends message 1
 * (success) or 2 (failure) to searchAttendanceListHandler. The handler fills the views on the main
 * thread and builds the grid via initUser. Tapping a non-zero count opens PlaceStatisticList, and
 * tapping a person opens MyAttendanceInfoList.
 */
package net.pelvonia.android.attendance.overview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListGroupPersonViewAdapter;
import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendancePlaceInfoList extends Activity{
	private static final String TAG = "AttendancePlaceInfoList";
	private SwipeRefreshLayout mSwipeLayout; 
	private TextView tv_nowWeekDay;
	private TextView tv_nowDate,tv_workPlaceCount;
	private TextView tv_workPlace;
	private TextView tv_workPlacePunctualA; //上午准时出勤
	private TextView tv_workPlaceLateA; //上午迟到
	private TextView tv_workPlaceLeaveEarlyA; //上午早退
	private TextView tv_workPlacePunctualP; //下午准时出勤
	private TextView tv_workPlaceLateP; //下午迟到
	private TextView tv_workPlaceLeaveEarlyP; //下午早退
	private TextView tv_sginInAM,tv_title,tv_bottomA;
	private RelativeLayout rl_showList;
	private LinearLayout ll_pm;
	private ImageView img_showList;
	private ListView listPlace;
	private String nowWeekDay="" ,nowDate="";
	/**
	 * Stays -1 until onCreate reads it from the extras; 1 selects the separate morning and
	 * afternoon layout, and any other value selects the all-day layout.
	 */
	private int typeId=-1;
	/**
	 * Sent to the server as the pid query parameter, and passed on to the next screens under the
	 * key placeID.
	 */
	private String pid="";
	private String placeName = "";
	/**
	 * The count fields are written by the worker thread before it sends its message, and read by
	 * the handler on the main thread only after that message arrives.
	 */
	private int workPlaceCount =0; //单位当前值班人数
	private int workPlacePunctualA = 0;  //上午准时出勤数
	private int workPlaceLateA = 0;  //上午迟到人数
	private int workPlaceLeaveEarlyA = 0;  //上午早退人数
	private int workPlacePunctualP = 0;  //下午准时出勤数
	private int workPlaceLateP = 0;  //下午迟到人数
	private int workPlaceLeaveEarlyP = 0;  //下午早退人数
	private ListGroupPersonViewAdapter mAdapter;
	private ProgressDialog pdg;
	/**
	 * Filled by the worker thread and handed to the adapter in initUser; items are only appended
	 * here, never cleared.
	 */
	private ArrayList<GroupPersonItem> mDataArrays;
	private GridView lstGrid;
	/**
	 * Path prefix for head images; each person's user id and the head file extension are appended
	 * to it.
	 */
	private String userHeadPicCache;
	private List<Map<String, Object>> listPlaceMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
	    setContentView(R.layout.app_attendance_place_info_list);  
	    
	    lstGrid = (GridView)findViewById(R.id.gv_userList);
	    
	    tv_nowWeekDay = (TextView)findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView)findViewById(R.id.tv_nowDate);
		tv_workPlace = (TextView)findViewById(R.id.tv_workPlace);
		tv_workPlaceCount = (TextView)findViewById(R.id.tv_workPlaceCount);
		tv_workPlacePunctualA = (TextView)findViewById(R.id.tv_workPlacePunctualA);
		tv_workPlaceLateA = (TextView)findViewById(R.id.tv_workPlaceLateA);
		tv_workPlaceLeaveEarlyA = (TextView)findViewById(R.id.tv_workPlaceLeaveEarlyA);
		tv_workPlacePunctualP = (TextView)findViewById(R.id.tv_workPlacePunctualP);
		tv_workPlaceLateP = (TextView)findViewById(R.id.tv_workPlaceLateP);
		tv_workPlaceLeaveEarlyP = (TextView)findViewById(R.id.tv_workPlaceLeaveEarlyP);
		tv_sginInAM = (TextView)findViewById(R.id.tv_sginInAM);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_bottomA = (TextView)findViewById(R.id.tv_bottomA);
		rl_showList = (RelativeLayout)findViewById(R.id.rl_showList);
		ll_pm =(LinearLayout)findViewById(R.id.ll_pm);
		img_showList = (ImageView)findViewById(R.id.img_showList);
		  
	    mDataArrays = new ArrayList<GroupPersonItem>(); 
	    userHeadPicCache= ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
	    // The dialog is shown before the fetch starts and cannot be cancelled, so the screen stays
	    // blocked until the handler dismisses it in case 1 or case 2.
	    pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		
	  //接收调用值
		Bundle extras = this.getIntent().getExtras();
		// The caller must supply these extras; getExtras returns null when none were put, and this
		// line would then throw.
		nowWeekDay= extras.getString("nowWeekDay");
		nowDate= extras.getString("nowDate");
		// Bundle.getInt returns 0 for a missing key, so a caller that omits typeId gets the
		// all-day layout.
		typeId= extras.getInt("typeId");
		pid= extras.getString("pid");
		placeName= extras.getString("placeName");
		
	    // 返回
		ImageButton btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 回到首页
		ImageButton btn_backHome = (ImageButton) this.findViewById(R.id.btn_backHome);
		btn_backHome.setOnTouchListener(ToolHelper.TouchDark);
		btn_backHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AttendancePlaceInfoList.this, AppAttendanceOverView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除任务栈中位于首页之上的Activity
				startActivity(intent);
				finish();
			}
		});
		/*
		*	后台线程读出签到数据
		**/
		Runnable r = new Runnable() {
			@Override
			public void run() {
			initAttendanceInfoCountO();
		  }
		};
		// The HTTP request runs off the main thread because Android does not allow network I/O on
		// the UI thread; results return only through the handler.
		MainActivity.cachedThreadPool.execute(r);
	}
	//获取记录总数
	private void initAttendanceInfoCountO(){
		// Stays false unless the response is HTTP 200, its Result flag is true and every user
		// entry parses; any exception leaves it false.
		Boolean bl = false;
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection httpConn = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Multipart framing values: each part starts with two hyphens plus the boundary, and the
		// body ends with two hyphens, the boundary and two more hyphens.
		String boundary = "+++++";
		String iKey = "getAttandencePlaceInfoCount";
		String iValue = "IWantToGetAttandencePlaceInfoCount";
		String localCharset = "UTF-8"; //UTF-8
		String logTag = "AttendancePlaceInfoList";
		// The query date is rebuilt from nowDate by turning 年 and 月 into hyphens and dropping 日,
		// so Y年M月D日 becomes Y-M-D; the access key, typeId and pid also go in the query string.
		try {
			//以POST方式提交查询请求
			URL url = new URL(ConfigHelper.getServerWebRoot(AttendancePlaceInfoList.this) + getResources().getString(R.string.server_attendance_place_info_list_handler) + "?key="+ConfigHelper.getAppClientAccessServerKey()+"&typeId="+typeId+"&pid="+pid+"&qdate="+
									nowDate.replace("年", "-").replace("月", "-").replace("日", ""));
	        
			if (ConfigHelper.getUseHttps(AttendancePlaceInfoList.this)) {
	        	//always trust https sites
	        	if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
	        		ToolHelper.trustAllHosts();
	        	}
	        	HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
	        	httpConn = httpsConn;
	        	//if false do not verify
	        	if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
	        		httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
	        	}
	        }else{
	        	httpConn = (HttpURLConnection) url.openConnection();
	        }
	        
	        // The timeout resources hold seconds and are multiplied by 1000 for milliseconds; a
	        // non-numeric value throws NumberFormatException, which the outer catch reports as a
	        // failed load.
	        httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
	        httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);     
	        httpConn.setDoInput(true);
	        httpConn.setDoOutput(true); 
	        httpConn.setUseCaches(false); 
	        httpConn.setRequestMethod("POST");
	        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);  
	
	        // The body carries one form field named iKey with the value iValue: the boundary line,
	        // a Content-Disposition header, a blank line, then the value.
	        StringBuilder sb1 = new StringBuilder();
        	sb1.append(twoHyphens);
        	sb1.append(boundary);
        	sb1.append(lineEnd);
        	sb1.append("Content-Disposition: form-data; name=\"" + iKey + "\";");
        	sb1.append(lineEnd);
        	sb1.append(lineEnd);
        	sb1.append(iValue);

        	byte[] data1 = sb1.toString().getBytes(localCharset);
	         
        	// Closes the multipart body: CRLF, then two hyphens, the boundary and two hyphens,
        	// then CRLF.
        	byte[] end_data = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes(localCharset);

        	httpConn.connect();
        	
        	// The output stream is closed in finally, so it is released even when a write fails.
        	try{
        		out = httpConn.getOutputStream();
        	
        		out.write(data1);
        	
        		out.write(end_data);
        	
        		out.flush();
        	}finally{
        		DownloadHelper.safeClose(out);
        	}
        
        	// The status code is read before the body. For error statuses getInputStream throws,
        	// so the flow jumps to the catch and the load counts as failed.
        	int rsp_code = httpConn.getResponseCode();
        	Log.d(logTag, "response code: " + rsp_code);
        	Log.d(logTag, "response headers: " + httpConn.getHeaderFields());
        	String result = null;
        	//read response from server
        	try{
        		in = httpConn.getInputStream();
            
        		// The starting capacity is the larger of the content length and 1024;
        		// getContentLength gives -1 when the length is unknown, so the buffer then starts
        		// at 1024 bytes.
        		ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
            
	            byte[] buffer = new byte[1024];
	            
	            int bytesRead = 0;
	            
	            // read returns -1 at end of stream, which ends the loop; the bytes collected so
	            // far are decoded as UTF-8 below.
	            while ( (bytesRead = in.read(buffer)) > 0) {
	                
	                responseBytes.write(buffer, 0, bytesRead);
	            }
	            result =  responseBytes.toString("UTF-8");
        	}finally{
        		DownloadHelper.safeClose(in);
        	}
        	
            Log.d(logTag, "got response from server");
            // Logs at most the first 256 characters, so a long reply does not flood the log.
            Log.d(logTag, result.substring(0, Math.min(256, result.length())));
            JSONObject json = new JSONObject(result);
            // Both conditions are needed; a 200 reply whose Result is false still leaves bl false
            // and leads to message 2.
            if (rsp_code == 200 && json.getBoolean("Result")) {
            	workPlaceCount = json.getInt("workPlaceCount");
            	workPlacePunctualA =json.getInt("workPlacePunctualA");
            	workPlaceLateA =json.getInt("workPlaceLateA");
            	workPlaceLeaveEarlyA =json.getInt("workPlaceLeaveEarlyA");
            	workPlacePunctualP =json.getInt("workPlacePunctualP");
            	workPlaceLateP =json.getInt("workPlaceLateP");
            	workPlaceLeaveEarlyP =json.getInt("workPlaceLeaveEarlyP");
            	
            	// The user list is read through getString and parsed again into an array; each
            	// entry supplies USERID and U_CNAME.
            	JSONArray dataArray = new JSONArray(json.getString("workPlaceUserList"));
      	        for (int i = 0; i < dataArray.length(); i++) {
        			JSONObject obj = dataArray.getJSONObject(i);
        			GroupPersonItem item = new GroupPersonItem();
        			// USERID arrives as text and is parsed to an int. A non-numeric id throws and
        			// fails the whole load, though items added before it stay in mDataArrays.
        			item.setUserId(Integer.valueOf(obj.getString("USERID")));
        	        item.setName(obj.getString("U_CNAME"));
        	        // The local head path is the cache prefix, then the id, then the extension;
        	        // for id 42 it is the prefix followed by 42 and the extension.
        	        item.setLocalHeadFile(userHeadPicCache+Integer.valueOf(obj.getString("USERID"))+getString(R.string.user_head_extension)); 
        	        mDataArrays.add(item);
        	    }
      	        // Set only after every entry has been added, so success means the full list was
      	        // parsed.
      	        bl = true;
            }
        }catch(Exception e){
			e.printStackTrace();
		}
		// Each call sends exactly one message: 2 on any failure and 1 on success, both delivered
		// to the handler on the main thread.
		if (!bl) {
			searchAttendanceListHandler.sendEmptyMessage(2);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}
	/**
	 * Created while the activity object is built on the main thread, so handleMessage runs there
	 * and can update views.
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
				case 1:
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					tv_workPlace.setText(placeName);//单位名称
					tv_workPlaceCount.setText(String.valueOf(workPlaceCount));//值班人数
					tv_workPlacePunctualA.setText(String.valueOf(workPlacePunctualA));//上午准时出勤
					tv_workPlaceLateA.setText(String.valueOf(workPlaceLateA));//上午迟到
					// With typeId 1, every morning and afternoon count is shown and the afternoon
					// row is made visible. Otherwise the page shows a single all-day punch, and
					// its early-leave slot shows the afternoon early-leave count.
					if(typeId==1){
						tv_sginInAM.setText("上午打卡");//上午打卡
						tv_workPlaceLeaveEarlyA.setText(String.valueOf(workPlaceLeaveEarlyA));//上午早退
						tv_workPlacePunctualP.setText(String.valueOf(workPlacePunctualP));//下午准时出勤
						tv_workPlaceLateP.setText(String.valueOf(workPlaceLateP));//下午迟到
						tv_workPlaceLeaveEarlyP.setText(String.valueOf(workPlaceLeaveEarlyP));//下午早退
						ll_pm.setVisibility(View.VISIBLE); //显示
						tv_title.setText("考勤汇总-非驻外"); //提示语
					}else{
						tv_sginInAM.setText("全天打卡");//全天打卡
						tv_workPlaceLeaveEarlyA.setText(String.valueOf(workPlaceLeaveEarlyP));//全天早退取下午早退数
						tv_title.setText("考勤汇总");
					}
					//列表显示
          			initUser();
					pdg.dismiss();
					break;
				case 2:
					// On failure, the counts and grid stay unfilled and only a long toast is
					// shown.
					pdg.dismiss();
					Toast.makeText(AttendancePlaceInfoList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	/*
	 * 
	 准时出勤
	 **/
	public void choosePunctualAClick(View view){
		// The tap is ignored while the displayed count reads exactly "0", so an empty category
		// never opens the detail list.
		if(!tv_workPlacePunctualA.getText().toString().equals("0"))
		{
			Intent intent = new Intent();
			intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", typeId);
			// tjId picks the category (0 on time, 1 late, 2 early leave), and stateId picks the
			// period: 1 for morning counts, 3 for afternoon counts, and 2 or 4 for early leave.
			intent.putExtra("tjId", 0); //0准时 1迟到 2早退
			intent.putExtra("placeID", pid);
			intent.putExtra("placeName", placeName);
			intent.putExtra("stateId", 1);
			startActivity(intent);
		}
	}
	/*
	 * 
	 上午迟到
	 **/
	public void chooseLateAClick(View view){
		if(!tv_workPlaceLateA.getText().toString().equals("0"))
		{
			Intent intent = new Intent();
			intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", typeId);
			intent.putExtra("tjId", 1); //0准时 1迟到 2早退
			intent.putExtra("placeID", pid);
			intent.putExtra("placeName", placeName);
			intent.putExtra("stateId", 1);
			startActivity(intent);
		}
	}
	/*
	 * 
	 上午早退
	 **/
	public void chooseLeaveEarlyAClick(View view){
		if(!tv_workPlaceLeaveEarlyA.getText().toString().equals("0"))
		{
			Intent intent = new Intent();
			intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", typeId);
			intent.putExtra("tjId", 2); //0准时 1迟到 2早退
			intent.putExtra("placeID", pid);
			intent.putExtra("placeName", placeName);
			// With typeId 1 this slot is morning early leave (stateId 2). In the all-day layout it
			// shows the afternoon early-leave count, so it asks for stateId 4 to match.
			if(typeId==1)
				intent.putExtra("stateId", 2);
			else
				intent.putExtra("stateId", 4); 
			startActivity(intent);
		}
	}
	/*
	 * 
	 下午准时出勤
	 **/
	public void choosePunctualPClick(View view){
		if(!tv_workPlacePunctualP.getText().toString().equals("0"))
		{
			Intent intent = new Intent();
			intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", typeId);
			intent.putExtra("tjId", 0); //0准时 1迟到 2早退
			intent.putExtra("placeID", pid);
			intent.putExtra("placeName", placeName);
			// stateId 3 marks the afternoon period, shared with the afternoon late list below.
			intent.putExtra("stateId", 3);
			startActivity(intent);
		}
	}
	/*
	 * 
	 下午迟到
	 **/
	public void chooseLatePClick(View view){
		if(!tv_workPlaceLateP.getText().toString().equals("0"))
		{
			Intent intent = new Intent();
			intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", typeId);
			intent.putExtra("tjId", 1); //0准时 1迟到 2早退
			intent.putExtra("placeID", pid);
			intent.putExtra("placeName", placeName);
			intent.putExtra("stateId", 3);
			startActivity(intent);
		}
	}
	/*
	 * 
	 下午早退
	 **/
	public void chooseLeaveEarlyPClick(View view){
		if(!tv_workPlaceLeaveEarlyP.getText().toString().equals("0"))
		{
			Intent intent = new Intent();
			intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			intent.putExtra("typeId", typeId);
			intent.putExtra("tjId", 2); //0准时 1迟到 2早退
			intent.putExtra("placeID", pid);
			intent.putExtra("placeName", placeName);
			// Afternoon early leave always uses stateId 4, the same value the all-day early-leave
			// slot sends.
			intent.putExtra("stateId", 4);
			startActivity(intent);
		}
	}
	/*
	 * 
	 显示/隐藏签到人员列表
	 **/
	public void showClick(View view){
		// Toggles between GONE and VISIBLE and swaps the arrow icon to match. Any state other than
		// GONE, including INVISIBLE, is treated as shown and gets hidden.
		if(rl_showList.getVisibility()==View.GONE){
			rl_showList.setVisibility(View.VISIBLE);
			img_showList.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
		}else{
			rl_showList.setVisibility(View.GONE);
			img_showList.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
		}
	}
	/* 
	 * 初始化加载
	 */
	private void initUser(){

		// The adapter wraps the same list the worker filled; this runs once per successful load,
		// from the handler.
		mAdapter = new ListGroupPersonViewAdapter(this, mDataArrays);	
		
		lstGrid.setAdapter(mAdapter);
		/**
		 * 点击人员转向其考勤记录页面
		 */
		lstGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// position indexes mDataArrays directly, which matches the order the adapter was
				// given.
				GroupPersonItem lineItem = (GroupPersonItem) mDataArrays.get(position);
				Intent intent = new Intent();
				intent.setClass(AttendancePlaceInfoList.this, MyAttendanceInfoList.class);
				intent.putExtra("nowWeekDay", nowWeekDay);
				intent.putExtra("nowDate", nowDate);
				intent.putExtra("placeID", pid);
				intent.putExtra("placeName", placeName);
				intent.putExtra("userName", lineItem.getName());
				intent.putExtra("userID", lineItem.getUserId());
				// The value under the key imgUrl is the local head file path built during parsing.
				intent.putExtra("imgUrl", lineItem.getLocaHeadFile());
				startActivity(intent);
				
			}
		});
	}
	/**
	 * Posts a task that turns off the swipe layout's refreshing indicator after a one-second
	 * delay.
	 */
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	mSwipeLayout.setRefreshing(false);
		    }
		}, 1000);                          
	} 
}
