/*
 * Holds one check record for a schedule. It is built either from a server JSON object, or from a
 * schedule detail plus a status and info text stamped with the current user's mapped id, or as a
 * placeholder that carries only a label. toJson turns the record into a submission payload with a
 * fixed type tag.
 */
package net.pelvonia.android.work.schedule;

import net.pelvonia.android.domain.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

class CheckEntity {

    String scheduleID;
    String employeeID;
    String employeeName;
    String checkInfo;
    int checkStatus;
    String addTime;

    public CheckEntity(JSONObject objCurrent)
    {

        // Each getter throws if its key is missing or has the wrong type. Fields read before the
        // failing key keep their values, and later ones stay null or 0. The exception is only
        // printed, so the object is still created.
        try {

            scheduleID = objCurrent.getString("ScheduleID");
            employeeID = objCurrent.getString("IntCheckUserId");
            checkInfo = objCurrent.getString("CheckInfo");
            checkStatus = objCurrent.getInt("CheckStatus");
            addTime = objCurrent.getString("DtCheckTime");
            employeeName = objCurrent.getString("CheckUserRealName");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public CheckEntity(ScheduleDetail entity, int status, String info)
    {
        scheduleID = entity.getID();
        // employeeName and addTime stay null on this path, so only locally created submission data
        // is set.
        employeeID = CurrentUser.getMapUserId();
        checkStatus = status;
        checkInfo = info;
    }

    public CheckEntity(String status)
    {
        employeeName = status;
        // -1 marks this object as a label-only placeholder, and the label is stored in
        // employeeName.
        checkStatus = -1;
    }

    public String toJson()
    {
        JSONObject objJson = new JSONObject();
        try
        {
            // With org.json, putting a null value removes the key, so any field left null is left
            // out of the payload.
            objJson.put("scheduleID", scheduleID);

            objJson.put("employeeID", employeeID);

            objJson.put("checkInfo", checkInfo);

            objJson.put("checkStatus", checkStatus);

            objJson.put("type", "AddSPYJ");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return objJson.toString();
    }

}
