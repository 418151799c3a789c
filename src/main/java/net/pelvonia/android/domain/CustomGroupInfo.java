/*
 * Mirrors one custom group record in public fields named as the server sends them. The empty
 * constructor leaves the fields at their defaults, and the seven-argument one copies each argument
 * into the field of the same name. Serializable lets instances travel through Intents or Bundles.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

// 自定义群组信息类（注意：字段名和服务器端返回给我们的一致！）
public class CustomGroupInfo  implements Serializable{
    public int _id; // id 数据库主键
    public String groupId; // 群组id
    public String groupName; // 群名称
    public int managerUserId; // 群主（创建者）的id
    public String managerUserName; // 群主（创建者）的userName
    public String createTime; // 群创建时间
    public int notifyId; // 群组收消息时的通知id号

    public CustomGroupInfo() {
        super();
    }

    public CustomGroupInfo(int _id, String groupId, String groupName,
                           int managerUserId, String managerUserName, String createTime, int notifyId) {
        super();
        this._id = _id;
        this.groupId = groupId;
        this.groupName = groupName;
        this.managerUserId = managerUserId;
        this.managerUserName = managerUserName;
        this.createTime = createTime;
        this.notifyId = notifyId;
    }
}
