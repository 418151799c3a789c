// The office server stand-in (stubs/oa-server): the month picker's list (DialogHistoryList: uid, qyear,
// stype) and the schedule entry a request adds (ScheduleAddTask/ScheduleAddNew: AddScheduleParam).
// Each area counts its own list for its stype: HistoryListHandler.count(stype, counter) in its register.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class HistoryListHandler {

    /** The records of one month a list shows for the user. */
    interface Counter {
        List<JSONObject> records(int uid, int year, int month) throws Exception;
    }

    private static final Map<String, Counter> COUNTERS = new HashMap<String, Counter>();

    static void count(String stype, Counter c) {
        COUNTERS.put(stype, c);
    }

    static void register(final OaServer s) {
        // one row per month of the year (up to this month in the current year): "M月", the records, 1 if any waits for approval
        s.on("server_get_history_list_handler", r -> {
            Counter c = COUNTERS.get(r.param("stype"));
            if (c == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "未知的查询类型");
            }
            int year = r.intParam("qyear", 0);
            Calendar now = Calendar.getInstance();
            int last = year == now.get(Calendar.YEAR) ? now.get(Calendar.MONTH) + 1 : 12;
            JSONArray out = new JSONArray();
            for (int m = 1; m <= last; m++) {
                int pending = 0;
                List<JSONObject> records = c.records(r.intParam("uid", 0), year, m);
                for (JSONObject o : records) {
                    pending += LeaveHandlers.PENDING.equals(o.optString("state", o.optString("OVERSEASSTATE"))) ? 1 : 0;
                }
                out.put(new JSONObject().put("tv_monthAttendance", m + "月").put("tv_auditCount", String.valueOf(records.size()))
                        .put("caseType", pending > 0 ? 1 : 0));
            }
            return LeaveHandlers.ok().put("HistoryList", out.toString());
        });

        // a new entry in the user's schedule, or the one with this ID replaced; an update keeps the entry's owner
        s.on("server_add_schedule_handler", r -> {
            JSONObject p = new JSONObject(r.param("AddScheduleParam"));
            if (!s.state().has("schedules")) {
                s.state().put("schedules", new JSONArray());
            }
            JSONArray all = s.state().getJSONArray("schedules");
            JSONObject old = p.getString("ID").isEmpty() ? null : s.find("schedules", "ID", p.getString("ID"));
            if (old == null) {
                all.put(p.put("ID", p.getString("ID").isEmpty() ? UUID.randomUUID().toString() : p.getString("ID"))
                        .put("uid", r.intParam("uid", 0)));
            } else {
                for (java.util.Iterator<String> k = p.keys(); k.hasNext(); ) {
                    String key = k.next();
                    old.put(key, p.get(key));
                }
            }
            return LeaveHandlers.ok();
        });
    }
}
