/*
 * Shows one out-of-office application for review, loads its approval history from the server, and
 * lets the current user approve or reject it and send that decision back. onCreate fills the
 * static fields from the item passed in the Intent and starts initMyAuditList on a pool thread;
 * that thread stores the counts, pending approver ids and history records in fields, then posts to
 * submitHandler, which builds the history views on the main thread. SubmitAppAuditClick confirms
 * with a dialog, then runs submitToServer on a pool thread. Each worker reports back only through
 * submitHandler message codes: 0 shows the progress dialog, 1 shows an error toast, 2 handles a
 * finished decision and 3 renders the loaded history.
 */
package net.pelvonia.android.overseas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.RelativeLayout.LayoutParams;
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
import java.util.Date;
import java.util.List;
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
 * Lint checks are suppressed for the whole Activity, including the leak warning for the inner
 * Handler declared further down.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat", "ParserError" })
public class UserOverSeasAudit extends Activity{	
	private static final String TAG = "UserOverSeasAudit";
	private InputMethodManager imm;

	private EditText et_OverSeasRefuse;

	private RelativeLayout rl_browselocation;
	
	private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyReasons, tv_ApplyStartTime, tv_ApplyOverSeasAddress,
	tv_ApplyOverSeasSubsidies, tv_overSeasOverWorkTime, tv_submitTime, tv_ApplyMessage, tv_ApprovalNameGroup, tv_boottomApprovalNameGroup, tv_expectEndTime;
	private ImageView img_Show;
	private TextView tv_Submit, tv_boottom;
	private RelativeLayout rl_choose, rl_Reason, rl_overSeasOverWork, rl_ApprovalNameGroup;
	private LinearLayout ll_process, rl_ShowProcess;
	// History records parsed by initMyAuditList on a worker thread; initAuditList reads them on
	// the main thread only after message 3 arrives.
	private ArrayList<AuditListItem> AuditList;
	private OverSeasApplicationItem currentApplyItem;
	private ProgressDialog mainPd;
	private ConnectivityManager sockMan;
	private String overSeasSubsidiesIndex;
	// The decision being made. It starts as approve and is switched by the radio group; the
	// confirm dialog, the request JSON and the notification text all read it.
	private boolean isPass = true;
	// Set from the server's reply in submitToServer. Zero means this approval took effect; any
	// other value means another reviewer had already decided, and in that case case 2 sends no
	// notifications.
	private int AuditProcessState = 0;
	// Uses the US symbols so the decimal separator is always '.', which lets Double.valueOf read
	// the formatted text back. The pattern ".0" keeps one fraction digit, for example 2.5 stays
	// "2.5" and 0.5 formats as ".5", which still parses.
	private DecimalFormat df = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
	// Filled from the info reply. AuditCount decides how many history rows initAuditList draws.
	private int AuditCount = 0, IsAuditPass = 1, NeedAuditCount = 0;
	// Pipe-wrapped ids of approvers who have not acted yet, as sent by the server. It is also used
	// to decide whether the current user may act.
	private String NoAudit = "";
	
