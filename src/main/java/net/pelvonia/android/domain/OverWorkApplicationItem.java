/*
 * Serializable record of one overtime application: ids for the entry and its pair, sign-in and
 * sign-out dates and places, overtime length, applicant, explanation, approval state and remark.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class OverWorkApplicationItem implements Serializable {
    public String id;
    public String pairId;
    //上班打卡日期
    public String signInDate;
    //下班打卡日期
    public String signOutDate;
    public String overWorkTime;
    //上班打卡地点
    public String signInPlace;
    //下班打卡地点
    public String signOutPlace;
    public int applyUserId;
    public String applyUserName;
    public String applyExplain;
    public String approveState;
    public String Remark;
    public int mainIndex;
}
