/*
 * Shows the attachments of one note, chosen by the "noteId" intent extra, and lets the user add
 * files, search, delete by long press, play audio or open other files. Chosen files are copied
 * into a per-note cache folder and recorded through DBManager. Loading runs on MainActivity's
 * thread pools, which replace mDataArrays and post to processHandler, where the adapter is rebuilt
 * on the thread that created the handler. mMediaPlayer and currentPlayVoice track the one audio
 * being played. refreshParent records any add or delete and becomes the result code when leaving
 * by the back button or back key.
 */
package net.pelvonia.android.note;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;

import org.apache.cordova.camera.ExifHelper;

public class NoteAttach extends Activity {

    private static final String TAG = "NoteAttach";
    private ListView listData;
    private EditText txtSearch;
    protected ProgressDialog mainPd;
    /**
     * Falls back to 0 when the intent carries no "noteId" extra.
     */
    private int noteId;
    /**
     * Ends with a slash so a file name can be appended directly to form a target path.
     */
    private String cacheDir;
    /**
     * Replaced as a whole by initAttachData or searchAttach on a worker thread, then wrapped in a
     * new adapter by message 1; click positions index into it.
     */
    private ArrayList<NotesAttachInfo> mDataArrays = new ArrayList<NotesAttachInfo>();
    private ListNoteAttachItemViewAdapter mAdapter;

