/*
 * Displays one business-trip application: it fetches the trip record and its approval history from
 * the server by application id, then fills a detail screen and builds the approval timeline at
 * runtime. onCreate binds the views, shows a blocking progress dialog and starts
 * initMyBusinessTripInfo on a shared thread pool. That method posts a multipart request, parses
 * the JSON into businessTripList, AuditList and the audit counters, then signals the Handler. The
 * Handler runs on the UI thread, copies the first trip item into the views and calls
 * initAuditList, or shows a failure toast. The click handlers read the same first list item, so
 * they assume a load has succeeded.
 */
package net.pelvonia.android.businesstrip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.AppOverseasLocation;
import net.pelvonia.android.overseas.AppOverseasLocationNew;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity state is written by the background load and read only after the Handler receives
 * message 1, which is sent after every parse step has finished.
 */
public class BusinessTripInfo extends Activity {
	private static final String TAG = "BusinessTripInfo";
	/**
	 * Non-cancelable spinner shown from onCreate until the Handler dismisses it on message 1 or 2.
	 */
	private ProgressDialog pdg;
	
	private TextView tv_UserName;
	private TextView tv_UserPosition;
	private TextView tv_UserGroup;
	private TextView tv_BusinessTripAddress;
	private TextView tv_BusinessTripReasons;
	private TextView tv_BusinessTripDistanceType;
	private TextView tv_TripMode;
	private TextView tv_BusinessTripStartTime;
	private TextView tv_BusinessTripStartTimeDay;
	private TextView tv_ExpectTime;
	private TextView tv_ExpectTimeDay;
	private TextView tv_ApplySumDay;
	private RelativeLayout rl_browselocation;
	private TextView tv_locationBottom;
	private RelativeLayout rl_ApprovalNameGroup;
	private TextView tv_ApprovalNameGroup;
	private RelativeLayout rl_AdvanceExpectEndTime;
	private TextView tv_AdvanceTime;
	private TextView tv_AdvanceTimeBottom;

	/**
	 * Approval records parsed from the response's AuditList array; initAuditList reads entries 0
	 * to AuditCount-1, so AuditCount must not exceed this list's size.
	 */
	private ArrayList<AuditListItem> AuditList;
	private LinearLayout ll_process;
	private TextView tv_submitTime;
	private TextView tv_ApplyMessage;
	private LinearLayout rl_ShowProcess;
	private ImageView img_Show;
	private RelativeLayout rl_ShowOver;
	private TextView tv_overHead;
	private TextView tv_overTime;
	private TextView tv_overMessage;

	/**
	 * Application id taken from the launching Intent's "applicationId" extra and sent as the id
	 * query parameter.
	 */
	private String infoid;
	
	/**
	 * Filled by the worker thread, one BusinessTripItem per array element; every screen method
	 * uses only element 0.
	 */
	private ArrayList<BusinessTripItem> businessTripList=new ArrayList();
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdfb=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private DecimalFormat df=new DecimalFormat(".0");
	/**
	 * Number of approval records reported by the server; zero means the AuditList array is neither
	 * parsed nor drawn.
	 */
	private int AuditCount=0;
	private int IsAuditPass=1;
	private int NeedAuditCount=0;
	private String NoAudit="";//No承批人id
	/**
	 * Created as a field initializer, so it is bound to the UI thread's looper and its messages
	 * run there: 0 shows the dialog, 1 fills the views from the loaded data, 2 dismisses it and
	 * shows a load-failure toast.
	 */
	private Handler searchOverSeasListHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Messages are ignored while the UI thread is flagged as interrupted.
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
					case 0:
						pdg.show();
						break;
					case 1:
						BusinessTripItem bti=businessTripList.get(0);
						tv_UserName.setText(bti.UserName);
						tv_UserPosition.setText(bti.UserPosition);
						tv_UserGroup.setText(bti.UserGroup);
						tv_BusinessTripAddress.setText(bti.BusinessTripAddress);
						tv_BusinessTripReasons.setText(bti.BusinessTripReasons);
						tv_BusinessTripDistanceType.setText(bti.BusinessTripDistanceType);
						tv_TripMode.setText(bti.TripMode);
						tv_BusinessTripStartTime.setText(bti.BusinessTripStartTime +" "+ bti.BusinessTripStartTimeWeekDay);
						tv_BusinessTripStartTimeDay.setText(bti.BusinessTripStartTimeDay);
						// When the server gives no expected end date, the start date and weekday
						// are shown in its place.
						tv_ExpectTime.setText(bti.ExpectEndTime.equals("")?bti.BusinessTripStartTime+ " " + bti.BusinessTripStartTimeWeekDay : bti.ExpectEndTime+ " " + bti.ExpectEndTimeWeekDay);
						// An empty expected end time falls back to the fixed text "17:30".
						tv_ExpectTimeDay.setText(bti.ExpectEndTimeDay.equals("")?"17:30":bti.ExpectEndTimeDay);
						tv_ApplySumDay.setText(bti.BusinessTripTime);
						
