/*
 * Runs one chat conversation: it shows the message history, sends text, voice, picture, emotion
 * and video messages, and receives new ones. The conversation can be personal, all-staff,
 * department or custom group; the kind is picked by comparing the target id in the static
 * CurrentChatToUser with id thresholds from resources. onCreate builds the views, then on a pool
 * thread sets the cache folders, loads history from DBManager and registers a receiver.
 * initialDataHandler then creates the list adapter on the main thread. Every send fills a
 * ChatMsgEntity and passes it to uploadResource, which posts multipart HTTP requests and reports
 * progress through one shared upload Handler. Received media are fetched by downloadResource,
 * which gives each message its own download Handler. Fields such as MsgId and saveImgFile are set
 * before the camera, gallery or video screen opens and are read back in onActivityResult.
 */
package net.pelvonia.android.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;
import com.viewpagerindicator.TabPageIndicator;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ChatMsgViewAdapter;
import net.pelvonia.android.adapters.ViewPagerAdapter;
import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.chat.smallvideo.FileSizeUtil;
import net.pelvonia.android.chat.smallvideo.MyCamPara;
import net.pelvonia.android.chat.smallvideo.SmallVideoActivity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.main.GroupDetails;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.switchbutton.SwitchButton;

import org.apache.cordova.camera.ExifHelper;

/**
 * The activity handles the fixed buttons through onClick. As the page-change listener of the "more
 * functions" pager, it also moves the two page-dot images.
 */
