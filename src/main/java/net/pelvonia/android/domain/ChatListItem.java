/*
 * Holds one entry of the contact list: the contact's id and name, avatar cache URL and local file,
 * the last message text with both a Date and a preformatted time, a message count, list position,
 * notification id and pin state. All fields are private behind plain getters and setters that
 * store values unchecked and derive nothing. As a result lastDateTime and lastTime stay
 * independent, and a caller that updates one must set the other itself.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;
import java.util.Date;

// “联系人”列表 （本类不对应其他信息类）
public class ChatListItem  implements Serializable
{
    private String userId; // 用户id
    private String name; // 姓名
    private String headCacheUrl; // 头像缓存url
    private String localHeadFile; // 头像本地存储文件名
    private String lastContent; // 最后一条消息内容
    private Date lastDateTime; // 最后发送时间
    private String lastTime; // 格式化的 最后发送时间
    private int msgNum=0; // 消息数量
    private int listViewPosition;

    /**
     * Each new item starts with the same notification id, 6533, until setNotifyId changes it.
     */
    private int _notifyId = 6533; // 收消息时的通知id号
    private boolean isTop=false; // 是否置顶
    /**
     * A fresh item is unpinned with topDateTime 0; setIsTop and setTopDateTime are separate, so
     * changing one leaves the other as it was.
     */
    private long topDateTime=0; // 置顶时间，当联系人列表排序时用到
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    /**
     * The getter is spelled getLocaHeadFile while its setter is setLocalHeadFile, so callers must
     * use both names exactly as written.
     */
    public String getLocaHeadFile() {
        return localHeadFile;
    }
    public void setLocalHeadFile(String localHeadFile) {
        this.localHeadFile = localHeadFile;
    }
    public String getHeadCacheUrl() {
        return headCacheUrl;
    }
    public void setHeadCacheUrl(String headCacheUrl) {
        this.headCacheUrl = headCacheUrl;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getLastContent() {
        return lastContent;
    }
    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }
    public String getLastTime() {
        return lastTime;
    }
    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }
    public Date getLastDateTime() {
        return lastDateTime;
    }
    public void setLastDateTime(Date lastDateTime) {
        this.lastDateTime = lastDateTime;
    }
    public int getMsgNum() {
        return msgNum;
    }
    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public int getListViewPosition() {
        return listViewPosition;
    }

    public void setListViewPosition(int listViewPosition) {
        this.listViewPosition = listViewPosition;
    }

    public int getNotifyId() {
        return _notifyId;
    }
    public void setNotifyId(int _notifyId) {
        this._notifyId = _notifyId;
    }
    public boolean getIsTop() {
        return isTop;
    }
    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }
    public long getTopDateTime() {
        return topDateTime;
    }
    public void setTopDateTime(long topDateTime) {
        this.topDateTime = topDateTime;
    }
}
