/*
 * Android screen that files an overtime application for approval. onCreate reads the sign-in and
 * sign-out details from the launching intent's extras, shows them, preloads the last chosen
 * approver from the local database and wires up the submit and choose-approver controls. A
 * confirmed submission builds a JSON object on a thread from MainActivity's pool and posts it,
 * together with signInParam, as a multipart form in submitToServer. Progress and outcome reach
 * submitHandler on the main thread: what 0 shows the spinner, 1 shows an error toast, and 2
 * returns RESULT_OK, notifies the approver and finishes. Approver picks go through
 * ColleagueInfoList under request code 1001 and are saved through ConfigHelper for the next visit.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

/**
 * Must be launched with extras signInParam, signPlaceData, signInPlaceId, signInDate,
 * signOutPlaceId, signOutDate and overWorkTime, because onCreate reads them without null checks.
 */
public class UserOverWorkApplication extends Activity {
	private static final String TAG = "UserOverWorkApplication";
	/**
	 * Spinner that submitHandler shows on what 0 and dismisses on what 1 or 2; it is made
	 * non-cancelable so the user cannot leave it while a request is running.
	 */
	private ProgressDialog mainPd;
	private TextView txtSignInPlace;
	private TextView txtSignInDate;
	private TextView txtSignOutPlace;
	private TextView txtSignOutDate;
	private TextView txtOverWorkTime;
	private EditText txtBrief;
	private TextView txtChoosedPerson;
	/**
	 * Approver for the application; null until it is preloaded from the database or picked in the
	 * list, and only userId and realName are ever read from it.
	 */
	private ColleagueInfo currentSelectedPerson;
	private InputMethodManager imm;
	private ConnectivityManager sockMan;
	/**
	 * Sent to the server as the first form field and handed back unchanged in the result intent on
	 * success.
	 */
	private String signInParam;
	/**
	 * Set on the worker thread for each submission and read again in handler case 2, so the
	 * broadcast names the same Id that was posted to the server.
	 */
	private String applicationId;
	/**
	 * Lookup list used by getSignPlaceById to turn the place ids from the extras into display
	 * names.
	 */
	private ArrayList<WorkSignInPlace> mWorkSignInPlaceData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_over_work_apply);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);

		// Keeps the keyboard hidden when the screen opens and pans the layout instead of resizing
		// it when the keyboard appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		mainPd.setCancelable(false);

		Bundle extras = getIntent().getExtras();
		signInParam = extras.getString("signInParam");
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Shows the hour threshold from CurrentUser above which overtime needs approval.
		TextView txtDes = (TextView) findViewById(R.id.tv_des);
		txtDes.setText("（加班时间超过" + CurrentUser.getNeedApproveOverWorkTimeLimit()
				+ "小时，需要提交审批）");

		txtSignInPlace = (TextView) findViewById(R.id.tv_signInPlace);
		txtSignInDate = (TextView) findViewById(R.id.tv_signInDate);
		txtSignOutPlace = (TextView) findViewById(R.id.tv_signOutPlace);
		txtSignOutDate = (TextView) findViewById(R.id.tv_signOutDate);
		txtOverWorkTime = (TextView) findViewById(R.id.tv_overworkTime);

		txtChoosedPerson = (TextView) findViewById(R.id.tv_choosedPerson);
		// ConfigHelper holds the userId of the last approver picked here; if the local database
		// has no matching colleague, info is null and no approver is preselected.
		int approveIndexUserId = ConfigHelper
				.getOverWorkApprovePersonIndex(this);
		ColleagueInfo info = DBManager.getInstance(UserOverWorkApplication.this).queryColleagueByUserId(
				approveIndexUserId);
		if(info != null){
			txtChoosedPerson.setText(info.realName);
			currentSelectedPerson = info;
		}

		txtBrief = (EditText) findViewById(R.id.et_brief);
		// The cursor stays hidden until the first touch; onTouch returns false, so the EditText
		// still handles that touch normally.
		txtBrief.setCursorVisible(false);
		txtBrief.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtBrief.setCursorVisible(true);
				return false;
			}
		});

		mWorkSignInPlaceData = (ArrayList<WorkSignInPlace>) extras
				.getSerializable("signPlaceData");

		// getSignPlaceById returns null when no place matches, and reading unitName then throws,
		// so both ids must be present in signPlaceData.
		txtSignInPlace.setText(getSignPlaceById(
				extras.getString("signInPlaceId")).unitName);
		txtSignInDate.setText(extras.getString("signInDate"));
		txtSignOutPlace.setText(getSignPlaceById(
				extras.getString("signOutPlaceId")).unitName);
		txtSignOutDate.setText(extras.getString("signOutDate"));
		// The double is concatenated as-is, e.g. 2.5 becomes "2.5" plus the hour suffix; this
		// displayed text is also what gets posted as overWorkTime.
		txtOverWorkTime.setText(extras.getDouble("overWorkTime") + "小时");

		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: a missing approver opens the picker, choosing oneself is
				// rejected by comparing with CurrentUser's id parsed as int, and a brief that is
				// blank after trimming gets focus and the keyboard; only then is the confirm
				// dialog shown.
				if (currentSelectedPerson == null) {
					Toast.makeText(UserOverWorkApplication.this, "请选择审批人员", Toast.LENGTH_LONG).show();
					choosePerson();
				} else if (currentSelectedPerson.userId == Integer
						.parseInt(CurrentUser.getUserId())) {
					Toast.makeText(UserOverWorkApplication.this, "不能选择自己进行审批",
							Toast.LENGTH_LONG).show();
				} else if (txtBrief.getText().toString().trim().equals("")) {
					Toast.makeText(UserOverWorkApplication.this, "请输入情况说明",
							Toast.LENGTH_LONG).show();
					txtBrief.requestFocus();
					txtBrief.setCursorVisible(true);
					// Toggles the keyboard open, since the window mode keeps it hidden by default.
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							UserOverWorkApplication.this);
					builder.setIcon(R.drawable.question);
					builder.setTitle("询问");
					builder.setMessage("是否确定提交加班申请给"
							+ currentSelectedPerson.realName + "进行审批？");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The network request runs off the main thread; all UI
									// feedback goes back through submitHandler.
									MainActivity.cachedThreadPool
											.execute(new Runnable() {
												@Override
												public void run() {
													// Queues the spinner on the main thread before any
													// work starts, so it appears even when a later step
													// fails fast.
													submitHandler
															.sendEmptyMessage(0);
													try {
														JSONObject appicationJsonObject = new JSONObject();
														// A fresh UUID is made for each confirmed
														// submission, so retrying after a failure posts a
														// different Id.
														applicationId = UUID
																.randomUUID()
																.toString();
														appicationJsonObject
																.put("Id",
																		applicationId);
														appicationJsonObject
																.put("applyUserId",
																		CurrentUser
																				.getUserId());
														appicationJsonObject
																.put("sendToUserId",
																		currentSelectedPerson.userId);
														// Places are sent as their displayed unit names, not
														// their ids, because the values come from the
														// TextViews.
														appicationJsonObject
																.put("signInPlace",
																		txtSignInPlace
																				.getText()
																				.toString());
														appicationJsonObject
																.put("signInDate",
																		txtSignInDate
																				.getText()
																				.toString());
														appicationJsonObject
																.put("signOutPlace",
																		txtSignOutPlace
																				.getText()
																				.toString());
														appicationJsonObject
																.put("signOutDate",
																		txtSignOutDate
																				.getText()
																				.toString());
														appicationJsonObject
																.put("overWorkTime",
																		txtOverWorkTime
																				.getText()
																				.toString());
														appicationJsonObject
																.put("applyExplain",
																		txtBrief.getText()
																				.toString());

														// submitToServer posts its own what 1 or 2 message;
														// the catch below only reports exceptions thrown
														// before or around that call, using the exception
														// text as the toast.
														submitToServer(
																signInParam,
																appicationJsonObject
																		.toString());

													} catch (Exception e) {
														e.printStackTrace();
														Message serverMsg = submitHandler
																.obtainMessage();
														Bundle bundle = new Bundle();
														serverMsg.what = 1;
														bundle.putString(
																"signInInfo",
																e.getMessage());
														serverMsg
																.setData(bundle);
														serverMsg
																.sendToTarget();
													}
												}
											});
								}
							});
					// Choosing no just closes the dialog and leaves every field as it is.
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}
			}
		});

		RelativeLayout rlChoosePerson = (RelativeLayout) findViewById(R.id.rl_auditPerson);
		rlChoosePerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePerson();
			}
		});

	}

	/**
	 * Opens the colleague list in single-choice mode with a custom title; the chosen colleague
	 * arrives in onActivityResult under request code 1001.
	 */
	private void choosePerson() {
		ConfigHelper.setCurrentUserChoosePersonRenderMethod(UserOverWorkApplication.this);
		
		Intent intent = new Intent(this, ColleagueInfoList.class);
		intent.putExtra("isSingleChoose", true);
		intent.putExtra("singleContainCommon", false);
		intent.putExtra("showTitle", "请选择审批人");
		startActivityForResult(intent, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// A cancelled pick or any other request code leaves the current approver unchanged.
		if (requestCode == 1001
				&& resultCode == RESULT_OK) {
			// 加班申请审批人
			ColleagueListItem chooseEntity = (ColleagueListItem) result
					.getSerializableExtra("chooseEntity");
			// Builds a fresh ColleagueInfo holding only userId and realName; the list's string
			// user id must parse as an int or this throws.
			currentSelectedPerson = new ColleagueInfo();
			currentSelectedPerson.userId = Integer.parseInt(chooseEntity
					.getUserId());
			currentSelectedPerson.realName = chooseEntity.getName();
			// Saved so the next onCreate preselects this approver.
			ConfigHelper.setOverWorkApprovePersonIndex(this,
					currentSelectedPerson.userId);
			txtChoosedPerson.setText(chooseEntity.getName());
		}
	}

	/**
	 * Created at field initialisation on the main thread with the no-argument constructor, so it
	 * is bound to the main looper and worker messages are handled on the UI thread.
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: {
					mainPd.show();
					break;
				}
				case 1: {
					mainPd.dismiss();
					Toast.makeText(UserOverWorkApplication.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					break;
				}
				// Success: sets the result with signInParam for the caller, then sends the
				// approver a command of the form
				// ReceiveOverWorkApplicationTask#applicationId#applicantUserId#message before
				// closing the screen.
				case 2: {
					Intent success = new Intent();
					success.putExtra("signInParam", signInParam);
					setResult(RESULT_OK, success);
					Toast.makeText(UserOverWorkApplication.this,
							msg.getData().getString("signInInfo"),
							Toast.LENGTH_LONG).show();
					
					// 发送广播给审批人，接收加班申请任务
					String sendText = CurrentUser.getUserRealName() + "向您提交了加班审批请求。";
					OfflineMsgHelper.sendCmdBroadCast(UserOverWorkApplication.this,
							String.valueOf(currentSelectedPerson.userId),
							"ReceiveOverWorkApplicationTask#"
									+ applicationId + "#"
									+ CurrentUser.getUserId() + "#" + sendText);
					
					mainPd.dismiss();
					finish();
				}
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the worker thread, and every path ends by sending exactly one message: what 1 for
	 * any failure or what 2 for success.
	 */
	private void submitToServer(String signInParam, String applicationParam) {
		Message serverMsg = submitHandler.obtainMessage();
		Bundle bundle = new Bundle();
		String responseData = "";

		NetworkInfo netInfo = sockMan.getActiveNetworkInfo();
		if (netInfo == null) {
			serverMsg.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			serverMsg.setData(bundle);
			serverMsg.sendToTarget();
			return;
		}
		String netType = netInfo.getTypeName();
		// Only a connected network whose type name is wifi, mobile or cellular, ignoring case,
		// goes ahead; for example, an ethernet connection is rejected with the same message.
		if (!netInfo.isConnected()
				|| !(netType.toLowerCase().equals("wifi")
						|| netType.toLowerCase().equals("mobile") || netType
							.toLowerCase().equals("cellular"))) {
			serverMsg.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			serverMsg.setData(bundle);
			serverMsg.sendToTarget();
			return;
		}

		// Stays false unless the server answers 200 with a JSON Result of true; any exception in
		// the block below also leaves it false and ends as a failure toast.
		Boolean result = false;
		try {
			// The URL is the configured web root, then the handler path from resources, then a key
			// query parameter from ConfigHelper.
			URL signInUrl = new URL(ConfigHelper
					.getServerWebRoot(UserOverWorkApplication.this)
					+ this.getResources().getString(
							R.string.server_overwork_apply_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey());
			HttpURLConnection connection = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					// 信任所有证书
					ToolHelper.trustAllHosts();
				}
				
				HttpsURLConnection https = (HttpsURLConnection) signInUrl
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					// 不校验主机名
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				
				connection = https;
			} else {
				connection = (HttpURLConnection) signInUrl.openConnection();
			}

			// Timeouts are stored in resources as seconds, e.g. "30" becomes 30000 ms.
			connection
					.setConnectTimeout(Integer
							.parseInt(
									getString(R.string.chat_upload_connection_timeout))
							* 1000);
			connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// The boundary is "+++++": each part opens with "--+++++" and the body closes with
			// "--+++++--", as the builder and footer below write it.
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");

			StringBuilder builder = new StringBuilder();
			builder.append("--+++++");
			builder.append("\r\n");
			builder.append("Content-Disposition: form-data; name=\"");
			builder.append("signInParam");
			builder.append("\";");
			builder.append("\r\n");
			builder.append("\r\n");
			builder.append(signInParam);

			builder.append("\r\n");
			builder.append("--+++++");
			builder.append("\r\n");
			builder.append("Content-Disposition: form-data; name=\"");
			builder.append("applicationParam");
			builder.append("\";");
			builder.append("\r\n");
			builder.append("\r\n");
			builder.append(applicationParam);

			// The header holds both form parts, with the JSON as the second; the footer only
			// closes the form, and writing the two back to back gives the full body.
			byte[] multipartHeaderBytes = builder.toString().getBytes("UTF-8");
			byte[] multipartFooterBytes = ("\r\n--+++++--\r\n").getBytes("UTF-8");
			
			// connect and send content to server
			connection.connect();
			OutputStream os = null;
			try {
				os = connection.getOutputStream();
				os.write(multipartHeaderBytes);
				os.write(multipartFooterBytes);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// Blocks until the server responds; the code is checked only after the body has been
			// parsed below.
			int responseCode = connection.getResponseCode();
			String responseEncoding = "UTF-8";

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());

			InputStream is = null;
			try {
				is = connection.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the max keeps the
				// starting capacity at 1024 or more.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math
						.max(1024, connection.getContentLength()));
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				// Reads until read returns -1 at end of stream, or 0.
				while ((bytesRead = is.read(buffer)) > 0) {
					baos.write(buffer, 0, bytesRead);
				}
				responseData = baos.toString(responseEncoding);
			} finally {
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the response.
			Log.d(TAG,
					responseData.substring(0,
							Math.min(256, responseData.length())));

			// The body is parsed before the status is checked, so a non-JSON reply throws and is
			// reported as a failure whatever the code.
			JSONObject jsonObject = new JSONObject(responseData);
			if (responseCode == 200) {
				result = jsonObject.getBoolean("Result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!result) {
			serverMsg.what = 1;
			bundle.putString("signInInfo", "提交失败，请重试");
		} else {
			serverMsg.what = 2;
			bundle.putString("signInInfo", "提交成功");
		}
		serverMsg.setData(bundle);
		serverMsg.sendToTarget();
	}

	/**
	 * Linear scan of mWorkSignInPlaceData that returns the first place whose id equals
	 * signPlaceId, or null when none matches.
	 */
	private WorkSignInPlace getSignPlaceById(String signPlaceId) {
		WorkSignInPlace targetSignInPlace = null;
		for (WorkSignInPlace place : mWorkSignInPlaceData) {
			if (place.id.equals(signPlaceId)) {
				targetSignInPlace = place;
				break;
			}
		}
		return targetSignInPlace;
	}

}
