/*
 * Serializable record of one out-of-office application: address, start, end and expected-end
 * times, subsidy, reasons, approval state and approver, applicant details, refusal reason and list
 * index. It also holds two latitude/longitude/coordinate string sets, one plain and one for
 * submission. All fields are public and set directly, and most values are kept as strings.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 外出申请
 */
public class OverSeasApplicationItem implements Serializable {
    public String id;
    public String overSeasAddress;
    public String overSeasStartTime;
    public String overSeasEndTime;
    public String overSeasExpectEndTime;
    public int IsOver;
    public String overSeasTime;
    public String overSeasSubsidies;
    public String isOffDutyDay;
    public String overSeasReasons;
    public String overSeasState;
    public String applyDate;
    public String applySubmitDate;
    public String overSeasApprovalName;
    public String applyGroupName;
    public String approvalIDGroup;
    public String applyUserName;
    public String overSeasSubsidiesIndex;
    public int applyUserId;
    public String overSeasInLat;
    public String overSeasInLng;
    public String overSeasCoordinate;
    public String overSeasSubmitInLat;
    public String overSeasSubmitInLng;
    public String overSeasSubmitCoordinate;
    public String overRefuseReason;
    public int mainIndex;
}
