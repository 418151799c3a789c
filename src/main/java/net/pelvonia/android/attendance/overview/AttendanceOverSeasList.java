/*
 * Shows one date's overseas trip records. onCreate shows a spinner that the user cannot cancel,
 * reads the weekday and date text from the launching Intent, and queues initAttendanceListO on
 * MainActivity's shared thread pool. The worker posts a fixed multipart request to the overseas
 * handler URL and parses each JSON record into a map. That map holds trip times, address, state,
 * approver names resolved through DBManager, and an ISOVER flag, and the list is stored in
 * listInfoMap. It then sends searchAttendanceListHandler what=1 or 2, and the handler either fills
 * the header and ListView through AttendanceOverSeaslListAdpter or shows a failure toast,
 * dismissing the spinner in both cases.
 */
package net.pelvonia.android.attendance.overview;

import android.app.Activity;
import android.app.ProgressDialog;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendanceOverSeaslListAdpter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceOverSeasList extends Activity
{
	private ListView listInfo;
	private TextView tv_nowWeekDay;
	private TextView tv_nowDate;
	/**
	 * Written by the worker thread and read by the handler. It starts null and is replaced only
	 * when every record parsed, so a failed load keeps the earlier value.
	 */
	private List<Map<String, Object>> listInfoMap;
	private ProgressDialog pdg;
	/**
	 * Header values from the Intent extras; nowDate also becomes the qdate query parameter.
	 */
	private String nowWeekDay = "";
	private String nowDate = "";

	private static final String TAG = "AttendanceOverSeasList";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_attendance_overseas_list);

		listInfo = (ListView) findViewById(R.id.app_attendance_overseas_list_item);

		tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);

		// 进度对话框设置
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		// The dialog is dismissed only by handler messages 1 and 2, one of which
		// initAttendanceListO always sends after its try/catch.
		pdg.setCancelable(false);
		pdg.show();

		// 获取上一页传过来的值
		Bundle bundle = this.getIntent().getExtras();
		this.nowWeekDay = bundle.getString("nowWeekDay");
		// A null nowDate makes the worker's replace call throw inside its try, which ends in
		// message 2.
		this.nowDate = bundle.getString("nowDate");

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);// 设置触摸监听
		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AttendanceOverSeasList.this.finish();
			}
		});

		// Runs the request and DB lookups off the main thread; the result comes back only as a
		// handler message.
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				initAttendanceListO();
			}
		});
	}

	private void initAttendanceListO()
	{
		// Becomes true only after the full list is built, and it alone decides between messages 1
		// and 2.
		Boolean isSuccess = false;
		try
		{
			String postDate = nowDate;
			// Rewrites text shaped like YYYY年M月D日 to YYYY-M-D for qdate; other text passes
			// unchanged.
			postDate = postDate.replace("年", "-");
			postDate = postDate.replace("月", "-");
			postDate = postDate.replace("日", "");

			final URL url = new URL(ConfigHelper.getServerWebRoot(this) +
					 getResources().getString(R.string.server_attendance_overseas_list_handler) + "?key=" +
					 ConfigHelper.getAppClientAccessServerKey() + "&qdate=" +
					 postDate);

			HttpURLConnection conn = null;
			// The server_real_https resource controls the HTTPS setup. Any value other than "true"
			// (ignoring case) makes ToolHelper.trustAllHosts run before opening and sets
			// ToolHelper.DO_NOT_VERIFY on the connection; "true" applies neither here.
			if (ConfigHelper.getUseHttps(this))
			{
				boolean real = Boolean.parseBoolean(getString(R.string.server_real_https));
				if (!real)
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!real)
				{
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			// The resource values are seconds, multiplied to milliseconds. Non-numeric text throws
			// NumberFormatException, which is caught and leads to message 2.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The multipart body carries one field named getAttandenceOverSeasList with a fixed
			// value, framed by the +++++ boundary and closed by end1.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			final String test1 = "IWantToGetAttandenceOverSeasList";
			final String head1 = "--" + "+++++" + "\r\n" +
					"Content-Disposition: form-data; name=\"" + "getAttandenceOverSeasList" +
					"\";" + "\r\n" + "\r\n" + test1;
			final byte[] data1 = head1.getBytes("UTF-8");

			final byte[] end1 = "\r\n--+++++--\r\n".getBytes("UTF-8");

			conn.connect();

			OutputStream out = null;
			try
			{
				out = conn.getOutputStream();

				out.write(data1);
				out.write(end1);
				out.flush();
			}
			finally
			{
				DownloadHelper.safeClose(out);
			}
			// Read only after the request body has been written and its stream closed.
			int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			InputStream in = null;
			final ByteArrayOutputStream bytesRead;
			String json;
			// getInputStream throws for error status codes, so such replies go straight to the
			// catch.
			try
			{
				in = conn.getInputStream();
				// An unknown length is reported as -1, so the initial capacity is at least 1024
				// bytes.
				bytesRead = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				final byte[] buf = new byte[1024];
				int len;
				// The loop ends only at end of stream (-1) or on an exception, because a non-empty
				// read never returns 0.
				while ((len = in.read(buf)) > 0)
				{
					bytesRead.write(buf, 0, len);
				}
				json = bytesRead.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG, json.substring(0, Math.min(256, json.length())));

			// Parsing happens before the status check, so a non-JSON body fails here for any code.
			JSONObject jsonObject = new JSONObject(json);
			List<Map<String, Object>> listValue = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;

			if (code == 200)
			{
				// A 200 reply with Result false produces message 2 without an exception.
				if (jsonObject.getBoolean("Result"))
				{
					// The array value is fetched as a string and then parsed again as a JSONArray.
					JSONArray arrray = new JSONArray(jsonObject.getString("AttendanceOverSeasList"));
					for (int i = 0; i < arrray.length(); i++)
					{
						String mstr = String.valueOf(i + 1);
						JSONObject info = arrray.getJSONObject(i);

						map = new HashMap<String, Object>();
						// getString throws on any missing key, which fails the whole load; the
						// record's id is kept under osid.
						map.put("tv_userName", info.getString("tv_userName"));
						map.put("tv_startTime", info.getString("tv_startTime"));
						map.put("tv_userGroup", info.getString("tv_userGroup"));
						map.put("tv_reasons", info.getString("tv_reasons"));
						map.put("tv_overSeasAddress", info.getString("tv_overSeasAddress"));
						map.put("tv_applyState", info.getString("tv_applyState"));
						map.put("tv_overSeasExpectEndTime", info.getString("tv_overSeasExpectEndTime"));
						map.put("tv_overseasEndTime", info.getString("tv_overseasEndTime"));

						map.put("osid", info.getString("id"));
						map.put("userid", info.getString("userid"));

						// 独立出来的字段
						String approvalIDGroup = info.getString("approvalIDGroup");
						String groupUserName = "无";
						if (!approvalIDGroup.equals(""))
						{
							groupUserName = getUserName(approvalIDGroup.replace("|", ""));
						}
						map.put("tv_approvalGroupName", groupUserName);

						String approvalID = info.getString("approvalID");
						String approvalName = "无";
						if (!approvalID.equals(""))
						{
							approvalName = getUserName(approvalID.replace("|", ""));
						}
						map.put("tv_approvalName", approvalName);

						// 独立出来的字段
						String approvalIDPass = info.getString("approvalIDPass");
						String approvalNamePass = "无";
						if (!approvalIDPass.equals(""))
						{
							approvalNamePass = getUserName(approvalIDPass.replace("|", ""));
						}
						map.put("tv_approvalNamePass", approvalNamePass);

						String approvalIDNoPass = info.getString("approvalIDNoPass");
						String approvalNamNoPass = "无";
						if (!approvalIDNoPass.equals(""))
						{
							approvalNamNoPass = getUserName(approvalIDNoPass.replace("|", ""));
						}
						map.put("tv_approvalNamNoPass", approvalNamNoPass);

						// 是否结束
						map.put("ISOVER", info.getInt("ISOVER"));

						listValue.add(map);
					}
					// Set before the success flag and the message, so the handler reads the
					// complete list.
					listInfoMap = listValue;
					isSuccess = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!isSuccess)
		{
			// Message 2 hides the spinner and shows the failure toast.
			searchAttendanceListHandler.sendEmptyMessage(2);
		}
		else
		{
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * Constructed with the Activity on the main thread, so its messages are handled there and may
	 * update views.
	 */
	private Handler searchAttendanceListHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case 0:
					{
						pdg.show();
					}

					case 1:
					{
						tv_nowWeekDay.setText(nowWeekDay);
						tv_nowDate.setText(nowDate);
						// The adapter is created from listInfoMap only after the worker has
						// finished filling it.
						AttendanceOverSeaslListAdpter adapter = new AttendanceOverSeaslListAdpter(
								AttendanceOverSeasList.this, listInfoMap);
						listInfo.setAdapter(adapter);
						pdg.dismiss();
					}
					break;

					case 2:
					{
						pdg.dismiss();
						Toast.makeText(AttendanceOverSeasList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Joins the realName of each colleague found for the IDs with 、 and cuts the trailing mark:
	 * matches A and B give A、B. No match gives an empty string, which is stored instead of 无.
	 */
	private String getUserName(String uids)
	{
		String userList = "";

		DBManager dbManager = DBManager.getInstance(AttendanceOverSeasList.this);
		List<ColleagueInfo> colleagueList = dbManager.queryColleagueByUserIds(uids);
		for (ColleagueInfo colleagueInfo : colleagueList)
		{

			userList += colleagueInfo.realName + "、";
		}
		if (userList.length() == 0)
		{
			return userList;
		}
		// Reached only when at least one name was added, so a trailing 、 exists to drop.
		userList = userList.substring(0, userList.length() - 1);
		return userList;
	}
}
