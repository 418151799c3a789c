package net.pelvonia.android.domain;

import java.util.Date;

// 消息历史信息类（注意：字段名和服务器端返回给我们的一致！）
public class ChatHistoryInfo {
    public int _id; // id 数据库主键
    public int userId; // userId 自己的id
    public String userName; // userName 自己的userName
    public String msgId; // 消息id，由客户端创建
    public int chatMode; // 聊天方式 0单聊 1群聊
    /**
     * The codes arrive as text while chatMode is an int. For example, an image message is "7", not
     * 7.
     */
    public String msgType; // 消息类型 0文本消息 1语音交流请求 2视频交流请求 3已读回执 4程序主动退出通知 5视频交流语音 6视频交流视频 7图片 9语音
    public int msgContentType; // 消息内容类型 chatContentType
    public String msgContent; // 消息内容 （如果是文本，则json里的msgContent指的就是文本内容；如果是图片或语音，则为空串）
    public String audioUrl; // json里的msgContent指的就是语音名字，相对路径
    public String videoUrl; // json里的msgContent指的就是视频名字，相对路径
    public String imgUrl; // json里的msgContent指的就是图片名字，相对路径
    /**
     * An empty string, not null, marks a file that is not yet downloaded. A null still needs its
     * own check.
     */
    public String localAudioFile; // 完整路径，空串代表没有下载
    public String localVideoFile; // 完整路径，空串代表没有下载
    public String localImgFile; // 完整路径，空串代表没有下载
    public int readStatus; // chatReadType:1已读，2未读
    public String sendTime; // 消息发送时间
    public int sendToUserId; // 消息发送给那个用户id
    public String sendToUserName; // 消息发送给那个用户name
    /**
     * Seconds held as text, e.g. "12" for a 12-second clip. Parse it before doing arithmetic.
     */
    public String timeDuration; // 语音时长（单位为s）
    public Date sendDateTime; // 发送时间
    public String sendDate; // 格式化后的发送日期
    public String headUrl; // 头像url
}
