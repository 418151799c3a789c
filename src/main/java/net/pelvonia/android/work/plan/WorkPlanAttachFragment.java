/*
 * Lists a work plan's attachments from the server page by page, with a search box, and uploads
 * files the user picks to the same plan in one multipart POST. Worker threads do the network and
 * file work and report back through one Handler whose message codes drive the UI: 1 and 4 load
 * lists, 2 shows load errors, 3 and 5 show progress, 6 merges picked files and starts or aborts an
 * upload, 7 updates progress, and 8 ends a successful upload. Picked files are copied into the app
 * cache and added to the top of the list, marked with fileUrl "new", before the upload starts. If
 * the upload fails or is cancelled, rows whose bytes were not fully sent are dropped and their
 * cached copies deleted. The first load, search reloads and the pull-up task share the paging
 * state: page index, running total, earliest date, and whether more rows can be pulled.
 */
package net.pelvonia.android.work.plan;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanAttachItemViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.WorkPlanAttachItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多选文件提交到服务器
 */
public class WorkPlanAttachFragment extends Fragment {

    private static final String TAG = "WorkPlanAttachFragment";
    private View contextView;
    //tmpFile用于暂时存储选中图片在设备文件系统中的地址，saveImgFile存放另存图片后在设备文件系统中的地址
    private String tmpFile, saveImgFile;
    /**
     * Plan whose attachments are shown, read from the "planId" argument; it is sent as pid when
     * listing and as EditPlanId when uploading, and is replaced by NewPlanId after a successful
     * upload.
     */
    private int planId = 0;
    private InputMethodManager imm;
    private PullToRefreshListView lstData;
    private ListView mActualListView;
    /**
     * Backing list of the adapter: replaced on a full load or search, appended to by pull-up, and
     * given picked files at index 0.
     */
    private ArrayList<WorkPlanAttachItem> mDataArrays;
    private ListWorkPlanAttachItemViewAdapter mAdapter;
    private TextView txtUploadState;
    private EditText txtSearch;
    private LinearLayout loadingProgress;
    private Button btnUploadFile, btnOk, btnEdit;
    /**
     * Server total taken from the first page and counted down once per row to number the rows;
     * initData resets it to 0 so the next first page reads it again.
     */
    private int totalCount = 0;
    /**
     * canPullData turns false once a page comes back short or empty; isSearching and searchPending
     * debounce the search box; canPass comes from the server and hides the upload button when
     * false.
     */
    private boolean canPullData = true, isSearching = false, canPass = true;
    private boolean searchPending = false;
    private ConnectivityManager sockMan;
    /**
     * logCache is the cache "Download" folder that holds local copies of picked and downloaded
     * files; currentEarliestDate is the addTime of the last row loaded, shown in the pull-up
     * label.
     */
    private String logCache, currentEarliestDate;
    /**
     * One-based page number of the last page fetched.
     */
    private int currentPageIndex;

    /**
     * Files prepared for the current upload; a non-empty list when message 6 arrives is what
     * starts the upload, and clearing it prevents one.
     */
    private ArrayList<NotesAttachInfo> mChoosedFileArrays;

    /**
     * Upload counters: bytes written so far, file count, one-based index of the file being sent,
     * and the full body length used as the percentage denominator.
     */
    private int totalBytes, totalFileCount, uploadFileIndex, fixedLength;
    /**
     * fileExtension ids of files whose bytes were fully written; message 6 keeps rows in this list
     * and removes the other "new" rows.
     */
    private ArrayList<String> mUploadedFileIds;
    /**
     * Polled before each chunk is written; when true, the upload stops and sends message 6 with a
     * cancel text; messages 6 and 8 reset it.
     */
    public boolean cancleUpload = false;
    /**
     * Set when files are picked and cleared by message 6 or 8.
     */
    public boolean isUploading = false;

