/*
 * Keeps the current chat partner's id, real name, avatar URL, local avatar file and notification
 * id in static fields, so every caller shares one set of values and no instance is needed. Java
 * serialization skips static fields, so serializing an instance carries none of them. Values start
 * as null and the notification id as 6533, and each setter overwrites one field while leaving the
 * others unchanged.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

// 当前聊天对象类
public class CurrentChatToUser implements Serializable {
    private static String _userId;
    private static String _userRealName;
    private static String _userHeadPicUrl; // userHeadPicUrl
    private static String _localHeadFile; // 头像本地存储文件名
    private static int _notifyId = 6533; // 收消息时的通知id号

    public static String getUserId() {
        return _userId;
    }

    public static void setUserId(String userId) {
        _userId = userId;
    }

    public static String getUserRealName() {
        return _userRealName;
    }

    public static void setUserRealName(String userRealName) {
        _userRealName = userRealName;
    }

    public static String getUserHeadPicUrl() {
        return _userHeadPicUrl;
    }

    public static void setUserHeadPicUrl(String userHeadPicUrl) {
        _userHeadPicUrl = userHeadPicUrl;
    }

    public static String getLocaHeadFile() {
        return _localHeadFile;
    }

    public static void setLocalHeadFile(String localHeadFile) {
        _localHeadFile = localHeadFile;
    }

    public static int getNotifyId() {
        return _notifyId;
    }

    public static void setNotifyId(int _notifyId) {
        CurrentChatToUser._notifyId = _notifyId;
    }
}
