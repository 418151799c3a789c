/*
 * Runs one announcement request to the server off the UI thread and hands the resulting ResultSet
 * to the subclass's onPostExecute. Each constructor starts the task at once, and doAnnounceTask
 * then reads context, kind, announceParam and ty from the fields. The request is sent only over a
 * connected Wi-Fi or mobile network. It is a multipart POST carrying announceParam, and the JSON
 * reply is turned into a result code, plus a list of items for the favorites listing. resultCode
 * stays -1 when there is no usable network and 0 when the request fails or returns no recognised
 * success.
 */
package net.pelvonia.android.work.announce;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnnounceHttpTask extends AsyncTask<Void, Void, ResultSet> {
	Context context;
	String announceParam;
	String kind;
	/**
	 * Sent as the Ty query parameter; the constructor without it leaves it 0.
	 */
	int ty;
	public AnnounceHttpTask(Context context,String kind,String announceParam){
		this.context = context;
		this.kind = kind;
		this.announceParam = announceParam;
		this.ty = 0;
		// Because execute runs inside the constructor, a subclass's own constructor body runs only
		// after the task has started. An instance cannot be executed a second time, since
		// AsyncTask allows one execution each.
		execute();//创建后立即开始执行任务
	}
	public AnnounceHttpTask(Context context,String kind,String announceParam,int ty){
		this.context = context;
		this.kind = kind;
		this.announceParam = announceParam;
		this.ty = ty;
		execute();//创建后立即开始执行任务
	}
	@Override
	protected ResultSet doInBackground(Void... params) {
		//这个任务将在另一个线程运行！不要在这里处理和UI交互的任何事！
		//将返回一个ResultSet对象，用于在onPostExecute中使用
		ResultSet rs = doAnnounceTask(kind);
		return rs;
	}
	
	/**
	 * Result codes for success are 4 for AllReadState, 8 for Add2MyFavorite, 9 for
	 * DeleteFromMyFavorite, and 10 for MyFavoritesList with lstData filled.
	 */
	private ResultSet doAnnounceTask(String kind) {
		ResultSet rs = new ResultSet();
		
		////////////////////////////////////////////////////////////
		ConnectivityManager cm = (ConnectivityManager) context  
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active; returning here keeps
		// resultCode at -1.
		if (netInfo == null) {
			return rs; //网络无连接！无法下载
		}
		String typeName = netInfo.getTypeName();
		// Only a connected network whose type name is wifi, mobile or cellular, in any letter
		// case, passes. Any other type, such as ethernet, also returns -1.
		if (!netInfo.isConnected() || 
				!(typeName.toLowerCase().equals("wifi") || typeName.toLowerCase().equals("mobile") 
				|| typeName.toLowerCase().equals("cellular"))) {
			return rs; //网络无连接！无法下载
		}
		////////////////////////////////////////////////////////////
		
		// 向服务器提交请求并解析返回结果
		try {
			// Set before any I/O, so every later failure reaching the outer catch yields 0 rather
			// than -1.
			rs.resultCode = 0;
			// kind and the user ids are concatenated into the query string as they are, so they
			// must already be valid in a URL.
			String strServerUrl = ConfigHelper.getServerWebRoot(context) 
					+ context.getString(R.string.server_download_announce_other_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId()
					+ "&iuid=" + CurrentUser.getMapUserId()
					+ "&kind=" + kind
					+ "&Ty=" + ty;
			// Both resource values are seconds and are multiplied to milliseconds; for example, a
			// value of 30 gives 30000. A non-numeric value throws NumberFormatException, which
			// ends in the outer catch with result 0.
			int timeout=1000*
					Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout));
			int readTimeout=1000*
					Integer.parseInt(context.getString(R.string.chat_upload_read_timeout));
			URL url=new URL(strServerUrl);
			HttpURLConnection conn  = null;
			if (ConfigHelper.getUseHttps(context)){
				//使用https
				if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
					//使用非真实https
					ToolHelper.trustAllHosts();
				}
		        HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
		        conn  = https;
		        if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
		        	//使用非真实https
			        https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
		        }
			} else {
				conn=(HttpURLConnection)url.openConnection();
			}			
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(readTimeout);

		    conn.setDoInput(true);
	        // setDoOutput(true) is what allows getOutputStream below; with the POST method it
	        // sends the form body.
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);

	        String BOUNDARY = "+++++"; 
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);

	        String LINE_END="\r\n";
	        // The body is a single form-data part named AnnounceParam whose content is
	        // announceParam. It is followed by CRLF and the closing line "--+++++--".
	        String PREFIX="--", boundaryMessage="";
	        boundaryMessage += PREFIX + BOUNDARY + LINE_END ;
	        boundaryMessage += "Content-Disposition: form-data; name=\"AnnounceParam\";"+ LINE_END;
	        boundaryMessage += LINE_END;
	        boundaryMessage += announceParam;
	        //结束标志
 	        String endMessage = LINE_END;
 	        endMessage += PREFIX + BOUNDARY + PREFIX +LINE_END;
		    // Encoding to UTF-8 bytes keeps non-ASCII text in announceParam intact on the wire.
		    byte[] boby = boundaryMessage.getBytes("UTF-8"); 
	        byte[] endData =endMessage.getBytes("UTF-8");//结束标志
	        
	        OutputStream dos=null;
	        InputStream is = null;
	        ByteArrayOutputStream buffer = null;
			conn.connect();
			//======开始data的输出======//
	        try {
	        
	        	dos = conn.getOutputStream();
		        dos.write(boby);
		        dos.write(endData);
		        dos.flush();
	        } finally {
	        	// Closing in finally releases the stream even when a write throws.
	        	DownloadHelper.safeClose(dos);
	        }
	        //======读取服务器反馈======//
	        String str = "";
	        // For error statuses getInputStream throws, so a 4xx or 5xx reply ends in the outer
	        // catch with resultCode 0.
	        int resCode = conn.getResponseCode();
	        try {
				is = conn.getInputStream();
				// getContentLength is -1 when the length is unknown; Math.max keeps the starting
				// capacity at 1024 bytes or more.
				buffer=new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
		        int len;
		        byte[] buffer2 = new byte[1024];
		        // Copies until read returns -1 at the end of the stream.
		        while ((len = is.read(buffer2)) > 0) {
		            buffer.write(buffer2, 0, len);
		        }
		        str = buffer.toString("UTF-8");
			}	finally {
	        	DownloadHelper.safeClose(is);
			}
	        // An empty or non-JSON body throws JSONException here, caught by the outer catch.
	        JSONObject jObj = new JSONObject(str);
	        if (resCode == 200){
	        	if (jObj.getBoolean("Result")){
	        		// Only MyFavoritesList carries data back; the other kinds just map to a code.
	        		if(kind.equals("MyFavoritesList")){
	        			try {//有返回参数的任务成功
	        				// Parsing the getString value works whether AnnounceList is a JSON
	        				// array or the text of one.
	        				JSONArray array = new JSONArray(jObj.getString("AnnounceList"));
	        				rs.lstData = new ArrayList<AnnounceListItem>();
	        				for (int i=0; i<array.length(); i++){
	        					JSONObject innerObj = array.getJSONObject(i);
				    	    	AnnounceListItem ali = new AnnounceListItem();
	                 			String strDate=innerObj.getString("StartTime");

	                  			// A date that dateTimeFormater cannot parse throws ParseException,
	                  			// which the JSONException catch does not take. It reaches the
	                  			// outer catch, leaving resultCode 0 and lstData holding the items
	                  			// parsed so far.
	                  			SimpleDateFormat sdf = ToolHelper.dateTimeFormater.get();
	                  			Date testDate = sdf.parse(strDate);
	                  			sdf = ToolHelper.minuteFormater.get();
	                			String formatStr = sdf.format(testDate);

  				    	    	ali.id = innerObj.getString("ID");
  				    	    	ali.title = innerObj.getString("Title");
				    	    	ali.startUser = innerObj.getString("StartUser");
  				    	    	ali.startTime = formatStr;
  				    	    	ali.catName = innerObj.getString("CatName");
  				    	    	ali.color = innerObj.getString("Color");
				    			// IsAdd2Favorites is optional; when it is absent the item keeps
				    			// its default of false.
				    			if(innerObj.has("IsAdd2Favorites")){
				    				ali.isAddToFavorites = innerObj.getBoolean("IsAdd2Favorites");
				    			}
				    	    	
	        					rs.lstData.add(ali);
	        				}
	        				//获取完返回值了，然后设置状态值
	        				//这个状态值会返回给onPostExcute
	        				if(kind.equals("MyFavoritesList")){//我的收藏内容获取成功
	        					rs.resultCode = 10;
	        				}
	        			} catch (JSONException e) {
	        				e.printStackTrace();
	        			}
	        		} else if (kind.equals("AllReadState")){//全部改为已阅读，成功
	        			rs.resultCode = 4;
	        		} else if (kind.equals("Add2MyFavorite")){
	        			rs.resultCode = 8;
	        		} else if (kind.equals("DeleteFromMyFavorite")){
	        			rs.resultCode = 9;
	        		}
	        	}
	        }
		} catch (Exception ex){
		}
		return rs;
	}
	@Override
	protected abstract void onPostExecute(ResultSet rs) ;
}
