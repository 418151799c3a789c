/*
 * Shows the current user's business trips for one year and month, fetched from the server on a
 * pool thread, with three status tiles that show counts and filter the list. onCreate picks the
 * month from the launching extras or from the current Shanghai time, shows a spinner and starts
 * initMyBusinesStripList. That method posts message 1 to listHandler, which binds the list and
 * starts initMyBusinesStripCount; its message 2 fills the tiles, and a tile click sends message 4
 * to filter the loaded list on the main thread. The fields queryyear, querymonth, list and IsEmpty
 * are written on pool threads and read on the main thread through the handler. Returns from the
 * apply, end and month-picker screens in onActivityResult reload the list.
 */
package net.pelvonia.android.businesstrip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import net.pelvonia.android.adapters.ListBusinessTripAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的出差列表
 */
public class AppBusinesStripList extends Activity 
{
	private static final String TAG = "AppBusinesStripList";

    /**
     * Single list view; it is rebound to the full adapter by message 1 and to a filtered adapter
     * by message 4.
     */
    private ListView ls;
    
    private LinearLayout ll_pending;
    private LinearLayout ll_successPend;
    private LinearLayout ll_failurePned;
    private LinearLayout ll_over;
    
    private TextView tv_pending;
    private TextView tv_failurepend;
    private TextView tv_successpend;
    private TextView tv_over;
    
    private TextView tv_qyear;
    private TextView tv_qmonth;
    private LinearLayout ll_YearMonth;
    
    //需要提示的日期段
    private TextView tv_HintDate;
    private LinearLayout ll_Hint;
    private LinearLayout ll_List;
    
    private TextView tv_Select1;
    private TextView tv_Select2;
    private TextView tv_Select3;
  
    /**
     * Full set of records for the queried month, replaced as a whole by initMyBusinesStripList
     * before it sends message 1. Message 4 filters it, so a filter only sees what the last
     * successful load stored.
     */
    private List<Map<String, Object>> list;
    /**
     * Filtered copy built by message 4; its rows are renumbered from 1, but each keeps the
     * record's position in list under "mainindex".
     */
    private List<Map<String, Object>> listquery;
    
    /**
     * Year and month as decimal strings with no leading zero, for example "2" for February; they
     * are sent as query parameters and shown in the header labels.
     */
    private String queryyear;
    private String querymonth;

    private ProgressDialog pdg;
    private ListBusinessTripAdpter mAdapter;
    private ListBusinessTripAdpter mAdapterquery;
    
    private Map<String, Object> listSelect;
    
    private int selectQueryIndex;
    private int selectMainIndex;
    
    private int isClickQuery = 0;
    /**
     * Set from the server's "IsEmpty" field, where 1 means the month has records and any other
     * value means none; message 1 picks the list or the hint panel from it.
     */
    private int IsEmpty = 0;//是否有出差记录
    
