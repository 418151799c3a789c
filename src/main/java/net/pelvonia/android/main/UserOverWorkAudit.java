/*
 * Shows one pending overtime application to a reviewer, lets them approve it or reject it with a
 * required reason, and posts the decision to the server. Submitting opens a confirmation dialog.
 * Confirming runs the request on MainActivity.cachedThreadPool, which reports back only through
 * messages to submitHandler on the UI thread. Message 0 shows the spinner, 1 dismisses it and
 * shows an error toast, and 2 reports success, broadcasts the outcome to the applicant and
 * finishes. isPass and leftCount are shared between the UI thread and the worker: the radio group
 * writes isPass, and submitToServer writes leftCount before it sends message 2.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverWorkApplicationItem;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

public class UserOverWorkAudit extends Activity {
	private static final String TAG = "UserOverWorkAudit";
	private ProgressDialog mainPd;
	private OverWorkApplicationItem currentApplyItem;
	/**
	 * Starts as approval until the radio group reports another choice; read both when the request
	 * is built and when the success notice is worded.
	 */
	private boolean isPass = true;// 是否同意
	private InputMethodManager imm;
	private ConnectivityManager sockMan;// 网络状态对象
	/**
	 * Set from the server's LeftCount field only on success, before message 2 is sent, so the
	 * handler sees the new value.
	 */
	private int leftCount;
	/**
	 * Created as a field initializer during construction on the UI thread, so handleMessage runs
	 * there and may touch views and dialogs posted from the worker.
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					mainPd.show();
					break;
				case 1:
					mainPd.dismiss();
					Toast.makeText(UserOverWorkAudit.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					Intent intent = new Intent();
					intent.putExtra("leftCount", leftCount);
					setResult(RESULT_OK, intent);

					Toast.makeText(UserOverWorkAudit.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();

					String tmphint = isPass ? "通过了" : "拒绝了";
					// Builds the notice the applicant receives, naming the current reviewer and
					// whether they approved or rejected.
					String sysMsg = CurrentUser.getUserRealName() + tmphint
							+ "您的加班申请。";
					// The command is a '#'-joined string (task name, pairId, reviewer id, notice
					// text) addressed to the applicant's user id.
					OfflineMsgHelper.sendCmdBroadCast(UserOverWorkAudit.this,
							String.valueOf(currentApplyItem.applyUserId),
							"ReceiveOverWorkAuditResultTask#"
									+ currentApplyItem.pairId + "#"
									+ CurrentUser.getUserId() + "#" + sysMsg);

					mainPd.dismiss();

					// setResult replaces any earlier result, so the caller receives this sptype
					// extra in the returned intent.
					Intent intent2 = new Intent();
					intent2.putExtra("sptype", (isPass ? "审批通过" : "审批不通过"));
					setResult(RESULT_OK, intent2);

					finish();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_over_work_audit);
		imm = (InputMethodManager) UserOverWorkAudit.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the keyboard hidden when the screen opens and pans the window instead of resizing
		// it when the keyboard appears.
		this.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
								| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在提交，请稍候...");
		// Not cancelable, so the spinner stays until the handler dismisses it with message 1 or 2.
		mainPd.setCancelable(false);

		// Expects the launching intent to carry a serializable selectedItem; the setText calls
		// below read its fields directly.
		Bundle extras = getIntent().getExtras();
		// 选中的待审批的加班申请对象
		currentApplyItem = (OverWorkApplicationItem) extras
				.getSerializable("selectedItem");
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		final TextView tvApplyUser = (TextView) findViewById(R.id.tv_applyUser);
		final TextView tvSignInPlace = (TextView) findViewById(R.id.tv_signInPlace);
		final TextView tvSignInDate = (TextView) findViewById(R.id.tv_signInDate);
		final TextView tvSignOutPlace = (TextView) findViewById(R.id.tv_signOutPlace);
		final TextView tvSignOutDate = (TextView) findViewById(R.id.tv_signOutDate);
		final TextView tvOverWorkTime = (TextView) findViewById(R.id.tv_overworkTime);
		final TextView tvOverWorkDes = (TextView) findViewById(R.id.tv_overworkDes);
		final EditText txtReason = (EditText) findViewById(R.id.et_reason);
		// 默认没有光标
		txtReason.setCursorVisible(false);
		// Shows the cursor on the first touch; returning false lets the EditText still handle the
		// touch itself.
		txtReason.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtReason.setCursorVisible(true);
				return false;
			}
		});

		final RelativeLayout rlChoose = (RelativeLayout) findViewById(R.id.rl_choose);
		final RelativeLayout rlReason = (RelativeLayout) findViewById(R.id.rl_reason);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The choice is decided by comparing the checked button's label with the
						// approve label; any other label counts as rejection and reveals the
						// reason row.
						CharSequence content = ((RadioButton) UserOverWorkAudit.this
								.findViewById(checkedId)).getText();

						if (content.equals("审批通过")) {
							isPass = true;
							rlChoose.setBackgroundResource(R.drawable.preference_last_item);
							rlReason.setVisibility(View.GONE);
						} else {
							isPass = false;
							rlChoose.setBackgroundResource(R.drawable.preference_item);
							rlReason.setVisibility(View.VISIBLE);
						}
					}
				});
		// 设置界面基本数据
		tvApplyUser.setText(currentApplyItem.applyUserName);
		tvSignInPlace.setText(currentApplyItem.signInPlace);
		tvSignInDate.setText(currentApplyItem.signInDate);
		tvSignOutPlace.setText(currentApplyItem.signOutPlace);
		tvSignOutDate.setText(currentApplyItem.signOutDate);
		tvOverWorkTime.setText(currentApplyItem.overWorkTime);
		tvOverWorkDes.setText(currentApplyItem.applyExplain);

		Button submit = (Button) findViewById(R.id.btnSubmit);
		submit.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a rejection needs a reason; text that is empty after trimming, such as "
				// ", is refused.
				if (!isPass) {
					if (txtReason.getText().toString().trim().equals("")) {
						Toast.makeText(UserOverWorkAudit.this, "请输入拒绝理由",
								Toast.LENGTH_LONG).show();
						txtReason.requestFocus();
						txtReason.setCursorVisible(true);
						// Opens the soft keyboard so the reviewer can type the reason straight
						// away.
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
						return;
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						UserOverWorkAudit.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				String msg = "是否确定"
						+ (isPass ? "同意" : "拒绝")
						+ currentApplyItem.applyUserName
								+ "提交的加班申请？";
				builder.setMessage(msg);

				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The network call runs off the UI thread; the spinner is
								// requested first with message 0.
								MainActivity.cachedThreadPool
										.execute(new Runnable() {

											@Override
											public void run() {
												submitHandler
														.sendEmptyMessage(0);
												try {
													JSONObject tmpParam = new JSONObject();
													tmpParam.put(
															"Id",
															currentApplyItem.id);
													tmpParam.put(
															"pairId",
															currentApplyItem.pairId);
													tmpParam.put("isPass",
															isPass);
													// The reason text is sent for approvals too, holding
													// whatever is in the field.
													tmpParam.put(
															"reason",
															txtReason.getText()
																	.toString());

													submitToServer(tmpParam
															.toString());

												} catch (Exception ex) {
													ex.printStackTrace();
													Message msg = submitHandler
															.obtainMessage();
													Bundle bundle = new Bundle();
													msg.what = 1;
													// 获取异常信息错误
													bundle.putString(
															"signInInfo",
															ex.getMessage());
													msg.setData(bundle);
													msg.sendToTarget();
													return;
												}
											}
										});
							}
						});

				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});

	}

	// 提交数据给服务器
	private void submitToServer(String requestParam) {

		// Runs on the worker thread, and each path ends by sending exactly one message: 1 for no
		// network or any failure, 2 for success.
		Message msg = submitHandler.obtainMessage();
		Bundle bundle = new Bundle();

		NetworkInfo ni = sockMan.getActiveNetworkInfo();// 获取当前的网络连接
		if (ni == null) {
			msg.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}

		// 如果网路可用，将发布的信息发送给服务器
		String NetType = ni.getTypeName();
		// Accepts only a connected network whose type name is wifi, mobile or cellular, ignoring
		// case; any other type gets the same unavailable message.
		if (!(ni.isConnected() && (NetType.toLowerCase().equals("wifi")
				|| NetType.toLowerCase().equals("mobile") || NetType
					.toLowerCase().equals("cellular")))) {
			msg.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);
			msg.sendToTarget();
			return;
		}

		// Stays false unless the server answers 200 with Result true; any exception on the way
		// leaves it false.
		Boolean signInResult = false;
		try {
			// The address is the configured web root plus the audit handler path, with the client
			// key and the current user id as query parameters.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_over_work_apply_audit_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId());

			HttpURLConnection conn;

			// Boolean.parseBoolean returns true only for "true" in any case, so any other
			// server_real_https value selects the ToolHelper setup in both checks below.
			if (ConfigHelper.getUseHttps(this)) {

				// Create the SSL connection
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					// 非真实的https认证
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					// 非真实的https认证
					httpsConn
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// The timeout resources are in seconds and are multiplied by 1000 for milliseconds; a
			// non-numeric value throws and ends as a failed audit.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The body is a hand-built multipart form with one field, applicationParam, holding
			// the JSON; caption carries the opening delimiter and headers, and boundary closes the
			// body with "\r\n--+++++--\r\n".
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");
			byte[] caption = ("--+++++\r\n"
					+ "Content-Disposition: form-data; name=\"applicationParam\";\r\n"
					+ "\r\n" + requestParam).getBytes("UTF-8");

			byte[] boundary = "\r\n--+++++--\r\n".getBytes("UTF-8");
			OutputStream out = null;
			InputStream in = null;
			// The body is written and its stream closed before the response code is read, which
			// completes the request.
			conn.connect();
			try {
				out = conn.getOutputStream();
				out.write(caption);
				out.write(boundary);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			// For a 4xx or 5xx status, getInputStream throws below, so that case ends in the catch
			// as a failure.
			int response = conn.getResponseCode();
			Log.d(TAG, "response code: " + response);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String content = null;
			try {
				in = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes.
				ByteArrayOutputStream buf = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] tmp = new byte[1024];
				int count = 0;
				while ((count = in.read(tmp)) > 0) {
					buf.write(tmp, 0, count);
				}
				content = buf.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so short replies do not overrun substring.
			Log.d(TAG, content.substring(0, Math.min(256, content.length())));

			JSONObject responseObj = new JSONObject(content);

			// Both conditions are required; if LeftCount is missing, getInt throws before
			// signInResult is set, so the audit counts as failed.
			if (response == 200 && responseObj.getBoolean("Result")) {
				leftCount = responseObj.getInt("LeftCount");
				signInResult = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!signInResult) {
			msg.what = 1;
			bundle.putString("signInInfo", "审批失败，请重试");
		} else {
			msg.what = 2;
			bundle.putString("signInInfo", "审批成功");
		}

		msg.setData(bundle);
		msg.sendToTarget();
	}

}
