package net.pelvonia.android.domain;

// 审核记录信息类 （注意：字段名和服务器端返回给我们的一致！）
public class AuditListItem {
    public String ID; // "oa_approvaluser":"ID",  流程处理过程
    public String ObjectID; //"oa_approvalflow":"ObjectID",  函件、公文以及请假公假事假的类型
    public int ApprovalID; // 审核流程ID
    public String ApprovalName; // "oa_approvaluser":"ApprovalName",  审核接收人
    /**
     * The sense is inverted here: 0 means the audit passed and 1 means it did not.
     */
    public int IsPass; // "oa_approvaluser":"IsPass",  是否通过审核   0是 1否
    public String ApprovalTime; // "oa_approvaluser":"ApprovalTime",  审核日期
    public String Opinion; // "oa_approvaluser":"Opinion",  审批意见
}
