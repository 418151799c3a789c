// The office server stand-in (stubs/oa-server): overtime. Overtime clock-ins come in pairs (pairId): the clock-in
// ("加班中"), then the clock-out, either needing no approval ("无需审批") or sent with an application to an approver
// ("审批中"), whose decision ("审批通过"/"审批不通过") every list, count and detail then reports.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class OverWorkHandlers {

    static final String[] STATES = {"审批中", "无需审批", "审批不通过", "审批通过"};

    static void register(final OaServer s) {
        s.on("server_down_overwork_signin_data_handler", r -> {
            int uid = r.intParam("uid", 0);
            String now = AttendanceHandlers.now();
            JSONArray open = new JSONArray();
            List<JSONObject> pairs = pairs(s, uid);
            JSONObject last = pairs.isEmpty() ? null : pairs.get(pairs.size() - 1);
            if (last != null && (out(s, last) == null || last.getString("signInDate").startsWith(now.substring(0, 10)))) {
                open.put(last);
                if (out(s, last) != null) {
                    open.put(out(s, last));
                }
            }
            return AttendanceHandlers.ok().put("WorkSignInPlace", AttendanceHandlers.places(s, uid))
                    .put("WorkSignInValidPoint", AttendanceHandlers.points(s)).put("WorkSignInRules", AttendanceHandlers.rules(s))
                    .put("OverWorkSignInRecordData", open.length() == 0 ? "none" : AttendanceHandlers.upperKeys(open))
                    .put("ServerTime", now).put("IsOffDutyDay", AttendanceHandlers.isOffDuty(s, now.substring(0, 10)));
        });
        // the clock-in, or a clock-out needing no approval
        s.on("server_overwork_sign_in_handler", r -> {
            JSONArray sent = new JSONArray(r.param("signInParam"));
            for (int i = 0; i < sent.length(); i++) {
                String refused = refuse(s, sent.getJSONObject(i));
                if (refused != null) {
                    return new JSONObject().put("Result", false).put("ErrorMsg", refused);
                }
                s.state().getJSONArray("overWorkRecords").put(sent.getJSONObject(i));
            }
            return AttendanceHandlers.ok();
        });
        // a clock-out above the limit with its application to the approver
        s.on("server_overwork_apply_handler", r -> {
            JSONObject rec = new JSONObject(r.param("signInParam"));
            JSONObject app = new JSONObject(r.param("applicationParam"));
            String refused = refuse(s, rec);
            if (refused == null && app.getInt("sendToUserId") == rec.getInt("userId")) {
                refused = "不能选择自己进行审批";
            }
            if (refused != null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", refused);
            }
            s.state().getJSONArray("overWorkRecords").put(rec);
            s.state().getJSONArray("overWorkApplications").put(app.put("pairId", rec.getString("pairId"))
                    .put("approveState", "审批中").put("refuseReason", "").put("remark", rec.optString("remark")));
            return AttendanceHandlers.ok();
        });

        // my overtime of a month: list, counts, one pair's detail
        s.on("server_overwork_list_handler", r -> {
            int year = month(r, "nyear", 0);
            int month = month(r, "nmonth", 5);
            JSONArray list = new JSONArray();
            for (JSONObject in : monthPairs(s, r.intParam("uid", 0), year, month)) {
                JSONObject out = out(s, in);
                list.put(new JSONObject().put("pairid", in.getString("pairId"))
                        .put("tv_owpending", "加班" + out.getDouble("overWorkTime") + "小时")
                        .put("tv_sapprovestate", out.getString("approveState"))
                        .put("tv_address", placeName(s, in.getString("signInPlace")))
                        .put("tv_remark", out.optString("remark"))
                        .put("tv_smonthday", in.getString("signInDate").substring(5, 16) + " 至 " + out.getString("signInDate").substring(5, 16)));
            }
            return AttendanceHandlers.ok().put("qyear", year).put("qmonth", month).put("IsEmpty", list.length() > 0 ? 1 : 0)
                    .put("OverWorkListDate", list.toString());
        });
        s.on("server_overwork_main_info_handler", r -> {
            int[] c = new int[4];
            for (JSONObject in : monthPairs(s, r.intParam("uid", 0), r.intParam("qyear", 0), r.intParam("qmonth", 0))) {
                c[state(out(s, in).getString("approveState"))]++;
            }
            return AttendanceHandlers.ok().put("Pending", c[0]).put("NoPend", c[1]).put("FailurePend", c[2]).put("SuccessPend", c[3])
                    .put("SumValidOverWorkTime", validHours(s, r.intParam("uid", 0), r.intParam("qyear", 0), r.intParam("qmonth", 0)));
        });
        s.on("server_overwork_info_handler", r -> {
            JSONObject in = s.find("overWorkRecords", "pairId", r.param("pairid"));
            if (in == null || out(s, in) == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "加班记录不存在").put("OWStartDateTime", "");
            }
            JSONObject out = out(s, in);
            JSONObject app = s.find("overWorkApplications", "pairId", in.getString("pairId"));
            JSONObject approver = app == null ? null : s.userById(app.getInt("sendToUserId"));
            JSONArray list = new JSONArray().put(new JSONObject()
                    .put("ApplyUserName", s.userById(in.getInt("userId")).getString("realName"))
                    .put("UnitName", placeName(s, out.getString("signInPlace"))).put("OverWorkTime", out.getDouble("overWorkTime"))
                    .put("OWEndDateTime", out.getString("signInDate")).put("ApproveState", out.getString("approveState"))
                    .put("ApproveName", approver == null ? "" : approver.getString("realName"))
                    .put("RefuseReason", app == null ? "" : app.getString("refuseReason")).put("Remark", out.optString("remark"))
                    .put("ApplyExplain", app == null ? "" : app.getString("applyExplain")).put("SignInState", out.getString("signInState")));
            return AttendanceHandlers.ok().put("OWStartDateTime", in.getString("signInDate")).put("OverWorkListDate", list.toString());
        });

        // the approver's applications of a month, their counts, the decision
        s.on("server_down_over_work_audit_list_handler", r -> {
            int year = month(r, "qyear", 0);
            int month = month(r, "qmonth", 5);
            JSONArray list = new JSONArray();
            for (JSONObject app : applications(s, r.intParam("uid", 0), year, month)) {
                JSONObject out = out(s, s.find("overWorkRecords", "pairId", app.getString("pairId")));
                list.put(new JSONObject().put("ID", app.getString("Id")).put("USERID", app.getInt("applyUserId"))
                        .put("APPLYUSERREALNAME", s.userById(app.getInt("applyUserId")).getString("realName"))
                        .put("SIGNINPLACE", app.getString("signInPlace")).put("SIGNINDATE", app.getString("signInDate"))
                        .put("SIGNINSTATE", out.getString("signInState")).put("SIGNOUTPLACE", app.getString("signOutPlace"))
                        .put("SIGNOUTDATE", app.getString("signOutDate")).put("OVERWORKTIME", app.getString("overWorkTime"))
                        .put("APPLYEXPLAIN", app.getString("applyExplain")).put("PAIRID", app.getString("pairId"))
                        .put("APPROVESTATE", app.getString("approveState")).put("REMARK", app.getString("remark")));
            }
            return AttendanceHandlers.ok().put("qyear", year).put("qmonth", month).put("IsEmpty", list.length() > 0 ? 1 : 0)
                    .put("MyApplicationList", list.toString());
        });
        s.on("server_down_over_work_audit_list_count_handler", r -> {
            int[] c = new int[4];
            for (JSONObject app : applications(s, r.intParam("uid", 0), month(r, "qyear", 0), month(r, "qmonth", 5))) {
                c[state(app.getString("approveState"))]++;
            }
            return AttendanceHandlers.ok().put("Pending", c[0]).put("FailurePend", c[2]).put("SuccessPend", c[3]);
        });
        s.on("server_over_work_apply_audit_handler", r -> {
            int uid = r.intParam("uid", 0);
            JSONObject p = new JSONObject(r.param("applicationParam"));
            JSONObject app = s.find("overWorkApplications", "Id", p.getString("Id"));
            if (app == null || app.getInt("sendToUserId") != uid || !app.getString("approveState").equals("审批中")) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "该申请不存在或已审批");
            }
            String state = p.getBoolean("isPass") ? "审批通过" : "审批不通过";
            app.put("approveState", state).put("refuseReason", p.getBoolean("isPass") ? "" : p.getString("reason"));
            out(s, s.find("overWorkRecords", "pairId", app.getString("pairId"))).put("approveState", state);
            int left = 0;
            JSONArray all = s.state().getJSONArray("overWorkApplications");
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                left += a.getInt("sendToUserId") == uid && a.getString("approveState").equals("审批中") ? 1 : 0;
            }
            return AttendanceHandlers.ok().put("LeftCount", left);
        });

        // the month picker's counts: my overtime (stype 3), the approver's applications (stype 6)
        HistoryListHandler.count("3", (uid, y, m) -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject in : monthPairs(s, uid, y, m)) {
                out.add(new JSONObject().put("state", out(s, in).getString("approveState")));
            }
            return out;
        });
        HistoryListHandler.count("6", (uid, y, m) -> {
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject app : applications(s, uid, y, m)) {
                out.add(new JSONObject().put("state", app.getString("approveState")));
            }
            return out;
        });
    }

    /** The year (at 0) or month (at 5) asked for; the server's own when the screen sends none ("null"). */
    static int month(Request r, String key, int at) throws Exception {
        int v = r.intParam(key, 0);
        return v > 0 ? v : Integer.parseInt(AttendanceHandlers.now().substring(at, at + (at == 0 ? 4 : 2)));
    }

    /** Why an overtime clock-in or clock-out cannot be recorded, or null. */
    static String refuse(OaServer s, JSONObject rec) throws Exception {
        List<JSONObject> pairs = pairs(s, rec.getInt("userId"));
        JSONObject last = pairs.isEmpty() ? null : pairs.get(pairs.size() - 1);
        boolean open = last != null && out(s, last) == null;
        if (rec.getInt("signInIndex") == 1) {
            return open ? "上次加班尚未签退" : null;
        }
        return open && last.getString("pairId").equals(rec.getString("pairId")) ? null : "没有对应的加班签到";
    }

    static int state(String approveState) {
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i].equals(approveState)) {
                return i;
            }
        }
        return -1;
    }

    /** A user's overtime clock-ins (index 1), in the order recorded. */
    static List<JSONObject> pairs(OaServer s, int uid) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().getJSONArray("overWorkRecords");
        for (int i = 0; i < a.length(); i++) {
            JSONObject rec = a.getJSONObject(i);
            if (rec.getInt("userId") == uid && rec.getInt("signInIndex") == 1) {
                out.add(rec);
            }
        }
        return out;
    }

    /** The clock-out of the pair the clock-in starts, or null. */
    static JSONObject out(OaServer s, JSONObject in) throws Exception {
        JSONArray a = s.state().getJSONArray("overWorkRecords");
        for (int i = 0; i < a.length(); i++) {
            JSONObject rec = a.getJSONObject(i);
            if (rec.getString("pairId").equals(in.getString("pairId")) && rec.getInt("signInIndex") == 2) {
                return rec;
            }
        }
        return null;
    }

    /** The finished pairs whose clock-in falls in the month. */
    static List<JSONObject> monthPairs(OaServer s, int uid, int year, int month) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject in : pairs(s, uid)) {
            if (in.getString("signInDate").startsWith(AttendanceHandlers.date(year, month, 1).substring(0, 8)) && out(s, in) != null) {
                out.add(in);
            }
        }
        return out;
    }

    /** Hours approved or needing no approval. */
    static double validHours(OaServer s, int uid, int year, int month) throws Exception {
        double sum = 0;
        for (JSONObject in : monthPairs(s, uid, year, month)) {
            int st = state(out(s, in).getString("approveState"));
            sum += st == 1 || st == 3 ? out(s, in).getDouble("overWorkTime") : 0;
        }
        return Math.round(sum * 10) / 10.0;
    }

    static List<JSONObject> applications(OaServer s, int approver, int year, int month) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().getJSONArray("overWorkApplications");
        for (int i = 0; i < a.length(); i++) {
            JSONObject app = a.getJSONObject(i);
            if (app.getInt("sendToUserId") == approver
                    && app.getString("signInDate").startsWith(AttendanceHandlers.date(year, month, 1).substring(0, 8))) {
                out.add(app);
            }
        }
        return out;
    }

    static String placeName(OaServer s, String placeId) throws Exception {
        JSONObject p = s.find("workPlaces", "ID", placeId);
        return p == null ? "" : p.getString("UNITNAME");
    }
}
