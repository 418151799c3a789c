/*
 * Shows a launcher screen of file categories and storage roots, where each click starts a child
 * browser activity with a title and, for folder-based entries, a "startPath" extra. On creation it
 * fills three count labels with the image, audio and video counts that the inherited bfm reports
 * for the external media content URIs. It recomputes them whenever a child started with REQUEST
 * comes back with RESULT_OK. The external-card entry is made visible only when FileUtils returns a
 * non-empty path, and that same path is kept for the click handler. onCreate also starts two
 * background threads: one calls LocalImageHelper.initImage, and the other pipes a chmod through su
 * via upgradeRootPermission.
 */
package com.garvetec.filechooser.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.util.FileUtils;
import com.garvetec.filechooser.util.LocalImageHelper;

import java.io.DataOutputStream;
import java.io.File;

public class TypeSelectActivity extends BaseActivity {

    /**
     * Every startActivityForResult call here uses this one request code, so onActivityResult can't
     * tell which child returned, and any OK result refreshes all three counts.
     */
    private final int REQUEST = 1;
    TextView picCnt, musicCnt, videoCnt;
    /**
     * Set once in onCreate and read by the extSdcard click branch; onCreate changes the button's
     * visibility only when this is non-empty.
     */
    private String extSdCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.type_select_activity);
        init(getString(R.string.localeFile));
        picCnt = (TextView) findViewById(R.id.localefile_pic_cnt);
        // The bxfile_media_cnt pattern is reused for audio, video and in onActivityResult, so
        // changing its placeholder affects all six call sites.
        picCnt.setText(String.format(getString(R.string.bxfile_media_cnt),
                bfm.getMediaFilesCnt(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));

        musicCnt = (TextView) findViewById(R.id.localefile_music_cnt);
        musicCnt.setText(String.format(getString(R.string.bxfile_media_cnt),
                bfm.getMediaFilesCnt(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)));

        videoCnt = (TextView) findViewById(R.id.localefile_video_cnt);
        videoCnt.setText(String.format(getString(R.string.bxfile_media_cnt),
                bfm.getMediaFilesCnt(this,
                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));

        findViewById(R.id.localefile_sdcard);

        findViewById(R.id.localefile_sdcard2);

        // The view is only ever made visible here, never hidden, so an empty path leaves it at
        // whatever visibility the layout gives it.
        View v = findViewById(R.id.localefile_extSdcard);
        extSdCardPath = FileUtils.getStoragePath(this, true);
        if (!TextUtils.isEmpty(extSdCardPath)) {
            v.setVisibility(View.VISIBLE);
        }

        // initImage runs off the UI thread so onCreate returns without waiting for it, and nothing
        // here waits for the thread to finish.
        new  Thread (new Runnable() {
            @Override
            public void run() {
                LocalImageHelper.getInstance().initImage();
            }
        }).start();

        // This runs on its own thread, since waitFor blocks until the su process exits. The
        // returned flag is ignored.
        final String codePath = getPackageCodePath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                upgradeRootPermission(codePath);
            }
        }).start();
    }

    /**
     * Pipes a chmod go-w of the given path into a su shell. Returns false only if starting, writing
     * or waiting throws. The exit status is never read, so true means only that the commands were
     * sent and the process ended.
     */
    public static boolean upgradeRootPermission(String pkgCodePath) {
        // Both handles start null so the finally block can tell what was opened; if exec throws,
        // process stays null and the inner catch absorbs the exception from destroy.
        Process process = null;
        DataOutputStream os = null;
        try {
            String cmd = "chmod go-w " + pkgCodePath;
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The exit line follows the chmod so the su shell ends on its own. Without it, waitFor
            // would block, because the stream is closed only in finally, after waiting.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            // Flush pushes the buffered commands to the shell before waitFor starts blocking.
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            // The finally block still runs before this false is returned, so the stream is closed
            // and the process destroyed on failure too.
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // Kept in finally so it also runs when writing throws before waitFor is reached.
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks must pass, so a cancelled child leaves the counts as they were.
        if (resultCode == RESULT_OK && requestCode == REQUEST) {
            picCnt.setText(String.format(getString(R.string.bxfile_media_cnt),
                    bfm.getMediaFilesCnt(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));

            musicCnt.setText(String.format(getString(R.string.bxfile_media_cnt),
                    bfm.getMediaFilesCnt(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)));

            videoCnt.setText(String.format(getString(R.string.bxfile_media_cnt),
                    bfm.getMediaFilesCnt(this,
                            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this method dispatches on the view id; an
        // unmatched id does nothing more here.
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.localefile_music) {
            Intent intent = new Intent(TypeSelectActivity.this, LocaleMediaFileActivity.class);
            intent.putExtra("title", getString(R.string.bxfile_music));
            // The content URI travels as the intent's data, and that is the only thing besides the
            // title that separates the music and video entries sharing LocaleMediaFileActivity.
            intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, REQUEST);
        } else if (id == R.id.localefile_video) {
            Intent intent;
            intent = new Intent(TypeSelectActivity.this, LocaleMediaFileActivity.class);
            intent.putExtra("title", getString(R.string.bxfile_video));
            intent.setData(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, REQUEST);
        } else if (id == R.id.localefile_document) {
            Intent intent = new Intent(TypeSelectActivity.this, LocaleMediaFileActivity.class);
            // Unlike music and video, this entry sets no data URI and uses a literal title rather
            // than a string resource.
            intent.putExtra("title", "文档");

            startActivityForResult(intent, REQUEST);
        } else if (id == R.id.localefile_picture) {
            Intent intent = new Intent(TypeSelectActivity.this, LocalAlbumActivity.class);
            intent.putExtra("title", getString(R.string.bxfile_image));

            startActivityForResult(intent, REQUEST);
        } else if (id == R.id.localefile_download) {
            String status = android.os.Environment.getExternalStorageState();
            // Only MEDIA_MOUNTED counts as usable; any other state, including a read-only mount,
            // shows the toast instead.
            if (status.equals(android.os.Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
                intent.putExtra("title", getString(R.string.bxfile_download));
                String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator;
                // Built from the storage root plus a separator, so a root of /sdcard gives
                // /sdcard/download.
                String downloadDir = sdcard + "download";
                File file = new File(downloadDir);
                if (!file.exists()) {
                    // mkdir creates only the last level and its result is ignored, so the browser
                    // opens with this path whether or not creation succeeded.
                    file.mkdir();
                }
                intent.putExtra("startPath", downloadDir);
                startActivityForResult(intent, REQUEST);
            } else {
                Toast.makeText(this, getString(R.string.SDCardNotMounted), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (id == R.id.localefile_ram) {
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title", getString(R.string.bxfile_ram));
            // Starts at the filesystem root with no mount check, unlike the SD card entries.
            intent.putExtra("startPath", "/");

            startActivityForResult(intent, REQUEST);
        } else if (id == R.id.localefile_sdcard) {
            String status = android.os.Environment.getExternalStorageState();
            if (status.equals(android.os.Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
                intent.putExtra("title", getString(R.string.bxfile_sdcard));
                intent.putExtra("startPath", android.os.Environment.getExternalStorageDirectory()
                        .getAbsolutePath());
                startActivityForResult(intent, REQUEST);
            } else {
                Toast.makeText(this, getString(R.string.SDCardNotMounted), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (id == R.id.localefile_extSdcard) {
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title", getString(R.string.bxfile_extsdcard));
            // Passes the path captured in onCreate without re-reading it, so a card removed since
            // then still yields the old path.
            intent.putExtra("startPath", extSdCardPath);
            startActivityForResult(intent, REQUEST);
        }else if (id == R.id.localefile_app) {
            // A folder named after the app under the storage root, so /sdcard and an app name of X
            // give /sdcard/X. This branch and the folder branches after it skip the mount check
            // and use mkdirs.
            String sdcardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getApplicationContext().getString(R.string.app_name);
            File f = new File(sdcardPath);
            if(!f.exists()){
                f.mkdirs();
            }
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title",  getApplicationContext().getString(R.string.app_name));
            intent.putExtra("startPath", sdcardPath);
            startActivityForResult(intent, REQUEST);
        }else if (id == R.id.localefile_search) {
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title", "搜索文件");
            intent.putExtra("startPath", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
            // Apart from the title, the searchFile flag is the only difference from the plain SD
            // card entry, and this branch does not check the mount state.
            intent.putExtra("searchFile", true);
            startActivityForResult(intent, REQUEST);
        }else if (id == R.id.localefile_wechat) {
            // The trailing slash stays in the startPath extra, unlike the download and SD card
            // paths, which end without one.
            String sdcardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tencent/MicroMsg/Download/";
            File f = new File(sdcardPath);
            if(!f.exists()){
                f.mkdirs();
            }
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title",  "微信目录");
            intent.putExtra("startPath", sdcardPath);
            startActivityForResult(intent, REQUEST);
        }else if (id == R.id.localefile_qq) {
            String sdcardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tencent/QQfile_recv/";
            File f = new File(sdcardPath);
            if(!f.exists()){
                f.mkdirs();
            }
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title", "QQ目录");
            intent.putExtra("startPath", sdcardPath);
            startActivityForResult(intent, REQUEST);
        }else if (id == R.id.localefile_documents) {
            // Follows the same create-then-open steps as the app folder branch: the mkdirs result
            // is ignored and the path is passed with its trailing slash.
            String sdcardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/documents/";
            File f = new File(sdcardPath);
            if(!f.exists()){
                f.mkdirs();
            }
            Intent intent = new Intent(TypeSelectActivity.this, LocaleFileActivity.class);
            intent.putExtra("title", "我的文档");
            intent.putExtra("startPath", sdcardPath);
            startActivityForResult(intent, REQUEST);
        }
    }

}
