/*
 * Shows colleagues with their friend-request state and sends add or accept requests to the server.
 * The list is rebuilt on pool threads from the local database, either all requested friends or a
 * keyword search driven by the search box. Each rebuild hands its items to applyData, which swaps
 * them into mAddressDataArrays on the handler's thread, then sends message 1 so processHandler
 * rebinds the adapter. executeCommand checks connectivity off the UI thread and calls
 * sendFriendRequestConfirm. That method posts a multipart JSON request, updates local state,
 * broadcasts to the other user and reloads the list. processHandler codes: 0 shows the spinner, 1
 * binds the list and hides it, 2 toasts the "info" text and hides it.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListFriendViewDataViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

/**
  * 通讯录
  * @Description: 通讯录
 */
public class FriendRequestView extends Activity {
	/**
	 * @Fields TAG Log标记
	 */
	private static String TAG = "FriendRequestView";
	/**
	 * @Fields pd 进度条对话框
	 */
	protected ProgressDialog pd = null;
	
	
	// 控件定义
	/**
	 *  @Fields listColleagueInfo 同事列表
	 */
	private ListView listColleagueInfo;
	/**
	 *  @Fields txtSearch 搜索框
	 */
	private EditText txtSearch;
	/**
	 *  @Fields btnClear 清除按钮
	 */
	private Button btnClear;

	/**
	 *  @Fields sockMan 网络连接管理器
	 */
	private ConnectivityManager sockMan;

	/**
	 *  @Fields imm 软键盘管理器
	 */
	private InputMethodManager imm;

	
	/**
	 *  @Fields mAddressDataArrays 地址列表数据集
	 */
	private ArrayList<ColleagueListItem> mAddressDataArrays;
	/**
	 *  @Fields mAddressAdapter 地址列表适配器
	 */
	private ListFriendViewDataViewAdapter mAddressAdapter;
	
	/**
	 *  @Fields userHeadPicCache 缓存的头像文件目录
	 */
	private String userHeadPicCache;
	
	
	// 通讯录处理消息通知
	/**
	 *  @Fields processHandler 通讯录处理消息通知
	 */
	private Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored if the handler's thread has been interrupted, though
			// super.handleMessage still runs.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// 显示等待对话框
					pd.show();
					break;
				
				case 1:
					// 处理完成
					mAddressAdapter = new ListFriendViewDataViewAdapter(FriendRequestView.this, mAddressDataArrays);
					listColleagueInfo.setAdapter(mAddressAdapter);
					// A cache color hint of 0 (transparent) keeps the list background visible
					// while scrolling.
					listColleagueInfo.setCacheColorHint(0);

					// 已得到服务器数据
					pd.dismiss();
					break;

