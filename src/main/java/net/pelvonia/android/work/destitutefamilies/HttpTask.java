/*
 * Runs one multipart POST to the configured server on a background thread and turns the JSON reply
 * into a DestituteFamilyResultSet, whose resultCode tells the subclass's onPostExecute what
 * happened. Constructing the task starts it, so each instance runs once. The request kind decides
 * both what is sent and how the reply is parsed. For kind Save, pictures not yet uploaded are read
 * from the calling activity's picture list and streamed as extra file parts, with progress
 * published per picture. Result codes are -1 for no usable network, 0 for failure or exception, 1
 * for success, 3 for communities, 4 for attributes, 5 for saved and 6 for a rejected save.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求的异步任务
 * 
 */
public abstract class HttpTask extends
		AsyncTask<Void, Integer, DestituteFamilyResultSet> {

	/**
	 * Used for system services, config and string resources; for kind Save it must also be a
	 * DestituteFamilyDetailActivity, because it is cast to read the picture list.
	 */
	private Context context;
	/**
	 * Path appended to the server web root to form the request URL.
	 */
	private String urlParam;
	/**
	 * Name and value of the single form field sent before any file parts; the short constructor
	 * sends PoorHouseParam with an empty value.
	 */
	private String paramName;
	private String param;

	/**
	 * Request kind. The kinds list, tables, CommunityList, AttributeList and Save each get their
	 * own handling; any other kind only ends with code 0 or 1.
	 */
	protected String kind;

	/**
	 * 构造发起任务
	 * 
	 * @param context
	 *            上下文
	 * @param kind
	 *            请求类型
	 * @param urlParam
	 *            地址参数
	 */
	public HttpTask(Context context, String kind, String urlParam) {
		this.context = context;
		this.kind = kind;
		this.paramName = "PoorHouseParam";
		this.param = "";
		this.urlParam = urlParam;
		// execute() runs here, so the task starts as soon as it is built; AsyncTask throws if
		// execute is called on the same instance again.
		execute();
	}

	/**
	 * 构造发起任务
	 * 
	 * @param context
	 *            上下文
	 * @param kind
	 *            请求类型
	 * @param paramName
	 *            POST参数key
	 * @param param
	 *            POST参数value
	 * @param urlParam
	 *            地址参数
	 */
	public HttpTask(Context context, String kind, String paramName,
			String param, String urlParam) {
		this.context = context;
		this.kind = kind;
		this.paramName = paramName;
		this.param = param;
		this.urlParam = urlParam;
		execute();
	}

	@Override
	protected DestituteFamilyResultSet doInBackground(Void... params) {

		return doPost(kind);
	}

	@Override
	protected abstract void onPostExecute(DestituteFamilyResultSet result);

	// 向服务器发起POST请求
	private DestituteFamilyResultSet doPost(String kind) {
		DestituteFamilyResultSet resultSet = new DestituteFamilyResultSet();

		// 判断机器的网络状态
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active network no request is made and resultCode is -1.
		if (networkInfo == null) {
			resultSet.resultCode = -1;
			return resultSet;
		}
		String netWorkType = networkInfo.getTypeName();
		// Only Wi-Fi and mobile or cellular connections are used; a connected network of any other
		// type also yields -1.
		if (!networkInfo.isConnected()
				|| (!netWorkType.toLowerCase().equals("wifi")
						&& !netWorkType.toLowerCase().equals("mobile") && !netWorkType
							.toLowerCase().equals("cellular"))) {
			resultSet.resultCode = -1;
			return resultSet;
		}
		// From here resultCode 0 marks failure; any exception below is only logged and leaves the
		// code as it stood, so a Save code already set to 6 is kept.
		try {
			// 已经连接上了网络

			resultSet.resultCode = 0;
			URL url = new URL(ConfigHelper.getServerWebRoot(context) + urlParam);

			// 此变量既可以表示HttpUrlConnection又可以表示HttpsURLConnection
			HttpURLConnection urlConnection;

			if (ConfigHelper.getUseHttps(context)) { // 采用HTTPS连接
				// 信任所有证书，确保可以连接到自己创建的没有通过验证的https连接
				if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsConnection = (HttpsURLConnection) url
						.openConnection();

				urlConnection = httpsConnection;
				// 确保可以连接到自己创建的没有通过验证的https连接
				if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
					httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				// 采用HTTP连接
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			int connectionTimeout = Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout));
			int readTimeout = Integer.parseInt(context.getString(R.string.chat_upload_read_timeout));

			// The timeout resources are read as seconds, so a value of 30 becomes 30000 ms.
			urlConnection.setConnectTimeout(connectionTimeout * 1000);
			urlConnection.setReadTimeout(readTimeout * 1000);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			String boundaryString = "+++++";
			urlConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundaryString);
			// The body is built by hand as multipart data. This first part carries the form field
			// and has no trailing CRLF, because every following part and the end boundary begin
			// with one.
			String paamKey = "--" + boundaryString + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + paramName
					+ "\";\r\n" + "\r\n" + this.param;
			byte[] firstBoundaryBytes = paamKey.getBytes("UTF-8");

			String endBoundary = "\r\n--" + boundaryString + "--\r\n";
			byte[] lastBoundaryBytes = endBoundary.getBytes("UTF-8");
			urlConnection.connect();
			OutputStream outputStream = null;

			try {
				outputStream = urlConnection.getOutputStream();
				outputStream.write(firstBoundaryBytes);
				// 保存时上传尚未上传的图片
				if(kind.equals("Save")){
					// The cast only works when the task was started from a
					// DestituteFamilyDetailActivity; otherwise it throws, the catch below logs it
					// and resultCode stays 0.
					DestituteFamilyDetailActivity activity = (DestituteFamilyDetailActivity)context;
					for (int index = 0; index <activity.mPictureListData.size();index++) {
						ImageInfo imageInfo=activity.mPictureListData.get(index);
						// The add button, pictures already on the server and entries without a
						// local file are skipped.
						if (imageInfo.isAddButton || imageInfo.hasUpload) {
							continue;
						}
						if(imageInfo.localPath==null||imageInfo.localPath.isEmpty()){
							continue;
						}
						File uploadFile = new File(imageInfo.localPath);
						// Any name not ending in lowercase .png is sent as JPEG.
						String fileName = uploadFile.getName();

						String type = "image/jpeg";// 此处默认使用JPEG
						// 修正文件类型名称
						if (fileName.endsWith(".png")) {
							type = "image/png";
						}
						// 使用enter键隔离上一个的结尾和下一个的开头
						String content = "\r\n" + "--" + boundaryString
								+ "\r\n"
								+ "Content-Disposition: form-data; name=\"file"
								+ index + "\"; filename=\"" + fileName + "\""
								+ "\r\n" + "Content-Type:" + type + "\r\n\r\n";

						// The field is named file plus the list index, so skipped entries leave
						// gaps, e.g. file1 and file3.
						byte[] middleBoundaryBytes = content.getBytes("UTF-8");

						outputStream.write(middleBoundaryBytes);
						DataInputStream dis = new DataInputStream(
								new FileInputStream(uploadFile));
						try {
							long totalSize = FileSizeUtil.getFileSize(uploadFile);
							long lengthCount = 0;
							// 每次读写1K大小的文件
							int bufferSize = 1024;
							byte[] bufferOut = new byte[bufferSize];
							int bytesRead;
							while ((bytesRead = dis.read(bufferOut)) != -1) {
								outputStream.write(bufferOut, 0, bytesRead);
								lengthCount += bytesRead;
								// Percent of bytes written so far, e.g. 512 of a 2048-byte file
								// gives 25; progress is published as the pair (list index,
								// percent).
								int uploadPercent = (int) (100 * lengthCount / totalSize);
								publishProgress(index, uploadPercent);
							}
						} finally {
							dis.close();
						}
						outputStream.flush();
						// A percent of -1 tells the progress listener that this picture has been
						// written completely.
						publishProgress(index, -1);
					}
				}
				

				
				// 添加结束标记
				outputStream.write(lastBoundaryBytes);
				outputStream.flush();

			} finally {
				DownloadHelper.safeClose(outputStream);
			}
			// getResponseCode finishes the request. For Save, a non-200 status sets 6 at once,
			// because reading the body may then throw and skip the checks further down.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != 200 && kind.equals("Save")) {
				resultSet.resultCode = 6;
			}
			// 读取http的响应
			InputStream inputStream = null;

			String responseMessage;

			try {
				inputStream = urlConnection.getInputStream();
				// Initial capacity is the content length when the server sends one;
				// getContentLength returns -1 when the length is unknown, which gives 1024.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, urlConnection.getContentLength()));
				// 每次读入一个字节数组,减少Buffer次数
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
				responseMessage = baos.toString("UTF-8");

			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			// A body that is not a JSON object, or that lacks a boolean Result, throws here and
			// keeps the code set so far.
			JSONObject dataJsonObject = new JSONObject(responseMessage);
			// Success needs both HTTP 200 and Result true; the kind then decides which fields get
			// filled.
			if (responseCode == 200 && dataJsonObject.getBoolean("Result")) {
				resultSet.resultCode = 1;
				if (kind.equals("list")) {
					// A parse error inside any kind's branch is only logged. List and tables then
					// still return 1 with partly filled data, and CommunityList and AttributeList
					// stay at 1 instead of 3 or 4.
					try {
						resultSet.resultList = new ArrayList<DestituteFamilyModel>();

						JSONArray jsonArray = new JSONArray(
								dataJsonObject.getString("PoorList"));
						for (int i = 0; i < jsonArray.length(); i++) {
							DestituteFamilyModel resultModel = new DestituteFamilyModel(
									context, jsonArray.getJSONObject(i));
							resultSet.resultList.add(resultModel);
						}
						// PageSize is optional; when it is absent pageSize is not touched.
						if (dataJsonObject.has("PageSize")) {
							resultSet.pageSize = dataJsonObject
									.getInt("PageSize");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (kind.equals("tables")) {
					try {
						resultSet.tableInfo = new TableInfo();
						resultSet.tableInfo.workId = dataJsonObject
								.getString("workid");
						resultSet.tableInfo.wkf = dataJsonObject
								.getString("wkf");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (kind.equals("CommunityList")) {
					try {
						JSONArray jsonArray = new JSONArray(
								dataJsonObject.getString("Community"));
						resultSet.communityList = new ArrayList<DestituteFamilyResultSet.Community>();
						for (int i = 0; i < jsonArray.length(); i++) {
							// Community is an inner class, so each entry is created through the
							// result set instance.
							DestituteFamilyResultSet.Community community = resultSet.new Community();
							community.id = jsonArray.getJSONObject(i).getString("ID");
							community.name = jsonArray.getJSONObject(i).getString("CommunityName");
							resultSet.communityList.add(community);
						}
						resultSet.resultCode = 3;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (kind.equals("AttributeList")) {
					try {
						// Attributes are also read from the Community array, with each entry's ID
						// and Value mapped.
						JSONArray jsonArray = new JSONArray(
								dataJsonObject.getString("Community"));
						resultSet.attrList = new ArrayList<DestituteFamilyResultSet.Attribute>();
						for (int i = 0; i < jsonArray.length(); i++) {
							DestituteFamilyResultSet.Attribute community = resultSet.new Attribute();
							community.id = jsonArray.getJSONObject(i).getString("ID");
							community.value = jsonArray.getJSONObject(i).getString("Value");
							resultSet.attrList.add(community);
						}
						resultSet.resultCode = 4;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				 else if (kind.equals("Save")) {
					resultSet.resultCode = 5;
				}
			} else {
				// On failure, kinds other than Save keep code 0.
				if (kind.equals("Save")) {
					resultSet.resultCode = 6;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultSet;
	}

}
