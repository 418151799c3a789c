/*
 * Serializable record of a sign-in place: id, unit name, unit address and clock-in group.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkSignInPlace implements Serializable {
    public String id;
    public String unitName;   //单位名称
    public String unitAddr;   //单位地址
    public int clockInTimes;   //所在打卡组
}
