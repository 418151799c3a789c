/*
 * Sends one file-transfer request on a background thread and turns the server's JSON reply into a
 * FileTransferResultSet for a subclass's onPostExecute. The constructor stores the context,
 * request kind and JSON parameter, then starts the task, so creating an instance is enough to send
 * the request. downloadArticle first requires a connected Wi-Fi or mobile network. It then posts
 * the parameter as a single multipart form field and reads the whole reply as UTF-8 text. It fills
 * the result according to the kind: a file list for 6, a read-state flag for 7, code 5 for 5 and a
 * count for 8.
 */
package net.pelvonia.android.work.filetransfer;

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
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FileTransferDownTask extends
		AsyncTask<Void, Void, FileTransferResultSet> {

	private Context context;
	// 交换类型
	private String kind;
	// 参数
	private String param;

	// 构造方法
	public FileTransferDownTask(Context ctx, String kind, String param) {
		this.context = ctx;
		this.kind = kind;
		this.param = param;
		// Starting here means constructing the task sends the request; AsyncTask lets each
		// instance execute only once, so every request needs a new object.
		this.execute();
	}

	@Override
	protected FileTransferResultSet doInBackground(Void... p) {
		// kind is sent as the typ query value and also selects how the reply is parsed below.
		return downloadArticle(this.kind);
	}

	// 通过http获取远程数据
	private FileTransferResultSet downloadArticle(String type) {
		String url_p;
		// Every early or failing path returns this object with its defaults, so callers see
		// resultCode 0, updateReadState false, a null fileList and an empty count when nothing
		// succeeded.
		FileTransferResultSet localFileTransferResultSet = new FileTransferResultSet();
		// 获取网络管理器
		ConnectivityManager connManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取网络状态信息
		NetworkInfo localNetworkInfo = connManager.getActiveNetworkInfo();
		// 没有网络
		if (localNetworkInfo == null) {
			// No active network: return the default result without contacting the server.
			return localFileTransferResultSet;
		}

		// 有可用网络
		String str = localNetworkInfo.getTypeName();
		// 判断网络类型是否有效
		if (localNetworkInfo.isConnected()
				&& (str.toLowerCase().equals("wifi")
						|| str.toLowerCase().equals("mobile") || str.toLowerCase().equals(
								"cellular"))) {
			// Only a connected network whose type name is wifi, mobile or cellular in any letter
			// case gets here; other types skip straight to the default result.
			try {
				localFileTransferResultSet.resultCode = 0; // 初始化为未执行任务状态
				// For example, kind 8 builds <web root><handler>?key=<client key>&uid=<user
				// id>&typ=8.
				url_p = ConfigHelper.getServerWebRoot(this.context)
						+ this.context
								.getString(R.string.server_file_transfer_handler)
						+ "?key="
						+ ConfigHelper.getAppClientAccessServerKey()
						+ "&uid="
						+ CurrentUser.getMapUserId()
						+ "&typ=" + type;

				HttpURLConnection conn = null;
				// server_real_https is parsed as a boolean; when it is false, the ToolHelper trust
				// and hostname settings are applied to this connection.
				if (ConfigHelper.getUseHttps(this.context)) // 使用https方式
				{
					// 非正式证书时不验证SSL
					boolean r = Boolean.parseBoolean(this.context
							.getString(R.string.server_real_https));
					if (!r)
						ToolHelper.trustAllHosts();

					HttpsURLConnection conns = (HttpsURLConnection) (new URL(
							url_p).openConnection());
					conn = conns;
					if (!r)
						conns.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				} else // 使用http方式
				{
					conn = (HttpURLConnection) (new URL(url_p).openConnection());
				}

				// Both timeouts are stored as seconds in string resources and multiplied by 1000
				// for milliseconds; a non-numeric resource throws into the outer catch and leaves
				// the default result.
				conn.setConnectTimeout(1000 * Integer.parseInt(this.context
						.getString(R.string.chat_upload_connection_timeout)));
				conn.setReadTimeout(1000 * Integer.parseInt(this.context
						.getString(R.string.chat_upload_read_timeout)));
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=+++++");
				String split_r_n = "\r\n";
				// The body is one multipart part named FileTransferParam holding param; its +++++
				// boundary must match the Content-Type header above, and end_data writes the
				// closing --+++++-- line.
				byte[] start_data = ("--+++++\r\nContent-Disposition: form-data; name=\"FileTransferParam\";\r\n\r\n" + param)
						.getBytes("UTF-8");
				byte[] end_data = (split_r_n + "--+++++--" + split_r_n)
						.getBytes("UTF-8");
				conn.connect();
				OutputStream outputStream = null;
				try {
					outputStream = conn.getOutputStream();
					outputStream.write(start_data);
					outputStream.write(end_data);
					outputStream.flush();
				} finally {
					DownloadHelper.safeClose(outputStream);
				}

				// The status is read before the body, but it is only tested after parsing; for
				// error statuses getInputStream throws, which lands in the outer catch.
				int i = conn.getResponseCode();
				String str2 = null;
				InputStream inputStream = null;
				try {
					inputStream = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(
							Math.max(1024, conn.getContentLength()));
					byte[] data_task = new byte[1024];
					int busy = 0;
					while ((busy = inputStream.read(data_task)) > 0) {
						baos.write(data_task, 0, busy);
					}
					str2 = baos.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(inputStream);
				}

				JSONObject jsonObjRecv = new JSONObject(str2);

				// Fields are filled only for status 200 with Result true; any other reply leaves
				// the defaults, with resultCode 0.
				if (i == 200) {
					if (jsonObjRecv.getBoolean("Result")) {
						// Each FileList entry is name|size|url|id; for example
						// "a.pdf|2048|<url>|17" gives fileName a.pdf, fileSize 2048, id 17 and
						// fileType pdf.
						if (type.equals("6")) { // 获取文件列表
							localFileTransferResultSet.resultCode = 1;

							JSONArray fileList = jsonObjRecv
									.getJSONArray("FileList");

							localFileTransferResultSet.fileList = new ArrayList<FileModel>();
							String path = ToolHelper
									.getAppCacheDirectoryPath(context);
							// param must be JSON containing FileTransferId, which prefixes the
							// local file name of every download.
							String fileTransferId = new JSONObject(param)
									.getString("FileTransferId");

							try {
								for (int index = 0; index < fileList.length(); index++) {
									// Each entry has its own try, so a malformed one, such as a
									// missing field or a non-numeric size, is skipped and the
									// remaining entries still load.
									try {
										String[] files = fileList.getString(index)
												.split("\\|");

										// 创建列表项对象
										FileModel fileObj = new FileModel();

										// 文件名
										fileObj.fileName = files[0];
										// 文件大小
										fileObj.fileSize = Integer
												.parseInt(files[1]);
										// 下载地址
										fileObj.fileUrl = files[2];

										// The fourth part is optional; a three-part entry leaves
										// id unset and the list still gets the file.
										try {
											fileObj.id = files[3];
										} catch (Exception e) {
											e.printStackTrace();
										}

										fileObj.fileSizeStr = FileSizeUtil
												.FormatFileSize(fileObj.fileSize);

										// With a URL, the local path is
										// <cache>/Download/<FileTransferId>_<fileName>, and the
										// file is marked downloaded if it already exists there;
										// without one, the path is empty and the file is marked
										// lost.
										if (fileObj.fileUrl != null
												&& !fileObj.fileUrl.equals("")) {
											// 本地文件地址
											fileObj.localFileUrl = path
													+ "/Download/"
													+ fileTransferId
													+ "_"
													+ fileObj.fileName;

											File f = new File(
													fileObj.localFileUrl);
											if (f.exists())
												fileObj.downloadState = "已下载";
											else
												fileObj.downloadState = "未下载";
										} else {
											fileObj.localFileUrl = "";
											fileObj.downloadState = "丢失";
										}

										// 类型
										String ftype = fileObj.fileName
												.substring(fileObj.fileName
														.lastIndexOf('.') + 1);
										// The type is the text after the last dot; a name with no
										// dot yields the whole name, because lastIndexOf returns
										// -1.
										fileObj.fileType = ftype;

										// 放入附件列表

										localFileTransferResultSet.fileList
												.add(fileObj);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if (type.equals("7")) { // 更新阅读状态
							// Kind 7 only sets the flag; resultCode stays 0.
							localFileTransferResultSet.updateReadState = true;
						} else if (type.equals("5")) { // 再次发送
							localFileTransferResultSet.resultCode = 5;
						} else if (type.equals("8")) { // 获取交换数量
							localFileTransferResultSet.resultCode = 8;
							// Kind 8 keeps the count as the server's string.
							localFileTransferResultSet.fileTransferNum = jsonObjRecv
									.getString("FileTransferNum");
						}
					}
				}
			} catch (Exception ex) {

				ex.printStackTrace();
			}

		}
		return localFileTransferResultSet;
	}

	/**
	 * Subclasses receive the filled or default result here, on the UI thread.
	 */
	@Override
	protected abstract void onPostExecute(FileTransferResultSet result);
}
