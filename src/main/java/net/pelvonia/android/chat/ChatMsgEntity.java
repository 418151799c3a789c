/*
 * Holds one chat message: sender and receiver ids, display text and dates, and remote, local and
 * cache locations for the head image, image, audio and video. It also holds transfer and playback
 * flags. It is Serializable so it can travel in Intent extras, as ChatItemPopMenu reads it. The
 * nested interfaces define the int codes stored in chatMode, msgContentType and the three
 * transfer-state fields, and the matching getters fold any unknown stored value into one fallback
 * code. Static fields hold broadcast action names that setActionName rewrites from the app's
 * package name, so it must run before any of them is used to send or register a broadcast.
 */
package net.pelvonia.android.chat;

import android.content.Context;

import java.io.Serializable;

import net.pelvonia.android.utilities.ToolHelper;

public class ChatMsgEntity implements Serializable {
    private static final String TAG = ChatMsgEntity.class.getSimpleName();
    /**
     * Static, so it is shared by all entities and is not part of any entity's serialized form.
     */
    public static Context ChatTakePictureParentActivity;
    public int imageIndex;
    /**
     * Codes stored in chatMode; getChatMode returns GROUP for any value other than 0, 1 or 2.
     */
    public interface IChatMode {
        int SINGLE = 0;
        int PUBLIC = 1;
        int TEAM = 2;
        int GROUP = 3;
    }
    /**
     * Codes stored in msgContentType. getMsgContentType passes through only 0 to 3 and returns
     * IMCT_COMMAND for everything else, so IMCT_LOCATION (5) reads back as IMCT_COMMAND (4).
     */
    public interface IMsgContentType {
        int IMCT_TEXT = 0;
        int IMCT_IMG = 1;
        int IMCT_AUDIO = 2;
        int IMCT_VIDEO = 3;
        int IMCT_COMMAND = 4;
        int IMCT_LOCATION = 5;
    }
    /**
     * Codes for resourceDownloadState; the getter maps any value outside 0 and 1 to FAILED.
     */
    public interface IDownloadState {
        int DOWNLOADING = 0;
        int DOWNLOADED = 1;
        int FAILED = 2;
    }
    /**
     * Same values as IDownloadState, used for headDownloadState.
     */
    public interface IDownloadHeadState {
        int DOWNLOADING = 0;
        int DOWNLOADED = 1;
        int FAILED = 2;
    }
    /**
     * Codes for resourceUploadState; any stored value other than 0 or 1 reads back as FAILED.
     */
    public interface IUploadState {
        int UPLOADING = 0;
        int UPLOADED = 1;
        int FAILED = 2;
    }

    private String msgId;
    private String userId;
    private int notifyId;
    /**
     * Read and written through getUploadConnected and setUploadConnected; starts false for each
     * new entity.
     */
    private boolean uploadedConnected = false;
    private String sendToUserId;
    private String headUrl;
    private String localHeadFile;
    private String headCacheUrl;
    private String imgUrl;
    private String imgExtension;
    private String localImgFile;
    private String imgCacheUrl;
    private String audioUrl;
    private String localAudioFile;
    private String audioCacheUrl;
    private String videoUrl;
    private String localVideoFile;
    private String videoCacheUrl;

    private String name;
    private String date;
    private String text;
    private String time;
    private String sendDate;
    private String uploadedResourceUrl;
    /**
     * Upload progress is kept as display text rather than a number, starting at "0%".
     */
    private String uploadedImgPercent = "0%";
    /**
     * Exposed through getMsgType and setMsgType despite those names, and it stays true until
     * setMsgType(false) is called.
     */
    private boolean isComMeg = true;// 是否为收到的消息
    private boolean isVoicePlayed = false;
    private boolean isNotifiedItem = false;
    private boolean audioIsAutoPlay = false;
    private int listViewPosition;
    /**
     * These hold raw codes. Read them through their getters, which normalise out-of-range values;
     * each starts at 0.
     */
    private int resourceDownloadState;
    private int headDownloadState;
    private int resourceUploadState;
    private int chatMode;
    private int msgContentType;

    public static boolean ifRelease = true;

    /**
     * Default broadcast action names. setActionName replaces each with the running package name
     * followed by ".action." and the same suffix, so code that reads these fields before that call
     * sees the defaults.
     */
    public static String SEND_MESSAGE_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE";
    public static String SEND_MESSAGE_COMMAND_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE_COMMAND";
    public static String SEND_MESSAGE_JOIN_TEAM_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE_JOIN_TEAM";
    public static String SEND_MESSAGE_LEAVE_TEAM_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE_LEAVE_TEAM";
    public static String SEND_MESSAGE_QUERY_ONLINEUSER_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE_QUERY_ONLINEUSER";
    public static String SEND_MESSAGE_ONLINEUSER_RESULT_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE_ONLINEUSER_RESULT";
    public static String LOGOUT_ACTION = "gov.melvono.kmeb.intent.action.LOGOUT";

