/*
 * Lets the user compose a file transfer with a title, content text, chosen recipients and attached
 * files, then posts it to the server as one multipart/form-data request. Recipients arrive from
 * the person chooser through onActivityResult and files from the file chooser callback; both fill
 * fields that submitToServer later reads. save and send validate on the UI thread, record a type
 * value, then run submitToServer on a shared thread pool. The worker reports start, progress and
 * the outcome to processHandler, which locks or unlocks the form, updates the progress text and
 * finishes the activity on success.
 */
package net.pelvonia.android.work.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.controller.SyncImageLoader;
import com.garvetec.filechooser.model.FileInfo;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

import org.json.JSONObject;

/**
 * @Description: 用于新建文件发送
 */
public class FileTransferAdd extends Activity{

    private TextView titleText;
    private TextView personsText;
    private TextView filesText;
    private ImageView personsImage;
    private ImageView filesImage;
    private TextView txtUploadState;
    private LinearLayout uploadingProgress;
    private TextView contentText;
    private ListView filesListView;
    /**
     * Adapter over selectedFilesList; any change to that list needs notifyDataSetChanged before
     * the list view shows it.
     */
    private SelectedFileAdapter fileAdapter;
    private List<FileInfo> selectedFilesList;

    /**
     * Filled by onActivityResult in the form "m1,m2,", with a trailing comma; while empty,
     * checkData blocks submitting.
     */
    private String checkedPersons = "";//选择的发送人ID列表
    /**
     * Same form as checkedPersons but built from getUserId; sent back to the chooser under the key
     * checkPerson.
     */
    private String checkedPersonsIntStr = "";//选择的发送人用户ID列表
    /**
     * Set to "3" by save and "4" by send, then appended to the URL as the typ parameter.
     */
    private String type;//新建提交类型

    /**
     * 1-based number of the file being written, read by the handler to show "n/total".
     */
    private int uploadFileIndex;//当前已上传到第几个文件
    /**
     * Bytes of request body written so far, multipart headers included; it is the numerator of the
     * progress percentage.
     */
    private int totalBytes;//总共上传的字节数
    /**
     * Expected body length used as the progress denominator; -1 marks chunked mode.
     */
    private int fixedLength;//设置的固定长度

