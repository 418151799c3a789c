/*
 * Shows one user's profile in one of two modes picked by the "isAccount" extra: the signed-in
 * user's own profile, where the head picture can be captured or chosen, cropped, saved into the
 * local head cache and uploaded, or a colleague's profile read from the local database, with call,
 * SMS, send-message and, for admin-prefixed names, unbind actions. Network requests run on
 * MainActivity.cachedThreadPool and report to the main thread through two Handlers whose codes 0,
 * 1 and 2 mean started or progress, success and failure. Picture results move through
 * onActivityResult as request 1, then crop request 3 or 4, then upload. Before a new head is
 * written the current one is renamed to a backup, which is restored on failure or abandon and
 * deleted after a successful upload. Leaving the screen always goes through exitDialog, which uses
 * the three entry flags to decide which chat statics to reset.
 */
package net.pelvonia.android.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.controls.GifView;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.menus.ChangeHeadTopRightMenu;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONObject;

/**
 * 用户详细信息界面
 */
public class UserDetails extends Activity {
    private final static String TAG = "UserDetails";
	private Button btnReUploadHead;//重传头像按钮
	private ImageView btnHead;//头像图片
	private ImageButton changeHeadBtn;//更改头像右上角按钮
	private ConnectivityManager sockMan;//数据连接管理器
	private String tmpFile;//拍照时保存图片的临时地址
	private String cropFile;//拍照时截取图片的临时地址
	private String saveImgFile;//保存头像图片的文件完整地址
	private String userHeadPicCache;//本地头像缓存所在地址
	private String oldHeadPicRn;//原先的旧头像真实文件名
	/**
	 * Created lazily by initUploadHandler on the main thread and reused for every later upload and
	 * retry.
	 */
	private Handler uploadPicHandler;//上传头像处理Handler
	private GifView gvLoading;//缓冲等待时旋转图片
	private TextView tvUploadPercent;//照片上传进度
	private boolean isSendMsgFinish=true;//用户点击该聊天界面的 发消息 按钮时，会变为false,返回时通过该值判断从那里返回
	private boolean isFromGroup=false;//是从群组中查看该用户
	private boolean isFromGroupDetails=false;//是否是从所在群信息查看用户
	//上传头像标记，true为自己登陆帐号，false为其他用户
	private boolean isAccount;
	/**
	 * Set only in colleague mode, and null when the database has no row for the requested id.
	 */
	private ColleagueInfo colleagueInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.chat_user_details);
		
		// Every head file path below is built by appending straight onto this string, e.g. cache
		// path + user id 42 + the head extension, so all head files share this folder.
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		File savePath = new File(userHeadPicCache);
		if (!savePath.exists()) {
			// mkdir creates only the last directory level and returns false rather than throwing
			// when it cannot, so a missing parent leaves the folder absent.
			savePath.mkdir();
		}
		
		Intent intent = getIntent();
		// Defaults to false, so a caller that omits the extra gets the read-only colleague view.
		isAccount=intent.getBooleanExtra("isAccount", false);
		gvLoading = (GifView) findViewById(R.id.uploading_gif);
		
		//初始化信息
		String realName = null;
		String depName = null;
		String post = null;
		String userNum=null;
		String joinWorkData=null;
		String vocation=null;
		String cellPhone = null;
		String email = null;
		int colleagueUserId = 0;

    	if (isAccount) {
    		// sockMan is assigned only in this branch, so the network checks in onActivityResult
    		// rely on the picture and password flows being started from own-profile mode.
    		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
    		//初始化在临时存储卡中的各头像地址
    		saveImgFile = userHeadPicCache
    				+ CurrentUser.getUserId()
    				+ getString(R.string.user_head_extension);
    		// Backup name for the current head, e.g. cache + "42_waitToDeleteForNew" + extension;
    		// processResultFromCamera and processResultFromGallery rename the live file to this
    		// before writing a new one.
    		oldHeadPicRn = userHeadPicCache
    				+ CurrentUser.getUserId()
    				+ "_waitToDeleteForNew"
    				+ getString(R.string.user_head_extension);
    		// Both temporary names are fixed, so each new capture or crop overwrites the previous
    		// temporary file.
    		tmpFile = userHeadPicCache + "tmpCameraTakePic.jpg";
            cropFile = userHeadPicCache + "tmpCameraTakeCropedPic.jpg";
            //获取个人信息
    		realName = CurrentUser.getUserRealName();
    		depName = CurrentUser.getUserDepName();
    		post = CurrentUser.getUserPost();
    		userNum=CurrentUser.getUserNum();
    		joinWorkData=CurrentUser.getUserJoinWorkDate();
    		// Appends a day unit to the raw value; the colleague branch does the same so both
    		// modes display alike.
    		vocation=CurrentUser.getUserVocation()+"天";
    		cellPhone = CurrentUser.getUserCellPhone();
    		email = CurrentUser.getUserEmail();
    		//右上角切换头像按钮初始化
    		LinearLayout lle=(LinearLayout)findViewById(R.id.ll_right_btn);
    		// The change-head menu button row is made visible only here, in own-profile mode.
    		lle.setVisibility(View.VISIBLE);
    		changeHeadBtn = (ImageButton) findViewById(R.id.right_btn);
        	changeHeadBtn.setOnTouchListener(ToolHelper.TouchDark);
        	changeHeadBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					new ChangeHeadTopRightMenu(UserDetails.this).showAsDropDown(changeHeadBtn);
				}		
            });
        	//上传照片进度提示
        	tvUploadPercent = (TextView) findViewById(R.id.tv_uploadPercent);
    		btnReUploadHead = (Button) findViewById(R.id.btnReUploadHead);
    		btnReUploadHead.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// A retry re-sends whatever is already stored at saveImgFile; no new capture
					// or crop is made.
					startUploadThread();
				}		
            });
        	
    	} else {//查看其他用户
    		//获取从之前界面传过来的用户信息
    		colleagueUserId = getIntent().getIntExtra("userId", 0);
    		if(colleagueUserId==0){
    			colleagueUserId=Integer.parseInt(CurrentChatToUser.getUserId());
    		}
    		isSendMsgFinish=getIntent().getBooleanExtra("isSendMsgFinish", true);//如果是直接从该好友聊天界面中发过来的，该项为false
    		isFromGroup=getIntent().getBooleanExtra("isFromGroup", false);//如果是从群组中发过来的，该项为true
    		isFromGroupDetails=getIntent().getBooleanExtra("isFromGroupDetails", false);//如果是从所在群查看群成员发过来的，该项为true
    		//通过ID从数据库中获取该用户详细信息
    		colleagueInfo=DBManager.getInstance(this).queryColleagueByUserId(colleagueUserId);
			// When the lookup fails every field is blanked rather than left null, so the equals
			// checks and setText calls below still work.
			if (colleagueInfo!=null) {
				realName = colleagueInfo.realName;
				depName = colleagueInfo.groupName;
				post = colleagueInfo.post;
	    		userNum=colleagueInfo.userNum;
	    		joinWorkData=colleagueInfo.joinWorkData;
	    		vocation=colleagueInfo.vocation+"天";
				cellPhone = colleagueInfo.cellPhone;
				email = colleagueInfo.email;
			} else {
				Toast.makeText(this, "没有人员信息，请重新获取", Toast.LENGTH_LONG).show();
				realName = "";
				depName = "";
				post = "";
				cellPhone = "";
				userNum="";
				joinWorkData="";
				vocation="";
				email = "";
			}
			//初始化拨打电话按钮
			ImageButton button = (ImageButton) findViewById(R.id.btnCall);
			// The call button is wired only for a non-empty number; with no number no listener is
			// attached.
			if(!cellPhone.equals("")){
				button.setVisibility(View.VISIBLE);
				button.setOnTouchListener(ToolHelper.TouchDark);
				// A final copy is needed because the anonymous listener classes can capture only
				// final or effectively final locals.
				final String temCellPhone=cellPhone;
				button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The dial intent is started only after CALL_PHONE is granted; a denial
						// does nothing.
						PermissionsUtil.requestPermission(UserDetails.this, new PermissionListener() {
							@Override
							public void permissionGranted(@NonNull String[] permission) {
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ temCellPhone));
								startActivity(intent);
							}

							@Override
							public void permissionDenied(@NonNull String[] permission) {}
						}, Manifest.permission.CALL_PHONE);
					}		
	            });	
			}	
			
			//初始化短信按钮
			ImageButton smsBtn = (ImageButton) findViewById(R.id.btnSms);
			if(!cellPhone.equals("")){
				smsBtn.setVisibility(View.VISIBLE);
				smsBtn.setOnTouchListener(ToolHelper.TouchDark);
				final String temCellPhone=cellPhone;
				smsBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						PermissionsUtil.requestPermission(UserDetails.this, new PermissionListener() {
							@Override
							public void permissionGranted(@NonNull String[] permission) {
								Uri uri = Uri.parse("smsto:" +temCellPhone);
								Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
								// Opens the messaging app addressed to the number with an empty
								// body, after SEND_SMS is granted.
								intent.putExtra("sms_body","");
								startActivity(intent);
							}

							@Override
							public void permissionDenied(@NonNull String[] permission) {}
						}, Manifest.permission.SEND_SMS);
					}		
	            });	
			}
			//初始化管理员解绑按钮
			if(CurrentUser.getUserName().toLowerCase().startsWith("admin")){
				Button reBindBtn = (Button) findViewById(R.id.btnReBindUser);
				reBindBtn.setVisibility(View.VISIBLE);
				reBindBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// 判断是否解绑
						AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
						builder.setIcon(R.drawable.question);
						builder.setTitle("问题");
						builder.setMessage("是否确定解绑此用户？");
						builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//管理员进入解绑用户操作
								MainActivity.cachedThreadPool.execute(new Runnable() {
									@Override
									public void run() {
										disbindUser();
									}
		            			});
							}
						});
						builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.show();				
					}		
	            });	
			}							
		}
    	
    	ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//判断是不是个人中心，是的话判断照片是否在上传中
				if(isAccount){
					// The spinner is shown by both the upload and the unbind or password requests,
					// so back is refused while any of them is in flight.
					if(gvLoading.getVisibility()==View.VISIBLE){
						Toast.makeText(UserDetails.this, "正在上传头像，请稍后", Toast.LENGTH_LONG).show();
						return;
					}
					//是个人中心，进一步判断 断点续传按钮是否存在
					int buttonStatus=btnReUploadHead.getVisibility();
					// The retry button being visible means the last upload failed; confirming
					// restores the backup over the new file, or just deletes the new file when no
					// backup exists, then leaves.
					if(buttonStatus==View.VISIBLE){
						AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
						builder.setIcon(R.drawable.question);
						builder.setTitle("问题");
						builder.setMessage("新头像上传失败，是否放弃更新？");
						builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//对旧的文件重新命名
								File oldFile=new File(oldHeadPicRn);
								File saveImgFileTemp=new File(saveImgFile);
								if (oldFile.exists()) {
									if (saveImgFileTemp.exists()) {
										saveImgFileTemp.delete();
									}
									oldFile.renameTo(new File(saveImgFile));
								} else {
									if (saveImgFileTemp.exists()) {
										saveImgFileTemp.delete();
									}									
								}
								//删掉之后直接退出
								exitDialog(true);
							}
						});
						builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.show();
						return;
					}
				}		
				// Reached in colleague mode, or in own mode when nothing is uploading and no
				// failed upload is pending.
				exitDialog(true);
			}		
        });
    	
    	Button btnSendMsg = (Button) findViewById(R.id.btnSendMessage);
    	if(isAccount){
    		// Own profile cannot message itself, so the send button is hidden instead of wired.
    		btnSendMsg.setVisibility(View.GONE);
    	}else{
    		btnSendMsg.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				
    				//返回发送信息界面
    				exitDialog(false);
    			}		
            });
    	}
		
    	((TextView) findViewById(R.id.tv_realName)).setText(realName);
		((TextView) findViewById(R.id.tv_depName)).setText(depName);
		((TextView) findViewById(R.id.tv_post)).setText(post);
		((TextView) findViewById(R.id.tv_userNum)).setText(userNum);
		((TextView) findViewById(R.id.tv_joinWorkTime)).setText(joinWorkData);
		((TextView) findViewById(R.id.tv_cellPhone)).setText(cellPhone);
		((TextView) findViewById(R.id.tv_email)).setText(email);
		
    	//初始化头像
		btnHead = (ImageView) findViewById(R.id.iv_userhead);
		String localHeadFileUrl;
		if (isAccount) {
			//获取本地头像文件相对路径
			localHeadFileUrl = userHeadPicCache + CurrentUser.getUserId() + getResources().getString(R.string.user_head_extension);
    		File imgFile=new File(localHeadFileUrl);
    		if(imgFile.exists()){//如果头像文件存在
    			// Decodes the cached head, scales it to 150 by 150 and rounds its corners; the
    			// upload success handler uses the same chain after a new head is saved.
    			btnHead.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(localHeadFileUrl), 150f, 150f), 100));
    		} else {
    			btnHead.setImageResource(R.drawable.defaulthead);
    		}
		} else {
			//获取本地头像文件相对路径
			localHeadFileUrl = userHeadPicCache  + colleagueUserId + getResources().getString(R.string.user_head_extension);
			File imgFile=new File(localHeadFileUrl);
	    		if(imgFile.exists()){
	    			btnHead.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(localHeadFileUrl), 150f, 150f), 100));
	    		} else {
	    			btnHead.setImageResource(R.drawable.defaulthead);
	    		}
		}
		
		// Copied into a final local so the click listener can capture it.
		final String localHeadFileUrlFinal=localHeadFileUrl;
		btnHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				File file = new File(localHeadFileUrlFinal);
                // Tapping the head opens the cached file full size; with no cached file, only
                // own-profile mode reacts, by opening the change-head menu.
                if(file.exists()){
                	ToolHelper.viewSingleLargeImage(UserDetails.this, localHeadFileUrlFinal);
	    		} else if (isAccount) {
	    			new ChangeHeadTopRightMenu(UserDetails.this).showAsDropDown(changeHeadBtn);				
				}
			}
		});		
	}

	//解绑用户
	private void disbindUser() {
		// Runs on a pool thread, so the spinner is shown by posting message 0 to the main-thread
		// Handler instead of touching views here.
		disbindUserHandler.sendEmptyMessage(0);
		Boolean success = false;
    	
    	try{
    		//向服务器发送解绑请求
			URL url = new URL(ConfigHelper.getServerWebRoot(this) 
					+ getResources().getString(R.string.server_dis_bind_user_handler) 
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + colleagueInfo.userId);
			
			HttpURLConnection conn;
			// When server_real_https does not parse as true, ToolHelper's host trust and hostname
			// settings replace the platform defaults for this connection.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The timeout resources are whole seconds, e.g. "30" becomes 30000 ms.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			
			// Builds a one-field multipart body with boundary "+++++": the opening "--+++++" line,
			// the field header, a blank line, the fixed value, then the 13-byte closing line.
			String form_data = "disbindUser"; //请求form_data标识
			String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			byte[] begin = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\""
                    + form_data
                    + "\";"
                    + "\r\n"
                    + "\r\n"
                    + "IWantToDisbindUser").getBytes("utf-8");
			byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("utf-8");
			
			conn.connect();
			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(begin);
				os.write(end);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
			
			// getResponseCode blocks until the server answers; for codes of 400 or more
			// getInputStream below throws, which lands in the catch and reports failure.
			int responseCode = conn.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: " + conn.getHeaderFields());
			
			InputStream in = null;
			String response;
			try {
				in = conn.getInputStream();
				// getContentLength is -1 when the server sends no length, so Math.max keeps at
				// least a 1024-byte starting buffer.
				ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int count;
				while ((count = in.read(buf)) > 0) {
					out.write(buf, 0, count);
				}
				response = out.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}

			Log.d("", "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d("", response.substring(0, Math.min(256, response.length())));
			
			
			// The reply is parsed before the status check, so a non-JSON body or a missing
			// "Result" key throws JSONException and is treated as failure.
			JSONObject jObj = new JSONObject(response);
			if (responseCode == 200) {
				boolean result=jObj.getBoolean("Result");
				if (result) {
					success = true;			
				}		
			}
		}catch (Exception e){
			e.printStackTrace();
		}
    	
    	// Failure and success are both reported as Handler messages because only the main thread
    	// may show Toasts and change the spinner.
    	if(!success){//解绑失败
    		disbindUserHandler.sendEmptyMessage(2);
			return;
    	}
    	//解绑成功
    	Message msg = disbindUserHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();		   	
	}
	
	//处理服务器返回操作
	private Handler disbindUserHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					gvLoading.setVisibility(View.VISIBLE);
					gvLoading.setMovieResource(R.drawable.loading9);
					break;
				case 1:
					gvLoading.setVisibility(View.GONE);
					// Only changePassword puts a "changePwd" text in the bundle; unbind sends
					// none, so the generic success Toast is shown for it.
					String changePwd=msg.getData().getString("changePwd", "");
					if (changePwd.equals("")) {
						Toast.makeText(UserDetails.this, "操作成功", Toast.LENGTH_LONG).show();	
					}else{
						Toast.makeText(UserDetails.this, msg.getData().getString("changePwd"), Toast.LENGTH_LONG).show();						
					}
					break;
				case 2:
					gvLoading.setVisibility(View.GONE);
					Toast.makeText(UserDetails.this, "操作失败", Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}		
	};	
	
	
	//拍摄头像
	public void takePicture() {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				PermissionsUtil.requestPermission(UserDetails.this, new PermissionListener() {
					@Override
					public void permissionGranted(@NonNull String[] permission) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File tmpFileTemp = new File(tmpFile);
						if (Build.VERSION.SDK_INT <= 23) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFileTemp));
						} else {
							Uri mUri = FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, tmpFileTemp);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
						}
						// Request code 1 returns to onActivityResult, which sends the photo at
						// tmpFile on to cropping.
						startActivityForResult(intent, 1);
					}

					@Override
					public void permissionDenied(@NonNull String[] permission) {}
				}, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		});
	}
	

	//选取头像
    public void choosePicture() {
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Limits the chooser to one jpg, jpeg or png file.
                intent.putExtra("FileCount", 1);
                intent.putExtra("CustomTypes", new String[]{"jpg", "jpeg", "png"});
                intent.putExtra("FilePathType", 0);
                FileChooserLaunch.show(UserDetails.this, intent, new FileChooserResultListener() {
                    @Override
                    public void onFileChooserResult(List<FileInfo> fileInfoList) {
                        // An empty selection ends the flow with nothing changed on disk.
                        if (fileInfoList.size() == 0) {
                            return;
                        }
                        Uri imageUri = null;
                        if (Build.VERSION.SDK_INT <= 23) {
                            imageUri = Uri.fromFile(new File(fileInfoList.get(0).filePath));
                        } else {
                            File mFile = new File(fileInfoList.get(0).filePath);
                            imageUri = FileProvider.getUriForFile(getApplicationContext(),
                                    ConfigHelper.FILEPROVIDER_AUTHORITIES, mFile);
                        }
                        // Crop request 4 has no branch of its own and is handled by the final else
                        // in onActivityResult.
                        performCrop(imageUri, 4);
                    }
                });
            }
        });
    }

    //跳转修改密码界面
	public void changePwd(){
		Intent intent=new Intent(this, ChangePasswordDialog.class);
		// Request 1001 returns here with the new password in the "newPwd" extra.
		startActivityForResult(intent, 1001);
	}

	//启动上传线程
	private void startUploadThread(){
		// The view changes come first on the main thread so the spinner blocks back before the
		// worker starts.
		btnReUploadHead.setVisibility(View.GONE);
		gvLoading.setVisibility(View.VISIBLE);
		gvLoading.setMovieResource(R.drawable.loading9);
		tvUploadPercent.setVisibility(View.VISIBLE);
		
		// Must run on the main thread before the worker starts, so uploadPicHandler is non-null
		// and posts to the UI thread.
		initUploadHandler();
		//上传文件到服务器
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				uploadHeadPicToServer();
			}
		});
	}
	
	//处理上传过程中回调Handler
	private void initUploadHandler() {
		// Returning early keeps the first Handler for all later uploads and retries.
		if (uploadPicHandler!=null) {
			return;
		}
		uploadPicHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						Bundle uploadedSize = msg.getData();
						String uploaded = uploadedSize.getString("uploadedSize");
						// The first message 0 from uploadHeadPicToServer is sent empty, so a
						// missing value shows as "0%".
						if (uploaded == null) {
							uploaded = "0%";
						}
						tvUploadPercent.setText(uploaded);
						break;
					case 1:
						Toast.makeText(UserDetails.this, "头像更新成功", Toast.LENGTH_LONG).show();
						//删除旧文件
						File oldFile=new File(oldHeadPicRn);
						if (oldFile.exists()) {
							oldFile.delete();	
						}
						//刷新页面头像显示
						btnHead.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(BitmapFactory.decodeFile(saveImgFile), 150f, 150f), 100));
						tvUploadPercent.setVisibility(View.GONE);
						gvLoading.setVisibility(View.GONE);
						break;
					case 2:
						Toast.makeText(UserDetails.this, "头像更新失败", Toast.LENGTH_LONG).show();
						tvUploadPercent.setVisibility(View.GONE);
						gvLoading.setVisibility(View.GONE);
						// Showing the retry button is also what makes the back handlers offer to
						// discard the new head.
						btnReUploadHead.setVisibility(View.VISIBLE);
						break;
					}
				}
				super.handleMessage(msg);
			}		
		};
	}
	
	//上传头像
    private void uploadHeadPicToServer() {
    	Boolean success = false;
    	
    	try{
    		//给出进度提示
    		uploadPicHandler.sendEmptyMessage(0);
    		
    		URL url = new URL(ConfigHelper.getServerWebRoot(this) 
        			+ getResources().getString(R.string.server_upload_head_pic_handler) 
        			+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
        			+ "&uid=" + CurrentUser.getUserId());
    		
    		// Uri.parse on a plain path gives a Uri whose getPath returns that path again, which
    		// the stream below opens.
    		Uri source = Uri.parse(saveImgFile);
            int bytesRead, bufferSize;
            byte[] buffer;
            int maxBufferSize = 16 * 1024;
            
            // Filename sent to the server: the user id followed by the head extension resource.
            String userId = CurrentUser.getUserId() + getString(R.string.user_head_extension);
            
            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(this)) {
            	if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
            		ToolHelper.trustAllHosts();
            	}
            	HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            	if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
            		https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            	}
            	conn = https;
            } else {
            	conn = (HttpURLConnection) url.openConnection();
            }

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            
            String form_data = "file"; //请求form_data标识
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            byte[] begin = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\""
                    + form_data
                    + "\"; filename=\""
                    + userId
                    + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n"
                    + "\r\n").getBytes("utf-8");
            byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("utf-8");
            
            FileInputStream fis = new FileInputStream(source.getPath());
            // The length comes from the file channel size, so it is the file's byte count at open
            // time.
            OpenForReadResult r = new OpenForReadResult(source, fis,
                    ToolHelper.getMimeTypeFromPath(source.getPath()), fis.getChannel().size());
                
            int len = 0;
            // Content length is header + file + trailer, e.g. a 150-byte header, 50000-byte file
            // and 13-byte trailer give 50163.
            if (r.length >= 0) {
                len = begin.length + end.length + (int) r.length;
            } else {
                len = -1;
            }
            Log.v(TAG, "需上传文件大小: " + len);

            // A known length uses fixed-length streaming so the body is not buffered in memory;
            // chunked mode is the fallback for an unknown length or API below 8.
            if (Build.VERSION.SDK_INT < 8 || len == -1) {
                conn.setChunkedStreamingMode(16384);
                conn.setRequestProperty("Transfer-Encoding", "chunked");
            } else {
                conn.setFixedLengthStreamingMode(len);
            }
            
            // Make a connection to the URL
            conn.connect();
            
            // Send data  
            OutputStream os = null;
            int progress = 0;//完成进度
            try {
                os = conn.getOutputStream();
                os.write(begin);
                progress += begin.length;
                // create a buffer of maximum size
                bufferSize = Math.min(r.inputStream.available(), maxBufferSize);
                buffer = new byte[bufferSize];
                // read file and write it into form...
                bytesRead = r.inputStream.read(buffer, 0, bufferSize);
                long lastWriteBytes = 0;//上一次写入大小
                while (bytesRead > 0) {
                	os.write(buffer, 0, bytesRead);
                	progress += bytesRead;
                	// Logs roughly once per 100 KB sent instead of once per chunk.
                	if (progress > (lastWriteBytes + 1024 * 100)) {
                		lastWriteBytes = progress;
                		Log.d(TAG, "" + "已上传 " + progress + " of " + len + " bytes");
                	}
                	bufferSize = Math.min(r.inputStream.available(), maxBufferSize);
                	bytesRead = r.inputStream.read(buffer, 0, bufferSize);
                	//往页面返回上传进度信息
                	Message msg = uploadPicHandler.obtainMessage();
        			msg.what = 0;
        			Bundle data = new Bundle();
        			// Percent uses integer math over the full body including the header, e.g. 150
        			// + 16384 = 16534 of 50163 gives 32%.
        			String uploadedSize = "" + (progress*100)/len + "%";
        			data.putString("uploadedSize", uploadedSize);
        			msg.setData(data);
        			msg.sendToTarget();
    				Log.d(TAG, "当前进度 " + uploadedSize);
                }
                os.write(end);
                progress += end.length;
                os.flush();
                //往页面返回最终上传进度信息
                Message msg = uploadPicHandler.obtainMessage();
                msg.what = 0;
                Bundle data = new Bundle();
                // After the trailer progress equals len for a fixed-length body, so the last
                // message shows 100%.
                String uploadedSize = "" + (progress*100)/len + "%";
                data.putString("uploadedSize", uploadedSize);
                msg.setData(data);
                msg.sendToTarget();
                Log.d(TAG, "当前进度 " + uploadedSize);
                
            } finally {

            	// Both streams close in finally, so the file handle is released even when a write
            	// throws.
            	DownloadHelper.safeClose(r.inputStream);
            	DownloadHelper.safeClose(os);
            }
            
            Log.d(TAG, "" + "已上传 " + progress + " of " + len);
            
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            InputStream in = null;
            String response;
            try {
            	in = conn.getInputStream();
            	ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
            	byte[] buf = new byte[1024];
            	int count;
                while ((count = in.read(buf)) > 0) {
                	out.write(buf, 0, count);
                }
                response = out.toString("UTF-8");
            } finally {
            	DownloadHelper.safeClose(in);
            }
            
            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

			// The reply is text fields separated by '#'; success needs HTTP 200 and a first field
			// that parseBoolean reads as true, e.g. "true#...".
			String[] timeArray = response.split("#");
			
			if (responseCode == 200 && Boolean.parseBoolean(timeArray[0])) {
				success = true;
			}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Exactly one of message 2 or 1 is sent, so the Handler always clears the spinner.
    	if(!success){
    		uploadPicHandler.sendEmptyMessage(2);
			return;
    	}
		uploadPicHandler.sendEmptyMessage(1);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Camera result: the photo at tmpFile is sent to crop with request 3, using a FileProvider
		// Uri above API 23 as in takePicture; a cancelled capture does nothing more here.
		if (requestCode == 1) {
			//从拍照返回的数据
			if (resultCode == RESULT_OK) {
				//裁剪照片
				if (Build.VERSION.SDK_INT <= 23) {
					performCrop(Uri.fromFile(new File(tmpFile)), 3);
				} else {
					Uri cropImageUri = FileProvider.getUriForFile(getApplicationContext(),
							ConfigHelper.FILEPROVIDER_AUTHORITIES, new File(tmpFile));
					performCrop(cropImageUri, 3);
				}
			}
		} else if (requestCode == 3) {
			//处理裁剪后的数据，并重新设置用户头像显示
			if (resultCode == RESULT_OK) {
				try {
					// The crop is accepted only on a connected network whose type name is wifi,
					// mobile or cellular; otherwise tmpFile is deleted and the new head is neither
					// saved nor uploaded.
					NetworkInfo info = sockMan.getActiveNetworkInfo();
					if (info == null) {
						Toast.makeText(this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
						cleanup(tmpFile, null);
						return;
					} else {
						String netType = info.getTypeName();

						if (!info.isConnected()
								|| !(netType.toLowerCase().equals("wifi")
										|| netType.toLowerCase().equals("mobile")
										|| netType.toLowerCase().equals("cellular"))) {
							Toast.makeText(this, "网络连接不可用，请稍后再试",Toast.LENGTH_LONG).show();
							cleanup(tmpFile, null);
							return;
						}
					}
					// Writes the cropped image to saveImgFile, backing up the old head first,
					// before the upload reads that file.
					processResultFromCamera(cropFile);
					//重传照片
					startUploadThread();
				} catch (IOException e) {
					Toast.makeText(this, "头像更新失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			} else {
				// A cancelled crop deletes the temporary capture.
				cleanup(tmpFile, null);
			}
		} else if (requestCode == 1001) {
			//处理修改修改密码
			if(resultCode==RESULT_OK){
				//检测网络
				NetworkInfo info = sockMan.getActiveNetworkInfo();
				if (info == null) {
					Toast.makeText(this, "网络连接不可用，请稍后再试", Toast.LENGTH_SHORT).show();
					return;
				} else {
					String netType = info.getTypeName();
					if (!info.isConnected()||
						!(netType.toLowerCase().equals("wifi")
						||netType.toLowerCase().equals("mobile")
						||netType.toLowerCase().equals("cellular"))) {
						Toast.makeText(this, "网络连接不可用，请稍后再试", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				//修改密码
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						changePassword(data.getStringExtra("newPwd"));
					}
				});
			}
		} else {
			//处理选择照片的数据
			if (resultCode == RESULT_OK) {
				//检测网络
				NetworkInfo info = sockMan.getActiveNetworkInfo();
				if (info == null) {
					Toast.makeText(this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					cleanup(cropFile, null);
					return;
				} else {
					String netType = info.getTypeName();

					if (!info.isConnected()
							|| !(netType.toLowerCase().equals("wifi")
									|| netType.toLowerCase().equals("mobile")
									|| netType.toLowerCase().equals("cellular"))) {
						Toast.makeText(this, "网络连接不可用，请稍后再试",Toast.LENGTH_LONG).show();
						cleanup(cropFile, null);
						return;
					}
				}
				//裁剪并重新设置页面头像
				if(this.processResultFromGallery()){
					//重传照片
					startUploadThread();
				}else{
					// On failure the cropped file is removed and the backup is renamed back over
					// saveImgFile so the previous head stays in place.
					cleanup(cropFile, null);
					//复原旧的头像
					File oldFile=new File(oldHeadPicRn);
					File saveImgFileTemp=new File(saveImgFile);
					if (saveImgFileTemp.exists()) {
						saveImgFileTemp.delete();
					}					
					if (oldFile.exists()) {
						oldFile.renameTo(new File(saveImgFile));
					} 
					Toast.makeText(this, "头像更新失败", Toast.LENGTH_LONG).show();						
				}				
			}
		}
	}
	
	//提交修改密码至服务器
	private void changePassword(final String newPassword){
		// Shares disbindUserHandler, so its spinner and success or failure Toasts are reused.
		disbindUserHandler.sendEmptyMessage(0);
		Boolean success = false;
    	Bundle data=new Bundle();//返回给页面handle的数据
    	
    	try{
    		//向服务器发送修改密码请求
			URL url = new URL(ConfigHelper.getServerWebRoot(this) 
					+ "/MobileClientAjaxServices/ChangePasswordHandler.ashx?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getMapUserId());
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			
			
			//发送的方法，通过post方法将密码传送进去
			String form_data="IWantToChangeMyPassword";
			String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			byte[] begin = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\""
                    + form_data
                    + "\";"
                    + "\r\n"
                    + "\r\n"
                    + newPassword).getBytes("utf-8");
			byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("utf-8");
			
			conn.connect();
			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(begin);
				os.write(end);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
			
			int responseCode = conn.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: " + conn.getHeaderFields());
			
			InputStream in = null;
			String response;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int count;
				while ((count = in.read(buf)) > 0) {
					out.write(buf, 0, count);
				}
				response = out.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}

			Log.d("", "got response from server");
			Log.d("", response.substring(0, Math.min(256, response.length())));
			
			
			// Success needs HTTP 200 and a JSON reply whose "Result" is true; anything else,
			// including parse errors, reports failure.
			JSONObject jObj = new JSONObject(response);
			if (responseCode == 200) {
				boolean result=jObj.getBoolean("Result");
				if (result) {
					// This text is what the Handler shows on success instead of the generic
					// message.
					data.putString("changePwd", "密码修改成功，请重新登录");
					success = true;
					
					//发广播
					NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// After a password change all notifications are cleared, a logout broadcast is
					// sent and both the main frame and this screen are finished, so the user must
					// sign in again.
					nm.cancelAll();
					sendBroadcast(new Intent(ChatMsgEntity.LOGOUT_ACTION));
					AppMainFrame.instance.finish();
					
					finish();
				}		
			}
		}catch (Exception e){
			e.printStackTrace();
		}
    	
    	if(!success){//修改失败
    		disbindUserHandler.sendEmptyMessage(2);
			return;
    	}
    	//修改成功
    	Message msg = disbindUserHandler.obtainMessage();
		msg.what = 1;
		msg.setData(data);
		msg.sendToTarget();
	}
    
    /**
     * 裁剪图片文件（根据不同平台分别处理）
     * @param uri 待裁剪图片的Uri
     * @param requestCode 裁剪结果返回时的请求码
     */
    
    private void performCrop(Uri uri, int requestCode) {
		try {
			// Asks a crop activity for a 1:1 square written to cropFile; the result returns with
			// the given request code, 3 for camera or 4 for gallery.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			
			intent.putExtra("crop", "true");
			intent.putExtra("scale", true);
			
			// aspectX aspectY 是裁剪框宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            
            Uri outputUri = null;
            if (Build.VERSION.SDK_INT <= 23) {
            	outputUri = Uri.fromFile(new File(cropFile));
            } else {
            	// The read grant lets the crop activity open the content Uri; file Uris up to API
            	// 23 need no grant.
            	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            	outputUri = FileProvider.getUriForFile(this,
            			ConfigHelper.FILEPROVIDER_AUTHORITIES, new File(cropFile));
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException anfe) {
			Log.v(TAG, "此机器不支持裁剪图片");
			// With no crop activity the uncropped image is used: request 3 reads tmpFile directly,
			// other codes pass the source Uri string.
			try {
				// 裁剪失败，只得将拍摄或选取的照片设置为头像
				processResultFromCamera(requestCode == 3 ? tmpFile : uri.toString());
				//重传照片
				startUploadThread();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "写入文件失败");
			}
		}
	}	
	
	//待上传文件的输入流及其相关信息
    public static final class OpenForReadResult {
        public final Uri uri;

        public final InputStream inputStream;

        public final String mimeType;

        public final long length;

        OpenForReadResult(Uri uri, InputStream inputStream, String mimeType, long length) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
        }
    }
	
	//处理拍照数据
	private void processResultFromCamera(String fromFile) throws IOException{
		// EXIF orientation is read first so the scaled image can be turned upright; an unreadable
		// EXIF block leaves rotate at 0.
		int rotate = 0;
        ExifHelper exif = new ExifHelper();
        try {
            exif.createInFile(fromFile);
            exif.readExifData();
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace(); 
        }   
        Uri uri = Uri.fromFile(new File(saveImgFile));
	    
        //删除原先的照片,保存一个原先的备份
        File saveDir = new File(saveImgFile);
        // The current head is renamed to the backup name rather than deleted, so it can be
        // restored if the new one fails.
        if (saveDir.exists()) {
            File toDelete=new File(oldHeadPicRn);
            saveDir.renameTo(toDelete);
		}
        
        
        //按最大宽高缩放图片，失败时为null
        Bitmap srcImage = ToolHelper.getScaledBitmap(fromFile, Integer.parseInt(getString(R.string.app_user_head_maxwidthandheight)), Integer.parseInt(getString(R.string.app_user_head_maxwidthandheight)), this);
        // On a decode failure both temporary files are deleted and the backup is renamed back to
        // saveImgFile before returning.
        if (srcImage == null) {
        	Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
        	cleanup(tmpFile, null);
        	cleanup(fromFile, null);
        	File toReturn=new File(oldHeadPicRn);
        	if (toReturn.exists()) {
        		toReturn.renameTo(saveDir);
        	}       	
        	return;
		}
        
		if (rotate != 0) {
			srcImage = ToolHelper.getRotatedBitmap(rotate, srcImage, exif);
		}
        	        	
		// Writes the image as JPEG at quality 100 through the content resolver to saveImgFile.
		OutputStream os = getContentResolver().openOutputStream(uri);
		srcImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
		os.close();
		// 重设EXIF
		exif.createOutFile(uri.getPath());
		exif.writeExifData();
					        	
		// tmpFile and the source file are deleted and the bitmap recycled once the JPEG is on
		// disk.
		cleanup(tmpFile, srcImage);
		cleanup(fromFile, srcImage);
	}
	
	//处理选取的图片数据
	private boolean processResultFromGallery() {
        Bitmap smallImage = null;
        
        //计算出一个较小的图片
        try {
			// A read error leaves smallImage null, which is handled as a failed pick below.
			smallImage = ToolHelper.getScaledBitmap(cropFile,
					Integer.parseInt(getString(R.string.app_user_head_maxwidthandheight)),
					Integer.parseInt(getString(R.string.app_user_head_maxwidthandheight)), this);
		} catch (IOException e) {
			e.printStackTrace();
		} 
        
        //处理得到null的照片
        if(smallImage==null){
        	Toast.makeText(this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
        	cleanup(cropFile, null);
        	return false;
        }
        
        //把该图片旋转回来，防止横屏
        Uri fileUri = Uri.fromFile(new File(cropFile));
        // Rotates by the orientation the system reports for the cropped file; if rotation runs out
        // of memory the unrotated bitmap is kept.
        int orientation = ToolHelper.getImageOrientation(this, fileUri);
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            try {
				smallImage = Bitmap.createBitmap(smallImage, 0, 0, smallImage.getWidth(), smallImage.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {}
        }
        
        //删除原先的照片,保存一个原先的照片
        Uri uri = Uri.fromFile(new File(saveImgFile));
        File saveDir = new File(saveImgFile);
        // Same backup step as processResultFromCamera: the live head becomes oldHeadPicRn before
        // the new JPEG is written.
        if (saveDir.exists()) {
            File toDelete=new File(oldHeadPicRn);
            saveDir.renameTo(toDelete);
		}

        //保存新照片
        OutputStream os = null;
		try {
			os = getContentResolver().openOutputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		smallImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
		if (os != null){
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The cropped temporary file is removed only after the new head is saved, and true tells
		// the caller to upload.
		cleanup(cropFile, smallImage);
		return true;
	}
	
    //清除掉临时生成的照片信息
	private void cleanup(String path, Bitmap bitmap) {
		// Recycles the bitmap when given, deletes the file at the plain path if present, then asks
		// the VM to collect.
		if (bitmap != null)
			bitmap.recycle();
		File file = new File(path);
		if (file.exists())
			file.delete();
		System.gc();
	}
	
	/** 
	  * 退出当前界面
	  */
	private void exitDialog(boolean isExit){
		// With isSendMsgFinish true, which is always the case in own-profile mode, both back and
		// send-message simply finish after the chat statics are released.
		if (isSendMsgFinish) {//初始状态，直接退出
			ChatMsgEntity.ifRelease=true;
			ChatMsgEntity.ChatTakePictureParentActivity=null;
			finish();
		}else{//状态为发消息跳转过来的
			if (isExit) {//返回
				// Leaving a screen opened from chat resets the current chat target unless it came
				// from a group, and releases the chat statics unless it came from group details.
				if (!isFromGroup) {
					CurrentChatToUser.setUserId("");
	    			CurrentChatToUser.setUserRealName("");
	    			CurrentChatToUser.setUserHeadPicUrl("");
	    			CurrentChatToUser.setLocalHeadFile("");
	    			CurrentChatToUser.setNotifyId(0);
				}
    			if (!isFromGroupDetails) {
    				ChatMsgEntity.ifRelease=true;
    				ChatMsgEntity.ChatTakePictureParentActivity=null;	
				}
				finish();
			}else{//跳转到发送信息界面
				// Opening a chat from a group first closes any open chat screen, then points
				// CurrentChatToUser at this colleague, building its head URL and local cache path
				// the same way as onCreate.
				if(isFromGroup){
					if(colleagueInfo==null){
						Toast.makeText(this, "没有人员信息，请重新获取", Toast.LENGTH_LONG).show();
						return;
					}
					if(ChatMainActivity.instance!=null){
						ChatMainActivity.instance.cleanAndExit();			
					}
					CurrentChatToUser.setUserId(String.valueOf(colleagueInfo.userId));
	    			CurrentChatToUser.setUserRealName(colleagueInfo.realName);
	    			CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(this) + getString(R.string.user_head_server_root) + colleagueInfo.userId + getString(R.string.user_head_extension));
	    			CurrentChatToUser.setLocalHeadFile(ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME + colleagueInfo.userId + getString(R.string.user_head_extension));
	    			CurrentChatToUser.setNotifyId(colleagueInfo.userId);
				}
				
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Clears any pending notification for the chat about to open before starting
				// ChatMainActivity.
				nm.cancel(CurrentChatToUser.getNotifyId());

				Intent intent = new Intent(UserDetails.this, ChatMainActivity.class);
				startActivity(intent);		
				finish();
			}		
		}
		
    	((RelativeLayout)findViewById(R.id.rl_headBack)).setBackgroundResource(0);
		btnHead.setImageBitmap(null);
		btnHead.setImageResource(0);
    	System.gc();
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Repeats the back button's checks; returning true consumes the key so the default back
        // handling does not finish the activity behind exitDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK ) { 
        	if (isAccount) {
				if(gvLoading.getVisibility()==View.VISIBLE){
					Toast.makeText(UserDetails.this, "正在上传头像，请稍后", Toast.LENGTH_LONG).show();
					return true;
				}
				//是个人中心，进一步判断 断点续传按钮是否存在
				int buttonStatus=btnReUploadHead.getVisibility();
				if (buttonStatus==View.VISIBLE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UserDetails.this);
					builder.setIcon(R.drawable.question);
					builder.setTitle("问题");
					builder.setMessage("新头像上传失败，是否放弃更新？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//对旧的文件重新命名
							File oldFile=new File(oldHeadPicRn);
							File saveImgFileTemp=new File(saveImgFile);
							if (oldFile.exists()) {
								if (saveImgFileTemp.exists()) {
									saveImgFileTemp.delete();
								}
								oldFile.renameTo(new File(saveImgFile));
							} else {
								if (saveImgFileTemp.exists()) {
									saveImgFileTemp.delete();
								}									
							}
							//删掉之后直接退出
							exitDialog(true);
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.show();
					return true;
				}
			}
        	exitDialog(true);
        	return true;
        }
        return super.onKeyDown(keyCode, event); 
    } 

}
