/*
 * Posts one schedule entry to the server in the background and reports the outcome to the user.
 * onPreExecute shows a non-cancelable spinner, doInBackground checks connectivity and calls
 * addSchedule2Server, and onPostExecute maps the returned code to a toast, dismisses the spinner
 * and finishes the hosting Activity. A static flag shared by all instances makes a task started
 * while another is running return 2 without contacting the server.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONObject;

public class ScheduleAddTask extends AsyncTask<ScheduleAddModel,Void,Integer> {
	/**
	 * Set in doInBackground and cleared only in onPostExecute, so the early -1 and 2 returns still
	 * reset it once the task completes.
	 */
	private static Boolean isAdding=false;
	private ProgressDialog mainPd;
	private Context context;
	public ScheduleAddTask(Context context){
		this.context=context;
	}
	@Override
	protected void onPreExecute() {
		mainPd = new ProgressDialog(context);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("请稍候...");
		mainPd.setCancelable(false);
		mainPd.show();
	}
	@Override
	protected Integer doInBackground(ScheduleAddModel... params) {
		// For 2, onPostExecute shows no toast but still clears the flag, dismisses the spinner and
		// closes the Activity.
		if(isAdding){
			return 2;
		}
		isAdding=true;
		ConnectivityManager connMgr = (ConnectivityManager)
				 context.getSystemService(Context.CONNECTIVITY_SERVICE);
				 NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				 if (networkInfo == null) {
					 return -1;
				 }
				 // Only a connected network whose type name is wifi, mobile or cellular, compared
				 // in lower case, passes; anything else yields -1.
				 String netType=networkInfo.getTypeName();
				 if (networkInfo.isConnected()&&(netType.toLowerCase().equals("wifi")||
						 netType.toLowerCase().equals("mobile")||
						 netType.toLowerCase().equals("cellular"))
						 ){
				 } else {
					 return -1;
				 }
		int result=0;
		// Any exception, including the IOException getInputStream throws on an error status or a
		// JSON parse failure, leaves result at 0, which shows the server-error toast.
		try {
			result=addSchedule2Server(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	protected void onPostExecute(Integer result) {
		isAdding=false;
		switch (result) {
		case -1:
			Toast.makeText(context, "网络连接不可用，请稍后再试！（日程添加）", Toast.LENGTH_SHORT).show();
			break;
		case 0:
			Toast.makeText(context, "服务器异常，操作失败！（日程添加）", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Toast.makeText(context, "该信息已添加至我的日程！", Toast.LENGTH_SHORT).show();
			OfflineMsgHelper.updateWorkModuleNum(context,4,3);
			OfflineMsgHelper.updateHomePageNum(context,4,3);
			break;
		default:
			break;
		}
		// The context must be an Activity for these casts; finish is reached for every result
		// code, not only success.
		if(mainPd.isShowing() && !((Activity)context).isDestroyed()){
			mainPd.dismiss();
		}
		if(!((Activity)context).isFinishing()){
			((Activity)context).finish();			
		}
	}
	private int addSchedule2Server(ScheduleAddModel model) throws Exception {
		URL url = new URL( ConfigHelper.getServerWebRoot(context) 
				+ context.getString(R.string.server_add_schedule_handler) 
				+"?key=" +  ConfigHelper.getAppClientAccessServerKey() 
				+ "&uid=" +  CurrentUser.getUserId());

		HttpURLConnection conn;
		if(ConfigHelper.getUseHttps(context)){
			if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
				ToolHelper.trustAllHosts();
			}
			HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
			conn=https;
			if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
				https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			}
		}
		else
			conn = (HttpURLConnection) url.openConnection();

		// The timeout resources hold seconds, so a value of 30 becomes 30000 ms.
		conn.setConnectTimeout(Integer
				.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
		conn.setReadTimeout(Integer
				.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
		// 设置允许输入
		conn.setDoInput(true);
		// 设置允许输出
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// 设置请求方式为POST
		conn.setRequestMethod("POST");
		// 添加分隔符
		conn.setRequestProperty("Content-Type", "multipart/form-data; " +
				"boundary="
				+ "+++++");
		// 写参数数据
		StringBuilder writePara = new StringBuilder();
		// The body is --+++++ CRLF, a Content-Disposition line naming field AddScheduleParam, a
		// blank line, the model JSON, then CRLF --+++++-- CRLF as the closing boundary.
		writePara.append("--" + "+++++" + "\r\n");
		writePara.append("Content-Disposition: form-data; ");
		writePara.append("name=\"" + "AddScheduleParam" + "\";\r\n\r\n");
		writePara.append(model.toJson()); 


		byte[] byteContent = writePara.toString().getBytes("UTF-8");
		byte[] endBoundaryData = "\r\n--+++++--\r\n".getBytes("UTF-8");

		conn.connect();


		OutputStream output = null;
		InputStream input = null;

		try {
			output = conn.getOutputStream();
			output.write(byteContent);
			output.write(endBoundaryData);
			output.flush();

		} finally {
			DownloadHelper.safeClose(output);
		}


		int nResponseCode = conn.getResponseCode();

		String charset = "UTF-8";
		try {
			input = conn.getInputStream();
			// getContentLength is -1 when the length is unknown, so the buffer then starts at 1024
			// bytes and grows as needed.
			ByteArrayOutputStream bos =  new ByteArrayOutputStream(Math.max(1024,
					conn.getContentLength()));
			byte[] buf = new byte[1024];
			int readLen = -1;
			while ((readLen = input.read(buf)) > 0) {
				bos.write(buf, 0, readLen);

			}
			String outpu=new String(bos.toString(charset));

			JSONObject rootObject = new JSONObject(outpu);
			// Success needs both a 200 status and a Result value of true; a missing Result key
			// throws and ends as 0 in doInBackground.
			if(nResponseCode==200)
				if(rootObject.getBoolean("Result"))
					return 1;
		} finally {
			DownloadHelper.safeClose(input);
		}
		return 0;
	}
}
