/*
 * Holds a month and day-of-month pair, filled directly or through the two-argument constructor.
 */
package net.pelvonia.android.domain;

public class AttendanceList {
    public int SignInDay; // 打卡时间所在的日
    public int SignInMonth; // 打卡时间所在的月

    public AttendanceList() {

    }

    public AttendanceList(int day, int month) {
        SignInDay = day;
        SignInMonth = month;
    }
}
