/*
 * Holds one report parsed from a server JSON object and is Serializable so it can travel as the
 * "RecordDetail" intent extra. The constructor reads each field through getJsonStrItem, then
 * normalizes the three time strings. Fields are package-private and read directly by the list and
 * detail pages.
 */
package net.pelvonia.android.work.record;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报备初始类
 */
public class RecordModel implements Serializable {
    String ID;
    String userName;
    String userDepName;
    String reasons;
    String startTime;
    String endTime;
    String auditors;
    String remark;
    String addTime;

    /**
     * Never read from the JSON in this constructor, so it keeps its default of 0 unless set
     * elsewhere in the package.
     */
    int type;//报备类别

    /**
     * Any missing key becomes "". The three times are then rewritten from isoDateTimeFormater into
     * dateTimeFormater, the format the list uses to parse addTime.
     */
    public RecordModel(JSONObject json) {
        this.ID = getJsonStrItem(json, "ID");
        this.userName = getJsonStrItem(json, "UserName");
        this.userDepName = getJsonStrItem(json, "UserDepName");

        this.reasons = getJsonStrItem(json, "Reasons");
        this.startTime = getJsonStrItem(json, "StartTime");
        this.endTime = getJsonStrItem(json, "EndTime");
        this.auditors = getJsonStrItem(json, "Auditor");
        this.remark = getJsonStrItem(json, "Remark");
        this.addTime = getJsonStrItem(json, "AddTime");

        try {
            Date date = ToolHelper.isoDateTimeFormater.get().parse(startTime);
            startTime = ToolHelper.dateTimeFormater.get().format(date);
        } catch (ParseException e) {
            // When the ISO parse fails, swapping "T" for a space still lets a date and time read
            // naturally; an empty value stays "".
            startTime = startTime.replaceAll("T", " ");
            e.printStackTrace();
        }
        try {
            Date date = ToolHelper.isoDateTimeFormater.get().parse(endTime);
            endTime = ToolHelper.dateTimeFormater.get().format(date);
        } catch (ParseException e) {
            endTime = endTime.replaceAll("T", " ");
            e.printStackTrace();
        }
        try {
            Date date = ToolHelper.isoDateTimeFormater.get().parse(addTime);
            addTime = ToolHelper.dateTimeFormater.get().format(date);
        } catch (ParseException e) {
            addTime = addTime.replaceAll("T", " ");
            e.printStackTrace();
        }

    }

    /**
     * A missing key makes getString throw, which is turned into ""; so callers can compare with ""
     * instead of checking for null.
     */
    private String getJsonStrItem(JSONObject json, String key) {
        try {
            String value = json.getString(key);
            if (value == null) {
                value = "";
            }
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
