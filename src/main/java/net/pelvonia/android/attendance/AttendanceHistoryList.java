/*
 * Shows one year's attendance history as a list of monthly entries and lets the user step to an
 * earlier or later year or open a month's details. onCreate reads the starting year and shows a
 * spinner. It then runs initMyAttendanceHistoryList on MainActivity's shared thread pool, and the
 * year arrows rerun it after changing queryyear. That worker posts to the server and parses the
 * JSON into listHistory and listOtherYear. It then messages searchAttendanceListHandler, which
 * rebinds the list on the UI thread, shows each year arrow only when another year lies on that
 * side, and dismisses the spinner.
 */
package net.pelvonia.android.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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

import net.pelvonia.android.adapters.AttendanceHistoryListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示用户的打卡历史详细记录
 */
public class AttendanceHistoryList extends Activity {

    private static final String TAG = "AttendanceHistoryList";

    /**
     * Non-cancelable spinner; the handler dismisses it on both the success path (1) and the
     * failure path (2).
     */
    private ProgressDialog pdg;
    
    private TextView tv_qyear;
    /**
     * Year-step controls; every successful result hides both, then reshows each only if
     * listOtherYear holds a year on that side.
     */
    private TextView tv_subyear;
    private TextView tv_addyear;
    
    private ListView lsStatistical;
    
    /**
     * Year as integer text, sent as qyear; the arrows change it on the UI thread and the worker
     * reads it to build the URL.
     */
    private String queryyear;
    /**
     * Last year successfully displayed; it stays null until the first success.
     */
    private String shownyear;
    /**
     * One map per row, each holding only the key tv_monthAttendance; replaced only after a
     * successful parse.
     */
    private List<Map<String, Object>> listHistory;
    
