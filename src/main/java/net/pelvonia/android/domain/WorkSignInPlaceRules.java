/*
 * Plain holder for one clock-in rule of a unit: its time, in/out type and clock-in index.
 */
package net.pelvonia.android.domain;

public class WorkSignInPlaceRules {
    public String id;
    public String unitId;
    public String clockInTime;    //打卡上下班时间
    public String clokcInType;   //打卡上下班：0为上班：1为下班
    public int clockInIndex;    //打卡号;上班打卡号；I_0;下班打卡号：I_1
}
