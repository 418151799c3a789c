/*
 * Mirrors one group member row, linking an int userId to a String groupId with the join time as
 * text; the empty constructor leaves defaults and the other copies all four values.
 */
package net.pelvonia.android.domain;

// 自定义群组人员信息类（注意：字段名和服务器端返回给我们的一致！）
public class CustomGroupPeopleInfo {
    public int _id; // id 数据库主键
    public int userId; // 群成员id
    public String groupId; // 群id
    public String joinTime; // 入群时间

    public CustomGroupPeopleInfo() {
        super();
    }

    public CustomGroupPeopleInfo(int _id, int userId, String groupId,
                                 String joinTime) {
        super();
        this._id = _id;
        this.userId = userId;
        this.groupId = groupId;
        this.joinTime = joinTime;
    }
}
