/*
 * Downloads work-report article data from the server in the background and hands it to a subclass.
 * The constructor stores the request kind, a parameter string and a page number, then starts the
 * task itself, so creating an instance is enough to run it. doInBackground sends one multipart
 * POST carrying the parameter as a single form field and reads the whole reply as a UTF-8 JSON
 * object. It then fills an ArticleResultSet according to kind. The subclass gets that result in
 * onPostExecute on the UI thread, where resultCode tells which branch succeeded.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//服务器请求，下载工作报的异步任务类
public abstract class ArticleDownTask extends AsyncTask<Void, Void, ArticleResultSet> {

	/**
	 * Sent as the body of the ArticleParam form field; kind picks both the server query and how
	 * the reply is parsed.
	 */
	private String articleParam;
	private Context context;
	private String kind;
	private int pageNum;

	/**
	 * Calls execute itself, so callers must not call execute again, because AsyncTask rejects a
	 * second execute on the same instance.
	 */
	public ArticleDownTask(Context context, String kind, String articleParam) {
		this.context = context;
		this.kind = kind;
		this.articleParam =articleParam;
		this.pageNum = 0;
		this.execute();
	}
	
	/**
	 * pageNum is sent as the Ty query parameter.
	 */
	public ArticleDownTask(Context context, String kind, String articleParam,int pageNum) {
		this.context = context;
		this.kind = kind;
		this.articleParam =articleParam;
		this.pageNum = pageNum;
		this.execute();
	}

	@Override
	protected ArticleResultSet doInBackground(Void... params) {
		return downloadArticle(kind);
	}

	@Override
	protected abstract void onPostExecute(ArticleResultSet result);

	private ArticleResultSet downloadArticle(String kind) {
		ArticleResultSet result = new ArticleResultSet();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no active network, the server is never contacted and the result keeps the defaults
		// of ArticleResultSet.
		if (networkInfo == null)
			return result;

		String typeName = networkInfo.getTypeName();
		// Only a connected network whose type name, in lower case, is wifi, mobile or cellular
		// goes on; for example, "WIFI" passes.
		if (!networkInfo.isConnected()
				|| !(typeName.toLowerCase().equals("wifi")
						|| typeName.toLowerCase().equals("mobile") || typeName
						.toLowerCase().equals("cellular")))
			return result;

		try {
			// From here on, any failure leaves resultCode at 0, because the branches below raise
			// it only on success.
			result.resultCode = 0;
			// For example, kind "detail" with pageNum 2 ends the query with &kind=detail&Ty=2.
			URL url = new URL(ConfigHelper.getServerWebRoot(context)
					+ context.getString(R.string.server_article_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() + "&kind=" + kind+"&Ty="+pageNum);
			HttpURLConnection urlConn = null;

			if (ConfigHelper.getUseHttps(context)) {
				if (!Boolean.parseBoolean(context
						.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				urlConn = httpsConn;

				if (!Boolean.parseBoolean(context
						.getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				urlConn = (HttpURLConnection) url.openConnection();
			}

			// 设置连接超时（秒）
			urlConn.setConnectTimeout(Integer.parseInt(context
					.getString(R.string.chat_upload_connection_timeout)) * 1000);
			// 设置读取超时（秒）
			urlConn.setReadTimeout(Integer.parseInt(context
					.getString(R.string.chat_upload_read_timeout)) * 1000);

			urlConn.setDoInput(true);
			// Output must be enabled before getOutputStream can write the POST body.
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// 采用POST方法
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");
		
			// The single part uses the fixed boundary +++++ from the Content-Type header, so
			// articleParam must not contain the line --+++++.
			byte[] postDataHead1 = ("--+++++\r\n" + "Content-Disposition: form-data; name=\"ArticleParam\";" + "\r\n\r\n" + articleParam)
			.getBytes("UTF-8");

    		
			// The closing boundary ends with two dashes, which tells the server that no more parts
			// follow.
			byte[] postDataEnd = ("\r\n--+++++--\r\n")
			.getBytes("UTF-8");
			
			
			urlConn.connect();
			// 获取输出流
			OutputStream out = null;
			try {
				out = urlConn.getOutputStream();
				out.write(postDataHead1);
				out.write(postDataEnd);

				out.flush();
			} finally {
				// Closes the stream even when a write throws.
				DownloadHelper.safeClose(out);
			}

			// 获取URL的响应内容
			int responseCode = urlConn.getResponseCode();

			// 获取输入流
			InputStream inputStream = null;
			String content = null;
			try {
				// HttpURLConnection throws here on error statuses such as 404 or 500, so those
				// replies end in the outer catch with resultCode 0.
				inputStream = urlConn.getInputStream();
				// getContentLength is -1 when the length is unknown, so the buffer starts at no
				// less than 1024 bytes; for example, -1 gives 1024 and 5000 gives 5000.
				int totalSize = Math.max(1024, urlConn.getContentLength());
				ByteArrayOutputStream output = new ByteArrayOutputStream(totalSize);
				byte[] buffer = new byte[1024];// 开辟1K的缓存
				int length;
				while ((length = inputStream.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				
				//将输入流转换为字符串（以UTF-8编码方式）
				content = output.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			// The reply is parsed before the status is checked, so a reply that is not JSON throws
			// to the outer catch.
			JSONObject json = new JSONObject(content);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// If "Result" is false, resultCode stays 0; if the key is missing, getBoolean
				// throws.
				if (json.getBoolean("Result")) {
					result.resultCode = 1;

					// Success codes: list 1, MyFavoritesList 10, detail 1, update 2, attach 3,
					// AllReadState 4, comments 5, AddComments 6, ConvertToLearningMaterials 7 or
					// -7, Add2MyFavorite 8, DeleteFromMyFavorite 9; any other kind stays 1.
					if (kind.equals("list")||kind.equals("MyFavoritesList")) {

						// A parse error is caught here, leaving resultCode 1 with articleList
						// possibly partly filled.
						try {
						    //文章列表
							JSONArray articleArray = new JSONArray(
									json.getString("ArticleList"));
							
							//生成工作报列表
							result.articleList = new ArrayList<ArticleModel>();
							for (int i = 0; i < articleArray.length(); i++) {
								ArticleModel article = new ArticleModel(0,
										articleArray.getJSONObject(i));
								result.articleList.add(article);
							}
							
							//获取未读数
							if ( json.has("UnreadCount")){
								// A missing count defaults to 0.
								result.unreadCount = json.getInt("UnreadCount");
							}else{
								result.unreadCount = 0 ;
							}
							
							if ( json.has("AllCount")){
								result.allCount = json.getInt("AllCount");
							}else{
								result.allCount = 0 ;
							}
							
							if(kind.equals("MyFavoritesList"))
								result.resultCode = 10;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if (kind.equals("detail")) {
						// Any failure leaves resultCode 1, and articleDetail stays unset if
						// ArticleDetail cannot be read.
						try {
							// 工作报详细信息
							JSONObject articleObj = json
									.getJSONObject("ArticleDetail");
							
							//工作报记录实体
							result.articleDetail = new ArticleModel(1, articleObj);
							
							//是否已经收藏的标志
							if(json.has("IsAddToFavorites"))
								result.articleDetail.isAddToFavorites = json.getBoolean("IsAddToFavorites");
							
							//获取评阅信息数
							if ( json.has("Count")){
								// When Count is absent, commentCount is left at its default.
								result.commentCount = json.getInt("Count");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (kind.equals("update")) {
						result.resultCode = 2;
					} else if (kind.equals("attach")) {
						//文章附件列表任务
						try {
							//文章附件列表
							JSONArray attachArray = json.getJSONArray("AttachList");
							String downloadFileFolder = ToolHelper.getAppCacheDirectoryPath(context);
							result.attachList = new ArrayList<ArticleAttachItem>();
							
							for(int i =0;i<attachArray.length();i++){
								//初始化下载项的状态信息
								JSONObject attachObj = attachArray.getJSONObject(i);
								ArticleAttachItem item = new ArticleAttachItem(attachObj);
								if(!item.vc_FileUrl.equals("")){
									// For example, ID 12 and file name a.doc give
									// <cache>/Download/12_a.doc; the item counts as downloaded
									// only if that file already exists.
									item.localFileUrl = downloadFileFolder + "/Download/" +item.ID + "_"+ item.vc_FileName;
									File downloadFile = new File(item.localFileUrl);
									item.downloadState = (downloadFile.exists()?"已下载":"未下载");
								}
								else{
									item.localFileUrl = "";
									// An item with an empty URL is marked lost and gets an empty
									// local path.
									item.downloadState = "丢失";
								}
								result.attachList.add(item);
							}
							
							// Set only after every item is built, so an exception in the loop
							// leaves resultCode 1.
							result.resultCode = 3;
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}else if (kind.equals("AllReadState")) {
						result.resultCode = 4;
					}else if (kind.equals("comments")) {
						//点评信息下载任务
						try {	
							// Set before parsing, so a parse failure still reports 5, with
							// commentList possibly partly filled.
							result.resultCode = 5;
							JSONArray commentArray = new JSONArray(
									json.getString("CommentList"));

							//生成点评信息列表
							result.commentList = new ArrayList<ArticleComment>();
							for (int i = 0; i < commentArray.length(); i++) {
								ArticleComment comment = new ArticleComment(
										commentArray.getJSONObject(i));
								result.commentList.add(comment);
							}
							//获取点评信息数
							if ( json.has("Count")){
								result.commentCount = json.getInt("Count");
							}	
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if (kind.equals("AddComments")) {
						result.resultCode = 6;
					}else if (kind.equals("ConvertToLearningMaterials")) {
						// A false ConvertResult gives -7 and true gives 7; a missing key throws to
						// the outer catch.
						if(json.getBoolean("ConvertResult")){
							result.resultCode = 7;
						}else{
							result.resultCode = -7;
						}
					}else if (kind.equals("Add2MyFavorite")) {
						result.resultCode = 8;
					}
					else if (kind.equals("DeleteFromMyFavorite")) {
						result.resultCode = 9;
					}
				} 
			}
		} catch (Exception e) {
			// Every failure is printed and swallowed, and the partly filled result is still
			// returned.
			e.printStackTrace();
		}

		return result;
	}
}
