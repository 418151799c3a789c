/*
 * Holds the signed-in user's session mostly in private static fields behind static getters and
 * setters, so the whole app shares one copy and reads it without an instance. The fields cover
 * identity and credentials, department and post, document-flow and announcement ids, notification
 * ids, attendance and overtime rules, and banner sync state. Setters store values unchecked and no
 * field is derived from another. Because the fields are static, the values last only while the
 * process holds the class, and each starts at Java's default of null, 0 or false until it is set.
 */
package net.pelvonia.android.domain;

// 当前登录用户类
public class CurrentUser {
    private static String _userName;
    private static String _userId;
    private static String _mapUserId;
    private static int _userSignInRadius;// 打卡范围限制
    /**
     * _mapDepId, a String, and _depId, an int set by setUserDepId, are separate fields, so
     * updating one leaves the other unchanged.
     */
    private static String _mapDepId;// 部门id
    private static String _mapOrgId;// 机构id
    /**
     * The receive and send document-flow ids and their two notify ids are four separate Strings,
     * each with its own getter and setter.
     */
    private static String _receiveDocFlowId;
    private static String _sendDocFlowId; 
    private static String _sendDocFlowNotifyId;
    private static String _announceCatId;
    private static String _receiveDocFlowNotifyId;
    /**
     * Held as passed for the life of the process; getUserPassword returns this same String.
     */
    private static String _password;
    private static String _realName;
    private static String _userHeadPicUrl; // 头像url
    private static int _notifyId; // 收到消息时的通知id号
    /**
     * _notifyId and _groupNotifyId are independent, and neither is ever set from the other.
     */
    private static int _groupNotifyId; // 群组通知id号
    /**
     * Initialised explicitly to false; setting ids or names does not change it, and only
     * setUserLogined does.
     */
    private static boolean _userLogined = false; // 用户是否已经登录成功
    private static int _depId; // 部门id
    private static String _userDepName; // 部门名称
    private static String _userDepFullName;//部门关联名称
    private static String _userPost; // 员工所属职位(岗位)名称
    private static String _userNum; // 员工编号
    private static String _userJoinWorkDate; // 加入公司日期
    /**
     * This is a String, whereas ColleagueInfo.vocation is an int, so copying between them needs a
     * conversion.
     */
    private static String _userVocation; // 员工假期
    private static String _userCellPhone; // 手机
    private static String _userEmail; // 邮箱
    private static String _deviceId; // 设备号
    /**
     * This is an int, not a boolean; it starts at 0 and this class gives its values no meaning.
     */
    private static int _isSpecial; // 是否为特殊用户
    /**
     * Kept as text with no format fixed here, so readers parse it themselves and get null before
     * it is set.
     */
    private static String _firstSignInTimeLimit;// 首次签到时间限制
    /**
     * _lateMaxTimeLimit and _noonSignOutTimeSpan are ints starting at 0, and no limit logic lives
     * in this class.
     */
    private static int _lateMaxTimeLimit;// 最大晚到分钟数
    private static int _noonSignOutTimeSpan;// 午休间隔分钟
    /**
     * Stored as an int; this class neither checks nor interprets its values.
     */
    private static int _overWorkDinnerTime;// 加班计算是否添加误餐时间
    private static String _overWorkComputeDinnerTimeStart;// 加班计算误餐时间的计算开始时间点
    /**
     * This is a boolean, while BusinessTripItem.isAssignOutWork is an int of 0 or 1, so values
     * copied between them need converting.
     */
    private static boolean _isAssignOutWork;// 是否指派外出打卡
    private static int _needApproveOverWorkTimeLimit;// 加班多少小时才需要审核
    /**
     * This field and the next each hold several ids in one comma-separated String; splitting is
     * left to callers, and both are null until set.
     */
    private static String _overWorkApprovePersonIds;// 多个加班审批人的id，多个以逗号分割
    private static String _checkUserLocationUserIds;// 多个查看用户位置的用户id，多个以逗号分割
    /**
     * Unlike the other fields, this one is public with no accessor, so any code writes it
     * directly; it starts as false.
     */
    public static boolean showAll;//标记通知公告ListView是删除整个分类数据还是分类中的某条数据===true:删除整个分类数据，false:删除分类中的某条数据
    private static int _bannerCount;// 轮播图片数目
    /**
     * _bannerCount and _syncBannerState start at 0 and, being private, change only through their
     * setters.
     */
    private static int _syncBannerState; // 同步轮播图片的状态

