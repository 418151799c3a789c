/*
 * Plain holder, not Serializable, for one overtime entry with capitalised public fields: the
 * sign-in date plus its day, month and year as separate strings, start and end clock times, hours
 * as a double, applicant and approver details, states and remarks.
 */
package net.pelvonia.android.domain;

/**
 * 用于存储加班信息
 */
public class OverWorkInfo {
    public String Id;
    //唯一号
    public String PairId;
    //加班日期
    public String SignInDate;
    //加班起始号
    public String SignInIndex;
    //加班日期当天
    public String SignInDay;
    //加班日期当月
    public String SignInMonth;
    //加班日期当年
    public String SignInYear;
    //上班打卡时间
    public String OWStartDateTime;
    //下班打卡时间
    public String OWEndDateTime;
    //当天加班多长时间
    public double OverWorkTime;
    //申请用户编号
    public String UserId;
    //申请用户姓名
    public String ApplyUserName;
    //申请用户的部门
    public String UnitName;
    public int ApproveUserId;
    //申请说明
    public String ApplyExplain;
    //当前审批人姓名
    public String ApproveName;
    public String RefuseReason;
    //当前审批状态
    public String ApproveState;
    public String Remark;
    public String SignInState;
    public int IsOffDutyDay;
}