	// Requires the launching Intent to carry a serialized OverSeasApplicationItem under
	// "selectedItem"; without extras, getExtras returns null and the next line throws.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_audit);
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);	
		
		// One shared spinner that blocks the screen. Message 0 shows it; messages 1, 2 and 3
		// dismiss it.
		mainPd = new ProgressDialog(UserOverSeasAudit.this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在提交，请稍候...");
		mainPd.setCancelable(false);

		Bundle bundle = this.getIntent().getExtras();
		currentApplyItem = (OverSeasApplicationItem) bundle.getSerializable("selectedItem");
		ImageButton backbtn = (ImageButton) this.findViewById(R.id.btn_back);
		backbtn.setOnTouchListener(ToolHelper.TouchDark);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserOverSeasAudit.this.setResult(RESULT_CANCELED);
				UserOverSeasAudit.this.finish();
			}
		});
		rl_browselocation = (RelativeLayout)this.findViewById(R.id.rl_browselocation);
		rl_browselocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserOverSeasAudit.this.browseLocationClick(v);
			}
		});
		AuditList = new ArrayList<AuditListItem>();		
		tv_Submit = (TextView)this.findViewById(R.id.tv_Submit);		
		tv_ApplyName = (TextView)this.findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView)this.findViewById(R.id.tv_ApplyGroup);
		tv_ApplyReasons = (TextView)this.findViewById(R.id.tv_ApplyReasons);
		tv_ApplyStartTime = (TextView) this.findViewById(R.id.tv_ApplyStartTime);
		tv_ApplyOverSeasAddress = (TextView)this.findViewById(R.id.tv_ApplyOverSeasAddress);
		tv_ApplyOverSeasSubsidies = (TextView)this.findViewById(R.id.tv_ApplyOverSeasSubsidies);		
		et_OverSeasRefuse = (EditText)this.findViewById(R.id.et_OverSeasRefuse);
		tv_overSeasOverWorkTime = (TextView)this.findViewById(R.id.tv_overSeasOverWorkTime);
		rl_overSeasOverWork = (RelativeLayout)this.findViewById(R.id.rl_overSeasOverWork);
		tv_boottom = (TextView)this.findViewById(R.id.tv_boottom);
		tv_ApprovalNameGroup = (TextView)this.findViewById(R.id.tv_ApprovalNameGroup);
		tv_boottomApprovalNameGroup = (TextView)this.findViewById(R.id.tv_boottomApprovalNameGroup);
		rl_ApprovalNameGroup = (RelativeLayout)this.findViewById(R.id.rl_ApprovalNameGroup);
		tv_expectEndTime = (TextView) this.findViewById(R.id.tv_expectEndTime);
		ll_process = (LinearLayout)this.findViewById(R.id.ll_process);
		tv_submitTime = (TextView)this.findViewById(R.id.tv_submitTime);
		tv_ApplyMessage = (TextView)this.findViewById(R.id.tv_ApplyMessage);
		rl_ShowProcess = (LinearLayout)this.findViewById(R.id.ll_process);
		img_Show = (ImageView)this.findViewById(R.id.img_Show);
		rl_choose = (RelativeLayout)this.findViewById(R.id.rl_choose);
		rl_Reason = (RelativeLayout)this.findViewById(R.id.rl_Reason);
		et_OverSeasRefuse.setCursorVisible(false);
		// The cursor stays hidden until the field is touched. Returning false lets the EditText
		// still handle the touch and open the keyboard.
		et_OverSeasRefuse.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				et_OverSeasRefuse.setCursorVisible(true);
				return false;
			}
		});
		RelativeLayout rl_pass = (RelativeLayout)this.findViewById(R.id.rl_overSeaschoose);
		RelativeLayout rl_refuse = (RelativeLayout)this.findViewById(R.id.rl_overSeasreason);
		RadioGroup sexgroup = (RadioGroup) findViewById(R.id.overSeasradioGroup);
		// The choice is made by matching the button's label text, so renaming the approve label in
		// the layout would make every choice count as a reject. Picking reject clears the text,
		// which makes SubmitAppAuditClick require a typed reason.
		sexgroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group,	int checkedId) {
				RadioButton rbtn = (RadioButton) UserOverSeasAudit.this.findViewById(checkedId);
				if(rbtn.getText().equals("审批通过")){
					isPass = true;
					tv_boottom.setVisibility(View.VISIBLE);
					et_OverSeasRefuse.setHint("可输入通过理由");
					et_OverSeasRefuse.setText("审批通过");
				}else{
					isPass = false;
					tv_boottom.setVisibility(View.GONE);
					et_OverSeasRefuse.setHint("请输入拒绝理由");
					et_OverSeasRefuse.setText("");
				}
			}
		});
		
		// The history request needs network access, so it runs off the main thread. All UI changes
		// it causes go through submitHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initMyAuditList();
					
			}
		});
		
		// Runs right away on the main thread, without waiting for the history request, since it
		// only copies fields of the passed-in item into views.
		initData();		
	}
	
	// approvalIDGroup must not be null, because contains is called on it. The approver names row
	// is shown only when the group holds a comma, that is, more than one approver. The pipes are
	// removed before the names are looked up, so "|12|,|34|" becomes "12,34".
	private void initData() {		
		tv_ApplyName.setText(currentApplyItem.applyUserName);
		tv_ApplyGroup.setText(currentApplyItem.applyGroupName);
		tv_ApplyReasons.setText(currentApplyItem.overSeasReasons);
		tv_ApplyStartTime.setText(currentApplyItem.overSeasStartTime);		
		tv_ApplyOverSeasAddress.setText(currentApplyItem.overSeasAddress);
		overSeasSubsidiesIndex = currentApplyItem.overSeasSubsidiesIndex;
		tv_ApplyOverSeasSubsidies.setText(currentApplyItem.overSeasSubsidies);
		tv_overSeasOverWorkTime.setText(currentApplyItem.overSeasTime + "\n小时");
		String ApprovalNameGroup = currentApplyItem.approvalIDGroup;
		if(ApprovalNameGroup.contains(",")){			
			rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
			tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
			ApprovalNameGroup = ApprovalNameGroup.equals("") ? "无" : getUserName(ApprovalNameGroup.replace("|", ""));
			tv_ApprovalNameGroup.setText(ApprovalNameGroup);
		}
		tv_expectEndTime.setText(currentApplyItem.overSeasExpectEndTime);
	}
	
	// Called from the layout. A reject needs a non-blank reason; an approve may be sent with any
	// text, including the default approve text that the radio group fills in.
	public void SubmitAppAuditClick(View v){
		if (!isPass && et_OverSeasRefuse.getText().toString().trim().equals("")) {
			Toast.makeText(UserOverSeasAudit.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
			et_OverSeasRefuse.requestFocus();
			et_OverSeasRefuse.setCursorVisible(true);
			// Toggles the soft keyboard so the user can type the missing reason straight away.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		// The question names the applicant and says whether the user is approving or rejecting, so
		// the dialog shows which choice will be sent.
		String msg = "是否确定" + (isPass?"同意":"拒绝") + " "+ currentApplyItem.applyUserName +" 提交的外出申请？";
		builder.setMessage(msg);
		builder.setPositiveButton("是",	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The JSON is built and posted on a pool thread. Message 0 shows the spinner
				// first, and every path after it ends in message 1 or 2, each of which dismisses
				// the spinner.
				MainActivity.cachedThreadPool.execute(new Runnable() {
					public void run() {
						submitHandler.sendEmptyMessage(0);						
						try {
							JSONObject paramObj = new JSONObject();
							paramObj.put("Id", currentApplyItem.id);
							paramObj.put("applyUserId", currentApplyItem.applyUserId);
							paramObj.put("isPass", isPass);
							paramObj.put("reason", et_OverSeasRefuse.getText().toString().trim());
							paramObj.put("isOffDutyDay", currentApplyItem.isOffDutyDay);
							paramObj.put("signInDateStart", currentApplyItem.overSeasStartTime);
							paramObj.put("signInDateEnd", currentApplyItem.overSeasEndTime);
							paramObj.put("signInLat", currentApplyItem.overSeasInLat);
							paramObj.put("signInLng", currentApplyItem.overSeasInLng);
							paramObj.put("overSeasCoordinate", currentApplyItem.overSeasCoordinate);
							paramObj.put("applySubmitDate", currentApplyItem.applySubmitDate);							
							// Sends the hours the reviewer may have changed with AddClick or
							// SUBClick, without the hours suffix. For example "3.5\n小时" is sent as
							// "3.5".
							paramObj.put("overworktime", tv_overSeasOverWorkTime.getText().toString().replace("\n小时", ""));
							paramObj.put("approveUserId", CurrentUser.getUserId());
							submitToServer(paramObj.toString());
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = submitHandler.obtainMessage();
							Bundle data = new Bundle();
							msg.what = 1;
							data.putString("overSeasInfo", e.getMessage());
							msg.setData(data);
							msg.sendToTarget();
						}
					}
				});
			}
		});
		builder.setNegativeButton("否",	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}
		});

		builder.show();

	}
	
	// Opens the map screen with the coordinates, address and submit date stored on the
	// application.
	@SuppressLint("ParserError")
	public void browseLocationClick(View v){
		Intent intent = new Intent(UserOverSeasAudit.this,AppOverseasLocationNew.class);
		intent.putExtra("SubmitInLat",currentApplyItem.overSeasSubmitInLat);
		intent.putExtra("SubmitInLng",currentApplyItem.overSeasSubmitInLng);
		intent.putExtra("SubmitCoordinate",currentApplyItem.overSeasSubmitCoordinate);
		intent.putExtra("Address",currentApplyItem.overSeasAddress);
		intent.putExtra("applySubmitDate",currentApplyItem.applySubmitDate);
		startActivity(intent);
	}
	
	// Adds half an hour to the shown value. The result is rounded to one decimal through df, for
	// example 2.0 becomes 2.5. If the label text is not a number, Double.valueOf throws.
	public void AddClick(View v){
		double DZ = Double.valueOf(tv_overSeasOverWorkTime.getText().toString().replace("\n小时", "")) + 0.5;
		DZ = Double.valueOf(df.format(DZ));
		tv_overSeasOverWorkTime.setText(String.valueOf(DZ)+"\n小时");
	}
	
	// Subtracts half an hour and never goes below zero. For example 1.0 becomes 0.5, while 0.3 is
	// below the step and becomes 0, shown as "0.0".
	public void SUBClick(View v){
		double DZ = Double.valueOf(tv_overSeasOverWorkTime.getText().toString().replace("\n小时", ""));
		if(DZ >= 0.5){
			DZ = DZ - 0.5;
			DZ = Double.valueOf(df.format(DZ));
		}else{
			DZ = 0;
		}
		tv_overSeasOverWorkTime.setText(String.valueOf(DZ)+"\n小时");
	}

	
	/**
	 * 提交审批信息到服务器
	 * 
	 * @param passInfoJson
	 *            由审批信息组成的JSON字符串
	 */
	@SuppressLint("ParserError") private void submitToServer(String passInfoJson) {
		// Must run off the main thread because it blocks on network I/O. It always ends by posting
		// exactly one message: 1 on any failure, 2 on success.
		boolean isSuccess = false;
		Message msg = submitHandler.obtainMessage();
		Bundle data = new Bundle();		

		// 没有网络连接可用就退出
		NetworkInfo netInfo = sockMan.getActiveNetworkInfo();
		// With no active network at all, it returns before opening any connection.
		if (netInfo == null) {
			msg.what = 1;
			data.putString("overSeasInfo", "网络连接不可用，请稍后再试");
			msg.setData(data);
			msg.sendToTarget();
			return;
		}

		// Only a connected network of type wifi, mobile or cellular is accepted. The type name is
		// lowercased first so that case does not matter.
		String netTypeName = netInfo.getTypeName();
		if (!netInfo.isConnected()
				|| (!netTypeName.toLowerCase().equals("wifi") // 判断网络类型
						&& !netTypeName.toLowerCase().equals("mobile") 
						&& !netTypeName.toLowerCase().equals("cellular"))) {
			msg.what = 1;
			data.putString("overSeasInfo", "网络连接不可用，请稍后再试");
			msg.setData(data);
			msg.sendToTarget();
			return;
		}
		
		try {

			// 连接服务器
			URL url = new URL(
					ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_over_seas_apply_audit_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// Both timeouts are read from string resources as whole seconds and multiplied by 1000
			// to get the milliseconds the connection expects. A value that is not an integer
			// throws and ends up as a failed approval.
			String timeout = getString(R.string.chat_upload_connection_timeout);
			int timeoutConn = 1000 * Integer.parseInt(timeout);
			conn.setConnectTimeout(timeoutConn);
			timeout = getString(R.string.chat_upload_read_timeout);
			int timeoutRead = 1000 * Integer.parseInt(timeout);
			conn.setReadTimeout(timeoutRead); // 设置超时
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); // 不进行缓存
			conn.setRequestMethod("POST"); // 使用HTTP POST方式
			// The body is a single multipart form field, applicationParam, whose value is the
			// approval JSON. The same boundary text has to appear in the header and in the part
			// delimiters written below.
			final String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			// 发送信息
			StringBuilder sb = new StringBuilder();
			sb.append("--" + boundary + "\r\n");
			sb.append("Content-Disposition: form-data; ");
			sb.append("name=\"applicationParam\";\r\n\r\n");
			sb.append(passInfoJson);
			byte[] startBytes = sb.toString().getBytes("UTF-8");
			sb = new StringBuilder();
			sb.append("\r\n--" + boundary + "--" + "\r\n");
			byte[] endBytes = sb.toString().getBytes("UTF-8");
			// The default reply parses as a failure, so the JSON parse step has a fallback value.
			String response = "{\"Result\": false}";
			conn.connect(); // 建立连接
			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(startBytes); // 写入开始标签
				os.write(endBytes); // 写入结束标签
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// 获取服务器返回的数据
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream is = null;
			try {
				is = conn.getInputStream();
				// Presizes the buffer to at least 1 KB, or to the declared content length if that
				// is larger. An unknown length (-1) therefore still gets 1 KB.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(
						1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int bytesRead = -1;
				while ((bytesRead = is.read(buffer)) > 0) {
					bos.write(buffer, 0, bytesRead);
				}
				response = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			// 解析服务器返回数据
			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));
			JSONObject retInfoJson = new JSONObject(response);
			// Success needs both HTTP 200 and a true Result. AuditProcessState is read only in
			// that case, so a failed call leaves its previous value unchanged.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if(retInfoJson.getBoolean("Result")){
					AuditProcessState = retInfoJson.getInt("AuditProcessState");
					isSuccess = true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		

		if (!isSuccess) {
			msg.what = 1;
			data.putString("overSeasInfo", "审批失败，请重试");
		} else {
			msg.what = 2;
			// A successful call still reports a different message when the server says another
			// approver got there first.
			if(AuditProcessState == 0){
				data.putString("overSeasInfo", "审批成功");
			}else{
				data.putString("overSeasInfo", "该信息已被其他审核人审批");				
			}
		}
		msg.setData(data);
		msg.sendToTarget();
	}
	
	// The date is parsed from position 0 and formatted with the same pattern, so any text after
	// the minutes, such as seconds, is dropped. Text that does not match the pattern makes parse
	// return null, and format then throws.
	public String formatDateText(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return formatter.format(strtodate);
	}
	
	// Looks up colleagues in the local database and joins their real names with "、". An empty
	// result gives an empty string.
	@SuppressLint("ParserError") private String getUserName(String userId){
		DBManager db = DBManager.getInstance(this);
		List<ColleagueInfo> colleagueInfoList = db
				.queryColleagueByUserIds(userId);
		String string = "";
		for (ColleagueInfo ci : colleagueInfoList) {
			string = string + ci.realName + "、";
		}
		int len = string.length();
		// Removes the separator after the last name, so "A、B、" becomes "A、B".
		if (len > 0) {
			string = string.substring(0, len - 1);
		}
		return string;
	}
	
	// Must run on the main thread after initMyAuditList has filled AuditList and AuditCount; it is
	// called only from handler case 3. It appends a leading divider, then two rows per record, and
	// finally the row for pending approvers.
	private void initAuditList(){			
		
			LayoutParams layp = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Half a dp, converted to pixels, gives a hairline divider. The left margin of 35 dp
			// lines it up with the text, not with the icons.
			float DividerHeight = 0.5f;
			TextView tvDivider = new TextView(UserOverSeasAudit.this);
			LayoutParams laypdivider = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					ToolHelper.dp2px(UserOverSeasAudit.this,DividerHeight));
			laypdivider.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 35), 
					ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
					ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
					ToolHelper.dp2px(UserOverSeasAudit.this, 0));		
			
			tvDivider.setId(1111);
			tvDivider.setBackgroundColor(Color.parseColor("#dddddd"));
			ll_process.addView(tvDivider, laypdivider);			
			
			// Assumes AuditList holds at least AuditCount entries. If the server's count is larger
			// than its array, get(i) throws.
			if(AuditCount > 0){
				for(int i = 0; i < AuditCount; i++){
					AuditListItem alItem = AuditList.get(i);
					// 每条审批记录使用单独的布局
					RelativeLayout MyAuditLayout = new RelativeLayout(this);
					MyAuditLayout.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
					//审批时间
					ImageView timeicon = new ImageView(UserOverSeasAudit.this);
					timeicon.setId(i);
					LayoutParams laypicon = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							ToolHelper.dp2px(UserOverSeasAudit.this,30));
					laypicon.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0));
					timeicon.setLayoutParams(laypicon);
					Drawable imgDrawable = getResources().getDrawable(R.drawable.time);
					timeicon.setImageDrawable(imgDrawable);			
									
					MyAuditLayout.addView(timeicon);
					
					TextView tvTime = new TextView(UserOverSeasAudit.this);
					LayoutParams laypTime = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					laypTime.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 30), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0));
					tvTime.setId(i*10);
					tvTime.setText(formatDateText(alItem.ApprovalTime));
					tvTime.setPadding(
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5));
					tvTime.setTextColor(Color.parseColor("#999999"));	
					MyAuditLayout.addView(tvTime,laypTime);	
					
					//审批详情
					TextView tvResult = new TextView(UserOverSeasAudit.this);
					LayoutParams laypResult = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					laypResult.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					// An ISPASS value of 0 means approved; any other value is shown as rejected.
					// The same test picks the text color below.
					String result = alItem.ApprovalName + 
							(alItem.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。";
					tvResult.setText(result);
					tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					tvResult.setId(i*100);
					tvResult.setPadding(
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5));
					if(alItem.IsPass == 0){						
						tvResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
					}else{						
						tvResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
					}					
					MyAuditLayout.addView(tvResult,laypResult);
					
					// Each record adds, in order: a time and result row, a divider, an opinion row
					// and another divider.
					ll_process.addView(MyAuditLayout, layp);
					
					TextView tvDivider1 = new TextView(UserOverSeasAudit.this);
					laypdivider.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 35), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0));
					tvDivider1.setId(1000*i);
					tvDivider1.setBackgroundColor(Color.parseColor("#dddddd"));
					ll_process.addView(tvDivider1, laypdivider);					
					
					RelativeLayout MyAuditLayout1 = new RelativeLayout(this);
					MyAuditLayout1.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
					LayoutParams layp1 = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					layp1.addRule(RelativeLayout.CENTER_VERTICAL);
					
					//意见标题
					ImageView opicon = new ImageView(UserOverSeasAudit.this);
					opicon.setId(tvTime.getId() + i);
					opicon.setLayoutParams(laypicon);
					Drawable opDrawable = getResources().getDrawable(R.drawable.time);
					opicon.setImageDrawable(opDrawable);			
									
					MyAuditLayout1.addView(opicon);
					
					ImageView opImageView = new ImageView(UserOverSeasAudit.this);
					opImageView.setId(tvResult.getId()+i);
					LayoutParams lpIcon = new LayoutParams(
						ToolHelper.dp2px(UserOverSeasAudit.this,20),
						ToolHelper.dp2px(UserOverSeasAudit.this,20));
					lpIcon.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 35), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
							ToolHelper.dp2px(UserOverSeasAudit.this, 0));
					lpIcon.addRule(RelativeLayout.CENTER_VERTICAL);
					opImageView.setLayoutParams(lpIcon);
					Drawable drawable = getResources().getDrawable(R.drawable.user);
					opImageView.setImageDrawable(drawable);
					MyAuditLayout1.addView(opImageView);
					
					TextView opTitle = new TextView(UserOverSeasAudit.this);
					LayoutParams opTitleparams = new LayoutParams(
						LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					opTitleparams.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 58),
						ToolHelper.dp2px(UserOverSeasAudit.this, 0), 						
						ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 0));
					opTitleparams.addRule(RelativeLayout.CENTER_VERTICAL);
					opTitle.setId(tvResult.getId()+tvTime.getId());
					opTitle.setText("意见：");
					opTitle.setPadding(
						ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 2));
					opTitle.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
					MyAuditLayout1.addView(opTitle,opTitleparams);
					
					TextView opText = new TextView(UserOverSeasAudit.this);
					LayoutParams opTextparams = new LayoutParams(
						LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					opTextparams.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 100),
						ToolHelper.dp2px(UserOverSeasAudit.this, 0), 						
						ToolHelper.dp2px(UserOverSeasAudit.this, 0), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 0));
					opTextparams.addRule(RelativeLayout.CENTER_VERTICAL);
					opText.setId(tvDivider1.getId()+i);
					opText.setPadding(
						ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
						ToolHelper.dp2px(UserOverSeasAudit.this, 2));
					opText.setText(alItem.Opinion);
					opText.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
					MyAuditLayout1.addView(opText,opTextparams);
					
					ll_process.addView(MyAuditLayout1, layp1);
					TextView tvDivider2 = new TextView(UserOverSeasAudit.this);
					tvDivider2.setId(tvDivider1.getId()+tvTime.getId());
					tvDivider2.setBackgroundColor(Color.parseColor("#dddddd"));
					ll_process.addView(tvDivider2, laypdivider);	
					
				}
			}			
			// After the history, one centered label lists the approvers who have not acted yet.
			LayoutParams layp2 = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			RelativeLayout NoAuditlayout = new RelativeLayout(UserOverSeasAudit.this);
			NoAuditlayout.setPadding(ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
					ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
					ToolHelper.dp2px(UserOverSeasAudit.this, 2), 
					ToolHelper.dp2px(UserOverSeasAudit.this, 2));
			TextView tvNolayoutInfo = new TextView(UserOverSeasAudit.this);
			LayoutParams laynoyp = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					ToolHelper.dp2px(UserOverSeasAudit.this, 30));
			laynoyp.addRule(RelativeLayout.CENTER_IN_PARENT);
			tvNolayoutInfo.setId(1100);
			// An empty NoAudit shows just the none marker. Otherwise the ids have their pipes
			// removed, are turned into names through getUserName, and are followed by the pending
			// sentence.
			tvNolayoutInfo.setText(NoAudit.equals("") ? "无":getUserName(NoAudit.replace("|", "")) 
				+ "还未进行审批。");
			tvNolayoutInfo.setPadding(
				ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
				ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
				ToolHelper.dp2px(UserOverSeasAudit.this, 5), 
				ToolHelper.dp2px(UserOverSeasAudit.this, 5));
			tvNolayoutInfo.setTextColor(Color.parseColor("#ffffff"));
			tvNolayoutInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			tvNolayoutInfo.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			NoAuditlayout.addView(tvNolayoutInfo,laynoyp);
			ll_process.addView(NoAuditlayout, layp2);	
	}
	
	// Called once from onCreate on a pool thread. It fills the audit fields and AuditList, and
	// appends to AuditList without clearing it. It reports only through submitHandler: 1 on
	// failure, or 0 then 3 on success.
	private void initMyAuditList() {
		boolean result = false;
		try {
			URL url = new URL(
					ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_overseas_info_handler)
									+ "?key="
									+ ConfigHelper.getAppClientAccessServerKey()+ "&id=" + currentApplyItem.id);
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
			String timeout = getString(R.string.chat_upload_connection_timeout);
			int timeoutConn = 1000 * Integer.parseInt(timeout);
			conn.setConnectTimeout(timeoutConn);
			timeout = getString(R.string.chat_upload_read_timeout);
			int timeoutRead = 1000 * Integer.parseInt(timeout);
			conn.setReadTimeout(timeoutRead); // 设置超时
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); // 不进行缓存
			conn.setRequestMethod("POST"); // 使用HTTP POST方式
			final String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// 发送获取请求到服务器端_告诉服务器要取什么
			String param = "IWantToGetOverSeasInfo";
			StringBuilder sb = new StringBuilder();
			sb.append("--"+boundary+"\r\n");
			sb.append("Content-Disposition: form-data; ");
			sb.append("name=\"" + "getOverSeasInfo" + "\";");
			sb.append("\r\n\r\n" + param);
			byte[] startBytes = sb.toString().getBytes("UTF-8");
			sb = new StringBuilder();
			sb.append("\r\n--" + boundary + "--" + "\r\n");
			byte[] endBytes = sb.toString().getBytes("UTF-8");
			String response = "{\"Result\": false}";
			conn.connect(); // 建立连接
			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(startBytes); // 写入开始标签
				os.write(endBytes); // 写入结束标签
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
			// 获取服务器返回的数据
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream is = null;
			try {
				is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int bytesRead = -1;
				while((bytesRead = is.read(buffer)) > 0) {
					bos.write(buffer, 0, bytesRead);
				}
				response = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			// 处理服务器返回的数据
			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));
			// Only HTTP 200 with a true Result is a success. AuditList arrives as a JSON array
			// encoded inside a string, so it is parsed a second time.
			JSONObject retInfoJson = new JSONObject(response);
			if(responseCode == HttpURLConnection.HTTP_OK) {
				if (retInfoJson.getBoolean("Result")) {
					IsAuditPass = retInfoJson.getInt("IsAuditPass");
					AuditCount = retInfoJson.getInt("AuditCount");
					NeedAuditCount = retInfoJson.getInt("NeedAuditCount");
					NoAudit = retInfoJson.getString("NoAudit");
					// The array is read only when AuditCount is positive. If AuditCount is zero,
					// AuditList stays empty and initAuditList draws no history rows.
					if(AuditCount > 0){						
						JSONArray ja = new JSONArray(retInfoJson.getString("AuditList"));
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);			
							AuditListItem alItem = new AuditListItem();
							alItem.ApprovalID = jo.getInt("APPROVALID");
							alItem.ApprovalName = jo.getString("APPROVALNAME");
							alItem.ApprovalTime = jo.getString("APPROVALTIME");
							alItem.IsPass = jo.getInt("ISPASS");
							alItem.Opinion = jo.getString("OPINION");						
							AuditList.add(alItem);
						}
					}
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On failure no history is drawn, and the decision controls keep the visibility they have
		// in the layout.
		if (!result) {
			Message failMsg = submitHandler.obtainMessage();
			Bundle failData = new Bundle();
			failMsg.what = 1;
			failData.putString("overSeasInfo", "加载审批信息失败，请稍后再试");
			failMsg.setData(failData);
			failMsg.sendToTarget();
		}else{
			// Message 0 shows the spinner, then message 3, handled afterwards in order, builds the
			// views and dismisses it.
			submitHandler.sendEmptyMessage(0);
			//成功加载，刷新页面，显示控件
			Message msg = submitHandler.obtainMessage();
			msg.what = 3;
			msg.sendToTarget();
		}
	}
	
	//处理提交任务的多线程回调类
	private Handler submitHandler = new Handler(){
		// Created on the thread that constructs the Activity, which is the main thread, so every
		// case runs on the UI thread. Worker threads use it as their only route to touch views or
		// dialogs.
		@Override
		public void handleMessage(Message msg) {	
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				// Shows the spinner before a network call.
				case 0:	
					UserOverSeasAudit.this.mainPd.show();
					break;
				// Any failure: the spinner is closed and the text under "overSeasInfo" is shown.
				case 1:
					UserOverSeasAudit.this.mainPd.dismiss();					
					Bundle data = msg.getData();
					String SubOverSeasResultInfo = data.getString("overSeasInfo");
					Toast.makeText(UserOverSeasAudit.this, SubOverSeasResultInfo, Toast.LENGTH_LONG).show();					
					break;
				// Notifications go out only when this decision took effect. In both cases the
				// screen closes with RESULT_OK, so the caller can refresh its list.
				case 2:
					if(AuditProcessState == 0){
						Bundle data2 = msg.getData();
						String overseasResultInfo = data2.getString("overSeasInfo");
						//弹出提示信息
						Toast.makeText(
								UserOverSeasAudit.this, 
								overseasResultInfo, Toast.LENGTH_LONG)
								.show();
						// The applicant's notice is a command string in the form task name #
						// application id # approver id # text, sent to the applicant's id.
						String opinion = isPass ? "通过了":"拒绝了";
						String msgText = CurrentUser.getUserRealName()+" "+
							opinion + "您的外出申请。";
						OfflineMsgHelper.sendCmdBroadCast(
								UserOverSeasAudit.this,
								String.valueOf(currentApplyItem.applyUserId),
								"ReceiveOverSeasAuditResultTask#"+
								currentApplyItem.id+"#"+
								CurrentUser.getUserId()+"#"+
								msgText
								);
						//抄送人也要收到推送
						String approvalName = "|"+CurrentUser.getUserId()+"|";				
						// The other approvers receive a share notice. The current user's
						// pipe-wrapped id is removed from the group, the empty slot is collapsed
						// and the pipes are stripped; for example "|1|,|2|,|3|" with user 2
						// becomes "1,3". No notice is sent when the user is the only approver.
						if(!currentApplyItem.approvalIDGroup.equals(approvalName)){	
							String idstr = currentApplyItem.approvalIDGroup;
							approvalName = idstr.replace(approvalName, "");
							approvalName = approvalName.replace(",,", ",");
							approvalName = approvalName.replace("|", "");
							String msgText2 = CurrentUser.getUserRealName()+" "+
								opinion + currentApplyItem.applyUserName+
								"的外出申请。";
							OfflineMsgHelper.sendCmdBroadCast(
									UserOverSeasAudit.this,
									approvalName,
									"ReceiveOverSeasAuditShareResultTask#"+
									currentApplyItem.id+"#"+
									CurrentUser.getUserId()+"#"+
									msgText2
									);
						
						}
					}
					UserOverSeasAudit.this.mainPd.dismiss();
					Intent intent = new Intent();
					UserOverSeasAudit.this.setResult(RESULT_OK, intent);
					UserOverSeasAudit.this.finish();
					break;
				// Runs after a successful history load. It fills the submit line, sets the
				// decision controls and draws the history.
				case 3:	
					tv_submitTime.setText(formatDateText(currentApplyItem.applySubmitDate));
					tv_ApplyMessage.setText(currentApplyItem.applyUserName+"提交了申请。");
					// The approve or reject controls appear only when the current user's
					// pipe-wrapped id is among the pending approvers; otherwise the screen is
					// read-only.
					if(NoAudit.contains("|" + CurrentUser.getUserId() + "|")){
						tv_Submit.setVisibility(View.VISIBLE);
						rl_choose.setVisibility(View.VISIBLE);
						rl_Reason.setVisibility(View.VISIBLE);						
					}else{
						tv_Submit.setVisibility(View.GONE);
						rl_choose.setVisibility(View.GONE);
						rl_Reason.setVisibility(View.GONE);						
					}
					// Builds the history views from the fields set by the worker thread. Message 3
					// is posted only after those fields are written, so they are complete here.
					initAuditList();
					UserOverSeasAudit.this.mainPd.dismiss();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};	
}
