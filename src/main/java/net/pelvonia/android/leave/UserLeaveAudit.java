/*
 * Shows one leave application to an approver, loads its approval history from the server, and
 * submits the approver's approve or refuse decision. The selected application arrives as a
 * Serializable intent extra and fills the static fields first. A worker thread then fetches the
 * audit record and the pending-approver ids into shared fields, and hands off to submitHandler on
 * the UI thread, which builds the history rows and decides whether the decision controls are
 * shown. Submitting confirms in a dialog, posts the decision on a worker thread, and on success
 * notifies the applicant and the other approvers before finishing with RESULT_OK.
 */
package net.pelvonia.android.leave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.LeaveApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLeaveAudit extends Activity
{
	private TextView tv_ApplyName;
	private TextView tv_ApplyGroup;
	private TextView tv_ApplyReasons;
	private TextView tv_LeaveType;
	private TextView tv_ApplyStartTime;
	private TextView tv_ApplyEndTime;
	private TextView tv_ApplyStartTimeDay;
	private TextView tv_ApplyEndTimeDay;
	private TextView tv_LeaveTime;
	private TextView tv_Submit;
	private EditText et_LeaveRefuse;
	private TextView tv_ApprovalNameGroup;
	private TextView tv_boottomApprovalNameGroup;
	private RelativeLayout rl_ApprovalNameGroup;
	private RelativeLayout rl_leavechoose;
	private LinearLayout ll_process;
	private LinearLayout rl_ShowProcess;
	private ConnectivityManager sockMan;
	private TextView tv_submitTime;
	private TextView tv_ApplyMessage;
	private ImageView img_Show;
	private RelativeLayout rl_choose, rl_Reason, rl_Leavereason;
	private ArrayList<AuditListItem> AuditList;
	/**
	 * Starts true, which matches the approve option; the radio listener switches it, and it
	 * decides both whether a reason is mandatory and what is sent and broadcast.
	 */
	private boolean isPass = true;
	private LeaveApplicationItem currentApplyItem;
	private ProgressDialog mainPd;
	private InputMethodManager imm;
	private DecimalFormat df = new DecimalFormat(".0");
	/**
	 * Filled from the submit response. 0 means this approver's decision was applied; any other
	 * value means another approver had already decided. It is read by both the result text and the
	 * broadcast step.
	 */
	private int AuditProcessState = 0;
	/**
	 * Number of finished audits reported by the server; initAuditList loops this many times over
	 * AuditList, so it must not exceed the entries parsed into the list.
	 */
	private int AuditCount = 0;
	private int IsAuditPass = 1;
	private int NeedAuditCount = 0;
	/**
	 * Pipe-wrapped ids of approvers who have not yet decided, for example "|12|,|34|". The current
	 * user may decide only when "|id|" appears in it.
	 */
	private String NoAudit = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_audit);
		// Kept so a refusal without a reason can pop the soft keyboard onto the reason box.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Used by submitToServer to refuse the submit before any request when no usable network is
		// active.
		this.sockMan = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The keyboard stays hidden on entry, and the window resizes rather than pans when it does
		// open, so the submit button is not covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在提交，请稍候...");
		// Not cancelable, so the user cannot dismiss it while a request is running; only handler
		// messages 1, 2 and 3 dismiss it.
		mainPd.setCancelable(false);

		// The launching Intent must carry extras with a LeaveApplicationItem under "selectedItem";
		// without them this line fails and the screen cannot open.
		this.currentApplyItem = (LeaveApplicationItem) this.getIntent().getExtras().getSerializable("selectedItem");

		ImageButton back = (ImageButton) this.findViewById(R.id.btn_back);
		back.setOnTouchListener(ToolHelper.TouchDark);
		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving through the back button reports RESULT_CANCELED, so the caller can tell
				// it from a completed audit, which reports RESULT_OK.
				UserLeaveAudit.this.setResult(RESULT_CANCELED);
				UserLeaveAudit.this.finish();
			}
		});
		AuditList = new ArrayList<AuditListItem>();
		tv_Submit = (TextView) this.findViewById(R.id.tv_Submit);
		tv_ApplyName = (TextView) this.findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) this.findViewById(R.id.tv_ApplyGroup);
		tv_ApplyReasons = (TextView) this.findViewById(R.id.tv_ApplyReasons);
		tv_LeaveType = (TextView) this.findViewById(R.id.tv_LeaveType);
		tv_ApplyStartTime = (TextView) this.findViewById(R.id.tv_ApplyStartTime);
		tv_ApplyEndTime = (TextView) this.findViewById(R.id.tv_ApplyEndTime);
		tv_ApplyStartTimeDay = (TextView) this.findViewById(R.id.tv_ApplyStartTimeDay);
		tv_ApplyEndTimeDay = (TextView) this.findViewById(R.id.tv_ApplyEndTimeDay);
		tv_LeaveTime = (TextView) this.findViewById(R.id.tv_LeaveTime);
		et_LeaveRefuse = (EditText) this.findViewById(R.id.et_leaveRefuse);
		tv_ApprovalNameGroup = (TextView) this.findViewById(R.id.tv_ApprovalNameGroup);
		tv_boottomApprovalNameGroup = (TextView) this.findViewById(R.id.tv_boottomApprovalNameGroup);
		rl_ApprovalNameGroup = (RelativeLayout) this.findViewById(R.id.rl_ApprovalNameGroup);
		ll_process = (LinearLayout) this.findViewById(R.id.ll_process);
		tv_submitTime = (TextView) this.findViewById(R.id.tv_submitTime);
		tv_ApplyMessage = (TextView) this.findViewById(R.id.tv_ApplyMessage);
		// Same view as ll_process, found again under a second field; showProcessClick toggles this
		// reference while initAuditList adds rows through the other.
		rl_ShowProcess = (LinearLayout) this.findViewById(R.id.ll_process);
		img_Show = (ImageView) this.findViewById(R.id.img_Show);
		rl_choose = (RelativeLayout) this.findViewById(R.id.rl_choose);
		rl_Reason = (RelativeLayout) this.findViewById(R.id.rl_Reason);

		// The cursor stays hidden until the user touches the box, and the touch listener returns
		// false so the EditText still handles the touch itself.
		et_LeaveRefuse.setCursorVisible(false);
		et_LeaveRefuse.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				UserLeaveAudit.this.et_LeaveRefuse.setCursorVisible(true);
				return false;
			}
		});

		RadioGroup rg = (RadioGroup) findViewById(R.id.leaveradioGroup);
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				RadioButton rb = (RadioButton) UserLeaveAudit.this.findViewById(checkedId);
				CharSequence ss = rb.getText();
				// Only the button whose text is the approve label counts as approval; any other
				// checked button is treated as a refusal. Approval pre-fills the reason with the
				// same label, and refusal clears it so the empty check in SubmitAppAuditClick
				// forces a typed reason.
				if (ss.equals("审批通过"))
				{
					isPass = true;
					et_LeaveRefuse.setHint("可输入通过理由");
					et_LeaveRefuse.setText("审批通过");
				}
				else
				{
					isPass = false;
					et_LeaveRefuse.setHint("请输入拒绝理由");
					et_LeaveRefuse.setText("");
				}
			}
		});
		// 初始化处理人数据
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				initMyAuditList();
			}
		});

		// 初始化数据
		initData();
	}

	/**
	 * Copies the application into the header views. A start half marked as full day is shown as
	 * the morning start. When no end date is stored, the leave is treated as a single day and the
	 * end is shown as the start date.
	 */
	private void initData()
	{
		tv_ApplyName.setText(currentApplyItem.applyUserName);
		tv_ApplyGroup.setText(currentApplyItem.applyGroupName);
		tv_ApplyReasons.setText(currentApplyItem.leaveReasons);
		tv_ApplyStartTime.setText(currentApplyItem.leaveStartTime + " " + currentApplyItem.leaveStartTimeWeekDay);
		tv_ApplyEndTime.setText(currentApplyItem.leaveEndTime + " " + currentApplyItem.leaveEndTimeWeekDay);
		tv_ApplyStartTimeDay.setText(currentApplyItem.leaveStartTimeDay.equals("全天") ? "上午(上班)" : currentApplyItem.leaveStartTimeDay);
		tv_ApplyEndTimeDay.setText(currentApplyItem.leaveEndTimeDay);
		tv_LeaveType.setText(currentApplyItem.leaveType);
		tv_LeaveTime.setText(currentApplyItem.leaveTime);
		if (currentApplyItem.leaveEndTime.equals(""))
		{
			tv_ApplyEndTime.setText(currentApplyItem.leaveStartTime + " " + currentApplyItem.leaveStartTimeWeekDay);
			// For a half day the end half mirrors the start half: a morning start ends at morning
			// close, an afternoon start ends at afternoon close, and any other start value shows
			// the fallback text. Any other duration is shown as ending at afternoon close.
			if (currentApplyItem.leaveTime.equals("0.5"))
				tv_ApplyEndTimeDay.setText(currentApplyItem.leaveStartTimeDay.equals("上午(上班)") ? "上午(下班)" : currentApplyItem.leaveStartTimeDay.equals("下午(上班)") ? "下午(下班)" : "无");
			else
				tv_ApplyEndTimeDay.setText("下午(下班)");
		}
		String ApprovalGroup = currentApplyItem.approvalIDGroup;
		// The approver names row appears only when the group holds more than one id. For example
		// "|12|,|34|" becomes "12,34" for the database lookup, and the names come back joined by
		// the enumeration comma.
		if (ApprovalGroup.contains(","))
		{
			rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
			tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
			tv_ApprovalNameGroup.setText(ApprovalGroup.equals("") ? "无" : getUserName(ApprovalGroup.replace("|", "")));
		}
	}
	// 提交按钮点击
	public void SubmitAppAuditClick(View v)
	{
		// Only a refusal needs a reason; an approval may go out with the pre-filled or an empty
		// text.
		if (!isPass)
		{
			if (et_LeaveRefuse.getText().toString().trim().equals(""))
			{
				Toast.makeText(this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
				et_LeaveRefuse.requestFocus();
				et_LeaveRefuse.setCursorVisible(true);
				// Opens the keyboard on the focused reason box so the user can type the missing
				// reason at once.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				return;
			}
		}
		Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.question);
		ad.setTitle("询问");
		// The question names the action from isPass as it is now. The request body reads isPass
		// again when the worker runs, just after the user confirms.
		ad.setMessage("是否确定" + (isPass ? "同意" : "拒绝") + " " + this.currentApplyItem.applyUserName + " 提交的请假申请？");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MainActivity.cachedThreadPool.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// Message 0 shows the progress dialog on the UI thread. It must be sent
						// from here because the dialog cannot be shown from this worker thread.
						submitHandler.sendEmptyMessage(0);
						try
						{
							JSONObject json = new JSONObject();
							json.put("Id", UserLeaveAudit.this.currentApplyItem.id);
							json.put("applyUserId", UserLeaveAudit.this.currentApplyItem.applyUserId);
							json.put("approvalId", CurrentUser.getUserId());
							json.put("isPass", isPass);
							json.put("reason", UserLeaveAudit.this.et_LeaveRefuse.getText().toString().trim());
							// The JSON carries the application id, applicant id, approver id,
							// decision and trimmed reason. Every outcome, success or failure, is
							// reported back to the UI through submitHandler.
							submitToServer(json.toString());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							Message msg = submitHandler.obtainMessage();
							Bundle b = new Bundle();
							msg.what = 1;
							b.putString("LeaveInfo", ex.getMessage());
							msg.setData(b);
							msg.sendToTarget();
						}
					}
				});
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			}
		});
		ad.show();
	}
	// 提交到服务器
	private void submitToServer(String dataStr)
	{
		Message msg = submitHandler.obtainMessage();
		Bundle b = new Bundle();

		NetworkInfo info = this.sockMan.getActiveNetworkInfo();
		// No active network at all gives a null NetworkInfo, which is reported at once as
		// unavailable.
		if (info == null)
		{
			msg.what = 1;
			b.putString("LeaveInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}
		String typeName = info.getTypeName();
		// Only a connected network whose type name is wifi, mobile or cellular, in any case,
		// counts as usable; anything else is refused before the request.
		if (!info.isConnected() || !(typeName.toLowerCase().equals("wifi") || typeName.toLowerCase().equals("mobile") || typeName.toLowerCase().equals("cellular")))
		{
			msg.what = 1;
			b.putString("LeaveInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}

		Boolean auditResult = false;
		try
		{
			// The request is addressed with the server root plus a handler path from resources,
			// and identified by the client access key and the current user id in the query string.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + this.getResources().getString(R.string.server_leave_apply_audit_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());

			HttpURLConnection conn = null;

			if (ConfigHelper.getUseHttps(this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			// The two resource values are in seconds; multiplying by 1000 gives the milliseconds
			// the connection expects. For example a resource value of 30 becomes 30000.
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The fixed boundary must match the one written into the body below, or the server
			// cannot split the form parts.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

			// The body is a single form part named applicationParam whose content is the JSON
			// text. The closing boundary follows in end_data, and both are encoded as UTF-8.
			byte[] param = ("--" + "+++++" + "\r\n" + "Content-Disposition: form-data; name=\"applicationParam\"" + ";" + "\r\n" + "\r\n" + dataStr).getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + "+++++" + "--" + "\r\n").getBytes("UTF-8");

			conn.connect();

			OutputStream output = null;
			try
			{
				output = conn.getOutputStream();
				output.write(param);
				output.write(end_data);
				output.flush();
			}
			finally
			{
				DownloadHelper.safeClose(output);
			}

			InputStream input = null;
			// Reading the status code first completes the request. For error codes getInputStream
			// below throws, which lands in the catch and is reported as failure.
			int responseCode = conn.getResponseCode();

			Log.d("UserLeaveAudit", "response code: " + responseCode);

			Map<String, List<String>> headers = conn.getHeaderFields();

			Log.d("UserLeaveAudit", "response headers: " + headers);

			String data = null;

			try
			{
				input = conn.getInputStream();

				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes and grows as needed. A declared length of 5000 sizes it to 5000 at
				// once.
				final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

				final byte[] buff = new byte[1024];

				int len = 0;

				// read returns -1 at end of stream, which ends the loop; every chunk read is
				// copied in full.
				while ((len = input.read(buff)) > 0)
				{
					bos.write(buff, 0, len);
				}

				data = new String(bos.toString("UTF-8"));
			}
			finally
			{
				DownloadHelper.safeClose(input);
			}

			Log.d("UserLeaveAudit", "got response from server");
			// Logs at most the first 256 characters of the body to keep the log short.
			Log.d("UserLeaveAudit", data.substring(0, Math.min(256, data.length())));

			JSONObject json = new JSONObject(data);

			Boolean result = false;

			// Success needs both HTTP 200 and a true Result field. A missing field throws
			// JSONException, which is treated as failure.
			result = responseCode == 200 && json.getBoolean("Result");
			if (result)
			{
				AuditProcessState = json.getInt("AuditProcessState");
				auditResult = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// A network, parse or server failure gives one generic message here. A success with a
		// nonzero AuditProcessState still counts as success, but tells the user another approver
		// already decided.
		if (!auditResult)
		{
			msg.what = 1;
			b.putString("LeaveInfo", "审批失败，请重试");
		}
		else
		{
			msg.what = 2;
			if (AuditProcessState == 0)
			{
				b.putString("LeaveInfo", "审批成功");
			}
			else
			{
				b.putString("LeaveInfo", "该信息已被其他审核人审批");
			}
		}
		msg.setData(b);
		msg.sendToTarget();
	}
	/**
	 * With no Looper argument the Handler binds to the thread that creates it. Activities are
	 * created on the main thread, so every case here runs on the UI thread. Messages: 0 shows
	 * progress, 1 reports an error, 2 completes a submit, 3 renders the fetched audit record.
	 */
	private Handler submitHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case 0:
						mainPd.show();
						break;
					case 3:
						tv_submitTime.setText(formatDateText(currentApplyItem.applySubmiDate));
						tv_ApplyMessage.setText(currentApplyItem.applyUserName + "提交了申请。");
						// The decision controls show only when the current user's pipe-wrapped id
						// is still in NoAudit. For example with NoAudit "|12|,|34|", user 34 sees
						// them and user 56 does not.
						if (!NoAudit.contains("|" + CurrentUser.getUserId() + "|"))
						{
							tv_Submit.setVisibility(View.GONE);
							rl_choose.setVisibility(View.GONE);
							rl_Reason.setVisibility(View.GONE);
						}
						else
						{
							tv_Submit.setVisibility(View.VISIBLE);
							rl_choose.setVisibility(View.VISIBLE);
							rl_Reason.setVisibility(View.VISIBLE);
						}
						// Must come after initMyAuditList has filled AuditList, AuditCount and
						// NoAudit. Message 3 is sent only from there and only after parsing
						// succeeds.
						initAuditList();
						mainPd.dismiss();
						break;
					case 2:
						mainPd.dismiss();
						Toast.makeText(UserLeaveAudit.this, msg.getData().getString("LeaveInfo"), Toast.LENGTH_LONG).show();
						// The applicant and the other approvers are notified only when this
						// approver's decision was the one applied. Either way the screen closes
						// with RESULT_OK.
						if (AuditProcessState == 0)
						{
							String PassOrRefuseStr = isPass ? "通过了" : "拒绝了";
							String ToApplyUserMessage = CurrentUser.getUserRealName() + " " + PassOrRefuseStr + "您的请假申请。";
							// The command string is "#"-separated: task name, application id,
							// approver id, and a readable message for the applicant.
							OfflineMsgHelper.sendCmdBroadCast(UserLeaveAudit.this, String.valueOf(currentApplyItem.applyUserId), "ReceiveLeaveAuditResultTask#" + currentApplyItem.id + "#" + CurrentUser.getUserId() + "#" + ToApplyUserMessage);
							// 发送消息给其他审批人
							String between = "|" + CurrentUser.getUserId() + "|";
							// Other approvers are notified only when the group is not just this
							// approver. For example "|1|,|2|,|3|" with user 2 becomes "|1|,,|3|",
							// then "|1|,|3|", then "1,3" as the target list.
							if (!currentApplyItem.approvalIDGroup.equals(between))
							{
								String ApprovalIDGroup = currentApplyItem.approvalIDGroup.replace(between, "").replace(",,", ",").replace("|", "");
								String ToApprovalMessage = CurrentUser.getUserRealName() + " " + PassOrRefuseStr + currentApplyItem.applyUserName + "的请假申请。";
								OfflineMsgHelper.sendCmdBroadCast(UserLeaveAudit.this, ApprovalIDGroup, "ReceiveLeaveAuditShareResultTask#" + currentApplyItem.id + "#" + CurrentUser.getUserId() + "#" + ToApprovalMessage);
							}
						}
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
						break;
					case 1:
						mainPd.dismiss();
						Toast.makeText(UserLeaveAudit.this, msg.getData().getString("LeaveInfo"), Toast.LENGTH_LONG).show();
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Blocking fetch of the application's audit record, run from onCreate on a worker thread. It
	 * fills the audit fields and AuditList, then asks the handler to show progress and render. On
	 * any failure it sends only an error toast, leaving the history empty.
	 */
	private void initMyAuditList()
	{
		Boolean auditResult = false;
		try
		{
			// 申请记录获取
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + this.getResources().getString(R.string.server_leave_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&id=" + currentApplyItem.id);

			HttpURLConnection conn = null;

			if (ConfigHelper.getUseHttps(this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

			// The server is asked for the record through one form part named getLeaveInfo with a
			// fixed value. The application itself is chosen by the id in the query string.
			byte[] param = ("--" + "+++++" + "\r\n" + "Content-Disposition: form-data; name=\"" + "getLeaveInfo" + "\";" + "\r\n" + "\r\n" + "IWantToGetLeaveInfo").getBytes("UTF-8");
			byte[] end_data = ("\r\n--" + "+++++" + "--" + "\r\n").getBytes("UTF-8");

			conn.connect();

			OutputStream output = null;

			try
			{
				output = conn.getOutputStream();
				output.write(param);
				output.write(end_data);
				output.flush();
			}
			finally
			{
				DownloadHelper.safeClose(output);
			}

			InputStream input = null;
			int responseCode = conn.getResponseCode();

			Log.d("UserLeaveAudit", "response code: " + responseCode);

			Map<String, List<String>> headers = conn.getHeaderFields();

			Log.d("UserLeaveAudit", "response headers: " + headers);

			String data = null;

			try
			{
				input = conn.getInputStream();

				final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

				final byte[] buff = new byte[1024];

				int len = 0;

				while ((len = input.read(buff)) > 0)
				{
					bos.write(buff, 0, len);
				}

				data = new String(bos.toString("UTF-8"));
			}
			finally
			{
				DownloadHelper.safeClose(input);
			}

			Log.d("UserLeaveAudit", "got response from server");
			Log.d("UserLeaveAudit", data.substring(0, Math.min(256, data.length())));

			JSONObject json = new JSONObject(data);

			Boolean result = false;

			// The same success rule as the submit: HTTP 200 and a true Result. Any field missing
			// below throws, and the whole fetch counts as failed.
			result = responseCode == 200 && json.getBoolean("Result");
			if (result)
			{
				IsAuditPass = json.getInt("IsAuditPass");
				AuditCount = json.getInt("AuditCount");
				NeedAuditCount = json.getInt("NeedAuditCount");
				NoAudit = json.getString("NoAudit");
				if (AuditCount > 0)
				{
					// AuditList is sent as a JSON array encoded inside a string field, so it is
					// parsed a second time. It is read only when AuditCount is positive, and each
					// entry is appended to the list.
					JSONArray jAuditList = new JSONArray(json.getString("AuditList"));
					for (int ii = 0; ii < jAuditList.length(); ii++)
					{
						JSONObject jAudit = jAuditList.getJSONObject(ii);
						AuditListItem item = new AuditListItem();
						item.ApprovalID = jAudit.getInt("APPROVALID");
						item.ApprovalName = jAudit.getString("APPROVALNAME");
						item.ApprovalTime = jAudit.getString("APPROVALTIME");
						item.IsPass = jAudit.getInt("ISPASS");
						item.Opinion = jAudit.getString("OPINION");
						AuditList.add(item);
					}
				}
				auditResult = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (!auditResult)
		{
			Message msg = submitHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = 1;
			b.putString("LeaveInfo", "获取审批信息失败，请重试");
			msg.setData(b);
			msg.sendToTarget();
		}
		else
		{
			// Message 0 shows progress just before message 3 renders the rows, and the render case
			// dismisses it again. Both messages are queued in this order.
			submitHandler.sendEmptyMessage(0);
			Message msg = submitHandler.obtainMessage();
			msg.what = 3;
			msg.sendToTarget();
		}
	}

	/**
	 * Looks up the real names for a comma-separated id list and joins them with the enumeration
	 * comma, dropping the trailing one. For example two matches give "A、B"; no matches give an
	 * empty string.
	 */
	private String getUserName(String ids)
	{
		List<ColleagueInfo> userList = DBManager.getInstance(this).queryColleagueByUserIds(ids);
		String strUserList = "";
		for (ColleagueInfo user : userList)
		{
			strUserList += user.realName + "、";
		}
		return strUserList.length() > 0 ? strUserList.substring(0, strUserList.length() - 1) : strUserList;
	}

	/**
	 * Round-trips a time string through the "yyyy-MM-dd HH:mm" pattern so only the date, hour and
	 * minute remain. Text after the minutes, such as seconds, is ignored by the positional parse.
	 * Input that does not parse gives a null Date, and the format call then throws.
	 */
	@SuppressWarnings("deprecation")
	public String formatDateText(String strTime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date dateTime = formatter.parse(strTime, new ParsePosition(0));
		return formatter.format(dateTime);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings({ "deprecation", "unused" })
	private void initAuditList()
	{
		float lengthdp = 0.5f;
		// 分割线
		TextView tv = new TextView(UserLeaveAudit.this);
		LayoutParams layroot = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, lengthdp));
		layroot.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
		tv.setId(1111);
		tv.setBackgroundColor(Color.parseColor("#dddddd"));
		ll_process.addView(tv, layroot);
		if (AuditCount > 0)
		{
			for (int i = 0; i < AuditCount; i++)
			{
				RelativeLayout.LayoutParams root = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout rlayout = new RelativeLayout(this);
				rlayout.setBackgroundColor(UserLeaveAudit.this.getResources().getColor(R.color.a_oa_bag));
				final AuditListItem item = AuditList.get(i);
				// 时间图标
				ImageView imgtime = new ImageView(UserLeaveAudit.this);
				imgtime.setId(i);
				RelativeLayout.LayoutParams layit1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
				layit1.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
				imgtime.setLayoutParams(layit1);
				imgtime.setImageDrawable(UserLeaveAudit.this.getResources().getDrawable(R.drawable.time));
				rlayout.addView(imgtime);
				// 时间
				TextView tvTime = new TextView(UserLeaveAudit.this);
				LayoutParams layit2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layit2.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				tvTime.setId(i * 10);
				tvTime.setText(formatDateText(item.ApprovalTime));
				tvTime.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				tvTime.setTextColor(Color.parseColor("#999999"));
				rlayout.addView(tvTime, layit2);
				// 状态
				TextView tvState2 = new TextView(UserLeaveAudit.this);
				LayoutParams layit3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layit3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The server's ISPASS uses 0 for approved and any other value for rejected. That
				// choice drives both the text and the colour.
				String state = item.IsPass == 0 ? "审批通过" : "驳回";
				tvState2.setText(item.ApprovalName + state + "了该申请。");
				tvState2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tvState2.setId(i * 100);
				tvState2.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
				if (item.IsPass == 0)
					tvState2.setTextColor(UserLeaveAudit.this.getResources().getColor(R.color.a_oa_round_color_punctual));
				else
					tvState2.setTextColor(UserLeaveAudit.this.getResources().getColor(R.color.a_oa_round_color_leaveearly));
				rlayout.addView(tvState2, layit3);

				ll_process.addView(rlayout, root);
				// 分割线
				TextView tv1 = new TextView(UserLeaveAudit.this);
				lengthdp = 0.5f;
				layroot = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, lengthdp));
				layroot.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				tv1.setId(i * 1000);
				tv1.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(tv1, layroot);
				// 意见
				RelativeLayout rlayout1 = new RelativeLayout(UserLeaveAudit.this);
				rlayout1.setBackgroundColor(UserLeaveAudit.this.getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams root2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				root2.addRule(RelativeLayout.CENTER_VERTICAL);
				// 时间图标
				ImageView imgtime2 = new ImageView(UserLeaveAudit.this);
				imgtime2.setId(i * 10 + i);
				// This icon shares the layout params object of the first row's icon, so it gets
				// the same 30 dp height and right margin.
				imgtime2.setLayoutParams(layit1);
				imgtime2.setImageDrawable(UserLeaveAudit.this.getResources().getDrawable(R.drawable.time));
				rlayout1.addView(imgtime2);
				// 用户图标
				ImageView imgtime1 = new ImageView(UserLeaveAudit.this);
				imgtime1.setId(i * 100 + i);
				RelativeLayout.LayoutParams layit11 = new RelativeLayout.LayoutParams(ToolHelper.dp2px(this, 20), ToolHelper.dp2px(this, 20));
				layit11.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
				layit11.addRule(RelativeLayout.CENTER_VERTICAL);
				imgtime1.setLayoutParams(layit11);
				imgtime1.setImageDrawable(UserLeaveAudit.this.getResources().getDrawable(R.drawable.user));
				rlayout1.addView(imgtime1);
				// 意见标题
				TextView tvState3 = new TextView(UserLeaveAudit.this);
				LayoutParams layit4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layit4.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				layit4.addRule(RelativeLayout.CENTER_VERTICAL);
				tvState3.setId(i * 100 + i * 10);
				tvState3.setText("意见：");
				tvState3.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				tvState3.setTextColor(UserLeaveAudit.this.getResources().getColor(R.color.a_oa_bag_font));
				rlayout1.addView(tvState3, layit4);
				// 意见内容
				TextView tvState4 = new TextView(UserLeaveAudit.this);
				LayoutParams layit5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layit5.setMargins(ToolHelper.dp2px(this, 100), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
				layit5.addRule(RelativeLayout.CENTER_VERTICAL);
				tvState4.setId(i * 1000 + i);
				tvState4.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
				tvState4.setText(item.Opinion);
				tvState4.setTextColor(UserLeaveAudit.this.getResources().getColor(R.color.a_oa_attendance_title_gr));
				rlayout1.addView(tvState4, layit5);
				ll_process.addView(rlayout1, root2);
				// 分割线
				TextView tv2 = new TextView(UserLeaveAudit.this);
				tv2.setId(i * 1000 + i * 10);
				tv2.setBackgroundColor(Color.parseColor("#dddddd"));
				// This last divider reuses the 0.5 dp, 35 dp-indented params built for the divider
				// above.
				ll_process.addView(tv2, layroot);
			}
		}
		// 尚未审批的审批人
		RelativeLayout.LayoutParams root55 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout rlayout55 = new RelativeLayout(UserLeaveAudit.this);
		rlayout55.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
		TextView tvStateApplyed = new TextView(UserLeaveAudit.this);
		LayoutParams laystateapply = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
		laystateapply.addRule(RelativeLayout.CENTER_IN_PARENT);
		tvStateApplyed.setId(1100);
		// Uses the same NoAudit list that gates the decision controls. An empty list shows the
		// fallback text alone. Otherwise the ids lose their pipes before the name lookup, and the
		// pending-approval sentence follows the names.
		tvStateApplyed.setText(NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", "")) + "还未进行审批。");
		tvStateApplyed.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
		tvStateApplyed.setTextColor(Color.parseColor("#ffffff"));
		tvStateApplyed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tvStateApplyed.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
		rlayout55.addView(tvStateApplyed, laystateapply);
		ll_process.addView(rlayout55, root55);
	}

	/**
	 * Toggles the history panel between shown and hidden and swaps the arrow icon to match. The
	 * panel's starting visibility comes from the layout.
	 */
	public void showProcessClick(View v)
	{
		if (rl_ShowProcess.getVisibility() == View.GONE)
		{
			rl_ShowProcess.setVisibility(View.VISIBLE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
		}
		else
		{
			rl_ShowProcess.setVisibility(View.GONE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
		}
	}
}
