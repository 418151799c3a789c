/*
 * Mirrors one department record in public fields named as the server sends them; parentId refers
 * to another department's groupId, and 0 marks a top-level department. childGroupCount is stored
 * as given, not counted from other records. The empty constructor leaves defaults, and the other
 * copies all eleven arguments.
 */
package net.pelvonia.android.domain;

// 部门信息类（注意：字段名和服务器端返回给我们的一致！）
public class DepartmentInfo {
    public int _id; // id 数据库主键
    public int groupId; // 部门id
    public int parentId; // 父部门id（父ID为0，时，就是顶级部门。）
    public String groupName; // 部门名称
    public String groupFullName; // 部门关联名称
    public int showOrder; // 排列顺序
    public String groupNum; // 部门编号
    public int childGroupCount; // 子部门数量
    public int notifyId; // 部门通知id
    public String mapDepId; // 部门id
    public String mapOrgId; // 机构id

    public DepartmentInfo() {
    }

    /**
     * The first parameter is id, not _id, so _id is assigned without this; every other parameter
     * shadows its field and needs this.
     */
    public DepartmentInfo(int id, int groupId, int parentId,
                          String groupName, String groupFullName, int showOrder,
                          String groupNum, int childGroupCount, int notifyId, String mapDepId,
                          String mapOrgId) {
        super();
        _id = id;
        this.groupId = groupId;
        this.parentId = parentId;
        this.groupName = groupName;
        this.groupFullName = groupFullName;
        this.showOrder = showOrder;
        this.groupNum = groupNum;
        this.childGroupCount = childGroupCount;
        this.notifyId = notifyId;
        this.mapDepId = mapDepId;
        this.mapOrgId = mapOrgId;
    }
}
