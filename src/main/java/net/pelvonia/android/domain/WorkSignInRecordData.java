package net.pelvonia.android.domain;

/**
 * 该类用于签到记录或签退记录的查阅
 */
public class WorkSignInRecordData {
    public String signInDate;      //加班日期
    /**
     * An int here, while OverWorkInfo keeps SignInIndex as a String.
     */
    public int signInIndex;        //加班号
    public double overWorkTime;    //加班时间长度
    public String signInState;     //加班操作
    public String signInPlace;     //签到、签退地址
    public String pairId;          //配对ID
}
