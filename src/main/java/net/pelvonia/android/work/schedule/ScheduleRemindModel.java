/*
 * Turns a schedule JSON object into a reminder and keeps that reminder's time current. The
 * constructor parses the start into scheduleTime and sets remindTime to the start minus the
 * "RemindTime" hours, both in GMT+8 calendars. updateRemindTime compares both against the current
 * time and returns false when the reminder should be dropped. Otherwise it may move remindTime
 * forward so that it lies in the future, falls inside working hours via setWorkHours, and is no
 * later than the start.
 */
package net.pelvonia.android.work.schedule;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleRemindModel {
    public ScheduleRemindModel(JSONObject jsonObject) {
        try {
            ID = jsonObject.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            title = jsonObject.getString("Title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int remindTimeHour = 0;//日程开始前提前多少小时提醒
        try {
            remindTimeHour = Integer.parseInt(jsonObject.getString("RemindTime"));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Created before parsing, so if "ScheduleDateTime" is missing or cannot be parsed,
        // scheduleTime holds the construction time and remindTime is never assigned and stays
        // null.
        scheduleTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        try {
            Date date = ToolHelper.dateTimeFormater.get().parse(jsonObject.getString("ScheduleDateTime"));//日程开始时间
            scheduleTime.setTime(date);
            remindTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
            remindTime.setTime(date);
            // Example: a start at 10:00 with RemindTime "2" gives a reminder at 08:00. A
            // RemindTime that is missing or not an integer leaves 0, so the reminder equals the
            // start.
            remindTime.add(Calendar.HOUR_OF_DAY, -remindTimeHour);//提醒时间
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public Calendar remindTime;

    public Calendar scheduleTime;

    public Calendar getRemindTime() {
        return remindTime;
    }

    public Calendar getScheduleTime() {
        return scheduleTime;
    }

    public String ID;
    public String title;

    public boolean updateRemindTime(Context context, boolean stopClearWorkModelAndHomePage) {
        Calendar todayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));

        Calendar next1DayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        next1DayCalendar.add(Calendar.DATE, 1);

        Calendar beforeScheduleStart1DayCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        beforeScheduleStart1DayCalendar.setTime(scheduleTime.getTime());
        beforeScheduleStart1DayCalendar.add(Calendar.DATE, -1);

        Calendar beforeScheduleStart30MinCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        beforeScheduleStart30MinCalendar.setTime(scheduleTime.getTime());
        beforeScheduleStart30MinCalendar.add(Calendar.MINUTE, -30);

        if (!scheduleTime.after(todayCalendar)) {//日程时间已过，移除提醒
            if (!stopClearWorkModelAndHomePage) {//清空日程模块和首页数量
                OfflineMsgHelper.updateWorkModuleNum(context, 4, 1);
                OfflineMsgHelper.updateHomePageNum(context, 3, 1);
            }
            return false;
        }
        if (remindTime.after(todayCalendar)) {
            return true;//如果提醒时间在当前时间后面，提醒时间不变，等待提醒
        }
        // Reached only when remindTime is at or before now. A reminder at or after the start is
        // dropped with the same counter updates as above.
        if (!remindTime.before(scheduleTime)) {//提醒时间不早于日程时间，则移除
            if (!stopClearWorkModelAndHomePage) {//清空日程模块和首页数量
                OfflineMsgHelper.updateWorkModuleNum(context, 4, 1);
                OfflineMsgHelper.updateHomePageNum(context, 3, 1);
            }
            return false;
        }
        if (remindTime.before(scheduleTime) && !remindTime.after(todayCalendar)) {//如果提醒时间在当前时间前面
            // Worked case: now is 12:00 on day 0, the start is 09:00 on day 2, and the reminder is
            // 11:00 on day -1. The loop moves it to 11:00 on day 1, which is past the day-before
            // mark of 09:00 on day 1. It goes back a day and on 4 hours to 15:00 on day 0, which
            // is before the mark, so it is set to 09:00 on day 1.
            if (scheduleTime.after(next1DayCalendar)) {//如果日程在一天以后
                while (remindTime.before(todayCalendar)) {//提醒时间在当前时间之前，则向后顺延1天
                    remindTime.add(Calendar.DAY_OF_MONTH, 1);
                }
                if (remindTime.after(beforeScheduleStart1DayCalendar)) {//若提醒时间晚于日程开始前一天
                    remindTime.add(Calendar.DAY_OF_MONTH, -1);
                    remindTime.add(Calendar.HOUR_OF_DAY, 4);
                    if (remindTime.before(beforeScheduleStart1DayCalendar)) {
                        remindTime.setTime(beforeScheduleStart1DayCalendar.getTime());
                    }
                }
            } else if (scheduleTime.after(todayCalendar)) {
                // For a start within the next day, the reminder steps forward in 4-hour jumps
                // until it is not before now. Example: with now at 12:00, a reminder at 09:00
                // becomes 13:00.
                while (remindTime.before(todayCalendar)) {//提醒时间在当前时间之前，则向后顺延4小时
                    remindTime.add(Calendar.HOUR_OF_DAY, 4);
                }
            }
            setWorkHours();
            // The working-hours shift can push the reminder past the start, so it is capped at the
            // start time.
            if (scheduleTime.before(remindTime)) {//若日程在提醒时间前面
                remindTime.setTime(scheduleTime.getTime());
            }
        }
        return true;
    }

    void setWorkHours() {
        // Only the hour is set, so the minutes remain. For example, 06:30 becomes 09:30 the same
        // day and 23:15 becomes 09:15 the next day. Hours 8 through 22 are left unchanged.
        if (remindTime.get(Calendar.HOUR_OF_DAY) < 8) { //8点之前则改为9点
            remindTime.set(Calendar.HOUR_OF_DAY, 9);
        } else if (remindTime.get(Calendar.HOUR_OF_DAY) > 22) {//22点之后则改为次日9点
            remindTime.add(Calendar.DATE, 1);
            remindTime.set(Calendar.HOUR_OF_DAY, 9);
        }
    }

}
