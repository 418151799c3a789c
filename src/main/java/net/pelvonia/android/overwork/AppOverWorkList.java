/*
 * Shows one user's overtime records for a chosen year and month, with per-status counts and a
 * total of valid hours, and lets the list be narrowed to one approval status. onCreate works out
 * the year and month from intent extras or the current date, shows a spinner, and runs
 * initMyAttendanceList on MainActivity.cachedThreadPool. Each network method posts a message
 * number to listHandler, which makes every view update. Message 1 binds the rows and, when the
 * server reports records, starts initMyAttendanceTjInfo, whose message 2 fills the four counters
 * and the hour total. Status taps post 0 then 4, which filter the already loaded list locally
 * without another request, and message 3 only dismisses the spinner after a failure.
 */
package net.pelvonia.android.overwork;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

import net.pelvonia.android.adapters.OverWorkListAdpter;
import net.pelvonia.android.controls.ImageViewPagerActivity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 加班管理
 */
public class AppOverWorkList extends Activity {
	/**
	 * Tag for the response-code, header and body-prefix log lines written by both network methods.
	 */
	private static final String TAG = "AppOverWorkList";
	/**
	 * Selection markers under the four status counters; a tap handler shows its own marker and
	 * hides the other three, and message 2 hides all four.
	 */
	private TextView tv_Select1, tv_Select2, tv_Select3, tv_Select4;//选中状态
	private TextView tv_qyear, tv_qmonth;
	private TextView tv_pending, tv_failurepend,tv_successpend,tv_over,tv_sumvalidoverworktime;
	private LinearLayout ll_pending,ll_successPend,ll_failurePned,ll_over,ll_YearMonth,ll_List;
	/**
	 * IsEmpty is copied from the server's IsEmpty field; 1 means the response carried rows, and
	 * only then are the counts fetched and the list shown. isClickQuery records which counter, 1
	 * to 4, was last tapped.
	 */
	private int IsEmpty = 0, isClickQuery = 0; //是否为空、是否点击查询
	/**
	 * Full row list for the current month, replaced as a whole on each successful load; message 4
	 * filters it but never changes it.
	 */
	private List<Map<String, Object>> list; //调取数据后返回值的集合
	/**
	 * Counts in fixed order: pending, approved, rejected, no approval needed; message 2 reads
	 * indices 0 to 3 in that order.
	 */
	List<Integer> listtj = new ArrayList<Integer>();
	/**
	 * Rows of list that match the last tapped status, renumbered from 1.
	 */
	private List<Map<String, Object>> listquery; //调取服务器返回值的集合
	private LinearLayout ll_Hint,ll_HintEmpty,ll_HintSumTime;
	private TextView tv_HintDate; //日期显示
	/**
	 * Year and month as decimal strings sent in both request URLs; a successful list response
	 * overwrites them with the server's qyear and qmonth.
	 */
	private String queryyear, querymonth;
	/**
	 * Valid overtime hours from the counts response; the value is shown only when it is above
	 * zero.
	 */
	private Double SumValidOverWorkTime;
	private ListView ls;
	/**
	 * Spinner shown from onCreate and by message 0, and dismissed by messages 1, 3 and 4.
	 */
	private ProgressDialog pdg; //加载时的加载框
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overwork_list);
		ls = (ListView) findViewById(R.id.app_overwork_list_item);

		ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);
		
		tv_qyear = (TextView) findViewById(R.id.tv_qyear);
		tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
		tv_pending = (TextView) findViewById(R.id.tv_pending);
		tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
		tv_successpend = (TextView) findViewById(R.id.tv_successpend);
		tv_over = (TextView) findViewById(R.id.tv_over);
		
		ll_pending = (LinearLayout) findViewById(R.id.ll_pending);
		ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);
		ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);
		ll_over = (LinearLayout) findViewById(R.id.ll_over);
		
		ll_Hint = (LinearLayout)findViewById(R.id.ll_Hint);
		tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);
		ll_HintEmpty = (LinearLayout)findViewById(R.id.ll_HintEmpty);
		ll_HintSumTime = (LinearLayout)findViewById(R.id.ll_HintSumTime);
		
		tv_sumvalidoverworktime = (TextView) findViewById(R.id.tv_sumvalidoverworktime);
		
		tv_Select1 = (TextView) findViewById(R.id.tv_select1);
		tv_Select2 = (TextView) findViewById(R.id.tv_select2);
		tv_Select3 = (TextView) findViewById(R.id.tv_select3);
		tv_Select4 = (TextView) findViewById(R.id.tv_select4);
		ll_List = (LinearLayout)findViewById(R.id.ll_List);

		//加载进度条
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载加班数据，请稍候...");
		// The user cannot cancel the dialog, so it stays up until a handler message dismisses it.
		pdg.setCancelable(false);
		pdg.show();

		// A caller may pass qyear and qmonth extras; with no extras at all the current date is
		// used instead.
		final Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			queryyear = bundle.getString("qyear");//年
			querymonth = bundle.getString("qmonth");//月
		} else {//无值，获取默认显示
			Time now = new Time("Asia/Shanghai"); //设置时区
			now.setToNow(); //获取当前时间
			int  nyear = now.year;
			// Time.month counts from 0, hence the +1: a January date gives month 0 and querymonth
			// "1".
			int  nmonth = now.month + 1;
			queryyear = String.valueOf(nyear).toString();
			querymonth = String.valueOf(nmonth).toString();
		}
		tv_qyear.setText(queryyear + "年");
		tv_qmonth.setText(querymonth + "月");
		
		//返回
		ImageButton btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppOverWorkList.this.finish();

			}
		});
		
		//年月选择
		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picker with stype "3" and the current year; request code 1143 ties its
				// result to onActivityResult.
				Intent intent = new Intent(AppOverWorkList.this, DialogHistoryList.class);
				intent.putExtra("stype", "3");
				intent.putExtra("qyear", queryyear);
				startActivityForResult(intent, 1143);
			}
		});
		
		// The list request runs off the main thread, and its result reaches the views only through
		// listHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() { //开启多线程加载
			@Override
			public void run() {
				initMyAttendanceList();
			}
		});

	}
	public void onTestClick(View view) {
		// Opens the image pager only for one fixed user id; for any other user the tap does
		// nothing.
		if (CurrentUser.getUserId().equals("1117")) {
			Intent intentViewPager = new Intent();
			intentViewPager.setClass(this, ImageViewPagerActivity.class);
			startActivity(intentViewPager);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored and the current month stays on screen. When the
		// picker returns OK without data, the list is reloaded for the same year and month.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1143: //历史年月
					if (data != null) {
						this.queryyear = data.getStringExtra("qyear");
						this.querymonth = data.getStringExtra("qmonth");
					}
					// Reloads in the background; message 1 then either starts a counts refresh or
					// resets the counters to 0 when the new month has no rows.
					MainActivity.cachedThreadPool.execute(new Runnable(){
						@Override
						public void run(){
							initMyAttendanceList();
						}
					});
					break;
				default:
					break;
			}
		}
	}
	//待审批
	public void onPendingClick(View view) {
		// A counter showing "0" ignores taps, so no empty filter runs. Example: tv_pending showing
		// "3" sets isClickQuery to 1, shows only tv_Select1 and posts SearchType 0.
		if(!tv_pending.getText().toString().equals("0")){
			isClickQuery = 1; 
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			tv_Select4.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() { //开启多线程加载
				@Override
				public void run() {
					// Message 0 is queued before message 4, so the spinner shows before the filter
					// runs, and message 4 then dismisses it.
					listHandler.sendEmptyMessage(0); //加载进度条显示
					//将数据写入message 传递到UI线程显示
					Message mesSearchAttendanceList = listHandler.obtainMessage();
					mesSearchAttendanceList.what = 4;
					Bundle data = new Bundle();
					// SearchType 0 maps to the state text 审批中 in message 4.
					data.putInt("SearchType", 0);
					mesSearchAttendanceList.setData(data);
					mesSearchAttendanceList.sendToTarget();

				}
			});
		}
	}
	
	//审批通过
	public void onSuccessPendClick(View view) {
		// Same flow as onPendingClick, with SearchType 1 matching rows whose state is 审批通过.
		if(!tv_successpend.getText().toString().equals("0")){
			isClickQuery = 2; 
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.VISIBLE);
			tv_Select3.setVisibility(View.GONE);
			tv_Select4.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() { //开启多线程加载
				@Override
				public void run() {
					listHandler.sendEmptyMessage(0); //加载进度条显示
					//将数据写入message 传递到UI线程显示
					Message mesSearchAttendanceList = listHandler.obtainMessage();
					mesSearchAttendanceList.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 1);
					mesSearchAttendanceList.setData(data);
					mesSearchAttendanceList.sendToTarget();

				}
			});
		}
	}
	
	//审批未通过
	public void onFailurePnedClick(View view) {
		// Same flow as onPendingClick, with SearchType 2 matching rows whose state is 审批不通过.
		if(!tv_failurepend.getText().toString().equals("0")){
			isClickQuery = 3; 
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.VISIBLE);
			tv_Select4.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() { //开启多线程加载
				@Override
				public void run() {
					listHandler.sendEmptyMessage(0); //加载进度条显示
					//将数据写入message 传递到UI线程显示
					Message mesSearchAttendanceList = listHandler.obtainMessage();
					mesSearchAttendanceList.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 2);
					mesSearchAttendanceList.setData(data);
					mesSearchAttendanceList.sendToTarget();

				}
			});
		}
	}
	
	//无需审批
	public void onOverClick(View view) {
		// Same flow as onPendingClick, with SearchType 3 matching rows whose state is 无需审批.
		if(!tv_over.getText().toString().equals("0")){
			isClickQuery = 4; 
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			tv_Select4.setVisibility(View.VISIBLE);
			MainActivity.cachedThreadPool.execute(new Runnable() { //开启多线程加载
				@Override
				public void run() {
					listHandler.sendEmptyMessage(0); //加载进度条显示
					//将数据写入message 传递到UI线程显示
					Message mesSearchAttendanceList = listHandler.obtainMessage();
					mesSearchAttendanceList.what = 4;
					Bundle data = new Bundle();
					data.putInt("SearchType", 3);
					mesSearchAttendanceList.setData(data);
					mesSearchAttendanceList.sendToTarget();

				}
			});
		}
	}
	/* 查询*/
	private void initMyAttendanceList() {
		// Runs on a pool thread and sends one POST for the month's rows. On HTTP 200 with Result
		// true it rebuilds list and posts message 1; any other status, a false Result or any
		// exception posts message 3.
		HttpURLConnection uc = null;
		Boolean bResult = false;

		try {
			URL url = null;
			// Parameters travel in the query string: access key, current user id, nyear and
			// nmonth, while the counts request names the last two qyear and qmonth.
			url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overwork_list_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + ""
					+ "&nyear=" + queryyear + "&nmonth=" + querymonth);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				uc = https;
			} else {
				uc = (HttpURLConnection) url.openConnection();
			}
			// The timeout resources hold seconds and are multiplied into milliseconds, so a value
			// of "30" becomes 30000 ms.
			uc.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			uc.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			uc.setDoInput(true);
			// Output is enabled because a multipart body is written, even though all query data is
			// in the URL.
			uc.setDoOutput(true);
			uc.setUseCaches(false);

			uc.setRequestMethod("POST");

			// The body is one form-data part named getOverWorklist with the fixed value
			// IWantToGetOverWorkList, followed by the closing delimiter --+++++--.
			final String BOUNDARY = "+++++";
			uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			final String TWO_HYPHENS = "--", LINE_END = "\r\n", CONTENT_DISPOSITION = "Content-Disposition: form-data; "
					+ "name=\"", PARA_END = "\";", PARA_VALUE = "IWantToGetOverWorkList";

			String boundaryMessage = TWO_HYPHENS + BOUNDARY + LINE_END + CONTENT_DISPOSITION + "getOverWorklist" + PARA_END + LINE_END + LINE_END
					+ PARA_VALUE;

			byte[] boundaryBytes = boundaryMessage.getBytes("UTF-8");

			byte[] endBoundaryBytes = (LINE_END + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END).getBytes("UTF-8");

			uc.connect();
			InputStream is = null;
			OutputStream os = null;
			try {
				// The body is fully written and the stream closed before getResponseCode, which
				// waits for the reply.
				os = uc.getOutputStream();
				os.write(boundaryBytes);
				os.write(endBoundaryBytes);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			//记录结果
			int responseCode = uc.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Map<String, List<String>> headers = uc.getHeaderFields();
			Log.d(TAG, "response headers: " + headers);

			byte[] buffer = new byte[1024];
			int count = 0;
			String result = null;
			try {
				is = uc.getInputStream(); //getInputStream to trigger get work
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes; a 5000-byte reply starts at 5000.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, uc.getContentLength()));

				// The loop stops once read returns -1 at end of stream, or 0.
				while ((count = is.read(buffer)) > 0) {
					bos.write(buffer, 0, count);
				}
				result = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the body.
			Log.d(TAG, result.substring(0, Math.min(256, result.length())));

			// A body that is not a JSON object throws here and ends as message 3.
			JSONObject jsonRealResult = new JSONObject(result);

			List<Map<String, Object>> cdlist = new ArrayList<Map<String, Object>>();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (jsonRealResult.getBoolean("Result")) {
					// The server's year and month replace the requested ones, so labels redrawn in
					// messages 1 and 2 show what the server answered.
					queryyear=String.valueOf(jsonRealResult.getInt("qyear"));
					querymonth=String.valueOf(jsonRealResult.getInt("qmonth"));
					this.IsEmpty = jsonRealResult.getInt("IsEmpty");
					// Rows are parsed only when IsEmpty is 1; otherwise list becomes an empty list
					// and message 1 shows the empty hint.
					if(IsEmpty==1){
						JSONArray jsonarr = new JSONArray(jsonRealResult.getString("OverWorkListDate"));
						for (int i = 0; i < jsonarr.length(); i++) {
							// tv_number is the 1-based position, so the third element gets "3".
							String intl= String.valueOf(i+1);
							JSONObject selectData = jsonarr.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("pairid", selectData.getString("pairid"));
							map.put("tv_number", intl); //序号
							map.put("tv_owpending", selectData.getString("tv_owpending")); //待审批/审批
							map.put("tv_sapprovestate", selectData.getString("tv_sapprovestate")); //状态
							// An empty address or remark is stored as 无.
							map.put("tv_address", selectData.getString("tv_address").isEmpty()?"无":selectData.getString("tv_address")); //地址  
							map.put("tv_remark", selectData.getString("tv_remark").isEmpty()?"无":selectData.getString("tv_remark")); //备注
							map.put("tv_smonthday", selectData.getString("tv_smonthday")); //日期
							cdlist.add(map);
						}
					}
					// list is replaced only on success, so a failed reload leaves the previous
					// month's rows bound.
					this.list = cdlist;
					bResult = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Either way the method ends with exactly one handler message.
		if (!bResult) {
			listHandler.sendEmptyMessage(3);
			return;
		} else {
			//将数据写入message 传递到UI线程显示，并显示小计
			Message mesSearchAttendanceList = listHandler.obtainMessage();
			mesSearchAttendanceList.what = 1;
			mesSearchAttendanceList.sendToTarget();
		}
	}
	//查询待审批，审批通过，审批不通过，无需审批总计，保存到listtj中
	private void initMyAttendanceTjInfo() {
		// Runs on a pool thread, started only by message 1 when IsEmpty is 1. Uses the same
		// connection setup and multipart body as initMyAttendanceList, but calls the summary
		// handler with qyear and qmonth, posting message 2 on success and 3 otherwise.
		HttpURLConnection uc = null;
		Boolean bResult = false;

		try {
			URL url = null;
			url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overwork_main_info_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear="+ queryyear +"&qmonth="+ querymonth + "");
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				uc = https;
			} else {
				uc = (HttpURLConnection) url.openConnection();
			}
			uc.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			uc.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);

			uc.setRequestMethod("POST");

			final String BOUNDARY = "+++++";
			uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			final String TWO_HYPHENS = "--", LINE_END = "\r\n", CONTENT_DISPOSITION = "Content-Disposition: form-data; "
					+ "name=\"", PARA_END = "\";", PARA_VALUE = "IWantToGetOverWorkList";

			String boundaryMessage = TWO_HYPHENS + BOUNDARY + LINE_END + CONTENT_DISPOSITION + "getOverWorklist" + PARA_END + LINE_END + LINE_END
					+ PARA_VALUE;

			byte[] boundaryBytes = boundaryMessage.getBytes("UTF-8");

			byte[] endBoundaryBytes = (LINE_END + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END).getBytes("UTF-8");

			uc.connect();
			InputStream is = null;
			OutputStream os = null;
			try {
				os = uc.getOutputStream();
				os.write(boundaryBytes);
				os.write(endBoundaryBytes);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			//记录结果
			int responseCode = uc.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Map<String, List<String>> headers = uc.getHeaderFields();
			Log.d(TAG, "response headers: " + headers);

			byte[] buffer = new byte[1024];
			int count = 0;
			String result = null;
			try {
				is = uc.getInputStream(); //getInputStream to trigger get work
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, uc.getContentLength()));

				while ((count = is.read(buffer)) > 0) {
					bos.write(buffer, 0, count);
				}
				result = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, result.substring(0, Math.min(256, result.length())));

			JSONObject jsonRealResult = new JSONObject(result);
			int pending, nopend, failurepend, successpend;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (jsonRealResult.getBoolean("Result")) {
					pending = jsonRealResult.getInt("Pending"); //待审批
					// NoPend is read second but stored last in tj.
					nopend = jsonRealResult.getInt("NoPend"); //无需审批
					failurepend = jsonRealResult.getInt("FailurePend"); //审批不通过
					successpend = jsonRealResult.getInt("SuccessPend"); //审批通过
					//总计小时数
					this.SumValidOverWorkTime=jsonRealResult.getDouble("SumValidOverWorkTime"); //有效小时数
					// The order fixes the indices message 2 reads: Pending 2, NoPend 5,
					// FailurePend 0, SuccessPend 1 give [2, 1, 0, 5].
					List<Integer> tj = new ArrayList<Integer>(); //新建数据
					tj.add(pending); //待远计
					tj.add(successpend); //通过数
					tj.add(failurepend); //失败数
					tj.add(nopend); //无需审批
					// listtj and SumValidOverWorkTime are written before message 2 is sent, and
					// message 2 reads both.
					listtj = tj;
					bResult = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!bResult) {
			listHandler.sendEmptyMessage(3);
			return;
		} else {
			//将数据写入message 传递到UI线程显示
			Message mesSearchAttendanceList = listHandler.obtainMessage();
			mesSearchAttendanceList.what = 2;
			mesSearchAttendanceList.sendToTarget();
		}
	}
	/**
	 * Makes every view change for the screen; message numbers are 0 show spinner, 1 bind full
	 * list, 2 fill counters, 3 failure, 4 status filter.
	 */
	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the handling thread's interrupt flag is set the message is dropped, though
			// super.handleMessage still runs.
			if (!Thread.currentThread().isInterrupted()) {
				int what = msg.what;
				switch (what) {
					case 0: //显示加载框
						pdg.show(); //显示进度框
						break;
					case 1: //调用界面显示值		 	
						// Binds the full list even when it is empty, so a month with no rows
						// leaves an empty list view.
						ls.setAdapter(new OverWorkListAdpter(AppOverWorkList.this, list));//添加数组适配器
						
						ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
							@Override
							public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
								// The cast requires getItemAtPosition to yield the HashMap rows
								// built in this class; the row's pairid is passed to
								// AppOverWorkInfo. This still works after filtering, because
								// message 4 swaps the adapter to listquery.
								HashMap<String, Object> obj = (HashMap<String, Object>) listView.getItemAtPosition(position);
								String opairid = String.valueOf(obj.get("pairid").toString());
								Intent intent = new Intent();
								intent.setClass(AppOverWorkList.this, AppOverWorkInfo.class);
								intent.putExtra("pairid", opairid);
								startActivity(intent);
								
							}
	
						});
	
						// Counts are fetched only when rows exist. The list and hour-total panel
						// are shown now, while the counters keep their previous values until
						// message 2 arrives.
						if (IsEmpty == 1) { //数量>0，显示总计
							
							
							MainActivity.cachedThreadPool.execute(new Runnable() { //加载总计值
								@Override
								public void run() {
									initMyAttendanceTjInfo();	
							
								}
							});
							
							ll_List.setVisibility(View.VISIBLE);
							ll_HintSumTime.setVisibility(View.VISIBLE);
							ll_HintEmpty.setVisibility(View.GONE);								
							
						}else{
							// No rows: the labels are redrawn from the server's month, the
							// counters are zeroed with the neutral colour, and the empty hint
							// replaces the list.
							tv_qyear.setText(queryyear+"年");
							tv_qmonth.setText(querymonth+"月");
							tv_pending.setText("0");
							tv_successpend.setText("0");
							tv_failurepend.setText("0");
							tv_over.setText("0");
							ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_HintEmpty.setVisibility(View.VISIBLE);
							ll_HintSumTime.setVisibility(View.GONE);
							ll_List.setVisibility(View.GONE);
						}
						//不管IsEmpty值如何，都加载listview 为0时窗体为空
	
						pdg.dismiss();
						break;
					case 2: //加载待审批，审批通过，审批不通过，无需审批值
						//总计值保存到listtj中
						tv_Select1.setVisibility(View.GONE);
						tv_Select2.setVisibility(View.GONE);
						tv_Select3.setVisibility(View.GONE);
						tv_Select4.setVisibility(View.GONE);
						ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						
						tv_pending.setText("0");
						tv_successpend.setText("0");
						tv_failurepend.setText("0");
						tv_over.setText("0");
						tv_sumvalidoverworktime.setText("0.0");
						
						tv_qyear.setText(queryyear+"年");
						tv_qmonth.setText(querymonth+"月");
						
						List<Integer> listtj = AppOverWorkList.this.listtj;
						if (listtj.get(0) > 0) { //待远计
							ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
							tv_pending.setText(listtj.get(0).toString());							
						}
						if (listtj.get(1) > 0) { //通过数							
							ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
							tv_successpend.setText(listtj.get(1).toString());																
						}
						if (listtj.get(2) > 0) { //失败数
							ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
							tv_failurepend.setText(listtj.get(2).toString());	
						}
						if (listtj.get(3) > 0) { //无需审批
							ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_successpend));
							tv_over.setText(listtj.get(3).toString());
						}
						// With a total of 0 the reset text "0.0" stays; a total such as 12.5 is
						// shown bold and enlarged.
						if (SumValidOverWorkTime > 0) { 
							tv_sumvalidoverworktime.setText(Html.fromHtml("<b><big>"+String.valueOf(SumValidOverWorkTime)+"</big></b>"));
						}
						break;	
					case 3: //执行数据查询传参出错
						// Only the spinner is dismissed; the views keep the last successful data.
						pdg.dismiss();
						break;
					case 4: //提取 审批通过，审批不通过，无需审批等数据
						// SearchType picks the exact state text to match; an unknown value leaves
						// it empty, so no row matches and the list becomes empty.
						int stype = msg.getData().getInt("SearchType");
						String othumbtype="";
						switch (stype) {
						case 0: //审批中
							othumbtype="审批中";
							break;
						case 1: //审批通过
							othumbtype="审批通过";
							break;
						case 2: //审批不通过
							othumbtype="审批不通过";
							break;
						case 3: //无需审批
							othumbtype="无需审批";
							break;
						default:
							break;
						}
						List<Map<String, Object>> cdlist = new ArrayList<Map<String, Object>>(); //转换listquery
						int ons = 1;
						// Keeps rows whose state equals the chosen text and renumbers the hits
						// from 1. Rows with states 审批中, 审批通过, 无需审批, 审批通过 under SearchType 1 give
						// two rows numbered "1" and "2". Other fields are copied unchanged,
						// including the 无 placeholders.
						for (int i = 0; i < list.size(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();  
							String sapprovestate=(String) list.get(i).get("tv_sapprovestate"); //状态
							if(sapprovestate.equals(othumbtype)){
								String intls= String.valueOf(ons);
								map.put("pairid", list.get(i).get("pairid"));
								map.put("tv_number", intls); //序号
								map.put("tv_owpending", list.get(i).get("tv_owpending")); //待审批/审批
								map.put("tv_sapprovestate", list.get(i).get("tv_sapprovestate")); //状态
								map.put("tv_address", list.get(i).get("tv_address"));
								map.put("tv_remark", list.get(i).get("tv_remark"));
								map.put("tv_smonthday", list.get(i).get("tv_smonthday"));
								cdlist.add(map);
								ons++;
							}
						}
						listquery = cdlist;
						// Only the adapter changes; the item click listener set by message 1 stays
						// and now resolves rows from listquery.
						ls.setAdapter(new OverWorkListAdpter(AppOverWorkList.this, listquery));//添加数组适配器						
						
						pdg.dismiss();
						break;
	
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};

}
