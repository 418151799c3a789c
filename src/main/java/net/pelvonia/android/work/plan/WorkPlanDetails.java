/*
 * Shows one work plan identified by the "planId" extra in a tabbed pager, and lets the user edit
 * it, mark it complete, or leave the screen. The edit and back paths return a result to the
 * caller, and so does a successful completion. Network calls run on MainActivity.cachedThreadPool
 * and report back to the UI thread only through processHandler message codes: 1 means the read
 * state was updated, 2 means a failure, and 3 means the plan was completed. Completion first
 * checks connectivity in completeWorkPlan, then posts a one-field multipart request in
 * completeWorkPlanToServer. Leaving the screen checks the attachment fragment at pager index 1, so
 * that a running upload can be abandoned first.
 */
package net.pelvonia.android.work.plan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.WorkPlanDetailsFragmentAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

public class WorkPlanDetails extends FragmentActivity {
	/**
	 * Comes from the launching intent and defaults to 0 when the extra is absent; it goes into
	 * every server URL and into the edit intent.
	 */
	private int planId;
	private ConnectivityManager sockMan;
	/**
	 * Updated by the indicator's page listener to track the current tab position.
	 */
	private int currentSelectTabindex;
	private Button btnOk;// 办结
	private Button btnEdit;// 编辑工作计划
	/**
	 * Taken from the details fragment at pager index 0 just before completion; a null here stops
	 * the request.
	 */
	private WorkPlanDetailsItem currentWorkPlanEntity;