    /**
     * Builds the view once and reuses it afterwards: a later call detaches the cached view from
     * its old parent and returns it. The first call wires the upload button, the search box, the
     * pull-up list and item clicks, then starts the first load on the single-thread pool.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (contextView != null) {
            ViewGroup parent = (ViewGroup) contextView.getParent();
            if (parent != null) {
                parent.removeView(contextView);
            }
            // The watcher is removed here because onResume adds it again; without this the same
            // watcher could be registered twice.
            txtSearch.removeTextChangedListener(watcher);
            return contextView;
        }
        contextView = inflater.inflate(R.layout.menu3_workplan_data_details_attach, container, false);
        try {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            sockMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            Bundle bundle = getArguments();
            // A missing argument leaves planId at 0.
            planId = bundle.getInt("planId", 0);

            logCache = ToolHelper.getAppCacheDirectoryPath(getActivity()) + "/Download/";
            File file = new File(logCache);

            if (!file.exists()) {
                // mkdir creates only the last folder, so the app cache directory must already
                // exist.
                file.mkdir();
            }
            loadingProgress = (LinearLayout) contextView.findViewById(R.id.ll_progressAttach);
            txtUploadState = (TextView) contextView.findViewById(R.id.tv_uploadState);
            btnUploadFile = (Button) contextView.findViewById(R.id.btn_uploadFile);
            btnUploadFile.setOnTouchListener(ToolHelper.TouchDark);
            btnUploadFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the file chooser with a confirmation text; an empty selection does
                    // nothing, otherwise the files are prepared and uploaded.
                    FileChooserLaunch.show(getActivity(), null, "是否确定上传选中的附件？", new FileChooserResultListener() {
                        @Override
                        public void onFileChooserResult(List<FileInfo> fileInfos) {
                            if (fileInfos.size() == 0) {
                                return;
                            }
                            isUploading = true;
                            choosedFiles(fileInfos);
                        }
                    });
                }
            });
            txtSearch = (EditText) contextView.findViewById(R.id.et_search);
            // The cursor stays hidden until the box is first touched; returning false from the
            // touch listener lets the EditText handle the touch normally.
            txtSearch.setCursorVisible(false);

            txtSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    txtSearch.setCursorVisible(true);
                    return false;
                }
            });

            lstData = (PullToRefreshListView) contextView.findViewById(R.id.listview);
            // Labels for the pull gesture that fetches the next page of older attachments.
            ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
            proxy.setPullLabel("上拉查看更多记录...");
            proxy.setRefreshingLabel("正在加载，请稍后...");
            proxy.setReleaseLabel("放开加载更多...");

            lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> listViewRefreshView) {
                    // Each pull starts a new task, which fetches the next page only while
                    // canPullData is true.
                    new GetMoreWorkPlanAttachTask().execute();
                }
            });

            mActualListView = lstData.getRefreshableView();
            mActualListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Hides the keyboard when the list is touched; returning false lets scrolling
                    // and item clicks go on as usual.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return false;
                }
            });

            mDataArrays = new ArrayList<>();

            mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The list position is shifted by one, so position 1 maps to the first data
                    // row.
                    WorkPlanAttachItem ni = mDataArrays.get(position - 1);

                    // Rows with no server path or no local path cannot be opened or downloaded, so
                    // they are ignored.
                    if (ni.localFileUrl.equals("") || ni.fileUrl.equals("")) {
                        return;
                    }

                    File curFile = new File(ni.localFileUrl);

                    // A row whose local copy exists is opened directly; otherwise it is downloaded
                    // from the web root plus its relative fileUrl, under the last path segment.
                    // downloadWorkPlanAttachment looks for that same file name when it marks rows
                    // as downloaded.
                    if (curFile.exists()) {
                        try {
                            ToolHelper.openFile(getActivity(), curFile);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else {
                        DownloadHelper.DownloadWorkPlanAttach(getActivity(),
                                ConfigHelper.getServerWebRoot(getActivity()) + ni.fileUrl,
                                ni.fileUrl.substring(ni.fileUrl.lastIndexOf("/") + 1),
                                "附件下载", mActualListView, mAdapter, ni);
                    }
                }
            });

            // The first load shows the spinner (3), then fetches page 1 and replies with code 1,
            // which builds a fresh adapter.
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(3);
                    initData(1);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return contextView;
    }

    /**
     * Runs on the cached pool and prepares the picked files for upload. It sends 5 first to lock
     * the buttons, checks the network, copies each file into logCache (re-encoding JPEGs), and
     * builds a list row and a NotesAttachInfo for each. It then sends one message 6: either the
     * new rows, or an error text that makes the handler unlock the UI.
     */
    private void choosedFiles(final List<FileInfo> fileInfos) {
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initialDataHandler.sendEmptyMessage(5);
                Message message = initialDataHandler.obtainMessage();
                Bundle errorBundle = new Bundle();
                // One message object serves every exit path; each path sends it once and then
                // returns.
                message.what = 6;

                NetworkInfo ni = sockMan.getActiveNetworkInfo();
                if (ni == null) {
                    errorBundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                    message.setData(errorBundle);
                    message.sendToTarget();
                    return;
                }
                String network = ni.getTypeName();
                // The network counts as usable only if it is connected and its type name is wifi,
                // mobile or cellular, ignoring case.
                if (!ni.isConnected() || (!network.toLowerCase().equals("wifi") &&
                        !network.toLowerCase().equals("mobile") && !network.toLowerCase().equals("cellular"))) {
                    errorBundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                    message.setData(errorBundle);
                    message.sendToTarget();
                    return;
                }
                ArrayList<WorkPlanAttachItem> choosedArrays = new ArrayList<WorkPlanAttachItem>();
                // Replaced on each pick, so an upload only ever sends the files from the latest
                // pick.
                mChoosedFileArrays = new ArrayList<>();

                int id = 0;
                for (FileInfo fileInfo : fileInfos) {
                    String fileName = fileInfo.fileName;
                    String targetFileName = logCache + fileName;

                    try {
                        // JPEGs are rescaled and rotated into the target path. The file paths are
                        // passed through the tmpFile and saveImgFile fields, so two such calls
                        // must not overlap.
                        if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")) {
                            saveImgFile = targetFileName;
                            tmpFile = fileInfo.filePath;
                            //scale and rotate the chosen image
                            processResultFromCamera();
                        } else {
                            // Any other file type is copied byte for byte, 1 KB at a time.
                            // safeClose in finally also covers the case where reading or writing
                            // throws before the explicit closes run.
                            InputStream is = null;
                            FileOutputStream os = null;
                            try {
                                is = ToolHelper.getInputStreamFromUriString(fileInfo.filePath, getActivity());
                                os = new FileOutputStream(targetFileName);
                                byte[] by = new byte[1024];
                                int length = 0;
                                while ((length = is.read(by)) != -1) {
                                    os.write(by, 0, length);
                                }
                                is.close();
                                os.close();
                            } finally {
                                DownloadHelper.safeClose(is);
                                DownloadHelper.safeClose(os);
                            }
                        }

                        NotesAttachInfo notesAttach = new NotesAttachInfo();
                        // Sequential from 0; the upload uses it in the form field name, for
                        // example file_0 and file_1.
                        notesAttach._id = id;
                        notesAttach.fileName = fileName;
                        notesAttach.fileUrl = targetFileName;
                        // A random UUID that ties this upload record to the list row (note.id); it
                        // is recorded in mUploadedFileIds once the file's bytes are sent.
                        notesAttach.fileExtension = UUID.randomUUID().toString();

                        WorkPlanAttachItem note = new WorkPlanAttachItem();
                        note.countIndex = 0;
                        note.id = notesAttach.fileExtension;
                        note.userId = CurrentUser.getUserId();
                        note.userName = CurrentUser.getUserRealName();
                        note.fileName = fileName;
                        // "new" marks a row added locally and not yet confirmed; message 6 removes
                        // such rows if their bytes were not sent.
                        note.fileUrl = "new";
                        note.fileSize = FileSizeUtil.getFileSize(new File(targetFileName));
                        note.fileSizeString = FileSizeUtil.FormatFileSize(note.fileSize);
                        // The text after the last dot, for example "report.pdf" gives "pdf"; a
                        // name with no dot gives the whole name, since lastIndexOf returns -1 and
                        // the substring starts at 0.
                        note.fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                        note.localFileUrl = targetFileName;
                        note.downloadState = "已下载";
                        note.addTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
                        note.isNew = true;

                        choosedArrays.add(note);
                        mChoosedFileArrays.add(notesAttach);
                        id++;

                    } catch (Exception e) {
                        e.printStackTrace();
                        errorBundle.putString("errorInfo", "选取附件出错，请重试");
                        message.setData(errorBundle);
                        message.sendToTarget();
                        return;
                    }
                }
                message.obj = choosedArrays;
                message.sendToTarget();
            }
        });
    }

    /**
     * Reads the EXIF orientation of the picked image, loads a bitmap scaled to the configured
     * maximum width and height, and rotates it if needed. It writes the result to saveImgFile as a
     * JPEG at quality 100, then writes the source EXIF data into the new file.
     */
    private void processResultFromCamera() throws IOException {
        ExifHelper exif = new ExifHelper();

        int rotate = 0;
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            // If EXIF cannot be read, rotate stays 0 and the image is not rotated.
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(new File(saveImgFile));
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile,
                Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                Integer.parseInt(getString(R.string.chat_take_pic_maxheight)),
                getActivity());

        // On a failed decode the method returns without writing the target file.
        if (bitmap == null) {
            Toast.makeText(getActivity(), "选图失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(bitmap);
            return;
        }

        if (rotate != 0) {
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }

        OutputStream os = getActivity().getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        // The EXIF data read from the source is written into the newly compressed output file.
        exif.createOutFile(uri.getPath());
        exif.writeExifData();
        cleanup(bitmap);
    }

    /**
     * Frees the bitmap's pixel memory when there is a bitmap, then asks the VM to collect garbage;
     * passing null is allowed.
     */
    private void cleanup(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before adding keeps exactly one registration, however often the fragment
        // resumes.
        txtSearch.removeTextChangedListener(watcher);
        txtSearch.addTextChangedListener(watcher);
    }

    /**
     * Builds the pull-up caption from currentEarliestDate with the time, date and abbreviated
     * month, falling back to the current time if the stored text does not parse.
     */
    private String getRefreshLabel() {
        Date d = null;
        try {
            d = ToolHelper.dateTimeFormater.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long date = d != null ? d.getTime() : System.currentTimeMillis();

        String label = "查看早于：" + DateUtils.formatDateTime(getActivity(), date,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                + "的附件";
        return label;
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        // Debounces searching. The first edit schedules a reload of page 1 after 500 ms with code
        // 4, and edits made while a search runs only set searchPending. Handler case 4 or 2 clears
        // isSearching, and case 4 replays a pending search with the box's current text.
        @Override
        public void afterTextChanged(Editable editable) {
            if (isSearching) {
                searchPending = true;
                return;
            }
            isSearching = true;
            MainActivity.getScheduledThreadPool().schedule(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(3);
                    initData(4);
                }
            }, 500, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Reloads page 1 on a worker thread. actionType becomes the reply code, 1 for the first load
     * or 4 for a search. A missing network or a failed fetch replies with code 2 and an error text
     * instead.
     */
    private void initData(int actionType) {
        try {
            Message message = initialDataHandler.obtainMessage();
            Bundle errorBundle = new Bundle();

            NetworkInfo ni = sockMan.getActiveNetworkInfo();
            if (ni == null) {
                message.what = 2;
                errorBundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                message.setData(errorBundle);
                message.sendToTarget();
                return;
            }
            String network = ni.getTypeName();
            if (!ni.isConnected() || (!network.toLowerCase().equals("wifi") &&
                    !network.toLowerCase().equals("mobile") && !network.toLowerCase().equals("cellular"))) {
                message.what = 2;
                errorBundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                message.setData(errorBundle);
                message.sendToTarget();
                return;
            }

            // Resets paging before page 1 is fetched, so pull-up starts again from page 2 and row
            // numbering restarts from the server total.
            canPullData = true;
            currentPageIndex = 1;
            totalCount = 0;

            ArrayList<WorkPlanAttachItem> attachItems = downloadWorkPlanAttachment(currentPageIndex);

            if (attachItems == null) {
                message.what = 2;
                errorBundle.putString("errorInfo", "加载附件失败，请稍后再试");
                message.setData(errorBundle);
                message.sendToTarget();
                return;
            }
            // The last row of a page is its earliest entry, which the pull-up caption shows.
            if (attachItems.size() > 0) {
                currentEarliestDate = attachItems.get(attachItems.size() - 1).addTime;
            }
            message.what = actionType;
            message.obj = attachItems;
            message.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void setLoadedData(Message msg) {
        mDataArrays.clear();
        mDataArrays.addAll((ArrayList<WorkPlanAttachItem>) msg.obj);
    }

    /**
     * Creates and binds the adapter on first use; later calls only refresh it.
     */
    private void notifyAdapter() {
        if (mAdapter == null) {
            mAdapter = new ListWorkPlanAttachItemViewAdapter(getActivity(), mDataArrays);
            mActualListView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Applies every worker result to the views; each case number matches a code sent by the
     * methods above. btnOk and btnEdit are looked up only in case 5, so cases 6 and 8 rely on case
     * 5 having run first, as choosedFiles ensures.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        // Upload start: the total is shown from fixedLength, which
                        // uploadFileToServer may still be computing when this message is handled.
                        txtUploadState.setText("正在上传附件: 0/" + FileSizeUtil.FormatFileSize(fixedLength) + " 进度:0%");
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        try {
                            setLoadedData(msg);
                            // The first load binds a new adapter to the reloaded list.
                            mAdapter = new ListWorkPlanAttachItemViewAdapter(getActivity(), mDataArrays);
                            mActualListView.setAdapter(mAdapter);
                            mActualListView.setCacheColorHint(0);
                            loadingProgress.setVisibility(View.GONE);
                            ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
                            // Pages hold up to 15 rows, so a shorter first page means no older
                            // page exists, and pull-up is switched off. For example, 9 rows sets
                            // canPullData to false and shows the all-loaded label.
                            if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
                                canPullData = false;
                                proxy.setLastUpdatedLabel("附件已全部加载");
                            } else {
                                proxy.setLastUpdatedLabel(getRefreshLabel());
                            }

                            // The server's canPass flag from this load decides whether uploading
                            // is offered.
                            if (!canPass) {
                                btnUploadFile.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // Clearing isSearching lets the next edit start a new search after a
                        // failed one.
                        isSearching = false;
                        loadingProgress.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        // A search result refreshes the existing adapter instead of rebinding it.
                        setLoadedData(msg);
                        notifyAdapter();
                        ILoadingLayout proxy2 = lstData.getLoadingLayoutProxy();
                        if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
                            canPullData = false;
                            proxy2.setLastUpdatedLabel("附件已全部加载");
                        } else {
                            proxy2.setLastUpdatedLabel(getRefreshLabel());
                        }
                        isSearching = false;
                        loadingProgress.setVisibility(View.GONE);
                        // An edit that arrived during this search is replayed now, so the list
                        // ends up matching the box's final text.
                        if (searchPending) {
                            searchPending = false;
                            watcher.afterTextChanged(txtSearch.getText());
                        }
                        break;
                    case 5:
                        txtUploadState.setText("正在准备要上传的附件，请稍后....");
                        loadingProgress.setVisibility(View.VISIBLE);
                        btnUploadFile.setEnabled(false);
                        // The confirm and edit buttons are looked up in the host activity's layout
                        // and locked together with the upload button for the whole upload.
                        btnOk = ((Button) getActivity().findViewById(R.id.btn_ok));
                        btnOk.setEnabled(false);
                        btnEdit = ((Button) getActivity().findViewById(R.id.btn_edit));
                        btnEdit.setEnabled(false);
                        break;
                    // Handles both the end of file preparation and an interrupted upload. New rows
                    // are inserted at the top. An error text unlocks the UI and removes the "new"
                    // rows whose bytes were not sent, deleting their cached copies. Any files
                    // still queued are then uploaded.
                    case 6: //选取附件完成或上传中断时
                        if (msg.obj != null) {
                            mDataArrays.addAll(0, (ArrayList<WorkPlanAttachItem>) msg.obj);
                        }
                        if (!msg.getData().getString("errorInfo", "").equals("")) {
                            Toast.makeText(getActivity(), msg.getData().getString("errorInfo"), Toast.LENGTH_SHORT).show();
                            btnUploadFile.setEnabled(true);
                            btnOk.setEnabled(true);
                            btnEdit.setEnabled(true);
                            isUploading = false;
                            cancleUpload = false;
                            txtUploadState.setText("正在加载，请稍后...");
                            loadingProgress.setVisibility(View.GONE);

                            // mUploadedFileIds is cleared on cancel, so cancelling removes every
                            // "new" row. A failure after some files were written keeps the rows of
                            // those files.
                            if (mChoosedFileArrays != null && mChoosedFileArrays.size() > 0) {
                                //删除那些已选择但是未上传的附件信息
                                ArrayList<WorkPlanAttachItem> deleteNotes = new ArrayList<WorkPlanAttachItem>();
                                for (WorkPlanAttachItem wai : mDataArrays) {
                                    if (wai.fileUrl.equals("new")
                                            && (mUploadedFileIds == null || !mUploadedFileIds.contains(wai.id))) {
                                        deleteNotes.add(wai);
                                        File deleteFile = new File(wai.localFileUrl);
                                        if (deleteFile.exists()) {
                                            deleteFile.delete();
                                        }
                                    }
                                }
                                mDataArrays.removeAll(deleteNotes);
                                mChoosedFileArrays.clear();
                                if (mUploadedFileIds != null) {
                                    mUploadedFileIds.clear();
                                }
                            }
                        }
                        notifyAdapter();
                        mActualListView.setSelection(0);
                        // Only the success path of choosedFiles gets here with a non-empty list,
                        // since the error path above clears it.
                        if (mChoosedFileArrays != null && mChoosedFileArrays.size() > 0) {
                            //开始上传
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    initialDataHandler.sendEmptyMessage(0);
                                    uploadFileToServer();
                                }
                            });
                        }
                        break;
                    case 7:
                        // Shows progress, for example "2/3 1.5 MB/4.0 MB" followed by the
                        // percentage sent by the worker; a missing percentage shows "0%".
                        String uploadSize = msg.getData().getString("uploadedSize");

                        if (uploadSize == null) {
                            uploadSize = "0%";
                        }

                        txtUploadState.setText("正在上传附件: " + uploadFileIndex + "/" + totalFileCount + " " + FileSizeUtil.FormatFileSize(totalBytes) + "/" + FileSizeUtil.FormatFileSize(fixedLength) + " 进度:" + uploadSize);
                        break;
                    // Successful upload: unlocks the buttons and resets the upload flags; the
                    // listed rows keep their "new" marker.
                    case 8://正常上传完毕
                        Toast.makeText(getActivity(), msg.getData().getString("opInfo"), Toast.LENGTH_SHORT).show();
                        btnUploadFile.setEnabled(true);
                        btnOk.setEnabled(true);
                        btnEdit.setEnabled(true);
                        isUploading = false;
                        cancleUpload = false;
                        txtUploadState.setText("正在加载，请稍后...");
                        loadingProgress.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Fetches one page of attachments. It POSTs the search box text as a JSON multipart part,
     * reads the whole response as UTF-8 and turns each entry into a row. It returns null on any
     * exception, a non-200 code, or a false Result; a JSON error inside the rows returns the rows
     * parsed so far.
     */
    private ArrayList<WorkPlanAttachItem> downloadWorkPlanAttachment(int pageIndex) {
        ArrayList<WorkPlanAttachItem> attachItems = new ArrayList<>();
        try {
            // The query carries the access key, plan id (pid), page index (pgi) and user id (uid).
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getString(R.string.server_down_work_plan_attach_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&pid=" + planId + "&pgi=" + pageIndex + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection uploadConn;

            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    c.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                uploadConn = c;
            } else {
                uploadConn = (HttpURLConnection) url.openConnection();
            }

            // The timeouts are configured in seconds and converted to milliseconds.
            uploadConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            uploadConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            uploadConn.setDoInput(true);
            uploadConn.setDoOutput(true);
            uploadConn.setUseCaches(false);
            uploadConn.setRequestMethod("POST");

            // "+++++" is the multipart boundary; the part and the closing tail below must use the
            // same text.
            uploadConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            //字符串，搜索条件
            JSONObject condition = new JSONObject();
            condition.put("searchCondition", txtSearch.getText().toString().trim());

            // A single form part named downWorkPlanAttachParam carries the trimmed search text as
            // JSON.
            String param = "--+++++\r\nContent-Disposition: form-data; name=\"" + "downWorkPlanAttachParam" + "\";" + "\r\n\r\n" + condition.toString();
            byte[] encodedParam = param.getBytes("UTF-8");
            byte[] encodedTail = "\r\n--+++++--\r\n".getBytes("UTF-8");

            uploadConn.connect();

            OutputStream uploadCore = null;
            try {
                uploadCore = uploadConn.getOutputStream();
                uploadCore.write(encodedParam);
                uploadCore.write(encodedTail);
                uploadCore.flush();
            } finally {
                DownloadHelper.safeClose(uploadCore);
            }

            int responseCode = uploadConn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + uploadConn.getHeaderFields());
            String response = null;

            InputStream responseInputStream = null;
            try {
                responseInputStream = uploadConn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // no less than 1024 bytes.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(Math.max(1024, uploadConn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = responseInputStream.read(buffer)) > 0) {
                    byteStream.write(buffer, 0, len);
                }
                response = byteStream.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(responseInputStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            JSONObject j = new JSONObject(response);
            // Success needs both HTTP 200 and a true Result field in the body.
            if (responseCode == 200 && j.getBoolean("Result")) {
                try {
                    // Only the first page after a reset sets the total; later pages keep counting
                    // down from where the previous page stopped.
                    if (totalCount == 0) {
                        totalCount = j.getInt("totalCount");
                    }

                    canPass = j.getBoolean("canPass");
                    JSONArray queryResultObject = new JSONArray(j.getString("MyWorkPlanAttach"));
                    for (int i = 0; i < queryResultObject.length(); i++) {
                        JSONObject dataObj = queryResultObject.getJSONObject(i);
                        WorkPlanAttachItem wai = new WorkPlanAttachItem();
                        // Rows are numbered downwards from the total, for example a total of 37
                        // numbers the first page 37 down to 23 and the next page from 22.
                        wai.countIndex = totalCount;
                        totalCount--;
                        wai.id = String.valueOf(dataObj.getInt("id"));
                        wai.userId = dataObj.getString("userId");
                        wai.userName = dataObj.getString("userName");
                        wai.fileName = dataObj.getString("fileName");
                        wai.fileUrl = dataObj.getString("fileUrl");
                        wai.fileSize = dataObj.getLong("fileSize");
                        wai.fileSizeString = FileSizeUtil.FormatFileSize(wai.fileSize);
                        wai.fileType = dataObj.getString("fileType");

                        // The local copy is looked for first under the last segment of fileUrl,
                        // then under fileName. Finding neither marks the row not downloaded, and
                        // an empty fileUrl marks it missing with no local path.
                        if (!wai.fileUrl.equals("")) {
                            wai.localFileUrl = logCache + wai.fileUrl.substring(wai.fileUrl.lastIndexOf("/") + 1);
                            if (new File(wai.localFileUrl).exists()) {
                                wai.downloadState = "已下载";
                            } else if (new File(logCache + wai.fileName).exists()) {
                                wai.localFileUrl = logCache + wai.fileName;
                                wai.downloadState = "已下载";
                            } else {
                                wai.downloadState = "未下载";
                            }
                        } else {
                            wai.localFileUrl = "";
                            wai.downloadState = "丢失";
                        }
                        wai.addTime = dataObj.getString("addTime");

                        attachItems.add(wai);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return attachItems;
    }

    /**
     * Loads the next page when the list is pulled. doInBackground runs off the main thread and
     * onPostExecute appends the rows on it.
     */
    private class GetMoreWorkPlanAttachTask extends AsyncTask<Void, Void, List<WorkPlanAttachItem>> {

        @Override
        protected List<WorkPlanAttachItem> doInBackground(Void... params) {
            List<WorkPlanAttachItem> moreWorkPlanAttachItems = new ArrayList<>();

            try {
                // When pulling is switched off, an empty list is returned without a request, and
                // onPostExecute reports that all rows are loaded.
                if (canPullData) {
                    currentPageIndex++;
                    moreWorkPlanAttachItems = downloadWorkPlanAttachment(currentPageIndex);
                    if (moreWorkPlanAttachItems == null) {
                        // A failed fetch undoes the increment, so the next pull asks for the same
                        // page again.
                        currentPageIndex--;
                    } else if (moreWorkPlanAttachItems.size() > 0) {
                        currentEarliestDate = moreWorkPlanAttachItems.get(moreWorkPlanAttachItems.size() - 1).addTime;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return moreWorkPlanAttachItems;
        }

        @Override
        protected void onPostExecute(List<WorkPlanAttachItem> result) {
            try {
                ILoadingLayout proxy = lstData.getLoadingLayoutProxy();

                // null means the fetch failed; the page index was already rolled back.
                if (result == null) {
                    Toast.makeText(getActivity(), "加载附件失败，请稍后再试", Toast.LENGTH_SHORT).show();
                } else if (result.size() > 0) {
                    mDataArrays.addAll(result);
                    mAdapter.notifyDataSetChanged();
                    // Scrolls to the end so the newly appended, older rows come into view.
                    mActualListView.setSelection(mActualListView.getCount() - 1);
                    // A page with fewer than 15 rows is the last one; the message is shown here,
                    // but canPullData stays true, so one more pull returns an empty page.
                    if (result.size() < 15) {
                        Toast.makeText(getActivity(), "附件已全部加载", Toast.LENGTH_SHORT).show();
                        proxy.setLastUpdatedLabel("附件已全部加载");
                    } else {
                        proxy.setLastUpdatedLabel(getRefreshLabel());
                    }
                } else {
                    // An empty page switches pulling off.
                    canPullData = false;
                    Toast.makeText(getActivity(), "附件已全部加载", Toast.LENGTH_SHORT).show();
                    proxy.setLastUpdatedLabel("附件已全部加载");
                }
                // Ends the refresh animation on every path, including a failed fetch.
                lstData.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * One file queued for upload: its opened stream, MIME type, size in bytes and the upload
     * record it came from.
     */
    public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long length;
        public final NotesAttachInfo noteAttach;

        OpenForReadResult(Uri uri, InputStream inputStream, String mimeType, long length, NotesAttachInfo noteAttach) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
            this.noteAttach = noteAttach;
        }
    }

    /**
     * Sends every file in mChoosedFileArrays, plus a JSON part with the plan id, as one multipart
     * POST. It first opens all files and computes the exact body length, so it can stream with a
     * fixed length and report percentages. It then writes each file in chunks of up to 16 KB,
     * sending progress (7) and checking cancleUpload before each chunk. It replies 8 with a
     * success text, or 6 with the server's ErrorMsg, an exception message, or a cancel text.
     */
    private void uploadFileToServer() {
        Message message = initialDataHandler.obtainMessage();

        Bundle errorBundle = new Bundle();
        Boolean uploadResult = false;
        String errorInfo = "";
        ArrayList<OpenForReadResult> soonToUpload = new ArrayList<>();
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_upload_file_to_workplan_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
            HttpURLConnection uploadConn;

            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    c.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                uploadConn = c;
            } else {
                uploadConn = (HttpURLConnection) url.openConnection();
            }

            uploadConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            uploadConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            uploadConn.setDoInput(true);
            uploadConn.setDoOutput(true);
            uploadConn.setUseCaches(false);
            uploadConn.setRequestMethod("POST");
            uploadConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            //字符串附加参数
            StringBuilder sb = new StringBuilder();
            // First part, addWorkPlanParam, which holds the JSON parameters.
            sb.append("--").append("+++++").append("\r\n").append("Content-Disposition: form-data; name=\"").append("addWorkPlanParam").append("\";").append("\r\n").append("\r\n");

            JSONObject parameters = new JSONObject();
            parameters.put("EditPlanId", planId);
            // The WorkStart value "justUploadFiles" is sent as given, together with EditPlanId.
            parameters.put("WorkStart", "justUploadFiles");
            sb.append(parameters.toString()).append("\r\n");

            //附件文件
            StringBuilder fileArrayString = new StringBuilder();
            int totalFileSize = 0;

            totalFileCount = mChoosedFileArrays.size();
            int fileIndex = 1;
            for (NotesAttachInfo noteAttach : mChoosedFileArrays) {
                String fileName = noteAttach.fileUrl;
                String mimeType = ToolHelper.getMimeTypeFromPath(fileName);
                fileArrayString.append("--");
                fileArrayString.append("+++++");
                fileArrayString.append("\r\n");
                fileArrayString.append("Content-Disposition: form-data; name=\"");
                fileArrayString.append("file_").append(noteAttach._id);
                fileArrayString.append("\";");
                fileArrayString.append(" filename=\"");
                fileArrayString.append(noteAttach.fileName).append('\"');
                fileArrayString.append("\r\n");
                fileArrayString.append("Content-Type: ");
                fileArrayString.append(mimeType);
                fileArrayString.append("\r\n\r\n");
                // Every file but the last is followed by a CRLF, counted here and written at the
                // end of that file's bytes below.
                if (fileIndex < mChoosedFileArrays.size()) {
                    fileArrayString.append("\r\n");
                }
                fileIndex++;
                Uri uri = Uri.parse(noteAttach.fileUrl);
                // Each stream is opened now and kept open until the finally block below or the
                // catch; its channel size gives the byte count.
                FileInputStream iStream = new FileInputStream(noteAttach.fileUrl);


                OpenForReadResult file = new OpenForReadResult(uri, iStream, mimeType, iStream.getChannel().size(), noteAttach);
                soonToUpload.add(file);
                if (file.length >= 0) {
                    totalFileSize += file.length; //此累加为已加入文件的全部大小
                }
            }

            byte[] encodedParam = sb.toString().getBytes("UTF-8");
            byte[] encodedFileArray = fileArrayString.toString().getBytes("UTF-8");
            byte[] encodedTail = "\r\n--+++++--\r\n".getBytes("UTF-8");
            totalBytes = 0;
            // Everything in the body except file contents: the parameter part, the file part
            // headers with their separators, and the closing tail.
            int extraBytes = encodedParam.length + encodedTail.length + encodedFileArray.length; //附加参数的字节之和
            fixedLength = -1;

            // For example, two files of 100000 and 50000 bytes with 600 extra bytes give
            // fixedLength 150600. It stays -1 only if totalFileSize came out negative.
            if (totalFileSize >= 0) { fixedLength = totalFileSize + extraBytes; }

            Log.v(TAG,"需上传文件大小: " + fixedLength);

            // Chunked streaming is used on SDK versions below 8 or when no length is known;
            // otherwise the body length is declared up front.
            boolean useChunkedEncoding = Build.VERSION.SDK_INT < 8 || fixedLength == -1;
            if (useChunkedEncoding) {
                uploadConn.setChunkedStreamingMode(16 * 1024);
                uploadConn.setRequestProperty("Transfer-Encoding", "chunked");
            } else {
                uploadConn.setFixedLengthStreamingMode(fixedLength);
            }
            uploadConn.connect();

            OutputStream uploadCore = null;
            try {
                uploadCore = uploadConn.getOutputStream();
                uploadCore.write(encodedParam);
                totalBytes += encodedParam.length;
                // Index of the file being sent, shown in the progress text.
                uploadFileIndex = 1;
                int read;
                // Filled only as files finish, so a failure part way keeps just the completed
                // ones.
                mUploadedFileIds = new ArrayList<>();
                for (OpenForReadResult oraz : soonToUpload) {
                    byte[] headerBytes = ("--+++++\r\nContent-Disposition: form-data; name=\"file_" + oraz.noteAttach._id + "\"; filename=\"" + oraz.noteAttach.fileName +
                            "\"\r\nContent-Type: " + ToolHelper.getMimeTypeFromPath(oraz.noteAttach.fileUrl) + "\r\n\r\n").getBytes("UTF-8");
                    uploadCore.write(headerBytes);
                    totalBytes += headerBytes.length;

                    // Chunks are sized from the bytes available, capped at 16 KB; the loop ends
                    // when a read returns 0 or -1.
                    int available = Math.min(oraz.inputStream.available(), 16 * 1024);
                    byte[] buff = new byte[available];
                    read = oraz.inputStream.read(buff, 0, available);
                    int lastProgress = 0;
                    while (read > 0) {
                        // Cancellation is checked before each chunk; it clears the sent ids and
                        // returns at once, so the server response is not read.
                        if (cancleUpload) {
                            mUploadedFileIds.clear();
                            Bundle cancelBundle = new Bundle();
                            cancelBundle.putString("errorInfo", "取消成功，附件未上传");
                            Message cancelMessage = initialDataHandler.obtainMessage();
                            cancelMessage.what = 6;
                            cancelMessage.setData(cancelBundle);
                            cancelMessage.sendToTarget();
                            return;
                        }
                        uploadCore.write(buff, 0, read);
                        totalBytes += read;

                        // Logs roughly once for each 100 KB sent in this file.
                        if (totalBytes > lastProgress + (100 * 1024)) {
                            lastProgress = totalBytes;
                            Log.d(TAG, "已上传 " + lastProgress + " of " + fixedLength + " bytes");
                        }

                        int next = oraz.inputStream.available();
                        available = Math.min(next, 16 * 1024);
                        read = oraz.inputStream.read(buff, 0, available);

                        Message progressMessage = initialDataHandler.obtainMessage();
                        progressMessage.what = 7;
                        Bundle progressBundle = new Bundle();
                        // The percentage is computed in long arithmetic to avoid int overflow, for
                        // example 75300 of 150600 bytes gives 50%.
                        progressBundle.putString("uploadedSize", (totalBytes * 100L / fixedLength) + "%");
                        progressMessage.setData(progressBundle);
                        progressMessage.sendToTarget();
                        Log.d(TAG, "当前进度 " + (totalBytes * 100L / fixedLength) + "%");
                    }
                    if (uploadFileIndex < soonToUpload.size()) {
                        uploadCore.write("\r\n".getBytes("UTF-8"));
                    }
                    uploadFileIndex++;
                    // The file's id is recorded only after all its bytes are written.
                    mUploadedFileIds.add(oraz.noteAttach.fileExtension);
                }
                //上传结束
                uploadFileIndex = mChoosedFileArrays.size();
                uploadCore.write(encodedTail);
                totalBytes += encodedTail.length;
                uploadCore.flush();
                Message progressMessage = initialDataHandler.obtainMessage();
                progressMessage.what = 7;
                Bundle progressBundle = new Bundle();
                progressBundle.putString("uploadedSize", (totalBytes * 100L / fixedLength) + "%");
                progressMessage.setData(progressBundle);
                progressMessage.sendToTarget();
                Log.d(TAG, "当前进度 " + (totalBytes * 100L / fixedLength) + "%");
            } finally {
                // All input streams and the output stream are closed here on success, cancel or
                // failure.
                for (OpenForReadResult oraz : soonToUpload) {
                    DownloadHelper.safeClose(oraz.inputStream);
                }
                DownloadHelper.safeClose(uploadCore);
            }

            Log.d(TAG, "已上传 " + totalBytes + " of " + fixedLength);
            int responseCode = uploadConn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + uploadConn.getHeaderFields());
            String response = null;

            InputStream responseInputStream = null;
            try {
                responseInputStream = uploadConn.getInputStream();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(Math.max(1024, uploadConn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = responseInputStream.read(buffer)) > 0) {
                    byteStream.write(buffer, 0, len);
                }
                response = byteStream.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(responseInputStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            JSONObject j = new JSONObject(response);
            // Success needs both HTTP 200 and a true Result field.
            uploadResult = responseCode == 200 && j.getBoolean("Result");
            if (uploadResult) {
                // The server's NewPlanId replaces planId for later requests.
                planId = j.getInt("NewPlanId");
            } else {
                errorInfo = j.getString("ErrorMsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure anywhere, including reading a file or the response, reports the exception
            // message through message 6.
            errorInfo = e.getMessage();
            for (OpenForReadResult oraz : soonToUpload) {
                DownloadHelper.safeClose(oraz.inputStream);
            }
        }

        // Exactly one final message is sent, unless the upload returned early on cancel.
        if (!uploadResult) {
            message.what = 6;
            errorBundle.putString("errorInfo", errorInfo);
        } else {
            message.what = 8;
            errorBundle.putString("opInfo", "附件上传成功");
        }
        message.setData(errorBundle);
        message.sendToTarget();
    }
}
