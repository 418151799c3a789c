/*
 * Builds one schedule entry from a JSON object and exposes its fields through getters and setters.
 * The JSON constructor reads every key in its own try block. A missing or unreadable key therefore
 * leaves only that field at its default (null, or 0 for scheduleDay) and logs the stack trace, and
 * the rest of the object is still built. The start and end date-times are re-parsed into
 * "yyyy-MM-dd HH:mm" text. Most string getters go through getStr, which turns null into an empty
 * string, but getID, getKind, getEndTime and getStartUserId return the raw field, which may be
 * null.
 */
package net.pelvonia.android.work.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleModel {

    /**
     * Serialized copy of the source JSON, set once at the end of the JSON constructor. The setters
     * never update it, and it stays null after the no-argument constructor.
     */
    private String json;

    public String getJson() {
        return this.json;
    }

    private String ID;
    private String titile;
    private String startUser;
    private String startUserId;

    private String scheduleDate;
    private String address;
    private String scheduleTime;
    private String scheduleDateTime;

    private String remindTime;
    private int scheduleDay;

    private String kind;
    private String endTime;

    /**
     * Only the title and ID are set here. Every other string field stays null, so the getStr-based
     * getters return empty strings and the others return null.
     */
    public ScheduleModel() {
        titile = "无日程";
        ID = "";
    }

    public ScheduleModel(JSONObject jsonObject) {
        try {
            // If "ID" is missing, ID stays null, unlike the empty string the no-argument
            // constructor sets.
            ID = jsonObject.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            titile = jsonObject.getString("Title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            startUser = jsonObject.getString("StartUser");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            startUserId = jsonObject.getString("StartUserId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            scheduleDate = jsonObject.getString("ScheduleDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            address = jsonObject.getString("Address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            scheduleTime = jsonObject.getString("ScheduleTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The raw string is stored before parsing. If parsing fails, it is kept as received. On
        // success, the value parsed with dateTimeFormater is rewritten as "yyyy-MM-dd HH:mm". Any
        // Exception is caught here.
        try {
            scheduleDateTime = jsonObject.getString("ScheduleDateTime");
            Date date = ToolHelper.dateTimeFormater.get().parse(scheduleDateTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.CHINA);
            scheduleDateTime = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            remindTime = jsonObject.getString("RemindTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // scheduleDay keeps the int default 0 when the key is missing or cannot be read as an
            // int.
            scheduleDay = jsonObject.getInt("ScheduleDay");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            kind = jsonObject.getString("ScheduleType_CN");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The end time is parsed with dateTimeFormater, as the start time is, but only JSON and
        // parse errors are caught. On a parse failure the raw string is kept.
        try {
            endTime = jsonObject.getString("ScheduleEndTime");
            Date date = ToolHelper.dateTimeFormater.get().parse(endTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.CHINA);
            endTime = sdf.format(date);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Taken after all fields are read, from the unmodified object, so it records the JSON as
        // received rather than the reformatted date-times.
        this.json = jsonObject.toString();
    }

    public String getID() {
        return ID;
    }

    public void setID(String id) {
        this.ID = id;
    }

    public String getTitile() {
        return getStr(titile);
    }

    public void setTitile(String titile) {
        this.titile = titile;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Holds one of three things: the reformatted "yyyy-MM-dd HH:mm" text, the raw string when
     * parsing failed, or null when the key was absent. Unlike getScheduleDateTime, it does not map
     * null to "".
     */
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartUser() {
        return getStr(startUser);
    }

    public void setStartUser(String startUser) {
        this.startUser = startUser;
    }

    public String getScheduleDate() {
        return getStr(scheduleDate);
    }

    public void setScheduleDate(String scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public String getAddress() {
        return getStr(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStartUserId() {
        return startUserId;
    }

    public void setStartUserId(String startUserId) {
        this.startUserId = startUserId;
    }

    public String getScheduleTime() {
        return getStr(scheduleTime);
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getScheduleDateTime() {
        return getStr(scheduleDateTime);
    }

    /**
     * Setters store values as given and skip the reformatting the JSON constructor applies.
     */
    public void setScheduleDateTime(String scheduleDateTime) {
        this.scheduleDateTime = scheduleDateTime;
    }

    public String getRemindTime() {
        return getStr(remindTime);
    }

    public void setRemindTime(String remindTime) {
        this.remindTime = remindTime;
    }

    public int getScheduleDay() {
        return scheduleDay;
    }

    public void setScheduleDay(int scheduleDay) {
        this.scheduleDay = scheduleDay;
    }

    /**
     * Null-to-empty mapping shared by the display getters. For example, an address never read from
     * JSON comes back as "" rather than null.
     */
    private String getStr(String str) {
        return str == null ? "" : str;
    }


}
