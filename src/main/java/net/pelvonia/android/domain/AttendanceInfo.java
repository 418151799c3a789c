package net.pelvonia.android.domain;

// 此类中日期格式固定为 "yyyy-MM-dd" 格式
public class AttendanceInfo {
    public int SignInYear; // 打卡时间所在的年
    public int SignInMonth; // 打卡时间所在的月
    public int SignInDay; // 签到日
    public String SignInDate; // "yyyy-MM-dd" 签到日期
    public int SignInIndex; // 签到顺序：0：第一次签到、1：第一次签退、2:一天多次签到（每天第二次及以后签到）、3:一天多次签退
    public int IsAssignOutWork;// (1：是表示出门打卡 0：表示不是出门打卡)
    public String UnitName;//签到标题 上班打卡、下班打卡、外出打卡、补卡、出差、请假、加班
    /**
     * SignInState holds the codes as text, so compare against "8", not the int 8.
     */
    public String SignInState;// 打卡状态 0：还未签到 1：已维护 2：未维护 3：（未维护）全勤 5：有事请假 6：有事没有请假 8：上班打卡 10：下班打卡 20：外出打卡 21：出差
    public int IsOffDutyDay; // 0:休息日加班  1:非休息日
    /**
     * The sign carries the meaning. For example, 15 means 15 minutes late and -10 means leaving 10
     * minutes early.
     */
    public int LateForWorkMinutes; // >0 迟到分钟数  =0正常  <0 早退分钟数
    public String LeaveId;// 如果是请假，LeaveId的值为请假ID，其它状态值为0
    public String BusinessTripId;//出差id
    public String Remark; // 备注
    public String OverSeasId;//国际出差id
}