				case 2:
					// 发生异常
					Toast.makeText(FriendRequestView.this, msg.getData().getString("info"), Toast.LENGTH_SHORT).show();
					pd.dismiss();
					break;
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu2_add_friend);

		// 初始化全局参数
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);				
		imm = (InputMethodManager)getSystemService(FriendRequestView.INPUT_METHOD_SERVICE);
		// The keyboard starts hidden, and the layout resizes when it appears, so the list shrinks
		// instead of being covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在操作，请稍候...");
		pd.setIndeterminate(false);	
		// The spinner cannot be cancelled by the user. It goes away only through handler codes 1
		// or 2, or CloseAndReturn.
		pd.setCancelable(false);	

		// 返回按钮
		ImageView imgBack = (ImageView)findViewById(R.id.btnBack);
		imgBack.setOnTouchListener(ToolHelper.TouchDark);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CloseAndReturn();
			}
		});

	
		// 同事列表控件
		listColleagueInfo = (ListView)findViewById(R.id.listColleagueInfo);

		// 搜索框和清除按钮控件绑定事件
		btnClear = (Button)findViewById(R.id.clear_btn);
		txtSearch = (EditText)findViewById(R.id.et_search);
		txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// An empty box reloads the full requested list on the cached pool. Any other text
				// runs a keyword search on the single-thread pool. The search reads the box's text
				// when the task runs, not when it is queued.
				if (txtSearch.getText().toString().equals("")) {
					btnClear.setVisibility(View.GONE);
					
					MainActivity.cachedThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							initAddressBookData();
						}
					});
				} else {
					btnClear.setVisibility(View.VISIBLE);
					
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							searchAddressBookData(txtSearch.getText().toString());
						}
					});
				}
			}
		});
	
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the text fires afterTextChanged with an empty string, which hides this
				// button and reloads the full list.
				txtSearch.setText("");
			}
		});
		


		
		// 初始化地址列表
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(FriendRequestView.this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		// The list is created before the first load is queued, so applyData and the adapter always
		// have an instance to work on.
		mAddressDataArrays = new ArrayList<ColleagueListItem>();

		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initAddressBookData();
			}
		});
	}


	/**
	 * @Title: initAddressBookData 
	 * @Description: 初始化通讯录数据
	 * @return void
	 * @throws
	 */
	private void initAddressBookData() {
		//新的数据集
		ArrayList<ColleagueListItem> items = new ArrayList<ColleagueListItem>();

		//从数据库查找已请求同事信息
		ArrayList<ColleagueInfo> currentColleagues = DBManager.getInstance(FriendRequestView.this).queryRequestedFriends();
		
		// States 1, 2 and 3 map to fixed group headings; any other state, including 0, gets an
		// empty heading. For example, state 2 gets the heading "请求添加您为好友" and notifyId 2, which
		// later makes sendFriendRequestConfirm send an accept.
		for (ColleagueInfo info : currentColleagues) {
			ColleagueListItem item = new ColleagueListItem();
			
			switch (info.friendRequestState) {
			case 1:
				item.setGroupName("等待对方验证");
				break;
				
			case 2:
				item.setGroupName("请求添加您为好友");
				break;
				
			case 3:
				item.setGroupName("已互为好友");
				break;
				
			default:
				item.setGroupName("");
				break;
			}
			
			item.setUserId(String.valueOf(info.userId));
			item.setParentId(info.mapUserId);
			// The head file path is the cache folder, then the user id, then the extension
			// resource. For example, id 42 gives the cache path + "42" + extension.
			item.setLocalHeadFile(userHeadPicCache + item.getUserId() + FriendRequestView.this.getString(R.string.user_head_extension));
			item.setHeadCacheUrl(userHeadPicCache);
			item.setName(info.realName);
			item.setPost(info.post);
			// notifyId carries the request state forward; sendFriendRequestConfirm branches on it
			// to choose the request type and the local update.
			item.setNotifyId(info.friendRequestState);
			
			items.add(item);
		}

		// 处理完成通知
		applyData(items);
		// applyData's runnable is queued on processHandler before message 1, and the handler runs
		// them in order. So the list is refilled before the adapter is rebound, and it is changed
		// only on the handler's thread.
		processHandler.sendEmptyMessage(1);
	}

	/**
	 * @Title: searchAddressBookData 
	 * @Description: 查找通讯录数据
	 * @param key 搜索关键字
	 * @return void
	 * @throws
	 */
	private void searchAddressBookData(String key) {
		//新的数据集
		ArrayList<ColleagueListItem> items = new ArrayList<ColleagueListItem>();

		//从数据库查找同事信息
		ArrayList<ColleagueInfo> currentColleagues = DBManager.getInstance(FriendRequestView.this).queryFriends(key);
		
		for (ColleagueInfo info : currentColleagues) {
			ColleagueListItem item = new ColleagueListItem();
			
			// Unlike the full load, state 0 uses the colleague's own group name, so colleagues
			// with no request still appear under their group.
			switch (info.friendRequestState) {
			case 0:
				item.setGroupName(info.groupName);
				break;
				
			case 1:
				item.setGroupName("等待对方验证");
				break;
				
			case 2:
				item.setGroupName("请求添加您为好友");
				break;
				
			case 3:
				item.setGroupName("已互为好友");
				break;
				
			default:
				item.setGroupName("");
				break;
			}
			
			item.setUserId(String.valueOf(info.userId));
			item.setParentId(info.mapUserId);
			item.setLocalHeadFile(userHeadPicCache + item.getUserId() + FriendRequestView.this.getString(R.string.user_head_extension));
			item.setHeadCacheUrl(userHeadPicCache);
			item.setName(info.realName);
			item.setPost(info.post);
			item.setNotifyId(info.friendRequestState);
			
			items.add(item);
		}

		// 处理完成通知
		applyData(items);
		processHandler.sendEmptyMessage(1);
	}

	/**
	 * items is final so the posted runnable can capture it. The clear and addAll run together on
	 * the handler's thread, so the adapter never sees a half-filled list.
	 */
	private void applyData(final ArrayList<ColleagueListItem> items) {
		processHandler.post(new Runnable() {
			public void run() {
				mAddressDataArrays.clear();
				mAddressDataArrays.addAll(items);
			}
		});
	}

	/**
	 * @Title: executeCommand 
	 * @Description: 选择操作列表的某项
	 * @param entity 目标同事
	 * @return void
	 * @throws
	 */
	public void executeCommand(final ColleagueListItem entity) {
		// Runs on a pool thread, and the message defaults to code 2 so that every failure path
		// only needs to set "info".
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				NetworkInfo ni = sockMan.getActiveNetworkInfo();
				Message msg = processHandler.obtainMessage();
				Bundle data = new Bundle();
				msg.what = 2;
				
				// A null NetworkInfo means there is no active network at all.
				if (ni == null) {
					// 没有网络连接
					data.putString("info", "没有网络连接，请稍后再试");
					msg.setData(data);
					msg.sendToTarget();
					return;
				}

				String netType = ni.getTypeName();
				// The type name is compared lowercase against three values. A connected network of
				// any other type, such as ethernet, gets the same no-network toast.
				if (ni.isConnected() && (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {
					// 执行请求操作
					processHandler.sendEmptyMessage(0);

					// Code 0 is queued before the blocking request, so the spinner shows while
					// sendFriendRequestConfirm works on this thread.
					sendFriendRequestConfirm(entity);
				} else {
					data.putString("info", "没有网络连接，请稍后再试");
					msg.setData(data);
					msg.sendToTarget();
				}
			}
		});  
	}
	
	/**
	 * @Title: sendFriendRequestConfirm 
	 * @Description: 发送添加好友或请求添加好友
	 * @param entity 目标同事
	 * @return void
	 * @throws
	 */
	private void sendFriendRequestConfirm(ColleagueListItem entity) {
		// requestType 2 sends a request, and 3 accepts one. For example, notifyId 2 (the other
		// side asked) gives 3, while notifyId 0 or 3 gives 2.
		int requestType = 2;
		if (entity.getNotifyId() == 2) {
			requestType = 3;
		}
		
		Message msg = processHandler.obtainMessage();
		Bundle data = new Bundle();
		Boolean result = false;
		String errorMsg = "";
		msg.what = 2;
		
		// State 1 (already waiting) skips the server and counts as success. The broadcast is
		// resent and state 1 is written again.
		if (entity.getNotifyId() == 1) {
			result = true;
		} else {
			try {
				// url中包含服务接口的key验证串
				final URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_friend_request_handler)
						+"?key="+ConfigHelper.getAppClientAccessServerKey());
				// 创建一个新的连接
				HttpURLConnection urlConn;
				
				if (ConfigHelper.getUseHttps(this)) {
					if (!Boolean.parseBoolean(FriendRequestView.this.getString(R.string.server_real_https))) {
						ToolHelper.trustAllHosts();
					}
					final HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
					urlConn = httpsConn;
					if (!Boolean.parseBoolean(FriendRequestView.this.getString(R.string.server_real_https))) {
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
				} else { 
					urlConn = (HttpURLConnection) url.openConnection();
				}
				
				// 配置连接参数
				urlConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
				urlConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
				urlConn.setDoInput(true); // 允许输入流
				urlConn.setDoOutput(true); // 允许输出流
				urlConn.setUseCaches(false); // 不允许使用缓存
				urlConn.setRequestMethod("POST"); //请求方式
				
				// The body is one form part named friendRequestParam holding the JSON. It is
				// written as the opening boundary, the Content-Disposition line, a blank line, the
				// JSON, then the closing "--" boundary.
				String BOUNDARY = "+++++"; //数据分隔线
				urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				StringBuilder StrB = new StringBuilder();

				// 添加json类型的请求实体
				String RequestParam = "friendRequestParam";
				StrB.append("--").append(BOUNDARY).append("\r\n"); 
				StrB.append("Content-Disposition: form-data; name=\""+ RequestParam + "\";").append("\r\n").append("\r\n");

				JSONObject json = new JSONObject();
				try {
					json.put("requestType", requestType); 
					// The JSON names the current user by both ids and the target by its userId and
					// parentId, which was filled from mapUserId.
					json.put("opUserId", CurrentUser.getUserId());
					json.put("opMapUserId", CurrentUser.getMapUserId());
					json.put("beOpUserId", entity.getUserId());
					json.put("beOpMapUserId", entity.getParentId());
				} catch (Exception expWrongJson) {
					expWrongJson.printStackTrace();
					data.putString("info", expWrongJson.getMessage());
					msg.setData(data);
					msg.sendToTarget();
					return;
				}

				StrB.append(json.toString());
				
				byte[] bufStart = StrB.toString().getBytes("UTF-8");			// 表单数据部分
				byte[] bufEnd = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");		// 表单数据结束符号部分

				// 连接服务器
				urlConn.connect();
				
				// 向服务器提交Multipart数据（写入二进制流）
		        OutputStream os = null;
		        try { 
		            os = urlConn.getOutputStream();
		            os.write(bufStart);	   // 表单数据
		            os.write(bufEnd); 		   // 表单数据结束符号部分
		            os.flush();               // 刷新缓冲区的数据
		        } finally {
		            // Closing in finally releases the stream even if a write throws; the exception
		            // still reaches the outer catch.
		            DownloadHelper.safeClose(os);
		        }
		        
		        // 读取服务器响应码
		        int respCode = urlConn.getResponseCode();
		        Log.d(TAG, "response code: " + respCode);
		        Log.d(TAG, "response headers: " + urlConn.getHeaderFields());
		        
		        // 读取响应内容
		        InputStream is = null;
		        String content = "";
		        try 
		        {
		            is = urlConn.getInputStream();
		            // getContentLength is -1 when unknown, so the buffer starts at 1024 bytes at
		            // least. The loop stops when read returns -1 at end of stream.
		            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, urlConn.getContentLength()));
		            byte[] buffer = new byte[1024];
		            while (true) {
		                int len = is.read(buffer);
		                if (len <= 0) {
		                    break;
		                }
		                bos.write(buffer, 0, len);
		            }
		            
		            // 将byte数组转换为utf-8编码的String
		            content = bos.toString("UTF-8");
		        } 
		        finally 
		        {
		            DownloadHelper.safeClose(is);
		        }
		            
		        // 记录下载内容前256个字符
		        Log.d(TAG, "got response from server");
		        // Math.min keeps substring in range when the reply is shorter than 256 characters,
		        // including an empty one.
		        Log.d(TAG, content.substring(0, Math.min(256, content.length())));
		            
		        // 解析返回结果
		        json = new JSONObject(content);
		        // Success needs both status 200 and a true Result. A missing Result or ErrorMsg
		        // key throws, and the catch turns its message into the error text.
		        if (respCode == 200 && json.getBoolean("Result")){
		        	result = true;
		        } else {
		        	errorMsg = json.getString("ErrorMsg");
		        }
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = e.getMessage();
			}
		}

		// On failure, nothing local changes and the error text is toasted.
		if(result == false) {
			data.putString("info", errorMsg);
		} else {
			//如果成功请求，则更新通讯录标记，通知对方
			//更改当前列表状态为等待对方验证，增加请求计数器
			data.putString("info", requestType == 2 ? "发送成功" : "成功添加为好友");
			
			// States 0 and 1 broadcast a "#2#" request and mark the row as waiting (1). State 2
			// broadcasts a "#3#" acceptance, marks the row as state 3 and as a friend, and adjusts
			// the work module count. State 3 matches no case, so it only reloads.
			switch (entity.getNotifyId()) {
			case 0:
			case 1:
				OfflineMsgHelper.sendCmdBroadCast(this, entity.getUserId(), "FriendRequest#" + 
						CurrentUser.getUserId() + "#" + "2#" + CurrentUser.getUserRealName() + "请求添加您为好友");
				DBManager.getInstance(FriendRequestView.this).updateColleague("FriendRequestState", 1, entity.getUserId());
				break;
				
			case 2:
				OfflineMsgHelper.sendCmdBroadCast(this, entity.getUserId(), "FriendRequest#" + 
						CurrentUser.getUserId() + "#" + "3#" + CurrentUser.getUserRealName() + "接受了您的好友请求");
				DBManager.getInstance(FriendRequestView.this).updateColleague("FriendRequestState", 3, entity.getUserId());
				DBManager.getInstance(FriendRequestView.this).updateColleague("IsMyFriend", 1, entity.getUserId());
				
			    OfflineMsgHelper.updateWorkModuleNum(FriendRequestView.this, 8, 3);
				break;
			}
			
			// 成功发送，重新加载列表
			processHandler.sendEmptyMessage(0);
			// The search box decides the reload: the full requested list when empty, otherwise the
			// same keyword search the user sees.
			if (txtSearch.getText().toString().equals("")) {
				initAddressBookData();
			} else {
				searchAddressBookData(txtSearch.getText().toString());
			}
		}

		// One message carries either the success or the failure text. Its code is always 2, so the
		// spinner is dismissed either way.
		msg.setData(data);
		msg.sendToTarget();
	}
	
	/**
	 * @Title: testNodeJsPost 
	 * @Description: 测试使用nodejs的方式上传数据
	 * @param entity 目标同事
	 * @return void 
	 * @throws
	 */
	private void testNodeJsPost(ColleagueListItem entity) {
		// Follows the same flow as sendFriendRequestConfirm, including the state-1 shortcut and
		// the success handling. The request differs: a plain JSON body with a key and login fields
		// goes to a fixed URL instead of the multipart form.
		int requestType = 2;
		if (entity.getNotifyId() == 2) {
			requestType = 3;
		}
		
		Message msg = processHandler.obtainMessage();
		Bundle data = new Bundle();
		Boolean result = false;
		String errorMsg = "";
		msg.what = 2;
		
		if (entity.getNotifyId() == 1) {
			result = true;
		} else {
			try {
				final URL url = new URL("http://203.0.113.10:8068/login");
				// 创建一个新的连接
				HttpURLConnection urlConn;
				
				if (ConfigHelper.getUseHttps(this)) {
					if (!Boolean.parseBoolean(FriendRequestView.this.getString(R.string.server_real_https))) {
						ToolHelper.trustAllHosts();
					}
					final HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
					urlConn = httpsConn;
					if (!Boolean.parseBoolean(FriendRequestView.this.getString(R.string.server_real_https))) {
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
				} else { 
					urlConn = (HttpURLConnection) url.openConnection();
				}
				
				// 配置连接参数
				urlConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
				urlConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
				urlConn.setDoInput(true); // 允许输入流
				urlConn.setDoOutput(true); // 允许输出流
				urlConn.setUseCaches(false); // 不允许使用缓存
				urlConn.setRequestMethod("POST"); //请求方式
				// The body is the JSON bytes alone, with no boundary or closing part, matching the
				// application/json type.
				urlConn.setRequestProperty("Content-Type", "application/json");
				StringBuilder StrB = new StringBuilder();

				JSONObject json = new JSONObject();
				try {
					json.put("key", ConfigHelper.getAppClientAccessServerKey());
					json.put("U_LoginName", "admin"); 
					json.put("U_Password", "PASSWORD_PLACEHOLDER");
				} catch (Exception expWrongJson) {
					expWrongJson.printStackTrace();
					data.putString("info", expWrongJson.getMessage());
					msg.setData(data);
					msg.sendToTarget();
					return;
				}

				StrB.append(json.toString());
				
				byte[] bufStart = StrB.toString().getBytes("UTF-8");			// json数据部分

				// 连接服务器
				urlConn.connect();
				
				// 向服务器提交json数据（写入二进制流）
		        OutputStream os = null;
		        try { 
		            os = urlConn.getOutputStream();
		            os.write(bufStart);	   // json数据
		            os.flush();               // 刷新缓冲区的数据
		        } finally {
		            DownloadHelper.safeClose(os);
		        }
		        
		        // 读取服务器响应码
		        int respCode = urlConn.getResponseCode();
		        Log.d(TAG, "response code: " + respCode);
		        Log.d(TAG, "response headers: " + urlConn.getHeaderFields());
		        
		        // 读取响应内容
		        InputStream is = null;
		        String content = "";
		        try 
		        {
		            is = urlConn.getInputStream();
		            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, urlConn.getContentLength()));
		            byte[] buffer = new byte[1024];
		            while (true) {
		                int len = is.read(buffer);
		                if (len <= 0) {
		                    break;
		                }
		                bos.write(buffer, 0, len);
		            }
		            
		            // 将byte数组转换为utf-8编码的String
		            content = bos.toString("UTF-8");
		        } 
		        finally 
		        {
		            DownloadHelper.safeClose(is);
		        }
		            
		        // 记录下载内容前256个字符
		        Log.d(TAG, "got response from server");
		        Log.d(TAG, content.substring(0, Math.min(256, content.length())));
		            
		        // 解析返回结果
		        json = new JSONObject(content);
		        // The reply is parsed the same way as in sendFriendRequestConfirm: status 200 and
		        // a true Result mean success, otherwise ErrorMsg is used.
		        if (respCode == 200 && json.getBoolean("Result")){
		        	result = true;
		        } else {
		        	errorMsg = json.getString("ErrorMsg");
		        }
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = e.getMessage();
			}
		}

		if(result == false) {
			data.putString("info", errorMsg);
		} else {
			//如果成功请求，则更新通讯录标记，通知对方
			//更改当前列表状态为等待对方验证，增加请求计数器
			data.putString("info", requestType == 2 ? "发送成功" : "成功添加为好友");
			
			switch (entity.getNotifyId()) {
			case 0:
			case 1:
				OfflineMsgHelper.sendCmdBroadCast(this, entity.getUserId(), "FriendRequest#" + 
						CurrentUser.getUserId() + "#" + "2#" + CurrentUser.getUserRealName() + "请求添加您为好友");
				DBManager.getInstance(FriendRequestView.this).updateColleague("FriendRequestState", 1, entity.getUserId());
				break;
				
			case 2:
				OfflineMsgHelper.sendCmdBroadCast(this, entity.getUserId(), "FriendRequest#" + 
						CurrentUser.getUserId() + "#" + "3#" + CurrentUser.getUserRealName() + "接受了您的好友请求");
				DBManager.getInstance(FriendRequestView.this).updateColleague("FriendRequestState", 3, entity.getUserId());
				DBManager.getInstance(FriendRequestView.this).updateColleague("IsMyFriend", 1, entity.getUserId());
				
			    OfflineMsgHelper.updateWorkModuleNum(FriendRequestView.this, 8, 3);
				break;
			}
			
			// 成功发送，重新加载列表
			processHandler.sendEmptyMessage(0);
			if (txtSearch.getText().toString().equals("")) {
				initAddressBookData();
			} else {
				searchAddressBookData(txtSearch.getText().toString());
			}
		}

		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // The back key goes through CloseAndReturn so the spinner is dismissed before the activity
        // finishes; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
    		this.CloseAndReturn();   
        	return true; 
        }
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * @Title: CloseAndReturn 
	 * @Description: 返回主窗口
	 * @return void
	 * @throws
	 */
	private void CloseAndReturn(){
		// 释放进度条对话框
		if (pd != null) {
			// Dismissing before finish keeps the dialog's window from outliving the activity it is
			// attached to.
			pd.dismiss();
		}
		
		this.finish();
	}
}
