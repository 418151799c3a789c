/*
 * Fetches the current user's salary-slip list on a background thread and hands the outcome to a
 * subclass. Creating an instance starts it at once: doInBackground runs downloadSalary with the
 * given kind, and the subclass's onPostExecute then gets a SalaryResultSet on the UI thread.
 * downloadSalary checks connectivity and POSTs salaryParam as a single multipart form field to the
 * configured handler. For kind "list" it splits the reply into SalaryModel entries.
 */
package net.pelvonia.android.work.salary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

public abstract class SalaryDownTask extends AsyncTask<Void, Void, SalaryResultSet> {

	private String kind;
	private Context context;
	/**
	 * Sent as the value of the one ArticleParam form field; SalaryListDownTask passes an empty
	 * string, which sends an empty field.
	 */
	private String salaryParam;
	
	/**
	 * execute() runs inside the constructor, so every new instance starts work immediately. It
	 * must therefore be created on the UI thread, and each instance runs only once.
	 */
	public SalaryDownTask(Context context,String kind,String salaryParam){
		this.context = context;
		this.kind = kind;
		this.salaryParam = salaryParam;
		execute();
	}
	
    @Override
    protected SalaryResultSet doInBackground(Void... parms) {
    	return downloadSalary(kind);
    }

    @Override
    protected abstract void onPostExecute(SalaryResultSet res);
    
    
    private SalaryResultSet downloadSalary(String kind) {
		
		// ////////初始化网络连接和获取资讯/////////////
		SalaryResultSet resultSet = new SalaryResultSet();

		// /////检测网络状态////////////

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, the result goes back with resultCode still -1 and salaryList
		// null.
		if (netInfo == null) {
			return resultSet;
		}

		String networkTypeName = netInfo.getTypeName();
		boolean isNetWorkAvailable = false;
		// The type name is compared in lower case, so "WIFI" and "MOBILE" match. A connected type
		// such as ETHERNET still leaves isNetWorkAvailable false and resultCode -1.
		if (netInfo.isConnected() && (networkTypeName.toLowerCase().equals("wifi") || networkTypeName.toLowerCase().equals("mobile")
		  || networkTypeName.toLowerCase().equals("cellular"))) {
			isNetWorkAvailable = true;
		}

		if (isNetWorkAvailable) {
			try {
				// A code of 0 means a request was attempted. It stays 0 if anything below throws
				// or the server answers with something other than 200.
				resultSet.resultCode = 0;

				//服务器方法：返回当前用户最近12条工资条
				URL url = new URL(ConfigHelper.getServerWebRoot(context)
						+ context.getString(R.string.server_salary_list_handler)
						+ "?key="+ ConfigHelper.getAppClientAccessServerKey()
						+ "&Uid="+ CurrentUser.getMapUserId()
						+ "&num=12"
						);

				HttpURLConnection conn = null;

				if (ConfigHelper.getUseHttps(context)) {
					
					if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
						ToolHelper.trustAllHosts();
					}
					
					HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
					conn = httpsConn;

					if(!Boolean.parseBoolean(context.getString(R.string.server_real_https)))
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				// The resources hold seconds. For example, "30" becomes 30000 ms. A non-numeric
				// value throws NumberFormatException, which the catch below handles.
				conn.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);

				conn.setDoInput(true);
				// Output must be enabled before getOutputStream can write the form body.
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				String BOUNDARY = "+++++";
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);
				String strBoudary = "--" + BOUNDARY + "\r\n";
				String strFormKey = "ArticleParam";
				String strFormValue = salaryParam;
				// The finished body reads --+++++, then the Content-Disposition line, a blank
				// line, the value, and finally the closing boundary from endBoundary.
				String strNewFormItem = strBoudary + "Content-Disposition: form-data; name=\"" + strFormKey + "\";\r\n\r\n" + strFormValue;
				byte[] btFromData = strNewFormItem.getBytes("UTF-8");
				byte[] endBoundary = ("\r\n--" + BOUNDARY + "--" + "\r\n").getBytes("UTF-8");// 定义最后数据分隔线
				
				conn.connect();

				OutputStream out = null;
				try {
					out = conn.getOutputStream();
					out.write(btFromData);
					out.write(endBoundary);
					out.flush();
				} finally {
					// The stream is closed in finally, so a failed write still releases it before
					// the exception reaches the outer catch.
					DownloadHelper.safeClose(out);
				}

				// This blocks until the server replies to the body just sent.
				int responesCode = conn.getResponseCode();
				String downResultContent = "";

				InputStream is = null;
				try {
					is = conn.getInputStream();

					// getContentLength returns -1 when the length is unknown, which gives a
					// starting capacity of 1024. A length of 5000 gives 5000.
					ByteArrayOutputStream result = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

					byte[] buffer = new byte[1024];
					while (true) {
						int count = is.read(buffer);
						// read returns -1 at end of stream, which ends the copy loop.
						if (count <= 0) {
							break;
						}
						result.write(buffer, 0, count);
					}
					if (responesCode == 200) {
						downResultContent = result.toString("UTF-8");
					}
				} finally {
					DownloadHelper.safeClose(is);
				}

				if (responesCode == 200) {
					resultSet.resultCode = 1;
					
					// Each comma-separated piece must split into exactly two parts on ":". For
					// example, "5:x,6" yields one model (5, x) and drops "6". An empty body splits
					// into [""], which is skipped, leaving an empty but non-null list.
					if(kind.equals("list")){
						resultSet.salaryList = new ArrayList<SalaryModel>();
						String[] salaryArray = downResultContent.split(",");
						
						if(salaryArray.length>0){
							for(String salary:salaryArray){
								String[] salaryItem = salary.split(":");
								if(salaryItem.length==2){
									resultSet.salaryList.add(new SalaryModel(salaryItem[0],salaryItem[1]));
								}
							}
						}
					}
					
				}

			
			} catch (Exception e) {
				// The exception is only printed, and resultSet is returned with whatever code it
				// had reached.
				e.printStackTrace();
			}

		}

		return resultSet;
	}
	

}