    public static String getUserName() {
        return _userName;
    }

    public static void setUserName(String userName) {
        _userName = userName;
    }

    public static String getUserId() {
        return _userId;
    }

    public static void setUserId(String userId) {
        _userId = userId;
    }

    public static String getMapUserId() {
        return _mapUserId;
    }

    public static void setMapUserId(String mapUserId) {
        _mapUserId = mapUserId;
    }

    public static String getMapDepId() {
        return _mapDepId;
    }

    /**
     * The radius starts at 0 until setUserSignInRadius stores a value, and no range is checked.
     */
    public static int getUserSignInRadius() {
        return _userSignInRadius;
    }

    public static void setUserSignInRadius(int radius) {
        _userSignInRadius = radius;
    }

    public static void setMapDepId(String mapDepId) {
        _mapDepId = mapDepId;
    }

    public static String getMapOrgId() {
        return _mapOrgId;
    }

    public static void setMapOrgId(String mapOrgId) {
        _mapOrgId = mapOrgId;
    }

    public static int getIsSpecial() {
        return _isSpecial;
    }

    public static void setIsSpecial(int isSpecial) {
        _isSpecial = isSpecial;
    }

    public static String getReceiveDocFlowId() {
        return _receiveDocFlowId;
    }

    public static void setReceiveDocFlowId(String docFlowId) {
        _receiveDocFlowId = docFlowId;
    }

    public static String getReceiveDocFlowNotifyId() {
        return _receiveDocFlowNotifyId;
    }

    public static void setReceiveDocFlowNotifyId(String docFlowNotifyId) {
        _receiveDocFlowNotifyId = docFlowNotifyId;
    }

    public static String getSendDocFlowId() {
        return _sendDocFlowId;
    }

    public static void setSendDocFlowId(String docFlowId) {
        _sendDocFlowId = docFlowId;
    }

    public static String getSendDocFlowNotifyId() {
        return _sendDocFlowNotifyId;
    }

    public static void setSendDocFlowNotifyId(String docFlowNotifyId) {
        _sendDocFlowNotifyId = docFlowNotifyId;
    }

    public static String getAnnounceCatId() {
        return _announceCatId;
    }

    public static void setAnnounceCatId(String announceId) {
        _announceCatId = announceId;
    }

    public static String getUserPassword() {
        return _password;
    }

    public static void setUserPassword(String password) {
        _password = password;
    }

    /**
     * _realName is separate from _userName, so getUserRealName and getUserName read different
     * fields.
     */
    public static String getUserRealName() {
        return _realName;
    }

    public static void setUserRealName(String realName) {
        _realName = realName;
    }

    public static String getUserHeadPicUrl() {
        return _userHeadPicUrl;
    }

    public static void setUserHeadPicUrl(String userHeadPicUrl) {
        _userHeadPicUrl = userHeadPicUrl;
    }

    public static int getNotifyId() {
        return _notifyId;
    }

    /**
     * The parameter shadows the field, so the CurrentUser. qualifier is what makes this write
     * reach the field; a bare _notifyId = _notifyId would assign the parameter to itself and leave
     * the field unchanged.
     */
    public static void setNotifyId(int _notifyId) {
        CurrentUser._notifyId = _notifyId;
    }

    /**
     * Returns false from class load until setUserLogined(true) runs.
     */
    public static boolean getUserLogined() {
        return _userLogined;
    }

    public static void setUserLogined(boolean userLogined) {
        CurrentUser._userLogined = userLogined;
    }

    public static int getUserDepId() {
        return _depId;
    }

    public static void setUserDepId(int depId) {
        CurrentUser._depId = depId;
    }

    public static String getUserDepName() {
        return _userDepName;
    }

    public static void setUserDepName(String depName) {
        CurrentUser._userDepName = depName;
    }

    public static int getGroupNotifyId() {
        return _groupNotifyId;
    }

    /**
     * This has the same shadowing as setNotifyId, so the class qualifier is needed for the field
     * to change.
     */
    public static void setGroupNotifyId(int _groupNotifyId) {
        CurrentUser._groupNotifyId = _groupNotifyId;
    }

