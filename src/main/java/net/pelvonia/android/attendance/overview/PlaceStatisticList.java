/*
 * Shows one attendance summary list for a place. onCreate inflates the layout. initComponent then
 * binds the views, shows a spinner that cannot be cancelled, copies the intent extras into fields
 * and hands initAttendanceListO to the shared MainActivity thread pool. That method posts a
 * multipart request, but the actual filters travel in the query string; it parses the JSON reply
 * into row maps stored in listPlaceMap, then sends message 1 on success or 2 on any failure. The
 * handler runs on the main thread and either fills the header texts and adapter, or dismisses the
 * spinner and shows a toast. The extras fields are written once before the worker starts and are
 * only read afterwards.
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

import net.pelvonia.android.adapters.AttendancePlaceStatisticalListAdpter;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考勤总汇详细信息列表
 */
public class PlaceStatisticList extends Activity {

	private TextView tv_nowWeekDay;
	private TextView tv_nowDate;
	private ListView listPlace;
	private TextView tv_workPlace;
	private TextView tv_title;
	private String nowWeekDay="";
	private String nowDate="";
	private int typeId=-1;
	private String placeID="";
	private int stateId=-1;
	private int tjId=-1;
	private String placeName="";
	private int funcid=0;
	private ProgressDialog pdg;
	private static final String TAG = "PlaceStatisticList"; 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_attendance_statistic_list);
		initComponent();// 初始化控件
	}

	private void initComponent() {
		//地点集合
		listPlace=(ListView) findViewById(R.id.app_attendance_place_statistic_list_item);
		tv_nowWeekDay=(TextView) findViewById(R.id.tv_nowWeekDay);
		tv_nowDate=(TextView) findViewById(R.id.tv_nowDate);
		tv_workPlace=(TextView) findViewById(R.id.tv_workPlace);
		tv_title=(TextView) findViewById(R.id.tv_title);
		
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		
		// getExtras is used without a null check, so the starting intent must carry these extras;
		// getInt returns 0 for an absent key.
		Bundle bundle=getIntent().getExtras();
		nowWeekDay=bundle.getString("nowWeekDay");
		nowDate=bundle.getString("nowDate");
		typeId=bundle.getInt("typeId");
		tjId=bundle.getInt("tjId");
		placeID=bundle.getString("placeID");
		stateId=bundle.getInt("stateId");
		placeName=bundle.getString("placeName");
		funcid=bundle.getInt("funcid");
		
		ImageButton btnClose = (ImageButton) findViewById(R.id.btn_back);
		btnClose.setOnTouchListener(ToolHelper.TouchDark);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Runs the network call off the main thread; its outcome comes back only through
		// searchAttendanceListHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				//根据地点获取对应员工考勤信息
				initAttendanceListO();
			}
		});
	}
	
	/**
	 * Rows for the adapter, each a map holding tv_userName and tv_sginInInfo; the worker assigns
	 * it just before sending message 1, so the handler sees it filled.
	 */
	private List<Map<String, Object>> listPlaceMap;
	
	/**
	 * Created on the main thread during field initialisation, so handleMessage runs there and may
	 * touch views: what 1 renders, what 2 reports failure.
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Case 0 shows the spinner again and then falls into case 1, which renders the
				// list and dismisses it.
				case 0:
					pdg.show();
					// falls through to render the list
				case 1:
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					// funcid 0 builds a place, period and status header; any other value shows
					// only the place name with the not-clocked-in title.
					if(funcid==0){
						String dateType="";//上午 下午
						// stateId below 3 counts as morning, otherwise afternoon, and the period
						// tag appears only when typeId is 1. Example: placeName P, stateId 1,
						// typeId 1, tjId 1 gives P-(上午)迟到; with typeId 0 it gives P-迟到.
						if(stateId<3){
							dateType=typeId==1?"(上午)":"";
						}else{
							dateType=typeId==1?"(下午)":"";
						}
						// tjId 0 maps to on time, 1 to late, 2 to left early, and any other value
						// to 无.
						tv_workPlace.setText(placeName+"-"+dateType+(tjId==0?"准时":(tjId==1?"迟到":(tjId==2?"早退":"无"))));
						// typeId 1 and 0 pick the two title variants; any other value shows 无.
						tv_title.setText(typeId==1?"考勤汇总-非驻外":(typeId==0?"考勤汇总-驻外":"无"));
					}else{
						tv_workPlace.setText(placeName);
						tv_title.setText("考勤汇总-当日未打卡");
					}
					listPlace.setAdapter(new AttendancePlaceStatisticalListAdpter(PlaceStatisticList.this, listPlaceMap));
					
					pdg.dismiss();
					break;
				case 2:
					pdg.dismiss();
					Toast.makeText(PlaceStatisticList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * 根据地点获取对应考员工情信息
	 */
	private void initAttendanceListO(){
		Boolean isOK=false;
		try {
			String strNowDate=nowDate;
			// Turns the displayed form Y年M月D日 into Y-M-D for the qdate parameter; the digits are
			// neither padded nor reordered.
			strNowDate=strNowDate.replace("年", "-");
			strNowDate=strNowDate.replace("月", "-");
			strNowDate=strNowDate.replace("日", "");
			// Place, date, stateId, tjId, funcid and the access key all travel in the query
			// string, not in the posted body.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_attendance_place_statistic_list_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&pid="+placeID+"&qdate="+strNowDate+"&sid="+stateId+"&tid="+tjId+"&fid="+funcid);
			HttpURLConnection conn;

			// With HTTPS on and the server_real_https resource false, ToolHelper.trustAllHosts and
			// DO_NOT_VERIFY are applied before and after opening; otherwise platform defaults
			// apply.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The timeout resources are in seconds and are scaled to milliseconds; a non-numeric
			// value throws and ends in message 2.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The body is a single multipart field named getAttandencePlaceList with a fixed
			// value, framed by the opening boundary, a blank line after the disposition, and the
			// closing --BOUNDARY-- line.
			String BOUNDARY = "+++++";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			String startBoundary = "--" + BOUNDARY + "\r\n";
			// 参数名和参数值在http报文中的位置是content-dispostion字段后面跟一空行，然后就是参数值
			String contentDisposition = "Content-Disposition: form-data; name=\"" + ("getAttandencePlaceList") + "\";";
			String content = "\r\n\r\n" + ("IWantToGetAttandencePlaceList");
			String boundary = "\r\n--" + BOUNDARY + "--\r\n";
			byte[] start = startBoundary.getBytes("UTF-8"), cd = contentDisposition.getBytes("UTF-8"), cnt = content.getBytes("UTF-8");
			byte[] end = boundary.getBytes("UTF-8");
			OutputStream out = null;
			conn.connect();
			try {
				out = conn.getOutputStream();
				out.write(start);
				out.write(cd);
				out.write(cnt);
				out.write(end);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			// For error statuses getInputStream below throws, which lands in the catch and yields
			// message 2.
			int respnCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + respnCode);
			
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			
			InputStream in = null;
			String response;
			try {
				in = conn.getInputStream();
				// getContentLength is -1 when the length is unknown, so the buffer starts at no
				// less than 1024 bytes.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] readed = new byte[1024];
				int present;
				// read returns -1 at end of stream, which ends the loop.
				while ((present = in.read(readed)) > 0) {
					buffer.write(readed, 0, present);
				}

				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the body.
			Log.d(TAG,response.substring(0, Math.min(256, response.length())));
			
			// The body is parsed before the status check, so a reply that is not JSON also throws
			// into the catch.
			JSONObject getResult = new JSONObject(response);
			
			List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
			
			// Only a 200 status together with Result true sets listPlaceMap and isOK; an empty
			// array still counts as success and renders an empty list.
			if (respnCode == 200) {
				boolean result = getResult.getBoolean("Result");
				if (result) {
					
					String jsonATR = getResult.getString("AttendancePlaceStatisticList");
					JSONArray jsonArrayATR = new JSONArray(jsonATR);
					int nguanjianzi = 0;
					for (int k = 0; k < jsonArrayATR.length(); k++) {
						nguanjianzi++;
						String guanjianzi = nguanjianzi + "";
						JSONObject scheduleInfo = jsonArrayATR.getJSONObject(k);
						Map<String, Object> map = new HashMap<String, Object>();
						// Only these two fields are copied per row, under the same keys the JSON
						// uses.
						map.put("tv_userName", scheduleInfo.getString("tv_userName"));
						map.put("tv_sginInInfo", scheduleInfo.getString("tv_sginInInfo"));
						
						listMap.add(map);
					}
					
					listPlaceMap=listMap;
					isOK=true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Every failure path, whether thrown or Result false, ends here with message 2 and nothing
		// rendered.
		if(!isOK){
			searchAttendanceListHandler.sendEmptyMessage(2);
			return;
		}
		Message message = searchAttendanceListHandler.obtainMessage();
		message.what = 1;
		message.sendToTarget();
		
	}
	
}