    /**
     * Counts delivered by message 2, in the order pending, approved, rejected, finished; only the
     * first three are shown.
     */
    List<Integer> listtj =new ArrayList<Integer>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_businesstrip_list);
        
        ls = (ListView) findViewById(R.id.app_businesstrip_info_list_item);
        
        ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);
        
        tv_qyear= (TextView) findViewById(R.id.tv_qyear);
        tv_qmonth= (TextView) findViewById(R.id.tv_qmonth);
        
        tv_pending = (TextView) findViewById(R.id.tv_pending);
        tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
        tv_successpend = (TextView) findViewById(R.id.tv_successpend);
        
        ll_pending = (LinearLayout) findViewById(R.id.ll_pending);	
        ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);	
        ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);	
        
        ll_Hint= (LinearLayout) findViewById(R.id.ll_Hint);
        
        tv_HintDate= (TextView) findViewById(R.id.tv_HintDate);
        
        tv_Select1 = (TextView) findViewById(R.id.tv_select1);
        tv_Select2 = (TextView) findViewById(R.id.tv_select2);
        tv_Select3 = (TextView) findViewById(R.id.tv_select3);
        
        ll_List= (LinearLayout) findViewById(R.id.ll_List);
    
        // 加载进度框
        pdg = new ProgressDialog(this);
        // The dialog is shown before the first request and is not cancelable, so the screen stays
        // blocked until message 1, 3 or 4 dismisses it.
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载出差数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();
            
        Intent thisIntent = getIntent();
        Bundle bundle = thisIntent.getExtras();        		
        // Extras from the launching intent pick the month; without extras the screen opens on the
        // current month.
        if(bundle != null)
        {
        	queryyear = bundle.getString("qyear");
        	querymonth = bundle.getString("qmonth");
        }
        else
        {
    		// Time.month counts from 0, so one is added: January gives month 0 and the label "1月".
    		final Time t = new Time("Asia/Shanghai");
    		t.setToNow(); // 取得系统时间。
    		
    		int year = t.year;
    		int month = (t.month + 1);
    		
    		queryyear = String.valueOf(year).toString();
    		querymonth = String.valueOf(month).toString();
        }
        
		// The labels are set at once from the requested month and set again by message 2, which
		// may use the values the server returned.
		tv_qyear.setText(queryyear + "年");
        tv_qmonth.setText(querymonth + "月");
    	
        // 新建出差申请 按钮
        ImageButton createAttendan = (ImageButton) findViewById(R.id.right_btn);
        createAttendan.setOnTouchListener(ToolHelper.TouchDark);
        createAttendan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(AppBusinesStripList.this, BusinessTripApply.class);
                // Request code 143 marks the apply screen; onActivityResult reloads the current
                // month when it returns RESULT_OK.
                AppBusinesStripList.this.startActivityForResult(intent, 143);
            }
        });
        
        // 返回按钮
        ImageButton closeSelectConfButton = (ImageButton) findViewById(R.id.btn_back);
        closeSelectConfButton.setOnTouchListener(ToolHelper.TouchDark);
        closeSelectConfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppBusinesStripList.this.finish();
            }
        });
        
        ll_YearMonth.setOnClickListener(new View.OnClickListener()
    	{	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppBusinesStripList.this, DialogHistoryList.class);
				// The picker is opened with type "7" and the current year; under request code 1143
				// it returns the chosen "qyear" and "qmonth".
				intent.putExtra("stype","7");
				intent.putExtra("qyear",queryyear);
				startActivityForResult(intent, 1143);
			}
    	});
        // The network call must not run on the main thread, so it goes to the shared pool and
        // reports back through listHandler.
        MainActivity.cachedThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				initMyBusinesStripList();		
			}
		});
        
    }
    
    /*
     * 子界面返回结果后刷新
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload; a cancelled child screen leaves the list and the month
        // unchanged.
        if (resultCode == RESULT_OK) 
        {
            if (requestCode == 143) 
            {
            	OfflineMsgHelper.updateAttandenceModuleNum(this,8,3);

            	OfflineMsgHelper.updateHomePageNum(this,6,3);
            	
            	// After a new application the screen jumps back to the current month, whatever
            	// month was selected before.
            	Time t = new Time("Asia/Shanghai");
        		t.setToNow(); // 取得系统时间。
        		
        		int year = t.year;
        		int month = (t.month + 1);
        		
        		queryyear = String.valueOf(year).toString();
        		querymonth = String.valueOf(month).toString();
            	
        		//申请完成了出差，刷新界面
            	MainActivity.cachedThreadPool.execute(new Runnable() {		
        			@Override
        			public void run() 
        			{		
        				initMyBusinesStripList();		
        			}
        		});  
            }
            // Request code 1043 comes from the trip-end screen opened by an item click; the month
            // stays as it is and only the data is reloaded.
            if (requestCode == 1043) 
            {
            	//结束了出差，刷新列表
            	OfflineMsgHelper.updateAttandenceModuleNum(this,8,3);
            	
            	OfflineMsgHelper.updateHomePageNum(this,6,3);
            	
            	MainActivity.cachedThreadPool.execute(new Runnable() {
        			
        			@Override
        			public void run() {
        				initMyBusinesStripList();		
        			}
        		});           	
            }
            if (requestCode == 1143)
			{
            	// If the picker returns no intent, the reload runs again for the month already
            	// selected.
            	if(data!=null)
            	{
                	queryyear = data.getStringExtra("qyear");
                	querymonth = data.getStringExtra("qmonth");
            	}
					
            	//选择日期之后，刷新界面
				MainActivity.cachedThreadPool.execute(new Runnable() 
				{						
					@Override
					public void run() 
					{
						initMyBusinesStripList();
					}
				});					
			}        
        }
    }
     
    /**
     * Created as a field while the activity is built on the main thread, so every message below
     * runs on the UI thread even when a pool thread sends it.
     */
    private Handler listHandler = new Handler() 
    {
        @Override
        public void handleMessage(android.os.Message msg) 
        {
            // All message kinds are skipped while the handling thread has its interrupt flag set.
            if (!Thread.currentThread().isInterrupted()) 
            {
                switch (msg.what) 
                {
                    // loading activity
                    case 0:
                    {
                        // Message 0 is sent by the tile clicks just before message 4, so the
                        // spinner is visible while the filter runs; message 4 dismisses it.
                        pdg.show();
                        break;
                    }                   
                    case 1:
                    {
                    	//初始加载列表
                    	mAdapter = new ListBusinessTripAdpter(AppBusinesStripList.this, list);
                        // A fresh adapter over list replaces the filtered one, so a reload always
                        // clears any status filter.
                        ls.setAdapter(mAdapter);    
                        //List item 点击事件
                        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                        {            		  	            		
                    		@Override
                    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                    		{
                    			// The row is read from the adapter that is bound at the moment, so
                    			// the same listener works for the full list and for a filtered
                    			// list.
                    			HashMap<String, ?> item = (HashMap<String, ?>) parent.getItemAtPosition(position);
                    			
                    			String applicationId = String.valueOf(item.get("id").toString());
                    			String tv_BusinessTripState = String.valueOf(item.get("tv_BusinessTripState").toString());
                    			int ISOVER = Integer.valueOf(item.get("ISOVER").toString());
                    			
                    			// Rejected or finished trips open the read-only detail screen;
                    			// every other trip opens the end screen, whose OK result (request
                    			// 1043) reloads the list.
                    			if ( tv_BusinessTripState.equals("审批不通过") || ISOVER == 1 )
                    			{
                   	                Intent intent = new Intent();
                    		        intent.setClass(AppBusinesStripList.this, BusinessTripInfo.class);	
                    		        intent.putExtra("applicationId",applicationId);
                    		        startActivity(intent);
                    			}
                    			else
                    			{
                            		Intent intent = new Intent( AppBusinesStripList.this, BusinessTripEnd.class);
                            		intent.putExtra("applicationId",applicationId);
                                	startActivityForResult(intent, 1043);
                    			}
                    		}
                    	});

                    	// Both branches fetch the counts, so the tiles are refreshed even for an
                    	// empty month; only the visible panel differs.
                    	if ( IsEmpty == 1 )//有出差记录
                    	{
                    		//条目数量
                        	MainActivity.cachedThreadPool.execute(new Runnable() {
                    			
                    			@Override
                    			public void run() {
                    				initMyBusinesStripCount();		
                    			}
                    		});
                    		
                    		ll_List.setVisibility(View.VISIBLE);
                    		ll_Hint.setVisibility(View.GONE);
                    	}
                    	else
                    	{
                    		MainActivity.cachedThreadPool.execute(new Runnable() {
                    			@Override
                    			public void run() {
                    				initMyBusinesStripCount();
                    			}
                    		});
                    		// 提示当月无出差记录
                    		ll_Hint.setVisibility(View.VISIBLE);
                    		ll_List.setVisibility(View.GONE);
                    	}
                    	
                        // The spinner closes here for a successful load; a failed load closes it
                        // through message 3.
                        pdg.dismiss();
                        
                        // A location request is started after each successful list load.
                        OfflineMsgHelper.requestMyCurrentLocation(AppBusinesStripList.this);
                        break;
                    }                 		
                    case 2://统计出差条目显示出来
                    {
                    	// The count list always has four entries when message 2 is sent, because
                    	// initMyBusinesStripCount sends it only after adding all four.
                    	listtj = (List<Integer>) msg.obj;
                    	tv_Select1.setVisibility(View.GONE);
                    	tv_Select2.setVisibility(View.GONE);
                    	tv_Select3.setVisibility(View.GONE);
                    	
                    	// Every tile is first reset to the neutral colour and "0", so a count that
                    	// fell to zero since the last load does not keep its old colour or number.
                    	ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                    	ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                    	ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                    	
                    	tv_pending.setText("0");
                    	tv_successpend.setText("0");
                    	tv_failurepend.setText("0");
                    	
                		// These values may differ from the requested ones if the server's "qyear"
                		// and "qmonth" were applied just before.
                		tv_qyear.setText(queryyear+"年");
                		tv_qmonth.setText(querymonth+"月");
                		
                    	// A tile gets its status colour and number only when its count is above
                    	// zero; for example counts 2, 0, 1 colour the pending and rejected tiles
                    	// and leave the approved tile at "0".
                    	if ( listtj.get(0) > 0 )//审批中
                    	{
                    		ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
                    		tv_pending.setText(listtj.get(0).toString());
                    	}
                    	if ( listtj.get(1) > 0 )//审批通过
                    	{
                    		ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
                    		tv_successpend.setText(listtj.get(1).toString());
                    	}
                    	if ( listtj.get(2) > 0 )//审批不通过
                    	{
                    		ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
                    		tv_failurepend.setText(listtj.get(2).toString());
                    	}
                    	break;
                    }
                    case 3://加载失败
                    {
                    	// Any failure of the list or count request ends here; the dialog closes
                    	// and the list, tiles and panels keep their previous state.
                    	pdg.dismiss();
                    	break;
                    }   
                    case 4://查询
                    {
                    	// The search type comes from the tile click, 0 to 3; the status text it
                    	// maps to must match the server's "tv_BusinessTripState" values exactly,
                    	// or no row matches.
                    	int qtype = msg.getData().getInt("SearchType");
                    	String statustype = "";//查询状态
                    	switch(qtype)
                    	{
                    	case 0://点击审批中
                    		statustype="审批中";
                    		break;
                    	case 1://点击审批通过
                    		statustype="审批通过";
                    		break;
                    	case 2://点击审批不通过
                    		statustype="审批不通过";
                    		break;
                    	case 3://点击已完结
                    		statustype="已完结";
                    		break;
                    	}
                    	
                    	List<Map<String, Object>> listselect = new ArrayList<Map<String, Object>>();
                		// Matches are renumbered from 1: if records at positions 1 and 3 of list
                		// match, they get "tv_number" "1" and "2", and their "mainindex" stays 1
                		// and 3.
                		int number=1;
                    	for (int i = 0; i < list.size(); i++) 
                    	{
                    		String number1 = "";
                    		Map<String, Object> map = new HashMap<String, Object>();
                    		// A new map is built for every record, but only the matching ones are
                    		// filled and added.
                    		if(list.get(i).get("tv_BusinessTripState").equals(statustype))
                    		{
                    			number1 =number+"";
                    			map.put("id", list.get(i).get("id"));
                    			map.put("tv_number", number1);//序号
                                map.put("tv_BusinessTripTime", list.get(i).get("tv_BusinessTripTime"));//申请时间
                                map.put("tv_BusinessTripState", list.get(i).get("tv_BusinessTripState"));//状态
                                map.put("tv_BusinessTripAddress", list.get(i).get("tv_BusinessTripAddress"));//出差地点
                                map.put("tv_BusinessTripReasons", list.get(i).get("tv_BusinessTripReasons"));//出差事由
                                map.put("tv_TripMode", list.get(i).get("tv_TripMode"));//交通方式
                                map.put("tv_MonthDay", list.get(i).get("tv_MonthDay"));//日期段
                                map.put("ISOVER", list.get(i).get("ISOVER"));//是否完结
                                map.put("mainindex", list.get(i).get("mainindex"));//源数据下标
                                listselect.add(map);
                                number++;
                    		}                    		
                    	}
                    	
                    	// The filtered list is shown at once; tapping a tile again rebuilds it
                    	// from list instead of narrowing listquery further.
                    	listquery = listselect;
                    	mAdapterquery = new ListBusinessTripAdpter(AppBusinesStripList.this, listquery);
                        ls.setAdapter(mAdapterquery);  
                    	
                        pdg.dismiss();
                    	break;
                    }  
                }
            }
            super.handleMessage(msg);
        };
    };
    
    public void onPendingClick(View v)
    {
    	// A tile that shows "0" ignores clicks; all three tiles show "0" after message 2 until a
    	// nonzero count is set.
    	if( !tv_pending.getText().toString().equals("0"))
    	{
	    	isClickQuery = 1;
	    	
	    	// Only the marker under the clicked tile stays visible; message 2 hides all three
	    	// again after a reload.
	    	tv_Select1.setVisibility(View.VISIBLE);
	    	tv_Select2.setVisibility(View.GONE);
	    	tv_Select3.setVisibility(View.GONE);
	    	
	    	MainActivity.cachedThreadPool.execute(new Runnable() {			
				@Override
				public void run() 
				{
					// Both messages go to the same handler in order, so the spinner is shown
					// before the filter runs; the filtering itself happens on the main thread.
					listHandler.sendEmptyMessage(0);
					// 使用Handler将搜索结果返回
					Message m = listHandler.obtainMessage();
					m.what = 4; 	
					// 将使用的查询数据存入bundle备用
					Bundle b = new Bundle();
					b.putInt("SearchType",0);	            		
					// 装载数据到message并发送		
					m.setData(b);
					m.sendToTarget();
				}
			});
    	}
    }
    
    /**
     * Same flow as onPendingClick with search type 1 and the second marker.
     */
    public void onSuccessPendClick(View v)
    {
    	if( !tv_successpend.getText().toString().equals("0"))
    	{
	    	isClickQuery = 2;
	    	
	    	tv_Select1.setVisibility(View.GONE);
	    	tv_Select2.setVisibility(View.VISIBLE);
	    	tv_Select3.setVisibility(View.GONE);
	    	
	    	MainActivity.cachedThreadPool.execute(new Runnable() {			
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					// 使用Handler将搜索结果返回
					Message m = listHandler.obtainMessage();
					m.what = 4; 	
					// 将使用的查询数据存入bundle备用
					Bundle b = new Bundle();
					b.putInt("SearchType",1);	            		
					// 装载数据到message并发送		
					m.setData(b);
					m.sendToTarget();
				}
			});
    	}
    }
    
    /**
     * Same flow as onPendingClick with search type 2 and the third marker.
     */
    public void onFailurePnedClick(View v)
    {
    	if( !tv_failurepend.getText().toString().equals("0"))
    	{
	    	isClickQuery = 3;

	    	tv_Select1.setVisibility(View.GONE);
	    	tv_Select2.setVisibility(View.GONE);
	    	tv_Select3.setVisibility(View.VISIBLE);
	    	
	    	MainActivity.cachedThreadPool.execute(new Runnable() {			
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					// 使用Handler将搜索结果返回
					Message m = listHandler.obtainMessage();
					m.what = 4; 	
					// 将使用的查询数据存入bundle备用
					Bundle b = new Bundle();
					b.putInt("SearchType",2);	            		
					// 装载数据到message并发送		
					m.setData(b);
					m.sendToTarget();
				}
			});
    	}
    }
    
    /**
     * Same flow with search type 3, which filters on the finished status and hides all three
     * markers.
     */
    public void onOverClick(View v)
    {
    	if( !tv_over.getText().toString().equals("0"))
    	{
	    	isClickQuery = 4;
	    	
	    	tv_Select1.setVisibility(View.GONE);
	    	tv_Select2.setVisibility(View.GONE);
	    	tv_Select3.setVisibility(View.GONE);
	    	
	    	MainActivity.cachedThreadPool.execute(new Runnable() {			
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					// 使用Handler将搜索结果返回
					Message m = listHandler.obtainMessage();
					m.what = 4; 	
					// 将使用的查询数据存入bundle备用
					Bundle b = new Bundle();
					b.putInt("SearchType",3);	            		
					// 装载数据到message并发送		
					m.setData(b);
					m.sendToTarget();
				}
			});
    	}
    }
    
    /*
     * 从服务器获取我的出差 
     */
    private void initMyBusinesStripList() 
    {
        HttpURLConnection conn;
        Boolean requestSuccess = false;
    	
        try 
        {
            // The month is captured before the request, so the reply can later be checked against
            // the month that is selected when it arrives.
            final String reqYear = queryyear;
            final String reqMonth = querymonth;
            // The key, user id, year and month travel in the query string; the posted body carries
            // only a fixed marker part.
            URL uu = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_list_handler) + "?key="
            		+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
            		+  CurrentUser.getUserId() 
            		+ "&" + "nyear=" + reqYear + "&nmonth=" + reqMonth);
            
            if (ConfigHelper.getUseHttps(this)) 
            {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) 
                {
                    ToolHelper.trustAllHosts();
                }
                final HttpsURLConnection httpsConn = (HttpsURLConnection) uu.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) 
                {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = httpsConn;
            }
            else 
            {
                conn = (HttpURLConnection) uu.openConnection();
            }
            
            // The timeout strings are in seconds and are turned into milliseconds; a value of 15
            // gives 15000 ms.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream can be used to send the POST body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + "+++++");
            final OutputStream connOutputStream;
            // The body is one multipart part using the boundary declared in the header, with a
            // fixed name and value, followed by the closing boundary that ends in two dashes.
            final String bodyTitle = "--" + "+++++" + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + "getBusinessTriplist" + "\";"
                    + "\r\n" + "\r\n" + "IWantToGetBusinessTripList";
            final String bodyEnd = "\r\n" + "--" + "+++++" + "--\r\n";
            final byte[] bufferBodyTitle = bodyTitle.getBytes("UTF-8");
            final byte[] bufferBodyEnd = bodyEnd.getBytes("UTF-8");
            conn.connect();
            connOutputStream = conn.getOutputStream();
            try {
                connOutputStream.write(bufferBodyTitle);
                connOutputStream.write(bufferBodyEnd);
                connOutputStream.flush();
            } finally {
                DownloadHelper.safeClose(connOutputStream);
            }
            // getResponseCode waits for the server's reply; a status of 400 or more makes
            // getInputStream below throw, which ends in the failure path.
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            
            // read response
            final String downloadedString;
            InputStream in = null;
            try {
                in = conn.getInputStream();
                // getContentLength is -1 when the length is unknown, so the buffer starts at 1024
                // bytes at least and grows as needed.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024,
                        conn.getContentLength()));
                final byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop; the whole body is kept in
                // memory before decoding as UTF-8.
                while ((bytesRead = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, bytesRead);
                }
                downloadedString = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            // Only the first 256 characters are logged, so a short reply such as 40 characters is
            // logged whole.
            Log.d(TAG, downloadedString.substring(0, Math.min(256, downloadedString.length())));
            
            // process server feedback string and display
            final JSONObject jo = new JSONObject(downloadedString);
            
            final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
            
            // Success needs both HTTP 200 and a true "Result" field; a missing field throws and
            // counts as failure.
            if (responseCode == 200 && jo.getBoolean("Result")) 
            {
            	final String respYear = String.valueOf(jo.getInt("qyear"));
            	final String respMonth = String.valueOf(jo.getInt("qmonth"));
            	// The server's year and month are applied on the main thread and only if the user
            	// has not picked another month meanwhile. The runnable is queued before message 1
            	// on the same handler, so the count request started by message 1 already uses
            	// these values.
            	listHandler.post(new Runnable() {
            		@Override
            		public void run() {
            			if (TextUtils.equals(reqYear, queryyear) && TextUtils.equals(reqMonth, querymonth)) {
            				queryyear = respYear;
            				querymonth = respMonth;
            			}
            		}
            	});
            	
            	// The flag is stored on this pool thread before message 1 is sent, and message 1
            	// reads it on the main thread.
            	IsEmpty = jo.getInt("IsEmpty"); 
            	            	
            	if ( IsEmpty == 1 )
            	{
        			// The list arrives as a JSON string inside the object, so it is parsed a
        			// second time.
        			final JSONArray businesstriplist = new JSONArray(jo.getString("BusinessTripList"));   
                    
                    for (int i = 0; i < businesstriplist.length(); i++) 
                    {
                    	String number1 = "";
                    	// Row numbers start at 1, so the record at index 0 is shown as "1".
                    	number1 = (i+1)+"";
                    	
                        final JSONObject businesstripdata = businesstriplist.getJSONObject(i);
                        final Map<String, Object> item = new HashMap<String, Object>();
                        item.put("id", businesstripdata.getString("id"));//id
                        item.put("tv_number", number1);//序号
                        item.put("tv_BusinessTripTime", businesstripdata.getString("tv_BusinessTripTime"));//申请时间
                        item.put("tv_BusinessTripState", businesstripdata.getString("tv_BusinessTripState"));//状态
                        item.put("tv_BusinessTripAddress", businesstripdata.getString("tv_BusinessTripAddress"));//出差地点
                        item.put("tv_BusinessTripReasons", businesstripdata.getString("tv_BusinessTripReasons"));//出差事由
                        item.put("tv_TripMode", businesstripdata.getString("tv_TripMode"));//交通方式
                        item.put("tv_MonthDay", businesstripdata.getString("tv_MonthDay"));//日期段
                        item.put("ISOVER", businesstripdata.getInt("ISOVER"));//是否完结
                        // The original index is kept so filtered rows in message 4 can still refer
                        // to their place in list.
                        item.put("mainindex", i);//源数据下标
                        listitem.add(item);
                    }
            	}
            	// list is replaced only on success; an empty month leaves it as an empty list,
            	// while a failure keeps the previous contents.
            	list = listitem;
                requestSuccess = true;	
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }     
        
        // Exceptions, non-200 replies and a false "Result" all end here with message 3.
        if (!requestSuccess) 
        {
            // 加载失败
            listHandler.sendEmptyMessage(3);
            return;
        } 
        
        //进入消息队列
    	Message m = listHandler.obtainMessage();
		// Message 1 is queued after the runnable posted above, so the handler sees the final year
		// and month when it starts the count request.
		m.what = 1;
		m.sendToTarget();
    }  
    
    /*
     * 取得我的出差 条目数
     */
    private void initMyBusinesStripCount() 
    {
        HttpURLConnection conn;
        // Filled in the order pending, approved, rejected, finished; message 2 reads the entries
        // by these positions.
        final List<Integer> counts = new ArrayList<Integer>();
        Boolean requestSuccess = false;
    	
        try 
        {
            // Unlike the list request, this reads queryyear and querymonth when the pool thread
            // runs, after any server values have been applied.
            URL uu = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_list_count_handler) + "?key="
            		+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
            		+  CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth=" + querymonth);
            
            if (ConfigHelper.getUseHttps(this)) 
            {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) 
                {
                    ToolHelper.trustAllHosts();
                }
                final HttpsURLConnection httpsConn = (HttpsURLConnection) uu.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) 
                {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = httpsConn;
            }
            else 
            {
                conn = (HttpURLConnection) uu.openConnection();
            }
            
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + "+++++");
            final OutputStream connOutputStream;
            // Same single-part body and boundary as the list request, with a different part name
            // and value.
            final String bodyTitle = "--" + "+++++" + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + "getBusinessTriplistCount" + "\";"
                    + "\r\n" + "\r\n" + "IWantToGetBusinessTripListCount";
            final String bodyEnd = "\r\n" + "--" + "+++++" + "--\r\n";
            final byte[] bufferBodyTitle = bodyTitle.getBytes("UTF-8");
            final byte[] bufferBodyEnd = bodyEnd.getBytes("UTF-8");
            conn.connect();
            connOutputStream = conn.getOutputStream();
            try {
                connOutputStream.write(bufferBodyTitle);
                connOutputStream.write(bufferBodyEnd);
                connOutputStream.flush();
            } finally {
                DownloadHelper.safeClose(connOutputStream);
            }
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            
            // read response
            final String downloadedString;
            InputStream in = null;
            try {
                in = conn.getInputStream();
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024,
                        conn.getContentLength()));
                final byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, bytesRead);
                }
                downloadedString = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, downloadedString.substring(0, Math.min(256, downloadedString.length())));
            
            // process server feedback string and display
            final JSONObject jo = new JSONObject(downloadedString);
            
            // The four counts are read only on success; any missing field throws, so the counts
            // are either all present or the failure path runs.
            if (responseCode == 200 && jo.getBoolean("Result")) 
            {
            	int PendingCount = jo.getInt("Pending");
            	int SuccessPendCount = jo.getInt("SuccessPend");
            	int FailurePendCount = jo.getInt("FailurePend");
            	int OverCount = jo.getInt("IsOver");
            	
            	counts.add(PendingCount);
            	counts.add(SuccessPendCount);
            	counts.add(FailurePendCount);
            	counts.add(OverCount);
            		
                requestSuccess = true;	
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }     
        
        // A failed count request sends message 3, which only dismisses the dialog; the tiles keep
        // their earlier values.
        if (!requestSuccess) 
        {
            // 加载失败
            listHandler.sendEmptyMessage(3);
            return;
        } 
        
        //进入消息队列
    	Message m = listHandler.obtainMessage();
		m.what = 2;
		// The list travels in msg.obj and is cast back to a list of integers by message 2.
		m.obj = counts;
		m.sendToTarget();
    }
}
