/*
 * Lists the current user's schedules in pages of 15, loaded by posting the search box text to a
 * server handler and appending the parsed ScheduleModel items to the adapter. DownScheduleTask
 * reloads from page 1 in three cases: on start, after a search change, and when an add or detail
 * screen it started returns RESULT_OK. GetMoreScheduleTask, started by pulling the list, fetches
 * the next page. Both tasks call downloadScheduleList on a background thread, which fills
 * scheduleListTemp, and then copy that list into scheduleList on the UI thread. isSearching and
 * searchPending hold back text changes made during a download and replay them as one reload
 * afterwards.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleListActivity extends Activity{
	
	private  ConnectivityManager sockMan;
	private  LinearLayout loadingProgress;
	private  InputMethodManager imm;
	private  PullToRefreshListView lstData;
	private  ListView mActualListView;
	private  EditText txtSearch;
	
	/**
	 * One-based page number sent as pgi. DownScheduleTask always runs with it reset to 1;
	 * GetMoreScheduleTask raises it before its request and lowers it again when the request fails.
	 */
	private  int currentPageIndex;
	private  ScheduleListViewAdapter adapter;
	private  List<ScheduleModel> scheduleList;
	/**
	 * Filled by the background download and read only in onPostExecute, so scheduleList itself is
	 * changed only on the UI thread.
	 */
	private  List<ScheduleModel> scheduleListTemp;
	private  ProgressDialog mainPd;
	private  boolean isSearching=false;
	/**
	 * Cleared when a page returns fewer than pageSize items, so later pulls return 3 without a
	 * request, until a reload sets it again.
	 */
	private  boolean canPullData=true;
	private  boolean searchPending=false;
	/**
	 * Written on the UI thread in onPreExecute and read on the background thread by
	 * getScheduleParam.
	 */
	private  volatile String searchCondition="";
	private  final int pageSize=15;
	
	private  LinearLayout addView;
	private  LinearLayout switchView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.menu3_schedule_listview);
		
		init();
	}
	
	private void init(){
		TextView title=(TextView)findViewById(R.id.tv_title);
		TextView newTitle=(TextView)findViewById(R.id.tv_new);
		
		if(ConfigHelper.getIsNxOA(this)){
			title.setText("我的日志");
			newTitle.setText("新建日志");
		}
		
		ImageButton btnBack=(ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		addView=(LinearLayout)findViewById(R.id.ll_add_new);
		switchView=(LinearLayout)findViewById(R.id.ll_switch_view);
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		addView.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		      Intent intent = new Intent(ScheduleListActivity.this, ScheduleAddNew.class);
			  // Adding and opening a schedule share request code 1001, so either screen returning
			  // RESULT_OK reloads the list.
			  startActivityForResult(intent, 1001);
		  }
		});
		
		loadingProgress=(LinearLayout) findViewById(R.id.ll_progress);
		
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        txtSearch=(EditText)findViewById(R.id.et_search);
        // The cursor stays hidden until the search box is first touched; the listener returns
        // false so the box still takes focus normally.
        txtSearch.setCursorVisible(false);
        txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtSearch.setCursorVisible(true);
				return false;
			}
		});
        txtSearch.addTextChangedListener(watcher);
        
        lstData = (PullToRefreshListView) findViewById(R.id.listview);
		ILoadingLayout loadingLabels = lstData.getLoadingLayoutProxy();
		loadingLabels.setPullLabel("上拉查看更多记录...");
		loadingLabels.setRefreshingLabel("正在加载，请稍后...");
		loadingLabels.setReleaseLabel("放开加载更多...");
		lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Every pull starts a next-page task, even when canPullData is false; that case is
				// answered without using the network.
				new GetMoreScheduleTask().execute();
			}
		});
		
		mActualListView = lstData.getRefreshableView();
		mActualListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // Touching the list hides the keyboard; returning false lets scrolling and item
			    // clicks go on.
			    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				return false;
			}
		});
		
		mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			  // The pull-to-refresh list puts one header row before the data, so position 1 maps
			  // to scheduleList item 0. Items with an empty ID do not open.
			  ScheduleModel schedule=scheduleList.get(position-1);
			  if(!schedule.getID().isEmpty()){
			     Intent intent = new Intent(ScheduleListActivity.this, ScheduleInfoActivity.class);
			     intent.putExtra("ScheduleID", schedule.getID());
			     startActivityForResult(intent, 1001);
			  }
		  }
		});
		
		scheduleList=new ArrayList<ScheduleModel>();
		scheduleListTemp=new ArrayList<ScheduleModel>();
		adapter=new ScheduleListViewAdapter(this, R.layout.menu3_schedule_listview_item, scheduleList);
		mActualListView.setAdapter(adapter);
		
		currentPageIndex=1;
		new DownScheduleTask().execute();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == 1001){
	      if(resultCode == Activity.RESULT_OK){
	        currentPageIndex=1;
	        canPullData=true;
	        new DownScheduleTask().execute();
	      }
	    }
    }
	
	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// A change made while a download runs is only remembered; runPendingSearch replays it
			// after that task finishes.
			if(isSearching) {
				searchPending=true;
				return;
			}
			else {
				currentPageIndex=1;
				canPullData=true;
				new DownScheduleTask().execute();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			
		}
	};
	
	// Returns -1 when no network, 0 on server error, 1 when a page was loaded, 2 when the last page was loaded
	private Integer downloadScheduleList(){
        // With no active network this returns -1 before scheduleListTemp is cleared, but the tasks
        // read that list only for results 1 and 2.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	    if (info == null) return -1;
		    
	    String netType=info.getTypeName();
	    int nType=-1;
	    // Only a connected network of type wifi, mobile or cellular is used; any other type also
	    // gives -1.
	    if (info.isConnected()&&(netType.toLowerCase().equals("wifi")||
	    	                     netType.toLowerCase().equals("mobile")||
	    	                     netType.toLowerCase().equals("cellular"))) {        
	    	    try{
	    	 	    // Emptied first so the items of one request are never appended a second time.
	    	 	    scheduleListTemp.clear();
				    URL url = new URL(ConfigHelper.getServerWebRoot(ScheduleListActivity.this)+getString(R.string.server_down_schedule_list_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getMapUserId()+"&pgi="+currentPageIndex);
				    HttpURLConnection conn = null;
					if(ConfigHelper.getUseHttps(ScheduleListActivity.this)){
				    	if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
				    	  ToolHelper.trustAllHosts();
				        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				        conn=httpsConn;
				        if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
				          httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}else conn = (HttpURLConnection) url.openConnection();
					
				    // Timeouts are read from string resources as seconds and converted to
				    // milliseconds, so "30" gives 30000.
				    conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
				    conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
				    conn.setDoInput(true);
				    conn.setDoOutput(true);
				    conn.setUseCaches(false);
				    conn.setRequestMethod("POST");
				    // The body is a single multipart part named downScheduleList whose value is
				    // the JSON from getScheduleParam, closed by the suffix written below.
				    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			            
                	String sScheduleParam="--+++++\r\nContent-Disposition: form-data; name=\"downScheduleList\";\r\n\r\n"+getScheduleParam();
                	byte[] prefix = sScheduleParam.getBytes("UTF-8");
					byte[] suffix = "\r\n--+++++--\r\n".getBytes("UTF-8");
                	
                	conn.connect();

                    OutputStream out = null;
                    try {
                        out = conn.getOutputStream();
                        out.write(prefix);
                        out.write(suffix);
                        out.flush();
                    }finally {
                        DownloadHelper.safeClose(out);
                    }
                    
                    final int responseCode = conn.getResponseCode();
                    String content;
                    
                    InputStream is = null;
                    try {
                        is = conn.getInputStream();
                        // getContentLength is -1 when the server sends no length, so the buffer
                        // then starts at 1024 bytes and grows as needed.
                        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        while((bytesRead = is.read(buffer)) > 0) {
                            byteArrayOut.write(buffer, 0, bytesRead);
                        }
                        content = byteArrayOut.toString("UTF-8");
                    }finally {
                        DownloadHelper.safeClose(is);
                    }
                    
                    // Any failure up to here, such as getInputStream throwing on an error status
                    // or a body that is not JSON, lands in the outer catch and gives 0.
                    JSONObject json = new JSONObject(content);
                    if (responseCode == HttpURLConnection.HTTP_OK && json.getBoolean("Result")) {
                    	nType=1;
                    	// A malformed schedule list keeps the result reached so far
                    	try {
				    	JSONArray arrSchedule = new JSONArray(json.getString("ScheduleList"));
				    	// A page shorter than pageSize is the last one. For example, 7 items give
				    	// 2 and stop further pulls, while 15 items give 1. After a last page of
				    	// exactly 15 items, the next pull gets 0 items and gives 2.
				    	if(arrSchedule.length()==0||arrSchedule.length()<pageSize) {
    	        	      canPullData=false;
    	        	      nType=2;
    	                }else nType=1;
    	                
    	                for(int i = 0; i < arrSchedule.length(); i++) {
    	                	ScheduleModel schedule = new ScheduleModel(arrSchedule.getJSONObject(i));
    	                	scheduleListTemp.add(schedule);
    	                }
                    	}catch (Exception e) {
                    		e.printStackTrace();
                    	}
				    }else nType=0;
			    }catch (Exception e) {
				    e.printStackTrace();
				    nType=0;
			    }
			    
	        }else nType=-1;
	    return nType;
	}
	
	/**
	 * Wraps the current search text as the condition field of a JSON object; if building it fails,
	 * an empty string is returned instead.
	 */
	private String getScheduleParam(){
		try{
           JSONObject jsnConditionInfo = new JSONObject();
           jsnConditionInfo.put("condition", searchCondition);
           return jsnConditionInfo.toString();
		}catch(JSONException e){
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Called at the end of each task. All text changes made while it ran collapse into one reload
	 * from page 1, which reads the search box as it is then. For example, typing "a" then "ab"
	 * during a download sends only "ab".
	 */
	private void runPendingSearch(){
		if(searchPending){
			searchPending=false;
			currentPageIndex=1;
			canPullData=true;
			new DownScheduleTask().execute();
		}
	}
	
	private class GetMoreScheduleTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// The search text is captured on the UI thread so the next page matches the search now
			// shown.
			searchCondition=txtSearch.getText().toString();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			isSearching=true;
			if(canPullData){
			   // Raised before the request so that pgi names the next page, for example 2 after
			   // the first load; results -1 and 0 lower it back so the next pull retries the same
			   // page.
			   currentPageIndex = currentPageIndex + 1;
			   return downloadScheduleList();
			}else{
			   // 3 means no request was made because the last page is already shown.
			   return 3;
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			lstData.onRefreshComplete();
			isSearching=false;
			switch(result){
			case 0:
				currentPageIndex = currentPageIndex - 1;
				Toast.makeText(ScheduleListActivity.this,"服务器连接异常！",Toast.LENGTH_SHORT).show();
				break;
			case -1:
				currentPageIndex = currentPageIndex - 1;
				Toast.makeText(ScheduleListActivity.this,"网络连接不可用，请稍后再试！",Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(currentPageIndex==1){
					scheduleList.clear();
				}
				
				scheduleList.addAll(scheduleListTemp);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				if(currentPageIndex==1){
					scheduleList.clear();
				}
				
				scheduleList.addAll(scheduleListTemp);
				adapter.notifyDataSetChanged();
			// Case 2 has no break, so appending the last page also shows the all-loaded toast of
			// case 3.
			case 3:
			    Toast.makeText(ScheduleListActivity.this,"日程已全部加载！",Toast.LENGTH_SHORT).show();
			    break;
			}
			// Runs after isSearching is cleared, so the replayed reload is not itself held back.
			runPendingSearch();
		}
	}
	
	class DownScheduleTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work starts, so any text change from here
			// on is held back.
			isSearching=true;
			searchCondition=txtSearch.getText().toString();
			loadingProgress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Integer doInBackground(Void... params) {
			return downloadScheduleList();
		}
		@Override
		protected void onPostExecute(Integer result) {
			loadingProgress.setVisibility(View.GONE);
			isSearching=false;
			
			switch(result){
			case 0:
				Toast.makeText(ScheduleListActivity.this,"服务器连接异常！",Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(ScheduleListActivity.this,"网络连接不可用，请稍后再试！",Toast.LENGTH_SHORT).show();
				break;
			case 1:
			case 2:
				// Callers reset currentPageIndex to 1 before starting this task, so the list is
				// replaced rather than extended.
				if(currentPageIndex==1){
					scheduleList.clear();
				}
				
				scheduleList.addAll(scheduleListTemp);
				adapter.notifyDataSetChanged();
				break;
			}
			runPendingSearch();
		}
	}

}
