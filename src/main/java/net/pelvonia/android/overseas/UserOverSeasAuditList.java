/*
 * Shows the current user's overseas applications for one year and month, with three status tiles
 * that filter the list. onCreate takes the year and month from the intent extras, or else from the
 * current Asia/Shanghai time, shows a spinner and runs initData on MainActivity's shared thread
 * pool. initData downloads and parses the list and posts it to processHandler. processHandler
 * binds the list on the UI thread and starts initMySeasAuditTjInfo on the pool, which posts four
 * counts to listHandler to paint the tiles. Tapping a tile with a non-zero count filters
 * mDataArrays on the UI thread. Both requests read and overwrite the shared queryyear/querymonth,
 * and both handlers share the single spinner pd.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListOverSeasApplicationViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOverSeasAuditList extends Activity {
    /**
     * Log tag used by the request methods' Log.d calls.
     */
    private static String TAG = "UserOverSeasAuditList";
	//用于将获取到的数据转换成系统默认时间格式
	private static final SimpleDateFormat IN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	//定义控件
	private ListView listApplication;			//申请单列表
	/**
	 * mAdapter shows the full list; mAdapterquery shows the status-filtered list built by
	 * listHandler case 4.
	 */
	private ListOverSeasApplicationViewAdapter mAdapter;
	private ListOverSeasApplicationViewAdapter mAdapterquery;
	/**
	 * Replaced as a whole by processHandler case 1 on every load; listHandler case 4 filters
	 * whatever list it holds at that moment.
	 */
	private ArrayList<OverSeasApplicationItem> mDataArrays;	    //申请单信息
	/**
	 * Rebuilt on each filter; while the filtered adapter is bound, item clicks index into this
	 * list rather than mDataArrays.
	 */
	private ArrayList<OverSeasApplicationItem> mDataArraysquery;
	private LinearLayout ll_YearMonth,ll_Hint,ll_List;
	private LinearLayout ll_pending,ll_successPend,ll_failurePned,ll_over;
	private TextView tv_qyear,tv_qmonth,tv_HintDate;
	private TextView tv_pending,tv_successpend,tv_failurepend,tv_over;
	private TextView tv_Select1,tv_Select2,tv_Select3,tv_Select4;
	/**
	 * Set by the item click listeners just before viewApplicationDetails reads it.
	 */
	private OverSeasApplicationItem currentSelectedItem; 

	/**
	 * Written by initData on the worker thread before it sends message 1, so processHandler case 1
	 * sees the value from the same response.
	 */
	private int IsEmpty=0;//有无数据判断，1是有数据，0是无数据。
	/**
	 * Set to 1 through 4 by the tile click handlers, in the same order as the SearchType values 0
	 * through 3 they send.
	 */
	private int isClickQuery=0;//1代表点击审批中查询，2代表点击审批通过查询，3代表点击审批不通过查询，4代表点击已完结查询
	private String applicationId = ""; 
	/**
	 * One spinner shared by both handlers: message 0 shows it, and completion or failure dismisses
	 * it.
	 */
	protected ProgressDialog pd;
	/**
	 * Holds the counts in the order Pending, SuccessPend, FailurePend, Apply; only indexes 0 to 2
	 * are painted.
	 */
	List<Integer> listtj =new ArrayList<Integer>();
	/**
	 * Sent as qyear/qmonth in both request URLs and overwritten with the server's echoed values
	 * after a successful list load.
	 */
	private String querymonth,queryyear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_overseas_audit_info_list);

		//绑定控件
		listApplication = (ListView) findViewById(R.id.listOverSeasApplication);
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
		tv_Select1=(TextView) findViewById(R.id.tv_select1);
		tv_Select2=(TextView) findViewById(R.id.tv_select2);
		tv_Select3=(TextView) findViewById(R.id.tv_select3);
		ll_List=(LinearLayout) findViewById(R.id.ll_List);

		// Gives the list a non-null value before the first load, so a filter run at that point
		// finds nothing instead of failing.
		mDataArrays = new ArrayList<OverSeasApplicationItem>();

		//开启数据加载提示
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载数据，请稍候...");
		pd.setCancelable(false);
		// Shown at once; processHandler case 1 or case 2 dismisses it when the first load ends.
		pd.show();

		Bundle bundle = this.getIntent().getExtras();    
		// With extras, all three values come from them; Bundle.getString gives null for a missing
		// key, and the labels below would then show "null".
		if(bundle != null)
		{
			queryyear = bundle.getString("qyear");
			querymonth = bundle.getString("qmonth");
			applicationId = bundle.getString("applicationId");
		}
		else
		{	
			// Time.month is zero-based, so 1 is added; t.month 0 gives querymonth "1".
			Time t = new Time("Asia/Shanghai");
			t.setToNow();
			int year  = t.year;
			int month = t.month+1;
			queryyear = String.valueOf(year).toString();
			querymonth = String.valueOf(month).toString();
		}
		tv_qyear.setText(queryyear+"年");
		tv_qmonth.setText(querymonth+"月");

		//初始化界面操作
		initView();
		//选择年份
		tv_qyear.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{		
				// Opens the picker with type "5" and the current year; a RESULT_OK reply under
				// request 1143 is handled in onActivityResult.
				Intent intent = new Intent();
				intent.setClass(UserOverSeasAuditList.this, DialogHistoryList.class);
				intent.putExtra("stype","5");
				intent.putExtra("qyear",queryyear);
				startActivityForResult(intent,1143);
			}
		});
		//选择月份
		tv_qmonth.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(UserOverSeasAuditList.this, DialogHistoryList.class);
				intent.putExtra("stype","5");
				intent.putExtra("qyear",queryyear);
				startActivityForResult(intent,1143);
			}
		});
		//执行数据加载
		MainActivity.cachedThreadPool.execute(new Runnable() 
		{
			@Override
			public void run() 
			{
				initData(0);
			}
		});
	}


	/**
	 * 初始化界面操作
	 * */
	private void initView()
	{
		//点击返回按钮
		ImageButton ibtn_back = (ImageButton)findViewById(
				R.id.btn_back);
		ibtn_back.setOnTouchListener(ToolHelper.TouchDark);
		ibtn_back.setOnClickListener(
				new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						UserOverSeasAuditList.this.finish();
					}
				}
				);
	}

	/**
	 * 查看申请单详情
	 * */
	private void viewApplicationDetails()
	{	
		// Items in the "审批中" state open UserOverSeasAuditNew with the whole serialized item under
		// request 1001; any other state opens the read-only UserOverSeasInfo with only the id.
		if(currentSelectedItem.overSeasState.equals("审批中"))
		{
			Intent i=new Intent(this,UserOverSeasAuditNew.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("selectedItem", currentSelectedItem);
			i.putExtras(bundle);
			this.startActivityForResult(i,1001);
		}
		else{
			Intent intent = new Intent();
			intent.setClass(UserOverSeasAuditList.this, UserOverSeasInfo.class);
			//传递参数
			intent.putExtra("applicationId", currentSelectedItem.id);
			startActivity(intent);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful submit from UserOverSeasAuditNew, the counters are updated through
		// OfflineMsgHelper, the query is reset to the current month and the list is reloaded with
		// loadType 1.
		if (requestCode == 1001
				&& resultCode == Activity.RESULT_OK)
		{	
			//申请单提交成功，更新数量信息
			OfflineMsgHelper.updateAttandenceModuleNum(this, 5, 1);
			OfflineMsgHelper.updateHomePageNum(this, 6, 1);
			Time t = new Time("Asia/Shanghai");
			t.setToNow();
			int year  = t.year;
			int month = t.month+1;
			queryyear = String.valueOf(year).toString();
			querymonth = String.valueOf(month).toString();
			//执行数据加载
			MainActivity.cachedThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					initData(1);
				}
			});
		}
		if (requestCode == 1143
				&& resultCode == Activity.RESULT_OK)
		{		
			// If the picker returns no data, the previous year and month are kept, but the reload
			// still runs.
			if(data != null)
			{
				queryyear = data.getStringExtra("qyear");
				querymonth = data.getStringExtra("qmonth");
			}

			MainActivity.cachedThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					initData(0);
				}
			});
		}
	}


	@Override
	protected void onDestroy() 
	{
		//关闭数据加载提示
		if(pd != null)
		{
			pd.dismiss();
		}

		super.onDestroy();
	}


	public void onPendingClick(View v)
	{
		// A tile whose count text is "0" ignores the click. Otherwise the pool task posts message
		// 0 and then message 4 to listHandler. Both go to the same UI queue, so the spinner is
		// shown before the filter runs.
		if(!tv_pending.getText().toString().equals("0"))
		{
			isClickQuery=1;
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);

			//执行数据加载
			MainActivity.cachedThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle data = new Bundle();
					// SearchType 0 is mapped to the state "审批中" in listHandler case 4.
					data.putInt("SearchType", 0);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
		}

	}

	public void onSuccessPendClick(View v)
	{

		// Same flow as onPendingClick; SearchType 1 selects "审批通过".
		if(!tv_successpend.getText().toString().equals("0"))
		{
			isClickQuery=2;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.VISIBLE);
			tv_Select3.setVisibility(View.GONE);
			//执行数据加载
			MainActivity.cachedThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 1);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
		}

	}

	public void onFailurePnedClick(View v)
	{

		// Same flow as onPendingClick; SearchType 2 selects "审批不通过".
		if(!tv_failurepend.getText().toString().equals("0"))
		{
			isClickQuery=3;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.VISIBLE);
			//执行数据加载
			MainActivity.cachedThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 2);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
		}

	}

	public void onOverClick(View v)
	{

		if(!tv_over.getText().toString().equals("0"))
		{
			isClickQuery=4;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			//执行数据加载
			MainActivity.cachedThreadPool.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					listHandler.sendEmptyMessage(0);
					Message msg = listHandler.obtainMessage();
					msg.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 3);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
		}

	}

	/**
	 * 初始化数据
	 * */
	private void initData(int loadType)
	{
		//开始加载数据
		processHandler.sendEmptyMessage(0);

		Boolean result = false;
		ArrayList<OverSeasApplicationItem> newData = new ArrayList<OverSeasApplicationItem>();

		//从服务器下载申请单信息
		try 
		{
			URL url = null;

			//提交参数到指定url
			url = new URL(
					ConfigHelper.getServerWebRoot(this) + 
					getResources().getString(
							R.string.server_down_over_seas_audit_list_handler) + 
							"?key=" + ConfigHelper.getAppClientAccessServerKey() + 
							"&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth=" + querymonth
					);

			HttpURLConnection urlConn;

			if(ConfigHelper.getUseHttps(UserOverSeasAuditList.this))
			{
				if(!Boolean.parseBoolean(
						this.getString(R.string.server_real_https)))
				{
					//注意：如果是测试SSL用的无效证书
					//则忽略证书错误
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https_conn = 
						(HttpsURLConnection) url.openConnection();

				if(!Boolean.parseBoolean(
						this.getString(R.string.server_real_https)))
				{
					//注意：如果是测试SSL用的无效证书
					//则不校验主机名
					https_conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				urlConn = https_conn;
			}
			else
			{
				//HTTP连接
				urlConn = (HttpURLConnection) url.openConnection();
			}

			// The resource values are in seconds and are scaled to milliseconds, so "30" becomes
			// 30000. A non-numeric value throws NumberFormatException, which the outer catch turns
			// into a failed load.
			urlConn.setConnectTimeout(
					1000 * Integer.parseInt(
							this.getString(
									R.string.chat_upload_connection_timeout)));
			urlConn.setReadTimeout(
					1000 * Integer.parseInt(
							this.getString(
									R.string.chat_upload_read_timeout)));
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// The body is a single multipart field. The header declares the boundary "+++++", each
			// part line starts with "--" plus that boundary, and the closing line appends a
			// further "--".
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty(
					"Content-Type", "multipart/form-data; boundary=" + "+++++");

			String boundary = "--" + "+++++";
			String crlf = "\r\n";

			//通过post提交的参数
			StringBuilder post_data = new StringBuilder();
			post_data.append(boundary).append(crlf);
			post_data.append(
					"Content-Disposition: form-data; name=\"").append(
							"downloadOverSeasApplicationInfo").append(
									"\";").append(
											crlf).append(
													crlf);
			// Fixed value of the downloadOverSeasApplicationInfo field; it has no per-request
			// data.
			post_data.append("IWantToMyOverSeasApplicationList");

			byte[] bytes_data = post_data.toString().getBytes("UTF-8");

			// Closing delimiter that ends the single part and the multipart body.
			byte[] bytes_crlf = "\r\n--+++++--\r\n".getBytes("UTF-8");

			urlConn.connect();

			OutputStream out = null;

			InputStream in = null;

			try 
			{
				out = urlConn.getOutputStream();

				out.write(bytes_data);

				out.write(bytes_crlf);

				out.flush();
			} 
			finally 
			{
				DownloadHelper.safeClose(out);
			}

			// For an error status, HttpURLConnection.getInputStream throws an IOException below,
			// so the outer catch reports a failed load.
			int statusCode = urlConn.getResponseCode();

			//记录日志，服务器响应状态码
			Log.d(TAG, "response code: " + statusCode);

			//记录日志，服务器响应headers
			Log.d(TAG, "response headers: " + 
					urlConn.getHeaderFields());

			String resp = null;

			try 
			{
				in = urlConn.getInputStream();

				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// a minimum of 1024 bytes.
				ByteArrayOutputStream baos = 
						new ByteArrayOutputStream(
								Math.max(
										1024, urlConn.getContentLength()
										));

				//获取响应数据，理论上为JSON格式字符串
				byte[] buff = new byte[1024];

				int read = 0;

				while((read = in.read(buff)) > 0)
				{
					baos.write(buff, 0, read);
				}

				resp = baos.toString("UTF-8");
			} 
			finally 
			{
				DownloadHelper.safeClose(in);
			}

			//记录日志，响应数据
			Log.d(TAG, "got response from server");

			// Logs at most the first 256 characters, so a long reply cannot flood the log.
			Log.d(TAG, resp.substring(0, Math.min(256, resp.length())));

			JSONObject json = new JSONObject(resp);

			// Success needs both HTTP 200 and a true "Result". A missing key makes getBoolean
			// throw, which also counts as failure.
			if((statusCode == HttpURLConnection.HTTP_OK)
					&& (json.getBoolean("Result")))
			{
				// The server's year and month replace the user's choice; listHandler case 2 later
				// shows them in the labels, and the next requests send them.
				queryyear = String.valueOf(json.getInt("qyear"));
				querymonth = String.valueOf(json.getInt("qmonth"));

				// Any value other than 1 leaves newData empty, yet the load still counts as a
				// success and the hint view is shown.
				IsEmpty = json.getInt("IsEmpty");//是否有数据判断，0无数据，1有数据
				if(IsEmpty == 1)
				{
					JSONArray applicationInfo = new JSONArray(
							json.getString("MyOverSeasApplicationList"));

					//循环读取数据列表，保存到集合中
					for(int index = 0; index < applicationInfo.length(); index++)
					{
						JSONObject jobj = applicationInfo.getJSONObject(index);

						//保存每一条申请单数据
						OverSeasApplicationItem item = new OverSeasApplicationItem();
						item.id = jobj.getString("ID");
						item.applyUserId = jobj.getInt("USERID");
						item.applyUserName = jobj.getString("APPLYUSERNAME");
						item.applyGroupName = jobj.getString("APPLYGROUPNAME");
						// SimpleDateFormat keeps mutable state, so parse and format run under one
						// lock. An empty SUBMITAPPLYTIME gives "", while an unparsable value
						// throws ParseException and fails the whole load.
						synchronized (IN_DATE_FORMAT)
						{
							item.applyDate = jobj.getString("SUBMITAPPLYTIME").isEmpty() ? "" : DATE_FORMAT.format(
									IN_DATE_FORMAT.parse(jobj.getString("SUBMITAPPLYTIME")));
						}
						item.overSeasReasons = jobj.getString("OVERSEASREASONS");
						item.overSeasStartTime = jobj.getString("OVERSEASSTARTTIME");
						item.overSeasEndTime = jobj.getString("OVERSEASENDTIME");
						item.overSeasAddress = jobj.getString("OVERSEASADDRESS");
						item.overSeasSubsidiesIndex = jobj.getString("OVERSEASSUBSIDIESINDEX");
						item.overSeasSubsidies = jobj.getString("OVERSEASSUBSIDIES");
						item.overSeasInLat = jobj.getString("OVERSEASINLAT");
						item.overSeasInLng = jobj.getString("OVERSEASINLNG");
						item.overSeasCoordinate = jobj.getString("OVERSEASCOORDINATE");
						item.isOffDutyDay = jobj.getString("ISOFFDUTYDAY");
						item.overSeasTime = jobj.getString("OVERSEASTIME");
						item.overSeasState = jobj.getString("OVERSEASSTATE");
						item.overSeasSubmitInLat = jobj.getString("OVERSEASSUBMITINLAT");
						item.overSeasSubmitInLng = jobj.getString("OVERSEASSUBMITINLNG");
						item.overSeasSubmitCoordinate = jobj.getString("OVERSEASSUBMITCOORDINATE");
						item.applySubmitDate=jobj.getString("SUBMITAPPLYTIME");
						item.approvalIDGroup=jobj.getString("APPROVALIDGROUP");
						item.overSeasExpectEndTime=jobj.getString("OVERSEASEXPECTENDTIME");
						item.IsOver=jobj.getInt("ISOVER");
						// Records the item's position in the full list; the filter copies it into
						// each filtered item.
						item.mainIndex=index;
						newData.add(item);
					}			
				}	

				result = true;
			}
		} 
		catch (Exception e) 
		{
			// Any exception from network, JSON, date parsing or the resources ends here with
			// result still false.
			e.printStackTrace();
		}

		//返回处理结果
		Message msg = processHandler.obtainMessage();

		//如果数据加载失败，返回提示
		if(result == false)
		{
			Bundle data = new Bundle();
			data.putString("info", "数据获取失败，请重试");

			// Failure goes to processHandler case 2, which dismisses the spinner and shows info in
			// a toast.
			msg.what = 2;
			msg.setData(data);
			msg.sendToTarget();
		}
		else
		{
			// Success posts the parsed list in obj and loadType in the bundle to processHandler
			// case 1.
			msg.what = 1;
			msg.obj = newData;

			Bundle data = new Bundle();
			data.putInt("loadType", loadType);

			msg.setData(data);
			msg.sendToTarget();
		}
	}

	//等待处理
	private Handler processHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(!(Thread.currentThread().isInterrupted()))
			{
				switch(msg.what)
				{	
				case 0:
				{
					pd.show();
				}
				break;

				case 2:
				{
					//关闭数据加载提示
					pd.dismiss();

					Bundle data = msg.getData();

					String info = data.getString("info");

					//提示用户
					Toast.makeText(UserOverSeasAuditList.this, 
							info, 
							Toast.LENGTH_LONG).show();
				}
				break;

				case 1:
				{		
					// Replaces the full list. With data, a new adapter is bound and the click
					// listener reads mDataArrays at click time. In both branches the statistics
					// request starts on the pool, and then the spinner is dismissed.
					mDataArrays = (ArrayList<OverSeasApplicationItem>) msg.obj;
					if(IsEmpty == 1){
						mAdapter = new ListOverSeasApplicationViewAdapter(
								UserOverSeasAuditList.this,
								mDataArrays
								);
						listApplication.setAdapter(mAdapter);
						listApplication.setCacheColorHint(0);
						listApplication.setOnItemClickListener(new OnItemClickListener() 
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
							{
								currentSelectedItem=mDataArrays.get(pos);
								viewApplicationDetails();
							}
						});

						//执行数据加载
						MainActivity.cachedThreadPool.execute(new Runnable() 
						{
							@Override
							public void run() 
							{
								initMySeasAuditTjInfo(0);
							}
						});

						ll_List.setVisibility(View.VISIBLE);
						ll_Hint.setVisibility(View.GONE);
					}
					else{
						MainActivity.cachedThreadPool.execute(new Runnable() 
						{
							@Override
							public void run() 
							{
								initMySeasAuditTjInfo(0);
							}
						});

						// With no data, the hint replaces the list; the tiles are still refreshed
						// by the statistics request.
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);
					}

					//关闭数据加载提示
					pd.dismiss();
					OfflineMsgHelper.requestMyCurrentLocation(UserOverSeasAuditList.this);									
				}
				break;
				}				
			}		

			super.handleMessage(msg);
		}
	};


	/**
	 * 加载含有查询条件的数据
	 * */
	private Handler listHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(!(Thread.currentThread().isInterrupted()))
			{
				switch(msg.what)
				{	
				case 0:
				{
					pd.show();
				}
				break;

				case 2:
				{
					// Every tile is first reset to the default color and "0", then only positive
					// counts are colored and written; counts [2,0,1,5] show pending "2", approved
					// "0" and rejected "1". The year and month labels also take the values echoed
					// by the server.
					listtj = (List<Integer>) msg.obj;
					tv_Select1.setVisibility(View.GONE);
					tv_Select2.setVisibility(View.GONE);
					tv_Select3.setVisibility(View.GONE);
					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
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
				}
				break;

				case 3:
				{
					//关闭加载提示
					pd.dismiss();
				}
				break;

				case 4:
				{
					// Maps SearchType to the exact state text compared with overSeasState; any
					// other value leaves "", which matches only items with an empty state.
					int searchType = msg.getData().getInt("SearchType");
					String searchTypeName="";
					switch(searchType)
					{
					case 0:
						searchTypeName="审批中";						
						break;
					case 1:
						searchTypeName="审批通过";
						break;
					case 2:
						searchTypeName="审批不通过";
						break;
					case 3:
						searchTypeName="已完结";
						break;
					}

					// Matching items are copied field by field into new objects, so the filtered
					// list does not share item objects with mDataArrays.
					mDataArraysquery = new ArrayList<OverSeasApplicationItem>();

					for(int i=0;i<mDataArrays.size();i++){
						String tempState=mDataArrays.get(i).overSeasState;

						if(mDataArrays.get(i).overSeasState.equals(searchTypeName)){
							OverSeasApplicationItem item = new OverSeasApplicationItem();

							item.id = mDataArrays.get(i).id;
							item.applySubmitDate = mDataArrays.get(i).applySubmitDate;
							item.applyUserId = mDataArrays.get(i).applyUserId;
							item.applyUserName = mDataArrays.get(i).applyUserName;
							item.applyGroupName = mDataArrays.get(i).applyGroupName;
							item.applyDate = mDataArrays.get(i).applyDate;
							item.overSeasReasons = mDataArrays.get(i).overSeasReasons;
							item.overSeasStartTime = mDataArrays.get(i).overSeasStartTime;
							item.overSeasEndTime = mDataArrays.get(i).overSeasEndTime;
							item.overSeasAddress = mDataArrays.get(i).overSeasAddress;
							item.overSeasSubsidiesIndex = mDataArrays.get(i).overSeasSubsidiesIndex;
							item.overSeasSubsidies = mDataArrays.get(i).overSeasSubsidies;
							item.overSeasInLat = mDataArrays.get(i).overSeasInLat;
							item.overSeasInLng = mDataArrays.get(i).overSeasInLng;
							item.overSeasCoordinate = mDataArrays.get(i).overSeasCoordinate;
							item.isOffDutyDay = mDataArrays.get(i).isOffDutyDay;
							item.overSeasTime = mDataArrays.get(i).overSeasTime;
							item.overSeasState = mDataArrays.get(i).overSeasState;
							item.overSeasSubmitInLat = mDataArrays.get(i).overSeasSubmitInLat;
							item.overSeasSubmitInLng = mDataArrays.get(i).overSeasSubmitInLng;
							item.overSeasSubmitCoordinate = mDataArrays.get(i).overSeasSubmitCoordinate;
							item.mainIndex = mDataArrays.get(i).mainIndex;
							item.approvalIDGroup = mDataArrays.get(i).approvalIDGroup;
							item.overSeasExpectEndTime = mDataArrays.get(i).overSeasExpectEndTime;
							item.IsOver = mDataArrays.get(i).IsOver;
							mDataArraysquery.add(item);	
						}


					}

					// Replaces the full-list adapter. The full list comes back only when
					// processHandler handles a new load.
					mAdapterquery = new ListOverSeasApplicationViewAdapter(
							UserOverSeasAuditList.this,
							mDataArraysquery
							);
					listApplication.setAdapter(mAdapterquery);
					listApplication.setCacheColorHint(0);
					listApplication.setOnItemClickListener(new OnItemClickListener() 
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
						{
							currentSelectedItem=mDataArraysquery.get(pos);
							viewApplicationDetails();
						}
					});
					//关闭数据加载提示
					pd.dismiss();
				}
				break;
				}
			}

			super.handleMessage(msg);
		}	
	};
	/** 
	* 功能：加载审批统计信息 
	* @param sType 
	* @return void 
	*/
	private void initMySeasAuditTjInfo(int sType)
	{
		Boolean result = false;
		List<Integer> newTj = new ArrayList<Integer>();

		//从服务器获取审批统计信息
		try 
		{
			URL url = null;

			//提交参数到指定url
			url = new URL(
					ConfigHelper.getServerWebRoot(this) + 
					getResources().getString(
							R.string.server_overseas_audit_main_info_handler) + 
							"?key=" + ConfigHelper.getAppClientAccessServerKey() + 
							"&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth=" + querymonth
					);

			HttpURLConnection urlConn;

			if(ConfigHelper.getUseHttps(UserOverSeasAuditList.this))
			{
				if(!Boolean.parseBoolean(
						this.getString(R.string.server_real_https)))
				{
					//注意：如果是测试SSL用的无效证书
					//则忽略证书错误
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https_conn = 
						(HttpsURLConnection) url.openConnection();

				if(!Boolean.parseBoolean(
						this.getString(R.string.server_real_https)))
				{
					//注意：如果是测试SSL用的无效证书
					//则不校验主机名
					https_conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				urlConn = https_conn;
			}
			else
			{
				//HTTP连接
				urlConn = (HttpURLConnection) url.openConnection();
			}

			urlConn.setConnectTimeout(
					1000 * Integer.parseInt(
							this.getString(
									R.string.chat_upload_connection_timeout)));
			urlConn.setReadTimeout(
					1000 * Integer.parseInt(
							this.getString(
									R.string.chat_upload_read_timeout)));
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty(
					"Content-Type", "multipart/form-data; boundary=" + "+++++");

			String boundary = "--" + "+++++";
			String crlf = "\r\n";

			//通过post提交的参数
			StringBuilder post_data = new StringBuilder();
			post_data.append(boundary).append(crlf);
			post_data.append(
					"Content-Disposition: form-data; name=\"").append(
							"getOverSeaslist").append(
									"\";").append(
											crlf).append(
													crlf);
			post_data.append("IWantToGetOverSeasList");

			byte[] bytes_data = post_data.toString().getBytes("UTF-8");

			byte[] bytes_crlf = "\r\n--+++++--\r\n".getBytes("UTF-8");

			urlConn.connect();

			OutputStream out = null;

			InputStream in = null;

			try 
			{
				out = urlConn.getOutputStream();

				out.write(bytes_data);

				out.write(bytes_crlf);

				out.flush();
			} 
			finally 
			{
				DownloadHelper.safeClose(out);
			}

			int statusCode = urlConn.getResponseCode();

			//记录日志，服务器响应状态码
			Log.d(TAG, "response code: " + statusCode);

			//记录日志，服务器响应headers
			Log.d(TAG, "response headers: " + 
					urlConn.getHeaderFields());

			String resp = null;

			try 
			{
				in = urlConn.getInputStream();

				ByteArrayOutputStream baos = 
						new ByteArrayOutputStream(
								Math.max(
										1024, urlConn.getContentLength()
										));

				//获取响应数据，理论上为JSON格式字符串
				byte[] buff = new byte[1024];

				int read = 0;

				while((read = in.read(buff)) > 0)
				{
					baos.write(buff, 0, read);
				}

				resp = baos.toString("UTF-8");
			} 
			finally 
			{
				DownloadHelper.safeClose(in);
			}

			//记录日志，响应数据
			Log.d(TAG, "got response from server");

			Log.d(TAG, resp.substring(0, Math.min(256, resp.length())));

			JSONObject json = new JSONObject(resp);

			if((statusCode == HttpURLConnection.HTTP_OK)
					&& (json.getBoolean("Result")))
			{
				int Pending = json.getInt("Pending");
				int SuccessPend = json.getInt("SuccessPend");
				int FailurePend = json.getInt("FailurePend");
				int Apply = json.getInt("Apply");
				// This order fixes the listtj indexes that listHandler case 2 reads: 0 pending, 1
				// approved, 2 rejected, 3 Apply.
				newTj.add(Pending);newTj.add(SuccessPend);
				newTj.add(FailurePend);newTj.add(Apply);
				result = true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		//返回处理结果
		if(result == false)
		{
			listHandler.sendEmptyMessage(3);
		}
		else
		{

			Message msg = listHandler.obtainMessage();
			msg.what = 2;
			msg.obj = newTj;
			Bundle data = new Bundle();
			data.putInt("sType", sType);
			msg.setData(data);
			msg.sendToTarget();
		}


	}

}
