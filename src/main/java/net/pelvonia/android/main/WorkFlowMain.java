/*
 * Shows a list of workflow entries fetched from the server for the "queryType" passed in the
 * starting Intent. onCreate shows a spinner, picks a title and runs initWorkFlowData on a worker
 * thread. downloadWorkFlowData posts a small multipart request, parses a "flag#payload" reply into
 * mWorkFlowDataArrays and reports back through workFlowProcessHandler. The handler's what codes
 * drive the UI: 0 shows the spinner, 1 binds the list and starts icon downloads, 2 and 3 show
 * error toasts, and 4 redraws a row whose icon has arrived. The list is filled off the UI thread
 * and only handed to an adapter once message 1 is handled.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkFlowDataViewAdapter;
import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkFlowListItem;
import net.pelvonia.android.menus.WorkFlowTopRightMenu;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.audit.WorkAuditNew;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowMain extends Activity {
	private static String TAG = "WorkFlowMain";
	/**
	 * Shown at creation and on message 0; dismissed by messages 1, 2 and 3 and in onDestroy.
	 */
	private ProgressDialog pd;
	/**
	 * Read only by refreshWorkFlowData to check the active network before reloading.
	 */
	private ConnectivityManager sockMan;
	
	/**
	 * Stays null until the first load has finished, so onDestroy unregisters only when it is set.
	 */
	private ReceiveChatMessageReceiver mReceiveWorkFlowTaskReceiver;
	
	private ListView listWorkFlow;
	/**
	 * Replaced with a new list before every load, so a refresh never appends to the previous
	 * entries.
	 */
	private ArrayList<WorkFlowListItem> mWorkFlowDataArrays;
    /**
     * Null until the first message 1; the update and done methods check for that before touching
     * it.
     */
    private ListWorkFlowDataViewAdapter mWorkFlowAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.menu3_workflow);
        
        sockMan = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在加载数据，请稍候...");
        pd.setCancelable(false);
        pd.show();
        
        listWorkFlow = (ListView)findViewById(R.id.listWorkFlowData);
        TextView tv_flowTitle = (TextView)findViewById(R.id.tv_flowTitle);
        String sFlowTitle = "" ;
        String qt = getIntent().getStringExtra("queryType");
        // The title comes from queryType and two ConfigHelper flags; any value other than "send",
        // "receive" or "attendance" falls to the last branch.
        if(qt.equals("send")){
        	sFlowTitle = "发文流程";
        }else if(qt.equals("receive")){
        	if(ConfigHelper.getIsYnUFEOA(WorkFlowMain.this)){
        		sFlowTitle = "公文管理";
        	}else{
        		sFlowTitle = "收文流程";
        	}
        }else if(qt.equals("attendance")){
        	sFlowTitle = "考勤管理";
        }else{
        	if(ConfigHelper.getIsSFOA(WorkFlowMain.this)){
        		sFlowTitle = "工作审批";
        	}else{
        		sFlowTitle = "其他工作流程";
        	}
        }
        tv_flowTitle.setText(sFlowTitle);
        
        final ImageButton workplanBtn = (ImageButton)findViewById(R.id.right_btn);
        workplanBtn.setOnTouchListener(ToolHelper.TouchDark);
        workplanBtn.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				WorkFlowTopRightMenu mMenu3WorkForm = new WorkFlowTopRightMenu(WorkFlowMain.this);
				mMenu3WorkForm.showAsDropDown(workplanBtn);
			}
        	
        });
        
        ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				WorkFlowMain.this.finish();
			}
        	
        });
        
        // The HTTP call runs on cachedThreadPool to keep the network off the UI thread. The
        // receiver is registered afterwards on the UI thread, once initWorkFlowData has already
        // queued its result message.
        MainActivity.cachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				initWorkFlowData();
			
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// 加载期间界面已销毁时不再注册
						if (!isDestroyed()) {
							mReceiveWorkFlowTaskReceiver = new ReceiveChatMessageReceiver();
							IntentFilter iFilter = new IntentFilter();
							iFilter.addAction(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION);
							registerReceiver(mReceiveWorkFlowTaskReceiver, iFilter);
						}
					}
				});
			}
		
		});
	}
	
    /**
     * The icon folder path is the cache directory path with the folder-name constant appended
     * directly. mkdir creates only that last level. Icon file paths built later are this string
     * plus flowId plus the file extension.
     */
    private void initWorkFlowData(){
        //本地事务的Icon
        String localIconFolder = ToolHelper.getAppCacheDirectoryPath(WorkFlowMain.this);
        localIconFolder = localIconFolder + ConfigHelper.WORK_FLOW_ICON_FOLDER_NAME;
        File localWorkFlowFolder = new File(localIconFolder);
        if(!localWorkFlowFolder.exists()){
        	localWorkFlowFolder.mkdir();
        }
        
    	mWorkFlowDataArrays = new ArrayList<WorkFlowListItem>();
    	downloadWorkFlowData(localIconFolder);
    }
    
    /**
     * Whatever happens inside, exactly one handler message is sent at the end: what 1 on success,
     * or what 3 with "errorInfo" set to the error text.
     */
    private void downloadWorkFlowData(String localIconFolder){
		boolean ret = false;
		String errorMsg = null;
		try {
			URL url = new URL(
					  ConfigHelper.getServerWebRoot(WorkFlowMain.this)
					+ getString(R.string.server_download_workflow_data_handler)
					+"?key=" + ConfigHelper.getAppClientAccessServerKey()
					+"&uid=" + CurrentUser.getMapUserId()
					+"&qt=" + getIntent().getStringExtra("queryType")
					);
			
			HttpURLConnection urlConnection = null;
			if(ConfigHelper.getUseHttps(WorkFlowMain.this))
			{
				if(! Boolean.parseBoolean(getString(R.string.server_real_https)) )
				{
					//关闭https秘钥检查，用于测试环境
					ToolHelper.trustAllHosts();  
				}
				HttpsURLConnection httpsCon =  (HttpsURLConnection) url.openConnection();
				if(! Boolean.parseBoolean(getString(R.string.server_real_https)) )
				{
					// 设置HTTPS连接对象的域名校验规则，这里刻意忽略域名的校验检查，用于测试环境
					httpsCon.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				urlConnection = httpsCon;
			}
			else
			{
				//链接服务器
				urlConnection =  (HttpURLConnection) url.openConnection();
			}
			// Timeouts are stored in string resources as seconds and multiplied by 1000 to get
			// milliseconds, e.g. "30" gives 30000. A non-numeric value throws and ends in message
			// 3.
			urlConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
			urlConnection.setReadTimeout (Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			
			urlConnection.setRequestMethod("POST");
			// The boundary in this header must match the BOUNDARY constant used to build the body
			// below.
			urlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=+++++");
	
			//组装参数
			final String CRLF = "\r\n";
			final String TWO_HYPHENS = "--";
			final String BOUNDARY = "+++++";
			String index = "downloadWorkFlowData";
			// The body is one form field named "downloadWorkFlowData" with a fixed value. endBlock
			// starts with CRLF to end that value, then writes the closing "--+++++--" line.
			byte[] twoBlock = (
					  TWO_HYPHENS + BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\""+index+"\";"+ CRLF
					+ CRLF
					+ "IWantToWorkFlowData"
					).getBytes("UTF-8");
			byte[] endBlock = (CRLF + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF).getBytes("UTF-8");
			
			urlConnection.connect();
			OutputStream os = null;
			InputStream is = null;
			//发送请求
			try {
				os = urlConnection.getOutputStream();
				os.write(twoBlock);
				os.write(endBlock);
				os.flush();
			} finally {
				// The request stream is closed before getResponseCode, which is what sends the
				// request and reads the status.
				DownloadHelper.safeClose(os);
			}	
			
			// For an error status getInputStream throws an IOException; the outer catch turns its
			// message into errorInfo.
			final int statCode = urlConnection.getResponseCode();
			Log.d(TAG, "response code: " + statCode);
			Log.d(TAG, "response headers: " + urlConnection.getHeaderFields());
			
			//返回值
			String responseContent;
			//接收返回值
			try {
				is = urlConnection.getInputStream();

				// The initial size is the Content-Length when that is larger than 1024, otherwise
				// 1024; an unknown length (-1) also gives 1024.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, urlConnection.getContentLength()));
				byte[] buffer = new byte[1024];

				for (;;) {
					final int r = is.read(buffer);
					// read returns -1 at end of stream; the loop also stops on a zero-byte read.
					if (r <= 0) {
						break;
					}
					baos.write(buffer, 0, r);
				}

				responseContent = baos.toString("UTF-8");

			} finally {
				DownloadHelper.safeClose(is);
			}	
			Log.d(TAG, "got response from server");
			Log.d(TAG, responseContent.substring(0, Math.min(256, responseContent.length())));
			// The reply format is "flag#payload", and the split limit of 2 lets the payload itself
			// contain '#'. For example "true#[...]" yields "true" and the JSON array, while
			// "false#denied" makes errorMsg "denied".
			String[] successKey = responseContent.split("#", 2);
			
			errorMsg = "";
			// Boolean.parseBoolean is true only for "true" in any letter case, so any other flag
			// takes the else branch.
			if(statCode == HttpURLConnection.HTTP_OK && Boolean.parseBoolean(successKey[0])){
				ret = true;  
				
				try {
       				// Each element needs ID, NAME, MSGNUM, PICLINK and NOTIFYID. A missing key
       				// throws JSONException, which turns the result into message 3 even though
       				// earlier items are already in the list.
       				JSONArray ja = new JSONArray(successKey[1]);
       				
       				for(int i=0; i < ja.length(); i++){
       					JSONObject jObject = ja.getJSONObject(i);
        			
       					WorkFlowListItem eItem = new WorkFlowListItem();
       					eItem.setFlowId(jObject.getString("ID"));
       					eItem.setName(jObject.getString("NAME"));
       					eItem.setMsgNum(jObject.getInt("MSGNUM"));
       					// PICLINK is appended to the server web root. The local name is folder +
       					// flowId + the URL text from its last '.', e.g. flowId "12" and link
       					// "/img/a.png" give folder + "12.png".
       					if(!jObject.getString("PICLINK").equals("")){
       						eItem.setIconUrl(ConfigHelper.getServerWebRoot(WorkFlowMain.this) + jObject.getString("PICLINK"));
       						eItem.setLocalIconFile(localIconFolder
       								+ eItem.getFlowId()
       								+ eItem.getIconUrl().substring(eItem.getIconUrl().lastIndexOf('.'))
       								);
               			}else{
               				eItem.setIconUrl("");
               				eItem.setLocalIconFile("");
               			}
       					eItem.setNotifyId(jObject.getInt("NOTIFYID"));
       					
        					
       					mWorkFlowDataArrays.add(eItem);
       				}
				} catch (JSONException e) {
					e.printStackTrace();
					errorMsg = e.getMessage(); 
					ret = false;
				}
				
			}else{
				errorMsg = successKey[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.getMessage(); 
		}
		
		// The handler was created on the main thread, so sendToTarget hands the result to the UI
		// thread.
		Message mUploadResendMesg = workFlowProcessHandler.obtainMessage();
		if(ret == false) {
			mUploadResendMesg.what = 3;
			Bundle b = new Bundle();
			b.putString("errorInfo", errorMsg);
			mUploadResendMesg.setData(b);
			mUploadResendMesg.sendToTarget();
			
    	} else {
    		mUploadResendMesg.what = 1;
			mUploadResendMesg.sendToTarget();
    	}
    }
    
    /**
     * Called from message 1 on the UI thread. Only items that have an icon URL and no cached file
     * are queued on fixedThreadPool; icons already on disk are reused and not fetched again.
     */
    private void downloadWorkFlowIcon(){
    	for(final WorkFlowListItem item: mWorkFlowDataArrays){
    		if(!item.getIconUrl().equals("")){
    			File f = new File(item.getLocaIconFile());
    			if(!f.exists()){
    				MainActivity.fixedThreadPool.execute(new Runnable(){
						@Override
						public void run() {
							downloadWorkFlowIconFromServer(item.getFlowId(),
										  item.getIconUrl()
										, item.getLocaIconFile()
										);
						}
    				});
    			}
    		}
    	}
    }
    
    /**
     * Any exception only prints a stack trace and returns without a message. On success, message 4
     * carries the flowId so that row can be redrawn.
     */
    private void downloadWorkFlowIconFromServer(String flowId, String iconUrl, String localIconFile) {
        boolean ret = false;
        URL targetUrl = null;
        InputStream is = null;        
        OutputStream os = null;
        try {
            targetUrl = new URL(iconUrl);            
            is = targetUrl.openStream();
            byte[] buff = new byte[1024];
            int len = 0; 
            os = new FileOutputStream(new File(localIconFile));
            while ((len = is.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            // The streams are closed before ret is set so the file is fully written first;
            // safeClose in finally covers the failure paths.
            is.close();
            os.close();
            ret = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {    
        	DownloadHelper.safeClose(is);
        	DownloadHelper.safeClose(os);
        }
        
        if(!ret) return;
        
        Message mUploadResendMesg = workFlowProcessHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("flowId", flowId);
		mUploadResendMesg.setData(b);
		mUploadResendMesg.what = 4;
		mUploadResendMesg.sendToTarget();
	}
    
    /**
     * finish() removes this screen, so going back from WorkAuditNew does not return to this list.
     */
    public void addNewWork(){
    	startActivity(new Intent(WorkFlowMain.this, WorkAuditNew.class));
    	finish();
    }
    
    /**
     * Network status is checked on a worker thread. A missing network, or a type other than wifi,
     * mobile or cellular, sends message 2; the comparison lowercases first, so "WIFI" matches.
     */
    public void refreshWorkFlowData(){
    	MainActivity.cachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				NetworkInfo activeInfo = sockMan.getActiveNetworkInfo();
				Message mUploadResendMesg = workFlowProcessHandler.obtainMessage();
				mUploadResendMesg.what = 2;
				if (activeInfo == null) {
					mUploadResendMesg.sendToTarget();
					return;
				}

				String netType = activeInfo.getTypeName();
				if (activeInfo.isConnected() && (netType.toLowerCase().equals("wifi")
							|| netType.toLowerCase().equals("mobile")
							|| netType.toLowerCase().equals("cellular"))) {
					// On this path message 0 shows the spinner, and the obtained message 2 is left
					// unsent.
					workFlowProcessHandler.sendEmptyMessage(0);
					
					mWorkFlowDataArrays = new ArrayList<WorkFlowListItem>();
			    	initWorkFlowData();
				} else {
					mUploadResendMesg.sendToTarget();
					return;
				}
			}
    	
    	});
    }
    
    /**
     * Adds one to the unread count; both branches give the same result, e.g. 0 becomes 1 and 3
     * becomes 4. Nothing happens before the adapter exists or for an unknown flowId.
     */
    public void updateWorkFlowListView(String flowId){
    	WorkFlowListItem item = mWorkFlowAdapter == null ? null : mWorkFlowAdapter.getItemByFlowId(flowId);
    	if(item != null){
        	if(item.getMsgNum() == 0){
        		item.setMsgNum(1);
        	}else{
        		item.setMsgNum(item.getMsgNum()+1);
        	}
        	mWorkFlowAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Decrements the count but never below zero; the list is still redrawn when the count is
     * already 0.
     */
    public void doneWorkFlowListView(String flowId){
    	WorkFlowListItem item = mWorkFlowAdapter == null ? null : mWorkFlowAdapter.getItemByFlowId(flowId);
    	if(item != null){
    		if(item.getMsgNum()>0){
    			item.setMsgNum(item.getMsgNum()-1);
    		}
    		mWorkFlowAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Dispatches the what codes sent by the worker threads; all cases run on the main thread.
     */
    private Handler workFlowProcessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 0://"正在加载数据..."
						pd.show();
						break;
					case 1://"加载完成"
						// A new adapter is built on every load around the list that was just
						// filled; a cache colour hint of 0 is transparent.
						mWorkFlowAdapter = new ListWorkFlowDataViewAdapter(WorkFlowMain.this, mWorkFlowDataArrays);
						listWorkFlow.setAdapter(mWorkFlowAdapter);
						listWorkFlow.setCacheColorHint(0);
						pd.dismiss();
						// Icon downloads start only after the adapter exists, because message 4
						// looks items up through it.
						downloadWorkFlowIcon();
						break;
					case 2://"网络状态不可用，请稍后再试"
						Toast.makeText(WorkFlowMain.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
						pd.dismiss();
						break;
					case 3:
						Toast.makeText(WorkFlowMain.this, msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
						pd.dismiss();
						break;
					case 4:
						WorkFlowListItem item = mWorkFlowAdapter.getItemByFlowId(msg.getData().getString("flowId"));
						if(item != null){
							// getChildAt takes an index among the rows now on screen, e.g.
							// position 7 with first visible 5 gives child 2; an off-screen row
							// yields null and is skipped.
							View v = listWorkFlow.getChildAt(item.getListViewPosition() - listWorkFlow.getFirstVisiblePosition());
							if(v != null){
								mWorkFlowAdapter.updateItemIcon(v, item);
							}
						}
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
    
    @Override
    protected void onDestroy() {
    	// The receiver is null if the screen closed before loading finished, because registration
    	// checks isDestroyed.
    	if(mReceiveWorkFlowTaskReceiver != null){
			unregisterReceiver(mReceiveWorkFlowTaskReceiver);
			mReceiveWorkFlowTaskReceiver = null;
		}
    	if(pd != null)
    		pd.dismiss();
    	super.onDestroy();
    }
}
