/*
 * Binds a list of chat messages to ListView rows, picking a left layout for messages from the
 * other party and a right layout for the user's own, then filling each row by content type: 0
 * text, 1 still or GIF image, 2 voice, 3 short video. getView reads each ChatMsgEntity's download
 * and upload state to show spinners, resend buttons or failure images, and its click handlers cast
 * the context to ChatMainActivity to download, upload or open a menu. Voice clips share one
 * MediaPlayer, and a Handler task swaps the playing icon every 300 ms; startPlayingVoice must run
 * before playMusic so the animation knows its row. Video rows get their own MediaPlayer, kept in a
 * map keyed by list position, and DownVideoTask fetches a missing video before handing it to
 * initPlayer.
 */
package net.pelvonia.android.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.chat.smallvideo.FileSizeUtil;
import net.pelvonia.android.chat.smallvideo.TasksCompletedView;
import net.pelvonia.android.controls.GifView;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 该类作用：ListView视图适配器
 */
public class ChatMsgViewAdapter extends BaseAdapter {
    /**
     * The two values getItemViewType returns. They must stay 0 and 1, because getViewTypeCount
     * reports 2 and ListView requires every view type to lie in the range 0 to count minus 1.
     */
    public static interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
    /**
     * The adapter keeps the caller's list reference as given and reads it by position on every
     * getCount, getItem and getView call, so entries the caller adds or changes are seen on the
     * next bind.
     */
    private List<ChatMsgEntity> coll;// 消息对象数组
    private LayoutInflater mInflater;
    private Context ctx;
    /**
     * Passed whole, as an array, to ToolHelper.viewLargeImageList when an image is tapped,
     * together with entity.imageIndex, so that index is expected to point into this list.
     */
    private List<String> lstImgUrls;
    /**
     * Shared player for voice clips. playMusic creates it lazily, startPlayingVoice replaces it
     * when a new clip interrupts a playing one, and the completion listener releases it and sets
     * it back to null.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * May return null, both before any voice clip has played and after the last clip has finished,
     * because completion releases the player and clears the field.
     */
    public MediaPlayer getCurrentPlayMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Row whose text drawable mPollTask animates. startPlayingVoice sets it together with
     * playingVoiceEntity, and the completion listener in playMusic resets that row's icon.
     */
    private ViewHolder currentPlayingVoiceViewHolder;// 当前播放中的语音消息holder
    private ChatMsgEntity playingVoiceEntity;// 当前播放中的语音消息实体
    /**
     * Video players keyed by list position. An entry is added when initPlayer starts a player and
     * removed when the clip completes, fails to prepare, or is stopped by a tap on the video.
     */
    private Map<Integer, MediaPlayer> mediaPlayers;
    /**
     * Screen metrics filled once in the constructor; getView uses widthPixels and density to size
     * a video surface to at most 60% of the screen width.
     */
    DisplayMetrics dm;