    public static String RECEIVE_MESSAGE_ACTION = "gov.melvono.kmeb.intent.action.RECEIVE_MESSAGE_";
    public static String RECEIVE_MESSAGE_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.RECEIVE_MESSAGE_ONMAINFRAME";
    public static String RECEIVE_MESSAGE_ONHOMEPAGE_ACTION = "gov.melvono.kmeb.intent.action.RECEIVE_MESSAGE_ONHOMEPAGE";

    public static String UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME";
    public static String UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME";
    public static String CHECK_UPDATE_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.CHECK_UPDATE_ONMAINFRAME";
    public static String CHECK_UPDATE_ONHOMEPAGE_ACTION = "gov.melvono.kmeb.intent.action.CHECK_UPDATE_ONHOMEPAGE";
    public static String UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME";

    public static String ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME";
    public static String UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME";
    public static String DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.DEL_CUSTOM_GROUP_ONMAINFRAME";

    public static String SEND_MESSAGE_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.SEND_MESSAGE_ONMAINFRAME";

    public static String RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION = "gov.melvono.kmeb.intent.action.RECEIVE_WORKFLOW_TASK_ONMAINFRAME";
    public static String RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION = "gov.melvono.kmeb.intent.action.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW";

    public static String REQUEST_MY_CURRENT_LOCATION_ACTION = "gov.melvono.kmeb.intent.action.REQUEST_MY_CURRENT_LOCATION";

    /**
     * Rebuilds each action field from context.getPackageName(). For a package named p,
     * LOGOUT_ACTION becomes p + ".action.LOGOUT", and RECEIVE_MESSAGE_ACTION becomes p +
     * ".action.RECEIVE_MESSAGE_", keeping its trailing underscore. The fields are static and
     * shared by the whole process, so one call updates every later reader. Calling it again with
     * the same context yields the same strings.
     */
    public static void setActionName(Context context){
        SEND_MESSAGE_ACTION=context.getPackageName()+".action.SEND_MESSAGE";
        SEND_MESSAGE_COMMAND_ACTION=context.getPackageName()+".action.SEND_MESSAGE_COMMAND";
        SEND_MESSAGE_JOIN_TEAM_ACTION=context.getPackageName()+".action.SEND_MESSAGE_JOIN_TEAM";
        SEND_MESSAGE_LEAVE_TEAM_ACTION=context.getPackageName()+".action.SEND_MESSAGE_LEAVE_TEAM";
        SEND_MESSAGE_QUERY_ONLINEUSER_ACTION=context.getPackageName()+".action.SEND_MESSAGE_QUERY_ONLINEUSER";
        SEND_MESSAGE_ONLINEUSER_RESULT_ACTION=context.getPackageName()+".action.SEND_MESSAGE_ONLINEUSER_RESULT";
        LOGOUT_ACTION=context.getPackageName()+".action.LOGOUT";

        RECEIVE_MESSAGE_ACTION=context.getPackageName()+".action.RECEIVE_MESSAGE_";
        RECEIVE_MESSAGE_ONMAINFRAME_ACTION=context.getPackageName()+".action.RECEIVE_MESSAGE_ONMAINFRAME";
        RECEIVE_MESSAGE_ONHOMEPAGE_ACTION=context.getPackageName()+".action.RECEIVE_MESSAGE_ONHOMEPAGE";
        UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION=context.getPackageName()+".action.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME";
        UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION=context.getPackageName()+".action.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME";
        CHECK_UPDATE_ONMAINFRAME_ACTION=context.getPackageName()+".action.CHECK_UPDATE_ONMAINFRAME";
        CHECK_UPDATE_ONHOMEPAGE_ACTION=context.getPackageName()+".action.CHECK_UPDATE_ONHOMEPAGE";
        UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION=context.getPackageName()+".action.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME";

        ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION=context.getPackageName()+".action.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME";
        UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION=context.getPackageName()+".action.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME";
        DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION=context.getPackageName()+".action.DEL_CUSTOM_GROUP_ONMAINFRAME";
        SEND_MESSAGE_ONMAINFRAME_ACTION=context.getPackageName()+".action.SEND_MESSAGE_ONMAINFRAME";
        RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION=context.getPackageName()+".action.RECEIVE_WORKFLOW_TASK_ONMAINFRAME";
        RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION=context.getPackageName()+".action.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW";
        REQUEST_MY_CURRENT_LOCATION_ACTION=context.getPackageName()+".action.REQUEST_MY_CURRENT_LOCATION";
    }
    /**
     * @return the position
     */
    public int getListViewPosition() {
        return listViewPosition;
    }