						// Advance-end rows start hidden and are shown only for a finished trip
						// that has a non-empty AdvanceTime.
						rl_AdvanceExpectEndTime.setVisibility(View.GONE);
						tv_AdvanceTimeBottom.setVisibility(View.GONE);
						if (bti.BusinessTripState.equals("已完结")) {
							if (!bti.AdvanceTime.equals("")) {
								// The advance end string is split by position: characters 0 to 13
								// go to the date field, character 14 is skipped as the separator,
								// and everything from index 15, trimmed, goes to the time field.
								tv_ExpectTime.setText(bti.AdvanceExpectEndTime.toString().substring(0, 14));
								tv_ExpectTimeDay.setText(bti.AdvanceExpectEndTime.toString().substring(15).trim());
								rl_AdvanceExpectEndTime.setVisibility(View.VISIBLE);
								tv_AdvanceTime.setVisibility(View.VISIBLE);
								tv_AdvanceTimeBottom.setVisibility(View.VISIBLE);
								tv_AdvanceTime.setText(bti.AdvanceTime);
							}
						}
						String canshuString=bti.BusinessTripState;
						String approvalIDGroup = bti.approvalIDGroup;
						// Pipe characters are stripped from the id group before the local
						// colleague lookup; an empty group shows the "none" text instead.
						tv_ApprovalNameGroup.setText(approvalIDGroup.equals("")?"无":getUserName(approvalIDGroup.replace("|", "")));
						// The location-browsing row is revealed only when the trip's user name
						// differs from the logged-in user's real name.
						if (!bti.UserName.equals(CurrentUser.getUserRealName())) {
							rl_browselocation.setVisibility(View.VISIBLE);
							tv_locationBottom.setVisibility(View.VISIBLE);
						}
						tv_submitTime.setText(bti.ApplySubmitTime);
						tv_ApplyMessage.setText(bti.UserName.equals(CurrentUser.getUserRealName())?"你提交了申请。":bti.UserName+"提交了申请。");
						// Builds the timeline under ll_process only after the submit row is
						// filled, so the approval entries follow it.
						initAuditList();
						//如果已完结
						if (bti.IsOver==1) {
							// The completion block is shown only when the server marks the trip as
							// over (IsOver equal to 1).
							tv_overHead.setVisibility(View.VISIBLE);
							rl_ShowOver.setVisibility(View.VISIBLE);
							tv_overTime.setText(bti.BusinessTripEndTime);
							tv_overMessage.setText(bti.UserName.equals(CurrentUser.getUserRealName())?"你完结了出差工作。":bti.UserName+"完结了出差工作。");
						}
						pdg.dismiss();
						break;
					case 2:
						pdg.dismiss();
						Toast.makeText(BusinessTripInfo.this, "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Binds every view before any load starts, because the Handler writes to these fields as soon
	 * as message 1 arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_businesstrip_info);
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载数据，请稍候...");
		pdg.setCancelable(false);
		// Shown here rather than through message 0, so the spinner is already visible while the
		// worker thread connects.
		pdg.show();
		tv_UserName = (TextView)findViewById(R.id.tv_UserName);
		tv_UserPosition = (TextView)findViewById(R.id.tv_UserPosition);
		tv_UserGroup = (TextView)findViewById(R.id.tv_UserGroup);
		tv_BusinessTripAddress = (TextView)findViewById(R.id.tv_BusinessTripAddress);
		tv_BusinessTripReasons = (TextView)findViewById(R.id.tv_BusinessTripReasons);
		tv_BusinessTripDistanceType = (TextView)findViewById(R.id.tv_BusinessTripDistanceType);
		tv_TripMode = (TextView)findViewById(R.id.tv_TripMode);
		tv_BusinessTripStartTime = (TextView)findViewById(R.id.tv_BusinessTripStartTime);
		tv_BusinessTripStartTimeDay = (TextView)findViewById(R.id.tv_BusinessTripStartTimeDay);
		tv_ExpectTime = (TextView)findViewById(R.id.tv_ExpectTime);
		tv_ExpectTimeDay = (TextView)findViewById(R.id.tv_ExpectTimeDay);
		tv_ApplySumDay = (TextView)findViewById(R.id.tv_ApplySumDay);
		rl_browselocation = (RelativeLayout)findViewById(R.id.rl_browselocation);
		tv_locationBottom = (TextView)findViewById(R.id.tv_locationBottom);
		rl_ApprovalNameGroup = (RelativeLayout)findViewById(R.id.rl_ApprovalNameGroup);
		tv_ApprovalNameGroup = (TextView)findViewById(R.id.tv_ApprovalNameGroup);
		rl_AdvanceExpectEndTime = (RelativeLayout)findViewById(R.id.rl_AdvanceExpectEndTime);
		tv_AdvanceTime = (TextView)findViewById(R.id.tv_AdvanceTime);
		tv_AdvanceTimeBottom = (TextView)findViewById(R.id.tv_AdvanceTimeBottom);
		
		
		AuditList=new ArrayList<AuditListItem>();
		ll_process = (LinearLayout)findViewById(R.id.ll_process);
		tv_submitTime = (TextView)findViewById(R.id.tv_submitTime);
		tv_ApplyMessage = (TextView)findViewById(R.id.tv_ApplyMessage);
		rl_ShowProcess = (LinearLayout)findViewById(R.id.ll_process);
		img_Show = (ImageView) findViewById(R.id.img_Show);
		tv_overTime = (TextView) findViewById(R.id.tv_overTime);
		tv_overMessage = (TextView) findViewById(R.id.tv_overMessage);
		rl_ShowOver = (RelativeLayout) findViewById(R.id.rl_ShowOver);
		tv_overHead = (TextView) findViewById(R.id.tv_overHead);
		
