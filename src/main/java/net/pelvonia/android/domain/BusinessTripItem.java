/*
 * Carries one business-trip application as a flat set of public fields with no logic, so callers
 * read and write the fields directly. Every time, date, coordinate and state value is kept as a
 * String; only isAssignOutWork, IsOver and userId are ints. Implementing Serializable lets a whole
 * record travel through an Intent or Bundle.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

// 出差申请实体
public class BusinessTripItem implements Serializable{
    public String ApplySubmitTime;// 申请提交时间
    public String UserGroup;// 员工部门名
    public String BusinessTripAddress;// 出差地
    public String BusinessTripReasons;// 出差事由
    public String UserPosition; // 员工的职位
    public String TripMode; // 出差类型:国际出差 国内出差
    public String BusinessTripStartTime;// 出差开始时间
    public String BusinessTripEndTime;// 出差结束时间
    public String UserName;// 申请人姓名
    public String ListStartTime; // 流程创建时间
    public String BusinessTripCoordinate; // 出差结束地(坐标+格式化地址)
    public String SubmitCoordinate;// 出差提交地(坐标+格式化地址)
    public String ID; // 出差申请主键ID
    public String approvalID; // 审核状态
    public int isAssignOutWork;// 是否指派外出打卡，0代表否，1代表是
    /**
     * Coordinates are text, split here into separate start and submit latitude and longitude
     * fields beside the combined coordinate strings, so numeric use needs parsing and any of them
     * may be null.
     */
    public String BusinessTripLng;// 出差start经度
    public String BusinessTripInLat;// 出差start纬度
    public String SubmitInLat;// 提交纬度
    public String SubmitInLng;// 提交经度
    public String BusinessTripTime;// 出差时间
    public String BusinessTripEndTimeDay;// 出差申请结束日
    public String BusinessTripEndTimeWeekDay;// 出差申请结束星期
    public String BusinessTripStartTimeDay;// 出差申请开始日
    public String BusinessTripStartTimeWeekDay;// 出差申请开始星期
    public int IsOver;// 0表示未结束，1表示已结束
    public String RefuseReason;// 如果是回复申请，此字段为审核拒绝原因。
    public String BusinessTripState;// 申请状态：1审核通过，2审核不通过。如果不为1和2，请到流程表中查询该流程状态。
    public String approvalIDGroup;
    public int userId;
    public String AdvanceExpectEndTime;
    public String AdvanceTime;
    public String ExpectEndTime;
    public String ExpectEndTimeDay;
    public String ExpectEndTimeWeekDay;
    public String BusinessTripDistanceType;
}
