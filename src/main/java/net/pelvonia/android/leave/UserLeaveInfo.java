/*
 * Shows the details and approval history of one leave application, chosen by the applicationId
 * intent extra. onCreate shows a blocking spinner and, when the id is non-empty, runs
 * initMyLeaveInfo on MainActivity's thread pool. That method posts one multipart field, parses the
 * JSON reply into lLeaveInfo, AuditList and the audit counters, then signals
 * searchLeaveListHandler. On the UI thread the handler fills the fixed views from the first leave
 * item and calls initAuditList, which appends the audit rows and a final state banner to
 * ll_process. A failed request or a false Result ends in a toast instead.
 */
package net.pelvonia.android.leave;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.LeaveApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data fields below are written by initMyLeaveInfo on a worker thread and read only by the
 * handler after that thread has sent its message, so the message send orders the writes before the
 * reads.
 */
public class UserLeaveInfo extends Activity {
	private static final String TAG = "UserLeaveInfo";
	private String infoid;
	private ImageView img_Show;
	private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyReasons,
			tv_ApplyStartTime, tv_ApplyEndTime, tv_ApplyStartTimeDay,
			tv_ApplyEndTimeDay, tv_ApplyMessage, tv_LeaveTime, tv_ApprovalName,
			tv_LeaveType, tv_ApprovalNameTitle, tv_boottom, tv_ApprovalNameGroup,
			tv_boottomApprovalNameGroup,tv_submitTime;
	private EditText et_refuseReason;
	private RelativeLayout rl_refuseReason,rl_ApprovalNameGroup;
	/**
	 * Leave records parsed from MyLeaveInfo; the screen displays only element 0.
	 */
	private ArrayList<LeaveApplicationItem> lLeaveInfo = new ArrayList<LeaveApplicationItem>();
	/**
	 * Approval history entries, parsed only when AuditCount is above zero; initAuditList reads the
	 * first AuditCount of them.
	 */
	private ArrayList<AuditListItem> AuditList;
	/**
	 * Counters copied from the server reply; AuditCount sets how many rows the loop in
	 * initAuditList builds.
	 */
	private int AuditCount = 0, IsAuditPass = 1,NeedAuditCount = 0;
	/**
	 * Ids of approvers who have not acted yet; '|' characters are stripped before the name lookup,
	 * and an empty value means none.
	 */
	private String NoAudit = "";

