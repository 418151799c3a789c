package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanDataItemViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanListItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkPlanFragment extends Fragment{
	private static final String TAG = "WorkPlanFragment";

	//上次我的工作的最早日期
	private String currentEarliestDate;
	//当前页的页码
	private int currentPageIndex;
	
	private EditText txtSearch;
	private TextView txtTitle;
	private CheckBox chkOnlyShowUnRead;
	
	private PullToRefreshListView lstData;
	private ListView mActualListView;
	
	private ListWorkPlanDataItemViewAdapter mAdapter;
	private ArrayList<WorkPlanListItem> mDataArrays;
	
	//当前选中的工作
	private WorkPlanListItem currentSelectedItem;
	//输入键盘
	private InputMethodManager imm;
	//网络连接管理器
	private ConnectivityManager sockMan;
	//view的范围
	private String viewType;
	//工作ID
	private int planId = 0;
	//消息ID
	private int notifyUserId = 0;

	//是否可继续获取数据
	private boolean canPullData = true;
	//是否正在后台搜索数据
	private boolean isSearching = false;
	//搜索期间是否有新的输入
	private boolean searchPending = false;
	//点击的未读项是否已从列表移除
	private boolean isRemoved = false;
	//点击项是否是未读项
	private boolean clickItemIsRed = false;
	
	//加载等待条
	private LinearLayout loadingProgress;
	//父view
	private View contextView;
	//主线程的等待对话框
	protected ProgressDialog mainPd;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		if (contextView != null){
			ViewGroup parentView = (ViewGroup)contextView.getParent();
            if (parentView != null){
            	parentView.removeView(contextView);
            }
            //必须移除监听器
            txtSearch.removeTextChangedListener(watcher);
          //必须保留View，并在最后return
			return contextView;
		}
		contextView = inflater.inflate(R.layout.menu3_workplan_list_data, parent, false);
		
		try{
			//获取输入键盘
			imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			//获取网络连通性
			sockMan = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			//隐藏键盘
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 

			//参数获取
			Bundle agrs = getArguments();
			viewType = agrs.getString("arg");
			//工作ID
			planId = agrs.getInt("planId", 0);
			//消息ID
			notifyUserId = agrs.getInt("notifyUserId", 0);
			
			//初始化对话框
			mainPd = new ProgressDialog(getActivity());
		    mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    mainPd.setMessage("正在加载数据，请稍候...");
		    mainPd.setCancelable(false);
			
		    //初始化控件
		    loadingProgress = (LinearLayout)contextView.findViewById(R.id.ll_progress);
		    
		    //设置标题栏的文字
			txtTitle = (TextView)getActivity().findViewById(R.id.tv_title);
			//添加一个按钮
			ImageButton iBtnRight = (ImageButton)getActivity().findViewById(R.id.right_btn);
			iBtnRight.setOnTouchListener(ToolHelper.TouchDark);
			iBtnRight.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View v) {
					   Intent intent = new Intent(getActivity(), WorkPlanAdd.class);
					   startActivityForResult(intent, 1002);
				   }
			});
			txtSearch = (EditText)contextView.findViewById(R.id.et_search);
			txtSearch.setCursorVisible(false);
			txtSearch.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					txtSearch.setCursorVisible(true);
					return false;
				}
			});
			//只显示未阅读标记
			chkOnlyShowUnRead = (CheckBox)contextView.findViewById(R.id.cb_onlyUnRead);
			if(viewType.equals("4")){
				chkOnlyShowUnRead.setChecked(false);
			}
			chkOnlyShowUnRead.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//正在搜索不能重复访问
					if(isSearching){
						return;
					}
					isSearching = true;
					final CheckBox chk = (CheckBox)v;
					chk.setChecked(chk.isChecked());
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							//显示加载的等待框
							initialDataHandler.sendEmptyMessage(3);
							//搜索的时候也需要保存参数
							setWorkPlanParam(chk.isChecked());
							//重新加载数据
							initData(4);
						}
					});
				}
			});
			
		    //搜索结果
			lstData = (PullToRefreshListView)contextView.findViewById(R.id.listview);
			//设置拉动刷新的标签文字
			ILoadingLayout orientationLabels = lstData.getLoadingLayoutProxy();
			orientationLabels.setPullLabel("上拉查看更多记录...");
			orientationLabels.setRefreshingLabel("正在加载，请稍后...");
			orientationLabels.setReleaseLabel("放开加载更多...");
			//设置拉动刷新监听器
			lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					new GetMoreWorkPlanDataTask().execute();
				}
			});
			mActualListView = lstData.getRefreshableView();
			mActualListView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return false;
				}
			});
			//设置数据和监听器
			mDataArrays = new ArrayList<WorkPlanListItem>();
			mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					currentSelectedItem = mDataArrays.get(position - 1);
					viewWorkPlanDetails();
				}
			});
			
			//初始化加载数据
			MainActivity.singleThreadPool.execute(new Runnable() {
				public void run() {
					//显示加载的等待框
					initialDataHandler.sendEmptyMessage(3);
					//加载首页数据
					initData(1);
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
		//必须返回View
		return contextView;
	}
	@Override
	public void onResume() {
		super.onResume();
		txtSearch.addTextChangedListener(watcher);
	}
	@Override
	public void onPause() {
		super.onPause();
		txtSearch.removeTextChangedListener(watcher);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * 根据view type保存用户参数
	 * @param isChecked
	 */
	private void setWorkPlanParam(boolean isChecked){
		try{
			//获取参数
			Set<String> paramContent = ConfigHelper.getUserWorkPlanParam(getActivity());
			//找到对应的一项并移除
			String[] strArrays = paramContent.toArray(new String[paramContent.size()]);
			String oldItem = "";
			for(String item:strArrays){
				JSONObject jsonItem = new JSONObject(item);
				String itemViewType = jsonItem.getString("viewType");
				if(itemViewType.equals(viewType)){
					oldItem = item;
					break;
				}
			}
			//移除对应的老数据
			paramContent.remove(oldItem);
			//构造新的参数
			JSONObject orderItem = new JSONObject();
			orderItem.put("viewType", viewType);
			orderItem.put("onlyShowUnRead", isChecked);
			orderItem.put("condition", txtSearch.getText());
			//添加新的参数
			paramContent.add(orderItem.toString());
			//保存数据
			ConfigHelper.setUserWorkPlanParam(getActivity(), paramContent);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 获取用户参数
	 */
	private String getWorkPlanParam(){
		String result = "";
		try{
			//获取参数
			Set<String> paramContent = ConfigHelper.getUserWorkPlanParam(getActivity());
			String[] strArrays = paramContent.toArray(new String[paramContent.size()]);
			
			//构造请求参数
			JSONArray sortItems = new JSONArray();
			for(String itemStr: strArrays){
				JSONObject orderItem = new JSONObject(itemStr);
				sortItems.put(orderItem);
			}
			result = sortItems.toString();
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 查看工作详情
	 */
	private void viewWorkPlanDetails(){
		//清除消息
		if(notifyUserId != 0){
			NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notifyUserId);
        }
		//跳到工作详情
	    Intent i = new Intent(getActivity(), WorkPlanDetails.class);
	    i.putExtra("planId", currentSelectedItem.id);
	    //是否需要修改阅读标记
	    i.putExtra("needUpdateRead", currentSelectedItem.colorType==0);
	    startActivityForResult(i, 1001);
	    
	    //后台更新阅读标记
	    MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				if(currentSelectedItem.colorType==0){
					clickItemIsRed = true;
					if(chkOnlyShowUnRead.isChecked()){
						isRemoved = true;
						//移除绑定的消息
						initialDataHandler.sendEmptyMessage(5);
					}else{
						isRemoved = false;
						//修改阅读标记
						initialDataHandler.sendEmptyMessage(6);
						clickItemIsRed = false;
					}
					Message message = initialDataHandler.obtainMessage();
					message.what = 7;
					Bundle bData = new Bundle();
					bData.putString("opType", "unread");
					message.setData(bData);
					message.sendToTarget();
				}else{
					clickItemIsRed = false;
				}
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1001){
			if(resultCode == Activity.RESULT_OK){
				//办结后移除消息项，修改后只重新加载
				final boolean edited = data != null && data.getBooleanExtra("edited", false);
				MainActivity.cachedThreadPool.execute(new Runnable() {
					public void run() {
						if(!isRemoved && !edited){
							//移除绑定的消息
							initialDataHandler.sendEmptyMessage(5);
						}
						Message message = initialDataHandler.obtainMessage();
						message.what = 7;
						Bundle bData = new Bundle();
						bData.putString("opType", "remove");
						message.setData(bData);
						if(!edited){
							message.sendToTarget();
						}
						
						//重新加载
						MainActivity.singleThreadPool.execute(new Runnable() {
							public void run() {
								//显示加载的等待框
								initialDataHandler.sendEmptyMessage(3);
								//加载首页数据
								initData(1);
							}
						});
					}
				});
			}
		}else if(requestCode == 1002){
			if(resultCode == Activity.RESULT_OK){
				//更新tab标题的相关信息项
				ArrayList<String> _tabName = ((WorkPlanList)getActivity()).mTabName;
				String[] _tabInfo = _tabName.get(0).split("#");
				_tabName.remove(0);
				_tabName.add(0,_tabInfo[0]+"#"+String.valueOf(Integer.parseInt(_tabInfo[1])+1)+"#"+_tabInfo[2]);
				
				_tabInfo = _tabName.get(3).split("#");
				_tabName.remove(3);
				_tabName.add(3,_tabInfo[0]+"#"+String.valueOf(Integer.parseInt(_tabInfo[1])+1)+"#"+_tabInfo[2]);
				
				_tabInfo = _tabName.get(4).split("#");
				_tabName.remove(4);
				_tabName.add(4,_tabInfo[0]+"#"+String.valueOf(Integer.parseInt(_tabInfo[1])+1)+"#"+_tabInfo[2]);
				
				//更新标题栏显示
				((WorkPlanList)getActivity()).setTitleName();
				//查看工作
				int _planId = data.getIntExtra("planId",0);
				if(_planId != 0){
					clickItemIsRed = false;
					Intent i = new Intent(getActivity(), WorkPlanDetails.class);
				    i.putExtra("planId", _planId);
				    i.putExtra("needUpdateRead", false);
				    startActivityForResult(i, 1001);
				}
			}
		}
	}
	/**
	 * 修改后的最后更新时间
	 * @return
	 */
	private String getRefreshLabel(){
		Date earliestDate;
		try {
			earliestDate = ToolHelper.dateTimeFormater.get().parse(currentEarliestDate);
		} catch (ParseException e) {
			e.printStackTrace();
			earliestDate = null;
		}
		//毫秒
		long mills = earliestDate!=null?earliestDate.getTime():System.currentTimeMillis();
		return "查看早于：" + DateUtils.formatDateTime(getActivity(), mills, DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "的工作";
	}
	
	/**
	 * 初始化加载首页数据
	 */
	private void initData(final int successCode){
		try{
			final Message message = initialDataHandler.obtainMessage();
			final Bundle bData = new Bundle();
			
			NetworkInfo netInfo = sockMan.getActiveNetworkInfo();
			if(netInfo == null){
				message.what = 2;
				bData.putString("errorInfo","网络连接不可用，请稍后再试");
				message.setData(bData);
				message.sendToTarget();
				return;
			}
			final String internetType = netInfo.getTypeName();
			if(!netInfo.isConnected() 
					|| (!internetType.toLowerCase().equals("wifi") 
							&& !internetType.toLowerCase().equals("mobile")
							&& !internetType.toLowerCase().equals("cellular"))){
				message.what = 2;
				bData.putString("errorInfo","网络连接不可用，请稍后再试");
				message.setData(bData);
				message.sendToTarget();
				return;
			}
			//重置是否可以下拉加载
			canPullData = true;
			
			//服务器上找出所有工作
			currentPageIndex = 1;
			final ArrayList<WorkPlanListItem> currentList = downloadWorkPlanData(currentPageIndex);
			if(currentList == null){
				message.what = 2;
				bData.putString("errorInfo","加载数据失败，请稍后再试");
				message.setData(bData);
				message.sendToTarget();
				return;
			}
			if(currentList.size() > 0){
				currentEarliestDate = currentList.get(currentList.size()-1).hanlderDate;
			}
			initialDataHandler.post(new Runnable() {
				public void run() {
					mDataArrays.clear();
					mDataArrays.addAll(currentList);
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			message.what = successCode;
			message.sendToTarget();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 从服务器下载工作信息
	 * @return
	 */
	private ArrayList<WorkPlanListItem> downloadWorkPlanData(int pageIndex){
		ArrayList<WorkPlanListItem> planItems = new ArrayList<WorkPlanListItem>();
		try{
			//查询工作
			URL url = new URL(ConfigHelper.getServerWebRoot(getActivity()) 
					+ getString(R.string.server_download_work_plan_data_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId()
					+ "&viewType=" + viewType
					+ "&pgi=" + pageIndex);
			HttpURLConnection conn;
	        if(ConfigHelper.getUseHttps(getActivity())) {
		    	if ( !Boolean.parseBoolean(getString(R.string.server_real_https)) ) { 
		    		ToolHelper.trustAllHosts();
	        	}
		        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection(); 
		    	if ( !Boolean.parseBoolean(getString(R.string.server_real_https)) ) { 
		    		httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
	        	}
		    	conn = httpsConn;
	        } else {
	            conn = (HttpURLConnection) url.openConnection();
	        }
	        conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
	        conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        
	        String boundary = "+++++";
	        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	        byte[] headerParams = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"downWorkPlanDataParam\";\r\n\r\n"
                    + this.getWorkPlanParam()
            ).getBytes("UTF-8");
            byte[] footerParams = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            //do send
            OutputStream out = null;
            InputStream in = null;
            conn.connect();
	        try {
                out = conn.getOutputStream();
                out.write(headerParams);
                out.write(footerParams);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
	        int responseCode = conn.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
	        
            //response
            String responseString;
            try {
            	in = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = in.read(bytes)) > 0) {
                	baos.write(bytes, 0, read);
                }
                responseString = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");

            //for debug
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
            
            JSONObject resultObject = new JSONObject(responseString);
	        if(responseCode == HttpURLConnection.HTTP_OK && resultObject.getBoolean("Result")){
	            //构造返回数据
				try{
					JSONArray workPlanDataArray = new JSONArray(resultObject.getString("MyWorkPlanList"));
					for(int i=0;i<workPlanDataArray.length();i++){
						JSONObject workPlanDataObject = workPlanDataArray.getJSONObject(i);
						//构造菜单数据
						WorkPlanListItem planItem = new WorkPlanListItem();
						String _time = workPlanDataObject.getString("LastTimeMobile");
						String time = ToolHelper.minuteFormater.get().format(ToolHelper.dateTimeFormater.get().parse(_time));
						planItem.id = workPlanDataObject.getInt("ID");
						planItem.title = workPlanDataObject.getString("Title");
						planItem.lastUser = workPlanDataObject.getString("LastUser");
						planItem.lastTime = time;
						planItem.colorType = workPlanDataObject.getInt("ColorType");
						planItem.hanlderDate = _time;
						
						//进队列
						planItems.add(planItem);
					}
				}catch(JSONException ex){
					ex.printStackTrace();
					return null;
				}
	        }else{
	        	return null;
	        }
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		return planItems;
	}
	
	/**
	 * 搜索监听器
	 */
	private TextWatcher watcher = new TextWatcher(){
		public void afterTextChanged(Editable s) {
			//正在搜索不能重复访问
			if(isSearching){
				searchPending = true;
				return;
			}
			isSearching = true;
			MainActivity.singleThreadPool.execute(new Runnable() {
				public void run() {
					//显示加载的等待框
					initialDataHandler.sendEmptyMessage(3);
					//搜索的时候也需要保存参数
					setWorkPlanParam(chkOnlyShowUnRead.isChecked());
					//重新加载数据
					initData(4);
				}
			});
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/**
	 * 加载更多数据的异步任务
	 */
	private class GetMoreWorkPlanDataTask extends AsyncTask<Void, Void, List<WorkPlanListItem>> {
		@Override
		protected List<WorkPlanListItem> doInBackground(Void... params) {
			try{
				//加载下一页工作
				if(canPullData){
					currentPageIndex++;
					ArrayList<WorkPlanListItem> currentList = downloadWorkPlanData(currentPageIndex);
					if(currentList == null){
						currentPageIndex--;
						return null;
					}
					if(currentList.size() > 0){
						currentEarliestDate = currentList.get(currentList.size()-1).hanlderDate;
					}
					
					return currentList;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return new ArrayList<WorkPlanListItem>();
		}
		@Override
		protected void onPostExecute(List<WorkPlanListItem> result) {
			try{
				ILoadingLayout orientationLabels = lstData.getLoadingLayoutProxy();
				if(result == null){
					Toast.makeText(getActivity(), "加载数据失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}else if(result.size() > 0){
					mDataArrays.addAll(result);
					mAdapter.notifyDataSetChanged();
					//滚动到底部
					mActualListView.setSelection(mActualListView.getCount() - 1);
					
					if(result.size() < 15){
						Toast.makeText(getActivity(), "工作已全部加载", Toast.LENGTH_SHORT).show();
						orientationLabels.setLastUpdatedLabel("工作已全部加载");
					}else{
						orientationLabels.setLastUpdatedLabel(getRefreshLabel());
					}
				}else{
					canPullData = false;
					Toast.makeText(getActivity(), "工作已全部加载", Toast.LENGTH_SHORT).show();
					orientationLabels.setLastUpdatedLabel("工作已全部加载");
				}
				//数据刷新完成
				lstData.onRefreshComplete();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 界面更新处理器
	 */
	private Handler initialDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			//线程在没有被中断时　才进行处理
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				//开始时显示进度条
				case 0:
					mainPd.show();
					break;
				//加载首页完成
				case 1:
				//加载任意页面完成后调用
				try {
					//设置adapter
					mAdapter = new ListWorkPlanDataItemViewAdapter(getActivity(), mDataArrays);
					mActualListView.setAdapter(mAdapter);
					mActualListView.setCacheColorHint(0);
					//取消进度条
					mainPd.dismiss();
					loadingProgress.setVisibility(View.GONE);
					//是否可继续刷新
					ILoadingLayout orientationLabels = lstData.getLoadingLayoutProxy();
					if(mDataArrays.size() != 0 && mDataArrays.size() >= 15){
						orientationLabels.setLastUpdatedLabel(getRefreshLabel());
					}else{
						canPullData = false;
						orientationLabels.setLastUpdatedLabel("工作已全部加载");
					}
					//选中已存在记录
		        	if(planId != 0){
		        		final int selectPlanId = planId;
		        		planId = 0;
		        		MainActivity.getScheduledThreadPool().schedule(new Runnable() {
							public void run() {
								currentSelectedItem = mAdapter.getItemById(selectPlanId);
								//跳到工作详情
								if(currentSelectedItem != null){
									viewWorkPlanDetails();
								}
							}
						}, 2, TimeUnit.SECONDS);
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				//加载数据过程中发生了异常
				case 2:
					mainPd.dismiss();
					loadingProgress.setVisibility(View.GONE);
					//允许再次搜索
					isSearching = false;
					Toast.makeText(getActivity(), msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
					break;
				//加载等待框，需要等待
				case 3:
					loadingProgress.setVisibility(View.VISIBLE);
					break;
				//搜索完成
				case 4:
					if(mAdapter == null){
						mAdapter = new ListWorkPlanDataItemViewAdapter(getActivity(), mDataArrays);
						mActualListView.setAdapter(mAdapter);
					}
					mAdapter.notifyDataSetChanged();
					//是否可继续刷新
					ILoadingLayout orientationLabels = lstData.getLoadingLayoutProxy();
					if(mDataArrays.size() != 0 && mDataArrays.size() >= 15){
						orientationLabels.setLastUpdatedLabel(getRefreshLabel());
					}else{
						canPullData = false;
						orientationLabels.setLastUpdatedLabel("工作已全部加载");
					}
					isSearching = false;
					loadingProgress.setVisibility(View.GONE);
					if(searchPending){
						searchPending = false;
						watcher.afterTextChanged(txtSearch.getText());
					}
					break;
				//删除消息项
				case 5:
					if(currentSelectedItem != null){
						//从列表中移除数据项
						mDataArrays.remove(currentSelectedItem);
						//刷新数据
						mAdapter.notifyDataSetChanged();
					}
					break;
				//修改未阅读标记
				case 6:
					if(currentSelectedItem != null){
						//修改阅读标记
						View selectedView = mActualListView.findViewById(currentSelectedItem.id);
						if(selectedView != null){
							mAdapter.updateItemRead(selectedView, currentSelectedItem);
						}
					}
					break;
				//更新标题显示相关信息
				case 7:
					ArrayList<String> strTabName = ((WorkPlanList)getActivity()).mTabName;
					//异常处理
					if(strTabName.size() == 0){
						return;
					}
					int whichTab = ((WorkPlanList)getActivity()).index;
					String[] itemStr = strTabName.get(whichTab).split("#");
					strTabName.remove(whichTab);
					
					String itemOpType = msg.getData().getString("opType");
					if(itemOpType.equals("unread")){
						//变成灰色
						String _red = String.valueOf(Integer.parseInt(itemStr[2])-1);
						strTabName.add(whichTab,itemStr[0]+"#"+itemStr[1]+"#"+_red);
					}else{
						//移除对应的项
						String _white = String.valueOf(Integer.parseInt(itemStr[1])-1);
						String _red = itemStr[2];
						//只有是红的移除，且需要返回的时候才修改红的数量
						if(!isRemoved && clickItemIsRed){
							_red = String.valueOf(Integer.parseInt(itemStr[2])-1);
						}
						strTabName.add(whichTab,itemStr[0]+"#"+_white+"#"+_red);

						//更新全部标记数量信息
						itemStr = strTabName.get(1).split("#");
						strTabName.remove(1);
						_white = String.valueOf(Integer.parseInt(itemStr[1])+1);
						strTabName.add(1,itemStr[0]+"#"+_white+"#"+itemStr[2]);
					}
					
					//更新标题栏
					((WorkPlanList)getActivity()).setTitleName();
					((WorkPlanList)getActivity()).setTabUnreadCount(whichTab);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
}
