/*
 * Shows one out-of-office application to an approver, loads its approval history from the server
 * and lets the approver pass or reject it. onCreate binds the views from the item passed in the
 * intent and starts initMyAuditList on MainActivity.cachedThreadPool. Background work never
 * touches the layout directly; it posts messages to submitHandler, which runs on the main thread:
 * 0 shows the progress dialog, 1 dismisses it and toasts an error, 2 handles a finished audit, and
 * 3 draws the fetched history. On confirmation, SubmitAppAuditClick builds a JSON payload on a
 * pool thread, and submitToServer posts it as one multipart field. The fields AuditList,
 * AuditCount, NoAudit and AuditProcessState are written by the network methods and read later by
 * the handler.
 */
package net.pelvonia.android.overseas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is split between the fields filled by the two network calls and the choice the
 * approver makes with the radio group.
 */
public class UserOverSeasAuditNew extends Activity {
	private static final String TAG = "UserOverSeasAuditNew";
	/**
	 * Starts true, matching the pass option; the radio listener updates it, and it decides the
	 * payload's isPass value and the wording of the notifications.
	 */
	private boolean isPass=true;
	/**
	 * Read only after a successful submit; submitToServer fills it from the reply before it posts
	 * message 2, so the handler sees the new value.
	 */
	private int AuditProcessState=0;//0正常审批，1已被其他人审批
	
	private RelativeLayout rl_choose,rl_ApprovalNameGroup,rl_Reason,rl_overSeasOverWork;
	private TextView tv_ApprovalNameGroup,tv_boottom,tv_boottomApprovalNameGroup,tv_expectEndTime;
	private TextView tv_ApplyName,tv_ApplyGroup,tv_ApplyReasons,tv_ApplyStartTime;
	private TextView tv_ApplyOverSeasAddress,tv_ApplyOverSeasSubsidies;
	private EditText et_OverSeasRefuse;
	
	private RelativeLayout rl_browselocation;
	private TextView tv_Submit;
	private ProgressDialog mainPd;	
	private InputMethodManager imm;	
	private OverSeasApplicationItem currentApplyItem;
	private String overSeasSubsidiesIndex;
	private ConnectivityManager sockMan;
	
	private LinearLayout ll_process;
	private TextView tv_overSeasOverWorkTime;
	private TextView tv_submitTime,tv_ApplyMessage;
	/**
	 * Filled on the pool thread by initMyAuditList and read by initAuditList only after message 3
	 * arrives, so it is complete before it is drawn.
	 */
	private ArrayList<AuditListItem> AuditList;
	/**
	 * Bound to the same view id as ll_process in onCreate, so showProcessClick shows or hides the
	 * container that initAuditList fills.
	 */
	private LinearLayout rl_ShowProcess;
	private ImageView img_Show;
	
	private TextView tv_overTime,tv_overMessage;
	private RelativeLayout rl_ShowOver;
	private TextView tv_overHead;
	