    public static void setUserDepFullName(String userDepFullName) {
        _userDepFullName = userDepFullName;
    }

    public static String getUserDepFullName() {
        return _userDepFullName;
    }

    public static void setUserPost(String post) {
        _userPost = post;
    }

    public static String getUserPost() {
        return _userPost;
    }

    public static void setUserNum(String userNum) {
        _userNum = userNum;
    }

    public static String getUserNum() {
        return _userNum;
    }

    public static void setUserJoinWorkDate(String joinWorkData) {
        _userJoinWorkDate = joinWorkData;
    }

    public static String getUserJoinWorkDate() {
        return _userJoinWorkDate;
    }

    public static void setUserVocation(String vocation) {
        _userVocation = vocation;
    }

    public static String getUserVocation() {
        return _userVocation;
    }

    public static void setUserCellPhone(String cellPhone) {
        _userCellPhone = cellPhone;
    }

    public static String getUserCellPhone() {
        return _userCellPhone;
    }

    public static void setUserEmail(String email) {
        _userEmail = email;
    }

    public static String getUserEmail() {
        return _userEmail;
    }

    /**
     * The parameter shares the field's name, so it is CurrentUser._deviceId that stores the value.
     */
    public static void setUserDeviceId(String _deviceId) {
        CurrentUser._deviceId = _deviceId;
    }

    public static String getUserDeviceId() {
        return _deviceId;
    }

    public static String getFirstSignInTimeLimit() {
        return _firstSignInTimeLimit;
    }

    public static void setFirstSignInTimeLimit(String firstSignInTimeLimit) {
        _firstSignInTimeLimit = firstSignInTimeLimit;
    }

    public static int getLateMaxTimeLimit() {
        return _lateMaxTimeLimit;
    }

    public static void setLateMaxTimeLimit(int lateMaxTimeLimit) {
        _lateMaxTimeLimit = lateMaxTimeLimit;
    }

    public static int getNoonSignOutTimeSpan() {
        return _noonSignOutTimeSpan;
    }

    public static void setNoonSignOutTimeSpan(int noonSignOutTimeSpan) {
        _noonSignOutTimeSpan = noonSignOutTimeSpan;
    }

    public static int getOverWorkDinnerTime() {
        return _overWorkDinnerTime;
    }

    public static void setOverWorkDinnerTime(int overWorkDinnerTime) {
        _overWorkDinnerTime = overWorkDinnerTime;
    }

    public static String getOverWorkComputeDinnerTimeStart() {
        return _overWorkComputeDinnerTimeStart;
    }

    public static void setOverWorkComputeDinnerTimeStart(String overWorkComputeDinnerTimeStart) {
        _overWorkComputeDinnerTimeStart = overWorkComputeDinnerTimeStart;
    }

    public static boolean getIsAssignOutWork() {
        return _isAssignOutWork;
    }

    public static void setIsAssignOutWork(boolean isAssignOutWork) {
        _isAssignOutWork = isAssignOutWork;
    }

    public static int getNeedApproveOverWorkTimeLimit() {
        return _needApproveOverWorkTimeLimit;
    }

    public static void setNeedApproveOverWorkTimeLimit(int needApproveOverWorkTimeLimit) {
        _needApproveOverWorkTimeLimit = needApproveOverWorkTimeLimit;
    }

    public static String getOverWorkApprovePersonIds() {
        return _overWorkApprovePersonIds;
    }

    public static void setOverWorkApprovePersonIds(String overWorkApprovePersonIds) {
        _overWorkApprovePersonIds = overWorkApprovePersonIds;
    }

    public static String getCheckUserLocationUserIds() {
        return _checkUserLocationUserIds;
    }

    public static void setCheckUserLocationUserIds(String checkUserLocationUserIds) {
        _checkUserLocationUserIds = checkUserLocationUserIds;
    }

    public static int getBannerCount() {
        return _bannerCount;
    }

    public static void setBannerCount(int bannerCount) {
        _bannerCount = bannerCount;
    }

    public static int getSyncBannerState() {
        return _syncBannerState;
    }

    public static void setSyncBannerState(int syncBannerState) {
        _syncBannerState = syncBannerState;
    }
}
