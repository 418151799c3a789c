/*
 * Mirrors one colleague record in public fields named as the server sends them. The empty
 * constructor leaves every field at its default (0 or null) so the fields can be filled one by
 * one. The eighteen-argument constructor copies each argument into the field of the same name, so
 * a new field reaches it only if added to both its parameter list and its body.
 */
package net.pelvonia.android.domain;

// 同事信息类（注意：字段名和服务器端返回给我们的一致！）
public class ColleagueInfo {
    public int _id; // id 数据库主键
    public String userLoginName; // 登录用户名
    public int userId; // 账号id
    public String realName; // 员工用户名字
    public int groupID; // 员工所在部门id
    public String groupName; // 员工所在部门
    public String groupFullName; // 部门关联名称（部门名称树状结构）
    public String post; // 员工所属职位(岗位)名称
    public String userNum; // 员工编号
    public String joinWorkData; // 加入公司日期
    public int vocation; // 员工假期
    public int showOrder; // 当showOrder<0，说明员工离开
    public String cellPhone; // 手机
    public String email; // 邮箱
    public String mapUserId; // 员工id
    public String mapOrgId;// 部门、职务表（岗位表）id
    public int isMyFriend; // 我和他的关系：0 不是好友 1 普通好友  2 管理好友
    public int friendRequestState; // 我和他的关系中的 具体状态：0 默认，不是好友 1 好友关系待确认 2 好友关系已确认

    public ColleagueInfo() {
    }

    /**
     * Arguments are positional and several neighbours share a type, such as the String run
     * groupName, groupFullName, post and userNum, so swapped arguments still compile.
     */
    public ColleagueInfo(int _id, String userLoginName, int userId, String realName, int groupID, String groupName,
                         String groupFullName, String post, String userNum, String joinWorkData, int vocation,
                         int showOrder, String cellPhone, String email, String mapUserId, String mapOrgId,
                         int isMyFriend, int friendRequestState) {
        this._id = _id;
        this.userLoginName = userLoginName;
        this.userId = userId;
        this.realName = realName;
        this.groupID = groupID;
        this.groupName = groupName;
        this.groupFullName = groupFullName;
        this.post = post;
        this.userNum = userNum;
        this.joinWorkData = joinWorkData;
        this.vocation = vocation;
        this.showOrder = showOrder;
        this.cellPhone = cellPhone;
        this.email = email;
        this.mapUserId = mapUserId;
        this.mapOrgId = mapOrgId;
        this.isMyFriend = isMyFriend;
        this.friendRequestState = friendRequestState;
    }
}