public class ChatMainActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	
	private static final String TAG = "ChatMainActivity";
	
	/**
	 * The pull-to-refresh wrapper around the message list. Pulling it down runs
	 * GetMoreChatDataTask, which adds older history to the top of the list.
	 */
	private PullToRefreshListView mListView;
	private ViewPager moreFuncViewPager;
	private ImageView mPage0, mPage1;
	/**
	 * rlBottom, the input bar, switches between rlBottomSingleParams and rlBottomMutilParams
	 * whenever rlFunctions, the function panel, is shown or hidden.
	 */
	private RelativeLayout mBottom, rlFunctions, rlBottom;
	private ReceiveChatMessageReceiver mReceiver;
	
	public TextView mTitle;
	private EditText mEditTextContent;
	private CheckBox chkSms;
	private ImageButton mbtnUserDetails;
	private TextView mBtnRcd, mBtnTimeout, mBtnLoseHandText;
	private ImageView volume;
	private InputMethodManager imm;// 输入法管理器
	private String voiceFileName, voiceCache;
	private String voiceName;
	/**
	 * Single params pin the input bar to the bottom of the parent. Multi params place it above
	 * rl_functions so the opened panel fits below it.
	 */
	private RelativeLayout.LayoutParams rlBottomSingleParams, rlBottomMutilParams;
	private String userHeadPicCache;// 当前用户头像的缓存目录
	public String imgCache;// 当前用户图片的缓存目录
	private String videoCache;//当前用户视频的缓存目录
	private ChatMsgViewAdapter mAdapter;// 消息视图的Adapter
	private Vibrator myVibrator;
	private ConnectivityManager sockMan;
	private SwitchButton mAutoPlay;
	private ImageButton chatting_mode_btn, mChooseMoreForRecord;//语音图标，键盘图标
	
	/**
	 * The adapter's backing list, oldest message first. initData fills it on a pool thread before
	 * the adapter exists. After that it changes only in handler callbacks, receive methods and
	 * onPostExecute, each followed by notifyDataSetChanged.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();// 消息对象数组
	/**
	 * URIs of every non-emotion, non-gif picture in the chat. A message's imageIndex points into
	 * this list, so each add here must go with one imageIndex++.
	 */
	private List<String> lstImgUrls = new ArrayList<String>();//所有消息中的图片数组
	/**
	 * Received non-text messages whose stored readStatus is 0. getChatMsgEntity collects them, and
	 * message 2 of initialDataHandler replays them through the receive methods and then empties
	 * the list.
	 */
	private ArrayList<ChatMsgEntity> unReadList;
	/**
	 * "sendDate sendTime" of the oldest loaded record. It is the bound for the next older-history
	 * query, and getRefreshLabel turns it into the pull label.
	 */
	private String currentEarliestDate;// 当前所有聊天记录中最早的日期
	/**
	 * The timestamp string of the last history record that had its time shown. getChatMsgEntity
	 * measures each next record against it to decide whether to show a time.
	 */
	private String displayTimePhase;// 显示Phase时间的辅助变量
	private int imageIndex = 0;//图片的缓存下标，即图片数组中的序号
	/**
	 * Delay in milliseconds before the first mPollTask run after recording starts. Later polls
	 * repost every 100 ms.
	 */
	private static final int POLL_INTERVAL = 300;
	/**
	 * Wall-clock milliseconds at press and release of the record button. Their difference decides
	 * "too short" and the seconds value sent with the voice message.
	 */
	private long startVoiceT, endVoiceT;
	/**
	 * Set just before the camera, gallery or small-video screen opens and read again in
	 * onActivityResult. Opening another picker before the result arrives overwrites them.
	 */
	private String saveImgFile, saveVideoFile, MsgId, tmpFile;// 待发送或接受的图片文件路径
	private LinearLayout voice_rcd_hint_cancel, voice_rcd_hint_rcding, voice_rcd_hint_loading, voice_rcd_hint_tooshort;
	private View rcChat_popup;
	protected ProgressDialog mainPd;
	
	private ChatMsgEntity uploadEntity;//用于文件上传时存放上传实体的公共变量
	/**
	 * Hands the just-uploaded text entity to sendSmsToUser on a pool thread. It is set before the
	 * call and removed after it, so it never holds a value between uses.
	 */
	private final ThreadLocal<ChatMsgEntity> smsEntity = new ThreadLocal<ChatMsgEntity>();
	
	/**
	 * One upload Handler made lazily by getResourceUploadHandler and shared by all uploads. The
	 * entity each message refers to rides in msg.obj.
	 */
	private Handler uploadHandler;
	
	/**
	 * Set when the record button is released under 1500 ms. It stops the 300 ms delayed switch
	 * from the "loading" hint to the "recording" hint.
	 */
	private boolean isShosrt = false;
	/**
	 * True while the voice-input mode is shown in place of the text box. onTouchEvent handles the
	 * recording gesture only in this mode.
	 */
	private boolean btn_vocie = false;//是否点击了语音按钮
	/**
	 * Recording state for onTouchEvent: 1 means idle and 2 means recording. A DOWN starts
	 * recording only when it is 1, and an UP stops it only when it is 2, so repeated events cannot
	 * start twice.
	 */
	private int flag = 1; //语音按钮状态标记
	
	private Handler mHandler = new Handler();
	private ChatSoundMeter mSensor;
	
	/**
	 * Pictures from a multi-pick still waiting for upload. Each successful upload in the upload
	 * handler decrements it, and at 0 the queue is cleared.
	 */
	private int mutliChoosePicCount = 0;//多选图片总数
	/**
	 * Index in lstMutliChoosePic of the picture being uploaded. The uploads go one at a time, in
	 * the order they were picked.
	 */
	private int sendedMutliChoosePicIndex = 0;//下一个需要上传的多选图片的下标
	private ArrayList<ChatMsgEntity> lstMutliChoosePic = new ArrayList<ChatMsgEntity>();
	
	/**
	 * Asset folders for the emotion tabs, parallel to EMOTIONNAME: tab i gets title EMOTIONNAME[i]
	 * and folder EMOTIONPATH[i].
	 */
	private static final String[] EMOTIONPATH = {"emotion/basic", "emotion/tsj", "emotion/ldw", "emotion/bobo", 
			"emotion/babycat", "emotion/face", "emotion/youa"};
	private static final String[] EMOTIONNAME = {"基本", "兔斯基", "绿豆蛙", "BOBO", "baby猫", "泡泡", "有啊"};
	/**
	 * Last selected page of the function pager, written by onPageSelected.
	 */
	private int currIndex = 0;
	
	/**
	 * Set when a new chat window closes this one. The closed window's onStop then skips setting
	 * isPaused and clears the flag.
	 */
	public static boolean isSecondWindow = false;
	/**
	 * True while the chat window is stopped. onResume clears it.
	 */
	public static boolean isPaused = false;
	/**
	 * The most recently created chat window. A window opened from a notification or a forward uses
	 * it to close the old one first.
	 */
	public static ChatMainActivity instance = null;
	
	/**
	 * Upload streaming limits: no file read takes more than 16384 bytes, and that is also the
	 * chunk size in chunked mode.
	 */
	public static final int MAX_BUFFER_SIZE = 1024 * 16; //16k
	public static final String LINE_END = "\r\n";
	public static final String LINE_START = "--";
	/**
	 * Multipart boundary. A file body starts with "--+++++\r\n" and ends with the 13-byte footer
	 * "\r\n--+++++--\r\n".
	 */
	public static final String BOUNDARY = "+++++";
	
	/**
	 * Order matters here: initView must run first, because the background load finishes by posting
	 * to initialDataHandler, which uses the views. The spinner is not cancelable and is dismissed
	 * only by initialDataHandler message 1 or by onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		
		// Translucent window format. The video and recording overlays are drawn over this window.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		myVibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Both layout params are built once and reused. Toggling the panel only swaps which object
		// rlBottom uses.
		rlBottomSingleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlBottomSingleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlBottomMutilParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlBottomMutilParams.addRule(RelativeLayout.ABOVE, R.id.rl_functions);
		// Keeps the keyboard hidden when the window opens. It is shown only when the user taps the
		// text box or switches back from voice mode.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		mainPd.setCancelable(false);
		mainPd.show();
		
		initView();
		
		//当从通知栏进入该页面，或从主界面新建聊天窗口然后由第二窗口换过来时
		ChatMsgEntity receiveMessageEntity = (ChatMsgEntity)getIntent().getSerializableExtra("receiveMessageEntity"); 
		// The entity extra is present when the window is opened from a notification or from
		// another chat window. In that case it decides the conversation in place of the current
		// CurrentChatToUser values.
		if (receiveMessageEntity != null) {
			// Closes the old window. isSecondWindow stops that window's onStop from marking the
			// chat as paused.
			if (ChatMainActivity.instance != null) {
				//关闭已存在的旧聊天窗口
				isSecondWindow = true;
				ChatMainActivity.instance.cleanAndExit();
			}
			String chatId, chatRealName;
			int notifyId;
			// The id ranges pick the conversation kind. Below the public id is a personal chat,
			// keyed by the sender's id. Equal to it is the all-staff chat. Below the team start id
			// is a department. Anything else is a custom group. For the group kinds the name comes
			// from the database.
			if (Integer.parseInt(receiveMessageEntity.getSendToUserId()) < Integer.parseInt(getString(R.string.app_public_message_id))) {
				//个人
				chatId = receiveMessageEntity.getUserId();
				chatRealName = receiveMessageEntity.getName();
				notifyId = receiveMessageEntity.getNotifyId();
			} else if (Integer.parseInt(receiveMessageEntity.getSendToUserId()) == Integer.parseInt(getString(R.string.app_public_message_id))) {
				//全体
				chatId = receiveMessageEntity.getSendToUserId();
				chatRealName = getString(R.string.app_public_message_name);
				notifyId = Integer.parseInt(receiveMessageEntity.getSendToUserId());
			} else if (Integer.parseInt(receiveMessageEntity.getSendToUserId()) < Integer.parseInt(getString(R.string.app_team_message_start_id))) {
				//部门
				chatId = receiveMessageEntity.getSendToUserId();
				DBManager dbHelper = DBManager.getInstance(this);
				chatRealName = dbHelper.queryDepartmentNameByNotifyId(receiveMessageEntity.getNotifyId());
				notifyId = Integer.parseInt(receiveMessageEntity.getSendToUserId());
			} else {
				//自定义群组
				chatId = receiveMessageEntity.getSendToUserId();
				DBManager dbHelper = DBManager.getInstance(this);
				chatRealName = dbHelper.queryCustomGroupNameByNotifyId(receiveMessageEntity.getNotifyId());
				notifyId = Integer.parseInt(receiveMessageEntity.getSendToUserId());
			}
			// These static values are read by every send, receive and upload method in this class,
			// so they must be set before the background load begins.
			CurrentChatToUser.setUserId(chatId);
			CurrentChatToUser.setUserRealName(chatRealName);
			CurrentChatToUser.setUserHeadPicUrl(receiveMessageEntity.getHeadUrl());
			CurrentChatToUser.setLocalHeadFile(receiveMessageEntity.getLocaHeadFile());
			CurrentChatToUser.setNotifyId(notifyId);
		}
		//创建缓存文件夹，初始化聊天数据
		MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
				try {
					// initFolder must come before initData, because the entities built from
					// history take their cache paths from imgCache, voiceCache and videoCache. Any
					// exception here closes the window.
					initFolder(CurrentChatToUser.getUserId());
					initData();
					setAppMainMessageReadNum();
					registerBroadcastReceiver();
				} catch (Exception e) {
					finish();
				}
            }
        });
		// Publishes this window for later windows to close. If the main screens' static instances
		// are gone, the chat cannot run, so it finishes at once.
		instance = this;
		//主界面的静态对象为空时，说明主界面已被系统回收，直接关闭
		if (MainActivity.instance == null || AppMainFrame.instance == null)
			finish();
	}

	/**
	 * Finds and wires every view: the list, the input bar, the voice controls and the two-page
	 * function pager. Only the more-functions pager and the emotion tabs are built from inflated
	 * layouts.
	 */
	private void initView() {
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		//设置加载效果
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy();
		// Labels for the pull-down gesture. The "last updated" label is set later from the oldest
		// loaded time.
		startLabels.setPullLabel("下拉查看更多聊天记录...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在加载，请稍后...");// 刷新时
		startLabels.setReleaseLabel("放开加载更多...");// 下来达到一定距离时，显示的提示
		//设置下拉刷新事件
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// Each pull starts a new background query, bounded by currentEarliestDate.
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetMoreChatDataTask().execute();
			}
		});
		//取得ListView
		mActualListView = mListView.getRefreshableView();
		
		// Touching the list closes the function panel, resets the pager to page 0 and hides the
		// keyboard. It returns false so the list still scrolls and handles clicks.
		mActualListView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if (rlFunctions.getVisibility() == View.VISIBLE){
            		rlFunctions.setVisibility(View.GONE);
            		rlBottom.setLayoutParams(rlBottomSingleParams);
            		moreFuncViewPager.setCurrentItem(0);
            	}
            	mEditTextContent.setCursorVisible(false);
            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘;
                return false;
            }
        });

		// 按钮
		final Button mBtnSend = (Button) findViewById(R.id.btn_send);
		// The SMS checkbox appears only while text is typed. If it is checked when a text upload
		// succeeds, the text is also sent by SMS.
		chkSms = (CheckBox) findViewById(R.id.chkSms);
		final ImageButton mChooseMore = (ImageButton) findViewById(R.id.btnChooseMore);
		mChooseMoreForRecord = (ImageButton) findViewById(R.id.btnChooseMoreForRecord);
		mBtnSend.setOnClickListener(this);
		mBtnSend.setOnTouchListener(ToolHelper.TouchDark);
		mChooseMore.setOnTouchListener(ToolHelper.TouchDark);
		mChooseMore.setOnClickListener(this);
		mChooseMoreForRecord.setOnTouchListener(ToolHelper.TouchDark);
		mChooseMoreForRecord.setOnClickListener(this);
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		mbtnUserDetails = (ImageButton) findViewById(R.id.btnUserDetails);
		mbtnUserDetails.setOnClickListener(this);
		mbtnUserDetails.setOnTouchListener(ToolHelper.TouchDark);
		
		// The panel starts hidden, so the input bar starts with the single layout.
		rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		rlBottom.setLayoutParams(rlBottomSingleParams);
		mBottom = (RelativeLayout) findViewById(R.id.btn_bottom);
		rlFunctions = (RelativeLayout) findViewById(R.id.rl_functions);
		rlFunctions.setVisibility(View.GONE);
		
		// 按住说话控件
		chatting_mode_btn = (ImageButton) this.findViewById(R.id.ivPopUp);
		// The recording popup and its four hint layouts. At most one of the rcding, loading,
		// tooshort and cancel hints is meant to be visible at a time.
		volume = (ImageView) this.findViewById(R.id.volume);
		rcChat_popup = this.findViewById(R.id.rcChat_popup);
		voice_rcd_hint_cancel = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_cancel);
		voice_rcd_hint_rcding = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_loading = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_loading);
		voice_rcd_hint_tooshort = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_tooshort);
		
		mTitle = (TextView) findViewById(R.id.tv_chatUser);
		mTitle.setText(CurrentChatToUser.getUserRealName());
		// The sound meter records to a file and reports amplitude for the volume image.
		mSensor = new ChatSoundMeter();
		
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		// Tapping the text box scrolls to the newest message, closes the panel and shows the
		// cursor. It returns false so the box still takes focus and opens the keyboard.
		mEditTextContent.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            	mActualListView.setSelection(mActualListView.getCount() - 1);
            	rlFunctions.setVisibility(View.GONE);
        		rlBottom.setLayoutParams(rlBottomSingleParams);
            	mEditTextContent.setCursorVisible(true);
    			moreFuncViewPager.setCurrentItem(0);
                return false;
            }
        });
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// Runs after every edit. An empty box shows the more-functions button. Any text shows
			// the send button and the SMS checkbox.
			public void afterTextChanged(Editable s) {
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The box's layout param is rebuilt each time, so the box stays left of whichever
				// button is visible.
				if (mEditTextContent.getText().toString().equals("")) {
					param.addRule(RelativeLayout.LEFT_OF, R.id.btnChooseMore);
					mChooseMore.setVisibility(View.VISIBLE);
					mBtnSend.setVisibility(View.GONE);
					chkSms.setVisibility(View.GONE);
					chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
				} else {
					param.addRule(RelativeLayout.LEFT_OF, R.id.btn_send);
					mChooseMore.setVisibility(View.GONE);
					mBtnSend.setVisibility(View.VISIBLE);
					chkSms.setVisibility(View.VISIBLE);
					chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn);
				}
				mEditTextContent.setLayoutParams(param);
			}
		});

		mBtnRcd = (TextView) this.findViewById(R.id.btn_rcd);
		mAutoPlay = (SwitchButton) findViewById(R.id.sb_autoplay);
		mBtnLoseHandText = (TextView) this.findViewById(R.id.voice_rcd_hint_losehandtext);
		mBtnTimeout = (TextView) this.findViewById(R.id.voice_rcd_hint_timeout);
		// The push-to-talk label shows whether auto-play is on. onTouchEvent and mPollTask use the
		// same two labels when they reset the button.
		mAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 mBtnRcd.setText(isChecked ? "按住 对讲" : "按住 说话");
			}
        });

		// 语音和键盘
		chatting_mode_btn.setOnTouchListener(ToolHelper.TouchDark);
		// Switches between text mode and voice mode. btn_vocie records which one is showing.
		chatting_mode_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// Leaving voice mode brings back the text box with focus and the cursor, then
				// toggles the keyboard back on.
				if (btn_vocie == true){
					mBtnRcd.setVisibility(View.GONE);
					mChooseMoreForRecord.setVisibility(View.GONE);
					mAutoPlay.setVisibility(View.GONE);
					mBottom.setVisibility(View.VISIBLE);
					btn_vocie = false;
					chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
					mEditTextContent.requestFocus();
					mEditTextContent.setCursorVisible(true);
					rlFunctions.setVisibility(View.GONE);
	        		rlBottom.setLayoutParams(rlBottomSingleParams);
	        		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				else {
					// Entering voice mode needs RECORD_AUDIO. If it is denied, nothing changes and
					// the window stays in text mode.
					PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
						@Override
						public void permissionGranted(@NonNull String[] permission) {
							mBtnRcd.setVisibility(View.VISIBLE);
							mChooseMoreForRecord.setVisibility(View.VISIBLE);
							mAutoPlay.setVisibility(View.VISIBLE);
							mBottom.setVisibility(View.GONE);
							chatting_mode_btn.setBackgroundResource(R.drawable.keyboard1);
							btn_vocie = true;
							rlFunctions.setVisibility(View.GONE);
			        		rlBottom.setLayoutParams(rlBottomSingleParams);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						@Override
						public void permissionDenied(@NonNull String[] permission) {
						}
					}, Manifest.permission.RECORD_AUDIO);
				}
			}
		});
		
		// Returns false so this listener never consumes the press. Recording is driven by the
		// activity's onTouchEvent, which checks where the touch falls against this button.
		mBtnRcd.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// 更多功能
		mPage0 = (ImageView) findViewById(R.id.page0);
		// Page dots for the two function pages. onPageSelected swaps the highlighted image.
		mPage1 = (ImageView) findViewById(R.id.page1);
		LayoutInflater inflater = LayoutInflater.from(this);
		List<View> views = new ArrayList<View>();
		// Page 0 holds camera, gallery, small video and optional video talk. Page 1 holds the
		// emotion tabs.
		View vCustomFuncPage = inflater.inflate(R.layout.chat_more_func_page0, null);
		View vEmotionPage = inflater.inflate(R.layout.chat_more_func_page1, null);
		views.add(vCustomFuncPage);
		views.add(vEmotionPage);
		//初始化自定义功能选项卡
		initCustomFuncPage(vCustomFuncPage);
		//初始化表情选项卡
		initEmotionPage(vEmotionPage);
	    //载入viewpager
	    ViewPagerAdapter adapter = new ViewPagerAdapter(views, this);
	    // The activity is the page-change listener, so the dots follow swipes.
	    moreFuncViewPager = (ViewPager) findViewById(R.id.otherfunction_viewpager);
	    moreFuncViewPager.setOnPageChangeListener(this);
		moreFuncViewPager.setAdapter(adapter);
	}

	/**
	 * Wires the buttons on the custom-function page. Each button sets the MsgId and file-name
	 * fields that its result handler later reads.
	 */
	private void initCustomFuncPage(View vCustomFuncPage){
		// 拍照
		ImageButton mBtnTakePic = (ImageButton) vCustomFuncPage.findViewById(R.id.btn_takePic);
		mBtnTakePic.setOnTouchListener(ToolHelper.TouchDark);
		mBtnTakePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
					@Override
					public void permissionGranted(@NonNull String[] permission) {
						// While an external picker is open, these static ChatMsgEntity fields mark
						// this window as the parent. onActivityResult 1002 resets them.
						ChatMsgEntity.ChatTakePictureParentActivity = ChatMainActivity.this;
						ChatMsgEntity.ifRelease = false;
						// One random id names the final picture "send_<id>.jpg" and becomes the
						// message id. The camera writes its raw output to the fixed temporary file
						// ".Pic.jpg".
						MsgId = UUID.randomUUID().toString();//生成随机唯一字符串作为唯一标识
						saveImgFile = imgCache + "send_" + MsgId + ".jpg";
						tmpFile = imgCache + ".Pic.jpg";
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File out = new File(imgCache, ".Pic.jpg");
						// On SDK 23 and below the camera gets a plain file Uri. From SDK 24, file
						// Uris passed to other apps are rejected, so a FileProvider content Uri is
						// used.
						if(Build.VERSION.SDK_INT <= 23 ){
							Uri tmpPic = Uri.fromFile(out);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPic);
						}else{
							Uri tmpPic = FileProvider.getUriForFile(getApplicationContext(), 
									ConfigHelper.FILEPROVIDER_AUTHORITIES, out);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPic);
						}
						
						// The camera result comes back in onActivityResult as request 1002, where
						// the temporary file is scaled, rotated and sent.
						startActivityForResult(intent, 1002);
					}
					@Override
					public void permissionDenied(@NonNull String[] permission) {
					}
				}, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		});
		
		// 本地图片
		ImageButton mBtnChoosePic = (ImageButton) vCustomFuncPage.findViewById(R.id.btn_choosePic);
		// Gallery pick through the file chooser. Up to nine pictures of the listed types can be
		// picked, and results arrive in the callback below.
		mBtnChoosePic.setOnTouchListener(ToolHelper.TouchDark);
		mBtnChoosePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChatMsgEntity.ChatTakePictureParentActivity = ChatMainActivity.this;
				ChatMsgEntity.ifRelease = false;
				Intent intent = new Intent();
				intent.putExtra("FileCount", 9);//设置最多支持选取9张聊天图片
				intent.putExtra("CustomTypes", new String[] { "jpg", "jpeg", "png", "gif" });
				intent.putExtra("FilePathType", 0);
				FileChooserLaunch.show(ChatMainActivity.this, intent, new FileChooserResultListener() {
					@Override
					public void onFileChooserResult(List<FileInfo> pathInfos) {
						// An empty pick returns here, before the static parent fields are reset at
						// the end of this callback.
						if(pathInfos.size() == 0)
							return;
						
						// One picture is converted and sent right away. Several pictures each get
						// their own id and entity, are converted, and are queued, so they upload
						// one at a time.
						mutliChoosePicCount = pathInfos.size();
						if(mutliChoosePicCount == 1){
							MsgId = UUID.randomUUID().toString();
							saveImgFile = imgCache + "send_" + MsgId + ".jpg";
							if(processResultFromGallery(pathInfos.get(0).filePath))
								sendImg(saveImgFile, MsgId, new ChatMsgEntity(), false);
						}else{
							for (FileInfo fileInfo : pathInfos) {
								MsgId = UUID.randomUUID().toString();
								saveImgFile = imgCache + "send_" + MsgId + ".jpg";
								// A picture that fails conversion is skipped without being queued.
								// processResultFromGallery may have changed saveImgFile to .gif
								// first, so the entity below must read saveImgFile after the call.
								if(!processResultFromGallery(fileInfo.filePath))
									continue;
								
								ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
								int chatMode = ToolHelper.getChatModeBySendToUserId(ChatMainActivity.this, Integer.parseInt(CurrentChatToUser.getUserId()));
								// For chat mode 0 the notify id is the sender's own id, otherwise
								// it is the target id. Every send method uses the same rule.
								int notifyId = Integer.parseInt(chatMode == 0 ? CurrentUser.getUserId() : CurrentChatToUser.getUserId());
								
								chatMsgEntity.setMsgId(MsgId);
								chatMsgEntity.setUserId(CurrentUser.getUserId());
								chatMsgEntity.setNotifyId(notifyId);
								chatMsgEntity.setSendToUserId(CurrentChatToUser.getUserId());
								String currentDate = ToolHelper.getCurrentDateTime();
								chatMsgEntity.setSendDate(currentDate);
								chatMsgEntity.setDate(currentDate);
								chatMsgEntity.setName(CurrentUser.getUserRealName());
								chatMsgEntity.setHeadCacheUrl(userHeadPicCache);
								chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId() 
										+ getResources().getString(R.string.user_head_extension));
								chatMsgEntity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
								chatMsgEntity.setMsgType(false);
								chatMsgEntity.setChatMode(chatMode);
								chatMsgEntity.setImgUrl(saveImgFile);
								chatMsgEntity.setMsgContentType(1);
								chatMsgEntity.setImgCacheUrl(imgCache);
								chatMsgEntity.setImgExtension(saveImgFile.substring(saveImgFile.lastIndexOf('.')));
								chatMsgEntity.setLocalImgFile(saveImgFile);
								// Queued pictures get their gallery index and URI now, so the
								// viewer order matches the order they were picked.
								chatMsgEntity.imageIndex = imageIndex++;
								lstImgUrls.add(ImageUtil.getImageUrlToUri(saveImgFile).toString());
								lstMutliChoosePic.add(chatMsgEntity);
							}
							// The count is set again to the number actually queued. For example,
							// three picks with one failure leave 2, and the chain in the upload
							// handler stops after two successes.
							mutliChoosePicCount = lstMutliChoosePic.size();
							if(mutliChoosePicCount > 0)
								sendMutliChoosePic();
						}
						
						// Only the gallery path clears the parent markers here. The camera path
						// clears them in onActivityResult.
						ChatMsgEntity.ifRelease = true;
						ChatMsgEntity.ChatTakePictureParentActivity = null;
					}
				});
			}
		});
		
		// 小视频
		ImageButton mBtnSmallVideo = (ImageButton) vCustomFuncPage.findViewById(R.id.btn_smallVideo);
		mBtnSmallVideo.setOnTouchListener(ToolHelper.TouchDark);
		mBtnSmallVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Small video runs only when ConfigHelper.SMALL_VIDEO_ENABLE is on, otherwise it
				// shows a "coming soon" toast. It needs camera, storage and audio permissions.
				if(ConfigHelper.SMALL_VIDEO_ENABLE){
					PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
						@Override
						public void permissionGranted(@NonNull String[] permission) {
							Intent intent = new Intent(ChatMainActivity.this, SmallVideoActivity.class);
							MsgId = UUID.randomUUID().toString();//生成随机唯一字符串作为唯一标识
							// The video and its thumbnail share one MsgId, so both files map to
							// one message. saveImgFile is later read by the three-argument
							// sendVideo as the thumbnail path.
							saveVideoFile = videoCache + "send_" + MsgId + ".mp4";
							saveImgFile = imgCache + "send_" + MsgId + ".jpg";
							intent.putExtra("VideoPath", saveVideoFile);
							startActivityForResult(intent, 1005);
						}
						@Override
						public void permissionDenied(@NonNull String[] permission) {
						}
					}, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, 
						Manifest.permission.RECORD_AUDIO);
				}
				else
					Toast.makeText(ChatMainActivity.this, "敬请期待此新功能~", Toast.LENGTH_LONG).show();
			}
		});
		
		// Video talk is offered only in personal chats, meaning ids below the public id, and only
		// when enabled. Its button only shows a toast.
		if (Integer.parseInt(CurrentChatToUser.getUserId()) < Integer.parseInt(getString(R.string.app_public_message_id))) {
			if(ConfigHelper.VIDEO_TALK_ENABLE){
				// 视频对话
				TextView mTVVideoTalk = (TextView) vCustomFuncPage.findViewById(R.id.tv_videoTalk);
				mTVVideoTalk.setVisibility(View.VISIBLE);
				ImageButton mBtnVideoTalk = (ImageButton) vCustomFuncPage.findViewById(R.id.btn_videoTalk);
				mBtnVideoTalk.setVisibility(View.VISIBLE);
				mBtnVideoTalk.setOnTouchListener(ToolHelper.TouchDark);
				mBtnVideoTalk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Toast.makeText(ChatMainActivity.this, "敬请期待此新功能~", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	/**
	 * Uploads the picture at sendedMutliChoosePicIndex. The upload handler's success case moves
	 * the index forward and calls this again until the count reaches 0.
	 */
	private void sendMutliChoosePic(){
		uploadResource(lstMutliChoosePic.get(sendedMutliChoosePicIndex));
	}
	
	/**
	 * Each emotion tab is an EmotionFragment built by the adapter below. The tab indicator draws
	 * EMOTIONNAME titles over the inner pager.
	 */
	private void initEmotionPage(View vEmotionPage){
		EmotionPageIndicatorAdapter adapter = new EmotionPageIndicatorAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) vEmotionPage.findViewById(R.id.emotionPager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator)vEmotionPage.findViewById(R.id.emotionIndicator);
		indicator.setViewPager(pager);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Page 0 highlights the first dot and page 1 the second. Any other position leaves the dots
	 * unchanged but is still stored in currIndex.
	 */
	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_now_s));
			mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_s));
			break;
		case 1:
			mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_s));
			mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_now_s));
			break;
		}
		currIndex = position;
	}
	
	/**
	 * The inner ListView of the pull-to-refresh wrapper. Scrolling, transcript mode and selection
	 * are set on it directly.
	 */
	private ListView mActualListView;
	/**
	 * Main-thread side of the background load. Message 1 builds the adapter and finishes setup.
	 * Message 2 replays unread media messages through the receive methods.
	 */
	private Handler initialDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Skips handling if the thread has been interrupted. super.handleMessage still runs
			// afterwards.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 1:
						// Fifteen is the initial page size. With fewer than 15 records there is no
						// older history, so pulling is disabled. For example, 9 records disable
						// it, and 20 set the "view earlier than" label.
						mAdapter = new ChatMsgViewAdapter(ChatMainActivity.this, mDataArrays, lstImgUrls);
						mActualListView.setAdapter(mAdapter);
						mActualListView.setCacheColorHint(0);//设置点击的时候，listview的背景色为透明
						//如果不足初始加载条数，则去掉分页加载
						if (mDataArrays.size() != 0 && mDataArrays.size() >= 15)
							mListView.getLoadingLayoutProxy().setLastUpdatedLabel(getRefreshLabel());
						else
							mListView.setMode(PullToRefreshBase.Mode.DISABLED);
						
						if (ToolHelper.isAppDebugable(ChatMainActivity.this))
							Toast.makeText(ChatMainActivity.this, "ChatMainActivityDestory, 注册了用户" + 
								CurrentChatToUser.getUserRealName() + "的广播监听", Toast.LENGTH_SHORT).show();
						// The all-staff chat has no details screen. Targets whose notify id is
						// above the public id are groups and get the group icon.
						if (CurrentChatToUser.getUserId().equals(getString(R.string.app_public_message_id)))
							mbtnUserDetails.setVisibility(View.GONE);
						else if (CurrentChatToUser.getNotifyId() > Integer.parseInt(getString(R.string.app_public_message_id)))
							mbtnUserDetails.setBackgroundResource(R.drawable.ofm_group_icon);
						mTitle.setText(CurrentChatToUser.getUserRealName());
						//若为转发过来的消息，则重发
						ChatMsgEntity msgEntity = (ChatMsgEntity)getIntent().getSerializableExtra("resendEntity"); 
						if (msgEntity != null)
							resendMsg(msgEntity);
						
						mainPd.dismiss();
						//加载数据后，如果需要，下载头像
						ChatMsgEntity headMsgEntity = new ChatMsgEntity();
						// Checks the peer's avatar only in one-to-one chats, meaning notify ids
						// below the public id. A fresh entity carries the head URL and cache path
						// into checkHeadPicAndDownload.
						headMsgEntity.setUserId(CurrentChatToUser.getUserId());
						headMsgEntity.setHeadUrl(CurrentChatToUser.getUserHeadPicUrl());
						headMsgEntity.setHeadCacheUrl(userHeadPicCache);
						headMsgEntity.setLocalHeadFile(headMsgEntity.getHeadCacheUrl() 
								+ headMsgEntity.getUserId() + getString(R.string.user_head_extension));
						//一对一聊天时，检查聊天对象的头像
						if (CurrentChatToUser.getNotifyId() < Integer.parseInt(getString(R.string.app_public_message_id)))
							checkHeadPicAndDownload(headMsgEntity);
						break;
					case 2:
						// Each unread entity goes through its receive method, which may download
						// media and adds the row once the download reports. The default branch
						// treats any other type as video.
						for(ChatMsgEntity unReadEntity : unReadList){
							switch (unReadEntity.getMsgContentType()) {
								case 0:
									receiveText(unReadEntity);
									break;
								case 1:
									receiveImg(unReadEntity);
									break;
								case 2:
									receiveAudio(unReadEntity);
									break;
								default:
									receiveVideo(unReadEntity);
									break;
							}
							// Picture and video records are marked read here. Voice records keep
							// their unread status in the database.
							if(unReadEntity.getMsgContentType() != 2){
								DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
								dbHelper.updateChatHistoryReadStatusById(unReadEntity.getMsgId());
							}
						}
						// Emptied so that a later message 2, which GetMoreChatDataTask posts, does
						// not replay the same entities.
						unReadList.clear();
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Builds per-chat cache paths split by the current year and month, then lets ToolHelper create
	 * the folders. All later local file names are built from these paths.
	 */
	private void initFolder(String strUserId){
		final String cacheRootFolder = ToolHelper.getAppCacheDirectoryPath(this);
		String currentDate = ToolHelper.getCurrentDate();
		// Expects a "yyyy-MM-dd..." date. The year is the first four characters, and the month is
		// the two characters left after removing "year-".
		String year = currentDate.substring(0, 4);
		String month = currentDate.replace(year + "-", "").substring(0, 2);
		userHeadPicCache = cacheRootFolder + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		// Pictures, voice and videos live in sibling MicroMsg folders keyed by chat id. Head
		// pictures share one folder for all chats.
		imgCache = cacheRootFolder + "/MicroMsg/ImageCache/" + strUserId + "/" + year + "/" + month + "/";
		voiceCache = cacheRootFolder + "/MicroMsg/VoiceCache/" + strUserId + "/" + year + "/" + month + "/";
		videoCache = cacheRootFolder + "/MicroMsg/VideoCache/" + strUserId + "/" + year + "/" + month + "/";
		ToolHelper.initCacheFolder(this, strUserId);
	}
	
	/**
	 * Runs on a pool thread. It converts the whole stored history into entities and then hands off
	 * to initialDataHandler, because the adapter and views may only be touched on the main thread.
	 */
	private void initData() {
		//初始化聊天数据
		if (CurrentChatToUser.getUserId().equals(""))
			return;
		
		// An empty chat id means no conversation is selected, and the method returns before
		// posting either handler message.
		DBManager dbHelper = DBManager.getInstance(this);
		ArrayList<ChatHistoryInfo> chatHistoryList = dbHelper.queryAllChatListOnSpecifyUser(CurrentChatToUser.getUserId());
		//将未读列表及文件对应实体初始化
		unReadList = new ArrayList<ChatMsgEntity>();
		// Sorts ascending with SortByDate so index 0 is the oldest record. Its time becomes the
		// bound for loading older history.
		if (chatHistoryList.size() > 0) {
			//排序，老的在前
			Collections.sort(chatHistoryList, new SortByDate());
			currentEarliestDate = chatHistoryList.get(0).sendDate + " " + chatHistoryList.get(0).sendTime;
			for(ChatHistoryInfo chatHistoryInfo : chatHistoryList){
				// Records must be converted in time order. getChatMsgEntity decides whether to
				// show each timestamp by comparing it with the last shown one.
				mDataArrays.add(getChatMsgEntity(chatHistoryInfo));
			}
		}
		//异步加载列表
		Message mMessage = initialDataHandler.obtainMessage();
		// Message 1 goes first, so the adapter exists before message 2 replays unread entities
		// into it.
		mMessage.what = 1;
		mMessage.sendToTarget();
		//异步处理未读消息
		if(unReadList.size() > 0){
			Message mMessage2 = initialDataHandler.obtainMessage();
			mMessage2.what = 2;
			mMessage2.sendToTarget();
		}
	}
	
	/**
	 * Turns one stored record into a list entity. It decides whether the timestamp is shown,
	 * restores download and upload states from local files, and fills the type-specific fields.
	 * Received unread media records are queued in unReadList.
	 */
	private ChatMsgEntity getChatMsgEntity(ChatHistoryInfo chatHistoryInfo){
		//显示时间参数
		boolean isShowTimePhase;
		// The stored date and time give "yyyy-MM-dd HH:mm:ss". Characters 0–12 hold the date and
		// hour, and characters 14–15 hold the minutes.
		String currentTime = chatHistoryInfo.sendDate + " " + chatHistoryInfo.sendTime;
		// The first converted record always shows its time and starts the first time group.
		if (displayTimePhase == null){
			displayTimePhase = currentTime;
			isShowTimePhase = true;
		} else {
			// A time shows when the hour differs from the last shown time, or when the minutes
			// differ by more than chat_display_time_phaset. With a value of 5, say, 10:05 then
			// 10:12 gives 7, which shows and becomes the new group start; 10:05 then 10:09 gives
			// 4, which hides.
			String currentHour = currentTime.substring(0, 13);//当前时间的天和小时
			String currentMinute = currentTime.substring(14, 16);//当前时间的分钟
			String phaseHour = displayTimePhase.substring(0, 13);//前一个时间段的天和小时
			String phasekMinute = displayTimePhase.substring(14, 16);//前一个时间段的分钟
			if (!currentHour.equals(phaseHour)){
				displayTimePhase = currentTime;
				isShowTimePhase = true;
			}
			else {
				if (currentMinute.equals(phasekMinute))
					isShowTimePhase = false;
				else{
					if (currentMinute.startsWith("0"))
						currentMinute = currentMinute.substring(1);
					if (phasekMinute.startsWith("0"))
						phasekMinute = phasekMinute.substring(1);
					// The difference is within the same hour, so a later minute always gives a
					// positive distance from the group start.
					int timeDistance = Integer.parseInt(currentMinute) - Integer.parseInt(phasekMinute);
					if (timeDistance > Integer.parseInt(getString(R.string.chat_display_time_phaset))){
						displayTimePhase = currentTime;
						isShowTimePhase = true;
					}else
						isShowTimePhase = false;
				}
			}
		}
		
		ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
		chatMsgEntity.setMsgId(chatHistoryInfo.msgId);
		String currentDate2 = "";
		try {
			// Reformats into the display format of ToolHelper.dateTimeFormater. A parse failure
			// leaves both date fields empty.
			Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(currentTime);
			currentDate2 = ToolHelper.dateTimeFormater.get().format(currentDate);
		} catch (ParseException e){
		}
		// An empty date tells the adapter to hide the timestamp row. sendDate keeps the full time
		// for later comparisons.
		if (isShowTimePhase)
			chatMsgEntity.setDate(currentDate2);
		else
			chatMsgEntity.setDate("");
		chatMsgEntity.setSendDate(currentDate2);
		chatMsgEntity.setName(chatHistoryInfo.userName);
		chatMsgEntity.setUserId(String.valueOf(chatHistoryInfo.userId));
		chatMsgEntity.setSendToUserId(String.valueOf(chatHistoryInfo.sendToUserId));
		// msgType "true" marks a received message, since sent messages are stored as false. Only
		// read records get their download state restored here; unread ones are handled by the
		// receive methods.
		if (Boolean.parseBoolean(chatHistoryInfo.msgType)){
			if (chatHistoryInfo.readStatus == 1) {
				switch (chatHistoryInfo.msgContentType) {
					case 0:
						chatMsgEntity.setResourceDownloadState(1);
						break;
					case 1:
						// A null timeDuration means a normal picture: downloaded if the local file
						// exists, otherwise shown as failed. Notified is set so it is not vibrated
						// for or added again.
						if(chatHistoryInfo.timeDuration == null){
							if (new File(chatHistoryInfo.localImgFile).exists())
								chatMsgEntity.setResourceDownloadState(1);
							else{
								chatMsgEntity.setIsNotifiedItem(true);
								chatMsgEntity.setResourceDownloadState(2);
							}
						}else{
							// Emotions carry a timeDuration. One that points into the bundled
							// "emotion/" assets counts as downloaded without a file check.
							if(chatHistoryInfo.localImgFile.contains("emotion/"))
								chatMsgEntity.setResourceDownloadState(1);
							else{
								if (new File(chatHistoryInfo.localImgFile).exists())
									chatMsgEntity.setResourceDownloadState(1);
								else{
									chatMsgEntity.setIsNotifiedItem(true);
									chatMsgEntity.setResourceDownloadState(2);
								}
							}
						}
						break;
					// A voice record whose local file exists counts as downloaded and already
					// played. A missing file is shown as a failed download.
					case 2:
						//语音消息本地文件不存在时，标记为下载失败
						if (new File(chatHistoryInfo.localAudioFile).exists()){
							chatMsgEntity.setResourceDownloadState(1);
							chatMsgEntity.setIsVoicePlayed(true);
						}else{
							chatMsgEntity.setIsNotifiedItem(true);
							chatMsgEntity.setResourceDownloadState(2);
						}
						break;
					case 3:
						chatMsgEntity.setResourceDownloadState(1);
						break;
				}
			}
			// Sent messages are always shown as uploaded. Only successful uploads are saved to the
			// database, in saveSendChatHistory.
			chatMsgEntity.setMsgType(true);
		}else{
			chatMsgEntity.setMsgType(false);
			chatMsgEntity.setResourceUploadState(1);
		}
		// The local head path is headCacheUrl + userId + user_head_extension.
		// checkHeadPicAndDownload and the head-download handler build the same name.
		chatMsgEntity.setHeadCacheUrl(userHeadPicCache);
		chatMsgEntity.setHeadUrl(chatHistoryInfo.headUrl);
		chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId() 
				+ getResources().getString(R.string.user_head_extension));
		chatMsgEntity.setChatMode(chatHistoryInfo.chatMode);
		chatMsgEntity.setMsgContentType(chatHistoryInfo.msgContentType);
		// Type codes used across the class: 0 text, 1 picture or emotion, 2 voice, 3 video.
		switch (chatHistoryInfo.msgContentType) {
			case 0:
				chatMsgEntity.setText(chatHistoryInfo.msgContent);
				break;
			case 1:
				chatMsgEntity.setImgUrl(chatHistoryInfo.imgUrl);
				chatMsgEntity.setImgCacheUrl(imgCache);
				chatMsgEntity.setImgExtension(chatHistoryInfo.imgUrl.substring(chatHistoryInfo.imgUrl.lastIndexOf('.')));
				chatMsgEntity.setLocalImgFile(chatHistoryInfo.localImgFile);
				// Emotions are tagged with the time "Emotions", and the upload and receive paths
				// look for that tag.
				if(chatHistoryInfo.timeDuration != null && chatHistoryInfo.localImgFile.contains("emotion/"))
					chatMsgEntity.setTime("Emotions");
				else if(!chatHistoryInfo.localImgFile.contains("emotion/") && Boolean.parseBoolean(chatHistoryInfo.msgType))
					chatMsgEntity.setLocalImgFile(chatHistoryInfo.localImgFile);
				// Only non-emotion, non-gif pictures join the viewer list. Each one gets the next
				// imageIndex.
				if(chatMsgEntity.getTime() == null && !chatMsgEntity.getImgExtension().equals(".gif")){
					chatMsgEntity.imageIndex = imageIndex++;
					lstImgUrls.add(ImageUtil.getImageUrlToUri(chatHistoryInfo.localImgFile).toString());
				}
				break;
			case 2:
				chatMsgEntity.setTime(chatHistoryInfo.timeDuration);
				chatMsgEntity.setAudioUrl(chatHistoryInfo.audioUrl);
				chatMsgEntity.setAudioCacheUrl(voiceCache);
				chatMsgEntity.setLocalAudioFile(chatHistoryInfo.localAudioFile);
				break;
			case 3:
				chatMsgEntity.setTime(chatHistoryInfo.timeDuration);
				chatMsgEntity.setVideoUrl(chatHistoryInfo.videoUrl);
				chatMsgEntity.setVideoCacheUrl(videoCache);
				chatMsgEntity.setLocalVideoFile(chatHistoryInfo.localVideoFile);
				// The thumbnail URL is built from the video URL: drop the extension, change
				// "VideoCache" to "ImgCache", add ".jpg". For example, ".../VideoCache/7/a.mp4"
				// becomes ".../ImgCache/7/a.jpg".
				String strImgPath = chatHistoryInfo.videoUrl.substring(0, chatHistoryInfo.videoUrl.lastIndexOf('.')).replace("VideoCache", "ImgCache") + ".jpg";
				chatMsgEntity.setImgUrl(strImgPath);
				chatMsgEntity.setImgCacheUrl(imgCache);
				// When no local thumbnail is stored, it defaults to "receive_<msgId>.jpg" in this
				// chat's image cache, the same name receiveVideo builds.
				if(chatHistoryInfo.localImgFile == null)
					chatMsgEntity.setLocalImgFile(imgCache + "receive_" + chatHistoryInfo.msgId + 
						chatMsgEntity.getImgUrl().substring(chatMsgEntity.getImgUrl().lastIndexOf('.')));
				else
					chatMsgEntity.setLocalImgFile(chatHistoryInfo.localImgFile);
				break;
		}
		// Unread text is marked read at once. Unread media is queued so the receive methods can
		// download it.
		if (chatHistoryInfo.readStatus == 0){
			if (chatHistoryInfo.msgContentType != 0){
				chatMsgEntity.setIsNotifiedItem(true);
				unReadList.add(chatMsgEntity);
			}
			else
				DBManager.getInstance(this).updateChatHistoryReadStatusById(chatHistoryInfo.msgId);
		}
		
		return chatMsgEntity;
	}
	
	//注册广播监听（只监听在此UserId内有发送者发出的）
	private void registerBroadcastReceiver() {
		// The action string ends with the current chat id, so this receiver only gets broadcasts
		// for this conversation.
		mReceiver = new ReceiveChatMessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + CurrentChatToUser.getUserId());
		registerReceiver(mReceiver, intentFilter);
	}

	//-----------------------主界面-----------------------
	//刷新主界面的未读消息数
	public void setAppMainMessageReadNum(){
		// Tells the main frame to refresh its unread counters, and updates the home-page badge
		// through OfflineMsgHelper.
		Intent intent = new Intent(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
		sendBroadcast(intent);
		OfflineMsgHelper.updateHomePageNum(ChatMainActivity.this, 7, 3);
	}

	//--------------------------Events-------------------------
	public void onClick(View v) {
		// Handles the fixed buttons: details, send, the two more-functions buttons, and back.
		switch (v.getId()) {
			case R.id.btnUserDetails:
				ChatMsgEntity.ChatTakePictureParentActivity = ChatMainActivity.this;
				ChatMsgEntity.ifRelease = false;
				// Notify ids below the public id open the user details screen. Others open the
				// group details screen.
				if (CurrentChatToUser.getNotifyId() < Integer.parseInt(getString(R.string.app_public_message_id))){//一对一聊天
					Intent intent = new Intent(this, UserDetails.class);
					startActivity(intent);
				}else {//群聊
					Intent intent = new Intent(this, GroupDetails.class);
					startActivity(intent);
				}
				break;
			case R.id.btn_send:
				sendText(new ChatMsgEntity());
				break;
			case R.id.btnChooseMore:
			case R.id.btnChooseMoreForRecord:
				// Both more-functions buttons toggle the panel. Closing it brings back the
				// keyboard and cursor, and the pager returns to page 0.
				if (rlFunctions.getVisibility() == View.VISIBLE){
					rlFunctions.setVisibility(View.GONE);
	        		rlBottom.setLayoutParams(rlBottomSingleParams);
					mEditTextContent.requestFocus();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					mEditTextContent.setCursorVisible(true);
					moreFuncViewPager.setCurrentItem(0);
				}
				else {
					rlFunctions.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        	// Opening the panel hides the keyboard and moves the input bar above the
		        	// panel. If voice mode was active, it switches back to text mode.
		        	rlBottom.setLayoutParams(rlBottomMutilParams);
		        	mEditTextContent.setCursorVisible(false);
		        	//如果处于语音模式，还原为文字输入模式
		        	if (btn_vocie == true){
						mBtnRcd.setVisibility(View.GONE);
						mChooseMoreForRecord.setVisibility(View.GONE);
						mAutoPlay.setVisibility(View.GONE);
						mBottom.setVisibility(View.VISIBLE);
						btn_vocie = false;
						chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
		        	}
				}
				break;
			case R.id.btn_back:
				cleanAndExit();
				break;
		}
	}
	
	/**
	 * Sends the typed text as a new message. Empty or whitespace-only input shows a toast and
	 * sends nothing.
	 */
	public void sendText(ChatMsgEntity chatMsgEntity) {
		String contString = mEditTextContent.getText().toString().trim();
		if (contString.length() > 0) {
			
			// ToolHelper picks the chat mode from the target id. The same mode and notify-id rule
			// appear in every send method.
			int chatMode = ToolHelper.getChatModeBySendToUserId(ChatMainActivity.this, Integer.parseInt(CurrentChatToUser.getUserId()));
			int notifyId = Integer.parseInt(chatMode == 0 ? CurrentUser.getUserId() : CurrentChatToUser.getUserId());
					
			chatMsgEntity.setMsgId(UUID.randomUUID().toString());
			chatMsgEntity.setUserId(CurrentUser.getUserId());
			chatMsgEntity.setNotifyId(notifyId);
			chatMsgEntity.setSendToUserId(CurrentChatToUser.getUserId());
			String currentDate = ToolHelper.getCurrentDateTime();
			chatMsgEntity.setSendDate(currentDate);
			chatMsgEntity.setDate(currentDate);
			chatMsgEntity.setName(CurrentUser.getUserRealName());
			chatMsgEntity.setHeadCacheUrl(userHeadPicCache);
			chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId() 
					+ getResources().getString(R.string.user_head_extension));
			chatMsgEntity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
			chatMsgEntity.setChatMode(chatMode);
			chatMsgEntity.setMsgType(false);
			// When the app_use_signalr resource is true, every "#" in the text becomes "*" before
			// upload.
			if (Boolean.parseBoolean(getString(R.string.app_use_signalr)))
				chatMsgEntity.setText(contString.replace("#", "*"));
			else
				chatMsgEntity.setText(contString);
			chatMsgEntity.setMsgContentType(0);
			// The box is cleared before the upload starts, which also switches the input bar back
			// to its empty-text buttons.
			mEditTextContent.setText("");
			
			// Sent messages also check that the sender's own head picture is cached. The upload
			// runs on a pool thread.
			checkHeadPicAndDownload(chatMsgEntity);
			uploadResource(chatMsgEntity);
		} else {
			Toast.makeText(ChatMainActivity.this, "请输入要发送的内容", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a voice message from the file onTouchEvent or mPollTask just recorded. timeDuration
	 * is whole seconds.
	 */
	public void sendAudio(long timeDuration, ChatMsgEntity chatMsgEntity) {
		
		int chatMode = ToolHelper.getChatModeBySendToUserId(ChatMainActivity.this, Integer.parseInt(CurrentChatToUser.getUserId()));
		int notifyId = Integer.parseInt(chatMode == 0 ? CurrentUser.getUserId() : CurrentChatToUser.getUserId());
		
		// The message id is the recorded file's random part: "send_<uuid>" becomes "<uuid>", so it
		// matches the ".ogg" file name.
		chatMsgEntity.setMsgId(voiceFileName.replace("send_", "").replace(".ogg", ""));
		// The auto-play switch state travels with the message.
		chatMsgEntity.setAudioIsAutoPlay(mAutoPlay.isChecked());
		chatMsgEntity.setUserId(CurrentUser.getUserId());
		chatMsgEntity.setNotifyId(notifyId);
		chatMsgEntity.setSendToUserId(CurrentChatToUser.getUserId());
		String currentDate = ToolHelper.getCurrentDateTime();
		chatMsgEntity.setSendDate(currentDate);
		chatMsgEntity.setDate(currentDate);
		chatMsgEntity.setName(CurrentUser.getUserRealName());
		chatMsgEntity.setHeadCacheUrl(userHeadPicCache);
		chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId() 
						+ getResources().getString(R.string.user_head_extension));
		chatMsgEntity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
		chatMsgEntity.setMsgType(false);
		chatMsgEntity.setChatMode(chatMode);
		// Duration is stored as seconds followed by a double quote, for example 12 becomes 12".
		chatMsgEntity.setTime(timeDuration + "\"");
		chatMsgEntity.setAudioUrl(voiceName);
		chatMsgEntity.setMsgContentType(2);
		chatMsgEntity.setAudioCacheUrl(voiceCache);
		chatMsgEntity.setLocalAudioFile(voiceName);
		
		// Closes the recording popup now, because the upload row is what shows the message from
		// here on.
		rcChat_popup.setVisibility(View.GONE);
		
		checkHeadPicAndDownload(chatMsgEntity);
		uploadResource(chatMsgEntity);
	}
	
	/**
	 * Builds and uploads a picture or emotion message. Emotions get the time tag "Emotions" and
	 * stay out of the picture viewer. uploadHttpResource sends no file for them.
	 */
	public void sendImg(String strImgFile, String imgMsgId, ChatMsgEntity chatMsgEntity, boolean isEmotion){
		
		int chatMode = ToolHelper.getChatModeBySendToUserId(ChatMainActivity.this, Integer.parseInt(CurrentChatToUser.getUserId()));
		int notifyId = Integer.parseInt(chatMode == 0 ? CurrentUser.getUserId() : CurrentChatToUser.getUserId());
		
		chatMsgEntity.setMsgId(imgMsgId);
		chatMsgEntity.setUserId(CurrentUser.getUserId());
		chatMsgEntity.setNotifyId(notifyId);
		chatMsgEntity.setSendToUserId(CurrentChatToUser.getUserId());
		String currentDate = ToolHelper.getCurrentDateTime();
		chatMsgEntity.setSendDate(currentDate);
		chatMsgEntity.setDate(currentDate);
		chatMsgEntity.setName(CurrentUser.getUserRealName());
		chatMsgEntity.setHeadCacheUrl(userHeadPicCache);
		chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId() 
				+ getResources().getString(R.string.user_head_extension));
		chatMsgEntity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
		chatMsgEntity.setMsgType(false);
		chatMsgEntity.setChatMode(chatMode);
		chatMsgEntity.setImgUrl(strImgFile);
		chatMsgEntity.setMsgContentType(1);
		chatMsgEntity.setImgCacheUrl(imgCache);
		chatMsgEntity.setImgExtension(strImgFile.substring(strImgFile.lastIndexOf('.')));
		chatMsgEntity.setLocalImgFile(strImgFile);
		// Only real pictures take the next imageIndex, keeping it aligned with lstImgUrls.
		if(isEmotion)
			chatMsgEntity.setTime("Emotions");
		else{
			chatMsgEntity.imageIndex = imageIndex++;
			lstImgUrls.add(ImageUtil.getImageUrlToUri(strImgFile).toString());
		}
		
		checkHeadPicAndDownload(chatMsgEntity);
		uploadResource(chatMsgEntity);
	}

	/**
	 * Uses the saveImgFile field as the thumbnail path. The field is set when the small-video
	 * screen is launched.
	 */
	public void sendVideo(String strVideoFile, String videoMsgId, ChatMsgEntity chatMsgEntity) {
		sendVideo(strVideoFile, saveImgFile, videoMsgId, chatMsgEntity);
	}

	/**
	 * Writes a thumbnail, builds the video entity and starts two uploads. The video upload shows
	 * the row and progress. The thumbnail upload with ifUploadAll false posts no uploading or
	 * success message.
	 */
	public void sendVideo(String strVideoFile, String strImgFile, String videoMsgId, ChatMsgEntity chatMsgEntity) {
		// The file size from FileSizeUtil goes into the time field.
		String strUrlVideoFile = strVideoFile;
		//先将视频缩略图保存到相应文件夹中
		saveVideoBitmap(strVideoFile, strImgFile);
		
		int chatMode = ToolHelper.getChatModeBySendToUserId(ChatMainActivity.this, Integer.parseInt(CurrentChatToUser.getUserId()));
		int notifyId = Integer.parseInt(chatMode == 0 ? CurrentUser.getUserId() : CurrentChatToUser.getUserId());
						
		chatMsgEntity.setMsgId(videoMsgId);
		chatMsgEntity.setUserId(CurrentUser.getUserId());
		chatMsgEntity.setNotifyId(notifyId);
		chatMsgEntity.setSendToUserId(CurrentChatToUser.getUserId());
		String currentDate = ToolHelper.getCurrentDateTime();
		chatMsgEntity.setSendDate(currentDate);
		chatMsgEntity.setDate(currentDate);
		chatMsgEntity.setName(CurrentUser.getUserRealName());
		chatMsgEntity.setHeadCacheUrl(userHeadPicCache);
		chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId() 
				+ getResources().getString(R.string.user_head_extension));
		chatMsgEntity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
		chatMsgEntity.setMsgType(false);
		chatMsgEntity.setChatMode(chatMode);
		chatMsgEntity.setVideoUrl(strUrlVideoFile);
		chatMsgEntity.setImgUrl(strImgFile);
		chatMsgEntity.setMsgContentType(3);
		chatMsgEntity.setVideoCacheUrl(videoCache);
		File mFile = new File(strUrlVideoFile);
		chatMsgEntity.setTime(String.valueOf(FileSizeUtil.getFileSize(mFile)));
		chatMsgEntity.setLocalVideoFile(strVideoFile);
		chatMsgEntity.setLocalImgFile(strImgFile);
		chatMsgEntity.setImgExtension(strImgFile.substring(strImgFile.lastIndexOf('.')));
		
		// The two uploads run as separate pool tasks on the same entity.
		checkHeadPicAndDownload(chatMsgEntity);
		//上传视频文件
		uploadResource(chatMsgEntity);
		//只上传视频缩略图
		uploadResource(chatMsgEntity, false);
    }
	
	/**
	 * Replaces any existing file with a JPEG, quality 100, of the video's thumbnail from
	 * MyCamPara. IO errors are only printed.
	 */
	public void saveVideoBitmap(String videoPath, String imageFile) {
		File file = new File(imageFile);
		if(file.exists()){
			file.delete();
		}
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			Bitmap bitmap = MyCamPara.getVideoThumbnail(videoPath); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a received text right away. The notified flag ensures the vibration happens only once
	 * per entity, even when replayed from history.
	 */
	public void receiveText(ChatMsgEntity chatMsgEntity){
		mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		if (!chatMsgEntity.getIsNotifiedItem()){
			receiveMsgVibrate();
			chatMsgEntity.setIsNotifiedItem(true);
		}
		// Index 1 compares with the last message already in the list. Replayed history entities
		// may have their date cleared here even if it was shown earlier.
		setMsgEntitySendDate(chatMsgEntity, 1);
		mDataArrays.add(chatMsgEntity);
		mAdapter.notifyDataSetChanged();
		mActualListView.setSelection(mActualListView.getCount() - 1);// 滚动到最底部
		checkHeadPicAndDownload(chatMsgEntity);
	}

	/**
	 * Pictures are downloaded first, and the download handler adds the row when the file arrives
	 * or fails. Emotions point at bundled assets, so they are added at once.
	 */
	public void receiveImg(ChatMsgEntity chatMsgEntity) {
		chatMsgEntity.setImgCacheUrl(imgCache);
		setMsgEntitySendDate(chatMsgEntity, 1);
		// A null time means a real picture. Its local name is "receive_<msgId><ext>" in this
		// chat's image cache, and it is added to the viewer list immediately.
		if(chatMsgEntity.getTime() == null){
			chatMsgEntity.setLocalImgFile(imgCache + "receive_" + chatMsgEntity.getMsgId() 
					+ chatMsgEntity.getImgExtension());
			chatMsgEntity.imageIndex = imageIndex++;
			lstImgUrls.add(ImageUtil.getImageUrlToUri(chatMsgEntity.getLocalImgFile()).toString());
			//如果本地图片不存在，初始化下载
			if (!new File(chatMsgEntity.getLocalImgFile()).exists()) {
				// State 0 shows a downloading placeholder. The row is added by the download
				// handler's message 1 or 2, because notified is still false.
				chatMsgEntity.setResourceDownloadState(0);
				downloadResource(chatMsgEntity, false);
			//如果本地图片存在，直接标记为已下载
			} else {
				// If the file already exists, it is marked notified and downloaded without any
				// download.
				chatMsgEntity.setIsNotifiedItem(true);
				chatMsgEntity.setResourceDownloadState(1);
			}
		}else{
			// For emotions the asset path from the sender is used directly as the local file.
			chatMsgEntity.setLocalImgFile(chatMsgEntity.getImgUrl());
			chatMsgEntity.setResourceDownloadState(1);
			if (!chatMsgEntity.getIsNotifiedItem()){
				receiveMsgVibrate();
				chatMsgEntity.setIsNotifiedItem(true);
				mDataArrays.add(chatMsgEntity);
			}
			mAdapter.notifyDataSetChanged();
		}
		checkHeadPicAndDownload(chatMsgEntity);
	}
	
	/**
	 * Voice files use the name "receive_<msgId>" plus the remote file's extension, in this chat's
	 * voice cache.
	 */
	public void receiveAudio(ChatMsgEntity chatMsgEntity){
		chatMsgEntity.setAudioCacheUrl(voiceCache);
		chatMsgEntity.setLocalAudioFile(voiceCache + "receive_" + chatMsgEntity.getMsgId() 
						+ chatMsgEntity.getAudioUrl().substring(chatMsgEntity.getAudioUrl().lastIndexOf('.')));
		setMsgEntitySendDate(chatMsgEntity, 1);
		
		//本地语音文件是否存在
		if (!new File(chatMsgEntity.getLocalAudioFile()).exists()) {
			// A missing file starts a download, and the download handler adds the row when it
			// ends.
			chatMsgEntity.setResourceDownloadState(0);
			downloadResource(chatMsgEntity, false);
		} else {
			chatMsgEntity.setIsNotifiedItem(true);
			chatMsgEntity.setResourceDownloadState(1);
			// If the file already exists, the entity is added to the list only when its auto-play
			// flag is set.
			if(chatMsgEntity.getAudioIsAutoPlay()){
				mDataArrays.add(chatMsgEntity);
				mAdapter.notifyDataSetChanged();
			}
		}
		checkHeadPicAndDownload(chatMsgEntity);
	}
	
	/**
	 * Only the thumbnail is downloaded here. The video file itself is given a local path in the
	 * video cache.
	 */
	public void receiveVideo(ChatMsgEntity chatMsgEntity){
		chatMsgEntity.setVideoCacheUrl(videoCache);
		chatMsgEntity.setLocalVideoFile(videoCache + "receive_" + chatMsgEntity.getMsgId() 
				+ chatMsgEntity.getVideoUrl().substring(chatMsgEntity.getVideoUrl().lastIndexOf('.')));
		
		// If the sender gave no thumbnail URL, one is built from the video URL with the same
		// VideoCache-to-ImgCache rule as in getChatMsgEntity.
		if(chatMsgEntity.getImgUrl() == null){
			String strImgUrl = chatMsgEntity.getVideoUrl().substring(0, chatMsgEntity.getVideoUrl().lastIndexOf('.')).replace("VideoCache", "ImgCache") + ".jpg";
			chatMsgEntity.setImgUrl(strImgUrl);
		}
		chatMsgEntity.setImgCacheUrl(imgCache);
		if(chatMsgEntity.getLocalImgFile() == null)
			chatMsgEntity.setLocalImgFile(imgCache + "receive_" + chatMsgEntity.getMsgId() + 
				chatMsgEntity.getImgUrl().substring(chatMsgEntity.getImgUrl().lastIndexOf('.')));
		setMsgEntitySendDate(chatMsgEntity, 1);
				
		// Both branches call downloadResource. With state 1 it skips the network and posts message
		// 6, which only refreshes the list.
		if (!new File(chatMsgEntity.getLocalImgFile()).exists()) {
			chatMsgEntity.setResourceDownloadState(0);
			downloadResource(chatMsgEntity, false);
		} else {
			chatMsgEntity.setIsNotifiedItem(true);
			chatMsgEntity.setResourceDownloadState(1);
			downloadResource(chatMsgEntity, false);
		}
		checkHeadPicAndDownload(chatMsgEntity);
	}
	
	/**
	 * Clears the entity's date, which hides the timestamp, when it is close enough to an earlier
	 * message. index selects which one: 1 means the last row, 2 means the row before last. An
	 * empty list, or fewer rows than index, leaves the date as it is.
	 */
	private void setMsgEntitySendDate(ChatMsgEntity chatMsgEntity, int index){
		if (mDataArrays.size() < index)
			return;
		String currentTime = chatMsgEntity.getSendDate();
		// The upload path passes index 2, because the sent entity is already the last row when the
		// server time comes back.
		String previousTime = mDataArrays.get(mDataArrays.size() - index).getSendDate();
		// These send-date strings have the hour at characters 12–13 and the minutes at 15–16.
		// Characters 0–13 cover the date and hour.
		String currentHour = currentTime.substring(0, 14);//当前时间的天和小时
		String currentMinute = currentTime.substring(15, 17);//当前时间的分钟
		String phaseHour = previousTime.substring(0, 14);//前一个时间的天和小时
		String prevsMinute = previousTime.substring(15, 17);//前一个时间的分钟
		// A different hour keeps the date, so the time shows. The same minute, or a distance
		// within chat_display_time_phaset, hides it.
		if (!currentHour.equals(phaseHour))
			return;
		
		if (currentMinute.equals(prevsMinute))
			chatMsgEntity.setDate("");
		else{
			if (currentMinute.startsWith("0"))
				currentMinute = currentMinute.substring(1);
			if (prevsMinute.startsWith("0"))
				prevsMinute = prevsMinute.substring(1);
			int timeDistance = Integer.parseInt(currentMinute) - Integer.parseInt(prevsMinute);
			if (timeDistance <= Integer.parseInt(getString(R.string.chat_display_time_phaset)))
				chatMsgEntity.setDate("");
		}
	}

	//刷新接收到自己发送的消息
	public void refreshOnReveiveMySelfMsg(ChatMsgEntity chatMsgEntity){
		// Appends a message this user sent from another place, then scrolls to the bottom.
		mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mDataArrays.add(chatMsgEntity);
		mAdapter.notifyDataSetChanged();
		mActualListView.setSelection(mActualListView.getCount() - 1);// 滚动到最底部
	}

	//-----------------------接收图片、音频、头像-----------------------
	/**
	 * 检查并下载用户头像：本地不存在且有头像地址时下载
	 */
	private void checkHeadPicAndDownload(ChatMsgEntity chatMsgEntity) {
		// Downloads only when no cached file exists and the head URL is non-empty. State 0 lets
		// the adapter show a placeholder until the handler reports.
		File headPicFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId() + getResources().getString(R.string.user_head_extension));
		if (!headPicFile.exists() && !chatMsgEntity.getHeadUrl().equals("")) {// 如果没有，则下载
			chatMsgEntity.setHeadDownloadState(0);
			downloadResource(chatMsgEntity, true);
		}
	}
	
	/**
	 * Makes a Handler bound to one entity, so the pool-thread download can report back on the main
	 * thread. Codes: 0 and 3 mean in progress, 1 and 2 mean content done or failed, 5 and 4 mean
	 * head done or failed, 6 means already downloaded.
	 */
	private Handler getResourceDownloadHandler(final ChatMsgEntity chatMsgEntity){
		return new Handler(){
		
			public void handleMessage(android.os.Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					
					File waitHeadFile = null;
					switch (msg.what) {
						case 0://下载中
							Log.v(TAG, "资源下载中...");
							break;
						case 1:// 下载完成
							Log.v(TAG, "资源下载完成");
							chatMsgEntity.setResourceDownloadState(1);
							// Download success and failure both add the row the first time, with
							// one vibration. This is where the receive methods' delayed rows enter
							// the list.
							if (!chatMsgEntity.getIsNotifiedItem()){
								receiveMsgVibrate();
								chatMsgEntity.setIsNotifiedItem(true);
								mDataArrays.add(chatMsgEntity);
							}
							mAdapter.notifyDataSetChanged();
							break;
						case 2:// 下载失败
							Log.v(TAG, "资源下载失败");
							chatMsgEntity.setResourceDownloadState(2);
							if (!chatMsgEntity.getIsNotifiedItem()){
								receiveMsgVibrate();
								chatMsgEntity.setIsNotifiedItem(true);
								mDataArrays.add(chatMsgEntity);
							}
							mAdapter.notifyDataSetChanged();
							break;
						case 3:// 正在下载头像
							Log.v(TAG, "正在下载头像");
							chatMsgEntity.setHeadDownloadState(0);
							break;
						case 4:// 头像下载失败
							Log.v(TAG, "头像下载失败");
							// On a failed head download, an existing "<userId>_waitToDelete"
							// backup is renamed back to the real head name. Otherwise the head is
							// marked failed.
							waitHeadFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId() 
								+ "_waitToDelete" + getResources().getString(R.string.user_head_extension));
							if (waitHeadFile.exists()){
								waitHeadFile.renameTo(new File(chatMsgEntity.getHeadCacheUrl(), 
										chatMsgEntity.getUserId() + getResources().getString(R.string.user_head_extension)));
								chatMsgEntity.setHeadDownloadState(1);
							}else {
								chatMsgEntity.setHeadDownloadState(2);
								mAdapter.notifyDataSetChanged();
							}
							break;
						case 5:// 头像下载成功
							Log.v(TAG, "头像下载成功");
							waitHeadFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId() 
									+ "_waitToDelete" + getResources().getString(R.string.user_head_extension));
							// On success, the backup copy is no longer needed and is deleted.
							if (waitHeadFile.exists()) {
								Log.v(TAG, "删除了原来头像");
								waitHeadFile.delete();
							}
							chatMsgEntity.setHeadDownloadState(1);
							mAdapter.notifyDataSetChanged();
							break;
						// State 1 needs no download, so the message only refreshes the list.
						case 6:// 下载状态为1时直接显示
							mAdapter.notifyDataSetChanged();
							break;
					}
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Creates the shared upload Handler once. Every code takes its entity from msg.obj, so one
	 * handler serves several uploads.
	 */
	private Handler getResourceUploadHandler(){
		if(uploadHandler != null){
			return uploadHandler;
		}else{
			uploadHandler = new Handler(){
			
				public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted()) {
						// 0 means started (add the row), 1 means done, 2 means failed, 3 means
						// progress or a slow connection.
						final ChatMsgEntity uploadEntity = (ChatMsgEntity) msg.obj;
						switch (msg.what) {
							case 0://上传中
								// The row is added only once per entity, even though message 0 can
								// be posted twice, once by uploadResource and once by
								// uploadHttpResource. Its date is cleared until the server time
								// arrives.
								if (!uploadEntity.getIsNotifiedItem()) {
									mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
									uploadEntity.setIsNotifiedItem(true);
									uploadEntity.setResourceUploadState(0);
									uploadEntity.setDate("");
									mDataArrays.add(uploadEntity);
									mAdapter.notifyDataSetChanged();
									mActualListView.setSelection(mActualListView.getCount() - 1);
								}
								break;
							case 1:// 上传完成
								Log.v(TAG, "上传完成");
								// 打开一个MediaPlayer
								final MediaPlayer sendPlay = MediaPlayer.create(ChatMainActivity.this, R.raw.after_upload_voice);
								// Plays the "sent" sound and releases the player when it finishes.
								sendPlay.start();
								sendPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											public void onCompletion(MediaPlayer mp) {
												sendPlay.release();
											}
								});
								// The message is saved only after the server accepts it, then
								// broadcast both to the conversation receivers and to the main
								// frame.
								saveSendChatHistory(uploadEntity);//保存发送消息到本地DB
								uploadEntity.setResourceUploadState(1);
								mAdapter.notifyDataSetChanged();
								Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_ACTION);//广播发送消息事件到相关人
								Bundle bundle_message = new Bundle();
								bundle_message.putSerializable("sendMessageEntity", uploadEntity);
								intent.putExtras(bundle_message);
								sendBroadcast(intent);
								Intent intent2 = new Intent(ChatMsgEntity.SEND_MESSAGE_ONMAINFRAME_ACTION);//广播发送消息事件到主界面
								intent2.putExtras(bundle_message);
								sendBroadcast(intent2);
								
								//多选图片发送后再继续
								if(mutliChoosePicCount > 0){
									// Moves the multi-pick chain forward. With 3 queued, the first
									// success leaves 2 and uploads index 1, the second leaves 1
									// and uploads index 2, and the third leaves 0 and clears the
									// queue.
									mutliChoosePicCount--;
									if(mutliChoosePicCount > 0){
										sendedMutliChoosePicIndex++;
										sendMutliChoosePic();
									}else{
										lstMutliChoosePic.clear();
										sendedMutliChoosePicIndex = 0;
									}
								}
								
								// Text sent with the SMS box checked is also sent as SMS. The box
								// is unchecked first, so the next message does not repeat it.
								if (uploadEntity.getMsgContentType() == 0 && chkSms.isChecked()) {
									chkSms.setChecked(false);
									MainActivity.cachedThreadPool.execute(new Runnable() {
			                            public void run() {
			                            	// Database queries and SmsManager run on a pool
			                            	// thread. The entity is passed through the ThreadLocal
			                            	// and removed afterwards.
			                            	smsEntity.set(uploadEntity);
			                            	sendSmsToUser();
			                            	smsEntity.remove();
			                            }
			                        });
								}
								Log.v(TAG, "发送了广播");
								break;
							case 2:// 上传失败
								Log.v(TAG, "上传失败");
								mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
								uploadEntity.setResourceUploadState(2);
								mAdapter.notifyDataSetChanged();
								mActualListView.setSelection(mActualListView.getCount() - 1);
								break;
							// Progress updates carry the "uploadedSize" percent string, with "0%"
							// as the default. They also come from the 3-second slow-connection
							// check, which sends no bundle.
							case 3:
								uploadEntity.setResourceUploadState(0);
								Bundle bundle = msg.getData();
								String uploadedImgPercent = bundle.getString("uploadedSize");
								if (uploadedImgPercent == null)
									uploadedImgPercent = "0%";
								uploadEntity.setUploadedImgPercent(uploadedImgPercent);
								mAdapter.notifyDataSetChanged();
								break;
						}
					}

					super.handleMessage(msg);
				}
			};
		}
		return uploadHandler;
	}
	
	/**
	 * Collects recipient phone numbers by target id range and sends the text as SMS. Numbers must
	 * be exactly 11 characters. An empty recipient list sends nothing.
	 */
	private void sendSmsToUser() {
		int sendToUserId = Integer.parseInt(smsEntity.get().getSendToUserId());
		int appPublicMsgId = Integer.parseInt(getString(R.string.app_public_message_id));
		// A personal target adds just that colleague's number. A missing colleague or an invalid
		// number stops the method.
		ArrayList<String> lstSendToUserPhone = new ArrayList<String>();
		//个人聊天
		if (sendToUserId < appPublicMsgId) {
			DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
			ColleagueInfo colleague = dbHelper.queryColleagueByUserId(sendToUserId);
			if (colleague == null) {
				return;
			}
			if (colleague.cellPhone.equals("") || colleague.cellPhone.length() != 11)
				return;
			
			lstSendToUserPhone.add(colleague.cellPhone);
		//全体聊天
		} else if (sendToUserId == appPublicMsgId) {
			// The all-staff target adds every colleague except the sender.
			DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
			ArrayList<ColleagueInfo> colleagues = dbHelper.queryAllColleague();
			for (ColleagueInfo colleague : colleagues) {
				if (String.valueOf(colleague.userId).equals(CurrentUser.getUserId()))
					continue;
				
				if (!colleague.cellPhone.equals("") && colleague.cellPhone.length() == 11)
					lstSendToUserPhone.add(colleague.cellPhone);
			}
		//部门聊天
		} else if (sendToUserId < Integer.parseInt(getString(R.string.app_team_message_start_id))) {
			// A department target resolves its group id by notify id and adds the members. A
			// custom group does the same through its own table.
			DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
			DepartmentInfo department = dbHelper.queryDepartmentByNotifyId(sendToUserId);
			if (department == null) {
				return;
			}
			ArrayList<ColleagueInfo> colleagueInfos = dbHelper.queryColleagueByGroupId(department.groupId);
			for (ColleagueInfo colleagueInfo : colleagueInfos){
				if (!colleagueInfo.cellPhone.equals("") && colleagueInfo.cellPhone.length() == 11)
					lstSendToUserPhone.add(colleagueInfo.cellPhone);
			}
		//自定义组聊天
		} else {
			DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
			CustomGroupInfo customGroupInfo = dbHelper.queryCustomGroupByNotifyId(sendToUserId);
			if (customGroupInfo == null) {
				return;
			}
			ArrayList<ColleagueInfo> colleagueInfos = dbHelper.queryColleagueByCustomGroupId(customGroupInfo.groupId);
			for (ColleagueInfo colleagueInfo : colleagueInfos){
				if (!colleagueInfo.cellPhone.equals("") && colleagueInfo.cellPhone.length() == 11)
					lstSendToUserPhone.add(colleagueInfo.cellPhone);
			}
		}
		
		if (lstSendToUserPhone.size() == 0)
			return;
		
		// A text over 70 characters is split by divideMessage, and every part is sent to every
		// recipient. Shorter text goes as one message per recipient.
		SmsManager sms = SmsManager.getDefault();
		String strSmsText = "系统转发：" + smsEntity.get().getText();
		if (strSmsText.length() > 70) {
			List<String> divideContents = sms.divideMessage(strSmsText);
			for (String text : lstSendToUserPhone) {
				for (String content : divideContents) {
					sms.sendTextMessage(text, null, content, null, null);
				}
			}
		} else {
			for (String text : lstSendToUserPhone) {
				sms.sendTextMessage(text, null, strSmsText, null, null);
			}
		}
	}

	//保存发送消息到本地DB
	private void saveSendChatHistory(ChatMsgEntity chatMsgEntity){
		// Saves a successfully sent message, so it is read back later by getChatMsgEntity.
		ChatHistoryInfo chatHistory = new ChatHistoryInfo();
		chatHistory.msgId = chatMsgEntity.getMsgId();
		chatHistory.userId = Integer.parseInt(chatMsgEntity.getUserId());
		chatHistory.userName = chatMsgEntity.getName();
		chatHistory.sendToUserId = Integer.parseInt(chatMsgEntity.getSendToUserId());
		chatHistory.sendToUserName = CurrentChatToUser.getUserRealName();
		chatHistory.headUrl = chatMsgEntity.getHeadUrl();
		// Type-specific columns. An emotion is stored with timeDuration "Emotions", which
		// getChatMsgEntity reads to recognise it.
		switch (chatMsgEntity.getMsgContentType()) {
			case 0:
				chatHistory.msgContent = chatMsgEntity.getText();
				break;
			case 1:
				chatHistory.localImgFile = chatMsgEntity.getLocalImgFile();
				chatHistory.imgUrl = chatMsgEntity.getImgUrl();
				if(chatMsgEntity.getTime() != null)
					chatHistory.timeDuration = "Emotions";
				break;
			case 2:
				chatHistory.localAudioFile = chatMsgEntity.getLocalAudioFile();
				chatHistory.audioUrl = chatMsgEntity.getAudioUrl();
				chatHistory.timeDuration = chatMsgEntity.getTime();
				break;
			case 3:
				chatHistory.localVideoFile = chatMsgEntity.getLocalVideoFile();
				chatHistory.videoUrl = chatMsgEntity.getVideoUrl();
				chatHistory.localImgFile = chatMsgEntity.getLocalImgFile();
				chatHistory.timeDuration = chatMsgEntity.getTime();
				break;
		}
		
		// The send-date string is split by fixed offsets: characters 0–3, 5–6 and 8–9 are joined
		// with "-" into the date, and everything from index 12 becomes the time.
		chatHistory.sendDate = chatMsgEntity.getSendDate().substring(0, 4) + "-" + 
				chatMsgEntity.getSendDate().substring(5, 7) + "-" + 
				chatMsgEntity.getSendDate().substring(8, 10);
		chatHistory.sendTime = chatMsgEntity.getSendDate().substring(12);
		
		chatHistory.chatMode = chatMsgEntity.getChatMode();
		chatHistory.msgType = String.valueOf(chatMsgEntity.getMsgType());
		chatHistory.msgContentType = chatMsgEntity.getMsgContentType();
		// Own messages are stored as read, and msgType "false" marks them as sent.
		chatHistory.readStatus = 1;
		
		DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
		dbHelper.addChatHistory(chatHistory);
	}
	
	/**
	 * Runs the download on a pool thread and reports through a handler bound to this entity. Head
	 * downloads use the head URL. Content downloads use the audio or image URL by type; text has
	 * no case and does nothing.
	 */
	public void downloadResource(final ChatMsgEntity chatMsgEntity, final boolean isDownloadHead) {
		final Handler mHandler = getResourceDownloadHandler(chatMsgEntity);
		MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
				if (isDownloadHead)
					downloadHttpResource(chatMsgEntity.getHeadUrl(), chatMsgEntity.getLocaHeadFile(), mHandler, isDownloadHead);
				else {
					switch (chatMsgEntity.getMsgContentType()) {
						case 2:
							downloadHttpResource(chatMsgEntity.getAudioUrl(), chatMsgEntity.getLocalAudioFile(), mHandler, isDownloadHead);
							break;
						case 3:
							// A video whose thumbnail is already downloaded skips the network and
							// only posts message 6.
							if(chatMsgEntity.getResourceDownloadState() == 1)
								mHandler.sendEmptyMessage(6);
							else
								downloadHttpResource(chatMsgEntity.getImgUrl(), chatMsgEntity.getLocalImgFile(), mHandler, isDownloadHead);
							break;
						case 1:
							downloadHttpResource(chatMsgEntity.getImgUrl(), chatMsgEntity.getLocalImgFile(), mHandler, isDownloadHead);
							break;
					}
				}
            }
        });
	}

	/**
	 * Downloads strUrl into localFile. Progress messages go out per 1024-byte block, and the
	 * result is posted at the end. Returns true on success, including when the file already
	 * existed and nothing was fetched.
	 */
	private boolean downloadHttpResource(String strUrl, String localFile, Handler mHandler, boolean isDownloadHead) {
		boolean result = false;
		File file = null;
		URL url;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
            // Content downloads use codes 0, 1 and 2. Head downloads use 3, 5 and 4, so one
            // handler can tell them apart.
            if (!isDownloadHead) {
                mHandler.sendEmptyMessage(0);
            } else {
                mHandler.sendEmptyMessage(3);
            }
			file = new File(localFile);
			// An existing local file is kept as it is and reported as a success.
			if(!file.exists()){
                url = new URL(strUrl);
                inputStream = url.openStream();
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    if (!isDownloadHead) {
                        mHandler.sendEmptyMessage(0);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }
                }
                inputStream.close();
                fileOutputStream.close();
			}
			result = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DownloadHelper.safeClose(inputStream);
			DownloadHelper.safeClose(fileOutputStream);
		}
		// On any failure a partial file is deleted, so the next attempt starts the download again.
		if (!result) {
			if (file != null && file.exists())
				file.delete();
			if (!isDownloadHead) {
				mHandler.sendEmptyMessage(2);
			} else {
				mHandler.sendEmptyMessage(4);
			}
        }
		else {
			if (!isDownloadHead) {
				mHandler.sendEmptyMessage(1);
			} else {
				mHandler.sendEmptyMessage(5);
			}
        }
		return result;
	}
	
	/**
	 * Full upload: the row and progress are shown, and success is reported.
	 */
	public void uploadResource(ChatMsgEntity chatMsgEntity){
		uploadResource(chatMsgEntity, true);
	}
	
	/**
	 * Checks the messaging service and the network before uploading. Each failed check shows the
	 * row (only when ifUploadAll), then marks it failed after one second with a toast.
	 */
	public void uploadResource(final ChatMsgEntity sendEntity, final boolean ifUploadAll) {
		// Stores the entity being sent in a field. A later upload overwrites it.
		uploadEntity = sendEntity;
		final Handler mHandler = getResourceUploadHandler();
		MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
            	// ConfigHelper.getSignalRStatus false means the messaging service is down, so the
            	// message is failed without any HTTP request.
            	if (!ConfigHelper.getSignalRStatus(ChatMainActivity.this)) {
            		if (ifUploadAll)
            			mHandler.obtainMessage(0, sendEntity).sendToTarget();
            		// The delayed runnable runs on the handler's main-thread looper, which lets it
            		// show a Toast. It also runs after the "uploading" message, so the row exists
            		// before it is failed.
            		mHandler.postDelayed(new Runnable(){
            			public void run(){
                    		mHandler.obtainMessage(2, sendEntity).sendToTarget();
                    		Toast.makeText(ChatMainActivity.this, "即时通讯服务异常，请稍后再试", Toast.LENGTH_SHORT).show();
            			}
            		}, 1000);
            		// When app_use_signalr is false, a broadcast with a restart note is sent on
            		// SEND_MESSAGE_LEAVE_TEAM_ACTION.
            		if (!Boolean.parseBoolean(ChatMainActivity.this.getString(R.string.app_use_signalr))) {
                		Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
                		intent.putExtra("quitCustomGroupId", "及时通讯服务异常，尝试重启");
                		sendBroadcast(intent);
            		}
                	return;
            	}

            	// No active network at all fails the upload.
            	NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
            	if (networkInfo == null) {
            		if (ifUploadAll)
            			mHandler.obtainMessage(0, sendEntity).sendToTarget();
            		mHandler.postDelayed(new Runnable(){
            			public void run(){
                    		mHandler.obtainMessage(2, sendEntity).sendToTarget();
                    		Toast.makeText(ChatMainActivity.this, "没有网络连接，请稍后再试！", Toast.LENGTH_SHORT).show();
            			}
                	}, 1000);
            		return;
            	}
        		String typeName = networkInfo.getTypeName();
        		// The network must be connected and of type wifi, mobile or cellular, compared in
        		// lower case. Any other type fails the upload.
        		if (!networkInfo.isConnected() || 
        				!(typeName.toLowerCase().equals("wifi") || typeName.toLowerCase().equals("mobile") || typeName.toLowerCase().equals("cellular"))) {
            		if (ifUploadAll) {
            			mHandler.obtainMessage(0, sendEntity).sendToTarget();
            		}
            		mHandler.postDelayed(new Runnable(){
            			public void run(){
                        	mHandler.obtainMessage(2, sendEntity).sendToTarget();
                    		Toast.makeText(ChatMainActivity.this, "网络连接失败，请稍后再试！", Toast.LENGTH_SHORT).show();
            			}
                	}, 1000);
        			return;
        		}
        		
        		uploadHttpResource(sendEntity, mHandler, ifUploadAll);
            }
        });
	}
    
    /**
     * Sends one multipart POST. Text goes as a form field, while pictures, voice, video and
     * thumbnails go as a file part. Emotions skip the network. The server's "#"-separated reply
     * sets the remote URL and the server time.
     */
    private void uploadHttpResource(final ChatMsgEntity uploadEntity, final Handler mHandler, final boolean ifUploadAll) {
    	boolean uploaded = false;
    	OutputStream outputStream = null;
		InputStream inputStream = null;
		HttpURLConnection connection = null;
		try {
			// Message 0 is posted again here. The upload handler adds the row only once.
			if (ifUploadAll)
				mHandler.obtainMessage(0, uploadEntity).sendToTarget();
			// The query string carries the access key, the sender id, the target id and the SMS
			// checkbox state.
			URL url = new URL(ConfigHelper.getServerWebRoot(ChatMainActivity.this) + getString(R.string.server_upload_file_handler) +
					"?key=" + ConfigHelper.getAppClientAccessServerKey() + 
					"&uid=" + CurrentUser.getUserId() + "&stuid=" + uploadEntity.getSendToUserId() + "&sms=" + chkSms.isChecked());
			
			//配置需要上传给服务器的文件内容
			byte[] originHeader = null;
			byte[] originFooter = null;
			String fileName = "";
			String fileContentType = "";
			Uri fileUri = null;
			// The file name is msgId plus an extension, and the content type is chosen per message
			// type. For video, ifUploadAll chooses the video file, while false sends the
			// thumbnail.
			switch (uploadEntity.getMsgContentType()) {
     			case 0:
	                fileName = "";
	                fileUri = Uri.parse("");
	                fileContentType = "text/plain";
	                break;
     		 	case 1:
	     			fileName = uploadEntity.getMsgId() + uploadEntity.getImgExtension();
	                fileContentType = uploadEntity.getImgExtension().equals(".gif")?"image/gif":"image/jpeg";
	                fileUri = Uri.parse(uploadEntity.getLocalImgFile());
                    break;
     		 	case 2:
                    fileName = uploadEntity.getMsgId() + ".ogg";
                    fileContentType = "application/ogg";
                    fileUri = Uri.parse(uploadEntity.getLocalAudioFile());
                    break;
     		 	case 3:
     		 		if (ifUploadAll) {
     		 			fileName = uploadEntity.getMsgId() + ".mp4";
     		 			fileContentType = "video/mp4";
     		 			fileUri = Uri.parse(uploadEntity.getLocalVideoFile());
                	} else {
                		fileName = uploadEntity.getMsgId() + uploadEntity.getImgExtension();
     		 			fileContentType = uploadEntity.getImgExtension().equals(".gif")?"image/gif":"image/jpeg";
     		 			fileUri = Uri.parse(uploadEntity.getLocalImgFile());
		            }
                    break;
			}
			
			//开始配置上传方式
			if(ConfigHelper.getUseHttps(ChatMainActivity.this)) {
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
				connection = httpsConnection;
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			
			// Timeout resources are in seconds, converted to milliseconds.
			connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);//读取超时
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			
			// 3秒内仍未建立连接时，显示上传中状态
			Runnable connectTimeoutRunnable = new Runnable() {
				// If no connection is made after 3 seconds and the upload has not already failed,
				// a progress message marks the row as uploading.
				@Override
				public void run() {
					if(!uploadEntity.getUploadConnected() && uploadEntity.getResourceUploadState() != 2)
						mHandler.obtainMessage(3, uploadEntity).sendToTarget();
				}
			};
			
			// Build the header and footer.
            StringBuilder b = new StringBuilder();
            // The multipart header starts with "--+++++\r\n", and both paths below add to this
            // builder.
            b.append(LINE_START);
            b.append(BOUNDARY);
            b.append(LINE_END);
            // For text the body is the header, a blank line and the UTF-8 text, followed by the
            // footer. No file is read.
            if(uploadEntity.getMsgContentType() == 0) {
            	originHeader = b.append("Content-Disposition: form-data; name=\"").append("chatMessageContent").append("\";").append(LINE_END).
                append(LINE_END).append(uploadEntity.getText()).toString().getBytes("UTF-8");
            	originFooter = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");
            	mHandler.postDelayed(connectTimeoutRunnable, 3000);
            	connection.connect();
            	uploadEntity.setUploadConnected(true);
            	try {
            		outputStream = connection.getOutputStream();
            		outputStream.write(originHeader);
            		outputStream.write(originFooter);
            		outputStream.flush();
            	} finally {
            		DownloadHelper.safeClose(outputStream);
            	}
            } else if (uploadEntity.getMsgContentType() == 1 && uploadEntity.getTime() != null){
         		// Emotions are bundled on both sides, so their asset path is the "uploaded" URL.
         		// Success is posted at once, without a request or a server time.
         		uploadEntity.setUploadedResourceUrl(uploadEntity.getImgUrl());
         		mHandler.obtainMessage(1, uploadEntity).sendToTarget();
         		return;
         	} else {
	            // The file-part header holds the form field "file", the file name and the content
	            // type, followed by a blank line before the raw bytes.
	            originHeader = b.append("Content-Disposition: form-data; name=\"").append("file").append("\";").
	                    append(" filename=\"").append(fileName).
	                    append('"').append(LINE_END).
	                    append("Content-Type: ").append(fileContentType).append(LINE_END).
	                    append(LINE_END).toString().getBytes("UTF-8");
	            originFooter = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");
	            FileInputStream fileInputStream = new FileInputStream(fileUri.getPath());
	            OpenForReadResult ofrr = new OpenForReadResult(fileUri, fileInputStream, 
	            		ToolHelper.getMimeTypeFromPath(fileUri.getPath()), fileInputStream.getChannel().size());
	            // The request length is file size plus header plus footer. For example, a
	            // 50000-byte file with a 120-byte header and the 13-byte footer gives 50133.
	            int originLength = originHeader.length + originFooter.length;
	            int contentLength;
	            if (ofrr.length >= 0)
	            	contentLength = (int) ofrr.length + originLength;
	            else
	            	contentLength = -1;

                Log.v(TAG, "需上传文件大小: " + contentLength);
                
                // Chunked mode is used when the length is unknown or the SDK is older than Froyo.
                // Otherwise fixed-length streaming sends a Content-Length.
                boolean useChunkedMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
                useChunkedMode = contentLength == -1 || useChunkedMode;

                if (useChunkedMode) {
                    connection.setChunkedStreamingMode(MAX_BUFFER_SIZE);
                    connection.setRequestProperty("Transfer-Encoding", "chunked");
                } else {
                    connection.setFixedLengthStreamingMode(contentLength);
                }
                
                // The slow-connection check is armed just before connecting, and the connected
                // flag is set right after.
                mHandler.postDelayed(connectTimeoutRunnable, 3000);
                connection.connect();
                uploadEntity.setUploadConnected(true);
                
                int totalSent;
                try {
                	outputStream = connection.getOutputStream();
                	outputStream.write(originHeader);
                	totalSent = originHeader.length;
                	long loggedBytes = 0;
                	// Each read asks for up to available() bytes, capped at MAX_BUFFER_SIZE. The
                	// loop ends when a read returns 0 or -1.
                	int bufferSize = Math.min(ofrr.inputStream.available(), MAX_BUFFER_SIZE);
                	byte[] buffer = new byte[bufferSize];
                	int bytesRead = ofrr.inputStream.read(buffer, 0, bufferSize);
                	while (bytesRead > 0) {
                		outputStream.write(buffer, 0, bytesRead);
                		totalSent += bytesRead;
                		// Logs roughly every 100 KB sent.
                		if (totalSent > loggedBytes + 100 * 1024) {
                			Log.d(TAG, "已上传 " + totalSent + " of " + contentLength + " bytes");
                			loggedBytes = totalSent;
                		}
                		bufferSize = Math.min(ofrr.inputStream.available(), MAX_BUFFER_SIZE);
                		bytesRead = ofrr.inputStream.read(buffer, 0, bufferSize);
                		
                		// Progress is posted after every block for full uploads only, so thumbnail
                		// uploads do not overwrite the video's percent.
                		if (ifUploadAll) {
                			Message msg = mHandler.obtainMessage(3, uploadEntity);
                			msg.what = 3;
                			Bundle bundle = new Bundle();
                			// The math is done in long so totalSent*100 cannot overflow int. For
                			// example, 8192 of 50133 bytes gives 16%.
                			bundle.putString("uploadedSize", (totalSent * 100L / contentLength) + "%");
                			msg.setData(bundle);
                			msg.sendToTarget();
                			Log.d(TAG, "当前进度 " + (totalSent * 100L / contentLength) + "%");
                		}
                	}
                	// Sends the footer that closes the multipart body, then a final progress
                	// update that reaches 100%.
                	outputStream.write(originFooter);
                	totalSent += originFooter.length;
                	outputStream.flush();
                	
                	if (ifUploadAll) {
                		Message msg = mHandler.obtainMessage(3, uploadEntity);
                		msg.what = 3;
                		Bundle bundle = new Bundle();
                		bundle.putString("uploadedSize", (totalSent * 100L / contentLength) + "%");
                		msg.setData(bundle);
                		msg.sendToTarget();
                		Log.d(TAG, "当前进度 " + (totalSent * 100L / contentLength) + "%");
                	}
                } finally {
                	DownloadHelper.safeClose(ofrr.inputStream);
                	DownloadHelper.safeClose(outputStream);
                }
                Log.d(TAG, "已上传 " + totalSent + " of " + contentLength);
            }

            // The whole response body is read as UTF-8, starting with a buffer of at least 1024
            // bytes.
            int statusCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + statusCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());
            String responseJson;
            try {
                inputStream = connection.getInputStream();
                ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] readBuffer = new byte[1024];
                int readSize;
                while ((readSize = inputStream.read(readBuffer)) > 0) {
                    responseOutputStream.write(readBuffer, 0, readSize);
                }
                responseJson = responseOutputStream.toString("UTF-8");
            } finally {
            	DownloadHelper.safeClose(inputStream);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, responseJson.substring(0, Math.min(256, responseJson.length())));
            // The reply is split on "#": field 0 is a true or false flag, field 1 the stored
            // resource URL, and field 2 the server send time.
            String[] responseContent = responseJson.split("#");
            // Success needs HTTP 200 and a true first field. Anything else, including an
            // exception, leaves uploaded false.
            if (statusCode == HttpURLConnection.HTTP_OK && Boolean.parseBoolean(responseContent[0])) {
            	uploaded = true;
            	if(uploadEntity.getMsgContentType() != 0)
            		uploadEntity.setUploadedResourceUrl(responseContent[1]);
            	uploadEntity.setDate(responseContent[2]);
            	uploadEntity.setSendDate(responseContent[2]);
            	// The server time replaces the local time and is compared with the row before this
            	// one, which decides whether the timestamp shows.
            	setMsgEntitySendDate(uploadEntity, 2);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Failure is always reported. Success is reported only for full uploads, so a thumbnail
        // upload stays silent when it succeeds.
        if (!uploaded) {
        	mHandler.obtainMessage(2, uploadEntity).sendToTarget();
        	return;
        }
        if (ifUploadAll)
        	mHandler.obtainMessage(1, uploadEntity).sendToTarget();
    }
    
	/**
	 * Bundles an opened file with its URI, MIME type and length. uploadHttpResource reads the
	 * length for the content length and streams from inputStream.
	 */
	public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long length;
        OpenForReadResult(Uri uri, InputStream inputStream,
                String mimeType, long length) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
        }
    }

	// --------------------------通用方法-------------------------------
	private void receiveMsgVibrate() {
		// 接受消息震动
		if (ConfigHelper.getMessageVibrateNotify(ChatMainActivity.this)) {
			// Vibrates 300 ms, pauses 200 ms, vibrates 300 ms. The -1 means no repeat. It runs
			// only when message vibration is enabled in ConfigHelper.
			long[] pattern = { 0, 300, 200, 300 }; // OFF/ON/OFF/ON...
			myVibrator.vibrate(pattern, -1);
		}
	}
	
	/**
	 * The long-press menu returns as request 1001 with the chosen menuIndex and the same entity.
	 */
	public void showChatItemPopMenu(ChatMsgEntity chatMsgEntity){
		Intent intent = new Intent(ChatMainActivity.this, ChatItemPopMenu.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("popMenuEntity", chatMsgEntity);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1001);
	}
	
	/**
	 * Request codes: 1001 is the message menu, 1002 the camera, 1004 picking a forward target, and
	 * 1005 small video.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1001:
				if (resultCode == RESULT_OK){
		    		// Menu 1 copies the text, 2 forwards, 3 deletes and 4 saves the file to
		    		// external storage.
		    		int menuIndex = data.getIntExtra("menuIndex", 1);
		    		ChatMsgEntity popMenuEntity = (ChatMsgEntity) data.getSerializableExtra("popMenuEntity");
		    		switch (menuIndex){
		    			case 1:
		    				// Copies the message text to the clipboard as plain text.
		    				ClipboardManager clip = (ClipboardManager) ChatMainActivity.this.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
							clip.setPrimaryClip(ClipData.newPlainText(null, popMenuEntity.getText()));
		    				Toast.makeText(ChatMainActivity.this, "已复制", Toast.LENGTH_SHORT).show(); 
		    				break;
		    			case 2:
		    				// Forwarding opens a single-choice colleague list and carries the
		    				// entity through as resendEntity, so request 1004 gets it back.
		    				Intent intent = new Intent(ChatMainActivity.this, ColleagueInfoList.class);
		    				if (ConfigHelper.getIsYnUFEOA(ChatMainActivity.this))
		    					CurrentUser.showAll = false;
		    				intent.putExtra("isSingleChoose", true);
		    				Bundle bundle = new Bundle(); 
		    				bundle.putSerializable("resendEntity", popMenuEntity);
		    				intent.putExtras(bundle);
		    				startActivityForResult(intent, 1004);
		    				break;
		    			case 3:
		    				// Deleting removes the database row and the list item. The item is
		    				// found by the list position stored in the entity.
		    				DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
		    			    dbHelper.delChatByMsgId(popMenuEntity);
		    			    mDataArrays.remove(popMenuEntity.getListViewPosition());
		    			    // Deleting an unplayed voice message changes unread counts, so the
		    			    // main frame is refreshed.
		    			    if (popMenuEntity.getMsgContentType() == 2 && !popMenuEntity.getIsVoicePlayed())
		    			    	setAppMainMessageReadNum();
		    			    // Local media files for the deleted message are removed as well.
		    			    if (popMenuEntity.getMsgContentType() == 1){
		    			    	File file = new File(popMenuEntity.getLocalImgFile());
	    						if (file.exists())
	    							file.delete();
		    			    }
		    			    if (popMenuEntity.getMsgContentType() == 3){
		    			    	File file = new File(popMenuEntity.getLocalImgFile());
	    						File file2 = new File(popMenuEntity.getLocalVideoFile());
	    						if (file.exists())
	    							file.delete();
	    						if (file2.exists())
	    							file2.delete();
		    			    }
		    			    if (popMenuEntity.getMsgContentType() == 2){
		    			    	File file = new File(popMenuEntity.getLocalAudioFile());
	    						if (file.exists())
	    							file.delete();
		    			    }
		    			    // When no messages remain between the two ids, the conversation is
		    			    // removed from the main chat list.
		    			    if (dbHelper.queryMyMsgCountOnSpecifyUser(popMenuEntity.getUserId(), Integer.parseInt(popMenuEntity.getSendToUserId())) == 0)
		    			    	AppMainFrame.instance.removeChatListOnSpecifyUser(popMenuEntity.getUserId(), Integer.parseInt(popMenuEntity.getSendToUserId()));
		    			    
			    			mAdapter.notifyDataSetChanged();
		    				break;
		    			case 4:
		    				try{
		    					String filePath = null;
		    					if (popMenuEntity.getMsgContentType() == 1) {
		    						// Saving copies the file into a folder on external storage
		    						// named msgId plus extension. The media scanner broadcast
		    						// makes it appear in the gallery.
		    						filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KmebOAImages/";
		    						File file = new File(filePath);
		    						if (!file.exists())
		    							file.mkdir();
		    						ToolHelper.copyFile(popMenuEntity.getLocalImgFile(), filePath + popMenuEntity.getMsgId() + popMenuEntity.getImgExtension());
		    						Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		    						in.setData(Uri.parse("file://" + filePath + popMenuEntity.getMsgId() + popMenuEntity.getImgExtension()));  
		    						sendBroadcast(in);
		    					}else if (popMenuEntity.getMsgContentType() == 3) {
		    						filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KmebOAVideos/";
		    						File file = new File(filePath);
		    						if (!file.exists())
		    							file.mkdir();
		    						ToolHelper.copyFile(popMenuEntity.getLocalVideoFile(), filePath + popMenuEntity.getMsgId() + ".mp4");
		    						Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		    						in.setData(Uri.parse("file://" + filePath + popMenuEntity.getMsgId() + ".mp4"));  
		    						sendBroadcast(in);
		    					}
		    					Toast.makeText(this, "文件已成功保存到" + filePath + "目录下", Toast.LENGTH_LONG).show();
		    				}catch (Exception ex){
		    					ex.printStackTrace();
		    					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		    				}
		    				break;
		    		}
				}
				break;
			case 1002:
				if (resultCode == RESULT_OK){
					try {
						// Converts the camera's temporary file into saveImgFile, saves a copy to
						// the public pictures folder, then sends it. An IOException shows a toast
						// and sends nothing.
						processResultFromCamera();
						String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KmebOAImages/";
			            File file = new File(filePath);
			            if (!file.exists())
			            	file.mkdir();
			            ToolHelper.copyFile(saveImgFile, filePath + "send_" + MsgId + ".jpg");
			            Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
			            in.setData(Uri.parse("file://" + filePath + "send_" + MsgId + ".jpg"));  
			            sendBroadcast(in);
			        	sendImg(saveImgFile, MsgId, new ChatMsgEntity(), false);
					} catch (IOException e) {
						Toast.makeText(ChatMainActivity.this, "发送图片失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				// Clears the parent markers whether or not the capture succeeded.
				ChatMsgEntity.ifRelease = true;
				ChatMsgEntity.ChatTakePictureParentActivity = null;
				break;
			case 1004:
				if (resultCode == RESULT_OK){
					final ChatMsgEntity msgEntity = (ChatMsgEntity) data.getSerializableExtra("resendEntity"); 
					final ColleagueListItem result = (ColleagueListItem) data.getSerializableExtra("chooseEntity");
					AlertDialog.Builder builder = new AlertDialog.Builder(ChatMainActivity.this);
					// Display mode 0 is a group entry, and its icon follows the same id ranges
					// used in onCreate. Mode 2 is a person, shown with the cached head or a
					// default.
					switch (result.getDisplayMode()){
						case 0:
							if (Integer.parseInt(result.getUserId()) == Integer.parseInt(getString(R.string.app_public_message_id)))
								builder.setIcon(R.drawable.icon);
							else if (Integer.parseInt(result.getUserId()) < Integer.parseInt(getString(R.string.app_team_message_start_id)))
								builder.setIcon(R.drawable.bind_mcontact_reco_friends);
							else
								builder.setIcon(R.drawable.find_more_friend_near_icon);
							break;
						case 2:
							File localFile = new File(result.getLocaHeadFile());
							if (!localFile.exists())
								builder.setIcon(R.drawable.defaulthead);
							else
								builder.setIcon(Drawable.createFromPath(result.getLocaHeadFile()));
							break;
					}
					// The confirmation names the target and whether text, a picture or a video is
					// being forwarded. Every type other than 0 and 1 is called a video.
					builder.setTitle("转发给【" + result.getName() + "】");
					builder.setMessage("是否确定转发" + (msgEntity.getMsgContentType() == 0 ? "【选中的文字】" : 
						(msgEntity.getMsgContentType() == 1 ? "【选中的图片】" : "【选中的视频】")) + "？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// Forwarding to the current chat resends here. Any other target needs
			            	// a new window.
			            	if (result.getUserId().equals(CurrentChatToUser.getUserId()))
								resendMsg(msgEntity);
			            	else {
								// cleanAndExit clears CurrentChatToUser, so the new target is
								// written only after it. The new window then reads these values in
								// initView and initData.
								cleanAndExit();
								CurrentChatToUser.setUserId(result.getUserId());
								CurrentChatToUser.setUserRealName(result.getName());
								CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(ChatMainActivity.this) + 
										getString(R.string.user_head_server_root) + result.getUserId() + getString(R.string.user_head_extension));
								CurrentChatToUser.setLocalHeadFile(result.getLocaHeadFile());
								CurrentChatToUser.setNotifyId(result.getNotifyId());
								// Cancels the target's pending notification, which uses its notify
								// id.
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
								mNotificationManager.cancel(result.getNotifyId());
								
								// The new window sees resendEntity and resends it once its list is
								// loaded, in initialDataHandler message 1.
								Intent intent4 = new Intent(ChatMainActivity.this, ChatMainActivity.class);
								Bundle bundle1 = new Bundle(); 
								bundle1.putSerializable("resendEntity", msgEntity);
								intent4.putExtras(bundle1);
								startActivity(intent4);
							}
			            }
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					builder.show();
				}
				break;
			case 1005:
				// The recorded video goes out with the MsgId and thumbnail path set at launch.
				if (resultCode == RESULT_OK)
					sendVideo(saveVideoFile, MsgId, new ChatMsgEntity());
				break;
		}
	}
	
	/**
	 * Sends a copy of an existing message under a new id. Any exception shows a "forward failed"
	 * toast.
	 */
	private void resendMsg(ChatMsgEntity resendEntity){
		try {
			if (resendEntity.getMsgContentType() == 0) {
				//转发文字：将原文字放入输入框后发送
				mEditTextContent.setText(resendEntity.getText());
				// Text is put back into the box and sent through the normal path, which also
				// clears the box.
				sendText(new ChatMsgEntity());
			} else if (resendEntity.getMsgContentType() == 1){
				//转发图片：复制原图片并产生新消息
				MsgId = UUID.randomUUID().toString();
				// The picture file is copied under a new "send_" name, keeping its extension, so
				// deleting either message leaves the other's file intact.
				String strReSaveImgFile = imgCache + "send_" + MsgId + resendEntity.getImgExtension();
				ToolHelper.copyFile(resendEntity.getLocalImgFile(), strReSaveImgFile);
				sendImg(strReSaveImgFile, MsgId, new ChatMsgEntity(), false);
			}else {
				//转发视频：复制原视频和图片并产生新消息
				MsgId = UUID.randomUUID().toString();
				// The video is copied. The thumbnail is not copied, because sendVideo writes a
				// fresh one from the copied video.
				String strReSaveVideoFile = videoCache + "send_" + MsgId + ".mp4";
				String strReSaveImgFile = imgCache + "send_" + MsgId + 
						resendEntity.getLocalImgFile().substring(resendEntity.getLocalImgFile().lastIndexOf('.'));
				ToolHelper.copyFile(resendEntity.getLocalVideoFile(), strReSaveVideoFile);
				sendVideo(strReSaveVideoFile, strReSaveImgFile, MsgId, new ChatMsgEntity());
			}
		}catch (Exception ex){
			ex.printStackTrace();
			Toast.makeText(ChatMainActivity.this, "转发失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Loads the next older batch from the database. Conversion into entities is left to
	 * onPostExecute on the main thread, where the other updates to the shared lists and counters
	 * happen.
	 */
	private class GetMoreChatDataTask extends AsyncTask<Void, Void, List<ChatMsgEntity>> {
		private ArrayList<ChatHistoryInfo> chatHistoryList;

		@Override
		protected List<ChatMsgEntity> doInBackground(Void... params) {
			DBManager dbHelper = DBManager.getInstance(ChatMainActivity.this);
			// Queries records older than currentEarliestDate and sorts them ascending. The
			// returned list is empty and is filled later in onPostExecute.
			chatHistoryList = dbHelper.queryMoreChatListOnSpecifyUser(CurrentChatToUser.getUserId(), currentEarliestDate);
			
			List<ChatMsgEntity> lstChatData = new ArrayList<ChatMsgEntity>();
			if (chatHistoryList.size() > 0)
				Collections.sort(chatHistoryList, new SortByDate());

			return lstChatData;
		}

		@Override
		protected void onPostExecute(List<ChatMsgEntity> result) {
			if (chatHistoryList.size() > 0) {
				// The oldest record of this batch becomes the bound for the next pull.
				currentEarliestDate = chatHistoryList.get(0).sendDate + " " + chatHistoryList.get(0).sendTime;
				for (ChatHistoryInfo chatHistoryInfo : chatHistoryList) {
					ChatMsgEntity chatMsgEntity = getChatMsgEntity(chatHistoryInfo);
					result.add(chatMsgEntity);
				}
			}
			if (result.size() > 0) {
				// Normal transcript mode keeps the view from jumping to the bottom when rows are
				// added at the top.
				mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);//刷新之前
                //将更早的记录插入到列表最前面
				mDataArrays.addAll(0, result);
				// Older records go in at index 0, so the list stays oldest-first.
				mAdapter.notifyDataSetChanged();
                
				//实际加载条数少于设定条数，则去掉加载
				if (result.size() < 15) {
					// A batch under 15 means history is exhausted, so pulling is disabled and a
					// toast says so. An empty batch also disables pulling.
					mListView.setMode(PullToRefreshBase.Mode.DISABLED);
					Toast.makeText(ChatMainActivity.this, "聊天记录已全部加载", Toast.LENGTH_LONG).show();
				} else
					mListView.getLoadingLayoutProxy().setLastUpdatedLabel(getRefreshLabel());

				// Unread counts change as older unread records are marked read during conversion.
				setAppMainMessageReadNum();
			} else
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			
			mListView.onRefreshComplete();
			
			// Unread media found in this batch are replayed through initialDataHandler message 2.
			if(unReadList.size() > 0){
				Message mMessage2 = initialDataHandler.obtainMessage();
				mMessage2.what = 2;
				mMessage2.sendToTarget();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Builds the "view earlier than" label from currentEarliestDate, formatted with date and time,
	 * abbreviated. If parsing fails, the current time is used.
	 */
	private String getRefreshLabel() {
		Date currentEarliestDateDate = null;
		try {
			currentEarliestDateDate = ToolHelper.dateTimeFormater.get().parse(currentEarliestDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long refreshTime = currentEarliestDateDate != null ? currentEarliestDateDate.getTime() : System.currentTimeMillis();
		String label = "查看早于：" + DateUtils.formatDateTime(getApplicationContext(), refreshTime, DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "的记录";
		return label;
	}

	/**
	 * Orders records ascending by sendDateTime, so the oldest sorts first. Equal times compare as
	 * 0.
	 */
	class SortByDate implements Comparator<ChatHistoryInfo> {
		public int compare(ChatHistoryInfo r1, ChatHistoryInfo r2) {
			if (r1.sendDateTime.after(r2.sendDateTime)) {
				return 1;
			} else if (r1.sendDateTime.before(r2.sendDateTime)) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Turns the camera's temporary file into saveImgFile. It reads the EXIF orientation, scales to
	 * the configured maximum size, rotates, writes a quality-100 JPEG, copies the EXIF data and
	 * deletes the temporary file.
	 */
	private void processResultFromCamera() throws IOException {
		Bitmap scaledBitmap = null;
		ExifHelper exif = new ExifHelper();
		int rotate = 0;
		Uri resultUri = null;
		try {
			// If the EXIF data cannot be read, rotate stays 0 and the picture is used unrotated.
			exif.createInFile(tmpFile);
			exif.readExifData();
			rotate = exif.getOrientation();
		} catch (IOException e) {
			e.printStackTrace();
		}

		resultUri = Uri.fromFile(new File(saveImgFile));
		scaledBitmap = ToolHelper.getScaledBitmap(tmpFile, 
				Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), 
				Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), ChatMainActivity.this);
		// A null bitmap shows a toast and cleans up without writing saveImgFile.
		if (scaledBitmap == null) {
			Toast.makeText(ChatMainActivity.this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
			cleanup(tmpFile, scaledBitmap);
			return;
		}
		if (rotate != 0) {
			scaledBitmap = ToolHelper.getRotatedBitmap(rotate, scaledBitmap, exif);
		}
		OutputStream os = null;
		// The stream is opened through the content resolver on a file Uri of saveImgFile.
		os = getContentResolver().openOutputStream(resultUri);
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		os.close();
		// The original EXIF data is written into the new file after the pixels.
		exif.createOutFile(resultUri.getPath());
		exif.writeExifData();
		cleanup(tmpFile, scaledBitmap);
	}
	
	/**
	 * Copies a picked picture into saveImgFile. Returns false with a toast when it cannot be read,
	 * so the callers skip that picture.
	 */
	private boolean processResultFromGallery(String strImgPath) {
		
		String mimeType = ToolHelper.getMimeType(strImgPath, this);
		// A GIF is copied byte for byte so its animation is kept. saveImgFile's extension changes
		// to .gif, and callers read the new value.
		if(mimeType.equalsIgnoreCase("image/gif")){
			try {
				saveImgFile = saveImgFile.replace(".jpg", ".gif");
				InputStream is = ToolHelper.getInputStreamFromUriString(strImgPath, this);
				FileOutputStream os = new FileOutputStream(saveImgFile);
				byte buffer[] = new byte[1024];  
				int length = 0;  
				while ((length = is.read(buffer)) != -1) {  
				    os.write(buffer, 0, length);  
				}  
				is.close(); 
				os.close();
				
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(ChatMainActivity.this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		// Other pictures are scaled to the configured maximum size and saved as a quality-100 JPEG
		// under the .jpg name.
		Bitmap scaledBitmap2 = null;
		try {
			scaledBitmap2 = ToolHelper.getScaledBitmap(strImgPath, 
					Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), 
					Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), 
					ChatMainActivity.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (scaledBitmap2 == null) {
			Toast.makeText(ChatMainActivity.this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Rotates by the stored orientation. If rotating runs out of memory, the unrotated picture
		// is kept.
		int degree = ToolHelper.getImageOrientation(this, Uri.parse(strImgPath));
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degree);
			try {
				scaledBitmap2 = Bitmap.createBitmap(scaledBitmap2, 0, 0, scaledBitmap2.getWidth(), scaledBitmap2.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				// 如果旋转失败，则图片照样上传
			}
		}

		OutputStream outputStream = null;
		Uri resultUri = Uri.fromFile(new File(saveImgFile));
		try {
			outputStream = getContentResolver().openOutputStream(resultUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		scaledBitmap2.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		if (null != outputStream)
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// The bitmap is recycled right after writing, to free its memory before the next picture
		// in a multi-pick.
		scaledBitmap2.recycle();
		System.gc();
		
		return true;
	}

	/**
	 * Recycles the bitmap if there is one and deletes the temporary file.
	 */
	private void cleanup(String tmpFile, Bitmap scaledBitmap) {
		if (scaledBitmap != null)
			scaledBitmap.recycle();
		File f = new File(tmpFile);
		if (f.exists())
			f.delete();
		System.gc();
	}

	/**
	 * Handles the push-to-talk gesture in voice mode, using the button's window position. DOWN
	 * starts recording, UP sends or cancels, and movement more than 20 px above the button
	 * switches to the cancel hint.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	// In text mode touches go straight to the default handling.
    	if(btn_vocie == false){
    		 return super.onTouchEvent(event);
        }else{
        	Log.v(TAG,"1.正在触摸按钮");
	    	// The button's top-left corner in window coordinates. A press counts as "on the
	    	// button" when it falls below and to the right of it.
	    	int[] location = new int[2];
	        mBtnRcd.getLocationInWindow(location); //获取在当前窗口内的绝对坐标，含虚拟按键的偏移量
	        int btn_rc_Y = location[1];
	        int btn_rc_X = location[0];
	        
	        // DOWN starts only when idle (flag 1). Setting flag to 2 stops a second DOWN from
	        // starting another recording.
	        if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1){
	        	Log.v(TAG,"2.按下了按钮");
	        	if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {//判断手势按下的位置是否是语音录制按钮的范围内
	        		Log.v(TAG,"3.位置在录音范围内，开始录音 event.getY:" + event.getY() + "  btn_rc_Y:" + btn_rc_Y + " event.getX:" + event.getX() +  "  btn_rc_X:" + btn_rc_X);
	        		rcChat_popup.setVisibility(View.VISIBLE); 
	        		voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed1);
					mBtnRcd.setText("松开 结束");
					
					// Plays the start sound. Its player releases itself when the sound ends.
					MediaPlayer beginPlay = MediaPlayer.create(ChatMainActivity.this, R.raw.talkroom_begin);
					beginPlay.start();
					beginPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					
					// After 300 ms the loading hint becomes the recording hint with a short
					// vibration, unless the press was already judged too short.
					mHandler.postDelayed(new Runnable() {//按下时间过短时不再切换为录音中提示
			            public void run() {
			            	if(!isShosrt){
			            		voice_rcd_hint_loading.setVisibility(View.GONE);
								voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
								mBtnTimeout.setVisibility(View.GONE);
								mBtnLoseHandText.setVisibility(View.VISIBLE);
								myVibrator.vibrate(50);
			            	}
			            }       
			        }, 300);
					startVoiceT = Calendar.getInstance().getTimeInMillis();
					// The voice file is "send_<uuid>.ogg" in the voice cache. sendAudio later
					// takes the uuid part back as the message id.
					voiceFileName = "send_" + UUID.randomUUID().toString();
					voiceName = voiceCache + voiceFileName + ".ogg";
					startRecord(voiceName);
					flag = 2;
	        	}
	        } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2){
	        	// UP stops recording only when flag is 2. flag returns to 1 in every branch.
	        	Log.v(TAG,"4.松开了手指");
	        	mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
	        	mBtnRcd.setText(mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话");
	        	// If the cancel hint is showing when the finger lifts, the recording is stopped
	        	// and deleted, and nothing is sent.
	        	if (voice_rcd_hint_cancel.getVisibility() == View.VISIBLE) {
	        		Log.v(TAG,"7.手指在按钮之外松开，删除录音，取消发送");
	        		rcChat_popup.setVisibility(View.GONE);
	        		stopRecord();
	        		flag = 1;
	        		File file = new File(voiceName);
	        		if (file.exists())
	        			file.delete();
				} else {
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					stopRecord();
					endVoiceT = Calendar.getInstance().getTimeInMillis();
					flag = 1;
					// Duration is whole seconds by integer division: 4700 ms gives 4.
					long time = (endVoiceT - startVoiceT) / 1000;
					// Recordings under 1500 ms show the "too short" hint for 500 ms, delete the
					// file and send nothing.
					if (endVoiceT - startVoiceT < 1500) {
						isShosrt = true;
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								rcChat_popup.setVisibility(View.GONE);
								isShosrt = false;
							}
						}, 500);
						File file = new File(voiceName);
						if (file.exists())
							file.delete();
						return false;
					}
					Log.v(TAG,"6.手指在按钮上松开，保存录音，发送信息");
					sendAudio(time, new ChatMsgEntity());
	        	}
	        }
		    //移动事件 
	        if (event.getY() + 20 < btn_rc_Y) {
	        	// Runs for every event in voice mode, including the DOWN and UP just handled. It
	        	// sets the button text and hints from the finger's height.
	        	Log.v(TAG,"5.正在录音中，位置不在录音范围内 event.getY:" + event.getY() + " btn_rc_Y:" + btn_rc_Y);
	        	mBtnRcd.setText(flag == 2 ? "松开手指，取消发送" : (mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话"));
	        	if (voice_rcd_hint_cancel.getVisibility() != View.VISIBLE)
	        		voice_rcd_hint_cancel.setVisibility(View.VISIBLE);
	        	if (voice_rcd_hint_rcding.getVisibility() != View.GONE)
	        		voice_rcd_hint_rcding.setVisibility(View.GONE);
	        } else {
	        	Log.v(TAG,"8.正在录音中，且在录音手势范围");
	        	// Inside the area, the label reads "release to finish" while recording (flag 2)
	        	// and shows the idle label otherwise.
	        	if (!mBtnRcd.getText().equals("松开 结束"))
	        		mBtnRcd.setText(flag == 2 ? "松开 结束" : (mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话"));
	        	if (voice_rcd_hint_cancel.getVisibility() != View.GONE)
	        		voice_rcd_hint_cancel.setVisibility(View.GONE);
	        	if (voice_rcd_hint_rcding.getVisibility() != View.VISIBLE)
	        		voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
	        }    
	        
	        return super.onTouchEvent(event);
        }
    }  
	
	//----------------------------语音准备-----------------------------------
	private void startRecord(String voiceFileName) {
        // The meter starts recording to the given file, and the first amplitude poll runs after
        // POLL_INTERVAL.
        mSensor.start(voiceFileName);   
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);   
    }   
    
    /**
     * Removes both pending tasks, including mPollTask's own repost, so polling stops. Then it
     * stops the meter and resets the volume image.
     */
    private void stopRecord() {
        mHandler.removeCallbacks(mStopRecordTask);  
        mHandler.removeCallbacks(mPollTask);  
        mSensor.stop();
        volume.setImageResource(R.drawable.amp1);  
    }
    
    /**
     * Maps the amplitude, truncated to an int, to seven volume images in steps of two: 0–1 gives
     * amp1 and 10–11 gives amp6. Anything else, including 12 and up or negative values, gives
     * amp7.
     */
    private void updateDisplay(double signalEMA) {   
  
        switch ((int) signalEMA) {   
        case 0:   
        case 1:   
            volume.setImageResource(R.drawable.amp1);   
            break;   
        case 2:   
        case 3:   
            volume.setImageResource(R.drawable.amp2);   
              
            break;   
        case 4:   
        case 5:   
            volume.setImageResource(R.drawable.amp3);   
            break;   
        case 6:   
        case 7:   
            volume.setImageResource(R.drawable.amp4);   
            break;   
        case 8:   
        case 9:   
            volume.setImageResource(R.drawable.amp5);   
            break;   
        case 10:   
        case 11:   
            volume.setImageResource(R.drawable.amp6);   
            break;   
        default:   
            volume.setImageResource(R.drawable.amp7);   
            break;   
        }   
    }   
  
    /**
     * Stops recording when run. It is only ever removed from the handler, never posted in this
     * class.
     */
    private Runnable mStopRecordTask = new Runnable() {   
        public void run() { 
        	stopRecord();
        }   
    };   
  
    /**
     * Every 100 ms it updates the volume image and checks elapsed whole seconds t against
     * chat_max_voice_time. Near the limit it shows a countdown; past it, it stops and sends.
     */
    private Runnable mPollTask = new Runnable() {   
        public void run() {   
        	double amp = mSensor.getAmplitude();   
        	updateDisplay(amp);   
        	// It reposts itself before the limit check. If the limit is hit below, stopRecord
        	// removes that repost.
        	mHandler.postDelayed(mPollTask, 100);
        	
        	long voicecurrentT = Calendar.getInstance().getTimeInMillis();
        	long  t = (voicecurrentT - startVoiceT) / 1000;
        	// t is a whole number, so t - 0.6 >= max holds from t = max + 1. With a max of 60,
        	// say, the voice is cut and sent once 61 seconds have elapsed, and it is sent with
        	// duration 60.
        	if (t - 0.6 >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time))) {
        		mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
        		mBtnRcd.setText(mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话");
				voice_rcd_hint_rcding.setVisibility(View.GONE);
				stopRecord();
				flag = 1;
				sendAudio(Long.parseLong(getResources().getString(R.string.chat_max_voice_time)), new ChatMsgEntity());
        	}
        	// From ten seconds before the limit, the countdown replaces the release hint. With a
        	// max of 60 and t = 52, it reads 8 seconds left.
        	if (t >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - 10) {
        		mBtnTimeout.setVisibility(View.VISIBLE);
        		mBtnLoseHandText.setVisibility(View.GONE);
        		mBtnTimeout.setText("录音还剩余:" + (Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - t) + "秒");
        	}
        }   
    };
    
	/**
	 * Makes one tab per emotion folder and passes the folder path to EmotionFragment as the "arg"
	 * argument.
	 */
	class EmotionPageIndicatorAdapter extends FragmentPagerAdapter {

		public EmotionPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles wrap by modulo, although positions never exceed the number of folders.
			return EMOTIONNAME[position % EMOTIONNAME.length];
		}

		@Override
		public int getCount() {
			return EMOTIONPATH.length;
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is created per tab whenever the pager asks for one.
			System.gc();
			Fragment fragment = new EmotionFragment();
			Bundle args = new Bundle();
			args.putString("arg", EMOTIONPATH[position]);
			fragment.setArguments(args);
			return fragment;
		}
	}
	
	/**
	 * Records whether this window was stopped by a replacing chat window, which resets both flags,
	 * or by going to the background, which sets isPaused.
	 */
	@Override
    protected void onStop() {
		if (isSecondWindow) {
			if (ToolHelper.isAppDebugable(this))
				Toast.makeText(this, "在当前聊天窗口打开另一个聊天窗口", Toast.LENGTH_SHORT).show();
			isPaused = false;
			isSecondWindow = false;
		}
		else {
			if (ToolHelper.isAppDebugable(this))
				Toast.makeText(this, "当前聊天窗口被Stop了", Toast.LENGTH_SHORT).show();
			isPaused = true;
		}
		if (ChatMsgEntity.ifRelease)
			super.onStop();
		else
			super.onStop();
	}
	
	/**
	 * Clears isPaused whenever the window comes back.
	 */
	@Override
    protected void onResume() {

		isPaused = false;
		super.onResume();
        
	}
	
	/**
	 * Dismisses the spinner and unregisters the receiver if cleanAndExit has not already done so.
	 */
	@Override
    protected void onDestroy() {
		if (ToolHelper.isAppDebugable(this))
			Toast.makeText(this, "ChatMainActivity被销毁了", Toast.LENGTH_SHORT).show();
		System.gc();
		mainPd.dismiss();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		super.onDestroy();
    }
	
	/**
	 * Back first closes the function panel. When the panel is already closed it leaves the chat
	 * through cleanAndExit. The key is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (rlFunctions.getVisibility() == View.VISIBLE){
				rlFunctions.setVisibility(View.GONE);
        		rlBottom.setLayoutParams(rlBottomSingleParams);
	        	mEditTextContent.setCursorVisible(false);
			}
			else {
				cleanAndExit();
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	//取消广播监听，清空当前聊天对象，并关闭窗口
	public void cleanAndExit(){
		// The reset runs only while the receiver is registered, so calling this twice resets once.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
			if (ToolHelper.isAppDebugable(this))
				Toast.makeText(this, "ChatMainActivityDestory, 取消用户" + 
					CurrentChatToUser.getUserRealName() + "的广播监听", Toast.LENGTH_SHORT).show();
			// Clears the static chat target, so other screens no longer see this conversation as
			// open.
			CurrentChatToUser.setUserId("");
			CurrentChatToUser.setUserRealName("");
			CurrentChatToUser.setUserHeadPicUrl("");
			CurrentChatToUser.setLocalHeadFile("");
			CurrentChatToUser.setNotifyId(0);
			// Stops and releases any voice message still playing in the adapter.
			MediaPlayer mp = mAdapter.getCurrentPlayMediaPlayer();
			if (mp != null){
				mp.stop();
				mp.release();
			}
		}
		// Finishes the window even when the receiver was already gone.
		finish();
	}
}