    List<Integer> listOtherYear = new ArrayList<Integer>();
	
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_attendance_history_list);

        lsStatistical = (ListView) findViewById(R.id.app_attendance_history_list_item);
        
        tv_qyear = (TextView) this.findViewById(R.id.tv_qyear);
        tv_subyear = (TextView) this.findViewById(R.id.tv_subyear);
        tv_addyear = (TextView) this.findViewById(R.id.tv_addyear);
        
        // The starting Intent must carry extras with "qyear" as integer text, because the arrow
        // handlers parse it with Integer.valueOf.
        queryyear = this.getIntent().getExtras().getString("qyear");
    	//加载框
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条  
		pdg.setMessage("正在加载考勤数据，请稍候...");// 设置进度条的提示信息  
		pdg.setCancelable(false);// 设置对话框不可取消  
		pdg.show();
		
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttendanceHistoryList.this.finish();
            }
        });
        
        tv_subyear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The year text is decremented before the reload is queued, so the worker builds
            	// its URL from the new value.
            	queryyear = String.valueOf((Integer.valueOf(queryyear)-1));
            	//重新加载上一年的考勤历史数据
            	Runnable r = new Runnable() {
        			@Override
        			public void run() {
        				initMyAttendanceHistoryList();
        			}
        		};
        		MainActivity.cachedThreadPool.execute(r);
            }
        });
        
        tv_addyear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	queryyear = String.valueOf((Integer.valueOf(queryyear)+1));
            	//重新加载下一年的考勤历史数据
            	Runnable r = new Runnable() {
        			@Override
        			public void run() {
        				initMyAttendanceHistoryList();
        			}
        		};
        		MainActivity.cachedThreadPool.execute(r);
            }
        });


		// The first load runs on a pool thread because it does blocking network I/O.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				initMyAttendanceHistoryList();
			}
		};
		MainActivity.cachedThreadPool.execute(r);
    }
    
    
    
 
    /**
     * Builds a GET-style URL carrying key, uid and qyear, POSTs a single multipart field, and
     * reads the whole body as UTF-8 JSON. It then signals the handler with 1 on success or 2 on
     * any failure. It runs off the UI thread, so it updates only fields and never views.
     */
    private void initMyAttendanceHistoryList(){
		Boolean bln = false;
		HttpURLConnection conn = null;
		try {
			byte[] data;
			byte[] end_data;

			String serverUrl = ConfigHelper.getServerWebRoot(this)
					+ this.getResources().getString(
							R.string.server_attendance_history_list_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" 
					+ CurrentUser.getUserId()
					+ "&qyear="
					+ queryyear
					;

			// The same boundary must appear in the Content-Type header and in the body delimiters
			// built below.
			String BOUNDARY = "+++++"; // 数据分隔线

			URL url = new URL(serverUrl);
			// When the config enables HTTPS and server_real_https is false, ToolHelper's host
			// trust and hostname verifier are installed for this connection.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The resource strings hold seconds, and multiplying by 1000 gives the milliseconds
			// these setters expect.
			conn.setConnectTimeout(Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000);
			// 允许输入输出
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 使用POST方法
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			// 构造参数
			// 普通字段
			data = ("--" + BOUNDARY + "\r\n"//
					+ "Content-Disposition: form-data; name=\"getattendancelist\";"
					+ "\r\n\r\n" + "IWantToGetAttendanceList").getBytes("UTF-8");
			// 结尾处
			end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

			conn.connect();
			OutputStream output = null;
			InputStream input = null;
			try {
				output = conn.getOutputStream();
				// The body is the one form field followed by the closing delimiter.
				output.write(data);
				output.write(end_data);
				output.flush();
			} finally {
				DownloadHelper.safeClose(output);
			}

			// 读取反馈内容
			int response_code = conn.getResponseCode();
			Log.d(TAG, "response code: " + response_code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			// 直接读取为字符串
			String response_text;
			try {
				input = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes. For example, -1 gives 1024 and 5000 gives 5000.
				int expected_len = conn.getContentLength();
				expected_len = Math.max(1024, expected_len);
				ByteArrayOutputStream str_buf = new ByteArrayOutputStream(expected_len);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = input.read(buf)) > 0) {
					str_buf.write(buf, 0, len);
				}
				response_text = str_buf.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(input);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, response_text.substring(0, Math.min(256, response_text.length())));

			// A body that is not JSON throws here; the catch leaves bln false, so message 2 is
			// sent.
			JSONObject json = new JSONObject(response_text);

			List<Map<String, Object>> listItem = null;
			// Success needs both HTTP 200 and a true "Result"; anything else leaves listItem null
			// and bln false.
			if (response_code == 200 && json.getBoolean("Result")) {
				listItem = new ArrayList<Map<String, Object>>();
				JSONArray listHistory = new JSONArray(json.getString("AttendanceHistoryList"));
				
				for (int i = 0; i < listHistory.length(); i++) {

					JSONObject a = listHistory.getJSONObject(i);

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tv_monthAttendance", a.getString("tv_monthAttendance"));

					listItem.add(map);
					String.valueOf(i + 1);
				}
				// listHistory is assigned before the other-years array is parsed. A missing
				// "AttendanceOtherHistoryList" therefore throws after the rows are already
				// replaced, yet still reports failure.
				this.listHistory = listItem;
				
				//生成其他年份列表
				JSONArray listOtherHistory = new JSONArray(json.getString("AttendanceOtherHistoryList"));
				List<Integer> otherYears = new ArrayList<Integer>();
				for(int i = 0; i < listOtherHistory.length(); i++) {
					JSONObject a = listOtherHistory.getJSONObject(i);
					otherYears.add(a.getInt("YEAR"));
				}
				listOtherYear = otherYears;
				
				
				bln = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is released on every path, including exceptions.
			if (conn != null)
				conn.disconnect();
		}
		
		
		// The handler is created during construction on the main thread, so both messages are
		// processed on the UI thread.
		if(!bln){
			searchAttendanceListHandler.sendEmptyMessage(2);
		}else{
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
    	
    }
    
    

    private Handler searchAttendanceListHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
        	if (!Thread.currentThread().isInterrupted()) {//判断线程是否结束
        		switch (msg.what) {
        		case 0:
        			pdg.show();
        		case 1:
        			// shownyear changes only here, so it always names a year the server answered
        			// successfully.
        			tv_qyear.setText(queryyear+"年");
        			shownyear = queryyear;
                	tv_subyear.setVisibility(View.GONE);
                	tv_addyear.setVisibility(View.GONE);
        			lsStatistical.setAdapter(new AttendanceHistoryListAdpter(AttendanceHistoryList.this, listHistory));
        			lsStatistical.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Map<String, Object> map = (HashMap<String, Object>) parent.getItemAtPosition(position);
                            // The month comes from the first two characters with "月" removed. For
                            // example, "3月…" gives "3" and "12月…" gives "12".
                            String qmonth = String.valueOf(map.get("tv_monthAttendance").toString()).substring(0, 2).replace("月", "");
                            Intent intent = new Intent();
                            intent.setClass(AttendanceHistoryList.this, AppAttendanceList.class); //指定跳转Activity
                            // The year is taken from the label, so it is the displayed year with
                            // "年" stripped.
                            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
                            intent.putExtra("qmonth", qmonth);
                            startActivity(intent);  //切换Activity
                        }
                    });
        			
    				//判断查询年份是否可以继续累加或递减
    	    		if(listOtherYear.size()>0){
    	    			Integer c = 0;
    	    			for (Integer t : listOtherYear) {    	    				
    	    				//累加条件
    	    				if(t > Integer.valueOf(queryyear) && tv_addyear.getVisibility()==View.GONE){
    	    					tv_addyear.setVisibility(View.VISIBLE);
    	    					c++;
    	    				}
    	    				//递减
    	    				if(Integer.valueOf(queryyear) > t && tv_subyear.getVisibility()==View.GONE){
            					tv_subyear.setVisibility(View.VISIBLE);
            					c++;
            				}
    		    		}
    	    		}
    	    		pdg.dismiss();
    	    		break;
        		case 2:
        			// On failure the year rolls back to the one on screen, so the next arrow click
        			// steps from the displayed year. Before the first success, shownyear is null
        			// and the failed value stays in queryyear.
        			if (shownyear != null) {
        				queryyear = shownyear;
        			}
        			Toast.makeText(AttendanceHistoryList.this, "加载考勤数据失败", Toast.LENGTH_SHORT).show();
        			pdg.dismiss();
        			break;
        		}
        		super.handleMessage(msg);
        	}
        }
    };
    
    


}
