// The office server stand-in (stubs/oa-server): schedule entries (日程). Entries are kept under "schedules"
// as the app's AddScheduleParam sends them (the add handler, shared with the leave/trip/outing requests, is
// HistoryListHandler's) with the owner's uid; each entry shows to its owner and to the people it is shared
// with (sharePerson, user ids joined by ','), who accept or decline it (checks under "scheduleChecks").
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class ScheduleHandlers {

    static void register(final OaServer s) {
        // downScheduleList: {condition: words of the name, date: "yyyy-M-d" (the calendar's day, optional)}; pgi: page of 15
        s.on("server_down_schedule_list_handler", r -> {
            JSONObject p = new JSONObject(r.param("downScheduleList"));
            String words = p.optString("condition");
            String day = p.has("date") ? new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(p.getString("date"))) : null;
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject o : visible(s, r.intParam("uid", 0))) {
                String end = o.optString("endTime").length() >= 10 ? o.getString("endTime").substring(0, 10) : o.getString("date");
                if (o.getString("name").contains(words) && (day == null || (o.getString("date").compareTo(day) <= 0 && end.compareTo(day) >= 0))) {
                    found.add(o);
                }
            }
            Collections.sort(found, (a, b) -> start(a).compareTo(start(b)));
            JSONArray out = new JSONArray();
            int page = r.intParam("pgi", 1);
            for (int i = (page - 1) * 15; i >= 0 && i < Math.min(found.size(), page * 15); i++) {
                JSONObject o = found.get(i);
                JSONObject owner = s.userById(o.getInt("uid"));
                out.put(new JSONObject().put("ID", o.getString("ID")).put("Title", o.getString("name"))
                        .put("StartUser", owner.getString("realName")).put("StartUserId", String.valueOf(o.getInt("uid")))
                        .put("ScheduleDate", o.getString("date") + "T" + o.getString("time") + ":00")
                        .put("Address", o.optString("address")).put("ScheduleTime", o.getString("time") + ":00")
                        .put("ScheduleDateTime", start(o) + ":00").put("RemindTime", remindText(o))
                        .put("ScheduleDay", Integer.parseInt(o.getString("date").substring(8, 10)))
                        .put("ScheduleType_CN", o.optString("kind")).put("ScheduleEndTime", o.optString("endTime") + ":00"));
            }
            return ok().put("ScheduleList", out.toString());
        });

        // downScheduleDetail: {ScheduleID}; CheckStatus is the asking user's own answer
        s.on("server_down_schedule_detail_handler", r -> {
            int uid = r.intParam("uid", 0);
            JSONObject o = s.find("schedules", "ID", new JSONObject(r.param("downScheduleDetail")).getString("ScheduleID"));
            if (o == null || !visible(s, uid).contains(o)) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "日程不存在");
            }
            JSONObject owner = s.userById(o.getInt("uid"));
            List<String> names = new ArrayList<String>();
            for (String id : shared(o)) {
                names.add(s.userById(Integer.parseInt(id)).getString("realName"));
            }
            JSONObject mine = check(s, o.getString("ID"), String.valueOf(uid));
            return ok().put("ScheduleDetail", new JSONObject().put("ID", o.getString("ID"))
                    .put("CheckStatus", mine == null ? 0 : mine.getInt("checkStatus")).put("vc_Title", o.getString("name"))
                    .put("dt_Date", o.getString("date")).put("int_DicID", o.optString("kind")).put("vc_Address", o.optString("address"))
                    .put("vc_ScheduleTime", start(o)).put("vc_RemindTime", remindText(o)).put("int_IsRemind", o.optInt("isRemind"))
                    .put("int_MobileRemind", 0).put("vc_Info", o.optString("info")).put("int_CompanyID", "1")
                    .put("EmployeeName", owner.getString("realName")).put("int_DepartmentID", String.valueOf(owner.getInt("groupID")))
                    .put("int_EmployeeID", String.valueOf(o.getInt("uid"))).put("dt_AddTime", o.optString("addTime"))
                    .put("int_ScheduleType", 0).put("int_MeetingID", 0)
                    .put("SharedPersons", names.isEmpty() ? "无" : String.join(",", names))
                    .put("SharedPersonIds", String.join(",", shared(o))).put("int_Modifiable", o.optInt("modifiable", 1))
                    .put("vc_AttendanceID", o.optString("attendanceId")).put("ScheduleEndTime", o.optString("endTime")));
        });

        // ScheduleParam: {type: AddSPYJ (a shared person's answer) | delete (the owner's) | quarry (the answers), ...}
        s.on("server_down_schedule_other_handler", r -> {
            JSONObject p = new JSONObject(r.param("ScheduleParam"));
            String type = p.getString("type");
            JSONObject o = s.find("schedules", "ID", type.equals("AddSPYJ") ? p.getString("scheduleID") : p.getString("id"));
            String uid = String.valueOf(r.intParam("uid", 0));
            if (o == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "日程不存在");
            }
            JSONArray checks = s.state().has("scheduleChecks") ? s.state().getJSONArray("scheduleChecks") : new JSONArray();
            s.state().put("scheduleChecks", checks);
            if (type.equals("AddSPYJ")) {
                if (!shared(o).contains(uid)) {
                    return new JSONObject().put("Result", false).put("ErrorMsg", "日程未分享给您");
                }
                JSONObject c = check(s, o.getString("ID"), uid);
                if (c == null) {
                    checks.put(c = new JSONObject().put("scheduleID", o.getString("ID")).put("employeeID", uid));
                }
                c.put("checkStatus", p.getInt("checkStatus")).put("checkInfo", p.optString("checkInfo"))
                        .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return ok();
            }
            if (type.equals("delete")) {
                if (!uid.equals(String.valueOf(o.getInt("uid")))) {
                    return new JSONObject().put("Result", false).put("ErrorMsg", "只有发起人可以删除");
                }
                JSONArray all = s.state().getJSONArray("schedules");
                for (int i = all.length() - 1; i >= 0; i--) {
                    if (all.getJSONObject(i) == o) {
                        all.remove(i);
                    }
                }
                return ok();
            }
            JSONArray out = new JSONArray();
            for (int i = 0; i < checks.length(); i++) {
                JSONObject c = checks.getJSONObject(i);
                if (c.getString("scheduleID").equals(o.getString("ID"))) {
                    out.put(new JSONObject().put("ScheduleID", c.getString("scheduleID")).put("IntCheckUserId", c.getString("employeeID"))
                            .put("CheckInfo", c.optString("checkInfo")).put("CheckStatus", c.getInt("checkStatus"))
                            .put("DtCheckTime", c.getString("time"))
                            .put("CheckUserRealName", s.userById(Integer.parseInt(c.getString("employeeID"))).getString("realName")));
                }
            }
            return ok().put("ScheduleCheckEntityList", out);
        });

        s.on("server_down_schedule_kind_list_handler", r -> {
            JSONArray out = new JSONArray();
            JSONArray kinds = s.state().getJSONArray("scheduleKinds");
            for (int i = 0; i < kinds.length(); i++) {
                out.put(new JSONObject().put("DicName", kinds.getString(i)));
            }
            return ok().put("ScheduleKindList", out);
        });

        // the user's entries (own and shared) to be reminded of that have not started: RemindTime is the lead in hours
        s.on("server_down_schedule_remind_list_handler", r -> {
            JSONArray out = new JSONArray();
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            for (JSONObject o : visible(s, r.intParam("uid", 0))) {
                if (o.optInt("isRemind") == 1 && start(o).compareTo(now) > 0) {
                    out.put(new JSONObject().put("ID", o.getString("ID")).put("Title", o.getString("name"))
                            .put("RemindTime", String.valueOf(o.optInt("aheadTime"))).put("ScheduleDateTime", start(o) + ":00"));
                }
            }
            return ok().put("ScheduleRemindList", out);
        });
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("Result", true).put("ErrorMsg", "");
    }

    /** The entries the user owns or that are shared with him. */
    private static List<JSONObject> visible(OaServer s, int uid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = s.state().optJSONArray("schedules");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o.optInt("uid") == uid || shared(o).contains(String.valueOf(uid))) {
                out.add(o);
            }
        }
        return out;
    }

    private static List<String> shared(JSONObject o) {
        List<String> ids = new ArrayList<String>(Arrays.asList(o.optString("sharePerson").split(",")));
        ids.remove("");
        return ids;
    }

    /** "yyyy-MM-dd HH:mm" */
    private static String start(JSONObject o) {
        return o.optString("date") + " " + o.optString("time");
    }

    private static String remindText(JSONObject o) {
        return "提前" + o.optInt("aheadTime") / 24 + "天" + o.optInt("aheadTime") % 24 + "小时";
    }

    private static JSONObject check(OaServer s, String scheduleId, String uid) {
        JSONArray checks = s.state().optJSONArray("scheduleChecks");
        for (int i = 0; checks != null && i < checks.length(); i++) {
            JSONObject c = checks.optJSONObject(i);
            if (c.optString("scheduleID").equals(scheduleId) && c.optString("employeeID").equals(uid)) {
                return c;
            }
        }
        return null;
    }
}