    /**
     * @param position the position to set
     */
    public void setListViewPosition(int position) {
        this.listViewPosition = position;
    }

    /**
     * 获取消息ID
     * @return
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * 设置消息ID
     * @param msgId
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * 获取发送方ID
     * @return
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 设置发送方ID
     * @param userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 获取Notify ID
     * @return
     */
    public int getNotifyId() {
        return notifyId;
    }

    /**
     * 设置Notify ID
     * @param notifyId
     */
    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    /**
     * 获取资源是否上传已经与服务器端保持通信的标记位
     * @return
     */
    public boolean getUploadConnected() {
        return uploadedConnected;
    }

    /**
     * 设置资源是否上传已经与服务器端保持通信的标记位
     * @param connected
     */
    public void setUploadConnected(boolean connected) {
        this.uploadedConnected = connected;
    }

    /**
     * 获取接收方ID
     * @return
     */
    public String getSendToUserId() {
        return sendToUserId;
    }

    /**
     * 设置接收方ID
     * @param userId
     */
    public void setSendToUserId(String userId) {
        this.sendToUserId = userId;
    }

    /**
     * 获取用户的头像URL
     * @return
     */
    public String getHeadUrl() {
        return headUrl;
    }

    /**
     * 设置用户的头像URL
     * @param url
     */
    public void setHeadUrl(String url) {
        this.headUrl = url;
    }

    /**
     * Returns the value stored by setLocalHeadFile.
     */
    public String getLocaHeadFile() {
        return localHeadFile;
    }

    public void setLocalHeadFile(String fileName) {
        this.localHeadFile = fileName;
    }

    public String getHeadCacheUrl() {
        return headCacheUrl;
    }

    public void setHeadCacheUrl(String url) {
        this.headCacheUrl = url;
    }

    /**
     * 获取图片的URL
     * @return
     */
    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * 设置图片的URL
     * @param imgUrl
     */
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * 获取图片扩展名
     * @return
     */
    public String getImgExtension() {
        return imgExtension;
    }

    /**
     * 设置图片扩展名
     * @param extension
     */
    public void setImgExtension(String extension) {
        this.imgExtension = extension;
    }

    /**
     * 获取本地保存图片的文件名（包含扩展名）
     * @return
     */
    public String getLocalImgFile() {
        return localImgFile;
    }

    /**
     * 设置本地保存图片的文件名（包含扩展名）
     * @param fileName
     */
    public void setLocalImgFile(String fileName) {
        this.localImgFile = fileName;
    }

    public String getImgCacheUrl() {
        return imgCacheUrl;
    }

    public void setImgCacheUrl(String url) {
        this.imgCacheUrl = url;
    }

    public String getUploadedResourceUrl() {
        return uploadedResourceUrl;
    }

    public void setUploadedResourceUrl(String uploadedResourceUrl) {
        this.uploadedResourceUrl = uploadedResourceUrl;
    }

    /**
     * 获取音频的URL
     * @return
     */
    public String getAudioUrl() {
        return audioUrl;
    }

    /**
     * 设置音频的URL
     * @param audioUrl
     */
    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * 获取本地保存声音的文件名（包含扩展名）
     * @return
     */
    public String getLocalAudioFile() {
        return localAudioFile;
    }

    /**
     * 设置本地保存声音的文件名（包含扩展名）
     * @param fileName
     */
    public void setLocalAudioFile(String fileName) {
        this.localAudioFile = fileName;
    }

    public String getAudioCacheUrl() {
        return audioCacheUrl;
    }

    public void setAudioCacheUrl(String url) {
        this.audioCacheUrl = url;
    }

    /**
     * 获取视频的URL
     * @return
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * 设置视频的URL
     * @param videoUrl
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * 获取本地保存视频的文件名（包含扩展名）
     * @return
     */
    public String getLocalVideoFile() {
        return localVideoFile;
    }

    /**
     * 设置本地保存视频的文件名（包含扩展名）
     * @param fileName
     */
    public void setLocalVideoFile(String fileName) {
        this.localVideoFile = fileName;
    }

    public String getVideoCacheUrl() {
        return videoCacheUrl;
    }

