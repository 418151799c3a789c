/*
 * Describes one row of the colleague list. Besides the row kind, it holds the person's ids, login
 * name, display name, department, group creator, avatar, post, phone, list position, notification
 * id, selection and visibility flags and a parent id. The row kind is kept as an int and read back
 * through getDisplayMode, which folds any unknown value into ADDUSER. Every other member is a
 * plain getter or setter that stores values unchecked.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

// “同事”列表 （本类不对应表的信息）
public class ColleagueListItem implements Serializable {

    /**
     * Names the row kinds as int constants 0 to 3; fields declared in an interface are implicitly
     * public static final.
     */
    public interface IDisplayMode {
        int COMMON = 0;
        int DIVIDER = 1;
        int USER = 2;
        int ADDUSER = 3;
    }

    /**
     * Defaults to 0, so a new item reports COMMON until setDisplayMode is called.
     */
    private int displayMode;

    /**
     * Values 0, 1 and 2 map to COMMON, DIVIDER and USER. 3 and every other value, say 7 or -1,
     * fall through the default branch to ADDUSER, so this never returns anything outside 0 to 3.
     */
    public int getDisplayMode() {
        switch (displayMode) {
            case 0:
                return IDisplayMode.COMMON;
            case 1:
                return IDisplayMode.DIVIDER;
            case 2:
                return IDisplayMode.USER;
            default:
                break;
        }
        return IDisplayMode.ADDUSER;
    }

    /**
     * Stores any int unchecked; out-of-range values are folded into ADDUSER only when read.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    private String userId; // 用户id
    private String mapUserId; // 用户id
    private String userLoginName; // 用户名帐号
    private String name; // 姓名
    private int groupId; // 所在部门id
    private String groupName; // 所在部门名称
    private String createGroupUser; // 创建群组人的id
    private String headCacheUrl; // 头像缓存url
    private String localHeadFile; // 头像本地存储文件名
    private String post; // 岗位
    private String phone; // 手机号码
    private int listViewPosition;

    /**
     * Starts at 6533 for every new item, as in ChatListItem, until setNotifyId replaces it.
     */
    private int _notifyId = 6533; // 收消息时的通知id号
    /**
     * A new item starts unselected, with isChecked false, and visible, with isShow true.
     */
    private boolean isChecked = false;// 人员是否被选中
    private boolean isShow = true; // 存在临时群组时，群组人员在选择通知人界面时的isShow==true，显示在群组中；在联系人通知列表的isShow==false，不显示。
    private String parentId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMapUserId() {
        return mapUserId;
    }

    public void setMapUserId(String mapUserId) {
        this.mapUserId = mapUserId;
    }

    public String getUserLoginName() {
        return userLoginName;
    }

    public void setUserLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    /**
     * Spelled getLocaHeadFile and paired with setLocalHeadFile; use both names as written.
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

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCreateGroupUser() {
        return createGroupUser;
    }

    public void setCreateGroupUser(String createGroupUser) {
        this.createGroupUser = createGroupUser;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean getIsShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

}
