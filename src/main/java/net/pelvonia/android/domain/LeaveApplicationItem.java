package net.pelvonia.android.domain;

import java.io.Serializable;

// 请假申请实体
public  class LeaveApplicationItem implements Serializable {
	public String leaveStartTime; // "oa_leaveapplication":"LeaveStartTime"  请假开始时间
	public String leaveEndTime; // "oa_leaveapplication":"LeaveEndTime"  请假结束时间
	public String applySubmitTime; // "oa_leaveapplication":"ApplySubmitTime"  申请提交时间
	public String leaveTime; // 请假时间 "oa_leaveapplication":"LeaveTime"
	public String leaveType; // 请假类型: 调休 "oa_leaveapplication":"LeaveType"
	public String leaveReasons; // 请假事由"oa_leaveapplication":"LeaveReasons"
	public String id; // "oa_leaveapplication":"ID"  真正的请假申请id，详情申请除了 "oa_leaveapplication":"ID" 其他表的ID是代表states
	public String leaveState; // 请假状态
	public String leaveRefuseReason; // "oa_leaveapplication":"RefuseReason"  如果是回复申请，此字段为审核拒绝原因。
	/**
	 * An int applicant id, while the leave id above is a String.
	 */
	public int applyUserId; // "oa_userinfo":"ID"  申请人ID
	public String applyUserName; // "oa_userinfo":"RealName"  申请人姓名
	public String applyGroupName; // "oa_groupinfo":"GroupName" 员工的部门名
	public String approvalGroup; // 审核接收人名称
	/**
	 * The state is stored as text, so compare with "true" or "false" rather than a boolean.
	 */
	public String approvalIDGroup;// 审核任务状态: false未审核 true已审核
	/**
	 * An int code, unlike the String states used in BusinessTripItem.
	 */
	public int approvalID; // 审核状态 0 未开始 1 审核通过 2审核未通过 3部分审核通过 4已取消 5待审核 6审核中 
	public String applySubmiDate;

	// 用于界面上直接显示
	public int mainIndex; // 判断请假的类型，0为国内请假 1为国外请假
	public String monthDay; // 请假月份
	public String leaveApprovalName; // 审核人
	public String leaveStartTimeDay; // 请假开始日
	public String leaveStartTimeWeekDay; // 请假开始星期
	public String leaveEndTimeDay; // 请假结束日
	public String leaveEndTimeWeekDay; // 请假结束星期
}