    //可选的最大文件个数
    private int canChooseTotalFileCount;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_file_transfer_new);
        initView();
        initData();
	}

    /**
     * Binds views and wires listeners, and also creates selectedFilesList and its adapter, so it
     * must run before any chooser callback or submit.
     */
    private void initView() {
        //设置软键盘切换时,避免遮挡主键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        titleText = (TextView)findViewById(R.id.tv_filetransfer_title);
        personsText = (TextView)findViewById(R.id.tv_persons);
        filesText = (TextView)findViewById(R.id.tv_files);
        personsImage = (ImageView)findViewById(R.id.iv_persons);
        filesImage = (ImageView)findViewById(R.id.iv_files);
        txtUploadState = (TextView)findViewById(R.id.tv_uploadState);
        uploadingProgress = (LinearLayout)findViewById(R.id.ll_uploadingState);
        contentText = (TextView)findViewById(R.id.tv_content);

        ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
        backBtn.setOnTouchListener(ToolHelper.TouchDark);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FileTransferAdd.this.finish();
            }
        });


        // The recipient label and its icon share this listener; request code 1001 is the one
        // onActivityResult checks for.
        View.OnClickListener chooseReceiveClickLinstener =new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(FileTransferAdd.this, ChoosePersonOrGroup.class);
                ConfigHelper.setCurrentUserChoosePersonRenderMethod(FileTransferAdd.this);
                intent.putExtra("checkPerson", checkedPersonsIntStr);
                startActivityForResult(intent, 1001);
            }
        };
        personsText.setOnClickListener(chooseReceiveClickLinstener);
        personsImage.setOnClickListener(chooseReceiveClickLinstener);


        View.OnClickListener chooseFileClickLinstener =new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showFileChooser();
            }
        };
        filesText.setOnClickListener(chooseFileClickLinstener);
        filesImage.setOnClickListener(chooseFileClickLinstener);

        SyncImageLoader syncImageLoader = new SyncImageLoader();
        // Callback handed to the adapter to fill the file-type icon of a row once loading ends.
        SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

            @Override
            public void onImageLoad(Integer t, Drawable drawable) {
                // The row is found by treating t as a view id inside the list; if no such view is
                // in the list at that moment, the result is dropped.
                View view = filesListView.findViewById(t);
                if(null !=view) {
                    ImageView iv = (ImageView)view.findViewById(R.id.fileType);
                    iv.setImageDrawable(drawable);
                }

            }
            @Override
            public void onError(Integer t) {
                View view = filesListView.findViewById(t);
                if(null !=view) {
                    ImageView iv = (ImageView)view.findViewById(R.id.fileType);
                    // On a load error the row gets the generic unknown-file icon instead.
                    iv.setImageResource(R.drawable.bxfile_file_unknow);
                }

            }
        };
        selectedFilesList = new ArrayList<FileInfo>();
        filesListView = (ListView)findViewById(R.id.lv_files);
        fileAdapter = new SelectedFileAdapter(selectedFilesList, this, syncImageLoader, imageLoadListener);
        filesListView.setAdapter(fileAdapter);

        ImageButton rightBtn = (ImageButton) findViewById(R.id.right_btn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            //弹出保存和发送菜单
            public void onClick(View view) {
                FileTransferTopRightMenu rightMenu = new FileTransferTopRightMenu(FileTransferAdd.this,1);
                rightMenu.showAsDropDown(rightBtn);
            }
        });
    }

    /**
     * Validates, stores type 3 and moves the upload onto the shared pool so network I/O stays off
     * the UI thread; PROCESS_STARTED is posted before submitToServer so the form locks before any
     * bytes go out.
     */
    public void save(){
        if(checkData()) {
            this.type = "3";
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    processHandler.sendEmptyMessage(PROCESS_STARTED);
                    submitToServer();
                }
            });
        }
    }

    /**
     * Same path as save; the two differ only in the type value sent as typ.
     */
    public void send(){
        if(checkData()){
            this.type = "4";
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    processHandler.sendEmptyMessage(PROCESS_STARTED);
                    submitToServer();
                }
            });
        }
    }

    /**
     * Runs on the UI thread and toasts only the first missing field, checking the title before the
     * recipients; content and files are optional.
     */
    boolean checkData(){
        if(titleText.getText().toString().equals("")){
            Toast.makeText(FileTransferAdd.this,"请输入标题",Toast.LENGTH_SHORT).show();
            return false;
        }
        if(checkedPersons.equals("")){
            Toast.makeText(FileTransferAdd.this,"请选择文件接收人",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Disables every input while an upload runs; canDelete is a static flag on the adapter, so it
     * holds for every adapter instance, not only this screen's.
     */
    private void lockView() {
        titleText.setEnabled(false);
        personsImage.setEnabled(false);
        personsText.setEnabled(false);
        filesImage.setEnabled(false);
        filesText.setEnabled(false);//不能选择文件了
        filesListView.setEnabled(false);
        filesListView.setClickable(false);
        SelectedFileAdapter.canDelete = false;//不能删除文件
    }

    /**
     * Reverses lockView; the handler calls it on both success and error so the form is usable
     * again.
     */
    private void unLockView() {
        titleText.setEnabled(true);
        personsImage.setEnabled(true);
        personsText.setEnabled(true);
        filesImage.setEnabled(true);
        filesText.setEnabled(true);//可以选择文件了
        filesListView.setEnabled(true);
        filesListView.setClickable(true);
        SelectedFileAdapter.canDelete = true;//可以删除文件了
    }

    /**
     * Runs on the worker thread and ends by sending one PROCESS_FINISHED or PROCESS_ERROR message
     * carrying a signInInfo text, which the handler toasts; UPDATE_UPLOAD messages may come before
     * it.
     */
    private void submitToServer(){
        Message msg = processHandler.obtainMessage();
        Bundle data = new Bundle();
        //判断当前网络
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ai = cm.getActiveNetworkInfo();
        // With no active network at all, report the error and stop before any request is built.
        if(ai==null){
            msg.what=PROCESS_ERROR;
            data.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
            return;
        }
        String netType = ai.getTypeName();

        // Only a connected network whose type name is wifi, mobile or cellular, in any case, goes
        // on; every other case gets the same unavailable message as a null network.
        if(ai.isConnected() && (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))){
            HttpURLConnection urlCon = null;
            // Stays false on any exception, so every failure ends in the generic save-failed
            // message.
            boolean submitted = false;//是否提交成功
            try {
                // URL is the server root plus the handler path resource, with access key, mapped
                // user id and type as query parameters.
                URL url = new URL(ConfigHelper.getServerWebRoot(this)
                        + getResources().getString(R.string.server_file_transfer_handler) + "?key="
                        + ConfigHelper.getAppClientAccessServerKey() + "&uid="
                        + CurrentUser.getMapUserId() + "&typ=" + type);
                if (ConfigHelper.getUseHttps(this)) {

                    if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//not real will allow any certificate and host
                        ToolHelper.trustAllHosts();
                    }
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//not real will allow any certificate and host
                        https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                    }

                    urlCon = https;
                } else {
                    urlCon = (HttpURLConnection) url.openConnection();
                }


                //设置连接超时
                urlCon.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
                // The resource values are seconds, hence the factor 1000; a non-numeric value
                // throws NumberFormatException, caught below as a failed submit.
                urlCon.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
                urlCon.setDoInput(true);
                urlCon.setDoOutput(true);
                urlCon.setUseCaches(false);
                // post方式提交
                urlCon.setRequestMethod("POST");
                // Every part in the body is framed by this same boundary, so it must match the
                // constant used below.
                urlCon.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);

                StringBuilder sb = new StringBuilder();

                // First part, named FileTransferParam: its header, a blank line, then the JSON
                // text.
                sb.append("--");
                sb.append(boundary);
                sb.append(CFRLF);
                sb.append("Content-Disposition: form-data; name=\"");
                sb.append("FileTransferParam");
                sb.append("\";");
                sb.append(CFRLF);
                sb.append(CFRLF);


                JSONObject json = new JSONObject();

                //filetransferbody: title,content,sendusers,files
                json.put("Title", titleText.getText().toString());

                json.put("Content", contentText.getText().toString());


                // Drops the trailing comma left by onActivityResult, for example "m1,m2," becomes
                // "m1,m2".
                String sendToUserIds = "";
                if (!this.checkedPersons.equals("")) {
                    if (this.checkedPersons.endsWith(",")) {
                        sendToUserIds = this.checkedPersons.substring(0, this.checkedPersons.length() - 1);
                    } else {
                        sendToUserIds = this.checkedPersons;
                    }
                }


                json.put("SendToUserIds", sendToUserIds);

                OutputStream os = null;
                byte[] bytesToSend;
                byte[] lastLine;

                // Without files the body is the part header, JSON and closing delimiter, sent in
                // the connection's default streaming mode.
                if (selectedFilesList.size() == 0) {//无文件上传
                    bytesToSend = sb.append(json.toString()).toString().getBytes("UTF-8");
                    lastLine = this.CFLASTLINE.getBytes("UTF-8");
                    urlCon.connect();
                    try {
                        os = urlCon.getOutputStream();
                        os.write(bytesToSend);
                        os.write(lastLine);
                        os.flush();
                    } finally {
                        DownloadHelper.safeClose(os);
                    }
                } else {//有文件上传
                    // CRLF ends the JSON part before the first file part begins.
                    sb.append(json.toString()).append(CFRLF);



                /* prepare all of the input streams */

                    List<OpenForReadResult> openedResults = new ArrayList<OpenForReadResult>();

                    // Builds the file part headers only to measure their byte length; the bytes
                    // actually written come from attachLineBytes in the write loop, so both must
                    // stay byte-identical or the fixed length will not match.
                    StringBuilder attachBytesToSend = new StringBuilder();
                    int index = 1;
                    int contentLen = 0;
                    for (FileInfo fileInfo : selectedFilesList) {
                        String mimeType = ToolHelper.getMimeTypeFromPath(fileInfo.filePath);
                        attachBytesToSend.append("--").append(boundary);
                        attachBytesToSend.append(CFRLF);
                        attachBytesToSend.append("Content-Disposition: form-data; name=\"");
                        attachBytesToSend.append("file_").append(fileInfo.fileName);
                        attachBytesToSend.append("\";");
                        attachBytesToSend.append(" filename=\"");
                        attachBytesToSend.append(fileInfo.fileName);
                        attachBytesToSend.append('\"').append(CFRLF);
                        attachBytesToSend.append("Content-Type: ");
                        attachBytesToSend.append(mimeType);
                        attachBytesToSend.append(CFRLF).append(CFRLF);

                        // CRLF goes between files but not after the last one, matching the
                        // separator written after each file in the write loop.
                        if (index < selectedFilesList.size()) {
                            attachBytesToSend.append(CFRLF);
                        }
                        index++;


                        Uri uri = Uri.parse(fileInfo.filePath);
                        // All files are opened before connecting, so a missing file throws before
                        // anything is sent; each length is taken from the channel size.
                        FileInputStream fis = new FileInputStream(fileInfo.filePath);
                        OpenForReadResult result = new OpenForReadResult(uri, fis, mimeType, fis.getChannel().size(), fileInfo);
                        openedResults.add(result);

                        //计算总的长度
                        if (result.length >= 0) {
                            contentLen += (int) result.length;
                        }

                    }

                    bytesToSend = sb.toString().getBytes("UTF-8");
                    lastLine = this.CFLASTLINE.getBytes("UTF-8");
                    byte[] atachlines = attachBytesToSend.toString().getBytes("UTF-8");
                    // With a 200-byte JSON part, 300 bytes of file headers, a 13-byte closing line
                    // and files of 1000 and 2000 bytes, the total is 3513.
                    int fixedStreamingLength = contentLen + bytesToSend.length + lastLine.length + atachlines.length;//加入头和尾的尺寸

                    this.totalBytes = 0;
                    // -1 stays only if contentLen is negative; it then selects chunked mode below.
                    this.fixedLength = -1;//无此字段，使用chunked mode
                    if (contentLen >= 0) {
                        this.fixedLength = fixedStreamingLength;//有此字段，则设置
                    }


                    //当内容长度未知时，只能使用chunked mode流式提交，否则JDK会在内部把整个content缓冲到内存中
                    boolean useChunkedStreaming = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO //api<8
                            || fixedLength == -1;

                    if (useChunkedStreaming) {//<2.2和未知内容长度时，使用chunked模式
                        urlCon.setChunkedStreamingMode(CHUNK_LEN);
                        urlCon.setRequestProperty("Transfer-Encoding", "chunked");
                    } else {//2.2版本以上且内容长度已知，使用固定长度模式
                        urlCon.setFixedLengthStreamingMode(fixedStreamingLength);
                    }

                    urlCon.connect();

                    try {
                        os = urlCon.getOutputStream();
                        os.write(bytesToSend);
                        //已上传的长度
                        this.totalBytes += bytesToSend.length;


                        uploadFileIndex = 1;

                        for (OpenForReadResult result : openedResults) {
                            int numBytesRead = 0;
                            long partByteSends = 0;
                            // Rebuilds the same header text that was measured in
                            // attachBytesToSend.
                            byte[] attachLineBytes = ("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + "file_" + result.noteAttach.fileName
                                    + "\"; filename=\"" + result.noteAttach.fileName + "\"\r\n" + "Content-Type: "
                                    + ToolHelper.getMimeTypeFromPath(result.noteAttach.filePath) + "\r\n" + "\r\n").getBytes("UTF-8");

                            os.write(attachLineBytes);
                            this.totalBytes += attachLineBytes.length;

                            // The buffer is sized once per file to min(available, 16 KB); an empty
                            // file gives a zero-length buffer, read returns 0 and the loop is
                            // skipped. A 40 KB file reads 16 KB, 16 KB, 8 KB, then available is 0
                            // and read returns 0, ending the loop.
                            int bufferAvaliable = Math.min(result.inputStream.available(), CHUNK_LEN);
                            byte[] buffer = new byte[bufferAvaliable];
                            numBytesRead = result.inputStream.read(buffer, 0, bufferAvaliable);
                            while (numBytesRead > 0) {//循环读取一个文件
                                os.write(buffer, 0, numBytesRead);
                                this.totalBytes += numBytesRead;
                                if (this.totalBytes > (partByteSends + 100 * 1024)) {//每发送100kb记录一次
                                    partByteSends = this.totalBytes;
                                }
                                bufferAvaliable = Math.min(result.inputStream.available(), CHUNK_LEN);
                                numBytesRead = result.inputStream.read(buffer, 0, bufferAvaliable);


                                Message updateStateMsg = processHandler.obtainMessage();
                                updateStateMsg.what = UPDATE_UPLOAD;
                                Bundle stateData = new Bundle();
                                // Long arithmetic avoids int overflow in the product; 512000 bytes
                                // of 1024000 gives "50%". One progress message is sent per chunk
                                // read.
                                stateData.putString("uploadedSize", this.totalBytes * 100L / this.fixedLength + "%");
                                updateStateMsg.setData(stateData);
                                updateStateMsg.sendToTarget();
                            }
                            // Separator between file parts, matching the extra CRLF counted in
                            // attachBytesToSend.
                            if (uploadFileIndex < openedResults.size()) {
                                os.write("\r\n".getBytes("UTF-8"));//附件换行
                            }
                            uploadFileIndex++;
                        }
                        // Set to the file count so the handler shows "n/n" for the final update.
                        uploadFileIndex = selectedFilesList.size(); //上传完成


                        // Closing delimiter, then a last progress update that reaches 100% when
                        // the written bytes equal the fixed length.
                        os.write(lastLine);
                        this.totalBytes += lastLine.length;
                        os.flush();

                        //更新发送进度
                        Message updateStateMsg = processHandler.obtainMessage();
                        updateStateMsg.what = UPDATE_UPLOAD;
                        Bundle stateData = new Bundle();
                        stateData.putString("uploadedSize", this.totalBytes * 100L / this.fixedLength + "%");
                        updateStateMsg.setData(stateData);
                        updateStateMsg.sendToTarget();

                    } finally {
                        // Closes every opened file stream even if writing stopped midway, then the
                        // output stream.
                        for (OpenForReadResult result : openedResults) {
                            DownloadHelper.safeClose(result.inputStream);
                        }
                        DownloadHelper.safeClose(os);
                    }
                }

                InputStream is = null; // responseStream;

                // Blocks until the server answers; for an error status getInputStream then throws
                // and the submit counts as failed.
                int stateCode = urlCon.getResponseCode();
                try {
                    is = urlCon.getInputStream();
                    // write the inputStream to a ByteArrayOutputStream
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, urlCon.getContentLength()));
                    int bytesRead = 0;
                    byte[] buffer = new byte[1024];
                    while ((bytesRead = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    String str = baos.toString("UTF-8");

                    DownloadHelper.safeClose(is);
                    is = null;
                    JSONObject resultOjb = new JSONObject(str);
                    // Success needs both HTTP 200 and a JSON Result of true; a missing Result key
                    // throws JSONException and counts as a failure.
                    if (stateCode == HttpURLConnection.HTTP_OK && resultOjb.getBoolean("Result")) {//上传成功
                        submitted = true;
                    }
                } finally {
                    DownloadHelper.safeClose(is);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!submitted) {
                msg.what = PROCESS_ERROR;
                data.putString("signInInfo", "保存失败，请重试");
            } else {
                msg.what = PROCESS_FINISHED;
                data.putString("signInInfo", "操作成功");
            }
            msg.setData(data);
            msg.sendToTarget();
        }else{
            msg.what=PROCESS_ERROR;
            data.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * 显示文件选择器
     */
    private void showFileChooser(){
        // The chooser result is merged into selectedFilesList, skipping any path already present.
        FileChooserLaunch.show(this, null, new FileChooserResultListener() {
            @Override
            public void onFileChooserResult(List<FileInfo> returnPaths) {//选择文件后的回调
                //只加入尚未选择的文件
                for (FileInfo selectedFile : returnPaths){
                    boolean match = false;
                    for(FileInfo e : selectedFilesList){
                        if(e.filePath.equals(selectedFile.filePath)){
                            match = true;
                            break;
                        }
                    }
                    if(!match){
                        selectedFilesList.add(selectedFile);
                    }
                }

                fileAdapter.notifyDataSetChanged();
            }
        });

    }


	/**
	 * Empty; onCreate calls it after initView.
	 */
	private void initData() {
	}

	/**
	 * Created during field setup on the main thread, so it binds to the main Looper and
	 * handleMessage runs on the UI thread although the worker sends the messages.
	 */
	private Handler processHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Messages are ignored while the handling thread is marked interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Success: unlock, toast, hide the progress row, return RESULT_OK to the caller
				// and close this screen.
				case PROCESS_FINISHED:

					unLockView();//解锁界面,避免阻塞

					Toast.makeText(FileTransferAdd.this, msg.getData().getString("signInInfo"), Toast.LENGTH_SHORT).show();
					uploadingProgress.setVisibility(View.GONE);
					setResult(Activity.RESULT_OK);
					FileTransferAdd.this.finish();
					break;
				// Failure keeps the screen open with the form unlocked so the user can retry.
				case PROCESS_ERROR:

					unLockView();//解锁界面,避免阻塞

					Toast.makeText(FileTransferAdd.this, msg.getData().getString("signInInfo"), Toast.LENGTH_SHORT).show();
					uploadingProgress.setVisibility(View.GONE);
					break;
				// lockView is repeated on each update; it only sets flags, so repeating it changes
				// nothing.
				case UPDATE_UPLOAD: {
					lockView();//锁定界面，避免阻塞

					String uploadedSize = msg.getData().getString("uploadedSize");
					// Falls back to "0%" when the message carries no uploadedSize.
					if (uploadedSize == null) {
						uploadedSize = "0%";
					}
					txtUploadState.setText("正在上传附件: "+uploadFileIndex+"/"+selectedFilesList.size()+" "+FileSizeUtil.FormatFileSize(totalBytes)+"/"+FileSizeUtil.FormatFileSize(fixedLength)+" 进度:"+uploadedSize);
				}
				break;
				case PROCESS_STARTED:
					// Without files the form stays unlocked and no progress row appears.
					if(selectedFilesList.size() > 0){//有附件的情况下，才显示正在发送的状态
						lockView();//锁定界面，避免阻塞

						//还没开始发送
						txtUploadState.setText("正在上传附件: 0/"+FileSizeUtil.FormatFileSize(fixedLength)+" 进度:0%");
						uploadingProgress.setVisibility(View.VISIBLE);
					}
					break;
				default:

					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 存储打开的文件和流
	 */
	public static final class OpenForReadResult {
		public final Uri uri;
		public final InputStream inputStream;
		public final String mimeType;
		/**
		 * Byte count from the file channel when opened; it feeds the fixed streaming length.
		 */
		public final long length;
		/**
		 * Source of the file name and path used to rebuild the part header while writing.
		 */
		public final FileInfo noteAttach;

        OpenForReadResult(Uri uri, InputStream inputStream, String mimeType, long length, FileInfo noteAttach) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
            this.noteAttach = noteAttach;
        }
    }
	
	/**
	 * Line ending used throughout the multipart framing.
	 */
	private final static String CFRLF = "\r\n"; 
	/**
	 * Multipart boundary; per the multipart rules, it must not occur inside any part's content.
	 */
	private final static String boundary = "+++++";
	/**
	 * Closing delimiter; its leading CRLF ends the last part's content.
	 */
	private final static String CFLASTLINE = CFRLF + "--" + boundary + "--" + CFRLF; 
	/**
	 * Chunk size for chunked mode and upper bound of the file read buffer.
	 */
	private final static int CHUNK_LEN = 16 * 1024; //16k chunk

	/**
	 * Message codes shared by the worker thread and processHandler.
	 */
	private static final int PROCESS_STARTED = 0;
	private static final int PROCESS_ERROR = 3;
	private static final int PROCESS_FINISHED = 4;
	private static final int UPDATE_UPLOAD = 5;

	
	@Override
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the chooser request with RESULT_OK changes anything; a cancel keeps the previous
		// selection.
		if(requestCode==1001&&resultCode==Activity.RESULT_OK){
			// chooseList holds ColleagueListItem objects.
			Object[] chooseObjs = ( Object[] )data.getSerializableExtra("chooseList");
			StringBuilder bltxt = new StringBuilder();
			StringBuilder blids = new StringBuilder();
            StringBuilder blIntStr = new StringBuilder();
			for(Object di:chooseObjs){
                ColleagueListItem dii = (ColleagueListItem)di;
				bltxt.append(dii.getName()).append("、");
                blids.append(dii.getMapUserId()).append(",");
                blIntStr.append(dii.getUserId()).append(",");
            }
            // Two colleagues A and B give checkedPersons "m1,m2," and display text "A、B、" before
            // trimming.
            checkedPersons = blids.toString();//要发送的人员ID
            checkedPersonsIntStr = blIntStr.toString();
            // Removes the trailing "、" so the label shows "A、B".
            personsText.setText(bltxt.toString().substring(0, bltxt.length() - 1));
		}
	}
}
