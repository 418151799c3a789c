// The office server stand-in (stubs/oa-server): outings (外出). A request waits for one of its approvers
// (审批中); the first decision sets 审批通过 / 审批不通过 and later ones only learn it was taken; the
// applicant finishes it where he is (ISOVER 1, end time, position, hours). Records keep the keys the
// app's parsers read, the audit trail under AUDITS.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class OverseasHandlers {

    static void register(final OaServer s) {
        // overSeasParam: the request as AppOverseasApply builds it
        s.on("server_overseas_apply_add_handler", r -> {
            JSONObject p = new JSONObject(r.param("overSeasParam"));
            JSONObject u = s.userById(p.optInt("userId"));
            String approvers = p.optString("approvalIDGroup");
            if (u == null || approvers.isEmpty() || s.find("overseas", "ID", p.optString("ID")) != null) {
                return result(false).put("ErrorMsg", "外出申请无效");
            }
            String start = p.getString("overseasstarttime");
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(start));
            int day = c.get(Calendar.DAY_OF_WEEK);
            outings(s).put(new JSONObject().put("ID", p.getString("ID")).put("USERID", u.getInt("userId"))
                    .put("APPLYUSERNAME", u.getString("realName"))
                    .put("APPLYGROUPNAME", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName"))
                    .put("SUBMITAPPLYTIME", now()).put("OVERSEASSTARTTIME", start)
                    .put("OVERSEASEXPECTENDTIME", p.getString("overSeasExpectEndTime")).put("OVERSEASENDTIME", "")
                    .put("OVERSEASREASONS", p.getString("overseasreasons")).put("OVERSEASADDRESS", p.getString("overseasaddress"))
                    .put("OVERSEASSUBSIDIESINDEX", String.valueOf(p.optInt("overseassubsidiesindex")))
                    .put("OVERSEASSUBSIDIES", p.optString("overseassubsidies"))
                    .put("ISOFFDUTYDAY", day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "1" : "0")
                    .put("OVERSEASSUBMITINLAT", p.getString("overseassubmitinlat"))
                    .put("OVERSEASSUBMITINLNG", p.getString("overseassubmitinLng"))
                    .put("OVERSEASSUBMITCOORDINATE", p.optString("overseassubmitcoordinate"))
                    .put("OVERSEASINLAT", "").put("OVERSEASINLNG", "").put("OVERSEASCOORDINATE", "")
                    .put("OVERSEASTIME", "0").put("OVERSEASSTATE", "审批中").put("ISOVER", 0)
                    .put("APPROVALIDGROUP", approvers).put("REFUSEREASON", "").put("AUDITS", new JSONArray()));
            return result(true);
        });

        // overSeasParam: id and where the applicant finishes (AppOverseasApplySubmit)
        s.on("server_overseas_apply_submit_handler", r -> {
            JSONObject p = new JSONObject(r.param("overSeasParam"));
            JSONObject o = s.find("overseas", "ID", p.optString("id"));
            if (o == null || o.getInt("ISOVER") == 1 || o.getString("OVERSEASSTATE").equals("审批不通过")) {
                return result(false).put("ErrorMsg", "该外出不能完结");
            }
            String end = now();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            long ms = f.parse(end).getTime() - f.parse(o.getString("OVERSEASSTARTTIME")).getTime();
            o.put("ISOVER", 1).put("OVERSEASENDTIME", end).put("OVERSEASINLAT", p.getString("overseasinlat"))
                    .put("OVERSEASINLNG", p.getString("overseasinlng")).put("OVERSEASCOORDINATE", p.optString("overseascoordinate"))
                    .put("OVERSEASTIME", String.valueOf(Math.max(0, Math.round(ms / 360000.0) / 10.0)));
            return result(true);
        });

        // the approver's decision (UserOverSeasAuditNew): applicationParam with Id, isPass, reason, overworktime
        s.on("server_over_seas_apply_audit_handler", r -> {
            JSONObject p = new JSONObject(r.param("applicationParam"));
            JSONObject o = s.find("overseas", "ID", p.optString("Id"));
            JSONObject me = s.userById(p.optInt("approveUserId"));
            if (o == null || me == null || !o.getString("APPROVALIDGROUP").contains("|" + me.getInt("userId") + "|")) {
                return result(false).put("ErrorMsg", "无权审批该申请");
            }
            if (!o.getString("OVERSEASSTATE").equals("审批中")) {
                return result(true).put("AuditProcessState", 1);
            }
            boolean pass = p.getBoolean("isPass");
            o.put("OVERSEASSTATE", pass ? "审批通过" : "审批不通过").put("REFUSEREASON", pass ? "" : p.optString("reason"))
                    .put("OVERSEASTIME", p.optString("overworktime", o.getString("OVERSEASTIME")));
            o.getJSONArray("AUDITS").put(new JSONObject().put("APPROVALID", me.getInt("userId"))
                    .put("APPROVALNAME", me.getString("realName")).put("APPROVALTIME", now())
                    .put("ISPASS", pass ? 0 : 1).put("OPINION", p.optString("reason")));
            return result(true).put("AuditProcessState", 0);
        });

        // one outing with its audit trail; AppOverseasApplyBrowse names the id osid
        s.on("server_overseas_info_handler", r -> {
            JSONObject o = s.find("overseas", "ID", r.param("id") != null ? r.param("id") : r.param("osid"));
            if (o == null) {
                return result(false).put("ErrorMsg", "没有该外出申请");
            }
            boolean pending = o.getString("OVERSEASSTATE").equals("审批中");
            JSONArray audits = o.getJSONArray("AUDITS");
            return result(true).put("IsAuditPass", o.getString("OVERSEASSTATE").equals("审批通过") ? 0 : 1)
                    .put("AuditCount", audits.length()).put("NeedAuditCount", o.getString("APPROVALIDGROUP").split(",").length)
                    .put("NoAudit", pending ? o.getString("APPROVALIDGROUP") : "")
                    .put("MyOverSeasInfo", new JSONArray().put(row(s, o)).toString()).put("AuditList", audits.toString());
        });

        // the applicant's month (AppOverSeasList): uid, nyear, nmonth
        s.on("server_overseas_list_handler", r -> {
            int[] ym = month(r, "nyear", "nmonth");
            JSONArray out = new JSONArray();
            for (JSONObject o : select(s, ym, "USERID", r.param("uid"))) {
                out.put(new JSONObject().put("id", o.getString("ID"))
                        .put("tv_smonthday", o.getString("OVERSEASSTARTTIME").substring(5, 10))
                        .put("tv_sapprovestate", o.getString("OVERSEASSTATE"))
                        .put("tv_overseasaddress", o.getString("OVERSEASADDRESS")).put("tv_reasons", o.getString("OVERSEASREASONS"))
                        .put("tv_submitDate", o.getString("SUBMITAPPLYTIME").substring(0, 10)).put("ISOVER", o.getInt("ISOVER")));
            }
            return result(true).put("qyear", ym[0]).put("qmonth", ym[1]).put("IsEmpty", out.length() > 0 ? 1 : 0)
                    .put("OverSeasList", out.toString());
        });

        s.on("server_overseas_main_info_handler", r -> counts(select(s, month(r, "qyear", "qmonth"), "USERID", r.param("uid"))));

        // the approver's month (UserOverSeasAuditList): outings naming uid among their approvers
        s.on("server_down_over_seas_audit_list_handler", r -> {
            int[] ym = month(r, "qyear", "qmonth");
            JSONArray out = new JSONArray();
            for (JSONObject o : select(s, ym, "APPROVALIDGROUP", r.param("uid"))) {
                out.put(row(s, o));
            }
            return result(true).put("qyear", ym[0]).put("qmonth", ym[1]).put("IsEmpty", out.length() > 0 ? 1 : 0)
                    .put("MyOverSeasApplicationList", out.toString());
        });

        s.on("server_overseas_audit_main_info_handler",
                r -> counts(select(s, month(r, "qyear", "qmonth"), "APPROVALIDGROUP", r.param("uid"))));

        // the month pickers of AppOverSeasList (stype 2) and UserOverSeasAuditList (stype 5)
        HistoryListHandler.count("2", (uid, y, m) -> select(s, new int[]{y, m}, "USERID", String.valueOf(uid)));
        HistoryListHandler.count("5", (uid, y, m) -> select(s, new int[]{y, m}, "APPROVALIDGROUP", String.valueOf(uid)));
    }

    private static JSONArray outings(OaServer s) throws Exception {
        if (!s.state().has("overseas")) {
            s.state().put("overseas", new JSONArray());
        }
        return s.state().getJSONArray("overseas");
    }

    /** The outings starting in the month whose field is the user (an approver group holds "|uid|"), newest first. */
    private static List<JSONObject> select(OaServer s, int[] ym, String field, String uid) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = outings(s);
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject o = all.getJSONObject(i);
            String start = o.getString("OVERSEASSTARTTIME");
            boolean mine = field.equals("USERID") ? String.valueOf(o.getInt("USERID")).equals(uid)
                    : o.getString(field).contains("|" + uid + "|");
            if (mine && Integer.parseInt(start.substring(0, 4)) == ym[0] && Integer.parseInt(start.substring(5, 7)) == ym[1]) {
                out.add(o);
            }
        }
        return out;
    }

    private static JSONObject counts(List<JSONObject> list) throws Exception {
        int pending = 0, passed = 0, refused = 0;
        for (JSONObject o : list) {
            String state = o.getString("OVERSEASSTATE");
            pending += state.equals("审批中") ? 1 : 0;
            passed += state.equals("审批通过") ? 1 : 0;
            refused += state.equals("审批不通过") ? 1 : 0;
        }
        return result(true).put("Pending", pending).put("SuccessPend", passed).put("FailurePend", refused).put("Apply", list.size());
    }

    /** The record as the app reads it: without the audit trail, with the approvers' names. */
    private static JSONObject row(OaServer s, JSONObject o) throws Exception {
        JSONObject out = new JSONObject(o.toString());
        out.remove("AUDITS");
        StringBuilder names = new StringBuilder();
        for (String id : o.getString("APPROVALIDGROUP").replace("|", "").split(",")) {
            JSONObject u = s.userById(Integer.parseInt(id.trim()));
            names.append(names.length() > 0 ? "、" : "").append(u == null ? id : u.getString("realName"));
        }
        return out.put("APPROVALNAME", names.toString());
    }

    /** The year and month asked for, this month when absent. */
    static int[] month(Request r, String year, String month) {
        Calendar c = Calendar.getInstance();
        return new int[]{r.intParam(year, c.get(Calendar.YEAR)), r.intParam(month, c.get(Calendar.MONTH) + 1)};
    }

    private static JSONObject result(boolean ok) throws Exception {
        return new JSONObject().put("Result", ok).put("ErrorMsg", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