		//退出
		ImageButton backButton = (ImageButton) this.findViewById(R.id.btn_back);
		backButton.setOnTouchListener(ToolHelper.TouchDark);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through the back button always reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		infoid = this.getIntent().getStringExtra("applicationId");
		if (!infoid.isEmpty()) {
			// Network work runs on the main activity's shared thread pool, off the UI thread; with
			// an empty id no request is made.
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initMyBusinessTripInfo();
				}
			});
		}
	}
	
	/**
	 * Runs on a worker thread and never touches views; it reports only through the Handler,
	 * sending 2 on any exception or a false Result flag, and 0 then 1 on success.
	 */
	private void initMyBusinessTripInfo(){
		Boolean result = false;
		try{
			InputStream is = null;
			OutputStream os = null;
			String json = "";
			// Access key and application id are sent as query parameters, while the body only
			// carries a fixed marker field.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&id="+infoid);
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();

				conn = (HttpsURLConnection) url.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			}
			else
				conn = (HttpURLConnection) url.openConnection();
			// Timeout resources hold seconds and are multiplied into milliseconds, so a value of
			// 30 becomes 30000.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			// Output must be enabled before the multipart body can be written.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			// The body is one form-data part: boundary line, disposition header, blank line, fixed
			// value, then the closing boundary with trailing dashes.
			String BOUNDARY = "+++++"; // 边界标识
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			String startBoundary = "--" + BOUNDARY;
			StringBuilder sb = new StringBuilder();
			sb.append(startBoundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append("getBusinessTripInfo").append("\";").append("\r\n");
			sb.append("\r\n").append("IWantToGetBusinessTripInfo");

			byte[] startData = sb.toString().getBytes("UTF-8");
			byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

			// The body is written only after the connection is opened, and the stream is closed in
			// finally, even if a write throws.
			conn.connect();
			try{
				os = conn.getOutputStream();
				os.write(startData);
				os.write(endData);
				os.flush();
			}
			finally{
				DownloadHelper.safeClose(os);	
			}
			// Reading the response code completes the request; an error status makes
			// getInputStream throw, which ends in the failure message.
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			
			try
			{
				is = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so max keeps the initial
				// buffer at 1024 bytes or more.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int read;
				// Reads until read returns a non-positive count, appending only the bytes actually
				// filled in each pass.
				while ((read = is.read(buffer)) > 0) {
					baos.write(buffer, 0, read);
				}
				
				json = baos.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG,"got response from server");
			Log.d(TAG,json.substring(0, Math.min(256, json.length())));

			// The body is parsed before the status check, so a non-JSON body is handled by the
			// catch block as a failure.
			JSONObject joResult = new JSONObject(json);
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				// Fields are read only when Result is true; a missing key throws, which also turns
				// into the failure message.
				boolean bResult = joResult.getBoolean("Result");
				if (bResult) {
					IsAuditPass=joResult.getInt("IsAuditPass");
					AuditCount=joResult.getInt("AuditCount");
					NeedAuditCount=joResult.getInt("NeedAuditCount");
					NoAudit=joResult.getString("NoAudit");
					// MyBusinessTripInfo arrives as a string containing a JSON array and is parsed
					// a second time.
					String JSONArrayString=joResult.getString("MyBusinessTripInfo");
					JSONArray jsonArray=new JSONArray(JSONArrayString);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject o = jsonArray.getJSONObject(i);
						BusinessTripItem bti=new BusinessTripItem();
						String state=o.getString("BUSINESSTRIPSTATE");
						bti.UserName=o.getString("USERNAME");
						bti.UserPosition=o.getString("USERPOSITION");
						bti.UserGroup=o.getString("USERGROUP");
						bti.BusinessTripAddress=o.getString("BUSINESSTRIPADDRESS");
						// Empty reasons are replaced by the "no reason" text before display.
						bti.BusinessTripReasons=o.getString("BUSINESSTRIPREASONS").equals("")?"无理由":o.getString("BUSINESSTRIPREASONS");
						bti.BusinessTripDistanceType=o.getString("BUSINESSTRIPDISTANCETYPE");
						bti.TripMode=o.getString("TRIPMODE");
						bti.BusinessTripStartTime=o.getString("BUSINESSTRIPSTARTTIME");
						bti.BusinessTripStartTimeWeekDay=o.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
						bti.BusinessTripStartTimeDay=o.getString("BUSINESSTRIPSTARTTIMEDAY");
						bti.ExpectEndTime=o.getString("EXPECTENDTIME");
						bti.ExpectEndTimeWeekDay=o.getString("EXPECTENDTIMEWEEKDAY");
						bti.ExpectEndTimeDay=o.getString("EXPECTENDTIMEDAY");
						bti.BusinessTripTime=o.getString("BUSINESSTRIPTIME");		
						bti.SubmitInLat=o.getString("SUBMITINLAT");
						bti.SubmitInLng=o.getString("SUBMITINLNG");
						bti.SubmitCoordinate=o.getString("SUBMITCOORDINATE");
						String applySubmitTime=o.getString("APPLYSUBMITTIME");
						// A non-empty submit time goes through formatDateText, which cuts it to
						// minute precision; an empty one is kept empty.
						bti.ApplySubmitTime=applySubmitTime.equals("")?"":formatDateText(applySubmitTime,1);//申请提交时间
						bti.approvalIDGroup=o.getString("APPROVALIDGROUP");
						bti.BusinessTripState=state;
						bti.RefuseReason=o.getString("REFUSEREASON").equals("")?"无理由":o.getString("REFUSEREASON");
						bti.BusinessTripTime=o.getString("BUSINESSTRIPTIME");
						bti.ID=o.getString("ID");
						// While the state is the in-approval string, the approver id is left empty
						// rather than read from the record.
						bti.approvalID=state.equals("审批中")?"":o.getString("APPROVALID");					
						bti.IsOver=o.getInt("ISOVER");
						// Completion fields, end location, end time and advance data are read only
						// for finished records, so unfinished ones need not carry those keys.
						if(o.getInt("ISOVER")==1){//已完结
							bti.BusinessTripInLat=o.getString("BUSINESSTRIPINLAT");
							bti.BusinessTripLng=o.getString("BUSINESSTRIPINLNG");
							bti.BusinessTripCoordinate=o.getString("BUSINESSTRIPCOORDINATE");
							bti.BusinessTripEndTime=formatDateText(o.getString("BUSINESSTRIPENDTIME"),1);
							bti.BusinessTripEndTimeWeekDay=o.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
							bti.AdvanceTime=o.getString("ADVANCETIME");
							// The advance expected end is read only when ADVANCETIME is non-empty;
							// otherwise it stays an empty string, which the Handler check on
							// AdvanceTime relies on.
							bti.AdvanceExpectEndTime=o.getString("ADVANCETIME").equals("")?"":o.getString("ADVANCEEXPECTENDTIME");
						}
						businessTripList.add(bti);
					}
					
					//有审批列表情况
					if (AuditCount>0) {
						String JSONArrayStringAudit=joResult.getString("AuditList");
						JSONArray jsonArrayAudit=new JSONArray(JSONArrayStringAudit);
						for (int i = 0; i < jsonArrayAudit.length(); i++) {
							JSONObject o = jsonArrayAudit.getJSONObject(i);
							AuditListItem audit=new AuditListItem();
							audit.ApprovalID=o.getInt("APPROVALID");
							audit.ApprovalName=o.getString("APPROVALNAME");
							audit.ApprovalTime=o.getString("APPROVALTIME");
							audit.IsPass=o.getInt("ISPASS");
							audit.Opinion=o.getString("OPINION");
							AuditList.add(audit);
						}
					}
					// Set only after both arrays are fully parsed, so a partial parse is reported
					// as a failure.
					result = true;
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		if (!result) {
			searchOverSeasListHandler.sendEmptyMessage(2);
			return;
		}
		// Message 0 re-shows the already visible dialog and is handled before message 1 because
		// both go to the same queue in order.
		searchOverSeasListHandler.sendEmptyMessage(0);
		Message msg = searchOverSeasListHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();	
	}
	

	
	
	/**
	 * 按指定格式重新格式化时间字符串
	 * @param strDate 时间字符串
	 * @param dateType 0为日期，1为日期加时分
	 * @return String
	 */
	public String formatDateText(String strDate, int dateType) {
		// Parses strDate with the chosen pattern and formats it back with the same pattern, so
		// trailing text after the minutes, such as seconds, is dropped.
		String fromSdfFormat = "";
		fromSdfFormat = dateType == 0 ? "yyyy-MM-dd" : (dateType == 1 ? "yyyy-MM-dd HH:mm" : "");
		SimpleDateFormat sdf = new SimpleDateFormat(fromSdfFormat);
		ParsePosition pos = new ParsePosition(0);
		// Parsing with a ParsePosition stops at the end of the pattern instead of rejecting extra
		// characters.
		Date strtodate = sdf.parse(strDate, pos);
		return sdf.format(strtodate);
	}

	/***
	 * 根据用户ID拼接姓名
	 * @param userids
	 * @return
	 */
	private String getUserName(String userids) {
		// Names come from the local colleague database, not the server; the ids string is passed
		// through as given.
		List<ColleagueInfo> colleagueList =DBManager.getInstance(this).queryColleagueByUserIds(userids);
		String userNameString="";
		for(ColleagueInfo colleagueInfo : colleagueList) {
			String userRealName=colleagueInfo.realName;
			userNameString+=userRealName+"、";
		}
		// Each name is followed by the "、" separator, and the last one is trimmed off, so two
		// colleagues A and B give "A、B" and no match gives an empty string.
		if (userNameString.length() > 0) {
			userNameString=userNameString.substring(0,userNameString.length()-1);
		}
		return userNameString;
	}
	
	/**
	 * Looks up one colleague by numeric id, returning a "no such person" text when the database
	 * has no row.
	 */
	private String getUserNameSingle(int userid) {
		String userNameString="";
		ColleagueInfo colleagueInfo=DBManager.getInstance(this).queryColleagueByUserId(userid);
		if (colleagueInfo!=null) {
			userNameString=colleagueInfo.realName;
		}else {
			userNameString="查无此人";
		}
		
		return userNameString;
	}
	
	/**
	 * 浏览位置点击事件
	 * @param v
	 */
	public void browseLocationClick(View v) {
		//判断是否审批通过
		//已完结则为轨迹
		//未完结则为实时
		BusinessTripItem businessTripItem=businessTripList.get(0);
		// The track view opens only when the state is approved or finished and the trip is marked
		// over; every other case opens the live-location view with just the submit position.
		if ((businessTripItem.BusinessTripState.equals("审批通过")||businessTripItem.BusinessTripState.equals("已完结"))&&businessTripItem.IsOver==1) {
			Intent intent=new Intent(this,AppOverseasLocation.class);
			intent.putExtra("type","1");
			intent.putExtra("Address",businessTripItem.BusinessTripAddress);
			intent.putExtra("InLat",businessTripItem.BusinessTripInLat);
			intent.putExtra("InLng",businessTripItem.BusinessTripLng);
			intent.putExtra("Coordinate",businessTripItem.BusinessTripCoordinate);
			// BusinessTripEndTime was formatted as "yyyy-MM-dd HH:mm", which is 16 characters, so
			// this keeps the whole formatted value.
			intent.putExtra("EndTime",businessTripItem.BusinessTripEndTime.substring(0, 16));
			intent.putExtra("SubmitInLat",businessTripItem.SubmitInLat);
			intent.putExtra("SubmitInLng",businessTripItem.SubmitInLng);
			intent.putExtra("SubmitCoordinate",businessTripItem.SubmitCoordinate);
			intent.putExtra("applySubmitDate",businessTripItem.ApplySubmitTime);
			startActivity(intent);
		}else{
			// The live view receives the submit time under the key ApplySubmitTime, while the
			// track view uses applySubmitDate.
			Intent intent=new Intent(this,AppOverseasLocationNew.class);
			intent.putExtra("type","1");
			intent.putExtra("Address",businessTripItem.BusinessTripAddress);
			intent.putExtra("SubmitInLat",businessTripItem.SubmitInLat);
			intent.putExtra("SubmitInLng",businessTripItem.SubmitInLng);
			intent.putExtra("SubmitCoordinate",businessTripItem.SubmitCoordinate);
			intent.putExtra("ApplySubmitTime",businessTripItem.ApplySubmitTime);
			startActivity(intent);
		}
	}
	
	/**
	 * 显示流程点击
	 * @param v
	 */
	public void showProcessClick(View v) {
		// Toggles the timeline container between GONE and VISIBLE and switches the arrow icon to
		// match.
		if (rl_ShowProcess.getVisibility()==View.GONE) {
			rl_ShowProcess.setVisibility(View.VISIBLE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
		}else{
			rl_ShowProcess.setVisibility(View.GONE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
		}
		
	}
	
	/**
	 * 加载审批列表
	 */
	private void initAuditList() {
		// Appends views to ll_process each time it runs, so it is called once per successful load
		// from the Handler.
		final String borderTop_StringDp = "0.5";
		float borderTop_floatDp = Float.parseFloat(borderTop_StringDp);
		//第一分界线
		TextView textView_borderTop=new TextView(this);
		// The top divider is 0.5dp tall, converted to pixels, and inset 35dp from the left.
		RelativeLayout.LayoutParams layoutParams_borderTop=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,ToolHelper.dp2px(this,borderTop_floatDp));
		layoutParams_borderTop.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
		textView_borderTop.setId(1111);
		textView_borderTop.setBackgroundColor(Color.parseColor("#dddddd"));
		ll_process.addView(textView_borderTop,layoutParams_borderTop);
		// Each approval adds four children in order: a header row, a divider, an opinion row and
		// another divider.
		if (AuditCount>0) {
			for (int i=0;i<AuditCount;i++) {
				//头部more
				RelativeLayout ll_Item=new RelativeLayout(this);
				ll_Item.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams layoutParams_Item=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Uses index i directly, relying on AuditList holding at least AuditCount entries.
				AuditListItem audit=AuditList.get(i);
				//第一个time图标
				ImageView img_rl_Width_Name=new ImageView(this);
				img_rl_Width_Name.setId(i);
				RelativeLayout.LayoutParams layoutParams_rl_width_Name=new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,ToolHelper.dp2px(this, 30));
				layoutParams_rl_width_Name.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
				img_rl_Width_Name.setLayoutParams(layoutParams_rl_width_Name);
				img_rl_Width_Name.setImageDrawable(getResources().getDrawable(R.drawable.time));
				ll_Item.addView(img_rl_Width_Name);
				//第一个后的time文字
				TextView tv_ll_Width_Name = new TextView(this);
				RelativeLayout.LayoutParams layoutParams_ll_width_Name = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams_ll_width_Name.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				tv_ll_Width_Name.setId(i*10);
				tv_ll_Width_Name.setText(formatDateText(audit.ApprovalTime,1));
				tv_ll_Width_Name.setPadding(ToolHelper.dp2px(this, 5),ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				tv_ll_Width_Name.setTextColor(Color.parseColor("#999999"));
				ll_Item.addView(tv_ll_Width_Name,layoutParams_ll_width_Name);
				//第二个result文字
				TextView tv_rl_Width_Time = new TextView(this);
				RelativeLayout.LayoutParams layoutParams_rl_width_Time = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams_rl_width_Time.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
				// IsPass equal to 0 is shown as approved and any other value as rejected, and the
				// text color follows the same test.
				tv_rl_Width_Time.setText(audit.ApprovalName+(audit.IsPass==0?"审批通过":"驳回")+"了该申请。");
				tv_rl_Width_Time.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
				tv_rl_Width_Time.setId(i*100);
				tv_rl_Width_Time.setPadding(ToolHelper.dp2px(this, 5),ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				if(audit.IsPass==0){
					tv_rl_Width_Time.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
				}else{
					tv_rl_Width_Time.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
				}
				ll_Item.addView(tv_rl_Width_Time,layoutParams_rl_width_Time);
				
				// The header row is added before its divider so the order on screen matches the
				// order of the loop.
				ll_process.addView(ll_Item, layoutParams_Item);
				
				//中间分界线
				TextView textView_borderCen=new TextView(this);
				// Resets the shared divider params to the same 35dp left inset; every divider in
				// the loop reuses this one object.
				layoutParams_borderTop.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				textView_borderCen.setId(i*1000);
				textView_borderCen.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(textView_borderCen,layoutParams_borderTop);
				
				//更多
				RelativeLayout ll_More=new RelativeLayout(this);
				ll_More.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams layoutParams_More=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams_More.addRule(RelativeLayout.CENTER_VERTICAL);
				//第一个time图标
				ImageView img_ll_More=new ImageView(this);
				img_ll_More.setId(i*10+i);
				img_ll_More.setLayoutParams(layoutParams_rl_width_Name);
				img_ll_More.setImageDrawable(getResources().getDrawable(R.drawable.time));
				ll_More.addView(img_ll_More);
				//第二个user图标
				ImageView img_ll_More2=new ImageView(this);
				img_ll_More2.setId(i*100+i);
				RelativeLayout.LayoutParams layoutParams_ll_More2=new RelativeLayout.LayoutParams( ToolHelper.dp2px(this, 20),ToolHelper.dp2px(this, 20));
				layoutParams_ll_More2.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
				layoutParams_ll_More2.addRule(RelativeLayout.CENTER_VERTICAL);
				img_ll_More2.setLayoutParams(layoutParams_ll_More2);
				img_ll_More2.setImageDrawable(getResources().getDrawable(R.drawable.user));
				ll_More.addView(img_ll_More2);
				//意见标签
				TextView tv_ll_More = new TextView(this);
				RelativeLayout.LayoutParams layoutParams_ll_More = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams_ll_More.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				layoutParams_ll_More.addRule(RelativeLayout.CENTER_VERTICAL);
				tv_ll_More.setId(i*10+i*100);
				tv_ll_More.setText("意见：");
				tv_ll_More.setPadding(ToolHelper.dp2px(this, 2),ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				tv_ll_More.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
				ll_More.addView(tv_ll_More,layoutParams_ll_More);
				//第二个文字内容
				TextView tv_rl_Width_Time2 = new TextView(this);
				RelativeLayout.LayoutParams layoutParams_rl_width_Time2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams_rl_width_Time2.setMargins(ToolHelper.dp2px(this, 100), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				layoutParams_rl_width_Time2.addRule(RelativeLayout.CENTER_VERTICAL);
				tv_rl_Width_Time2.setId(i*1000+i);
				tv_rl_Width_Time2.setPadding(ToolHelper.dp2px(this, 2),ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				tv_rl_Width_Time2.setText(audit.Opinion);
				tv_rl_Width_Time2.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
				ll_More.addView(tv_rl_Width_Time2,layoutParams_rl_width_Time2);
				ll_process.addView(ll_More,layoutParams_More);
				
				//中间分界线
				TextView textView_border=new TextView(this);
				textView_border.setId(i*1000+i*10);
				textView_border.setBackgroundColor(Color.parseColor("#dddddd"));
				// The closing divider of each approval reuses the shared 0.5dp params, so all
				// dividers have the same size.
				ll_process.addView(textView_border,layoutParams_borderTop);
				
			}
		}
		RelativeLayout.LayoutParams layoutParams_tv_ApplyMessage=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		//加载结果
			String result=businessTripList.get(0).BusinessTripState;
			RelativeLayout rl_process = new RelativeLayout(this);
			rl_process.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
			// 提示
			TextView tv_process = new TextView(this);
			tv_process.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
			tv_process.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			RelativeLayout.LayoutParams layoutParams_tv_process = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,ToolHelper.dp2px(this, 30));
			layoutParams_tv_process.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv_process.setId(1100);
			if(result.equals("审批中")){
				// Only for the in-approval state are pending approver names built from NoAudit,
				// with pipes stripped; an empty NoAudit shows just the "none" text without the
				// suffix.
				tv_process.setText(NoAudit.equals("")?"无":getUserName(NoAudit.replace("|", ""))+"还未进行审批。");
				tv_process.setTextColor(Color.parseColor("#ffffff"));
				tv_process.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
				rl_process.addView(tv_process,layoutParams_tv_process);
				ll_process.addView(rl_process, layoutParams_tv_ApplyMessage);
			}else if(result.equals("审批通过")){
				tv_process.setText("该申请已通过审批。");
				tv_process.setTextColor(Color.parseColor("#ffffff"));
				tv_process.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
				rl_process.addView(tv_process,layoutParams_tv_process);
				ll_process.addView(rl_process, layoutParams_tv_ApplyMessage);
			}else if(result.equals("审批不通过")){
				tv_process.setText("该申请已被驳回。");
				tv_process.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
				tv_process.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
				rl_process.addView(tv_process,layoutParams_tv_process);
				ll_process.addView(rl_process, layoutParams_tv_ApplyMessage);
			}else if(result.equals("已完结")){
				tv_process.setText("该出差申请已完结。");
				tv_process.setTextColor(Color.parseColor("#ffffff"));
				tv_process.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
				rl_process.addView(tv_process,layoutParams_tv_process);
				ll_process.addView(rl_process, layoutParams_tv_ApplyMessage);
			}
	}
	
}