	/**
	 * Both fields end up referring to the same ll_process view: rows are added through one and
	 * visibility is toggled through the other.
	 */
	private LinearLayout ll_process, rl_ShowProcess;
	private ProgressDialog pdg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_info);
		// The spinner is shown before any view lookup and cannot be cancelled, so the screen stays
		// blocked until the handler or the empty-id branch dismisses it.
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在获取数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		this.tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		this.tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		this.tv_LeaveType = (TextView) findViewById(R.id.tv_LeaveType);
		this.tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
		this.tv_ApplyStartTime = (TextView) findViewById(R.id.tv_ApplyStartTime);
		this.tv_ApplyEndTime = (TextView) findViewById(R.id.tv_ApplyEndTime);
		this.tv_ApplyStartTimeDay = (TextView) findViewById(R.id.tv_ApplyStartTimeDay);
		this.tv_ApplyEndTimeDay = (TextView) findViewById(R.id.tv_ApplyEndTimeDay);
		this.tv_LeaveTime = (TextView) findViewById(R.id.tv_LeaveTime);
		this.rl_refuseReason = (RelativeLayout) findViewById(R.id.rl_refuseReason);
		this.tv_boottom = (TextView) findViewById(R.id.tv_boottom);
		this.et_refuseReason = (EditText) findViewById(R.id.et_refuseReason);

		this.tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
		this.tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
		this.rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);

		AuditList = new ArrayList<AuditListItem>();

		this.ll_process = (LinearLayout) findViewById(R.id.ll_process);

		tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
		tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
		rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
		img_Show = (ImageView) findViewById(R.id.img_Show);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		// Back returns RESULT_CANCELED to the caller whether or not data was loaded.
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// The request id comes only from the applicationId extra; an empty id skips the network
		// call and just removes the spinner, leaving the views unfilled.
		Intent intent = getIntent();
		this.infoid = intent.getStringExtra("applicationId");
		if (!infoid.isEmpty()) {
			// Network I/O has to stay off the UI thread, so the fetch runs on the shared pool and
			// reports back only through searchLeaveListHandler.
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					initMyLeaveInfo();
				}
			});
		} else {
			pdg.dismiss();
		}
	}

	/**
	 * Builds the request, reads the whole reply into a string and parses it; IsOk becomes true
	 * only when the status is 200 and Result is true, and any exception leaves it false.
	 */
	private void initMyLeaveInfo() {
		Boolean IsOk = false;
		try {
			// The application id and the client access key travel in the query string; the POST
			// body below carries only a fixed marker field.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_leave_info_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&id="
					+ infoid);
			HttpURLConnection conn;
			// With HTTPS enabled, the ToolHelper trust and hostname settings are applied only when
			// the server_real_https resource parses as false; Boolean.parseBoolean gives false for
			// anything other than a case-insensitive "true".
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// Timeouts are stored as seconds in string resources, so a value of 30 becomes 30000
			// ms.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The body is one multipart part: the boundary line, a Content-Disposition header
			// naming the field getLeaveInfo, a blank line, the marker value, then the closing
			// boundary with its two trailing dashes.
			String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			String uid = "getLeaveInfo";

			String preMultipart = "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + uid + "\";"
					+ "\r\n" + "\r\n";
			String content = "IWantToGetLeaveInfo";
			preMultipart += content;
			byte[] postMultipart = ("\r\n--" + boundary + "--\r\n")
					.getBytes("UTF-8");
			byte[] preMultipartByte = preMultipart.getBytes("UTF-8");

			OutputStream dout = null;
			InputStream din = null;
			ByteArrayOutputStream baos = null;

			conn.connect();

			// The output stream is closed in finally so the body is fully written before
			// getResponseCode waits for the reply.
			try {
				dout = conn.getOutputStream();
				dout.write(preMultipartByte);
				dout.write(postMultipart);
				dout.flush();
			} finally {
				DownloadHelper.safeClose(dout);
			}

			int rc = conn.getResponseCode();
			Log.d(TAG, "response code: " + rc);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String response;

			try {
				din = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes or more; a declared length of 5000 presizes it to 5000.
				baos = new ByteArrayOutputStream(Math.max(1024,
						conn.getContentLength()));

				byte[] readBuffer = new byte[1024];
				int rdlen;
				// read returns -1 at end of stream; the loop stops on any value that is not
				// positive.
				while ((rdlen = din.read(readBuffer)) > 0) {
					baos.write(readBuffer, 0, rdlen);
				}

				response = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(din);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so a short reply is logged whole.
			Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			// convert the response string to json object
			JSONObject serverResponse = new JSONObject(response);

			// The body is parsed before the status is checked; a non-200 status skips every field
			// and leaves IsOk false.
			if (rc == 200) {
				if (serverResponse.getBoolean("Result")) {
					IsAuditPass = serverResponse.getInt("IsAuditPass");
					AuditCount = serverResponse.getInt("AuditCount");
					NeedAuditCount = serverResponse.getInt("NeedAuditCount");
					NoAudit = serverResponse.getString("NoAudit");
					// MyLeaveInfo is read with getString and then parsed as a second JSON array.
					JSONArray mlistInfo = new JSONArray(
							serverResponse.getString("MyLeaveInfo"));
					for (int i = 0; i < mlistInfo.length(); i++) {
						JSONObject jsonobject = mlistInfo.getJSONObject(i);
						LeaveApplicationItem item = new LeaveApplicationItem();
						item.applyUserName = jsonobject
								.getString("APPLYUSERNAME");
						item.applyGroupName = jsonobject
								.getString("APPLYGROUPNAME");
						item.applySubmitTime = jsonobject
								.getString("APPLYSUBMITTIME");
						item.leaveReasons = jsonobject.getString("LEAVEREASONS");
						item.leaveType = jsonobject.getString("LEAVETYPE");
						item.leaveStartTime = jsonobject
								.getString("LEAVESTARTTIME");
						item.leaveEndTime = jsonobject.getString("LEAVEENDTIME");
						item.leaveStartTimeWeekDay = jsonobject.getString("LEAVESTARTTIMEWEEKDAY");
						item.leaveEndTimeWeekDay = jsonobject.getString("LEAVEENDTIMEWEEKDAY");
						item.leaveStartTimeDay = jsonobject.getString("LEAVESTARTTIMEDAY");
						item.leaveEndTimeDay = jsonobject.getString("LEAVEENDTIMEDAY");
						item.leaveTime = jsonobject.getString("LEAVETIME");
						item.leaveState = jsonobject.getString("LEAVESTATE");
						// An empty REFUSEREASON is replaced by a fixed placeholder, so
						// leaveRefuseReason is never empty once stored.
						item.leaveRefuseReason = jsonobject
								.getString("REFUSEREASON").equals("") ? "无理由"
								: jsonobject.getString("REFUSEREASON");
						item.approvalIDGroup = jsonobject.getString("APPROVALIDGROUP");
						lLeaveInfo.add(item);
					}
					// The audit array is read only when AuditCount is positive; with zero audits
					// AuditList stays empty and the AuditList key is never looked up.
					if (AuditCount > 0) {
						JSONArray mAuditList = new JSONArray(
								serverResponse.getString("AuditList"));
						for (int i = 0; i < mAuditList.length(); i++) {
							JSONObject jsonobject = mAuditList.getJSONObject(i);
							AuditListItem item = new AuditListItem();
							item.ApprovalID = jsonobject.getInt("APPROVALID");
							item.ApprovalName = jsonobject.getString("APPROVALNAME");
							item.ApprovalTime = jsonobject.getString("APPROVALTIME");
							item.IsPass = jsonobject.getInt("ISPASS");
							item.Opinion = jsonobject.getString("OPINION");
							AuditList.add(item);
						}
					}
					IsOk = true;
				} else {
					IsOk = false;
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// On success two messages are queued in order: 0 re-shows the spinner, then 1 fills the
		// views and dismisses it; the handler runs them first-in first-out on the UI thread.
		if (!IsOk) {
			searchLeaveListHandler.sendEmptyMessage(2);
		} else {
			searchLeaveListHandler.sendEmptyMessage(0);
			Message msg = searchLeaveListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * Turns a string of user ids into real names from the local colleague database, joined by '、';
	 * the last character is cut to drop the trailing separator, so names A and B build "A、B、" and
	 * return "A、B", and no match returns an empty string.
	 */
	private String getUserName(String uids) {
		DBManager DbMgr = DBManager.getInstance(UserLeaveInfo.this);
		ArrayList<ColleagueInfo> ColleagueList = DbMgr.queryColleagueByUserIds(uids);
		String names = "";
		for (int i = 0; i < ColleagueList.size(); i++) {
			names += ColleagueList.get(i).realName + "、";
		}
		// drop the trailing separator
		return names.isEmpty() ? names : names.substring(0, names.length() - 1);
	}

	/**
	 * Created during Activity construction without an explicit Looper, so it binds to the UI
	 * thread and every view update below happens there.
	 */
	private Handler searchLeaveListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored while the current thread's interrupt flag is set.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
					break;
				case 1:
					// Case 1 reads only element 0 of lLeaveInfo; it is sent only after the parse
					// loop has finished without an exception.
					tv_ApplyName.setText(lLeaveInfo.get(0).applyUserName);
					tv_ApplyGroup.setText(lLeaveInfo.get(0).applyGroupName);
					tv_ApplyReasons.setText(lLeaveInfo.get(0).leaveReasons);
					tv_ApplyStartTime.setText(lLeaveInfo
							.get(0).leaveStartTime
							+ " "
							+ lLeaveInfo.get(0).leaveStartTimeWeekDay);
					tv_ApplyEndTime.setText(lLeaveInfo.get(0).leaveEndTime + " "
							+ lLeaveInfo.get(0).leaveEndTimeWeekDay);
					// A full-day start ("全天") is shown as the morning start-of-work label instead.
					tv_ApplyStartTimeDay.setText( lLeaveInfo.get(0).leaveStartTimeDay.equals("全天")?"上午(上班)" : lLeaveInfo
							.get(0).leaveStartTimeDay);
					tv_ApplyEndTimeDay.setText(lLeaveInfo.get(0).leaveEndTimeDay);
					tv_LeaveTime.setText(lLeaveInfo.get(0).leaveTime);
					tv_LeaveType.setText(lLeaveInfo.get(0).leaveType);
					String State =  lLeaveInfo.get(0).leaveState.toString();
					String groupid = lLeaveInfo.get(0).approvalIDGroup;
					// An empty approver group shows "无"; otherwise '|' characters are removed
					// before the ids go to getUserName.
					tv_ApprovalNameGroup.setText(groupid.equals("")?"无":getUserName(groupid.replace("|", "")));
					et_refuseReason.setText(lLeaveInfo.get(0).leaveRefuseReason.equals("")?"无":lLeaveInfo.get(0).leaveRefuseReason);
					// An empty end time marks a single-day leave: the start date is repeated as
					// the end date. A length of 0.5 with a morning or afternoon start gives the
					// matching end-of-work label, and any other start gives "无". Any other length
					// gives the afternoon end-of-work label.
					if(lLeaveInfo.get(0).leaveEndTime.equals("")){
						tv_ApplyEndTime.setText(lLeaveInfo.get(0).leaveStartTime
								+ " "
								+ lLeaveInfo.get(0).leaveStartTimeWeekDay);
						if(lLeaveInfo.get(0).leaveTime.equals("0.5")){
							tv_ApplyEndTimeDay.setText(lLeaveInfo.get(0).leaveStartTimeDay.equals("上午(上班)")?"上午(下班)":lLeaveInfo.get(0).leaveStartTimeDay.equals("下午(上班)")?"下午(下班)":"无");
						}else{
							tv_ApplyEndTimeDay.setText("下午(下班)");
						}
					}
					// Keeps the first 16 characters, which for a yyyy-MM-dd HH:mm:ss value is the
					// date plus hours and minutes.
					tv_submitTime.setText(lLeaveInfo.get(0).applySubmitTime.substring(0, 16));
					// Compares the applicant with the logged-in user's real name to pick a
					// first-person or third-person message.
					tv_ApplyMessage
							.setText(lLeaveInfo
									.get(0).applyUserName
									.equals(CurrentUser.getUserRealName()) ? "你提交了申请。"
									: (lLeaveInfo.get(0).applyUserName + "提交了申请。"));

					// The audit rows are built only after the header fields are set, and the
					// spinner is dismissed last.
					initAuditList();
					pdg.dismiss();
					break;
				// Case 2 is the failure path: it hides the spinner and shows a toast, leaving the
				// views as the layout defines them.
				case 2:
					pdg.dismiss();
					Toast.makeText(UserLeaveInfo.this, "获取数据失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Parses strTime from its start with the chosen pattern and formats it back, which trims extra
	 * text: a yyyy-MM-dd HH:mm:ss value with style 1 keeps only up to the minutes because parsing
	 * stops before ":ss".
	 */
	public String formatDateText(String strTime, int TimeStyle) {
		String sFormat = "";
		switch (TimeStyle) {
		case 0:// yyyy-MM-dd
			sFormat = "yyyy-MM-dd";
			break;
		case 1:// yyyy-MM-dd HH:mm
			sFormat = "yyyy-MM-dd HH:mm";
			break;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(sFormat);
		ParsePosition pos = new ParsePosition(0);
		return formatter.format(formatter.parse(strTime, pos));

	}

	/**
	 * Toggles the ll_process container between GONE and VISIBLE and swaps the arrow icon; it has
	 * the public void (View) signature that Android uses for layout onClick handlers.
	 */
	public void showProcessClick(View v) {
		if (rl_ShowProcess.getVisibility() == View.GONE) {
			rl_ShowProcess.setVisibility(View.VISIBLE);
			img_Show.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
		} else {
			rl_ShowProcess.setVisibility(View.GONE);
			img_Show.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
		}
	}

	/**
	 * Appends to ll_process a top divider and then, for each of the first AuditCount audit
	 * entries, a time-and-result row, a divider, an opinion row and another divider, followed by a
	 * banner chosen by the leave state.
	 */
	private void initAuditList() {
		// Divider height in dp, converted to pixels by ToolHelper.dp2px.
		float height = 0.5f;
		TextView tv2 = new TextView(this);
		RelativeLayout.LayoutParams pl2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ToolHelper.dp2px(UserLeaveInfo.this,
						height));
		pl2.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 35),
				ToolHelper.dp2px(UserLeaveInfo.this, 0),
				ToolHelper.dp2px(UserLeaveInfo.this, 0),
				ToolHelper.dp2px(UserLeaveInfo.this, 0));
		tv2.setId(1111);
		tv2.setBackgroundColor(Color.parseColor("#dddddd"));
		// pl2 is reused for every divider below, so all dividers share this height and the 35 dp
		// left margin.
		ll_process.addView(tv2, pl2);
		if (AuditCount > 0) {
			for (int i = 0; i < AuditCount; i++) {
				RelativeLayout rl = new RelativeLayout(this);
				rl.setBackgroundColor(getResources().getColor(
						R.color.a_oa_bag));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Relies on AuditList holding at least AuditCount entries.
				AuditListItem item = AuditList.get(i);
				ImageView img1 = new ImageView(this);
				img1.setId(i);
				RelativeLayout.LayoutParams pl1 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						ToolHelper.dp2px(UserLeaveInfo.this, 30));
				pl1.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 0));
				img1.setLayoutParams(pl1);
				img1.setImageDrawable(getResources().getDrawable(
						R.drawable.time));
				rl.addView(img1);

				TextView tv = new TextView(this);
				RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pl.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 30),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0));
				// View ids are derived from i, and none is referenced by a layout rule in this
				// method. For i = 2 they are 20 for the time, 200 for the result, 2000 for the
				// first divider, 22 and 202 for the opinion icons, 220 and 2002 for the opinion
				// texts and 2020 for the last divider.
				tv.setId(i * 10);
				// Style 1 shows the approval time to the minute.
				tv.setText(formatDateText(item.ApprovalTime, 1));
				tv.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 5));
				tv.setTextColor(Color.parseColor("#999999"));
				rl.addView(tv, pl);

				TextView tv_Audit = new TextView(this);
				RelativeLayout.LayoutParams Auditpl = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				Auditpl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// IsPass 0 means approved, shown in the punctual colour; any other value is shown
				// as rejected, in the early-leave colour.
				tv_Audit.setText(item.ApprovalName
						+ (item.IsPass == 0 ? "审批通过" : "驳回")
						+ "了该申请。");
				tv_Audit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tv_Audit.setId(i * 100);
				tv_Audit.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 5));
				if (item.IsPass == 0) {
					tv_Audit.setTextColor(getResources().getColor(
							R.color.a_oa_round_color_punctual));
				} else {
					tv_Audit.setTextColor(getResources().getColor(
							R.color.a_oa_round_color_leaveearly));
				}
				rl.addView(tv_Audit, Auditpl);

				ll_process.addView(rl, params);

				TextView tv3 = new TextView(this);
				pl2.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 35),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0));
				tv3.setId(i * 1000);
				tv3.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(tv3, pl2);

				RelativeLayout rl_Anspinion = new RelativeLayout(this);
				rl_Anspinion.setBackgroundColor(getResources().getColor(
						R.color.a_oa_bag));
				RelativeLayout.LayoutParams params_Anspinion = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params_Anspinion.addRule(RelativeLayout.CENTER_VERTICAL);

				ImageView img_Anspinion = new ImageView(this);
				img_Anspinion.setId(tv.getId() + i);
				// Reuses pl1, the time icon's parameters, for the opinion row icon.
				img_Anspinion.setLayoutParams(pl1);
				img_Anspinion.setImageDrawable(getResources().getDrawable(
						R.drawable.time));
				rl_Anspinion.addView(img_Anspinion);

				ImageView img_User = new ImageView(this);
				img_User.setId(tv_Audit.getId() + i);
				RelativeLayout.LayoutParams pl_user = new RelativeLayout.LayoutParams(
						ToolHelper.dp2px(UserLeaveInfo.this, 20),
						ToolHelper.dp2px(UserLeaveInfo.this, 20));
				pl_user.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 35),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 5),
						ToolHelper.dp2px(UserLeaveInfo.this, 0));
				pl_user.addRule(RelativeLayout.CENTER_VERTICAL);
				img_User.setLayoutParams(pl_user);
				img_User.setImageDrawable(getResources().getDrawable(
						R.drawable.user));
				rl_Anspinion.addView(img_User);

				TextView tv_Anspinion = new TextView(this);
				RelativeLayout.LayoutParams params_AnspinionText = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params_AnspinionText.setMargins(
						ToolHelper.dp2px(UserLeaveInfo.this, 58),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0));
				params_AnspinionText.addRule(RelativeLayout.CENTER_VERTICAL);
				tv_Anspinion.setId(tv_Audit.getId() + tv.getId());
				tv_Anspinion.setText("意见：");
				tv_Anspinion.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 2),
						ToolHelper.dp2px(UserLeaveInfo.this, 2),
						ToolHelper.dp2px(UserLeaveInfo.this, 2),
						ToolHelper.dp2px(UserLeaveInfo.this, 2));
				tv_Anspinion.setTextColor(getResources().getColor(
						R.color.a_oa_bag_font));
				rl_Anspinion.addView(tv_Anspinion, params_AnspinionText);

				TextView tv_AnspinionMess = new TextView(this);
				RelativeLayout.LayoutParams params_AnspinionMess = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params_AnspinionMess.setMargins(
						ToolHelper.dp2px(UserLeaveInfo.this, 100),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0),
						ToolHelper.dp2px(UserLeaveInfo.this, 0));
				params_AnspinionMess.addRule(RelativeLayout.CENTER_VERTICAL);
				tv_AnspinionMess.setId(tv3.getId() + i);
				tv_AnspinionMess.setPadding(
						ToolHelper.dp2px(UserLeaveInfo.this, 2),
						ToolHelper.dp2px(UserLeaveInfo.this, 2),
						ToolHelper.dp2px(UserLeaveInfo.this, 2),
						ToolHelper.dp2px(UserLeaveInfo.this, 2));
				tv_AnspinionMess.setText(item.Opinion);
				tv_AnspinionMess.setTextColor(getResources().getColor(
						R.color.a_oa_attendance_title_gr));
				rl_Anspinion.addView(tv_AnspinionMess, params_AnspinionMess);

				ll_process.addView(rl_Anspinion, params_Anspinion);

				TextView tv4 = new TextView(this);
				tv4.setId(tv3.getId() + tv.getId());
				tv4.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(tv4, pl2);
			}
		}
		RelativeLayout.LayoutParams StatePl = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The banner depends only on the leave state string; a state other than the four below
		// adds nothing after the last divider.
		String State = lLeaveInfo.get(0).leaveState;
		RelativeLayout StateText = new RelativeLayout(this);
		StateText.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 2),
				ToolHelper.dp2px(UserLeaveInfo.this, 2),
				ToolHelper.dp2px(UserLeaveInfo.this, 2),
				ToolHelper.dp2px(UserLeaveInfo.this, 2));
		TextView tv_StateText = new TextView(this);
		tv_StateText.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 5),
				ToolHelper.dp2px(UserLeaveInfo.this, 5),
				ToolHelper.dp2px(UserLeaveInfo.this, 5),
				ToolHelper.dp2px(UserLeaveInfo.this, 5));
		tv_StateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(
						UserLeaveInfo.this, 30));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		tv_StateText.setId(1100);
		if (State.equals("审批中")) {
			// The ternary covers only the name part: with no pending approvers the banner reads
			// just "无", and otherwise the names are followed by the not-yet-approved suffix.
			tv_StateText.setText((NoAudit.equals("")? "无":getUserName(NoAudit.replace("|", "")) + "还未进行审批。"));
			tv_StateText.setTextColor(Color.parseColor("#ffffff"));
			tv_StateText.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			StateText.addView(tv_StateText, params);
			ll_process.addView(StateText, StatePl);
		} else if (State.equals("审批通过")) {
			tv_StateText.setText("该申请已通过审批。");
			tv_StateText.setTextColor(Color.parseColor("#ffffff"));
			tv_StateText.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
			StateText.addView(tv_StateText, params);
			ll_process.addView(StateText, StatePl);
		} else if (State.equals("审批不通过")) {
			tv_StateText.setText("该申请已被驳回。");
			tv_StateText.setTextColor(getResources().getColor(
					R.color.a_oa_round_color_leaveearly));
			tv_StateText.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			StateText.addView(tv_StateText, params);
			ll_process.addView(StateText, StatePl);
		} else if (State.equals("已完结")) {
			tv_StateText.setText("该请假申请已完结。");
			tv_StateText.setTextColor(Color.parseColor("#ffffff"));
			tv_StateText.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
			StateText.addView(tv_StateText, params);
			ll_process.addView(StateText, StatePl);
		}
	}

}