    /**
     * Id and object of the attachment last started; a tap compares its id against this to tell
     * "stop" from "switch".
     */
    private int currentPlayVoiceId;
    private NotesAttachInfo currentPlayVoice;
    private MediaPlayer mMediaPlayer;
    /**
     * Set true after a delete or after a batch of added files; sent back as RESULT_OK so the
     * caller knows to reload.
     */
    private boolean refreshParent = false;   //标识主界面是否需要更新数据


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_attach);

        //全局隐藏键盘
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Shown by handler message 2 and dismissed by message 3 while a batch of chosen files is
        // copied.
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在处理所选附件，请稍候...");
        //不允许back键取消progressDialog
        mainPd.setCancelable(false);

        LinearLayout layout = findViewById(R.id.attach);
        final int skinColor = ConfigHelper.getNotesSkinColor(this);
        layout.setBackgroundColor(skinColor);

        noteId = getIntent().getIntExtra("noteId", 0);
        // For noteId 7 this is the ToolHelper cache path followed by "/Notes/7/".
        cacheDir = ToolHelper.getAppCacheDirectoryPath(NoteAttach.this) + "/Notes/" + noteId + "/";
        listData = findViewById(R.id.listview);

        txtSearch = findViewById(R.id.et_search);
        txtSearch.setTextColor(skinColor);
        TextView tvSeprator = findViewById(R.id.tv_seprator);
        tvSeprator.setBackgroundColor(skinColor);

        ImageButton back_btn = findViewById(R.id.back_btn);
        back_btn.setOnTouchListener(ToolHelper.TouchDark);
        ImageButton add_btn = findViewById(R.id.add_attach);
        add_btn.setOnTouchListener(ToolHelper.TouchDark);

        back_btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Playback is stopped before finishing so the player is released and no audio
                // continues after leaving.
                stopVoice();
                setResult(refreshParent ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });

        add_btn.setOnClickListener(new OnClickListener() {

            public void onClick(final View arg0) {
                FileChooserLaunch.show(NoteAttach.this, null, new FileChooserResultListener() {

                    public void onFileChooserResult(List<FileInfo> fileInfos) {
                        int size = fileInfos.size();

                        // An empty selection starts no copy and shows no progress dialog.
                        if (size == 0) return;

                        choosedFiles(fileInfos);
                    }
                });
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // An empty box reloads every attachment of the note; otherwise the keyword is
                // searched on singleThreadPool. The text is read again inside run, so the search
                // uses the box's text at the time the task runs.
                if (txtSearch.getText().toString().equals("")) {

                    MainActivity.cachedThreadPool.execute(new Runnable() {

                        public void run() {
                            initAttachData();
                        }
                    });
                } else {
                    MainActivity.singleThreadPool.execute(new Runnable() {

                        public void run() {
                            searchAttach(txtSearch.getText().toString());
                        }
                    });
                }
            }
        });

        listData.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The position indexes mDataArrays, the same list the current adapter was built
                // from in message 1.
                NotesAttachInfo currentAttach = mDataArrays.get(position);
                if (currentAttach == null) return;

                File file = new File(currentAttach.fileUrl);
                // A row whose file was removed from storage only shows a toast; nothing is played
                // or opened.
                if (file.exists() == false) {
                    Toast.makeText(NoteAttach.this, "文件丢失", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The match is exact and case-sensitive on the stored extension, so "Song.MP3"
                    // has extension "MP3", fails every test here and is passed to
                    // ToolHelper.openFile instead.
                    if (currentAttach.fileExtension.equals("mp3") || currentAttach.fileExtension.equals("wav") ||
                            currentAttach.fileExtension.equals("ogg") || currentAttach.fileExtension.equals("wma") ||
                            currentAttach.fileExtension.equals("mid") ||
                            currentAttach.fileExtension.equals("ape") || currentAttach.fileExtension.equals("m3u") ||
                            currentAttach.fileExtension.equals("m4a") || currentAttach.fileExtension.equals("aac") ||
                            currentAttach.fileExtension.equals("mpga")
                            ) {
                        //音频播放
                        if (mMediaPlayer != null) {
                            // With a player active, it is stopped and released first; tapping the
                            // same row acts as a stop toggle, tapping another row starts that one.
                            if (mMediaPlayer.isPlaying())
                                mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;

                            currentPlayVoice.isPlaying = false;
                            if (currentPlayVoiceId != currentAttach._id) {
                                playVoice(currentAttach);
                            } else {
                                // Only a redraw is needed here so the row loses its playing state.
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            playVoice(currentAttach);
                        }
                    } else {//打开文档
                        ToolHelper.openFile(getApplicationContext(), file);
                    }
                } catch (Exception e) {
                    Toast.makeText(NoteAttach.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        });

        listData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

                // A long press opens a small dialog titled with the file name whose only action
                // deletes the attachment.
                final NotesAttachInfo entity = mDataArrays.get(position);
                if (entity == null) return true;

                View v = View.inflate(NoteAttach.this, R.layout.note_main_pop_menu, null);
                final Dialog popDialog = new Dialog(NoteAttach.this, R.style.ChatPopMenuStyle);
                popDialog.setContentView(v);

                TextView tv_title = v.findViewById(R.id.tv_title);
                TextView tv_top = v.findViewById(R.id.tv_topC);
                LinearLayout ll_delete = v.findViewById(R.id.ll_delete);
                tv_title.setText(entity.fileName);
                tv_title.setSingleLine(false);
                tv_top.setText("删除该附件");

                ll_delete.setOnClickListener(new OnClickListener() {

                    public void onClick(View arg0) {
                        DBManager dbManager = DBManager.getInstance(NoteAttach.this);

                        // The database row is removed first; the list is then reloaded from the
                        // database so the deleted row disappears.
                        dbManager.deleteAttach(entity);
                        // Stops the player if the deleted attachment is the one playing.
                        if (entity.isPlaying) {
                            stopVoice();
                        }
                        refreshParent = true;
                        popDialog.dismiss();
                        //处理删除操作
                        MainActivity.cachedThreadPool.execute(new Runnable() {

                            public void run() {
                                initAttachData();
                            }
                        });
                    }

                });

                popDialog.show();
                return true;
            }

        });

        // Initial load of every attachment of this note, delivered to the list through message 1.
        MainActivity.cachedThreadPool.execute(new Runnable() {

            public void run() {
                initAttachData();
            }
        });
    }


    /**
     * 处理选取的文件的具体复制，生成具体的附件对象操作
     *
     * @param fileInfos
     */
    private void choosedFiles(final List<FileInfo> fileInfos) {
        // The whole batch runs on one pool thread. One message with what 3 is obtained up front
        // and sent once, either at the first failure carrying errorInfo or after the last file;
        // each failure path returns right after sending because a Message can be sent only once.
        MainActivity.cachedThreadPool.execute(new Runnable() {

            public void run() {
                processHandler.sendEmptyMessage(2);
                Message msg = processHandler.obtainMessage();
                Bundle bundle = new Bundle();
                msg.what = 3;

                for (FileInfo fileInfo : fileInfos) {
                    String fileName = fileInfo.fileName;
                    String path = cacheDir + fileName;

                    // On a name clash the name gets a timestamp from stampFormater and an
                    // underscore as prefix, so an existing "a.pdf" makes the new copy
                    // "<stamp>_a.pdf".
                    if ((new File(path)).exists()) {
                        fileName = ToolHelper.stampFormater.get().format(Calendar.getInstance().getTime()) + "_" + fileName;
                        path = cacheDir + fileName;
                    }


                    //核实没有对文件类型做严格的限制
                    try {
                        // JPEG files, matched case-insensitively, are rescaled and rotated instead
                        // of byte-copied; other types are copied as they are.
                        if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")) {
                            // processResultFromCamera reads its input and output paths from these
                            // two fields, so they must be set right before each call.
                            saveImgFile = path;
                            tmpFile = fileInfo.filePath;

                            //处理缩放保存图片
                            processResultFromCamera();
                        } else {//setup the streams
                            FileOutputStream fileOutputStream = null;
                            // The chooser's filePath is opened as a URI string through ToolHelper,
                            // not as a plain file path.
                            InputStream inputStream = ToolHelper.getInputStreamFromUriString(fileInfo.filePath, NoteAttach.this);

                            // create a buffer...
                            byte[] buffer = new byte[1024];
                            // Copies in 1024-byte chunks until read returns -1.
                            int bytesRead = 0;

                            // initialize the FileOutputStream to the output file's full path.
                            fileOutputStream = new FileOutputStream(path);

                            // write the contents of the buffer on to the FileOutputStream class's create file.
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                            }
                            inputStream.close();
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        // An IO failure aborts the rest of the batch; files handled before it stay
                        // copied and recorded.
                        e.printStackTrace();
                        bundle.putString("errorInfo", "选取附件出错，请重试");
                        msg.setData(bundle);
                        msg.sendToTarget();
                        return;
                    }


                    try {
                        //将所有的附件数据保存到数据库中
                        NotesAttachInfo info = new NotesAttachInfo();
                        info.noteId = noteId;
                        info.fileName = fileName;
                        info.fileUrl = path;
                        // The size is taken from the copy in the cache folder, not from the
                        // source.
                        info.fileSize = FileSizeUtil.getFileSize(new File(path));

                        info.timeDuration = "";
                        // Text after the last dot: "report.final.docx" gives "docx"; a name
                        // without a dot gives lastIndexOf -1, so substring(0) keeps the whole
                        // name.
                        info.fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                        info.addDate = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());

                        DBManager dbManager = DBManager.getInstance(NoteAttach.this);
                        dbManager.addNotesAttach(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bundle.putString("errorInfo", "选取附件出错，请重试");
                        msg.setData(bundle);
                        msg.sendToTarget();
                        return;
                    }
                }

                // Success path: the message has no errorInfo, so message 3 shows no toast.
                msg.sendToTarget();
            }
        });
    }


    private String tmpFile;
    private String saveImgFile;

    /**
     * Reads the source's EXIF orientation, scales the image within the maximum width and height
     * from string resources, rotates it when the orientation is not 0, writes it to saveImgFile as
     * JPEG at quality 100, then writes the EXIF data into the new file.
     */
    private void processResultFromCamera() throws IOException {
        Uri uri = null;
        ExifHelper exif = new ExifHelper();
        int rotate = 0;

        // Unreadable EXIF data is treated as no rotation rather than failing the file.
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
            rotate = 0;
        }

        Bitmap bitmap = null;
        int mQuality = 100;

        uri = Uri.fromFile(new File(saveImgFile));

        bitmap = ToolHelper.getScaledBitmap(tmpFile,
                Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), this);
        // A null bitmap becomes an IOException, which choosedFiles catches and reports with its
        // own error text.
        if (bitmap == null) {
            cleanup(bitmap);
            throw new IOException("选图失败，请重试");
        }
        if (rotate != 0) {
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }

        // The output goes through the content resolver on a file URI built from saveImgFile.
        OutputStream os = getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
        os.close();

        // Restore exif data to file
        exif.createOutFile(uri.getPath());
        exif.writeExifData();

        cleanup(bitmap);
    }

    /**
     * Recycles the bitmap's pixel memory when there is one, then asks the VM to collect garbage.
     */
    private void cleanup(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        System.gc();
    }


    /**
     * The row is marked playing and the list redrawn before the player is prepared; prepare runs
     * synchronously, and its IOException propagates to the item click handler.
     */
    private void playVoice(NotesAttachInfo attachInfo) throws IOException {

        currentPlayVoiceId = attachInfo._id;
        currentPlayVoice = attachInfo;
        currentPlayVoice.isPlaying = true;
        mAdapter.notifyDataSetChanged();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(attachInfo.fileUrl);
        mMediaPlayer.prepare();
        mMediaPlayer.start();

        // On natural completion a short sound from R.raw.play_completed plays on its own player,
        // released when it ends; the main player is released and nulled and the row redrawn as not
        // playing.
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                //播放完成后播放完成提示音
                final MediaPlayer tmpMp = MediaPlayer.create(NoteAttach.this, R.raw.play_completed);
                tmpMp.start();

                tmpMp.setOnCompletionListener(new OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        tmpMp.release();
                    }
                });

                mMediaPlayer.release();
                mMediaPlayer = null;
                currentPlayVoice.isPlaying = false;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on a worker thread; only the handler touches the views, through message 1.
     */
    private void initAttachData() {
        DBManager dbManager = DBManager.getInstance(NoteAttach.this);
        mDataArrays = dbManager.queryAllNoteAttaches(noteId);

        Message msg = processHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    /**
     * queryNoteAttaches matches across all notes, so rows are kept only when their noteId is this
     * note's.
     */
    private void searchAttach(String keyword) {
        DBManager dbManager = DBManager.getInstance(NoteAttach.this);
        // 只保留本记事的附件
        ArrayList<NotesAttachInfo> found = new ArrayList<NotesAttachInfo>();
        for (NotesAttachInfo info : dbManager.queryNoteAttaches(keyword)) {
            if (info.noteId == noteId) {
                found.add(info);
            }
        }
        mDataArrays = found;

        Message msg = processHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }


    /**
     * Message codes: 1 rebuilds the list adapter from mDataArrays, 2 shows the progress dialog, 3
     * ends a batch of added files; 0 does nothing.
     */
    private Handler processHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Does nothing when the handling thread has been interrupted.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    break;
                case 1://load attach list
                    mAdapter = new ListNoteAttachItemViewAdapter(NoteAttach.this, mDataArrays, false);
                    listData.setAdapter(mAdapter);
                    listData.setCacheColorHint(0);
                    break;

                case 2://show progressdialog
                    mainPd.show();
                    break;
                case 3://get choosed files
                    // Defaults to an empty string, which is the success case.
                    String errorInfo = msg.getData().getString("errorInfo", "");
                    if (!errorInfo.equals("")) {
                        Toast.makeText(NoteAttach.this, msg.getData().getString("errorInfo"), Toast.LENGTH_SHORT).show();
                    }
                    stopVoice();

                    refreshParent = true;
                    // A non-empty search box is cleared, and its TextWatcher then reloads the full
                    // list; reloading here as well would load twice.
                    if (!txtSearch.getText().toString().equals("")) {
                        txtSearch.setText("");
                    } else {
                        MainActivity.cachedThreadPool.execute(new Runnable() {

                            public void run() {
                                initAttachData();
                            }
                        });
                    }
                    mainPd.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Stops audio if it is playing and releases the player. After natural completion the player
     * is already released and null.
     */
    private void stopVoice() {
        // Called before leaving, when the activity is destroyed, after a delete of the playing row
        // and after added files.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means only the first back-key event finishes the activity, not
        // repeats from a held key; other keys return false, unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            stopVoice();
            setResult(refreshParent ? RESULT_OK : RESULT_CANCELED);

            finish();
            return true;
        }
        return false;
    }

    /**
     * Releases the player on every path that destroys the activity, not only the back buttons.
     */
    protected void onDestroy() {
        stopVoice();
        super.onDestroy();
    }


}