    /**
     * 构造器
     *
     * @param context
     * @param coll
     * @param lstImgUrls
     */
    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll,
                              List<String> lstImgUrls) {
        // The context is later cast to ChatMainActivity by many click handlers and by getView
        // itself, so the adapter has to be created with that activity as its context.
        ctx = context;
        this.coll = coll;
        this.lstImgUrls = lstImgUrls;
        mInflater = LayoutInflater.from(context);
        this.mediaPlayers = new HashMap<Integer, MediaPlayer>();
        // The metrics are read once, so a later rotation or size change does not update the 60%
        // width limit used for video rows.
        dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Together with previousPlayingVoiceViewHolder, remembers the clip last started, so that
     * startPlayingVoice can put that row back to its static icon when a new clip interrupts it.
     */
    private ChatMsgEntity previousPlayingVoiceEntity;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the adapter; mPollTask runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Icon animation loop: each run advances one frame and reschedules itself after 300 ms, so one
     * four-frame cycle takes 1.2 seconds. It stops only through removeCallbacks in
     * startPlayingVoice, in the completion listener, or in playMusic's error path.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            updateVoicePlayingVolume();// 更新音量

            // Posting itself again keeps the loop alive; without this call the icon would change
            // once and then freeze.
            mHandler.postDelayed(mPollTask, 300);
        }

    };
    /**
     * Read only when an interrupted clip's icon has to be restored; it is assigned the same holder
     * as currentPlayingVoiceViewHolder each time a clip starts.
     */
    private ViewHolder previousPlayingVoiceViewHolder;

    public int getCount() {
        return coll.size();
    }

    public ChatMsgEntity getItem(int position) {
        return coll.get(position);
    }

    /**
     * Ids are plain positions, so they are not stable when messages are inserted above an existing
     * one.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two types let ListView keep separate recycle pools, so a left-layout row is never handed
     * back for an outgoing message. That is why holder fields found only in one layout can stay
     * null in the other.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * getMsgType true marks a message from the other party and selects the left layout; false
     * marks the user's own message and selects the right layout.
     */
    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);

        if (entity.getMsgType()) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }

    }

    /**
     * Frame index of the voice animation, always 0 to 3. It is reset to 0 whenever a clip stops or
     * is replaced, so a new clip starts at the v0 frame.
     */
    private int currentPlayingVoiceCount = 0;// 语音播放动画的当前帧

    // 定时更新语音播放中的音量图标
    private void updateVoicePlayingVolume() {

        // playingVoiceEntity is null before any clip starts and after one finishes, and then there
        // is no row to animate.
        if (playingVoiceEntity == null) {
            return;
        }

        switch (currentPlayingVoiceCount) {
            case 0:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.chatfrom_voice_playing_v0, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.chatto_voice_playing_v0, 0);
                }
                currentPlayingVoiceCount = 1;
                break;
            case 1:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.chatfrom_voice_playing_v1, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.chatto_voice_playing_v1, 0);
                }
                currentPlayingVoiceCount = 2;
                break;
            case 2:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.chatfrom_voice_playing_v2, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.chatto_voice_playing_v2, 0);
                }
                currentPlayingVoiceCount = 3;
                break;
            case 3:
                if (playingVoiceEntity.getMsgType()) {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.chatfrom_voice_playing, 0, 0, 0);
                } else {
                    currentPlayingVoiceViewHolder.tvContent
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.chatto_voice_playing, 0);
                }
                currentPlayingVoiceCount = 0;
                break;

            // Not reached, since the counter is only ever assigned 0, 1, 2 or 3.
            default:
                break;
        }

    }

    /**
     * 绑定聊天消息的视图
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"InflateParams", "ResourceAsColor"})
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // The entity and flags are final so the listeners created below can capture them. Most
        // listeners are set again on every bind, so a recycled row's handlers act on the message
        // it currently shows.
        final ChatMsgEntity entity = coll.get(position);
        final boolean isComMsg = entity.getMsgType();

        final ViewHolder viewHolder;
        // A new row is inflated only when ListView has no recycled view of this type; its
        // findViewById results are cached in a ViewHolder stored as the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            int msgViewType = getItemViewType(position);
            // Done in both branches, so the entity's stored position always matches the row it was
            // last bound to.
            entity.setListViewPosition(position);// 设置唯一标识，避免出现listview 重复项
            // The left layout holds the red dot, download spinner, progress ring and size label;
            // the right layout holds the upload indicators and resend buttons. Fields from the
            // other layout stay null, so code below touches them only on the matching isComMsg
            // branch.
            if (msgViewType == IMsgViewType.IMVT_COM_MSG) {
                convertView = mInflater.inflate(
                        R.layout.chatting_item_msg_text_left, parent, false);

                viewHolder.ivRedDot = (ImageView) convertView
                        .findViewById(R.id.iv_reddot);
                viewHolder.gvDownloading = (GifView) convertView
                        .findViewById(R.id.downloading_gif);

                viewHolder.tasksCompletedView = (TasksCompletedView) convertView
                        .findViewById(R.id.tasks_view);
                viewHolder.tvVideoSize = (TextView) convertView
                        .findViewById(R.id.tv_videosize);

            } else {
                convertView = mInflater.inflate(
                        R.layout.chatting_item_msg_text_right, parent, false);
                viewHolder.gvUploadingAudio = (GifView) convertView
                        .findViewById(R.id.uploadingaudio_gif);

                viewHolder.llUploadingImg = (LinearLayout) convertView
                        .findViewById(R.id.ll_uploadingimg);
                viewHolder.ivResendimg = (ImageButton) convertView
                        .findViewById(R.id.iv_resendimg);
                viewHolder.ivResendAudio = (ImageButton) convertView
                        .findViewById(R.id.iv_resendaudio);
                viewHolder.gvUploadingImg = (GifView) convertView
                        .findViewById(R.id.uploadingimg_gif);
                viewHolder.tvUploadingImgPercent = (TextView) convertView
                        .findViewById(R.id.tv_uploadingimg_percent);
            }

            // Views present in both layouts.
            viewHolder.ivUserHead = (ImageView) convertView
                    .findViewById(R.id.iv_userhead);
            viewHolder.tvSendTime = (TextView) convertView
                    .findViewById(R.id.tv_sendtime);
            viewHolder.llSendTime = (LinearLayout) convertView
                    .findViewById(R.id.ll_sendtime);
            viewHolder.tvUserName = (TextView) convertView
                    .findViewById(R.id.tv_username);
            viewHolder.tvContent = (TextView) convertView
                    .findViewById(R.id.tv_chatcontent);
            viewHolder.ivImgContent = (ImageView) convertView
                    .findViewById(R.id.iv_imgcontent);
            viewHolder.gvGifContent = (GifView) convertView
                    .findViewById(R.id.gv_gifcontent);

            viewHolder.tvTime = (TextView) convertView
                    .findViewById(R.id.tv_time);
            viewHolder.isComMsg = msgViewType == IMsgViewType.IMVT_COM_MSG;

            viewHolder.svVideoContent = (SurfaceView) convertView
                    .findViewById(R.id.sv_videocontent);
            viewHolder.rlSurface = (RelativeLayout) convertView
                    .findViewById(R.id.rl_surface);
            viewHolder.ivSurface = (ImageView) convertView
                    .findViewById(R.id.iv_surface);
            viewHolder.ivVideoBackground = (ImageView) convertView
                    .findViewById(R.id.iv_videobg);
            viewHolder.ivVideoCover = (ImageView) convertView
                    .findViewById(R.id.iv_videocover);
            // The holder is stored as the row's tag for reuse. llUploadingImg and svVideoContent
            // also carry tags of their own, which later binds compare to skip repeated work.
            convertView.setTag(viewHolder);
        } else {
            entity.setListViewPosition(position);// 设置唯一标识，避免出现listview 重复项
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Cached avatar path: headCacheUrl as the directory, and the user id followed by the
        // user_head_extension string as the file name. A user id of 42 gives 42 plus that
        // extension.
        File destHeadFile = new File(// 用户头像文件
                entity.getHeadCacheUrl(),
                entity.getUserId()
                        + ctx.getResources().getString(
                        R.string.user_head_extension));

        // When the cached file is missing, headDownloadState chooses: 1 decodes getLocaHeadFile,
        // and every other value shows the default head. Both this branch and the one for an
        // existing file decode getLocaHeadFile rather than destHeadFile.
        if (!destHeadFile.exists()) {
            switch (entity.getHeadDownloadState()) {
                case 0:
                    viewHolder.ivUserHead.setImageResource(0);
                    viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);
                    break;
                case 1:
                    // Any exception while decoding or scaling to 100 by 100 falls back to the
                    // default head, so a bad avatar file never stops the row from binding.
                    try {
                        // 显示普通图片
                        viewHolder.ivUserHead.setImageBitmap(null);
                        viewHolder.ivUserHead.setImageBitmap(ToolHelper.zoomImg(BitmapFactory
                                .decodeFile(entity.getLocaHeadFile()), 100, 100));
                    } catch (Exception e) {
                        e.printStackTrace();
                        viewHolder.ivUserHead.setImageResource(0);
                        viewHolder.ivUserHead
                                .setImageResource(R.drawable.defaulthead);

                    }
                    break;
                case 2:
                    viewHolder.ivUserHead.setImageResource(0);
                    viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);
                    break;
                default:
                    viewHolder.ivUserHead.setImageResource(0);
                    viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);
                    break;
            }

        } else {
            // The cached file exists, so the avatar is decoded and scaled to 100 by 100; on any
            // exception the default head is shown.
            try {
                // 显示普通头像
                viewHolder.ivUserHead.setImageBitmap(null);
                viewHolder.ivUserHead.setImageBitmap(ToolHelper.zoomImg(BitmapFactory
                        .decodeFile(entity.getLocaHeadFile()), 100, 100));

            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.ivUserHead.setImageResource(0);
                viewHolder.ivUserHead.setImageResource(R.drawable.defaulthead);

            }
        }

        // Made visible first because a recycled row may have hidden it; it is hidden again below
        // only when the date is empty. getDate must not return null, or equals throws here.
        viewHolder.llSendTime.setVisibility(View.VISIBLE);
        // 判断发送时间是否是空的，决定是否显示time
        if (!entity.getDate().equals("")) {
            viewHolder.tvSendTime.setText(entity.getDate());
        } else {
            viewHolder.llSendTime.setVisibility(View.GONE);
        }
        viewHolder.tvUserName.setText(entity.getName());

        // Layout rules for the user name are built fresh on every bind: below the avatar and on
        // the message's side. Each content case then adds LEFT_OF or RIGHT_OF its own content
        // view, and the result is applied once the switch ends.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.iv_userhead);

        if (isComMsg) {// 对方发过来的消息
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        } else {// 自己发送的消息
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        }

        // Content types: 0 text, 1 image, 2 voice, 3 video. Any other value leaves the visibility
        // of every content view as the recycled row had it.
        switch (entity.getMsgContentType()) {
            case 0:// 普通文本信息
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                // The text goes through Html.fromHtml, so markup in a message is rendered rather
                // than shown literally. Compound drawables are cleared because the recycled row
                // may have been a voice row with an icon.
                viewHolder.tvContent.setText(Html.fromHtml(entity.getText()));
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        0, 0);// 清空图片
                viewHolder.tvTime.setText("");

                if (isComMsg) {
                    layoutParams.addRule(RelativeLayout.LEFT_OF,
                            R.id.tv_chatcontent);
                    viewHolder.ivRedDot.setVisibility(View.GONE);
                    viewHolder.gvDownloading.setVisibility(View.GONE);
                } else {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF,
                            R.id.tv_chatcontent);

                    viewHolder.ivResendAudio.setVisibility(View.GONE);
                    viewHolder.ivResendimg.setVisibility(View.GONE);

                    // Upload state of an outgoing text: 0 shows the uploading spinner, 1 hides it,
                    // and any other value hides it and shows the resend-audio button. The
                    // spinner's GIF is rebound only when it is not yet visible, so refreshes do
                    // not restart it.
                    switch (entity.getResourceUploadState()) {
                        case 0:
                            if (viewHolder.gvUploadingAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.gvUploadingAudio
                                        .setVisibility(View.VISIBLE);
                                // 绑定gif
                                viewHolder.gvUploadingAudio.setMovie(null);
                                viewHolder.gvUploadingAudio
                                        .setMovieResource(R.drawable.loading3);
                            }
                            break;
                        case 1:
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            break;
                        default:
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            if (viewHolder.ivResendAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendAudio
                                        .setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                }
                break;
            case 1:// 图片
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                // The extension is compared case-insensitively, so .GIF also counts as a GIF;
                // getImgExtension must not be null.
                if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                    viewHolder.gvGifContent.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.gvGifContent.setVisibility(View.GONE);
                }
                viewHolder.ivImgContent.setVisibility(View.VISIBLE);
                viewHolder.tvTime.setText("");

                // For incoming images the user name is placed left of whichever view holds the
                // picture; the GIF view for .gif files and the plain image view otherwise.
                if (isComMsg) {
                    if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                        layoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.gv_gifcontent);
                    } else {
                        layoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.iv_imgcontent);
                    }

                    viewHolder.ivRedDot.setVisibility(View.GONE);
                    viewHolder.gvDownloading.setVisibility(View.GONE);

                    // 0:下载中;
                    // 1:下载成功;
                    // 2:下载失败
                    switch (entity.getResourceDownloadState()) {
                        case 0:

                            // While downloading, the old bitmap is cleared so a recycled row does
                            // not briefly show another message's picture under the spinner.
                            viewHolder.ivImgContent.setImageBitmap(null);
                            if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                // 显示加载等待gif
                                viewHolder.gvDownloading
                                        .setVisibility(View.VISIBLE);
                                // 重复播放gif
                                viewHolder.gvDownloading.setMovie(null);
                                viewHolder.gvDownloading
                                        .setMovieResource(R.drawable.loading3);
                            }
                            break;
                        case 1:
                            viewHolder.gvDownloading.setVisibility(View.GONE);

                            try {
                                // A null getTime marks an image loaded from a local file; any
                                // other value means the bytes come from getAssetsFileByteArray and
                                // are always shown through showGifView.
                                if (entity.getTime() == null) {// 本地图片信息
                                    if (entity.getImgExtension().toLowerCase()
                                            .equals(".gif")) {
                                        showGifView(viewHolder, ToolHelper
                                                .getFileByteArray(entity
                                                        .getLocalImgFile()),
                                                RelativeLayout.RIGHT_OF);
                                    } else {
                                        // The maximum display width and height are stored as
                                        // integers in string resources and converted with dp2px.
                                        // The resources must hold plain integers, because a
                                        // NumberFormatException is not caught by the IOException
                                        // handler below.
                                        int screenWidth = Integer.parseInt(ctx
                                                .getResources().getString(
                                                        R.string.chat_img_dis_maxwidth));

                                        int screenHeight = Integer.parseInt(ctx
                                                .getResources().getString(
                                                        R.string.chat_img_dis_maxheight));

                                        // 缩放后的图片宽高
                                        screenWidth = ToolHelper.dp2px(ctx,
                                                screenWidth);
                                        screenHeight = ToolHelper.dp2px(ctx,
                                                screenHeight);

                                        // 显示本地图片
                                        viewHolder.ivImgContent
                                                .setImageBitmap(null);
                                        // The previous bitmap is cleared first, then the scaled
                                        // local file is shown with rounded corners via
                                        // handleDisplayImg.
                                        viewHolder.ivImgContent
                                                .setImageBitmap(handleDisplayImg(ToolHelper
                                                        .getScaledBitmap(entity
                                                                        .getLocalImgFile(),
                                                                screenWidth,
                                                                screenHeight, ctx)));

                                    }
                                } else {// 网络图片信息
                                    byte[] byteData = ToolHelper
                                            .getAssetsFileByteArray(
                                                    entity.getLocalImgFile(), ctx);

                                    showGifView(viewHolder, byteData,
                                            RelativeLayout.RIGHT_OF);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Download failed or unknown state: the failure drawable is shown, with
                        // rounded corners, in the plain image view. The LEFT_OF rule added here
                        // replaces the GIF anchor set above, since RelativeLayout keeps one anchor
                        // per rule.
                        default:
                            // 显示下载失败图片
                            viewHolder.gvDownloading.setVisibility(View.GONE);
                            viewHolder.gvGifContent.setVisibility(View.GONE);
                            layoutParams.addRule(RelativeLayout.LEFT_OF,
                                    R.id.iv_imgcontent);

                            viewHolder.ivImgContent.setImageBitmap(null);
                            viewHolder.ivImgContent
                                    .setImageBitmap(handleDisplayImg(BitmapFactory
                                            .decodeResource(ctx.getResources(),
                                                    R.drawable.downloadfail)));

                            break;
                    }

                } else {

                    // Outgoing image: the upload indicator and resend button are placed left of
                    // the picture with a 16 dp top margin and right margins of 2 dp and 10 dp,
                    // while the user name goes right of it.
                    RelativeLayout.LayoutParams downloadingImgLayoutParams = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);

                    RelativeLayout.LayoutParams resendimgLayoutParams = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);

                    // 设置外边距
                    downloadingImgLayoutParams.setMargins(0,
                            ToolHelper.dp2px(ctx, 16),
                            ToolHelper.dp2px(ctx, 2), 0);
                    resendimgLayoutParams.setMargins(0,
                            ToolHelper.dp2px(ctx, 16),
                            ToolHelper.dp2px(ctx, 10), 0);

                    if (entity.getImgExtension().toLowerCase().equals(".gif")) {
                        layoutParams.addRule(RelativeLayout.RIGHT_OF,
                                R.id.gv_gifcontent);
                        downloadingImgLayoutParams.addRule(
                                RelativeLayout.LEFT_OF, R.id.gv_gifcontent);

                        resendimgLayoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.gv_gifcontent);
                    } else {
                        layoutParams.addRule(RelativeLayout.RIGHT_OF,
                                R.id.iv_imgcontent);
                        downloadingImgLayoutParams.addRule(
                                RelativeLayout.LEFT_OF, R.id.iv_imgcontent);

                        resendimgLayoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.iv_imgcontent);
                    }

                    viewHolder.llUploadingImg
                            .setLayoutParams(downloadingImgLayoutParams);
                    viewHolder.ivResendimg.setLayoutParams(resendimgLayoutParams);

                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.ivResendAudio.setVisibility(View.GONE);

                    switch (entity.getResourceUploadState()) {
                        case 0:

                            // The preview is loaded only when the indicator first turns visible
                            // or the row now shows another message, so binds that only report
                            // upload progress do not decode the file again. The percent text
                            // below is refreshed on every bind.
                            if (viewHolder.llUploadingImg.getVisibility() != View.VISIBLE
                                    || viewHolder.llUploadingImg.getTag() != entity) {

                                // Records which entity the preview was loaded for; the check above
                                // compares by identity, so a recycled row bound to another message
                                // loads its own preview.
                                viewHolder.llUploadingImg.setTag(entity);
                                viewHolder.llUploadingImg
                                        .setVisibility(View.VISIBLE);
                                // 绑定gif
                                viewHolder.gvUploadingImg.setMovie(null);
                                viewHolder.gvUploadingImg
                                        .setMovieResource(R.drawable.loading3);

                                // 显示本地图片
                                try {
                                    if (entity.getTime() == null) {// 本地图片信息
                                        if (entity.getImgExtension()
                                                .toLowerCase().equals(".gif")) {
                                            showGifView(
                                                    viewHolder,
                                                    ToolHelper
                                                            .getFileByteArray(entity
                                                                    .getLocalImgFile()),
                                                    RelativeLayout.LEFT_OF);
                                        } else {
                                            int screenWidth = Integer
                                                    .parseInt(ctx
                                                            .getResources()
                                                            .getString(
                                                                    R.string.chat_img_dis_maxwidth));

                                            int screenHeight = Integer
                                                    .parseInt(ctx
                                                            .getResources()
                                                            .getString(
                                                                    R.string.chat_img_dis_maxheight));

                                            // 缩放后的图片宽高
                                            screenWidth = ToolHelper.dp2px(ctx,
                                                    screenWidth);
                                            screenHeight = ToolHelper.dp2px(ctx,
                                                    screenHeight);

                                            // 显示本地图片
                                            viewHolder.ivImgContent
                                                    .setImageBitmap(null);
                                            viewHolder.ivImgContent
                                                    .setImageBitmap(handleDisplayImg(ToolHelper
                                                            .getScaledBitmap(
                                                                    entity.getLocalImgFile(),
                                                                    screenWidth,
                                                                    screenHeight,
                                                                    ctx)));
                                        }
                                    } else {// 网络图片信息
                                        byte[] byteData = ToolHelper
                                                .getAssetsFileByteArray(
                                                        entity.getLocalImgFile(),
                                                        ctx);
                                        showGifView(viewHolder, byteData,
                                                RelativeLayout.LEFT_OF);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            viewHolder.tvUploadingImgPercent.setText(entity
                                    .getUploadedImgPercent());

                            break;
                        // Upload finished: the indicator is hidden and, unlike the uploading case,
                        // the preview is decoded again on every bind.
                        case 1:
                            viewHolder.llUploadingImg.setVisibility(View.GONE);

                            try {
                                if (entity.getTime() == null) {// 本地图片信息
                                    if (entity.getImgExtension().toLowerCase()
                                            .equals(".gif")) {
                                        showGifView(viewHolder, ToolHelper
                                                .getFileByteArray(entity
                                                        .getLocalImgFile()),
                                                RelativeLayout.LEFT_OF);
                                    } else {
                                        int screenWidth = Integer.parseInt(ctx
                                                .getResources().getString(
                                                        R.string.chat_img_dis_maxwidth));

                                        int screenHeight = Integer.parseInt(ctx
                                                .getResources().getString(
                                                        R.string.chat_img_dis_maxheight));

                                        // 缩放后的图片宽高
                                        screenWidth = ToolHelper.dp2px(ctx,
                                                screenWidth);
                                        screenHeight = ToolHelper.dp2px(ctx,
                                                screenHeight);

                                        // 显示本地图片
                                        viewHolder.ivImgContent
                                                .setImageBitmap(null);
                                        viewHolder.ivImgContent
                                                .setImageBitmap(handleDisplayImg(ToolHelper
                                                        .getScaledBitmap(entity
                                                                        .getLocalImgFile(),
                                                                screenWidth,
                                                                screenHeight, ctx)));

                                    }
                                } else {// 网络图片信息
                                    byte[] byteData = ToolHelper
                                            .getAssetsFileByteArray(
                                                    entity.getLocalImgFile(), ctx);

                                    showGifView(viewHolder, byteData,
                                            RelativeLayout.LEFT_OF);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            break;
                        // Upload failed: the preview is shown as in the other states, and the
                        // resend button is made visible; its confirmation handler is attached
                        // further down only for content types 1 and 3.
                        default:

                            viewHolder.llUploadingImg.setVisibility(View.GONE);

                            try {
                                if (entity.getTime() == null) {// 本地图片信息
                                    if (entity.getImgExtension().toLowerCase()
                                            .equals(".gif")) {
                                        // Hidden here explicitly before the GIF is shown, so the
                                        // plain image view cannot remain visible beside it.
                                        viewHolder.ivImgContent.setVisibility(View.GONE);
                                        showGifView(viewHolder, ToolHelper
                                                .getFileByteArray(entity
                                                        .getLocalImgFile()),
                                                RelativeLayout.LEFT_OF);
                                    } else {
                                        int screenWidth = Integer.parseInt(ctx
                                                .getResources().getString(
                                                        R.string.chat_img_dis_maxwidth));

                                        int screenHeight = Integer.parseInt(ctx
                                                .getResources().getString(
                                                        R.string.chat_img_dis_maxheight));

                                        // 缩放后的图片宽高
                                        screenWidth = ToolHelper.dp2px(ctx,
                                                screenWidth);
                                        screenHeight = ToolHelper.dp2px(ctx,
                                                screenHeight);

                                        // 显示本地图片
                                        viewHolder.ivImgContent
                                                .setImageBitmap(null);
                                        viewHolder.ivImgContent
                                                .setImageBitmap(handleDisplayImg(ToolHelper
                                                        .getScaledBitmap(entity
                                                                        .getLocalImgFile(),
                                                                screenWidth,
                                                                screenHeight, ctx)));

                                    }
                                } else {// 网络图片信息
                                    viewHolder.ivImgContent.setVisibility(View.GONE);
                                    byte[] byteData = ToolHelper
                                            .getAssetsFileByteArray(
                                                    entity.getLocalImgFile(), ctx);
                                    showGifView(viewHolder, byteData,
                                            RelativeLayout.LEFT_OF);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // 显示重发按钮
                            viewHolder.ivResendimg.setVisibility(View.VISIBLE);
                            break;
                    }

                }

                break;
            // Voice row: the bubble text is made of spaces whose count grows with the clip length,
            // and the speaker icon sits beside them.
            case 2:// 语音文件
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImgContent.setVisibility(View.GONE);
                viewHolder.gvGifContent.setVisibility(View.GONE);
                viewHolder.rlSurface.setVisibility(View.GONE);
                Log.v(TAG, String.valueOf(ToolHelper.getFormWidth(ctx)));
                // For voice messages getTime holds the duration, which must not be null.
                // Apostrophes are shown as double quotes, so 5' is displayed as 5".
                String text = entity.getTime();
                viewHolder.tvTime.setText(text.replace("'", "\""));

                // The target bubble width is the form width minus 100, divided by
                // chat_max_voice_time. Only the leading digits of the quotient's text are kept:
                // two characters when the text is four long, such as 12.5 giving 12, and one
                // character otherwise.
                int formWidth = ToolHelper.getFormWidth(ctx);
                int maxVoiceLength = formWidth - 100;
                // 计算字节数，以便作为参考
                int byteCount = 1;
                String byteCountStr = String.valueOf(ToolHelper.divRoundUp(
                        String.valueOf(maxVoiceLength), ctx.getResources()
                                .getString(R.string.chat_max_voice_time), 0));

                if (byteCountStr.length() == 4) {
                    byteCount = Integer.parseInt(byteCountStr.substring(0, 2));
                } else {
                    byteCount = Integer.parseInt(byteCountStr.substring(0, 1));
                }

                String voiceWavStr = "";
                StringBuilder builder = new StringBuilder();

                // Quote marks are stripped before parsing. A duration with a decimal point is
                // rounded with Math.rint, which rounds halves to even: 4.6 becomes 5, 2.5 becomes
                // 2 and 3.5 becomes 4. Text that is not a number throws NumberFormatException,
                // which is not caught here.
                String voiceSourceTime = entity.getTime();
                voiceSourceTime = voiceSourceTime.replace("\"", "");
                voiceSourceTime = voiceSourceTime.replace("'", "");

                int totalTime = 1;
                // 时长可能带小数，取整处理
                if (voiceSourceTime.contains(".")) {
                    totalTime = (int) Math.rint(Double
                            .parseDouble(voiceSourceTime));
                } else {
                    totalTime = Integer.parseInt(voiceSourceTime);
                }

                // When byteCount is at least 10, the first digit of byteCount divided by 10 picks
                // a unit of one to four spaces, and the unit is repeated once per second. With a
                // two-space unit, an 8-second clip gives 16 spaces.
                if (byteCount >= 10) {
                    // 得到10个语音波段情况下的录音长度
                    String voiceLengthWtihTenByteRecoder = String
                            .valueOf(ToolHelper.divRoundUp(
                                    String.valueOf(byteCount), "10", 0));

                    int byteCountWithMaxVoiceTime = Integer
                            .parseInt(voiceLengthWtihTenByteRecoder.substring(0,
                                    1));

                    switch (byteCountWithMaxVoiceTime) {
                        case 1:
                            voiceWavStr = " ";
                            break;
                        case 2:
                            voiceWavStr = "  ";
                            break;
                        case 3:
                            voiceWavStr = "   ";
                            break;
                        default:
                            voiceWavStr = "    ";
                            break;
                    }

                    // 屏幕宽度不超过720时，对方消息的时长最多取56
                    if (isComMsg && formWidth <= 720) {
                        if (totalTime >= 56) {
                            totalTime = 56;
                        }
                    }

                    for (int i = 0; i < totalTime; i++) {
                        builder.append(voiceWavStr);
                    }
                } else {// 以2个字符为单位

                    // Narrow case: the unit is fixed at two spaces and repeated by the leading
                    // digits of totalTime divided by 2, taking two characters when that text is
                    // four long and one otherwise.
                    voiceWavStr = "  ";

                    // 得到2个语音波段情况下的录音长度
                    String voiceLengthWtihTwoByteRecoder = String
                            .valueOf(ToolHelper.divRoundUp(
                                    String.valueOf(totalTime), "2", 0));

                    int byteCountWithMaxVoiceTime = 1;
                    if (voiceLengthWtihTwoByteRecoder.length() == 4) {

                        byteCountWithMaxVoiceTime = Integer
                                .parseInt(voiceLengthWtihTwoByteRecoder
                                        .substring(0, 2));

                    } else {
                        byteCountWithMaxVoiceTime = Integer
                                .parseInt(voiceLengthWtihTwoByteRecoder
                                        .substring(0, 1));
                    }

                    for (int i = 0; i < byteCountWithMaxVoiceTime; i++) {
                        builder.append(voiceWavStr);
                    }

                }

                // The spaces alone set the bubble width; the speaker drawable is attached by the
                // state handling below.
                viewHolder.tvContent.setText(builder.toString());

                if (isComMsg) {
                    layoutParams.addRule(RelativeLayout.LEFT_OF,
                            R.id.tv_chatcontent);

                    // The red dot marks an unplayed incoming clip; the voice click handler hides
                    // it and records the played state in the entity and the database.
                    if (!entity.getIsVoicePlayed()) {
                        viewHolder.ivRedDot.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.ivRedDot.setVisibility(View.GONE);
                    }

                    // Because the spinner is hidden just here, case 0 below always passes its
                    // visibility check and restarts the loading GIF on each bind.
                    viewHolder.gvDownloading.setVisibility(View.GONE);

                    // 0:下载中;
                    // 1:下载成功;
                    // 2:下载失败
                    switch (entity.getResourceDownloadState()) {
                        case 0:
                            if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                // 显示加载等待gif
                                viewHolder.gvDownloading
                                        .setVisibility(View.VISIBLE);
                                // 重复播放gif
                                viewHolder.gvDownloading.setMovie(null);
                                viewHolder.gvDownloading
                                        .setMovieResource(R.drawable.loading3);
                            }

                            break;
                        // Downloaded: the spinner is hidden and the static incoming speaker icon
                        // is placed left of the text.
                        case 1:
                            viewHolder.gvDownloading.setVisibility(View.GONE);
                            viewHolder.tvContent
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.chatfrom_voice_playing, 0,
                                            0, 0);
                            break;
                        default:
                            viewHolder.gvDownloading.setVisibility(View.GONE);
                            break;
                    }

                } else {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF,
                            R.id.tv_chatcontent);

                    viewHolder.ivResendimg.setVisibility(View.GONE);
                    viewHolder.ivResendAudio.setVisibility(View.GONE);

                    // Outgoing voice: 0 shows the uploading spinner, setting the speaker icon only
                    // when the spinner first appears; 1 hides the spinner and sets the icon; any
                    // other value also shows the resend-audio button.
                    switch (entity.getResourceUploadState()) {
                        case 0:

                            if (viewHolder.gvUploadingAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.gvUploadingAudio
                                        .setVisibility(View.VISIBLE);
                                // 绑定gif
                                viewHolder.gvUploadingAudio.setMovie(null);
                                viewHolder.gvUploadingAudio
                                        .setMovieResource(R.drawable.loading3);

                                viewHolder.tvContent
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                0,
                                                0,
                                                R.drawable.chatto_voice_playing,
                                                0);
                            }

                            break;
                        case 1:
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            viewHolder.tvContent
                                    .setCompoundDrawablesWithIntrinsicBounds(0,
                                            0, R.drawable.chatto_voice_playing,
                                            0);
                            break;
                        default:
                            viewHolder.gvUploadingAudio.setVisibility(View.GONE);
                            viewHolder.tvContent
                                    .setCompoundDrawablesWithIntrinsicBounds(0,
                                            0, R.drawable.chatto_voice_playing,
                                            0);

                            if (viewHolder.ivResendAudio.getVisibility() != View.VISIBLE) {
                                viewHolder.ivResendAudio
                                        .setVisibility(View.VISIBLE);
                            }

                            break;
                    }

                }
                break;

            // Video rows are built only when ConfigHelper.SMALL_VIDEO_ENABLE is set; otherwise the
            // row falls back to a fixed text notice with every media view hidden.
            case 3:
                if (ConfigHelper.SMALL_VIDEO_ENABLE) {
                    viewHolder.tvContent.setVisibility(View.GONE);
                    viewHolder.ivImgContent.setVisibility(View.GONE);
                    viewHolder.gvGifContent.setVisibility(View.GONE);
                    viewHolder.tvTime.setText("");

                    File localVideoFile = null;
                    File localImgFile = null;

                    // File objects exist only for paths the entity actually has; a null File below
                    // means the path is unknown, not that the file is missing.
                    if (entity.getLocalVideoFile() != null) {
                        // 视频文件
                        localVideoFile = new File((entity.getLocalVideoFile()));
                    }

                    if (entity.getLocalImgFile() != null) {
                        // 封面图片文件
                        localImgFile = new File((entity.getLocalImgFile()));
                    }

                    // 播放的图标
                    viewHolder.ivSurface.setVisibility(View.VISIBLE);
                    // Play button: a local video file starts playback in place through initPlayer.
                    // Without the file, an incoming message with a video URL starts DownVideoTask,
                    // and any other case shows a toast.
                    viewHolder.ivSurface.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (entity.getLocalVideoFile() != null
                                    && new File((entity.getLocalVideoFile()))
                                    .exists()) {
                                // 有视频文件时，直接读取本地文件
                                viewHolder.ivSurface.setVisibility(View.GONE);

                                initPlayer(viewHolder, position);
                            } else {

                                if (entity.getVideoUrl() == null
                                        || !isComMsg) {
                                    Toast.makeText(ctx, "视频文件丢失！", 0).show();
                                } else {
                                    new DownVideoTask(viewHolder, position)
                                            .execute(entity);
                                }

                            }
                        }
                    });
                    // Shared by the cover image and the surface. If this position's player is
                    // running, it is stopped, released and removed from the map, the play button
                    // and cover fade back in over 500 ms, and the file is opened externally.
                    // Otherwise it acts like the play button.
                    OnClickListener videoOnClickListener = new OnClickListener() {

                        public void onClick(View v) {
                            final MediaPlayer mediaPlayer = mediaPlayers
                                    .get(position);

                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                // Removing the entry means the next tap builds a fresh player in
                                // initPlayer instead of reusing a released one.
                                mediaPlayers.remove(position);

                                viewHolder.ivSurface.setVisibility(View.VISIBLE);
                                viewHolder.ivVideoBackground
                                        .setVisibility(View.VISIBLE);
                                // 停止播放则把背景图显示回来
                                AlphaAnimation alphaAnimation = new AlphaAnimation(
                                        0.0F, 1.0F);
                                alphaAnimation.setDuration(500);
                                // setFillAfter(false) lets the views return to their normal state
                                // once the fade ends, so they stay fully visible.
                                alphaAnimation.setFillAfter(false);
                                viewHolder.ivVideoBackground
                                        .setAnimation(alphaAnimation);
                                viewHolder.ivSurface
                                        .setAnimation(alphaAnimation);
                                alphaAnimation.startNow();

                                // 使用系统的视频播放器进行播放。
                                ToolHelper.openFile(ctx, new File(entity.getLocalVideoFile()));

                            } else {
                                if (entity.getLocalVideoFile() != null
                                        && new File(
                                        (entity.getLocalVideoFile()))
                                        .exists()) {
                                    // 有视频文件时，直接读取本地文件
                                    viewHolder.ivSurface
                                            .setVisibility(View.GONE);

                                    initPlayer(viewHolder, position);
                                } else {

                                    if (entity.getVideoUrl() == null
                                            || !isComMsg) {
                                        Toast.makeText(ctx, "视频文件丢失！", 0)
                                                .show();
                                    } else {
                                        new DownVideoTask(viewHolder, position)
                                                .execute(entity);
                                    }

                                }
                            }
                        }
                    };
                    viewHolder.ivVideoBackground
                            .setOnClickListener(videoOnClickListener);
                    viewHolder.svVideoContent
                            .setOnClickListener(videoOnClickListener);
                    if (isComMsg) {
                        layoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.sv_videocontent);

                        viewHolder.ivRedDot.setVisibility(View.GONE);
                        viewHolder.gvDownloading.setVisibility(View.GONE);

                        // 0:下载中;
                        // 1:下载成功;
                        // 2:下载失败
                        if (localImgFile != null && localVideoFile != null) {
                            if (!localImgFile.exists()
                                    && entity.getResourceDownloadState() != 2) {
                                //第一帧图片文件不存在且任务状态不为异常失败，则进行下载
                                entity.setResourceDownloadState(0);
                                ((ChatMainActivity) ctx).downloadResource(entity, false);

                            } else if (!localVideoFile.exists()) {
                                //不存在视频文件，则显示视频文件大小和下载图标
                                viewHolder.tvVideoSize.setVisibility(View.VISIBLE);
                                try {
                                    // For video messages getTime holds the byte size. FileSizeUtil
                                    // formats it, and the label is hidden when the value is not an
                                    // integer.
                                    viewHolder.tvVideoSize.setText(FileSizeUtil.FormetFileSize(Integer.parseInt(entity.getTime())));
                                } catch (Exception e) {
                                    viewHolder.tvVideoSize.setVisibility(View.GONE);
                                }

                                viewHolder.ivSurface.setImageBitmap(BitmapFactory
                                        .decodeResource(ctx.getResources(),
                                                R.drawable.download));
                            } else {
                                // 视频文件下载成功，显示播放图标
                                viewHolder.tvVideoSize.setVisibility(View.GONE);
                                viewHolder.ivSurface.setImageBitmap(BitmapFactory
                                        .decodeResource(ctx.getResources(),
                                                R.drawable.icn_play_big));

                                viewHolder.tasksCompletedView.setVisibility(View.GONE);

                            }

                        } else {
                            // A missing path means the message details are incomplete, so the
                            // state is set back to downloading and the activity is asked to
                            // receive the video again.
                            entity.setResourceDownloadState(0);
                            ((ChatMainActivity) ctx).receiveVideo(entity);
                        }

                        // The download state then drives the surface: 0 hides it behind the
                        // spinner, 1 shows the cover when its path is known, and any other value
                        // shows the failure drawable as the background.
                        switch (entity.getResourceDownloadState()) {
                            case 0:
                                viewHolder.rlSurface.setVisibility(View.GONE);
                                if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                    // 显示加载等待gif
                                    viewHolder.gvDownloading
                                            .setVisibility(View.VISIBLE);
                                    // 重复播放gif
                                    viewHolder.gvDownloading.setMovie(null);
                                    viewHolder.gvDownloading
                                            .setMovieResource(R.drawable.loading3);
                                }

                                break;
                            case 1:
                                if (localImgFile == null) {
                                    ((ChatMainActivity) ctx).receiveVideo(entity);
                                } else {
                                    viewHolder.rlSurface.setVisibility(View.VISIBLE);
                                    // If decoding the cover throws, the row drops back to the
                                    // spinner, and the cover is fetched again when its file is
                                    // gone.
                                    try {
                                        viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory.decodeFile(entity.getLocalImgFile()));
                                        viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        viewHolder.rlSurface.setVisibility(View.GONE);
                                        if (viewHolder.gvDownloading.getVisibility() != View.VISIBLE) {
                                            // 显示加载等待gif
                                            viewHolder.gvDownloading
                                                    .setVisibility(View.VISIBLE);
                                            // 重复播放gif
                                            viewHolder.gvDownloading.setMovie(null);
                                            viewHolder.gvDownloading
                                                    .setMovieResource(R.drawable.loading3);
                                        }
                                        if (!localImgFile.exists()) {
                                            entity.setResourceDownloadState(0);
                                            ((ChatMainActivity) ctx).downloadResource(entity, false);
                                        }
                                    }
                                }
                                break;
                            default:
                                viewHolder.rlSurface.setVisibility(View.VISIBLE);
                                viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory
                                        .decodeResource(ctx.getResources(),
                                                R.drawable.downloadfail));

                                viewHolder.ivVideoBackground
                                        .setVisibility(View.VISIBLE);
                                break;
                        }

                    } else {

                        // Outgoing video: the surface stays visible while the upload indicator and
                        // resend button sit left of the play button, with the same margins as
                        // outgoing images.
                        viewHolder.rlSurface.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams downloadingImgLayoutParams = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                        RelativeLayout.LayoutParams resendimgLayoutParams = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                        // 设置外边距
                        downloadingImgLayoutParams.setMargins(0,
                                ToolHelper.dp2px(ctx, 16),
                                ToolHelper.dp2px(ctx, 2), 0);
                        resendimgLayoutParams.setMargins(0,
                                ToolHelper.dp2px(ctx, 16),
                                ToolHelper.dp2px(ctx, 10), 0);

                        layoutParams.addRule(RelativeLayout.RIGHT_OF,
                                R.id.sv_videocontent);

                        downloadingImgLayoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.iv_surface);

                        resendimgLayoutParams.addRule(RelativeLayout.LEFT_OF,
                                R.id.iv_surface);


                        viewHolder.llUploadingImg
                                .setLayoutParams(downloadingImgLayoutParams);
                        viewHolder.ivResendimg.setLayoutParams(resendimgLayoutParams);

                        viewHolder.ivResendimg.setVisibility(View.GONE);
                        viewHolder.ivResendAudio.setVisibility(View.GONE);

                        switch (entity.getResourceUploadState()) {
                            // Uploading: the GIF is rebound only when the indicator first appears,
                            // while the percent text is refreshed on every bind.
                            case 0:

                                if (viewHolder.llUploadingImg.getVisibility() != View.VISIBLE) {

                                    viewHolder.llUploadingImg
                                            .setVisibility(View.VISIBLE);
                                    // 绑定gif
                                    viewHolder.gvUploadingImg.setMovie(null);
                                    viewHolder.gvUploadingImg
                                            .setMovieResource(R.drawable.loading3);
                                }

                                viewHolder.tvUploadingImgPercent.setText(entity
                                        .getUploadedImgPercent());

                                break;
                            case 1:
                                viewHolder.llUploadingImg.setVisibility(View.GONE);

                                break;
                            default:

                                viewHolder.llUploadingImg.setVisibility(View.GONE);

                                if (viewHolder.ivResendimg.getVisibility() != View.VISIBLE) {
                                    viewHolder.ivResendimg.setVisibility(View.VISIBLE);
                                }

                                break;
                        }
                    }

                    // The surface tag holds the position whose size was last computed, so sizing
                    // runs again only when the row now shows another position. The tag is set only
                    // when a cover exists, so rows without one are sized on every bind.
                    if (viewHolder.svVideoContent.getTag() == null
                            || (Integer) viewHolder.svVideoContent.getTag() != position) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode fills outWidth and outHeight without allocating
                        // pixels; the decodeFile call after it loads the actual bitmap.
                        options.inJustDecodeBounds = true;//获取宽高的标志

                        // 显示图片
                        if (localImgFile != null
                                && localImgFile.exists()) {
                            BitmapFactory.decodeFile(entity.getLocalImgFile(), options);
                            viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory.decodeFile(entity.getLocalImgFile()));
                            viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                            viewHolder.svVideoContent.setTag(position);
                        } else {
                            // Without a cover, the play button is hidden and the failure drawable
                            // is decoded with bounds-only turned off, so its own size fills the
                            // options and drives the sizing below.
                            viewHolder.ivSurface.setVisibility(View.GONE);
                            options.inJustDecodeBounds = false;
                            viewHolder.ivVideoBackground.setImageBitmap(BitmapFactory
                                    .decodeResource(ctx.getResources(),
                                            R.drawable.downloadfail, options));
                            viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);
                            viewHolder.svVideoContent.setVisibility(View.INVISIBLE);
                        }

                        LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.svVideoContent
                                .getLayoutParams();

                        // Width is limited to 60% of the screen. On a 1080 px screen the limit is
                        // 648; a 480x270 cover at density 3 would be 1440 wide, so it becomes 648
                        // by 648*270/480 = 364. A 160x90 cover at density 3 stays 480 by 270.
                        int screenValue = (int) (dm.widthPixels * 0.6);

                        // 宽度超过屏幕的0.6时按比例缩小
                        if (options.outWidth * dm.density > dm.widthPixels * 0.6) {

                            lp.width = screenValue;
                            lp.height = lp.width * options.outHeight / options.outWidth;
                        } else {
                            lp.width = (int) (options.outWidth * dm.density);
                            lp.height = (int) (options.outHeight * dm.density);
                        }

                        // The same LayoutParams object goes to the surface, cover image and cover
                        // overlay, so all three overlap exactly.
                        viewHolder.svVideoContent.setLayoutParams(lp);
                        viewHolder.ivVideoBackground.setLayoutParams(lp);
                        viewHolder.ivVideoCover.setLayoutParams(lp);
                    }


                } else {// 版本过低
                    viewHolder.tvContent.setVisibility(View.VISIBLE);
                    viewHolder.ivImgContent.setVisibility(View.GONE);
                    viewHolder.gvGifContent.setVisibility(View.GONE);
                    viewHolder.rlSurface.setVisibility(View.GONE);
                    viewHolder.tvContent.setText("[系统消息:您的版本过低，请升级后查看视频！]");
                    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            0, 0);// 清空图片
                    viewHolder.tvTime.setText("");
                }

                break;

            default:
                break;
        }

        // Applies the side and anchor rules gathered for the content type.
        viewHolder.tvUserName.setLayoutParams(layoutParams);

        // Only voice rows act on a tap. startPlayingVoice runs before playMusic so any running
        // clip is stopped and the animation targets this row before the shared player is reused.
        viewHolder.tvContent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                switch (entity.getMsgContentType()) {
                    case 0:// 普通文本消息

                        break;
                    case 1:// 图片消息

                        break;
                    case 2:// 语音消息

                        if (isComMsg) {// 对方发过来的消息

                            // 0:下载中;
                            // 1:下载成功;
                            // 2:下载失败
                            switch (entity.getResourceDownloadState()) {
                                case 0:
                                    break;
                                case 1:

                                    // getLocalAudioFile must not be null here, as new File would
                                    // throw. A file that fails to play is treated as corrupt: the
                                    // spinner is shown and the clip is downloaded again.
                                    if (new File(entity.getLocalAudioFile())
                                            .exists()) {
                                        try {
                                            startPlayingVoice(entity, viewHolder);
                                            playMusic(entity.getLocalAudioFile());

                                            // The played mark is saved only after playMusic
                                            // returns without throwing. It updates the entity, the
                                            // database row by message id and the activity's unread
                                            // count.
                                            if (!entity.getIsVoicePlayed()) {
                                                viewHolder.ivRedDot
                                                        .setVisibility(View.GONE);
                                                entity.setIsVoicePlayed(true);
                                                DBManager
                                                        .getInstance(ctx)
                                                        .updateChatHistoryReadStatusById(
                                                                entity.getMsgId());

                                                ((ChatMainActivity) (ctx))
                                                        .setAppMainMessageReadNum();
                                            }

                                        } catch (Exception e) {

                                            viewHolder.gvDownloading
                                                    .setVisibility(View.VISIBLE);
                                            // 重复播放gif
                                            viewHolder.gvDownloading
                                                    .setMovie(null);
                                            viewHolder.gvDownloading
                                                    .setMovieResource(R.drawable.loading3);
                                            ((ChatMainActivity) ctx)
                                                    .downloadResource(entity, false);
                                        }

                                    } else {
                                        Toast.makeText(ctx, "语音文件丢失", 1).show();
                                    }
                                    break;
                                // State 2 means the earlier download failed, so a tap shows the
                                // spinner and retries the download.
                                case 2:
                                    // 语音接收失败，重新下载
                                    viewHolder.gvDownloading
                                            .setVisibility(View.VISIBLE);
                                    // 重复播放gif
                                    viewHolder.gvDownloading.setMovie(null);
                                    viewHolder.gvDownloading
                                            .setMovieResource(R.drawable.loading3);
                                    ((ChatMainActivity) ctx).downloadResource(entity,
                                            false);
                                    break;

                                default:
                                    break;
                            }

                        } else {// 自己播放的语音，自己能听到的消息

                            // Own clips are played from the local file, and a playback failure is
                            // only printed, since the file cannot be downloaded again.
                            if (new File(entity.getLocalAudioFile()).exists()) {
                                startPlayingVoice(entity, viewHolder);
                                try {
                                    playMusic(entity.getLocalAudioFile());
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(ctx, "语音文件丢失", 1).show();
                            }

                        }

                        break;
                    default:
                        break;
                }

            }
        });

        // Opens the user detail screen after setting two static fields on ChatMsgEntity. Own
        // messages only pass isAccount; others pass the user id, which must be numeric, plus group
        // flags when that user is not the current chat partner.
        viewHolder.ivUserHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMsgEntity.ChatTakePictureParentActivity = ctx;
                ChatMsgEntity.ifRelease = false;
                Intent intent = new Intent(ctx, UserDetails.class);
                if (!isComMsg) {
                    intent.putExtra("isAccount", true);
                } else {
                    intent.putExtra("userId", Integer.parseInt(entity
                            .getUserId()));

                    if (!entity.getUserId().equals(
                            CurrentChatToUser.getUserId())) {
                        intent.putExtra("isSendMsgFinish", false);
                        intent.putExtra("isFromGroup", true);
                    }
                }

                ctx.startActivity(intent);
            }
        });

        // Image tap: incoming images open the large-image viewer once downloaded, and retry the
        // download after a failure or a viewer error. Own images open the viewer only if the local
        // file is still present. Every exception is logged and ignored.
        viewHolder.ivImgContent.setOnClickListener(new OnClickListener() {

            @SuppressLint("DefaultLocale")
            public void onClick(View v) {

                try {
                    if (isComMsg) {// 对方发过来的消息
                        switch (entity.getResourceDownloadState()) {// 0:下载中;
                            // 1:下载成功;
                            // 2:下载失败
                            case 0:
                                break;
                            case 1:
                                if (new File(entity.getLocalImgFile()).exists()) {
                                    try {
                                        ToolHelper.viewLargeImageList(ctx,
                                                lstImgUrls.toArray(new String[lstImgUrls
                                                        .size()]),
                                                entity.imageIndex);
                                    } catch (Exception e) {
                                        viewHolder.ivImgContent
                                                .setImageBitmap(null);

                                        viewHolder.gvDownloading
                                                .setVisibility(View.VISIBLE);
                                        // 重复播放gif
                                        viewHolder.gvDownloading.setMovie(null);
                                        viewHolder.gvDownloading
                                                .setMovieResource(R.drawable.loading3);
                                        ((ChatMainActivity) ctx).downloadResource(
                                                entity, false);
                                    }

                                } else {
                                    Toast.makeText(ctx, "图片文件丢失", 1).show();
                                }
                                break;
                            case 2:// 失败
                                viewHolder.ivImgContent.setImageBitmap(null);

                                viewHolder.gvDownloading
                                        .setVisibility(View.VISIBLE);
                                // 重复播放gif
                                viewHolder.gvDownloading.setMovie(null);
                                viewHolder.gvDownloading
                                        .setMovieResource(R.drawable.loading3);
                                ((ChatMainActivity) ctx).downloadResource(entity, false);
                                break;

                            default:
                                break;
                        }

                    } else {// 自己发送的图片

                        if (new File(entity.getLocalImgFile()).exists()) {
                            ToolHelper.viewLargeImageList(ctx,
                                    lstImgUrls.toArray(new String[lstImgUrls
                                            .size()]), entity.imageIndex);
                        } else {

                            Toast.makeText(ctx, "图片文件丢失", 1).show();
                        }

                    }
                } catch (Exception e) {
                    Log.v(TAG, e.getMessage());
                }
            }
        });

        // ivResendAudio exists only in the right layout. A tap retries the upload only in state 2,
        // the failed state; other states ignore it.
        if (viewHolder.ivResendAudio != null) {

            viewHolder.ivResendAudio.setOnTouchListener(ToolHelper.TouchDark);

            viewHolder.ivResendAudio.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (entity.getResourceUploadState() == 2) {
                        ((ChatMainActivity) ctx).uploadResource(entity);
                    }
                }
            });

        }

        // Image resend asks for confirmation first. A local image (null getTime) is re-uploaded
        // only if its file still exists; other images are uploaded directly.
        if (viewHolder.ivResendimg != null
                && entity.getMsgContentType() == 1) {

            viewHolder.ivResendimg.setOnTouchListener(ToolHelper.TouchDark);

            viewHolder.ivResendimg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (entity.getResourceUploadState() == 2) {
                        Builder builder = new AlertDialog.Builder(ctx);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("问题");
                        builder.setMessage("重发该图片？");
                        builder.setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        if (entity.getTime() == null) {
                                            // 本地图片，需检查文件是否存在
                                            if (new File(entity
                                                    .getLocalImgFile()).exists()) {
                                                ((ChatMainActivity) ctx)
                                                        .uploadResource(entity);
                                            } else {
                                                Toast.makeText(ctx, "图片文件丢失", 1)
                                                        .show();
                                            }
                                        } else {
                                            // GIF图片
                                            ((ChatMainActivity) ctx)
                                                    .uploadResource(entity);
                                        }

                                    }
                                });
                        builder.setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                    }
                                });
                        builder.show();
                    }
                }
            });

        }

        // This branch and the image branch share ivResendimg, and each bind assigns the listener
        // matching the row's content type. Text and voice rows hide the button, so a stale
        // listener there cannot be reached.
        if (viewHolder.ivResendimg != null
                && entity.getMsgContentType() == 3) {
            // 重发视频

            viewHolder.ivResendimg.setOnTouchListener(ToolHelper.TouchDark);

            viewHolder.ivResendimg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (entity.getResourceUploadState() == 2) {
                        Builder builder = new AlertDialog.Builder(ctx);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("问题");
                        builder.setMessage("重发该视频？");
                        builder.setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        // A video can be re-sent only from its local file, so
                                        // getLocalVideoFile must be set; a missing file gives a
                                        // toast.
                                        if (new File(entity.getLocalVideoFile()).exists()) {
                                            ((ChatMainActivity) ctx).uploadResource(entity);
                                        } else {
                                            Toast.makeText(ctx, "视频文件丢失", 1).show();
                                        }

                                    }
                                });
                        builder.setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                    }
                                });
                        builder.show();
                    }
                }
            });

        }

        // Long-pressing the avatar refreshes it: when a head URL exists, the cached file is
        // renamed with a _waitToDelete suffix so its path is free, the entity is flagged and the
        // activity downloads the avatar with true as the flag. getHeadUrl must not be null.
        viewHolder.ivUserHead
                .setOnLongClickListener(new OnLongClickListener() {

                    public boolean onLongClick(View arg0) {
                        // 刷新该用户头像
                        if (!entity.getHeadUrl().equals("")) {

                            File destHeadFile = new File(// 用户头像文件
                                    entity.getHeadCacheUrl(),
                                    entity.getUserId()
                                            + ctx.getResources().getString(
                                            R.string.user_head_extension));
                            if (destHeadFile.exists()) {
                                destHeadFile.renameTo(new File(
                                        entity.getHeadCacheUrl(), entity
                                        .getUserId()
                                        + "_waitToDelete"
                                        + ctx.getResources().getString(
                                        R.string.user_head_extension)));

                            }

                            entity.setIsNotifiedItem(true);

                            ((ChatMainActivity) ctx).downloadResource(entity, true);
                        }
                        return true;

                    }
                });

        // Text and voice rows open the item menu; image rows return true without a menu here,
        // since the image and GIF views have their own long-press handlers.
        viewHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(View arg0) {
                switch (entity.getMsgContentType()) {
                    case 0:
                        ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                        break;
                    case 1:// 图片
                        break;
                    case 2:// 语音
                        ((ChatMainActivity) ctx).showChatItemPopMenu(entity);

                        break;

                    default:
                        break;
                }
                return true;

            }
        });

        viewHolder.ivImgContent
                .setOnLongClickListener(new OnLongClickListener() {

                    public boolean onLongClick(View arg0) {
                        ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                        return true;
                    }
                });

        viewHolder.gvGifContent
                .setOnLongClickListener(new OnLongClickListener() {

                    public boolean onLongClick(View arg0) {
                        ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                        return true;
                    }
                });

        // One listener instance is shared by the surface, play button and cover, so a long press
        // anywhere on a video opens the same menu.
        OnLongClickListener videoOnLongClickListener = new OnLongClickListener() {

            public boolean onLongClick(View arg0) {
                ((ChatMainActivity) ctx).showChatItemPopMenu(entity);
                return true;
            }
        };
        viewHolder.svVideoContent
                .setOnLongClickListener(videoOnLongClickListener);
        viewHolder.ivSurface.setOnLongClickListener(videoOnLongClickListener);
        viewHolder.ivVideoBackground.setOnLongClickListener(videoOnLongClickListener);
        return convertView;
    }

    /**
     * Shows GIF bytes in the GIF view and hides the plain image view. byteData must hold decodable
     * movie data, since a null array fails at byteData.length. The GIF sits beside the avatar,
     * with alignRule choosing the side and a 10 dp margin on the side facing it.
     */
    private void showGifView(ViewHolder viewHolder, byte[] byteData,
                             int alignRule) {
        viewHolder.ivImgContent.setVisibility(View.GONE);
        Movie movie = Movie.decodeByteArray(byteData, 0, byteData.length);

        // By default the GIF keeps its own size converted with dp2px. Only a width above
        // chat_gif_dis_maxwidth triggers scaling to the configured maximum width and height.
        int tempw = ToolHelper.dp2px(ctx, movie.width());// 定义宽
        int temph = ToolHelper.dp2px(ctx, movie.height());// 定义高

        if (movie.width() > Integer.parseInt(ctx
                .getString(R.string.chat_gif_dis_maxwidth))) {
            int[] dstSize = ToolHelper
                    .calculateAspectRatio(
                            movie.width(),
                            movie.height(),
                            Integer.parseInt(ctx
                                    .getString(R.string.chat_gif_dis_maxwidth)),
                            Integer.parseInt(ctx
                                    .getString(R.string.chat_gif_dis_maxheight)));
            tempw = ToolHelper.dp2px(ctx, dstSize[0]);
            temph = ToolHelper.dp2px(ctx, dstSize[1]);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                tempw, temph);
        layoutParams.addRule(alignRule, R.id.iv_userhead);

        // LEFT_OF is used for outgoing rows, with the avatar on the right, so the margin goes on
        // the GIF's right edge; RIGHT_OF for incoming rows puts it on the left edge.
        if (alignRule == RelativeLayout.LEFT_OF) {

            layoutParams.setMargins(
                    0,
                    0,
                    ToolHelper.dp2px(ctx, 10),
                    0);

        } else {

            layoutParams.setMargins(
                    ToolHelper.dp2px(ctx, 10),
                    0,
                    0,
                    0);
        }
        viewHolder.gvGifContent.setLayoutParams(layoutParams);
        viewHolder.gvGifContent.setMovie(null);
        viewHolder.gvGifContent.setMovieByteArray(byteData);
    }

    /**
     * 开始播放该条语音
     *
     * @param entity
     * @param viewHolder
     */
    private void startPlayingVoice(ChatMsgEntity entity, ViewHolder viewHolder) {
        // Interrupting a running clip stops polling, releases the player, creates an empty new one
        // for playMusic to reset and load, restarts the frame count and restores the previous
        // row's static icon. Both callers of playMusic run this first, so
        // previousPlayingVoiceEntity is set whenever the player is playing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Log.v(TAG,
                    "有文件正在播放中---------------------------------------");
            mHandler.removeCallbacks(mPollTask);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mMediaPlayer = new MediaPlayer();
            currentPlayingVoiceCount = 0;
            Log.v(TAG,
                    "释放了资源---------------------------------------");
            if (previousPlayingVoiceEntity.getMsgType()) {
                previousPlayingVoiceViewHolder.tvContent
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.chatfrom_voice_playing, 0, 0, 0);
            } else {
                previousPlayingVoiceViewHolder.tvContent
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.chatto_voice_playing, 0);
            }
        }

        // The new row becomes both current and previous, so the next interruption restores this
        // row's icon.
        previousPlayingVoiceViewHolder = viewHolder;
        previousPlayingVoiceEntity = entity;

        currentPlayingVoiceViewHolder = viewHolder;
        playingVoiceEntity = entity;
        // The first frame change comes 300 ms after the clip starts.
        mHandler.postDelayed(mPollTask, 300);

    }

    /**
     * Rounds the corners with radius 20; if that throws, the unrounded source bitmap is returned,
     * so the caller always gets the bitmap it passed in or a rounded copy.
     */
    private Bitmap handleDisplayImg(Bitmap srcBitmap) {
        Bitmap bitmap = srcBitmap;
        try {
            bitmap = ToolHelper.toRoundCorner(srcBitmap, 20);
        } catch (Exception e) {
            Log.v(TAG, "handleDisplayImg失败" + e.getMessage());
        }

        return bitmap;
    }

    /**
     * Caches the views of one row. Fields belonging to the other layout stay null, and isComMsg
     * starts as true until getView records the row's actual type.
     */
    static class ViewHolder {
        public TextView tvSendTime;
        public LinearLayout llSendTime;
        public TextView tvUserName;
        public ImageView ivUserHead;
        public TextView tvContent;
        public boolean isComMsg = true;
        public TextView tvTime;

        public GifView gvDownloading;
        public GifView gvUploadingAudio;
        public GifView gvUploadingImg;
        public LinearLayout llUploadingImg;
        public TextView tvUploadingImgPercent;

        public ImageButton ivResendimg;
        public ImageButton ivResendAudio;
        public ImageView ivRedDot;

        public ImageView ivImgContent;
        public GifView gvGifContent;

        public RelativeLayout rlSurface;// 视频正文内容
        public SurfaceView svVideoContent;
        public ImageView ivVideoBackground;// 视频默认背景图

        public TasksCompletedView tasksCompletedView;
        public TextView tvVideoSize;// 文件大小
        public ImageView ivSurface;// 视频播放按钮
        public ImageView ivVideoCover;// 默认背景图

    }

    /**
     * Builds a new player for this position and registers it in the map before preparing, so the
     * failure path can remove it. The player draws onto the row's surface and plays
     * getLocalVideoFile; prepare is synchronous, and start happens in the prepared callback.
     */
    public void initPlayer(final ViewHolder viewHolder, final int position) {
        try {
            final ChatMsgEntity entity = coll.get(position);
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayers.put(position, mediaPlayer);
            try {
                // 设置播放格式
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // 设置显示视频显示在SurfaceView上
                mediaPlayer.setDisplay(viewHolder.svVideoContent.getHolder());
                mediaPlayer.setDataSource(entity.getLocalVideoFile());
                mediaPlayer.prepare();
                mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                // 按照初始位置播放
                                mp.start();
                                // On API 17 and later the cover stays until the first video frame
                                // renders, so the surface is never blank; older versions hide the
                                // cover as soon as playback starts.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                        @Override
                                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                            // 视频开始渲染时隐藏背景显示视频
                                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                                viewHolder.ivVideoBackground.setVisibility(View.INVISIBLE);
                                            }
                                            return false;
                                        }
                                    });
                                } else {
                                    // 隐藏掉第一帧的图片
                                    viewHolder.ivVideoBackground.setVisibility(View.INVISIBLE);
                                }

                            }
                        });
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            // Completion releases the player, drops it from the map and fades the
                            // play button and cover back in over 500 ms, leaving the row ready for
                            // another tap.
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                mediaPlayers.remove(position);
                                viewHolder.ivSurface.setVisibility(View.VISIBLE);
                                viewHolder.ivVideoBackground.setVisibility(View.VISIBLE);

                                // 播放结束则把背景图显示回来
                                AlphaAnimation alphaAnimation = new AlphaAnimation(
                                        0.0F, 1.0F);
                                alphaAnimation.setDuration(500);
                                alphaAnimation.setFillAfter(false);
                                viewHolder.ivVideoBackground
                                        .setAnimation(alphaAnimation);
                                viewHolder.ivSurface
                                        .setAnimation(alphaAnimation);
                                alphaAnimation.startNow();
                            }
                        });

            } catch (Exception e) {
                // The caller has already hidden the play button, so a failed setup releases the
                // player, removes it and shows the button again.
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayers.remove(position);
                viewHolder.ivSurface.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays a voice file through the single shared player. Any exception is printed, stops the
     * icon animation and is rethrown unchecked.
     */
    private void playMusic(String url) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            // reset returns a reused player to the idle state, where setDataSource is allowed
            // again; on a freshly created player it has no effect.
            mMediaPlayer.reset();// 把各项参数恢复到初始状态
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepare(); // 进行缓冲
            mMediaPlayer.start(); // 开始播放
            // On completion a short completion sound plays through its own player, which releases
            // itself when done. Polling stops, the row gets its static icon, playback state is
            // cleared and the shared player is released, so the next playMusic creates a new one.
            mMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            final MediaPlayer endPlay = MediaPlayer.create(
                                    ctx, R.raw.play_completed);
                            endPlay.start();
                            endPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                public void onCompletion(MediaPlayer mp) {
                                    endPlay.release();
                                }
                            });

                            mHandler.removeCallbacks(mPollTask);
                            if (playingVoiceEntity.getMsgType()) {
                                currentPlayingVoiceViewHolder.tvContent
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.chatfrom_voice_playing,
                                                0, 0, 0);
                            } else {
                                currentPlayingVoiceViewHolder.tvContent
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                0,
                                                0,
                                                R.drawable.chatto_voice_playing,
                                                0);
                            }
                            currentPlayingVoiceCount = 0;
                            playingVoiceEntity = null;

                            previousPlayingVoiceEntity = null;
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.removeCallbacks(mPollTask);
            throw new RuntimeException(e);
        }

    }

    private void stop() {
    }

    /**
     * 下载视频文件的异步任务
     */
    private class DownVideoTask extends AsyncTask<ChatMsgEntity, Integer, Boolean> {
        /**
         * Holder and position are captured when the tap happens, and every progress and result
         * update goes to this holder.
         */
        ViewHolder viewHolder;
        int position;


        public DownVideoTask(ViewHolder holder, int position) {
            viewHolder = holder;
            this.position = position;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download: the play button gives way to the progress
            // ring.
            viewHolder.ivSurface.setVisibility(View.GONE);
            viewHolder.tasksCompletedView.setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(ChatMsgEntity... params) {
            boolean result = false;


            InputStream input = null;
            FileOutputStream output = null;
            File f = null;

            try {
                // Streams the URL straight into the local video path, replacing any file already
                // there, in 1 KB chunks.
                URL url = new URL(params[0].getVideoUrl());
                input = url.openStream();
                f = new File(params[0].getLocalVideoFile());
                output = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int total = 0;
                int count;

                // For video messages getTime holds the byte size; without it the size is requested
                // separately through getLength.
                int fileSize = params[0].getTime() != null ? Integer
                        .parseInt(params[0].getTime()) : getLength(url);
                // Progress is a whole percentage in long arithmetic: 524288 bytes read of an
                // 8388608-byte file gives 524288*100/8388608 = 6.
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Write buffer bytes to the video file

                    output.write(buffer, 0, count);

                    // Publish the progress....
                    publishProgress((int) (total * 100L / fileSize));

                }
                input.close();
                output.close();
                result = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DownloadHelper.safeClose(input);
                DownloadHelper.safeClose(output);
            }
            // A failed download deletes the partial file, so the file-exists checks in getView and
            // the click handlers treat the video as missing and offer the download again.
            if (!result && f != null && f.exists())
                f.delete();
            return result;
        }

        /**
         * Opens a separate connection only to read the Content-Length header. The 8 MiB default
         * (8388608 bytes) is kept only when that request throws; getContentLength itself returns
         * -1 when the header is absent.
         */
        private int getLength(URL url) {
            int length = 1024 * 1024 * 8;
            try {
                HttpURLConnection conn = null;
                conn = (HttpURLConnection) url.openConnection();
                length = conn.getContentLength();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return length;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the whole percentage computed in doInBackground.
            viewHolder.tasksCompletedView.setProgress(values[0]);

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On success the row shows the play icon, hides the ring and size label and starts
            // playback at once through initPlayer.
            if (result) {
                viewHolder.ivSurface.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.icn_play_big));
                viewHolder.tasksCompletedView.setVisibility(View.GONE);
                viewHolder.tvVideoSize.setVisibility(View.GONE);
                initPlayer(viewHolder, position);


            } else {
                // On failure the failure drawable becomes the surface background and the play
                // button gets the download icon, so a later tap can start the download again.
                viewHolder.svVideoContent.setBackgroundResource(R.drawable.downloadfail);
                viewHolder.tasksCompletedView.setVisibility(View.GONE);
                viewHolder.ivSurface.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.download));
            }
        }
    }
}
