/*
 * Downloads a URL on a background AsyncTask into the Download folder of the app cache, then opens
 * the file with a matching app. Both public entry points wrap the shared DownloadTask. One shows a
 * progress dialog and dismisses it when the task ends; the other marks a work plan attachment item
 * and refreshes the visible list rows. openConnection is also used elsewhere and applies the app's
 * HTTPS setting and the configured timeouts. Every failure reaches onPostExecute as a null file,
 * which is reported with a toast.
 */
package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanAttachItemViewAdapter;
import net.pelvonia.android.domain.WorkPlanAttachItem;

// 文件下载及流处理
public class DownloadHelper {

    // 关闭流，忽略null和关闭时的异常
    public static void safeClose(Closeable closeable) {
        // Exceptions from close are printed, not rethrown, so this can sit in finally blocks
        // without replacing an exception that is already in flight.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getMIMEType(File file) {
        return ToolHelper.getMimeTypeFromPath(file.getName());
    }

    // 下载网页中的附件到缓存的Download目录，完成后打开
    public static void DownloadWebResource(Activity activity, String url, String fileName, String title) {
        final ProgressDialog pdg = ProgressDialog.show(activity, title, "正在下载 " + fileName);
        // onPostExecute runs on the main thread. The dialog is dismissed first, then super shows
        // the failure toast or opens the file.
        new DownloadTask(activity, url, fileName, title) {
            @Override
            protected void onPostExecute(File file) {
                pdg.dismiss();
                super.onPostExecute(file);
            }
        }.execute();
    }

    // 下载工作计划附件，列表中该附件的下载状态随之更新，完成后打开
    public static void DownloadWorkPlanAttach(Activity activity, String url, String fileName, String title,
                                              final ListView listView, final ListWorkPlanAttachItemViewAdapter adapter,
                                              final WorkPlanAttachItem item) {
        // The state is set and shown before the task starts, so the row reads 下载中 for the whole
        // download.
        item.downloadState = "下载中";
        updateItemDownLoadState(listView, adapter, item);
        new DownloadTask(activity, url, fileName, title) {
            @Override
            protected void onPostExecute(File file) {
                if (file != null) {
                    item.localFileUrl = file.getPath();
                }
                // On failure, localFileUrl keeps whatever value it had before; only the state goes
                // back to 未下载.
                item.downloadState = file != null ? "已下载" : "未下载";
                updateItemDownLoadState(listView, adapter, item);
                super.onPostExecute(file);
            }
        }.execute();
    }

    private static void updateItemDownLoadState(ListView listView, ListWorkPlanAttachItemViewAdapter adapter, WorkPlanAttachItem item) {
        // Only the rows currently shown exist as child views. Each one is handed to the adapter
        // together with the item, so the adapter can update the row that shows it without
        // rebuilding the list.
        for (int i = 0; i < listView.getChildCount(); i++) {
            adapter.updateItemDownLoadState(listView.getChildAt(i), item);
        }
    }

    // 按App的https设置打开连接
    public static HttpURLConnection openConnection(Context context, String url) throws IOException {
        HttpURLConnection conn;
        if (ConfigHelper.getUseHttps(context)) {
            // 如果不是真实证书，而使用生成的假证书，则需要对Http访问进行处理
            if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                ToolHelper.trustAllHosts();
            }
            HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
            if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            }
            conn = https;
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        // The timeouts are stored in seconds in string resources and converted to milliseconds, so
        // "30" becomes 30000. A non-numeric resource makes parseInt throw.
        conn.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
        conn.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
        return conn;
    }

    // 后台下载，失败时返回null；完成后打开文件
    private static class DownloadTask extends AsyncTask<Void, Void, File> {
        private final Activity activity;
        private final String url;
        private final String fileName;
        private final String title;

        DownloadTask(Activity activity, String url, String fileName, String title) {
            this.activity = activity;
            this.url = url;
            this.fileName = fileName;
            this.title = title;
        }

        @Override
        protected File doInBackground(Void... params) {
            // The result of mkdirs is ignored; if the folder cannot be made, opening the output
            // stream fails and the task returns null.
            File folder = new File(ToolHelper.getAppCacheDirectoryPath(activity) + "/Download/");
            folder.mkdirs();
            File file = new File(folder, fileName);
            HttpURLConnection conn = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                conn = openConnection(activity, url);
                // Any status other than 200 counts as failure, and no file is created.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                is = conn.getInputStream();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                // The output stream is closed before the delete so the partial file is not left
                // open. The finally block closes it again, which is a no-op for an already closed
                // FileOutputStream.
                safeClose(os);
                file.delete();
                return null;
            } finally {
                safeClose(is);
                safeClose(os);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // A null result covers every failure in doInBackground: a bad status, a connection
            // error or a write error.
            if (file == null) {
                Toast.makeText(activity, title + "失败", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                ToolHelper.openFile(activity, file);
            } catch (Exception e) {
                Toast.makeText(activity, "文件已下载到" + file.getPath() + "，无法打开：" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
