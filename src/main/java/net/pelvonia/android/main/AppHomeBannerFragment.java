/*
 * Shows one home-page banner image per fragment, chosen by the "arg" index, and keeps local banner
 * files in step with the server. Each banner's state (needDownload, downloading, downloaded) is
 * stored through ConfigHelper as a set of JSON strings. needStartDownload decides whether to
 * download. downloadBanner runs downloadBannerFromServer on MainActivity.fixedThreadPool, and each
 * finished download posts message 1 to processHandler. Once every stored state reads downloaded,
 * updateSyncBannerState reports to the server. On success, message 2 sets CurrentUser's sync state
 * to 1, and later views read cached files instead.
 */
package net.pelvonia.android.main;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHomeBannerFragment extends Fragment {

    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * The header boundary and the body delimiters in updateSyncBannerState must use this same
     * value.
     */
    private static final String HTTP_REQUEST_BOUNDARY = "+++++";

    /**
     * The home page banner picture cache location
     */
    private String bannerCacheUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_home_banner, container, false);

        // getArguments() must have been set by whoever creates the fragment; Bundle.getInt returns
        // 0 when "arg" is missing.
        int receivedArguments = getArguments().getInt("arg");

        final ImageView backImg = (ImageView) view.findViewById(R.id.iv_backImg);
        //解决可能因为view的回收重复使用问题而导致的图片显示错乱问题
        backImg.setImageResource(0);
        // Both calls clear any image left over in the view.
        backImg.setImageBitmap(null);

        // if have no banner, just show default banner
        if (CurrentUser.getBannerCount() == 0) {
            backImg.setImageResource(R.drawable.banner);
            return view;
        }

        // generate folder path
        bannerCacheUrl = ToolHelper.getAppCacheDirectoryPath(getActivity()) + ConfigHelper.LOCAL_BANNER_CACHE_FOLDER_NAME;

        // load remote banner picture, use cached picture if possible
        if (CurrentUser.getSyncBannerState() == 1) {
            // Sync state 1 means the server has recorded the sync. The cache file for index 2 is
            // the cache folder path plus "2.jpg"; a missing file falls back to the default picture
            // and, if allowed, a download of this index only.
            if (new File(bannerCacheUrl + receivedArguments + ".jpg").exists()) {
                // load cached banner picture
                backImg.setImageBitmap(BitmapFactory.decodeFile(bannerCacheUrl + receivedArguments + ".jpg"));
            } else {
                // load default banner picture
                backImg.setImageResource(R.drawable.banner);
                // download cache banner picture
                if (needStartDownload(receivedArguments))
                    downloadBanner(receivedArguments);
            }
        } else {
            // load default banner picture
            backImg.setImageResource(R.drawable.banner);
            // download cache banner picture
            for (int i = 0; i < CurrentUser.getBannerCount(); i++) {
                // Without a recorded sync, every index is checked, not only this fragment's, so a
                // count of 3 checks indices 0, 1 and 2.
                if (needStartDownload(i))
                    downloadBanner(i);
            }
        }
        return view;
    }

    /**
     * The process message handler
     */
    private Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 1:
                        // Message 1 follows each successful download. The report runs on the
                        // cached pool only when needUpdateSyncState finds every banner downloaded.
                        if (needUpdateSyncState()) MainActivity.cachedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                updateSyncBannerState();
                            }
                        });
                        break;
                    case 2:
                        // Message 2 follows a successful server report; later onCreateView calls
                        // then take the cached-file branch.
                        CurrentUser.setSyncBannerState(1);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * To check whether need start download or not
     *
     * @param bannerIndex the banner to be checked
     * @return true if need start download, otherwise false
     */
    private boolean needStartDownload(int bannerIndex) {
        // The first stored entry with a matching bannerIndex decides. An index with no entry, or a
        // parse error, gives false, so only banners recorded as needDownload are fetched.
        try {
            Set<String> bannerDownloadState = ConfigHelper.getAppBannerDownloadState(getActivity());
            String[] downloadState = bannerDownloadState.toArray(new String[bannerDownloadState.size()]);
            for (String oneBannerDownloadState : downloadState) {
                JSONObject oneBannerState = new JSONObject(oneBannerDownloadState);
                if (oneBannerState.getInt("bannerIndex") == bannerIndex)
                    return oneBannerState.getString("state").equals("needDownload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * To check whether need update sync state or not
     *
     * @return true if need update sync state, otherwise false
     */
    private boolean needUpdateSyncState() {
        try {
            // An empty state set passes the loop and returns true.
            if (CurrentUser.getSyncBannerState() == 1) return false;
            Set<String> bannerDownloadState = ConfigHelper.getAppBannerDownloadState(getActivity());
            String[] downloadState = bannerDownloadState.toArray(new String[bannerDownloadState.size()]);
            for (String oneBannerDownloadState : downloadState) {
                JSONObject oneBannerState = new JSONObject(oneBannerDownloadState);
                if (!oneBannerState.getString("state").equals("downloaded")) return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * set banner download state
     *
     * @param bannerIndex the banner to be changed
     * @param state       the state
     */
    private void setBannerDownloadState(int bannerIndex, String state) {
        try {
            Set<String> bannerDownloadState = ConfigHelper.getAppBannerDownloadState(getActivity());
            String[] downloadState = bannerDownloadState.toArray(new String[bannerDownloadState.size()]);
            String oldState = "";
            for (String oneBannerDownloadState : downloadState) {
                JSONObject oneBannerState = new JSONObject(oneBannerDownloadState);
                if (oneBannerState.getInt("bannerIndex") == bannerIndex) {
                    // The exact stored text is kept so removal works whatever key order the JSON
                    // text has. Replacing the entry instead of only adding keeps one entry per
                    // index.
                    oldState = oneBannerDownloadState;
                    break;
                }
            }
            bannerDownloadState.remove(oldState);
            JSONObject bannerState = new JSONObject();
            bannerState.put("bannerIndex", bannerIndex);
            bannerState.put("state", state);
            bannerDownloadState.add(bannerState.toString());
            // The changed set is written back so the new state is kept.
            ConfigHelper.setAppBannerDownloadState(getActivity(), bannerDownloadState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * To start download banner
     *
     * @param fileIndex the file to be downloaded
     */
    private void downloadBanner(final int fileIndex) {
        MainActivity.fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Marking the banner downloading before the fetch makes needStartDownload return
                // false for this index in the meantime.
                setBannerDownloadState(fileIndex, "downloading");
                String fileName = fileIndex + ".jpg";
                String downloadedFile = bannerCacheUrl + fileName;
                downloadBannerFromServer(fileIndex, fileName, downloadedFile);
            }
        });
    }

    /**
     * To download banner from server
     *
     * @param fileIndex          the banner index
     * @param fileName           the file name to be downloaded
     * @param downLoadedFileUrl  the path to write the downloaded file
     */
    private void downloadBannerFromServer(int fileIndex, String fileName, String downLoadedFileUrl) {
        InputStream dis = null;
        FileOutputStream fos = null;
        try {
            // Files come from a fixed server folder by index, e.g.
            // "/MobileUpload/BannerCache/1.jpg". url.openStream is used without the timeouts and
            // HTTPS settings applied in updateSyncBannerState.
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + "/MobileUpload/BannerCache/" + fileName);
            dis = url.openStream();
            File file = new File(downLoadedFileUrl);
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int offset;
            while ((offset = dis.read(buffer)) != -1) {
                fos.write(buffer, 0, offset);
            }
            // The streams are closed inside the try so a close error still counts as a failure;
            // the finally block closes them again.
            dis.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The partial file is deleted so the exists() check in onCreateView never shows a
            // truncated image. The state goes back to needDownload so a later view retries.
            new File(downLoadedFileUrl).delete();
            setBannerDownloadState(fileIndex, "needDownload");
            return;
        } finally {
            DownloadHelper.safeClose(dis);
            DownloadHelper.safeClose(fos);
        }
        // The state is marked downloaded before message 1 is posted, so the handler's
        // needUpdateSyncState check already sees this banner as done.
        setBannerDownloadState(fileIndex, "downloaded");
        processHandler.sendEmptyMessage(1);
    }

    /**
     * To update sync banner state to server
     */
    private void updateSyncBannerState() {
        // Same multipart POST as the leave-type request, with a different field and a uid query
        // parameter. Success needs HTTP 200 and a true "Result".
        Boolean connectionSuccess = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_update_sync_banner_state_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            HttpURLConnection connection = null;
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsURLConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // Timeout resources are in seconds and converted to milliseconds.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + HTTP_REQUEST_BOUNDARY);

            byte[] fileDataToSend;
            fileDataToSend = ("--" + HTTP_REQUEST_BOUNDARY + "\r\n" +
                    "Content-Disposition: form-data; name=\"" + "SyncBannerState" + "\";" + "\r\n" + "\r\n" + "IWantToSyncBannerState").getBytes("UTF-8");


            byte[] closeDataToSend = ("\r\n--" + HTTP_REQUEST_BOUNDARY + "--\r\n").getBytes("UTF-8");

            connection.connect();
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(fileDataToSend);
                out.write(closeDataToSend);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            int responseCode = connection.getResponseCode();
            Log.d("", "response code: " + responseCode);
            Log.d("", "response headers: " + connection.getHeaderFields());

            InputStream in = null;
            String responseData = null;
            try {
                in = connection.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buf = new byte[1024];
                int red = 0;
                while ((red = in.read(buf)) > 0) buffer.write(buf, 0, red);
                responseData = buffer.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d("", "got response from server");
            Log.d("", responseData.substring(0, Math.min(256, responseData.length())));

            // convert response to json
            JSONObject jsonResult = new JSONObject(responseData);

            // check if result is true or not
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (jsonResult.getBoolean("Result")) {
                    connectionSuccess = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed report stays silent; the sync state keeps its old value, so the next successful
        // download's message 1 can try again.
        if (!connectionSuccess) return;
        Message msg = processHandler.obtainMessage();
        msg.what = 2;
        msg.sendToTarget();
    }

    @Override
    public void onDestroy() {
        //回收此fragment的各成员变量内存
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