    public void setVideoCacheUrl(String url) {
        this.videoCacheUrl = url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    /**
     * dateString must not be null, because equals is called on it first. A non-empty string is
     * converted by ToolHelper.friendly_time(dateString, true) before it is stored, so getDate
     * returns the converted text rather than the input. An empty string is stored as "".
     */
    public void setDate(String dateString) {
        if (!dateString.equals("")) {
            this.date = ToolHelper.friendly_time(dateString, true);
        } else {
            this.date = "";
        }
    }

    public String getSendDate() {
        return sendDate;
    }

    /**
     * Stored verbatim, unlike setDate, which converts its argument.
     */
    public void setSendDate(String dateString) {
        this.sendDate = dateString;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUploadedImgPercent() {
        return uploadedImgPercent;
    }

    public void setUploadedImgPercent(String uploadedImgPercent) {
        this.uploadedImgPercent = uploadedImgPercent;
    }

    /**
     * Returns the received-message flag isComMeg, not a content type; getMsgContentType gives the
     * type.
     */
    public boolean getMsgType() {
        return isComMeg;
    }

    /**
     * Passing false marks the entity as a message that was not received.
     */
    public void setMsgType(boolean isComMsg) {
        this.isComMeg = isComMsg;
    }

    public boolean getIsNotifiedItem() {
        return this.isNotifiedItem;
    }

    public void setIsNotifiedItem(boolean isNotifiedItem) {
        this.isNotifiedItem = isNotifiedItem;
    }

    /**
     * @return the isVoicePlayed
     */
    public boolean getIsVoicePlayed() {
        return isVoicePlayed;
    }

    /**
     * @param isPlayed the isVoicePlayed to set
     */
    public void setIsVoicePlayed(boolean isPlayed) {

        this.isVoicePlayed = isPlayed;
    }

    /**
     * @return the audioIsAutoPlay
     */
    public boolean getAudioIsAutoPlay() {
        return audioIsAutoPlay;
    }

    /**
     * @param audioIsAutoPlay the audioIsAutoPlay to set
     */
    public void setAudioIsAutoPlay(boolean audioIsAutoPlay) {
        this.audioIsAutoPlay = audioIsAutoPlay;
    }

    /**
     * Normalises the stored code: 0 gives DOWNLOADING and 1 gives DOWNLOADED. Any other value, for
     * example 7 or -1, gives FAILED (2). A new entity reads DOWNLOADING because the field starts
     * at 0.
     */
    public int getResourceDownloadState() {
        switch (this.resourceDownloadState) {
            case 0:
                return IDownloadState.DOWNLOADING;
            case 1:
                return IDownloadState.DOWNLOADED;
        }
        return IDownloadState.FAILED;
    }

    /**
     * Stores the code as given; the range is applied only when reading.
     */
    public void setResourceDownloadState(int state) {
        this.resourceDownloadState = state;
    }
    /**
     * Same mapping as getResourceDownloadState, applied to headDownloadState, so an unset entity
     * reports DOWNLOADING.
     */
    public int getHeadDownloadState() {
        switch (this.headDownloadState) {
            case 0:
                return IDownloadHeadState.DOWNLOADING;
            case 1:
                return IDownloadHeadState.DOWNLOADED;
        }
        return IDownloadHeadState.FAILED;
    }

    public void setHeadDownloadState(int state) {
        this.headDownloadState = state;
    }

    /**
     * 0 gives UPLOADING and 1 gives UPLOADED; anything else, such as 5, gives FAILED. A new entity
     * reads UPLOADING because the int field starts at 0.
     */
    public int getResourceUploadState() {
        switch (this.resourceUploadState) {
            case 0:
                return IUploadState.UPLOADING;
            case 1:
                return IUploadState.UPLOADED;
        }
        return IUploadState.FAILED;
    }

    public void setResourceUploadState(int state) {
        this.resourceUploadState = state;
    }

    /**
     * 0, 1 and 2 map to SINGLE, PUBLIC and TEAM, and every other value, such as 3 or 9, returns
     * GROUP. A fresh entity with chatMode 0 is therefore SINGLE.
     */
    public int getChatMode() {
        switch (this.chatMode) {
            case 0:
                return IChatMode.SINGLE;
            case 1:
                return IChatMode.PUBLIC;
            case 2:
                return IChatMode.TEAM;
        }
        return IChatMode.GROUP;
    }

    /**
     * No range check here; getChatMode folds out-of-range modes when they are read.
     */
    public void setChatMode(int mode) {
        this.chatMode=mode;
    }
    /**
     * Values 0 to 3 pass through, while 4, 5 or any other number returns IMCT_COMMAND.
     * ChatItemPopMenu switches on this result, so a location message takes the same path there as
     * a command message.
     */
    public int getMsgContentType() {
        switch (this.msgContentType) {
            case 0:
                return IMsgContentType.IMCT_TEXT;
            case 1:
                return IMsgContentType.IMCT_IMG;
            case 2:
                return IMsgContentType.IMCT_AUDIO;
            case 3:
                return IMsgContentType.IMCT_VIDEO;
        }
        return IMsgContentType.IMCT_COMMAND;
    }
    /**
     * Stored raw; getMsgContentType applies the folding when the value is read.
     */
    public void setMsgContentType(int type) {
        this.msgContentType=type;
    }
}