	/**
	 * Created in a field initializer on the UI thread, so it runs there, and worker threads can
	 * send messages to it to touch views and show toasts.
	 */
	private Handler processHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {
				case 1:
					// Success of updateReadState lowers the unread counters in the work module and
					// on the home page.
					OfflineMsgHelper.updateWorkModuleNum(
							WorkPlanDetails.this, 1, 1);
					OfflineMsgHelper.updateHomePageNum(WorkPlanDetails.this, 2,
							1);
					break;

				case 2:
					// Every failure path of both requests ends here, including a missing network,
					// a non-200 reply, bad JSON and a false "Result".
					Toast.makeText(WorkPlanDetails.this, "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
					break;

				case 3:
					// 隐藏“办结”按钮
					btnOk.setVisibility(View.GONE);
					Toast.makeText(WorkPlanDetails.this, "操作成功",
							Toast.LENGTH_LONG).show();
					// The caller receives RESULT_OK with no data, unlike the edit path, which adds
					// "edited".
					setResult(RESULT_OK);
					finish();
					break;

				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workplan_data_details);
		// Read on the worker thread by completeWorkPlan to check the active network.
		sockMan = (ConnectivityManager) getSystemService(WorkPlanDetails.this.CONNECTIVITY_SERVICE);
		planId = getIntent().getIntExtra("planId", 0);
		// Optional; when true, a background read-state update is started once the pager is set up.
		Boolean needUpdateRead = getIntent().getBooleanExtra("needUpdateRead",
				false);
		final ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on the adapter having created the attachment fragment at index 1; the
				// same lookup is repeated in onKeyDown so both exits behave alike.
				WorkPlanAttachFragment mFragment = (WorkPlanAttachFragment) getSupportFragmentManager()
						.getFragments().get(1);
				if (mFragment.isUploading)
					confirmCancelUploadFile(mFragment);
				else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		btnOk = (Button) findViewById(R.id.btn_ok);
		// Starts hidden, so the completion dialog can be reached only after something shows the
		// button.
		btnOk.setVisibility(View.GONE);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WorkPlanDetails.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("问题");
				builder.setMessage("是否确定办结此工作计划？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Fetched at confirm time instead of in onCreate, because the
								// details fragment loads its entity after the activity starts.
								currentWorkPlanEntity = ((WorkPlanDetailsFragment) getSupportFragmentManager()
										.getFragments().get(0)).currentWorkPlanEntity;
								if (currentWorkPlanEntity != null)
									completeWorkPlan();
								else
									Toast.makeText(WorkPlanDetails.this, "记录丢失",
											Toast.LENGTH_LONG).show();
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

		btnEdit = (Button) findViewById(R.id.btn_edit);
		btnEdit.setVisibility(View.GONE);
		btnEdit.setOnTouchListener(ToolHelper.TouchDark);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(WorkPlanDetails.this,
						WorkPlanEdit.class);
				// Sent as a String here, although this activity reads its own "planId" as an int.
				mIntent.putExtra("planId", String.valueOf(planId));
				// Request code 1001 is matched in onActivityResult.
				startActivityForResult(mIntent, 1001);
			}
		});

		WorkPlanDetailsFragmentAdapter adapter = new WorkPlanDetailsFragmentAdapter(
				getSupportFragmentManager(), planId);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// 更新消息读取状态
		if (needUpdateRead)
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					updateReadState();
				}
			});

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentSelectTabindex = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				// A successful edit also closes this screen and passes "edited"=true upward, so
				// the caller can reload the plan.
				setResult(RESULT_OK, new Intent().putExtra("edited", true));
				finish();
			}
			break;

		}
	}

	/**
	 * Runs the connectivity check off the UI thread and, on success, the upload in the same
	 * worker; nothing is sent unless a network is connected.
	 */
	private void completeWorkPlan() {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
				if (mNetworkInfo == null)
					processHandler.sendEmptyMessage(2);
				else {
					String netTypeName = mNetworkInfo.getTypeName();
					// The type name is compared in lower case, so "WIFI" or "MOBILE" passes; any
					// other type, such as an ethernet or VPN name, is treated as unavailable.
					if (!mNetworkInfo.isConnected()
							|| (!netTypeName.toLowerCase().equals("wifi")
									&& !netTypeName.toLowerCase().equals(
											"mobile") && !netTypeName
										.toLowerCase().equals("cellular"))) {
						processHandler.sendEmptyMessage(2);
					} else
						completeWorkPlanToServer();
				}
			}
		});
	}

	@SuppressWarnings({ "deprecation" })
	private void completeWorkPlanToServer() {
		Boolean result = false;
		HttpURLConnection urlConnection = null;

		try {
			StringBuilder sbParam = new StringBuilder();
			// Key, user id and plan id travel in the query string, e.g. "?key=K&uid=7&pid=42"; the
			// body carries only a marker field.
			sbParam.append("?");
			sbParam.append("key="
					+ ConfigHelper.getAppClientAccessServerKey());
			sbParam.append("&uid=" + CurrentUser.getUserId());
			sbParam.append("&pid=" + planId);

			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(ConfigHelper.getServerWebRoot(this));
			sbUrl.append(getResources().getString(
					R.string.server_complete_work_plan_handler));
			sbUrl.append(sbParam.toString());

			URL url = new URL(sbUrl.toString());
			if (ConfigHelper.getUseHttps(WorkPlanDetails.this)) {
				// The string resource server_real_https is parsed as a boolean; any value other
				// than "true", ignoring case, counts as false and leads to the ToolHelper setup on
				// both the host check and the connection.
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				urlConnection = httpsConn;
			} else
				urlConnection = (HttpURLConnection) url.openConnection();

			int connectionTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout));
			// The resources hold seconds; "30" becomes 30000 ms. A non-numeric resource throws and
			// is reported as a failure.
			urlConnection.setConnectTimeout(connectionTimeout * 1000);
			int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout));
			urlConnection.setReadTimeout(readTimeout * 1000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");

			// The same boundary must appear in the header and in both delimiters of the body, or
			// the server cannot split the parts.
			final String BOUNDARY = "+++++"; // 数据分隔线
			String CONTENT_TYPE = "multipart/form-data; boundary=" + BOUNDARY;
			urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);

			String paramName = "completeWorkPlan";
			String paramValue = "IWantToCompleteWorkPlan";
			StringBuilder temp = new StringBuilder();
			// 请求正文信息
			temp.append("--").append(BOUNDARY).append("\r\n");
			temp.append("Content-Disposition: form-data; name=\"")
					.append(paramName).append("\";").append("\r\n");
			// The body is "--+++++\r\nContent-Disposition: form-data;
			// name=\"completeWorkPlan\";\r\n\r\nIWantToCompleteWorkPlan", followed by the footer
			// "\r\n--+++++--\r\n".
			temp.append("\r\n").append(paramValue);
			byte[] paramPayload = temp.toString().getBytes("UTF-8");
			byte[] dataFooter = ("\r\n--" + BOUNDARY + "--\r\n")
					.getBytes("UTF-8");

			InputStream is = null;
			OutputStream os = null;
			urlConnection.connect();
			try {
				os = urlConnection.getOutputStream();
				// 发送请求参数
				os.write(paramPayload);
				os.write(dataFooter);
				os.flush();
			} finally {
				// The output stream is closed before getResponseCode so the request body is
				// complete before the reply is read.
				DownloadHelper.safeClose(os);
			}

			// 响应码(返回200 OK表示请求已被成功接受)
			int responseCode = urlConnection.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: "
					+ urlConnection.getHeaderFields());

			String responseString = null;
			// For an error status, getInputStream throws, so the catch below turns a non-200 reply
			// into a failure before any JSON is parsed.
			try {
				is = urlConnection.getInputStream();
				// return it as a String
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, urlConnection.getContentLength()));

				byte[] buf = new byte[1024];
				int bytesRead;
				// Stops at -1 (end of stream); a read of 0 bytes would also stop it early.
				while ((bytesRead = is.read(buf)) > 0) {
					baos.write(buf, 0, bytesRead);
				}
				responseString = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d("", "got response from server");
			// Logs at most the first 256 characters; a 40-character reply is logged whole.
			Log.d("", responseString.substring(0,
					Math.min(256, responseString.length())));

			JSONObject tempRes = new JSONObject(responseString);
			// Both conditions are needed: an HTTP 200 whose JSON has "Result":false still counts
			// as failure. A missing "Result" key throws and is also a failure.
			if (responseCode == 200 && tempRes.getBoolean("Result"))
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether the request succeeded or threw, releasing the connection before the
			// result is reported.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		if (!result)
			processHandler.sendEmptyMessage(2);
		else {
			Message msg = processHandler.obtainMessage();
			msg.what = 3;
			msg.sendToTarget();
		}
	}

	@SuppressWarnings({ "deprecation" })
	private void updateReadState() {
		Boolean result = false;

		try {
			StringBuilder sbParam = new StringBuilder();
			sbParam.append("?");
			sbParam.append("key="
					+ ConfigHelper.getAppClientAccessServerKey());
			sbParam.append("&uid=" + CurrentUser.getUserId());
			sbParam.append("&pid=" + planId);

			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(ConfigHelper.getServerWebRoot(this));
			sbUrl.append(getResources().getString(
					R.string.server_update_work_plan_read_state_handler));
			sbUrl.append(sbParam.toString());

			URL url = new URL(sbUrl.toString());
			HttpURLConnection urlConnection = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				urlConnection = httpsConn;
			} else
				urlConnection = (HttpURLConnection) url.openConnection();

			int connectionTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout));
			urlConnection.setConnectTimeout(connectionTimeout * 1000);
			int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout));
			urlConnection.setReadTimeout(readTimeout * 1000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");

			final String BOUNDARY = "+++++"; // 数据分隔线
			String CONTENT_TYPE = "multipart/form-data; boundary=" + BOUNDARY;
			urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);

			String paramName = "updateWorkRead";
			String paramValue = "IWantToUpdateWorkRead";
			StringBuilder temp = new StringBuilder();
			// 请求正文信息
			temp.append("--").append(BOUNDARY).append("\r\n");
			temp.append("Content-Disposition: form-data; name=\"")
					.append(paramName).append("\";").append("\r\n");
			temp.append("\r\n").append(paramValue);
			byte[] paramPayload = temp.toString().getBytes("UTF-8");
			byte[] dataFooter = ("\r\n--" + BOUNDARY + "--\r\n")
					.getBytes("UTF-8");

			InputStream is = null;
			OutputStream os = null;
			urlConnection.connect();
			try {
				os = urlConnection.getOutputStream();
				// 发送请求参数
				os.write(paramPayload);
				os.write(dataFooter);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// 响应码(返回200 OK表示请求已被成功接受)
			int responseCode = urlConnection.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: "
					+ urlConnection.getHeaderFields());

			String responseString = null;
			try {
				is = urlConnection.getInputStream();
				// return it as a String
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, urlConnection.getContentLength()));

				byte[] buf = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(buf)) > 0) {
					baos.write(buf, 0, bytesRead);
				}
				responseString = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d("", "got response from server");
			Log.d("", responseString.substring(0,
					Math.min(256, responseString.length())));

			JSONObject tempRes = new JSONObject(responseString);
			// On success only, the unread counters are adjusted through message 1.
			if (responseCode == 200 && tempRes.getBoolean("Result"))
				result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!result)
			processHandler.sendEmptyMessage(2);
		else {
			Message msg = processHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * Treats the hardware back key like the on-screen back button and returns true so the system
	 * does not also close the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WorkPlanAttachFragment mFragment = (WorkPlanAttachFragment) getSupportFragmentManager()
					.getFragments().get(1);

			if (mFragment.isUploading) {
				confirmCancelUploadFile(mFragment);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming only flags the fragment to stop uploading; it does not close the activity. A
	 * later back press finds isUploading false and finishes, unless the fragment has set it again.
	 */
	private void confirmCancelUploadFile(final WorkPlanAttachFragment mFragment) {
		AlertDialog.Builder abandomDialogBuilder = new AlertDialog.Builder(
				WorkPlanDetails.this);
		abandomDialogBuilder.setIcon(R.drawable.question);
		abandomDialogBuilder.setTitle("询问");
		abandomDialogBuilder.setMessage("是否确定放弃上传所选附件？");
		abandomDialogBuilder.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mFragment.isUploading = false;
						// The field name cancleUpload is kept as spelled; the attachment fragment
						// reads it to abort its running upload.
						mFragment.cancleUpload = true;
					}
				});
		abandomDialogBuilder.setNegativeButton("否",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		abandomDialogBuilder.show();
	}
}