	/**
	 * The pattern ".0" with US symbols always uses '.' as the decimal separator, so Double.valueOf
	 * can parse what it produces in AddClick and SUBClick.
	 */
	private DecimalFormat df = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));//设置保留位数  
	/**
	 * AuditCount sets how many history entries initAuditList draws; IsAuditPass and NeedAuditCount
	 * are copied from the server reply.
	 */
	private int AuditCount=0,IsAuditPass=1,NeedAuditCount=0;
	/**
	 * Pipe-wrapped ids of approvers who have not acted yet, as in "|3|,|9|"; the current user's
	 * "|id|" being present is what opens the approval controls.
	 */
	private String NoAudit="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//------------------设置布局------------------
		setContentView(R.layout.app_overseas_audit);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		//软键盘默认隐藏，布局随软键盘调整
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
	                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在提交，请稍候...");
		mainPd.setCancelable(false);
		
		// The launching intent must carry the application under the key "selectedItem"; every
		// later step reads currentApplyItem.
		currentApplyItem=(OverSeasApplicationItem)getIntent().getExtras().getSerializable("selectedItem");
		//------------------设置返回按钮------------------		
		ImageButton btnBack=(ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving with RESULT_CANCELED tells the caller that nothing was approved.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        rl_browselocation=(RelativeLayout)findViewById(R.id.rl_browselocation);
        rl_browselocation.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				browseLocationClick(v);
			}
		});  
        
        //审批列表
        AuditList = new ArrayList<AuditListItem>();
	      
        tv_Submit=(TextView)findViewById(R.id.tv_Submit);
        
        //申请人
        tv_ApplyName=(TextView)findViewById(R.id.tv_ApplyName);
        //班组
        tv_ApplyGroup=(TextView)findViewById(R.id.tv_ApplyGroup);
        //外出原因
        tv_ApplyReasons=(TextView)findViewById(R.id.tv_ApplyReasons);
        //开始时间
        tv_ApplyStartTime=(TextView)findViewById(R.id.tv_ApplyStartTime);
        //外出详细地址
        tv_ApplyOverSeasAddress=(TextView)findViewById(R.id.tv_ApplyOverSeasAddress);
        //外出补助天数
        tv_ApplyOverSeasSubsidies=(TextView)findViewById(R.id.tv_ApplyOverSeasSubsidies);
        //拒绝理由（可输入）
        et_OverSeasRefuse=(EditText)findViewById(R.id.et_OverSeasRefuse);
        //外出加班时长
        tv_overSeasOverWorkTime=(TextView)findViewById(R.id.tv_overSeasOverWorkTime);
        //外出加班天数
        rl_overSeasOverWork=(RelativeLayout)findViewById(R.id.rl_overSeasOverWork);
        tv_boottom=(TextView)findViewById(R.id.tv_boottom);
        tv_ApprovalNameGroup=(TextView)findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup=(TextView)findViewById(R.id.tv_boottomApprovalNameGroup);
        rl_ApprovalNameGroup=(RelativeLayout)findViewById(R.id.rl_ApprovalNameGroup);
        
        tv_expectEndTime=(TextView)findViewById(R.id.tv_expectEndTime);
        ll_process=(LinearLayout)findViewById(R.id.ll_process);
        tv_submitTime=(TextView)findViewById(R.id.tv_submitTime);
        tv_ApplyMessage=(TextView)findViewById(R.id.tv_ApplyMessage);
        // Uses the same layout id as ll_process above, so both fields point at one container.
        rl_ShowProcess=(LinearLayout)findViewById(R.id.ll_process);
        img_Show=(ImageView)findViewById(R.id.img_Show);
        rl_choose=(RelativeLayout)findViewById(R.id.rl_choose);
        rl_Reason=(RelativeLayout)findViewById(R.id.rl_Reason);
        tv_overTime=(TextView)findViewById(R.id.tv_overTime);
        tv_overMessage=(TextView)findViewById(R.id.tv_overMessage);
        rl_ShowOver=(RelativeLayout)findViewById(R.id.rl_ShowOver);
        tv_overHead=(TextView)findViewById(R.id.tv_overHead);
        
        // The cursor stays hidden until the field is first touched.
        et_OverSeasRefuse.setCursorVisible(false);
        et_OverSeasRefuse.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				et_OverSeasRefuse.setCursorVisible(true);
				// Returning false lets the EditText still handle the touch as usual, so focus and
				// the keyboard keep working.
				return false;
			}
		});				

		//选择（通过or拒绝）
		final RadioGroup radioGroup1 = (RadioGroup) findViewById(R.id.overSeasradioGroup);	
		//注册监听。
		radioGroup1.setOnCheckedChangeListener(
			new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The branch is picked by comparing the button's label text, so the label in
					// the layout must be exactly "审批通过" for the pass case.
					RadioButton rb = (RadioButton) findViewById(checkedId);
					if (rb.getText().equals("审批通过")) {
						isPass=true;
						tv_boottom.setVisibility(View.VISIBLE);
						et_OverSeasRefuse.setHint("可输入通过理由");
						// Passing pre-fills a default reason. Rejecting clears it (next branch),
						// so SubmitAppAuditClick's blank-reason check makes the approver type one.
						et_OverSeasRefuse.setText("审批通过");
					} else {
						isPass=false;
						tv_boottom.setVisibility(View.GONE);
						et_OverSeasRefuse.setHint("请输入拒绝理由");
						et_OverSeasRefuse.setText("");
					}
				}
		});
		
		//初始化审批列表
		MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because it does network I/O; its result reaches the UI
                // only through submitHandler.
                initMyAuditList();         
            }
        });

		//初始化基本信息
		initData();
	}

	/**
	 * Copies the application's fields into the text views on the main thread; the approval history
	 * comes separately through message 3.
	 */
	private void initData(){		
		tv_ApplyName.setText(currentApplyItem.applyUserName);
		tv_ApplyGroup.setText(currentApplyItem.applyGroupName);
		
		tv_ApplyReasons.setText(currentApplyItem.overSeasReasons);
		tv_ApplyStartTime.setText(currentApplyItem.overSeasStartTime);
		tv_ApplyOverSeasAddress.setText(currentApplyItem.overSeasAddress);
		
		// Kept from the item here; nothing else in this class reads it.
		overSeasSubsidiesIndex=currentApplyItem.overSeasSubsidiesIndex;
		
		tv_ApplyOverSeasSubsidies.setText(currentApplyItem.overSeasSubsidies);
		// Work time is shown as the number plus "\n小时". AddClick, SUBClick and the submit payload
		// strip that suffix back off to get the number.
		tv_overSeasOverWorkTime.setText(currentApplyItem.overSeasTime+"\n小时");

		
		String ids=currentApplyItem.approvalIDGroup;
		
		// The copy-to group is shown only when the id list has more than one entry. getUserName
		// gets the ids with the pipes removed, so "|3|,|9|" becomes "3,9".
		if(ids.contains(",")){
			rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
			tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
			//抄送组
			tv_ApprovalNameGroup.setText(ids.equals("")?"无":getUserName(ids.replace("|","")));
		}
		
		//预计返回时间
	    tv_expectEndTime.setText(currentApplyItem.overSeasExpectEndTime);
	}

	/**
	 * Takes a View so it can serve as a click handler. It validates the input, asks for
	 * confirmation, then sends the request on a pool thread so the main thread never blocks on the
	 * network.
	 */
	public void SubmitAppAuditClick(View view) {
		//如果拒绝，默认拒绝理由不能为空
		if (! isPass && et_OverSeasRefuse.getText().toString().trim().equals("")) {
			// Reached only when rejecting with a blank reason after trimming. It returns before
			// any dialog or request, focuses the field and toggles the soft keyboard open.
			Toast toast = Toast.makeText(this, "请输入拒绝理由", Toast.LENGTH_LONG);
			toast.show();
			et_OverSeasRefuse.requestFocus();
			et_OverSeasRefuse.setCursorVisible(true);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			return;
		}		
		
		// Nothing is sent unless the approver taps the positive button; the negative button does
		// nothing and the dialog just closes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("是否确定" + (isPass?"同意":"拒绝")
				+ " " + currentApplyItem.applyUserName + " 提交的外出申请？");
		builder.setPositiveButton("是", 
			new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.cachedThreadPool.execute(new Runnable() {
			            @Override
			            public void run() {
			            	// Message 0 shows the progress dialog on the main thread; every path
			            	// after this sends message 1 or 2, and both dismiss it.
			            	submitHandler.sendEmptyMessage(0);
							try {
								JSONObject application = new JSONObject();
								//0
								application.put("Id", currentApplyItem.id);
								application.put("applyUserId", currentApplyItem.applyUserId);
								application.put("isPass", isPass);
								// The reason text is read at send time, so any edit made after the
								// dialog opened is included.
								application.put("reason",et_OverSeasRefuse.getText().toString().trim());
								application.put("isOffDutyDay", currentApplyItem.isOffDutyDay);
								//5
								application.put("signInDateStart", currentApplyItem.overSeasStartTime);
								application.put("signInDateEnd", currentApplyItem.overSeasEndTime);
								application.put("signInLat", currentApplyItem.overSeasInLat);
								application.put("signInLng", currentApplyItem.overSeasInLng);
								application.put("overSeasCoordinate", currentApplyItem.overSeasCoordinate);							
								//10
								application.put("applySubmitDate",currentApplyItem.applySubmitDate);									
								// Sends the current adjusted hours as a plain number, e.g.
								// "2.5\n小时" becomes "2.5".
								application.put("overworktime",tv_overSeasOverWorkTime.getText().toString().replace("\n小时", ""));
								application.put("approveUserId", CurrentUser.getUserId());
								
								// Any exception before this point, such as a JSONException from
								// put, goes to the catch, which reports the exception message
								// through message 1.
								submitToServer(application.toString());
							} catch (Exception e) {
								e.printStackTrace();
								Message lMsg = submitHandler.obtainMessage();
								Bundle lBundle = new Bundle();
								lMsg.what = 1;
								lBundle.putString("overSeasInfo", e.getMessage());
								lMsg.setData(lBundle);
								lMsg.sendToTarget();
							}
			            }
					});
			}});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * Runs on a pool thread. It checks connectivity, posts the JSON as a multipart field, reads
	 * the JSON reply and always ends by sending exactly one message, 1 or 2, to submitHandler.
	 */
	private void submitToServer(String applyParam) {
		Message lMsg = submitHandler.obtainMessage();
		Bundle lBundle = new Bundle();
		
		//------------------检查网络连接------------------
		NetworkInfo lInfo = sockMan.getActiveNetworkInfo();
		// No active network: fail at once with message 1, without trying to connect.
		if (lInfo == null) {			
			lMsg.what = 1;
			lBundle.putString("overSeasInfo", "网络连接不可用，请稍后再试");
			lMsg.setData(lBundle);
			lMsg.sendToTarget();
			return;
		}
		
		String lTypeName = lInfo.getTypeName();
		// Only a connected network whose type name is wifi, mobile or cellular (in any case) is
		// accepted; any other type ends here with the same message.
		if (!lInfo.isConnected()
				|| !(lTypeName.toLowerCase().equals("wifi")
				|| lTypeName.toLowerCase().equals("mobile")
				|| lTypeName.toLowerCase().equals("cellular"))) {
			lMsg.what = 1;
			lBundle.putString("overSeasInfo", "网络连接不可用，请稍后再试");
			lMsg.setData(lBundle);
			lMsg.sendToTarget();
			return;
		}
		
		//------------------向服务器提交审批------------------
		Boolean result = false;
		try {
	        // Server root and handler path come from config; the client key and the approver's
	        // user id go in the query string, and the payload goes in the body.
	        URL url = new URL(ConfigHelper.getServerWebRoot(this)
		           + getResources().getString(R.string.server_over_seas_apply_audit_handler)
		           + "?key=" + ConfigHelper.getAppClientAccessServerKey()
		           + "&uid=" + CurrentUser.getUserId());
	        HttpURLConnection conn = null;	        
	        // When HTTPS is on and the server_real_https flag is false, ToolHelper.trustAllHosts
	        // is called before the connection opens and ToolHelper.DO_NOT_VERIFY is set as the
	        // hostname verifier.
	        if (ConfigHelper.getUseHttps(this)) {
	            if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
	                ToolHelper.trustAllHosts();
	            }
	            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
	            if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
	                httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);   
	            }
	            conn = httpsConn;
	        } else {
	            conn = (HttpURLConnection) url.openConnection();
	        }
	        // The timeout resources are read as whole seconds and multiplied by 1000 because the
	        // connection takes milliseconds.
	        conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
	        conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        // The boundary must match the value in the Content-Type header, since the server uses
	        // it to split the body.
	        String boundary = "+++++";
	        conn.setRequestProperty("Content-Type",
	                "multipart/form-data; boundary=" + boundary);

	        // The body is built by hand: "--boundary", a Content-Disposition line naming the field
	        // applicationParam, a blank line, the JSON, then "\r\n--boundary--\r\n" to close it.
	        StringBuilder lSb = new StringBuilder();
	        lSb.append("--")
	        		.append(boundary)
	        		.append("\r\n")
	        		.append("Content-Disposition: form-data; name=\"")
	        		.append("applicationParam")
	        		.append("\";")
	        		.append("\r\n");
	        lSb.append("\r\n").append(applyParam);
	        byte[] paramsData = lSb.toString().getBytes("UTF-8");
	        lSb = new StringBuilder();
	        lSb.append("\r\n--").append(boundary).append("--\r\n");
	        byte[] endBoundaryData = lSb.toString().getBytes("UTF-8");

	        OutputStream os = null;
	        InputStream is = null;
	        
	        // The output stream is closed in finally so it is released even if a write fails; the
	        // response is read only after the body is sent.
	        conn.connect();
	        try {
	            os = conn.getOutputStream();
	            os.write(paramsData);
	            os.write(endBoundaryData);
	            os.flush();
	        } finally {
	            DownloadHelper.safeClose(os);
	        }
	        // getResponseCode waits for the reply. For error codes,
	        // HttpURLConnection.getInputStream throws, and that lands in the catch below, so
	        // result stays false.
	        int statusCode = conn.getResponseCode();
	        Log.d(TAG, "response code: " + statusCode);
	        Log.d(TAG, "response headers: " + conn.getHeaderFields());
	        
	        String jsonText=null;
	        try {
	            is = conn.getInputStream();
	            // getContentLength returns -1 when the length is unknown, so max gives at least
	            // 1024; a reply of 5000 bytes sets an initial capacity of 5000.
	            ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
	            byte[] buf = new byte[1024];
	            int count = 0;
	            // Reads in 1 KB chunks until read returns -1 at end of stream; a return of 0 would
	            // also stop the loop.
	            while ((count = is.read(buf)) > 0) {
	                outStream.write(buf, 0, count);
	            }
	            jsonText = outStream.toString("UTF-8");
	        } finally {
	            DownloadHelper.safeClose(is);
	        }
	        Log.d(TAG, "got response from server");
	        // Logs at most the first 256 characters, so a short reply is logged whole.
	        Log.d(TAG, jsonText.substring(0, Math.min(256, jsonText.length())));
	        JSONObject jsonRoot = new JSONObject(jsonText);
	        boolean lIsSubmissionOk = false;
	        // Success requires both HTTP 200 and "Result": true; only then is AuditProcessState
	        // read. A missing key throws, and the catch leaves result false.
	        if (statusCode == 200) {
	            lIsSubmissionOk = jsonRoot.getBoolean("Result");
	            if(lIsSubmissionOk){
	            	AuditProcessState=jsonRoot.getInt("AuditProcessState");
	            	result=true;
	            }
	        }					
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		//------------------返回审批结果------------------
		if(!result){
			// Any failure above, including a caught exception, gives the same generic retry
			// message.
			lMsg.what = 1;
			lBundle.putString("overSeasInfo", "审批失败，请重试");
		}else{
			lMsg.what = 2;
			if(AuditProcessState==0){
				lBundle.putString("overSeasInfo", "审批成功");
			}else{
				lBundle.putString("overSeasInfo", "该信息已被其他审核人审批");
			}			
		}
		lMsg.setData(lBundle);
		lMsg.sendToTarget();
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and dialogs sent
	 * from pool threads.
	 */
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages are skipped if the handling thread has been interrupted;
			// super.handleMessage runs either way.
			if (!Thread.currentThread().isInterrupted()) {				
				switch (msg.what) {
				// Sent before each network result, so the spinner covers the wait.
				case 0:
					mainPd.show();
					break;
				// The error text always travels in the Bundle under the key "overSeasInfo".
				case 1:
					mainPd.dismiss();
					Bundle errBundle = msg.getData();
					Toast toast = Toast.makeText(UserOverSeasAuditNew.this, 
							errBundle.getString("overSeasInfo"), 
							Toast.LENGTH_LONG);
					toast.show();
					break;
				// A finished submit: toast the server outcome, notify people only if this
				// approver's decision counted, then close the screen with RESULT_OK.
				case 2:
					Bundle lParams = msg.getData();
					String lServerMsg = lParams.getString("overSeasInfo");
					Toast toast1 = Toast.makeText(UserOverSeasAuditNew.this,
							lServerMsg,
							Toast.LENGTH_LONG);
					toast1.show();
					// If another approver already acted (state not 0), no notifications are sent;
					// the toast already says the item was handled.
					if(AuditProcessState==0){
	                    String lPassStr=isPass?"通过了":"拒绝了";
	                    String lMsgStr = new StringBuilder().append(CurrentUser.getUserRealName())
								.append(" ").append(lPassStr).append("您的外出申请。").toString();
						// The applicant gets a '#'-joined command: task name, application id,
						// approver id, then the readable message.
						OfflineMsgHelper.sendCmdBroadCast(
								UserOverSeasAuditNew.this,
								String.valueOf(currentApplyItem.applyUserId),
								"ReceiveOverSeasAuditResultTask#"
										+ currentApplyItem.id
										+ "#" + CurrentUser.getUserId()
										+ "#" + lMsgStr);
						
						// Copy-to users are notified unless the group holds only this approver.
						// E.g. group "|3|,|7|,|9|" and uid 7 give "|3|,,|9|", then "|3|,|9|", then
						// "3,9".
						String lCurrentUId="|"+CurrentUser.getUserId()+"|";
						if(!currentApplyItem.approvalIDGroup.equals(lCurrentUId)){
							String lCCusers=currentApplyItem.approvalIDGroup.replace(lCurrentUId, "").replace(",,", ",").replace("|", "");
							String lMsgStr1 = new StringBuilder().append(CurrentUser.getUserRealName())
									.append(" ").append(lPassStr).append(currentApplyItem.applyUserName).append("的外出申请。").toString();
							OfflineMsgHelper.sendCmdBroadCast(
									UserOverSeasAuditNew.this,
									lCCusers,
									"ReceiveOverSeasAuditShareResultTask#"
											+ currentApplyItem.id
											+ "#" + CurrentUser.getUserId()
											+ "#" + lMsgStr1);
						}
					}
					mainPd.dismiss();
					// The result carries no data; the caller learns only that an audit was made.
					Intent lIntent = new Intent();
					UserOverSeasAuditNew.this.setResult(RESULT_OK, lIntent);
					UserOverSeasAuditNew.this.finish();
					break;
				case 3:
					// Runs after initMyAuditList has filled the fields, so NoAudit and AuditList
					// are ready here.
					tv_submitTime.setText(formatDateText(currentApplyItem.applySubmitDate));
                    tv_ApplyMessage.setText(currentApplyItem.applyUserName+"提交了申请。");     
                    // The submit button, the choice and the reason field are shown only while the
                    // current user's "|id|" is still in the pending list; otherwise the screen is
                    // read-only.
                    if(!NoAudit.contains("|"+CurrentUser.getUserId()+"|")){
                    	tv_Submit.setVisibility(View.GONE);
                    	rl_choose.setVisibility(View.GONE);
        				rl_Reason.setVisibility(View.GONE);
                    }else{
                    	tv_Submit.setVisibility(View.VISIBLE);
                    	rl_choose.setVisibility(View.VISIBLE);
        				rl_Reason.setVisibility(View.VISIBLE);
                    }
                    // Appends the history rows to ll_process each time message 3 arrives.
                    initAuditList();
                    
                    //外出完结信息
                    if(currentApplyItem.IsOver==1){
                    	// Only when IsOver is 1 is the end section shown with the end time. The
                    	// applicant is called "你" when their name matches the current user's real
                    	// name.
                    	tv_overHead.setVisibility(View.VISIBLE);
                    	rl_ShowOver.setVisibility(View.VISIBLE);
                    	tv_overTime.setText(currentApplyItem.overSeasEndTime);
                    	String Pas=currentApplyItem.applyUserName.equals(CurrentUser.getUserRealName())?"你":currentApplyItem.applyUserName;
                    	tv_overMessage.setText(Pas+"完结了外出工作。");
                    }
                    
                    //关闭提交
                    mainPd.dismiss();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Opens AppOverseasLocationNew with type "0" and the coordinates, coordinate type, address and
	 * submit time from the application.
	 */
	public void browseLocationClick(View view) {
		Intent lIntent = new Intent(UserOverSeasAuditNew.this, AppOverseasLocationNew.class);        
    	lIntent.putExtra("type", "0");
    	lIntent.putExtra("SubmitInLat", currentApplyItem.overSeasSubmitInLat);
        lIntent.putExtra("SubmitInLng", currentApplyItem.overSeasSubmitInLng);
        lIntent.putExtra("SubmitCoordinate", currentApplyItem.overSeasSubmitCoordinate);
        lIntent.putExtra("Address", currentApplyItem.overSeasAddress);
        lIntent.putExtra("ApplySubmitTime", currentApplyItem.applySubmitDate);
        startActivity(lIntent);
    }

	/**
	 * Adds half an hour and keeps one decimal. E.g. "2.0\n小时" becomes 2.5; for 0.0, df gives ".5",
	 * which parses to 0.5 and shows as "0.5\n小时".
	 */
	public void AddClick(View view) {
		double a=Double.valueOf(tv_overSeasOverWorkTime.getText().toString().replace("\n小时", ""));
		double b=a+0.5;
		//保留一位小数  
		b=Double.valueOf(df.format(b));
		tv_overSeasOverWorkTime.setText(String.valueOf(b)+"\n小时");
	}
	
	/**
	 * Takes off half an hour but never goes below zero: 3.0 becomes 2.5, while 0.3 is under 0.5,
	 * so b stays 0 and the view shows "0.0\n小时".
	 */
	public void SUBClick(View view) {
		double a=Double.valueOf(tv_overSeasOverWorkTime.getText().toString().replace("\n小时", ""));
		double b=0;
		if(a>=0.5){
			b=a-0.5;
			//保留一位小数  
			b=Double.valueOf(df.format(b));
		}
		
		tv_overSeasOverWorkTime.setText(String.valueOf(b)+"\n小时");
	}
	
	/**
	 * Looks up colleagues for a comma-separated id list in the local database and joins their real
	 * names with "、"; two matches X and Y give "X、Y".
	 */
	private String getUserName(String userIds) {
    	ArrayList<ColleagueInfo> userInfo = DBManager.getInstance(this).queryColleagueByUserIds(userIds);
        String lUserName="";
        for(ColleagueInfo info:userInfo){
        	lUserName+=info.realName+"、";
       } 
        // With no matches it returns an empty string before trimming, which also keeps substring
        // from getting a negative end.
        if(lUserName.length()==0){
        	return lUserName;
        }
        //去掉末尾的分隔符
        return lUserName.substring(0, lUserName.length()-1);
    }
	
	/**
	 * Adds to ll_process a top divider, then for each of the first AuditCount entries a result
	 * row, a divider, an opinion row and a divider, then a pending summary at the end.
	 */
	private void initAuditList(){
		//添加线
		float lineHeight = 0.5f;
		TextView textLine = new TextView(this);
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, lineHeight));
		lineParams.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), //左
				ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));//右
		// View ids here are only needed to be set; the RelativeLayout rules used name no sibling
		// ids, so rows are placed by margins and alignment rules.
		textLine.setId(1111);
		textLine.setBackgroundColor(Color.parseColor("#dddddd"));
		ll_process.addView(textLine, lineParams);
		
		// AuditCount comes from the server, and the loop takes entries from AuditList by index, so
		// the list must hold at least that many items.
		if(AuditCount>0){			
			for(int i=0;i<AuditCount;i++){						
				//审核人
				RelativeLayout rl_AuditResult = new RelativeLayout(this);
				rl_AuditResult.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams ll_AuditResultParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				final AuditListItem lListItem=AuditList.get(i);
				final ImageView img_Time=new ImageView(this);  		    	 
				img_Time.setId(i);			
				RelativeLayout.LayoutParams l1ImgParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
				l1ImgParams.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), //左
				ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));//右
				img_Time.setLayoutParams(l1ImgParams);
				img_Time.setImageDrawable(getResources().getDrawable(R.drawable.time));
				rl_AuditResult.addView(img_Time);					
				//审核时间
				TextView tv_AuditCreateTime=new TextView(this);
				RelativeLayout.LayoutParams l1TextParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);					
				l1TextParams.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), //左
						ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));//右							
				tv_AuditCreateTime.setId(i*10);
				tv_AuditCreateTime.setText(formatDateText(lListItem.ApprovalTime));
				tv_AuditCreateTime.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                tv_AuditCreateTime.setTextColor(Color.parseColor("#999999"));
				rl_AuditResult.addView(tv_AuditCreateTime,l1TextParams);
								
				TextView tvAuditResult=new TextView(this);
				RelativeLayout.LayoutParams l2TextParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				l2TextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
				// In this history an IsPass of 0 means passed, unlike the boolean isPass sent on
				// submit; any other value is shown as rejected.
				tvAuditResult.setText(lListItem.ApprovalName+(lListItem.IsPass==0?"审批通过":"驳回")+"了该申请。");	
				tvAuditResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tvAuditResult.setId(i*100);
				tvAuditResult.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				// The colour follows the same rule as the text: the punctual colour for a pass,
				// the leave-early colour otherwise.
				if(lListItem.IsPass==0){
					tvAuditResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
				}else{
					tvAuditResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
				}				
				rl_AuditResult.addView(tvAuditResult,l2TextParams);
				// Each entry adds its own views, so the list grows by four views per record after
				// the top divider.
				ll_process.addView(rl_AuditResult,ll_AuditResultParams);
								
				//添加线
				TextView textLine2 = new TextView(this);
				// Reuses the top divider's LayoutParams, so all dividers share one 35 dp left
				// indent and height.
				lineParams.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), //左
						ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));//右
				textLine2.setId(i*1000);
				textLine2.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(textLine2, lineParams);
												
				//意见
				RelativeLayout rl_AuditOpinion = new RelativeLayout(this);
				rl_AuditOpinion.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams ll_AuditOpinionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				ll_AuditOpinionParams.addRule(RelativeLayout.CENTER_VERTICAL);
					
				ImageView img_Time1=new ImageView(this);  		    	 
				img_Time1.setId(i*10+i);			
				img_Time1.setLayoutParams(l1ImgParams);
				img_Time1.setImageDrawable(getResources().getDrawable(R.drawable.time));
				rl_AuditOpinion.addView(img_Time1);
					
				ImageView img_Persion=new ImageView(this);  		    	 
				img_Persion.setId(i*100+i);			
				RelativeLayout.LayoutParams l1ImgParams1 = new RelativeLayout.LayoutParams(ToolHelper.dp2px(this, 20), ToolHelper.dp2px(this, 20));
			    l1ImgParams1.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), //左
					ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));//右
				l1ImgParams1.addRule(RelativeLayout.CENTER_VERTICAL);
				img_Persion.setLayoutParams(l1ImgParams1);
				img_Persion.setImageDrawable(getResources().getDrawable(R.drawable.user));
				rl_AuditOpinion.addView(img_Persion);
					
				//意见
				TextView tv_AuditOpinion=new TextView(this);
				RelativeLayout.LayoutParams l1TextParams1= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				l1TextParams1.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), //左
							ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));//右
				l1TextParams1.addRule(RelativeLayout.CENTER_VERTICAL);
				tv_AuditOpinion.setId(tvAuditResult.getId()+tv_AuditCreateTime.getId());
				tv_AuditOpinion.setText("意见：");
				tv_AuditOpinion.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
					tv_AuditOpinion.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
				rl_AuditOpinion.addView(tv_AuditOpinion,l1TextParams1);
					
				TextView tv_AuditOpinionContent=new TextView(this);				    	 
				RelativeLayout.LayoutParams l1TextContentParams1= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				l1TextContentParams1.setMargins(ToolHelper.dp2px(this, 100), ToolHelper.dp2px(this, 0), //左
							ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));//右
				l1TextContentParams1.addRule(RelativeLayout.CENTER_VERTICAL);			    	 
				tv_AuditOpinionContent.setId(textLine2.getId()+i);
				tv_AuditOpinionContent.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				tv_AuditOpinionContent.setText(lListItem.Opinion);
				tv_AuditOpinionContent.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
				rl_AuditOpinion.addView(tv_AuditOpinionContent,l1TextContentParams1);
				ll_process.addView(rl_AuditOpinion,ll_AuditOpinionParams);
					
				//添加线
				TextView textLine1 = new TextView(this);
				textLine1.setId(textLine2.getId()+tv_AuditCreateTime.getId());
				textLine1.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(textLine1, lineParams);
			}
		}
		
		//无审核人
		LayoutParams lineParams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The summary is always added, even when AuditCount is 0.
		RelativeLayout rl=new RelativeLayout(this);
		rl.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
		TextView textView=new TextView(this);
		RelativeLayout.LayoutParams l1TextParams3= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,ToolHelper.dp2px(this, 30));
		l1TextParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
	    textView.setId(1100);
		// With nothing pending it shows "无"; otherwise the pending ids lose their pipes ("|3|,|9|"
		// becomes "3,9") and the names come first in the sentence.
		textView.setText(NoAudit.equals("")?"无":getUserName(NoAudit.replace("|",""))+"还未进行审批。");
		textView.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
		textView.setTextColor(Color.parseColor("#ffffff"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
		
		rl.addView(textView,l1TextParams3);
		
		ll_process.addView(rl,lineParams1);
		
	}
	
	/**
	 * Rewrites a date-time string as "yyyy-MM-dd HH:mm". The parse starts at index 0 and stops
	 * after the minutes, so trailing seconds are dropped from the output.
	 */
	public  String formatDateText(String param)
	{
		SimpleDateFormat formatter;  
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");         
		return formatter.format(formatter.parse(param, new ParsePosition(0)));  
	}
	
	//初始化审核过程
	private void initMyAuditList() {
		// Runs on a pool thread. It posts a fixed getOverSeasInfo form field for this application
		// id and fills the history fields, then sends message 1 on failure, or 0 and 3 on success.
		Boolean lIsSubmissionOk = false;
		try {
	        // Unlike the submit request, this URL sends the application id instead of the user id.
	        URL url = new URL(ConfigHelper.getServerWebRoot(this)
		           + getResources().getString(R.string.server_overseas_info_handler)
		           + "?key=" + ConfigHelper.getAppClientAccessServerKey()
				   + "&id=" + currentApplyItem.id);
		           
	        HttpURLConnection conn = null;	        
	        if (ConfigHelper.getUseHttps(this)) {
	            if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
	                ToolHelper.trustAllHosts();
	            }
	            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
	            if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
	                httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);   
	            }
	            conn = httpsConn;
	        } else {
	            conn = (HttpURLConnection) url.openConnection();
	        }
	        conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
	        conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        conn.setRequestMethod("POST");
	        String boundary = "+++++";
	        conn.setRequestProperty("Content-Type",
	                "multipart/form-data; boundary=" + boundary);

	        StringBuilder lSb = new StringBuilder();
	        lSb.append("--")
	        		.append(boundary)
	        		.append("\r\n")
	        		.append("Content-Disposition: form-data; name=\"")
	        		.append("getOverSeasInfo")
	        		.append("\";")
	        		.append("\r\n");
	        // The body is a fixed marker string rather than data; the id that picks the record
	        // travels in the query string.
	        lSb.append("\r\n")
	        		.append("IWantToGetOverSeasInfo");
	        byte[] paramsData = lSb.toString().getBytes("UTF-8");
	        lSb = new StringBuilder();
	        lSb.append("\r\n--").append(boundary).append("--\r\n");
	        byte[] endBoundaryData = lSb.toString().getBytes("UTF-8");

	        OutputStream os = null;
	        InputStream is = null;
	        
	        conn.connect();
	        try {
	            os = conn.getOutputStream();
	            os.write(paramsData);
	            os.write(endBoundaryData);
	            os.flush();
	        } finally {
	            DownloadHelper.safeClose(os);
	        }
	        int statusCode = conn.getResponseCode();
	        Log.d(TAG, "response code: " + statusCode);
	        Log.d(TAG, "response headers: " + conn.getHeaderFields());
	        
	        String jsonText=null;
	        try {
	            is = conn.getInputStream();
	            ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
	            byte[] buf = new byte[1024];
	            int count = 0;
	            while ((count = is.read(buf)) > 0) {
	                outStream.write(buf, 0, count);
	            }
	            jsonText = outStream.toString("UTF-8");
	        } finally {
	            DownloadHelper.safeClose(is);
	        }
	        Log.d(TAG, "got response from server");
	        Log.d(TAG, jsonText.substring(0, Math.min(256, jsonText.length())));
	        JSONObject jsonRoot = new JSONObject(jsonText);
	        // As in submitToServer, only HTTP 200 with "Result": true counts. A missing key throws
	        // and becomes the failure path.
	        if (statusCode == 200) {
	            lIsSubmissionOk = jsonRoot.getBoolean("Result");
	            if(lIsSubmissionOk){
            		IsAuditPass=jsonRoot.getInt("IsAuditPass");
            		AuditCount=jsonRoot.getInt("AuditCount");
            		NeedAuditCount=jsonRoot.getInt("NeedAuditCount");
            		// NoAudit is stored exactly as received, so message 3 relies on the
            		// pipe-wrapped id format.
            		NoAudit=jsonRoot.getString("NoAudit");
            		if(AuditCount>0){
    	            	// AuditList arrives as a JSON string and is parsed again; items are
    	            	// appended, so each call adds to what is already in the list.
    	            	JSONArray AuditListArray = new JSONArray(jsonRoot.getString("AuditList"));
    		            for(int j = 0; j < AuditListArray.length(); j++) {
    		            	JSONObject lItem = AuditListArray.getJSONObject(j);	            	
    		            	AuditListItem _item = new AuditListItem();
    		            	_item.ApprovalID=lItem.getInt("APPROVALID");
    		            	_item.ApprovalName=lItem.getString("APPROVALNAME");
    		            	_item.ApprovalTime=lItem.getString("APPROVALTIME");
    		            	_item.IsPass=lItem.getInt("ISPASS");
    		            	_item.Opinion=lItem.getString("OPINION");	            	
    		            	AuditList.add(_item);
    		            	
    		            }	
            		}	            		            
	            }
	        }					
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The failure toast also dismisses the dialog; message 0 was never sent on this path.
		if(!lIsSubmissionOk){
			Message lMsg = submitHandler.obtainMessage();
			Bundle lBundle = new Bundle();
			lMsg.what = 1;
			lBundle.putString("overSeasInfo", "获取审批信息失败，请稍后再试");
			lMsg.setData(lBundle);
			lMsg.sendToTarget();
		}else{
			// 0 shows the spinner and 3 then builds the views and dismisses it; the handler
			// processes them in the order sent.
			submitHandler.sendEmptyMessage(0);
			Message lMsg1 = submitHandler.obtainMessage();
			lMsg1.what = 3;
			lMsg1.sendToTarget();
		}
        
    }
	
	/**
	 * Toggles the history container and swaps the arrow icon: up while it is shown, down while it
	 * is hidden.
	 */
	public void showProcessClick(View v){
		// Any state other than GONE, including INVISIBLE, is treated as shown and gets hidden.
		if(rl_ShowProcess.getVisibility()==View.GONE){
			rl_ShowProcess.setVisibility(View.VISIBLE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
		}else{
			rl_ShowProcess.setVisibility(View.GONE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
		}
	}
}
