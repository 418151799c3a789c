/*
 * Shows one work plan: its header fetched from the server, a paged list of its execution logs, and
 * an input bar for adding new logs. Network work runs on `MainActivity` pool threads or an
 * `AsyncTask`. Those threads report back by posting numbered messages to three main-thread
 * Handlers (initial data, resource download, upload), and the Handlers update the shared lists,
 * counters and widgets. A new log can be text, a camera or gallery picture, or a held-button voice
 * recording. It is uploaded on a pool thread and, on success, inserted just below the pinned logs
 * and announced to the plan's assistants and starter. Images and audio named in the server data
 * are downloaded into a per-plan cache folder, and their remote URLs in the item HTML are then
 * swapped for local paths.
 */
package net.pelvonia.android.work.plan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanLogItemViewAdapter;
import net.pelvonia.android.adapters.ViewPagerAdapter;
import net.pelvonia.android.chat.ChatSoundMeter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogAudioItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogImgItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the send and "more" buttons, and as the page listener of the
 * one-page function pager, whose page callbacks are all empty.
 */
public class WorkPlanDetailsFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Pull-to-refresh wrapper around the log list; each pull runs a `GetMoreWorkPlanDataTask` for
	 * the next page of 15.
	 */
	private PullToRefreshListView lstData;
	/*工作任务对象*/
	public WorkPlanDetailsItem currentWorkPlanEntity;
	/*任务详情显示控件*/
	private TextView txtTitle,txtTitle2,txtStartUser,txtWorkAssisstantUser,txtWorkCreateTime;
	private TextView txtWorkStartDate,txtWorkEndDate,txtWorkContent,txtShowAndHideLog,txtUploadState;
	private RelativeLayout rlTitle,btnShowAndHideLog;
	private ImageView imgShowAndHideLog;
	public LinearLayout logList;
	private LinearLayout loadingProgress,loadingProgressLog;
	//聊天内容
	private RelativeLayout mBottom;
	private LinearLayout voice_rcd_hint_loading, voice_rcd_hint_rcding,voice_rcd_hint_tooshort,voice_rcd_hint_cancel;
	private RelativeLayout rlBottom,rlFunctions;
	/**
	 * The single layout pins the input bar to the bottom; the multi layout places it above
	 * `rl_functions` while the extra-function panel is open.
	 */
	private RelativeLayout.LayoutParams rlBottomSingleParams,rlBottomMutilParams;
	private ImageView volume;
	private View rcChat_popup;
	private EditText mEditTextContent;
	private ImageButton chatting_mode_btn,mChooseMoreForRecord;
	//语音聊天部分
	private Vibrator myVibrator;
	private Button mBtnRcd;
	private TextView mBtnLoseHandText;
	private TextView mBtnTimeout;
	private ChatSoundMeter mSensor;
	/**
	 * Epoch milliseconds at which the current recording started; the poll task and the finger-up
	 * handler subtract it to get the elapsed time.
	 */
	private long startVoiceT;
	/**
	 * Set for 500 ms after a too-short recording, so the 300 ms delayed runnable started on
	 * finger-down does not switch back to the recording hint.
	 */
	private boolean isShosrt = false;
	/**
	 * True while the voice-recording button is shown in place of the text input.
	 */
	private boolean btn_vocie = false;
	/**
	 * `voiceName` is the full cache path of the recording; `voiceFileName` is just the random UUID
	 * plus ".ogg", reused as the upload id and server file name.
	 */
	private String voiceName;
	private String voiceFileName;
	private RelativeLayout rlLogBottom;

	private Handler mHandler = new Handler();
	
    private InputMethodManager imm; //隐藏输入键盘
    private ConnectivityManager sockMan;//用于检测网络状态
	//参数设定
	private static final int POLL_INTERVAL = 300;// 开始录音后首次检查振幅的延迟（毫秒）
	private int flag = 1;//开关量 1当前没有录音  2当前正在录音
	private ListWorkPlanLogItemViewAdapter mAdapter;
	/*当前显示项目日志总数*/
	private ArrayList<WorkPlanDetailsLogItem> mDataArrays;
	/*当前项目日志的图片和音频数据集合*/
	private ArrayList<WorkPlanDetailsLogImgItem> mLogImgDataArrays;
	private ArrayList<WorkPlanDetailsLogAudioItem> mLogAudioDataArrays;
	/*任务头信息的图片数据集合*/
	private ArrayList<WorkPlanDetailsLogImgItem> mHeaderImgDataArrays = new ArrayList<WorkPlanDetailsLogImgItem>();

	/*
     * 日志置顶相关数据
     */
	private WorkPlanDetailsLogItem topEntity;
	/**
	 * Number of pinned items in `mDataArrays`; it is raised for each pinned item parsed from any
	 * page and changed by pin toggles.
	 */
	private int topLogCount = 0;
	private long setTopTime;
	/**
	 * Scratch lists for `reOrderLogListByTopItem`; both are emptied again before it returns.
	 */
	private ArrayList<WorkPlanDetailsLogItem> mTopItemArrays = new ArrayList<WorkPlanDetailsLogItem>();
	private ArrayList<WorkPlanDetailsLogItem> mRestArrays = new ArrayList<WorkPlanDetailsLogItem>();
	/**
	 * Taken from the fragment arguments; while it is 0, `initFolder` leaves `logCache` null.
	 */
	private int planId = 0;
	/*执行情况临时保存路径*/
	private String logCache;
	/*执行情况上传项初始化*/
	private WorkPlanDetailsLogItem uploadLogEntity;
	/*正在上传的执行情况项*/
	private WorkPlanDetailsLogItem uploadingLogEntity;

	/*当前显示页*/
	private int currentPageIndex;
	/*下拉刷新可用标识*/
	private boolean canPullData = true;
	/*当前显示任务日志最早日期*/
	private String currentEarliestDate;
	/*是否已经初始化日志*/
	private boolean isLogInitialized = false;
	/*拍照保存图像需指定唯一id*/
	private String MsgId;
	private String saveImgFile;
	private String tmpFile;
	/*显示android获取的listview*/
	private ListView mActualListView;
	/**
	 * Inflated view kept across `onCreateView` calls, so returning to the fragment reuses widgets
	 * and loaded data instead of reloading.
	 */
	private View contextView;

	/**
	 * 第一次初始化主数据
	 */
	private Handler initialDataHandler = new Handler() {
        // Message codes: 0 header loaded, 1 first log page loaded, 2 failure with an "errorInfo"
        // text shown as a toast, 3 show the header spinner, 4 show the log spinner, 5 pin toggle
        // accepted by the server.
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                case 0:
                    txtTitle.setText(Html.fromHtml(currentWorkPlanEntity.title));
                    txtTitle2.setText(Html.fromHtml(currentWorkPlanEntity.title));
                    txtStartUser.setText(currentWorkPlanEntity.startUser);
                    txtWorkAssisstantUser.setText(Html.fromHtml(currentWorkPlanEntity.assisstantUsers));
                    txtWorkCreateTime.setText(currentWorkPlanEntity.createTime);
                    txtWorkStartDate.setText(currentWorkPlanEntity.startDate);
                    txtWorkEndDate.setText(currentWorkPlanEntity.endDate);
                    // Content type 1 is rendered without an image getter; any other type goes
                    // through `ToolHelper.imageGetterFromUrl` so that its img tags produce
                    // drawables.
                    if(currentWorkPlanEntity.contentType==1){
                    	txtWorkContent.setText(Html.fromHtml(currentWorkPlanEntity.htmlContent));
                    }else{
                    	txtWorkContent.setText(Html.fromHtml(currentWorkPlanEntity.htmlContent,ToolHelper.imageGetterFromUrl, null));
                    }
                    /*控制任务完成按钮的显示*/
                    getActivity().findViewById(R.id.btn_ok).setVisibility(currentWorkPlanEntity.completeWork==0?View.VISIBLE:View.GONE);
                    /*控制任务修改按钮的显示*/
                    getActivity().findViewById(R.id.btn_edit).setVisibility(currentWorkPlanEntity.canEdit==0?View.GONE:View.VISIBLE);

                    // Starts downloading header images that were not cached; each success comes
                    // back as `downloadLogResourceHandler` message 2, which swaps the URL into the
                    // header HTML.
                    downloadLogImg(2);
					loadingProgress.setVisibility(View.GONE);
					break;
				case 1:
					try{
						//为列表绑定数据对象
						mAdapter = new ListWorkPlanLogItemViewAdapter(getActivity(), mDataArrays);
			    		mActualListView.setAdapter(mAdapter);
						//解决ListView数据更新时“闪屏”问题。
						mActualListView.setCacheColorHint(0);
						loadingProgressLog.setVisibility(View.GONE);

						ILoadingLayout loadingLabels = lstData.getLoadingLayoutProxy();
						// A page holds at most 15 logs, so a short first page means nothing older
						// exists. For example, 9 logs disable pulling and show the "all loaded"
						// label; exactly 15 keep pulling enabled.
						if(mDataArrays.size()==0 || mDataArrays.size()<15){
							canPullData = false;
							loadingLabels.setLastUpdatedLabel("执行情况已全部加载");
						}else{
							loadingLabels.setLastUpdatedLabel(getRefreshLabel());
						}
						
		                isLogInitialized = true;
		                // Resource downloads are queued only after the adapter exists, because
		                // their result messages look items up through `mAdapter.getItemById`.
		                downloadLogImg(1);
		                downloadLogAudio(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 2:
					loadingProgress.setVisibility(View.GONE);
					loadingProgressLog.setVisibility(View.GONE);
					Toast.makeText(getActivity(), msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
					break;
				case 3:
					loadingProgress.setVisibility(View.VISIBLE);
					break;
				case 4:
					loadingProgressLog.setVisibility(View.VISIBLE);
					break;
				case 5:
					// Applied only after the server accepted the toggle. Pinning raises
					// `topLogCount` and stamps `setTopTime`, so `SortByTopDate` moves the item to
					// the top; unpinning returns it to the date-ordered rest.
					topEntity.isTop = !topEntity.isTop;
					if(topEntity.isTop){
						++topLogCount;
					}else{
						--topLogCount;
					}
					topEntity.topDateTime = setTopTime;
					reOrderLogListByTopItem();
					// Jumps to the first row, where the newly pinned item, or the newest remaining
					// pin, now sits.
					mActualListView.setSelection(0);
					loadingProgressLog.setVisibility(View.GONE);
					
					break;
				default:
					break;
				}
            }
            super.handleMessage(msg);
        }
    };
    
	/**
	 * 处理图片和音频多项资源的下载
	 */
	private Handler downloadLogResourceHandler = new Handler() {
        // Message codes: 0 download failed, 1 a log resource was saved, 2 a header image was
        // saved. The bundle carries the event id (the log id), the source URL and the local file
        // path.
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
            	int eventId = msg.getData().getInt("eventId");
            	String sourceUrl = msg.getData().getString("sourceUrl");
            	String fileName = msg.getData().getString("fileName");
                switch(msg.what){
                case 0:
                	if(mAdapter==null){
                		return;
                	}
                	//下载失败
                	WorkPlanDetailsLogItem mItem = mAdapter.getItemById(eventId);
                	// Content types 3 and 5 are audio logs; a failed image download leaves the
                	// item unchanged.
                	if(mItem!=null && (mItem.contentType==3||mItem.contentType==5)){
                		mItem.audioDownloadStr = "服务器语音文件丢失，下载失败";
                		// Looks up the visible row whose view id equals the event id; null means
                		// the row is not on screen, and then only the item object is changed.
                		View mItemView = mActualListView.findViewById(eventId);
                		if(mItemView!=null){
        	                mAdapter.updateItemContent(mItemView, mItem);
                		}
                	}
                	break;
				case 1:
					//日志资源下载完毕
					WorkPlanDetailsLogItem mDownloadLogItem = mAdapter.getItemById(eventId);
					if(mDownloadLogItem!=null){
						// Content types 2 and 4 hold images in HTML, so the remote URL is replaced
						// by the local path. Audio items already point at the local path and only
						// lose their "downloading" text.
						if(mDownloadLogItem.contentType==2||mDownloadLogItem.contentType==4){
							//替换本地地址
							mDownloadLogItem.htmlContent = mDownloadLogItem.htmlContent.replace(sourceUrl, fileName);
						}else{
							mDownloadLogItem.audioDownloadStr="";
						}
						View mDownItemView = mActualListView.findViewById(eventId);
						if(mDownItemView!=null){
							mAdapter.updateItemContent(mDownItemView, mDownloadLogItem);
						}
					}
					break;
				case 2:
					//任务头信息html资源下载完毕
					currentWorkPlanEntity.htmlContent = currentWorkPlanEntity.htmlContent.replace(sourceUrl,fileName);
                    txtWorkContent.setText(Html.fromHtml(currentWorkPlanEntity.htmlContent,ToolHelper.imageGetterFromUrl, null));
				default:
					break;							
                }                
            }
            super.handleMessage(msg);
        }
	};
	
	/*
	 * 对每一条日志上传操作的状态
	 */
	private Handler uploadLogResourceHandler = new Handler() {
        // Message codes: 0 upload started, 1 upload succeeded with the item in `obj`, 2 upload
        // failed or no network, 3 progress with an "uploadedSize" percent text.
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                case 0:
                	txtUploadState.setText("正在上传，请稍后....  0%");
                	loadingProgressLog.setVisibility(View.VISIBLE);
                	break;
				case 1:
					uploadLogEntity = (WorkPlanDetailsLogItem) msg.obj;
					// Always-scroll transcript mode keeps the list at the new row while the data
					// changes; normal mode is restored once the notification is sent.
					mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					// Inserting at `topLogCount` keeps the pinned block intact. With 2 pinned logs
					// the new entry goes to index 2, above every older unpinned log.
					mDataArrays.add(topLogCount,uploadLogEntity);
					mAdapter.notifyDataSetChanged();
					mActualListView.setSelection(lstData.getTop());
					
					/*通知协办人员及任务发起人*/
                    StringBuilder sbRemindUserIds = new StringBuilder();
                    if(!uploadLogEntity.assisstantUserIds.equals("")){
                    	sbRemindUserIds.append(uploadLogEntity.assisstantUserIds);
                    	sbRemindUserIds.append(",");
                    }
                    if(!uploadLogEntity.assisstantGroupIds.equals("")){
						for (ColleagueInfo colleagueInfo : DBManager.getInstance(getActivity()).queryColleagueByGroupIds(uploadLogEntity.assisstantGroupIds)) {
							// Wrapping both sides in commas matches whole ids only: ",5,7,"
							// contains ",7," but not ",57,", so member 7 is skipped while 57 would
							// be added.
							if(!(","+sbRemindUserIds.toString()).contains(","+colleagueInfo.userId+",")){
								sbRemindUserIds.append(colleagueInfo.userId);
								sbRemindUserIds.append(",");
							}
						}
                    }
                    // The plan's starter is notified unless the current user is the starter.
                    if(currentWorkPlanEntity.startUserId!=Integer.parseInt(CurrentUser.getUserId())){
                    	sbRemindUserIds.append(currentWorkPlanEntity.startUserId);
                    	sbRemindUserIds.append(",");
                    }
                    if(sbRemindUserIds.length()>0){
						String offlineMsgStr= CurrentUser.getUserRealName()+"更新了任务计划。";
						// The command is a "#"-separated record: a fixed command name, the plan
						// id, the sender id and a readable message.
						OfflineMsgHelper.sendCmdBroadCast(getActivity(),sbRemindUserIds.toString().substring(0, sbRemindUserIds.length()-1), "ReceiveAddWorkPlanLogTask#"+planId+"#"+CurrentUser.getUserId()+"#"+offlineMsgStr);
                    }
					uploadLogEntity =null;
					loadingProgressLog.setVisibility(View.GONE);
					txtUploadState.setText("正在加载，请稍后....");
					mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					break;
				case 2:
					txtUploadState.setText("正在加载，请稍后....");
					uploadLogEntity = null;
					loadingProgressLog.setVisibility(View.GONE);
					break;
				case 3:
					String uploadedSize = msg.getData().getString("uploadedSize");
					if(uploadedSize==null){
						uploadedSize = "0%";
					}
					// Case 3 continues into the default branch, which only breaks.
					txtUploadState.setText("正在上传，请稍后....  "+uploadedSize);
				default:
					break;							
                }                
            }
            super.handleMessage(msg);
        }
	};
	
	/**
	 * @return 初始化新建执行情况
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A View can have only one parent, so the cached view is detached from its previous
		// container before it is handed back for re-attachment.
		if(contextView!=null){
			ViewGroup parent = (ViewGroup) contextView.getParent();
			if (parent != null) {
				parent.removeView(contextView);
			}
			return contextView;
		}
		contextView =  inflater.inflate(R.layout.menu3_workplan_data_details_form, container, false);
		try {
			//用于跳出输键盘
	    	imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// 实例化手机震动  
	    	myVibrator=(Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	    	//提取网络状态
	    	sockMan  = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        //软键盘默认隐藏，弹出时平移窗口内容
	    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
	    	rlBottomSingleParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	rlBottomSingleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	rlBottomMutilParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	rlBottomMutilParams.addRule(RelativeLayout.ABOVE, R.id.rl_functions);
	        
			//安卓从Activity向Fragment传递参数，通过getArguments
	    	Bundle arguments = getArguments();
			// The fragment must be created with an arguments Bundle; a missing "planId" yields 0.
			planId = arguments.getInt("planId", 0);
	        // Must run before anything builds a file path, because every cache path is `logCache`
	        // plus a name.
	        initFolder();
	                
	        /*****************************************************UI组件初始化******************************************/
	        loadingProgress = (LinearLayout)contextView.findViewById(R.id.ll_progress);
	        loadingProgressLog = (LinearLayout)contextView.findViewById(R.id.ll_progressLog);
	        lstData = (PullToRefreshListView) contextView.findViewById(R.id.listview);
	        ILoadingLayout loadingLabels = lstData.getLoadingLayoutProxy();
	        loadingLabels.setPullLabel("上拉查看更多记录...");
	        loadingLabels.setRefreshingLabel("正在加载，请稍后...");
			loadingLabels.setReleaseLabel("放开加载更多...");
			
			lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					new GetMoreWorkPlanDataTask().execute();
				}
			});
			
			mActualListView = lstData.getRefreshableView();
	        //****给listview添加点击事件****
			mActualListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(rlFunctions.getVisibility()==View.VISIBLE){
			    		rlFunctions.setVisibility(View.GONE);
			    		rlBottom.setLayoutParams(rlBottomSingleParams);
					}
					mEditTextContent.setCursorVisible(false);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return false;
				}
			});
	        
			Button mBtnSend = (Button)contextView.findViewById(R.id.btn_send);
			ImageButton mChooseMore = (ImageButton)contextView.findViewById(R.id.btnChooseMore);
			mChooseMoreForRecord = (ImageButton)contextView.findViewById(R.id.btnChooseMoreForRecord);
	        
			mBtnSend.setOnClickListener(this);
	        mBtnSend.setOnTouchListener(ToolHelper.TouchDark);
	        mChooseMore.setOnTouchListener(ToolHelper.TouchDark);
	        mChooseMore.setOnClickListener(this);
	      	mChooseMoreForRecord.setOnTouchListener(ToolHelper.TouchDark);
	        mChooseMoreForRecord.setOnClickListener(this);
	        
	        
	        rlBottom = (RelativeLayout)contextView.findViewById(R.id.rl_bottom);
	        rlBottom.setLayoutParams(rlBottomSingleParams);
	        mBottom = (RelativeLayout)contextView.findViewById(R.id.btn_bottom);
	        rlFunctions = (RelativeLayout)contextView.findViewById(R.id.rl_functions);
	        rlFunctions.setVisibility(View.GONE);
	        chatting_mode_btn = (ImageButton)contextView.findViewById(R.id.ivPopUp);
	        //声音振幅图标设定
	        volume = (ImageView)contextView.findViewById(R.id.volume);
	        rcChat_popup = contextView.findViewById(R.id.rcChat_popup);
	        voice_rcd_hint_cancel = (LinearLayout)contextView.findViewById(R.id.voice_rcd_hint_cancel);
	        voice_rcd_hint_rcding = (LinearLayout)contextView.findViewById(R.id.voice_rcd_hint_rcding);
	        voice_rcd_hint_loading = (LinearLayout)contextView.findViewById(R.id.voice_rcd_hint_loading);
	        voice_rcd_hint_tooshort = (LinearLayout)contextView.findViewById(R.id.voice_rcd_hint_tooshort);
	        mSensor = new ChatSoundMeter();
	        mEditTextContent = (EditText)contextView.findViewById(R.id.et_sendmessage);
	        //****给输入框添加事件****
	        mEditTextContent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//隐藏掉下面分享功能的块区域
					rlFunctions.setVisibility(View.GONE);
					rlBottom.setLayoutParams(rlBottomSingleParams);
					mEditTextContent.setCursorVisible(true);
					return false;
				}
			});
	        //****给输入框添加输入事件，输入时文本框变化触发事件****
	        mEditTextContent.addTextChangedListener( new  TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Swaps the right-hand control as text appears or disappears. Empty text shows
					// the "more" button, non-empty text shows send, and the input is anchored to
					// the left of whichever is visible.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	if(mEditTextContent.getText().toString().equals("")){
		        		params.addRule(RelativeLayout.LEFT_OF, R.id.btnChooseMore);
		        		mChooseMore.setVisibility(View.VISIBLE);
		        		mBtnSend.setVisibility(View.GONE);
		        		chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
		        	}
		        	else {
		        		params.addRule(RelativeLayout.LEFT_OF, R.id.btn_send);
		        		mChooseMore.setVisibility(View.GONE);
		        		mBtnSend.setVisibility(View.VISIBLE);
		        		chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn);
		        	}
		        	mEditTextContent.setLayoutParams(params);
				}
	        });
	        mBtnRcd = (Button)contextView.findViewById(R.id.btn_rcd);
	        mBtnLoseHandText = (TextView) contextView.findViewById(R.id.voice_rcd_hint_losehandtext);
	        mBtnTimeout = (TextView) contextView.findViewById(R.id.voice_rcd_hint_timeout);
	        chatting_mode_btn.setOnTouchListener(ToolHelper.TouchDark);
	        chatting_mode_btn.setOnClickListener(new View.OnClickListener() {  
	            @Override  
	            public void onClick(View v) {  
		            // Toggles between text mode (input bar and keyboard) and voice mode (record
		            // button); both branches close the function panel.
		            if(btn_vocie){
		            	// 隐藏语音按钮,显示发送按钮、表情按钮 
	   		 			//设置成输入文字模式
	   		 			mBtnRcd.setVisibility(View.GONE);
	   		 			mChooseMoreForRecord.setVisibility(View.GONE);
	   		 			mBottom.setVisibility(View.VISIBLE);
	   		 			btn_vocie = false; 
	   		 			//文字/语音切换按钮设置成"显示键盘"
	   		 			chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
	   		 			mEditTextContent.requestFocus();
						mEditTextContent.setCursorVisible(true);
						//隐藏掉下面分享功能的块区域
						rlFunctions.setVisibility(View.GONE);
						rlBottom.setLayoutParams(rlBottomSingleParams);
	   		 			//将输入法显示出来
	   		 			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		            } else {
	            		mBtnRcd.setVisibility(View.VISIBLE);
	            		mChooseMoreForRecord.setVisibility(View.VISIBLE);
	            		mBottom.setVisibility(View.GONE);
	            		chatting_mode_btn.setBackgroundResource(R.drawable.keyboard1);
	   		 			btn_vocie = true;
	   					//隐藏掉下面分享功能的块区域
	            		rlFunctions.setVisibility(View.GONE);
	            		rlBottom.setLayoutParams(rlBottomSingleParams);
	   					//隐藏掉输入法键盘
	   					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            }  
	            }  
	        });
	        //对录音按钮进行触摸监听
	        mBtnRcd.setOnTouchListener(new View.OnTouchListener() {
	  			@Override
	  			public boolean onTouch(View v, MotionEvent event) {
	  				onTouchEvent(event);
	  				return false;
	  			}
	  		});
		    
			//**********更多功能初始化************
			List<View> listOtherFunctionViews = new ArrayList<View>();
			View workPlanLogOtherFunction = inflater.inflate(R.layout.menu3_workplan_data_details_log_more_func, null);
			listOtherFunctionViews.add(workPlanLogOtherFunction);
			initMoreFuncPage(workPlanLogOtherFunction);
	        
			//****更多图标点击后事件触发器****
	        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(listOtherFunctionViews,getActivity());
	        ViewPager pager = (ViewPager) contextView.findViewById(R.id.otherfunction_viewpager);
	        pager.setOnPageChangeListener(this);
	        // 绑定adapter
	        pager.setAdapter(vpAdapter);			

            /**************数据部分************/
	        //本地资源数据下载队列
        	mLogImgDataArrays = new ArrayList<WorkPlanDetailsLogImgItem>();
        	mLogAudioDataArrays = new ArrayList<WorkPlanDetailsLogAudioItem>();
        	
			mDataArrays = new ArrayList<WorkPlanDetailsLogItem>();
			
			logList = (LinearLayout)contextView.findViewById(R.id.ll_log);
			btnShowAndHideLog = (RelativeLayout)contextView.findViewById(R.id.rl_showAndHideLog);
			txtShowAndHideLog = (TextView)contextView.findViewById(R.id.tv_showAndHideLog);
			imgShowAndHideLog = (ImageView)contextView.findViewById(R.id.iv_showAndHideLog);
			//bottom侧边栏
			rlLogBottom = (RelativeLayout)contextView.findViewById(R.id.rl_bottom);
			//****给显示和关闭日志执行情况按钮添加点击事件****
			btnShowAndHideLog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAndHideLog(v);
				}
			});
			
			txtUploadState = (TextView)contextView.findViewById(R.id.tv_uploadState);
			txtTitle = (TextView)contextView.findViewById(R.id.tv_workPlanTitle);
			txtTitle2 = (TextView)contextView.findViewById(R.id.tv_workPlanTitle2);
			rlTitle = (RelativeLayout)contextView.findViewById(R.id.rl_workPlanTitle);
			txtStartUser = (TextView) contextView.findViewById(R.id.tv_workStarUser);
			txtWorkAssisstantUser = (TextView) contextView.findViewById(R.id.tv_workAssisstantUser);
			txtWorkCreateTime = (TextView) contextView.findViewById(R.id.tv_workCreateTime);
			txtWorkStartDate = (TextView) contextView.findViewById(R.id.tv_workStartDate);
			txtWorkEndDate = (TextView) contextView.findViewById(R.id.tv_workEndDate);
			
			txtWorkContent = (TextView) contextView.findViewById(R.id.tv_workContent);
			txtWorkContent.setAutoLinkMask(android.text.util.Linkify.ALL); 
			txtWorkContent.setMovementMethod(LinkMovementMethod.getInstance());
			// The first call flips the log area from its layout state; if that makes it visible,
			// the first log page starts loading. Passing null skips hiding the keyboard.
			showAndHideLog(null);
			//线程池机制
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// Shows the header spinner before the blocking request; the result arrives
					// later as message 0 or 2.
					initialDataHandler.sendEmptyMessage(3);
	            	initFormData();
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return contextView;
	}
	
	/**
	 * Toggles the log area; the title row and bottom input bar follow its visibility. The first
	 * time it becomes visible, `initData` runs on the single-thread pool, which also runs resource
	 * downloads, so those tasks run one at a time.
	 */
	public void showAndHideLog(View view){
		if(logList.getVisibility()==View.VISIBLE){
			logList.setVisibility(View.GONE);
		}else{
			logList.setVisibility(View.VISIBLE);
		}
		rlTitle.setVisibility(logList.getVisibility());
		/*
		 * 设置展开/收起提示文字
		 */
		String title = "";
		if(logList.getVisibility()==View.VISIBLE){
			title = "点击隐藏执行情况";			
		}else{
			title = "点击显示执行情况";		
		}
		txtShowAndHideLog.setText(title);
		imgShowAndHideLog.setImageDrawable(logList.getVisibility()==View.VISIBLE?getResources().getDrawable(R.drawable.mm_down_submenu):getResources().getDrawable(R.drawable.mm_up_submenu));
		rlBottom.setVisibility(logList.getVisibility());
		//显示日志资料
		if(logList.getVisibility()==View.VISIBLE && !isLogInitialized){
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initialDataHandler.sendEmptyMessage(4);
        			initData();
				}
			});
		}		
		rlLogBottom.setLayoutParams(rlBottomSingleParams);
		rlFunctions.setVisibility(View.GONE);
		mEditTextContent.setCursorVisible(false);
		if(view!=null){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Runs on a pool thread. It posts one fixed form field, parses "WorkPlanEntity" into
	 * `currentWorkPlanEntity`, queues missing header images, and reports message 0, or message 2
	 * on any failure.
	 */
	private void initFormData() {
		 // 任务数据是否获取成功
		boolean done = true;
        JSONObject jsonObj = null;
        try
        {
            URL serverWebApiHandlerUrl = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getString(R.string.server_down_work_plan_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&pid=" + planId + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection connection = null;
            if (ConfigHelper.getUseHttps(getActivity()))
            {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) serverWebApiHandlerUrl.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                connection = https;
            }
            else
            {
                connection = (HttpURLConnection) serverWebApiHandlerUrl.openConnection();
            }

            // Timeouts are stored in string resources as seconds and converted to milliseconds.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // A multipart body with boundary "+++++": one part named `downWorkPlanDetailData` with
            // a fixed value, followed by the closing "\r\n--+++++--\r\n".
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append("+++++");
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"");
            sb.append("downWorkPlanDetailData");
            sb.append("\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToViewWorkPlanDetail");

            byte[] textPart = sb.toString().getBytes("UTF-8");
            byte[] closingBoundary = "\r\n--+++++--\r\n".getBytes("UTF-8");

            connection.connect();

            OutputStream bos = null;
            try
            {
                bos = connection.getOutputStream();
                bos.write(textPart);
                bos.write(closingBoundary);
                bos.flush();
            }
            finally
            {
                DownloadHelper.safeClose(bos);
            }

            int responseCode = connection.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            InputStream inStream = null;
            String responseJson = "";
            try
            {
                inStream = connection.getInputStream();
                // `getContentLength` returns -1 when the length is unknown, so the buffer starts
                // at no less than 1024 bytes.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                for (int counter; (counter = inStream.read(buffer)) > 0;)
                {
                    outStream.write(buffer, 0, counter);
                }
                responseJson = outStream.toString("UTF-8");
            }
            finally
            {
                DownloadHelper.safeClose(inStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, responseJson.substring(0, Math.min(256, responseJson.length())));

            jsonObj = new JSONObject(responseJson);

            // Any non-200 status or a false "Result" counts as failure; for error statuses
            // `getInputStream` already throws, and the outer catch records the failure.
            if (responseCode != 200 || !jsonObj.getBoolean("Result"))
            {
                done = false;
            }
            else if (responseCode == 200 && jsonObj.getBoolean("Result"))
            {
                JSONObject json = null;
                try
                {
                    json = jsonObj.getJSONObject("WorkPlanEntity");
                    currentWorkPlanEntity = new WorkPlanDetailsItem();
                    currentWorkPlanEntity.planId = json.getInt("planId");
                    currentWorkPlanEntity.title = json.getString("title");
                    currentWorkPlanEntity.startUserId = json.getInt("startUserId");
                    currentWorkPlanEntity.startUser = json.getString("startUser");
                    currentWorkPlanEntity.assisstantUsers = json.getString("assisstantUser");
                    currentWorkPlanEntity.assisstantUserIds = json.getString("assisstantUserIds");
					currentWorkPlanEntity.assisstantGroupIds = json.getString("assisstantGroupIds");
                    currentWorkPlanEntity.createTime = json.getString("createTime");
                    currentWorkPlanEntity.startDate = json.getString("startDate");
                    currentWorkPlanEntity.endDate = json.getString("endDate");
                    currentWorkPlanEntity.htmlContent = json.getString("htmlContent");
                    currentWorkPlanEntity.contentType = json.getInt("contentType");
                    currentWorkPlanEntity.completeWork = json.getInt("completeWork");
                    
                    // "imgUrls" arrives as a string holding a JSON array of objects with EventID,
                    // ImgUrl and FileName.
                    currentWorkPlanEntity.imgUrls = new JSONArray(json.getString("imgUrls"));
                    if(currentWorkPlanEntity.imgUrls.length()>0){
                		for (int i = 0; i < currentWorkPlanEntity.imgUrls.length(); i++) {
            				JSONObject mJson = currentWorkPlanEntity.imgUrls.getJSONObject(i);
            				WorkPlanDetailsLogImgItem mLogImgItem = new WorkPlanDetailsLogImgItem();
            				mLogImgItem.eventId = mJson.getInt("EventID");
            				mLogImgItem.imgUrl = mJson.getString("ImgUrl");
            				mLogImgItem.fileName = mJson.getString("FileName");
            				File file = new File(logCache, mLogImgItem.fileName);
            				// Cached images are substituted at once. If ImgUrl "/up/p.jpg" has
            				// FileName "p.jpg" already in the cache, the HTML gets `logCache` +
            				// "p.jpg" in its place; otherwise the item waits in the header
            				// download queue.
            				if(!file.exists()){
                				mHeaderImgDataArrays.add(mLogImgItem);
            				}else{
                				currentWorkPlanEntity.htmlContent = currentWorkPlanEntity.htmlContent.replace(mLogImgItem.imgUrl, logCache+mLogImgItem.fileName);
            				}
                		}
                    }
                    // Kept at 0 when "canEdit" is absent; the inner catch stops that case from
                    // failing the whole load.
                    currentWorkPlanEntity.canEdit = 0;
                    //缺少canEdit时保持默认值，不影响加载结果
                    try
                    {
                        currentWorkPlanEntity.canEdit = json.getInt("canEdit");
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                catch (JSONException e){
                	done = false;
    				e.printStackTrace();
    			}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            done = false;
        }
        // Exactly one result message is sent, whatever happened above, so the header spinner shown
        // by message 3 is hidden either way.
        Message msg = initialDataHandler.obtainMessage();
    	Bundle bundle = new Bundle();
        if (!done)
        {
            msg.what = 2;
			bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);
			msg.sendToTarget();
        }
        else
        {
        	msg.what = 0;
        	msg.sendToTarget();
        }
	}
	
	/**
	 * 初始化更多操作的block
	 */
	private void initMoreFuncPage(View otherFunctionView) {
		// Each button first moves work onto a pool thread, which then requests permissions or
		// starts the chooser. A picture result comes back to `onActivityResult` with request code
		// 1002 (camera) or 1003 (gallery).
		ImageButton btnTakePic = (ImageButton)otherFunctionView.findViewById(R.id.btn_takePic);
        btnTakePic.setOnTouchListener(ToolHelper.TouchDark);
        btnTakePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						 PermissionsUtil.requestPermission(getActivity(), new PermissionListener() {
							 @Override
							 public void permissionGranted(@NonNull String[] permission) {
								 // A fresh id and target file are chosen per shot; the camera
								 // writes to the fixed temporary ".Pic.jpg" in the cache folder,
								 // which `processResultFromCamera` converts into `saveImgFile`.
								 MsgId = UUID.randomUUID().toString();
								 saveImgFile = logCache+MsgId+".jpg";
								 tmpFile = logCache+".Pic.jpg";
								 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								 File tmpPicFile = new File(logCache, ".Pic.jpg");
								 if(Build.VERSION.SDK_INT <= 23){
									 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPicFile));
								 }else{
									 intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity().getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, tmpPicFile));
								 }
						         startActivityForResult(intent, 1002);
							 }
							 
							 @Override
							 public void permissionDenied(@NonNull String[] permission) {
							 }
						 }, Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				});
			}
		});

		ImageButton btnChoosePic = (ImageButton)otherFunctionView.findViewById(R.id.btn_choosePic);
        btnChoosePic.setOnTouchListener(ToolHelper.TouchDark);
        btnChoosePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						// The target name starts as ".jpg"; `processResultFromGallery` changes it
						// to ".gif" for GIF picks.
						MsgId = UUID.randomUUID().toString();
						saveImgFile = logCache+MsgId+".jpg";
						Intent intent = new Intent();
						intent.setType("image/*"); 
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(Intent.createChooser(intent, "选取图片发送"), 1003);
					}
				});
			}
		});
		
	}	
		
	/**
	 * Request codes: 1002 camera, 1003 gallery, 1004 the log pop-up menu; results that are not
	 * RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if(requestCode==1002) {
            if(resultCode == Activity.RESULT_OK){
            	try{
            		// If processing throws, `sendLogImg` is skipped and a failure toast is shown.
            		processResultFromCamera();
	    	    	sendLogImg();
	            } catch(IOException ex){
	                Toast.makeText(getActivity(), "发送图片失败", Toast.LENGTH_SHORT).show();
	                ex.printStackTrace();
	            }
            }		
		}else if(requestCode==1003){
        	if(resultCode == Activity.RESULT_OK) {
        		if(processResultFromGallery(resultData)){
        			sendLogImg();
        		}
        	}
		}else if(requestCode==1004){
        	if(resultCode == Activity.RESULT_OK) {
    			// The pop-up menu returns the chosen log id; 0 means nothing was chosen.
    			final int logId = resultData.getIntExtra("logId", 0);
    			if(logId==0){
    				return;
    			}
    			/*
    			 * 1：解析项目日志弹出菜单
    			 * 2：调用置顶服务器端接口，进行日志项置顶操作
    			 */
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                    	try {
            				// The item is looked up through the adapter, which exists once the
            				// first log page is shown.
            				topEntity = mAdapter.getItemById(logId);
            				if(topEntity==null){
            					return;
            				}
            				initialDataHandler.sendEmptyMessage(4);
            				/*
            				 * 置顶、取消置顶的时间戳
            				 */
            				setTopTime = Calendar.getInstance().getTimeInMillis();
            				setTopToServer(topEntity.id);
                    	} catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
        	}
		}
	}

	/**
	 * Runs on a pool thread. It checks the network, posts the toggle time for one log id, and
	 * reports message 5 on success or 2 with an error text; message 5 ignores its bundle text.
	 */
	private void setTopToServer(final int logId) {
       Message msg = initialDataHandler.obtainMessage();
       Bundle bundle = new Bundle();
       NetworkInfo info = sockMan.getActiveNetworkInfo();
       if(info==null){
   		msg.what = 2;
		bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
       }else{
           String sType = info.getTypeName();
   	       // A network counts only if it is connected and its type name is wifi, mobile or
   	       // cellular, compared in lower case; "WIFI" passes, while "ETHERNET" or a disconnected
   	       // wifi fails.
   	       if(!info.isConnected() || !(sType.toLowerCase().equals("wifi") || sType.toLowerCase().equals("mobile") || sType.toLowerCase().equals("cellular"))){
        		msg.what = 2;
        		bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
   	       }else{
	           	Boolean isSuccess = false;
	   	        JSONObject jsonObj = null;
	   	        try
	   	        {
	   	        	String urlStr = ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_set_work_plan_log_top_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&logid="+logId;
	   	            URL url = new URL(urlStr);
	
	   	            HttpURLConnection connection = null;
	   	            if (ConfigHelper.getUseHttps(getActivity()))
	   	            {
	   	                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
	   	                {
	   	                    ToolHelper.trustAllHosts();
	   	                }
	   	                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
	   	                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
	   	                {
	   	                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
	   	                }
	   	                connection = httpsConnection;
	   	            }
	   	            else
	   	            {
	   	                connection = (HttpURLConnection) url.openConnection();
	   	            }
	   	            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
	   	            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
	   	            connection.setDoInput(true);
	   	            connection.setDoOutput(true);
	   	            connection.setUseCaches(false);
	   	            connection.setRequestMethod("POST");
	   	            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");
	   	        	//用于表单提交
	   	        	StringBuilder sbAddParams = new StringBuilder();
	   	            sbAddParams.append("--");
	   	            sbAddParams.append("+++++");
	   	            sbAddParams.append("\r\n");
	   	            sbAddParams.append("Content-Disposition: form-data; name=\"");
	   	            sbAddParams.append("setTopParam");
	   	            sbAddParams.append("\";");
	   	            sbAddParams.append("\r\n");
	   	            sbAddParams.append("\r\n");
	   	            sbAddParams.append(setTopTime);
	
	   	            byte[] addParam = sbAddParams.toString().getBytes("UTF-8");
	   	            byte[] closingBoundary = "\r\n--+++++--\r\n".getBytes("UTF-8");
	
	   	            connection.connect();
	
	   	            OutputStream bos = null;
	   	            try
	   	            {
	   	                bos = connection.getOutputStream();
	   	                bos.write(addParam);
	   	                bos.write(closingBoundary);
	   	                bos.flush();
	   	            }
	   	            finally
	   	            {
	   	                DownloadHelper.safeClose(bos);
	   	            }
	
	   	            int responseCode = connection.getResponseCode();
	
	   	            Log.d(TAG, "response code: " + responseCode);
	   	            Log.d(TAG, "response headers: " + connection.getHeaderFields());
	
	   	            InputStream inStream = null;
	   	            String responseJson = "";
	   	            try
	   	            {
	   	                inStream = connection.getInputStream();
	   	                ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
	   	                byte[] buffer = new byte[1024];
	   	                for (int counter; (counter = inStream.read(buffer)) > 0;)
	   	                {
	   	                    outStream.write(buffer, 0, counter);
	   	                }
	   	                responseJson = outStream.toString("UTF-8");
	   	            }
	   	            finally
	   	            {
	   	                DownloadHelper.safeClose(inStream);
	   	            }
	
	   	            Log.d(TAG, "got response from server");
	   	            Log.d(TAG, responseJson.substring(0, Math.min(256, responseJson.length())));
	
	   	            jsonObj = new JSONObject(responseJson);
	
	   	            if (responseCode == 200 && jsonObj.getBoolean("Result"))
	   	            {
	   	               isSuccess = true;
	   	            }
	   	        }
	   	        catch (Exception e)
	   	        {
	   	            e.printStackTrace();
	   	        }
	   	        if (!isSuccess)
	   	        {
	   	            msg.what = 2;
	     			bundle.putString("errorInfo", "操作失败，请重试");
	   	        }
	   	        else
	   	        {
	   	        	msg.what = 5;
	     			bundle.putString("errorInfo", "操作成功");
	   	        }
   	        }
       	}
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Rebuilds `mDataArrays` as pinned items by `topDateTime` descending, followed by the rest by
	 * `opDateTime` descending. With pins A (200) and B (100) and unpinned C (10:00) and D (11:00),
	 * the result is A, B, D, C.
	 */
	private void reOrderLogListByTopItem() {
		for (WorkPlanDetailsLogItem mItem : mDataArrays) {
			if(mItem.isTop){
				mTopItemArrays.add(mItem);	
			}else{
				mRestArrays.add(mItem);
			}				
		}
		mDataArrays.clear();
		/*先排序非置顶项目*/
		Collections.sort(mRestArrays, new SortByDate());
		// The rest go into the emptied list first, and the pinned block is then inserted at index
		// 0 in front of them.
		mDataArrays.addAll(0, mRestArrays);
		mRestArrays.clear();
		/*再排序置顶项目*/
		if(mTopItemArrays.size()>0){
			Collections.sort(mTopItemArrays, new SortByTopDate());
			mDataArrays.addAll(0, mTopItemArrays);
			mTopItemArrays.clear();
		}
	}	
	
    /**
     * Compress and rotate the image if necessary.
     * The created image is saved into the dest URI.
     * @throws IOException 
     */
    private void processResultFromCamera() throws IOException {
    	// Reads the EXIF orientation from the camera's temporary file, scales it to the configured
    	// maximum size, and rotates when needed. It then writes a quality-100 JPEG to
    	// `saveImgFile`, copies the EXIF data over, and deletes the temporary file. If reading
    	// EXIF fails, the rotation stays 0.
    	int rotate = 0;
        ExifHelper exif = new ExifHelper();
        try {
           exif.createInFile(tmpFile);
           exif.readExifData();
           rotate = exif.getOrientation();
       } catch (IOException e) {
    	   e.printStackTrace();
       }
    	Uri mDest = Uri.fromFile( new File(saveImgFile));
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), getActivity());
        // Throwing here makes `onActivityResult` skip `sendLogImg` and show its own failure toast
        // after this one.
        if(bitmap == null) {
        	Toast.makeText(getActivity(), "拍照失败，请重试", Toast.LENGTH_SHORT).show();
			cleanup(tmpFile, bitmap);
            throw new IOException("拍照失败");
        }

        if (rotate != 0) {
        	bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }
            
        OutputStream os = getActivity().getContentResolver().openOutputStream(mDest);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        // Restore exif data to file
        exif.createOutFile(mDest.getPath());
        exif.writeExifData();
        
		cleanup(tmpFile, bitmap);
    }
    
    /**
     * Accepts only JPEG, PNG or GIF; any other type returns false so nothing is sent. GIFs are
     * copied byte for byte into a ".gif" file, while the others are scaled, rotated and re-encoded
     * as a quality-100 JPEG, even when the source was PNG.
     */
    @SuppressWarnings("deprecation")
	private boolean processResultFromGallery(Intent data) {
        Uri uri = data.getData();
        String uriString = uri.toString();
        String mime = ToolHelper.getMimeType(uriString, getActivity());

        if(!"image/jpeg".equalsIgnoreCase(mime) && !"image/png".equalsIgnoreCase(mime) && !"image/gif".equalsIgnoreCase(mime)) {
    		Toast.makeText(getActivity(), "对不起，只能发送图片文件", Toast.LENGTH_SHORT).show();
            return false;
        }
    	
        if(mime.equalsIgnoreCase("image/gif")){
        	InputStream is = null;
        	FileOutputStream os = null;
        	try {
        		// The file extension decides the later upload name and MIME type, so a GIF must
        		// not keep the ".jpg" name.
        		saveImgFile = saveImgFile.replace(".jpg", ".gif");
                is = ToolHelper.getInputStreamFromUriString(uriString, getActivity());
                os = new FileOutputStream(saveImgFile);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                return true;
            } catch(IOException ex) { 
            	ex.printStackTrace();
            	Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
    			return false;
            } finally {
            	DownloadHelper.safeClose(is);
            	DownloadHelper.safeClose(os);
            }
        }else{
        	OutputStream os = null;
            Bitmap bitmap = null;
            try {
            	bitmap = ToolHelper.getScaledBitmap(uriString, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
						Integer.parseInt(getString(R.string.chat_take_pic_maxheight)),
    					getActivity());
            } catch(IOException ex) { 
            	ex.printStackTrace();
            }
            if(bitmap == null) {
				Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
                return false;
            }

            int rotate = ToolHelper.getImageOrientation(getActivity(), uri);
            if (rotate!=0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                try {
                    // If the rotated copy runs out of memory, the unrotated bitmap is kept and
                    // sent instead.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (OutOfMemoryError oom) {}
            }
            
            Uri mDest = Uri.fromFile(new File(saveImgFile));
            try {
                os = getActivity().getContentResolver().openOutputStream(mDest);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
                bitmap.recycle();
                return false;
            }
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}
			bitmap.recycle();
			System.gc();
            return true;
        }
    }
    
	/**
	 * Cleans up temporary files.
	 * @param filePath
	 * @param bitmap
	 */
	private void cleanup(String filePath, Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
		System.gc();
    }
    
	/**
	 * Creates `<cache>/WorkPlan/<planId>/` one level at a time, since `mkdir` does not create
	 * parents. For planId 42, `logCache` becomes ".../WorkPlan/42/".
	 */
	private void initFolder(){	
		if(planId==0){
			return;
		}
		logCache = ToolHelper.getAppCacheDirectoryPath(getActivity()) + "/WorkPlan/";
		File f = new File(logCache);
		if (!f.exists()) {
			f.mkdir();  
		}
		
		logCache = logCache+planId+"/";
		f = new File(logCache);
        if (!f.exists()) {
        	f.mkdir();   
        }
	}
	
	/**
	 * Both "more" buttons toggle the picture panel. Opening it hides the keyboard, switches voice
	 * mode back to text mode, and lifts the input bar above the panel.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_send:
			sendLogText();
			break;
		case R.id.btnChooseMore:
		case R.id.btnChooseMoreForRecord:
        	if(rlFunctions.getVisibility()==View.VISIBLE){
        		rlFunctions.setVisibility(View.GONE);
        		rlBottom.setLayoutParams(rlBottomSingleParams);
        		mEditTextContent.requestFocus();
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        		mEditTextContent.setCursorVisible(true);
        	}
        	else {
        		rlFunctions.setVisibility(View.VISIBLE);
    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                rlBottom.setLayoutParams(rlBottomMutilParams);
				mEditTextContent.setCursorVisible(false);
				//语音隐藏
        		if(btn_vocie){
					mBtnRcd.setVisibility(View.GONE);
					mChooseMoreForRecord.setVisibility(View.GONE);
					mBottom.setVisibility(View.VISIBLE);
					btn_vocie = false; 
					chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
				}
        	}
			break;
		}
	}
	
	/**
	 * Reads `uploadingLogEntity`, not the field of the same name as this local, so the JSON always
	 * describes the item that `uploadLogToServer` is sending.
	 */
	private JSONObject getUploadLogJsonObject() throws Exception
	{
	    JSONObject competeJsonObj = new JSONObject();
	    WorkPlanDetailsLogItem uploadLogEntity = uploadingLogEntity;

	    competeJsonObj.put("planId", uploadLogEntity.planId);
	    competeJsonObj.put("assisstantUserIds", uploadLogEntity.assisstantUserIds);
	    competeJsonObj.put("assisstantGroupIds", uploadLogEntity.assisstantGroupIds);
	    competeJsonObj.put("uploadHtmlContent", uploadLogEntity.uploadHtmlContent);
	    competeJsonObj.put("contentType", uploadLogEntity.contentType);
	    competeJsonObj.put("audioTime", uploadLogEntity.audioTime);
		return competeJsonObj;
	}
	
	//发送文字
	private void sendLogText() {
		// Text logs use upload kind 0 and display type 1; the text is trimmed, and whitespace-only
		// input only shows a toast.
		if (currentWorkPlanEntity == null) {
			Toast.makeText(getActivity(), "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		String content = mEditTextContent.getText().toString();
		String strContent = content.trim();
		if (strContent.length()>0) {
			uploadLogEntity = new WorkPlanDetailsLogItem();
			uploadLogEntity.planId = currentWorkPlanEntity.planId;
			uploadLogEntity.assisstantUserIds = currentWorkPlanEntity.assisstantUserIds;
			uploadLogEntity.assisstantGroupIds = currentWorkPlanEntity.assisstantGroupIds;
			uploadLogEntity.uploadLogType = 3;
			uploadLogEntity.htmlContent = strContent;
			/*日志内容类型，0:纯文本；1:图片文件上传；2:音频文件上传*/
			uploadLogEntity.uploadHtmlContent = strContent;
			uploadLogEntity.logContentType =0;
			uploadLogEntity.contentType =1;
			uploadLogEntity.userId = CurrentUser.getUserId();
			uploadLogEntity.userName = CurrentUser.getUserRealName();
			// The time is formatted and then parsed back, so `opDateTime` has the same precision
			// as the shown string that `SortByDate` compares.
			uploadLogEntity.opTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
			uploadLogEntity.isTop = false;
			try {
				uploadLogEntity.opDateTime = ToolHelper.dateTimeFormater.get().parse(uploadLogEntity.opTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Clearing the input fires `afterTextChanged`, which hides the send button and shows
			// "more" again.
			mEditTextContent.setText("");
			uploadLogResource();
		}else{
			Toast.makeText(getActivity(), "请输入要发送的内容", Toast.LENGTH_SHORT).show();
		}
	}
	
	//发送图片
	private void sendLogImg(){
		// Image logs use upload kind 1 and display type 2. The item shows the local file in an img
		// tag, while `uploadHtmlContent` carries the server path the file will have.
		if (currentWorkPlanEntity == null) {
			Toast.makeText(getActivity(), "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		uploadLogEntity = new WorkPlanDetailsLogItem();
		uploadLogEntity.planId = currentWorkPlanEntity.planId;
		uploadLogEntity.uploadId = MsgId;
		// Keeps the leading dot, giving ".jpg" or ".gif", which later picks the upload MIME type.
		uploadLogEntity.uploadImgExtension = saveImgFile.substring(saveImgFile.lastIndexOf('.'));
		uploadLogEntity.assisstantUserIds = currentWorkPlanEntity.assisstantUserIds;
		uploadLogEntity.assisstantGroupIds = currentWorkPlanEntity.assisstantGroupIds;
		/*上传实体数据MobileUpload/WorkPlanCache/的默认目录+数据上传ID*/
		uploadLogEntity.uploadLogType = 2;
		// For plan 42 and id "u1" with ".jpg", this yields
		// "/MobileUpload/WorkPlanCache/42/u1.jpg".
		String uploadHtmlContent = "/MobileUpload/WorkPlanCache/"+uploadLogEntity.planId+"/"+MsgId+uploadLogEntity.uploadImgExtension;
		uploadLogEntity.htmlContent = "";
		uploadLogEntity.htmlContent = "<img src=\""+saveImgFile+"\" />";
		uploadLogEntity.localResourceFile = saveImgFile;
		uploadLogEntity.localImgUrls = new String[]{ImageUtil.getImageUrlToUri(saveImgFile).toString()};
		uploadLogEntity.uploadHtmlContent = uploadHtmlContent; /*上传服务器执行情况过程时，替换本地路径为服务器端地址*/
		/*日志内容类型，0:纯文本；1:图片文件上传；2:音频文件上传*/
		uploadLogEntity.logContentType =1;
		uploadLogEntity.contentType =2;
		uploadLogEntity.userId = CurrentUser.getUserId();
		uploadLogEntity.userName = CurrentUser.getUserRealName();
		uploadLogEntity.opTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
		uploadLogEntity.isTop = false;
		try {
			uploadLogEntity.opDateTime = ToolHelper.dateTimeFormater.get().parse(uploadLogEntity.opTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		uploadLogResource();
    }
	
	//发送音频
	private void sendLogAudio(long len) {
		// Audio logs use upload kind 2 and display type 3; `len` is whole seconds, stored as a
		// duration text such as 7 becoming `7"`.
		if (currentWorkPlanEntity == null) {
			Toast.makeText(getActivity(), "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		uploadLogEntity = new WorkPlanDetailsLogItem();
		uploadLogEntity.planId = currentWorkPlanEntity.planId;
		uploadLogEntity.uploadId = voiceFileName.replace(".ogg", "");				
		uploadLogEntity.assisstantUserIds = currentWorkPlanEntity.assisstantUserIds;
		uploadLogEntity.assisstantGroupIds = currentWorkPlanEntity.assisstantGroupIds;
		uploadLogEntity.uploadLogType = 3;
		String uploadHtmlContent = "/MobileUpload/WorkPlanCache/"+uploadLogEntity.planId+"/"+voiceFileName;
		uploadLogEntity.audioUrl = voiceName;
		uploadLogEntity.localResourceFile = voiceName;
		/*本地录音无需下载，下载提示为空*/
		uploadLogEntity.audioDownloadStr = "";
		uploadLogEntity.htmlContent = "";
		uploadLogEntity.uploadHtmlContent = uploadHtmlContent; /*上传服务器执行情况过程时，替换本地路径为服务器端地址*/
		uploadLogEntity.audioTime = len+"\"";
		/*日志内容类型，0:纯文本；1:图片文件上传；2:音频文件上传*/
		uploadLogEntity.logContentType =2;
		uploadLogEntity.contentType =3;
		uploadLogEntity.userId = CurrentUser.getUserId();
		uploadLogEntity.userName = CurrentUser.getUserRealName();
		uploadLogEntity.opTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance().getTime());
		uploadLogEntity.isTop = false;
		try {
			uploadLogEntity.opDateTime = ToolHelper.dateTimeFormater.get().parse(uploadLogEntity.opTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		uploadLogResource();
	}
	
    /**
     * Snapshots `uploadLogEntity` into a final local, because the field can be replaced by the
     * next send before the pool thread runs. The synchronized block makes concurrent uploads run
     * one after another.
     */
    private void uploadLogResource() {
    	final WorkPlanDetailsLogItem entity = uploadLogEntity;
    	MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
            	//重置上传进度
            	uploadLogResourceHandler.sendEmptyMessage(0);
            	NetworkInfo info = sockMan.getActiveNetworkInfo();
        		if(info==null){
            		// The failure is delayed a second so the "uploading" state is visible; the
            		// runnable runs on the handler's main thread, where the Toast may be shown.
            		uploadLogResourceHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
		            		uploadLogResourceHandler.sendEmptyMessage(2);
		                	Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
						}
					}, 1000);
        		}else{
                    String sType = info.getTypeName();
            	    if(!info.isConnected() || !(sType.toLowerCase().equals("wifi") || sType.toLowerCase().equals("mobile") || sType.toLowerCase().equals("cellular"))){
                		uploadLogResourceHandler.postDelayed(new Runnable() {
    						@Override
    						public void run() {
    		            		uploadLogResourceHandler.sendEmptyMessage(2);
    		                	Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
    						}
    					}, 1000);
            	    }else{
            	    	synchronized (WorkPlanDetailsFragment.this) {
            	    		uploadingLogEntity = entity;
            	    		uploadLogToServer();
            	    	}
            	    }
        		}
            }
        });
	}

	/**
	 * Sends `uploadingLogEntity` in one POST. Text is a single JSON part; pictures and audio add a
	 * second part streamed from the local file, with progress messages (3) along the way. On
	 * success the server's new id is stored and message 1 is sent; otherwise message 2.
	 */
	@SuppressWarnings("unused")
	private void uploadLogToServer() {
		boolean done = false;
        JSONObject jsonObj = null;
        WorkPlanDetailsLogItem uploadLogEntity = uploadingLogEntity;
        FileInputStream fileStream = null;
        try {
        	String urlStr = ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_upload_work_plan_log_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid="+CurrentUser.getUserId();
            URL url = new URL(urlStr);
            HttpURLConnection connection = null;
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");
            
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append("+++++");
            sb.append("\r\n");
    		// Upload kind 0 sends only the JSON part; kinds 1 and 2 also attach the file.
    		if (uploadLogEntity.logContentType == 0) {
    			//针对纯文本类型，只进行一次提交
                sb.append("Content-Disposition: form-data; name=\"");
                sb.append("uploadLogContent");
                sb.append("\";");
                sb.append("\r\n");
                sb.append("\r\n");
                sb.append(getUploadLogJsonObject().toString());
                
				byte[] textPart = sb.toString().getBytes("UTF-8");
	            byte[] closingBoundary = "\r\n--+++++--\r\n".getBytes("UTF-8");
	
	            connection.connect();
	
	            OutputStream bos = null;
	            try
	            {
	                bos = connection.getOutputStream();
	                bos.write(textPart);
	                bos.write(closingBoundary);
	                bos.flush();
	            }
	            finally
	            {
	                DownloadHelper.safeClose(bos);
	            }
			}else{
	    		//用于表单提交
                sb.append("Content-Disposition: form-data; name=\"");
                sb.append("uploadLogContent");
                sb.append("\";");
                sb.append("\r\n");
                sb.append("\r\n");
                sb.append(getUploadLogJsonObject().toString());

                sb.append("\r\n");
                sb.append("--");
                sb.append("+++++");
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"");
                sb.append("file");
                sb.append("\";");
                sb.append(" filename=\"");
                Uri target = null;
                String mimeType = "";
                String resourceFileName = "";
                // Kind 1 names the file by upload id plus image extension, typed image/gif or
                // image/jpeg; kind 2 names it upload id plus ".ogg", typed application/ogg.
                switch (uploadLogEntity.logContentType) {
                case 1: {
                	//图文
            		target = Uri.parse(uploadLogEntity.localResourceFile);
                	resourceFileName = uploadLogEntity.uploadId+uploadLogEntity.uploadImgExtension;
                	mimeType = uploadLogEntity.uploadImgExtension.equals(".gif") ? "image/gif":"image/jpeg";
                }
                	break;
                case 2: {
                	//音频
            		target = Uri.parse(uploadLogEntity.localResourceFile);
                	resourceFileName = uploadLogEntity.uploadId+".ogg";
                	mimeType = "application/ogg";
                }
                	break;
                }
                sb.append(resourceFileName);
                sb.append("\"");
                sb.append("\r\n");
                sb.append("Content-Type: ");
                sb.append(mimeType);
                sb.append("\r\n");
                sb.append("\r\n");

				byte[] textPart = sb.toString().getBytes("UTF-8");
                byte[] closingBoundary = "\r\n--+++++--\r\n".getBytes("UTF-8");

            	fileStream = new FileInputStream(target.getPath());
            	OpenForReadResult result = new OpenForReadResult(target, fileStream, ToolHelper.getMimeTypeFromPath(target.getPath()), fileStream.getChannel().size());
            	
                // Total body size is header part, file and closing boundary; the closing boundary
                // is 13 bytes. A 300-byte header and a 50000-byte file give 50313.
                int contentLength = textPart.length + closingBoundary.length;
                if (result.length >= 0) {
                    contentLength += result.length;
                } else {
                    contentLength = -1;
                }
                int fileSize = contentLength;
                Log.v(TAG, "需上传文件大小: "+fileSize);
                // A known length allows fixed-length streaming; an unknown length, or API below 8,
                // switches to 16 KB chunks.
                boolean useChunking = Build.VERSION.SDK_INT < 8 || contentLength == -1;
                if(!useChunking) {
                    connection.setFixedLengthStreamingMode(contentLength);
                } else {
                    connection.setChunkedStreamingMode(16384);
                    connection.setRequestProperty("Transfer-Encoding", "chunked");
                }
        		
                connection.connect();
                
                OutputStream bos = null;
                OpenForReadResult outCome = result;
                int copiedBytes = 0;
                try{
                    bos = connection.getOutputStream();
                    bos.write(textPart);
                    copiedBytes = textPart.length;
                    long copiedLastLog = 0;

                    int numRead = 0;
                    // Read buffers are sized from `available()`, capped at 16384 bytes, and
                    // resized after each read.
                    byte[] buffer = new byte[Math.min(outCome.inputStream.available(), 16384)];
                    int bufferSize = buffer.length;
                    while ((numRead = outCome.inputStream.read(buffer, 0, bufferSize)) > 0) {
                        bos.write(buffer, 0, numRead);
                        copiedBytes += numRead;
                        if (copiedBytes > copiedLastLog + 100 * 1024) {
                            Log.d(TAG, "已上传 " + copiedBytes + " of " + fileSize + " bytes");
                            copiedLastLog = copiedBytes;
                        }
                        bufferSize = Math.min(outCome.inputStream.available(), 16384);
                        //通过handler向主UI界面，提交上传进度
	    				Message msg = uploadLogResourceHandler.obtainMessage();
	    				msg.what = 3;
	    				Bundle bundle = new Bundle();
	    				// The percentage counts header bytes as sent, using integer division:
	    				// 25300 of 50313 bytes shows "50%".
	    				bundle.putString("uploadedSize", (copiedBytes*100)/fileSize+ "%");
	    				msg.setData(bundle);
	    				msg.sendToTarget();
	    				Log.d(TAG, "当前进度 " + (copiedBytes*100)/fileSize + "%");
                    }
                    bos.write(closingBoundary);
                    copiedBytes += closingBoundary.length;
                    /*====发送完毕==设置进度、显示提示*/
	                bos.flush();
    				// After the closing boundary, the copied bytes equal the total, so this last
    				// message reports 100%.
    				Message msg = uploadLogResourceHandler.obtainMessage();
    				msg.what = 3;
    				Bundle bundle = new Bundle();
    				bundle.putString("uploadedSize", (copiedBytes*100)/fileSize + "%");
    				msg.setData(bundle);
    				msg.sendToTarget();
    				Log.d(TAG, "当前进度 " + (copiedBytes*100)/fileSize + "%");
                }
                finally
                {
                    DownloadHelper.safeClose(outCome.inputStream);
                    DownloadHelper.safeClose(bos);
                }

                Log.d(TAG, "已上传 " + copiedBytes + " of " + fileSize);
            }

            int responseCode = connection.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            InputStream inStream = null;
            String responseJson = "";
            try
            {
                inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                for (int counter; (counter = inStream.read(buffer)) > 0;)
                {
                    outStream.write(buffer, 0, counter);
                }
                responseJson = outStream.toString("UTF-8");
            }
            finally
            {
                DownloadHelper.safeClose(inStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, responseJson.substring(0, Math.min(256, responseJson.length())));

            jsonObj = new JSONObject(responseJson);

            if (responseCode == 200 && jsonObj.getBoolean("Result"))
            {
            	done = true;
            	// Storing the server id makes the new row usable for pinning and for resource
            	// lookups by id.
            	uploadLogEntity.id = jsonObj.getInt("newLogId");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DownloadHelper.safeClose(fileStream);
        }
        if (!done)
        {
        	uploadLogResourceHandler.sendEmptyMessage(2);
        }
        else
        {
        	uploadLogResourceHandler.obtainMessage(1, uploadLogEntity).sendToTarget();
        }
	}
	
	/**
	 * Loads the next page on a pull. A page of fewer than 15 shows the "all loaded" label, but
	 * pulling is turned off only when a request returns no items.
	 */
	private class GetMoreWorkPlanDataTask extends AsyncTask<Void, Void, List<WorkPlanDetailsLogItem>> {
		@Override
		protected List<WorkPlanDetailsLogItem> doInBackground(Void... params) {
			try {
				if(canPullData){
					++currentPageIndex;
					ArrayList<WorkPlanDetailsLogItem> result = downloadWorkPlanLogData(currentPageIndex);
					if(result.size()>0){
						currentEarliestDate = result.get(result.size()-1).opTime;
					}					
					return result;					
				}else{
					return new ArrayList<WorkPlanDetailsLogItem>();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new ArrayList<WorkPlanDetailsLogItem>();
		}

		@Override
		protected void onPostExecute(List<WorkPlanDetailsLogItem> result) {
			try {
				ILoadingLayout loadingLabels = lstData.getLoadingLayoutProxy();
				if(result.size()>0){
				    // Older pages are appended at the end, below the newest items.
				    mDataArrays.addAll(result);
					mAdapter.notifyDataSetChanged();
					mActualListView.setSelection(mActualListView.getCount() - 1);
					if(result.size()<15){
						Toast.makeText(getActivity(), "执行情况已全部加载", Toast.LENGTH_SHORT).show();
						loadingLabels.setLastUpdatedLabel("执行情况已全部加载");
					}else{
						loadingLabels.setLastUpdatedLabel(getRefreshLabel());
					}
			        // Starts downloads for media found in the new page, whose files were queued
			        // while it was parsed.
			        downloadLogImg(1);
	                downloadLogAudio(1);
				}else{
					canPullData = false;
					Toast.makeText(getActivity(), "执行情况已全部加载", Toast.LENGTH_SHORT).show();
					loadingLabels.setLastUpdatedLabel("执行情况已全部加载");
				}
				lstData.onRefreshComplete();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}    
    
	/**
	 * Builds the pull hint from the oldest loaded log time; if parsing fails, the current time is
	 * used instead.
	 */
	private String getRefreshLabel(){
		Date dt = null;
		/*
		 * 格式化字符串时间获取时间戳
		 */
		try {
			dt = ToolHelper.dateTimeFormater.get().parse(currentEarliestDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long currentTime = dt!=null?dt.getTime():System.currentTimeMillis();
		String label = "查看早于："+DateUtils.formatDateTime(getActivity(), currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)+"的执行情况";
		return label;
	}
	
    /**
     * Runs on the single-thread pool. After a network check it clears the list and loads page 1,
     * and sends message 1 even when the page is empty, so the adapter is still created.
     */
    private void initData() {
        try {
            Message msg = initialDataHandler.obtainMessage();
        	Bundle bundle = new Bundle();
            NetworkInfo info = sockMan.getActiveNetworkInfo();
            if(info==null){
        		msg.what = 2;
 				bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
 				msg.setData(bundle);
 				msg.sendToTarget();
            }else{
                String sType = info.getTypeName();
        	    if(!info.isConnected() || !(sType.toLowerCase().equals("wifi") || sType.toLowerCase().equals("mobile") || sType.toLowerCase().equals("cellular"))){
            		msg.what = 2;
     				bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
     				msg.setData(bundle);
     				msg.sendToTarget();
        	    }else{
        			canPullData = true;
        			mDataArrays.clear();
        			/*------初始化时，读取第1页面数据------*/
        			currentPageIndex = 1;
        			ArrayList<WorkPlanDetailsLogItem> mNewRecords = downloadWorkPlanLogData(currentPageIndex);
        			if(mNewRecords.size()>0){
            			mDataArrays.addAll(mNewRecords);
            			currentEarliestDate = mNewRecords.get(mNewRecords.size()-1).opTime;
        			}
                	//讯息传回主执行绪
        			msg.what = 1;
                	msg.sendToTarget();
        	    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Fetches one page of logs. On any failure it returns whatever was parsed before the error, so
	 * an empty list also means failure. As side effects it queues missing media and raises
	 * `topLogCount` for pinned items.
	 */
	private ArrayList<WorkPlanDetailsLogItem> downloadWorkPlanLogData(int pageIndex){
		ArrayList<WorkPlanDetailsLogItem> listDataArrays = new ArrayList<WorkPlanDetailsLogItem>();
        try
        {
            URL serverWebApiHandlerUrl = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getString(R.string.server_down_work_plan_log_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getUserId() +"&pid="+planId+"&pgi="+pageIndex);

            HttpURLConnection connection = null;
            if (ConfigHelper.getUseHttps(getActivity()))
            {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) serverWebApiHandlerUrl.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                connection = https;
            }
            else
            {
                connection = (HttpURLConnection) serverWebApiHandlerUrl.openConnection();
            }

            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append("+++++");
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"");
            sb.append("downWorkPlanLogData");
            sb.append("\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToViewWorkPlanLog");

            byte[] textPart = sb.toString().getBytes("UTF-8");
            byte[] closingBoundary = "\r\n--+++++--\r\n".getBytes("UTF-8");

            connection.connect();

            OutputStream bos = null;
            try
            {
                bos = connection.getOutputStream();
                bos.write(textPart);
                bos.write(closingBoundary);
                bos.flush();
            }
            finally
            {
                DownloadHelper.safeClose(bos);
            }

            int responseCode = connection.getResponseCode();

            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());

            InputStream inStream = null;
            String responseJson = "";
            try
            {
                inStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                for (int counter; (counter = inStream.read(buffer)) > 0;)
                {
                    outStream.write(buffer, 0, counter);
                }
                responseJson = outStream.toString("UTF-8");
            }
            finally
            {
                DownloadHelper.safeClose(inStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, responseJson.substring(0, Math.min(256, responseJson.length())));

            JSONObject jsonObj = new JSONObject(responseJson);

            if (responseCode == 200 && jsonObj.getBoolean("Result"))
            {
            	JSONArray mJsonArray = null;
                try
                {
                	mJsonArray = new JSONArray(jsonObj.getString("MyWorkPlanLogList"));
                	for (int i = 0; i < mJsonArray.length(); i++) {
            			JSONObject json = mJsonArray.getJSONObject(i);
	                    WorkPlanDetailsLogItem mLog = new WorkPlanDetailsLogItem();
	                    mLog.id = json.getInt("id");
	                    mLog.userId = json.getString("userId");
	                    mLog.userName = json.getString("userName");
	                    mLog.opTime = json.getString("opTime");
						mLog.opDateTime = ToolHelper.dateTimeFormater.get().parse(mLog.opTime);
	                    mLog.contentType = json.getInt("contentType");
	                    mLog.htmlContent = json.getString("htmlContent");
	                    mLog.logCache = logCache;
	                    
	                    mLog.imgUrls = new JSONArray(json.getString("imgUrls"));
	                	ArrayList<String> imgPathList = new ArrayList<String>();
	                    if(mLog.imgUrls.length()>0){
	                		for (int j = 0; j < mLog.imgUrls.length(); j++) {
	            				JSONObject mJson = mLog.imgUrls.getJSONObject(j);
	            				WorkPlanDetailsLogImgItem mLogImgItem = new WorkPlanDetailsLogImgItem();
	            				mLogImgItem.eventId = mJson.getInt("EventID");
	            				mLogImgItem.imgUrl = mJson.getString("ImgUrl");
	            				mLogImgItem.fileName = mJson.getString("FileName");
	            				File file = new File(logCache, mLogImgItem.fileName);
	            				// Every image gets a local path in `localImgUrls`, whether it is
	            				// cached yet or still waiting to download.
	            				Uri image=ImageUtil.getImageUrlToUri(file.toString());
	            				imgPathList.add(image.toString());
	            				if(!file.exists()){
	                				mLogImgDataArrays.add(mLogImgItem);
	            				}else{
	            					mLog.htmlContent = mLog.htmlContent.replace(mLogImgItem.imgUrl, logCache+mLogImgItem.fileName);
	            				}
	                		}
	                	}
	                    mLog.localImgUrls = (String[])imgPathList.toArray(new String[imgPathList.size()]);
	                    mLog.audioUrl = json.getString("audioUrl");
	                    mLog.audioDownloadStr = "";
	                    /*
	                     * 这是一个jsonObject字符串，包含EventID、AudioUrl、FileName字段
	                     */
	                    if(!mLog.audioUrl.equals("null")){
                            JSONObject jsonAudio = new JSONObject(mLog.audioUrl);
            				WorkPlanDetailsLogAudioItem mLogAudioItem = new WorkPlanDetailsLogAudioItem();
        					mLogAudioItem.eventId = jsonAudio.getInt("EventID");
            				mLogAudioItem.audioUrl = jsonAudio.getString("AudioUrl");
            				mLogAudioItem.fileName = jsonAudio.getString("FileName");
            				File file = new File(logCache, mLogAudioItem.fileName);
            				if(!file.exists()){
    	                	    mLogAudioDataArrays.add(mLogAudioItem);	                	    
    	                	    mLog.audioDownloadStr = "下载中...";
            				}
            				mLog.audioUrl = logCache+mLogAudioItem.fileName;
	                    }
	                    mLog.audioTime = json.getString("audioTime");
	                    // Any non-zero "IsTop" value means pinned.
	                    mLog.isTop = json.getInt("IsTop") != 0;
	                    if(mLog.isTop){
	                    	/*
	                    	 * 整理全部置顶数据数目
	                    	 */
	                    	++topLogCount;
	                    }
	                    mLog.topDateTime = json.getLong("TopTime");
	                    listDataArrays.add(mLog);
                	}
            	}
                catch (JSONException e){
    				e.printStackTrace();
    			}
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return listDataArrays;
	}
	
    /**
     * `finalStatus` selects the queue (2 for header images, otherwise log images) and is the
     * message code sent on success. Each file becomes a task on the single-thread pool, so
     * downloads run one at a time. The queue is cleared at once, since each task already holds its
     * item.
     */
    private void downloadLogImg(final int finalStatus){
		final ArrayList<WorkPlanDetailsLogImgItem> imgDataArrays = finalStatus==2 ? mHeaderImgDataArrays : mLogImgDataArrays;
		if(imgDataArrays.size()==0){
			return;
		}
		for (final WorkPlanDetailsLogImgItem item : imgDataArrays) {
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					downloadResource(item.eventId,item.imgUrl,logCache+item.fileName,finalStatus);
				}
			});						
		}
		imgDataArrays.clear();
    }
    
    /**
     * Audio always comes from the log queue; the success code is passed through as for images.
     */
    private void downloadLogAudio(final int finalStatus){
		if(mLogAudioDataArrays.size()==0){
			return;
		}
		for (final WorkPlanDetailsLogAudioItem item : mLogAudioDataArrays) {
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					downloadResource(item.eventId,item.audioUrl,logCache+item.fileName,finalStatus);
				}
			});						
		}
		mLogAudioDataArrays.clear();
    }
    
	/**
	 * 下载资源文件
	 * @param eventId 记录事件ID
	 * @param sourceUrl 服务器资源地址
	 * @param fileName 本地文件名称
	 * @param whatFinal 资源文件下载后需要调用的handler对应的标识
	 */
	private void downloadResource(int eventId,String sourceUrl,String fileName,int whatFinal){
		boolean done = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			String urlStr = (sourceUrl.toLowerCase().contains("http://") || sourceUrl.toLowerCase().contains("https://")) ? sourceUrl : ConfigHelper.getServerWebRoot(getActivity())+sourceUrl;
			URL img_url = new URL(urlStr);
			is = img_url.openStream(); // 从服务器开始读取数据了
			File file = new File(fileName);
			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int ch = -1;
			while ((ch = is.read(buf)) != -1) {
				fos.write(buf, 0, ch);
			}
			is.close();
			fos.close();
			done = true;
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }catch (Exception ex) {
	        ex.printStackTrace();
	    }
		finally
        {
            DownloadHelper.safeClose(is);
            DownloadHelper.safeClose(fos);
        }
        // 将下载结果传回主执行绪更新ListView
		Message msg = downloadLogResourceHandler.obtainMessage();
    	Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventId);
        bundle.putString("sourceUrl", sourceUrl);
        bundle.putString("fileName", fileName);
        msg.setData(bundle);
        if (!done) {	        
            msg.what = 0;
            msg.sendToTarget();
        } else {
            msg.what = whatFinal;
            msg.sendToTarget();
        }
	}
	
	/**
	 * Opens the log menu with request code 1004; its chosen log id comes back through
	 * `onActivityResult`.
	 */
	public void showPopMenu(WorkPlanDetailsLogItem mItemData){
		Intent intent = new Intent(getActivity(), WorkPlanLogPopMenu.class);
		intent.putExtra("logId", mItemData.id);
		intent.putExtra("logIsTop", mItemData.isTop);
		intent.putExtra("userName", mItemData.userName);
		startActivityForResult(intent, 1004);
	}
    
	/**
	 * Bundles the opened upload file with its metadata; in this class only `inputStream` and
	 * `length` are read.
	 */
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
	private static final String TAG = "WorkPlanDetailsFragment";
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	//处理callback事件的方法，通过这个方法可以对图片进行处理
	private Runnable mStopRecordTask = new Runnable() {
		// Stops the recording when run.
		public void run() {
			stopRecord();
		}
	};
	//****处理语音振幅变化图片****
	private Runnable mPollTask = new Runnable() {
		// Runs every 100 ms while recording. It re-posts itself before checking the limit, and
		// `stopRecord` then removes that pending run. Elapsed time is whole seconds, so with a
		// limit of 60 the recording stops and sends at 61 s, and the countdown appears from 50 s.
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, 100);
			//时间长度控制，超过最长录音时间则强制停止并发送信息
			long end = Calendar.getInstance().getTimeInMillis();
			long temp = (end - startVoiceT) / 1000;
			if((((double) temp) - 0.6) >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)))
			{
				mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
				mBtnRcd.setText("按住 说话");
				voice_rcd_hint_rcding.setVisibility(View.GONE);
				stopRecord();
				flag = 1;
				//发送录音
				sendLogAudio(Long.parseLong(getResources().getString(R.string.chat_max_voice_time)));
			}
			//剩余10秒时，开始提示还剩余时间
			if(temp >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - 10)
			{
				mBtnTimeout.setVisibility(View.VISIBLE);
				mBtnLoseHandText.setVisibility(View.GONE);
				mBtnTimeout.setText("录音还剩余:"+(Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) -temp)+"秒");
			}
		}
	};
	/** 
	 * 录音判断停止 
	 * @param event 
	 */
	private void onTouchEvent(MotionEvent event) {
		// Acts only in voice mode. Pressing inside the button while idle starts a recording.
		// Releasing either cancels it (cancel hint shown), discards it (under 1500 ms), or sends
		// it with whole seconds, so a 3.8 s press is sent as 3. Finger height on each event
		// switches between the cancel and recording hints.
		if(btn_vocie){
			Log.v(TAG, "1.正在触摸按钮");
			int[] location = new int[2];
			mBtnRcd.getLocationOnScreen(location);
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				Log.v(TAG, "2.按下了按钮");
				/*
				 * 只在按钮区域内按下时开始录音
				 */
				if (event.getY() > 10 && event.getY() < (mBtnRcd.getHeight()-10) && event.getX()>10 && event.getX()<(mBtnRcd.getWidth()-10)) {
					Log.v(TAG, "3.位置在录音范围内，开始录音 event.getY:" + event.getY() + "  btn_rc_Y:" + btn_rc_Y + " event.getX:" + event.getX() + "  btn_rc_X:" + btn_rc_X);
					//开启界面触发效果
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed1);
					mBtnRcd.setText("松开 结束");
					//播放录音声音
					MediaPlayer mp3 = MediaPlayer.create(getActivity(), R.raw.talkroom_begin);
					mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mp3.start();

					// After 300 ms the "loading" hint changes to the recording hint with a 50 ms
					// vibration, unless a too-short release has happened meanwhile.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (!isShosrt) {
								voice_rcd_hint_loading.setVisibility(View.GONE);
								voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
								mBtnTimeout.setVisibility(View.GONE);
								mBtnLoseHandText.setVisibility(View.VISIBLE);
								myVibrator.vibrate(50);
							}
						}
					}, 300);//自定长按时间
					startVoiceT = Calendar.getInstance().getTimeInMillis();
					voiceFileName = UUID.randomUUID().toString() + ".ogg";
					voiceName = logCache + voiceFileName;
					start(voiceName);
					flag = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
				Log.v(TAG, "4.松开了手指");
				mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
				mBtnRcd.setText("按住 说话");
				if (voice_rcd_hint_cancel.getVisibility() == View.VISIBLE) {
						Log.v(TAG, "7.手指在按钮之外松开，删除录音，取消发送");
						rcChat_popup.setVisibility(View.GONE);
						stopRecord();
						flag = 1;
						File file = new File(voiceName);
						if (file.exists()) {
							file.delete();
					}
				}else{
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					stopRecord();
					long end = Calendar.getInstance().getTimeInMillis();
					flag = 1;
					long time = (end - startVoiceT) / 1000;
					// Compares raw milliseconds, so 1499 ms counts as too short even though it
					// rounds down to one second.
					if (end - startVoiceT < 1500) {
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
						if (file.exists()) {
							file.delete();
						}
						return;
					}
					Log.v(TAG, "6.手指在按钮上松开，保存录音，发送信息");
					//发送录音
					sendLogAudio(time);
				}
			}
			
			// A finger above the top 10 px of the button during a recording arms the cancel hint,
			// which the next finger-up reads to discard the recording.
			if (event.getY() < 10) {
				Log.v(TAG, "5.正在录音中，位置不在录音范围内 event.getY:" + event.getY() + " btn_rc_Y:" + btn_rc_Y);
				mBtnRcd.setText(flag == 2 ? "松开手指，取消发送" : "按住 说话");
				if (voice_rcd_hint_cancel.getVisibility() != View.VISIBLE) {
					voice_rcd_hint_cancel.setVisibility(View.VISIBLE);
				}
				if (voice_rcd_hint_rcding.getVisibility() != View.GONE) {
					voice_rcd_hint_rcding.setVisibility(View.GONE);
				}
			} else {
				Log.v(TAG, "8.正在录音中，且在录音手势范围");
				if (!mBtnRcd.getText().equals("松开 结束")) {
					mBtnRcd.setText(flag == 2 ? "松开 结束" : "按住 说话");
				}
				if (voice_rcd_hint_cancel.getVisibility() != View.GONE) {
					voice_rcd_hint_cancel.setVisibility(View.GONE);
				}

				if (voice_rcd_hint_rcding.getVisibility() != View.VISIBLE) {
					voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Starts the sound meter writing to the given path; the first amplitude poll follows after
	 * `POLL_INTERVAL` ms.
	 */
	private void start(String mFileName) {
		mSensor.start(mFileName);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	//"停止"录音
	private void stopRecord() {
		// Resets the button and hints, cancels pending tasks, stops the sensor and restores the
		// lowest volume icon; exceptions are logged and swallowed.
		try{
			mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
			mBtnRcd.setText("按住 说话");
			rcChat_popup.setVisibility(View.GONE);
			voice_rcd_hint_rcding.setVisibility(View.GONE);
			voice_rcd_hint_cancel.setVisibility(View.GONE);
			voice_rcd_hint_tooshort.setVisibility(View.GONE);
			mHandler.removeCallbacks(mStopRecordTask);
			mHandler.removeCallbacks(mPollTask);
			mSensor.stop();
			volume.setImageResource(R.drawable.amp1);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//改变录音图标
	private void updateDisplay(double signalEMA) {
		// The amplitude is truncated to an integer, and each pair of values maps to one of seven
		// icons: 5.9 becomes 5 and shows amp3, while 12 or more, or any negative value, shows
		// amp7.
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
	 * Sorts by `topDateTime` descending, so the most recently pinned item comes first.
	 */
	class SortByTopDate implements Comparator<WorkPlanDetailsLogItem> {
		@Override
		public int compare(WorkPlanDetailsLogItem arg0, WorkPlanDetailsLogItem arg1) {
			if(arg0.topDateTime>arg1.topDateTime){
				return -1;
			}else if(arg0.topDateTime<arg1.topDateTime){
				return 1;
			}else{
				return 0;
			}
		}
	}
	/**
	 * Sorts by `opDateTime` descending, newest first.
	 */
	class SortByDate implements Comparator<WorkPlanDetailsLogItem> {
		@Override
		public int compare(WorkPlanDetailsLogItem arg0, WorkPlanDetailsLogItem arg1) {
			if(arg0.opDateTime.after(arg1.opDateTime)){
				return -1;
			}else if(arg0.opDateTime.before(arg1.opDateTime)){
				return 1;
			}else{
				return 0;
			}
		}
	}

	@Override
	public void onPageSelected(int arg0) {
	}	
	
	// 动态绘制imagesource
	Html.ImageGetter imageGetterFromAssets = new Html.ImageGetter() {
        // Loads an asset file named by the img source and sizes it to its intrinsic bounds; if the
        // asset cannot be opened, it returns null.
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try
            {
                drawable = Drawable.createFromStream(getActivity().getAssets().open(source), "");
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return drawable;
        }
	};
	
	// 动态绘制imagesource
	Html.ImageGetter imageGetterFromDrawable = new Html.ImageGetter() {
        // The img source must be a decimal resource id; other text makes `parseInt` throw.
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            Integer resID = Integer.parseInt(source);
            drawable = getResources().getDrawable(resID);
            if (drawable != null)
            {
            	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
	};
}
