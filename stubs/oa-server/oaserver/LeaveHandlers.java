// The office server stand-in (stubs/oa-server): leave requests (types, apply, my month's list and
// counts, detail, the approver's list and counts, approve or reject), and the approval flow that
// business trips share: approvers are "|id|,|id|", any rejection ends a request, all must approve.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class LeaveHandlers {

    static final String PENDING = "审批中", PASSED = "审批通过", REFUSED = "审批不通过";

    /** The state a request shows under the given key; an ended business trip shows as 已完结. */
    static String state(JSONObject req, String key) {
        return req.optInt("ISOVER") == 1 ? "已完结" : req.optString(key);
    }

    static void register(final OaServer s) {
        HistoryListHandler.register(s);
        s.on("server_leavetype_list_handler", r ->
                ok().put("LeaveTypeList", s.state().getJSONArray("leaveTypes").toString()));

        // LeaveParam: the form AppLeaveApply fills
        s.on("server_leave_apply_handler", r -> {
            JSONObject p = new JSONObject(r.param("LeaveParam"));
            if (s.userById(p.getInt("userId")) == null || approvers(p.getString("ApprovalIDGroup")).isEmpty()) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "申请人或审批人无效");
            }
            newRequest(s, "leaves", p);
            return ok();
        });

        s.on("server_leave_list_handler", r -> {
            List<JSONObject> mine = month(s, "leaves", "userId", r, "nyear", "nmonth");
            JSONArray out = new JSONArray();
            for (JSONObject l : mine) {
                out.put(new JSONObject().put("id", l.getString("ID")).put("tv_leavetype", l.getString("leavetype"))
                        .put("tv_leavetime", l.getString("leavestarttime") + " " + l.getString("leavestarttimeday")
                                + (l.getString("leaveendtime").isEmpty() ? "" : " 至 " + l.getString("leaveendtime")
                                + " " + l.getString("leaveendtimeday")) + "（" + l.getString("leavetime") + "天）")
                        .put("tv_lapprovestate", l.getString("state")).put("tv_reasons", l.getString("leavereasons"))
                        .put("approvalIDGroup", l.getString("ApprovalIDGroup"))
                        .put("tv_lmonthday", l.getString("submitTime").substring(5, 10)));
            }
            return listAnswer(r, "nyear", "nmonth", "LeaveList", out);
        });

        s.on("server_leave_main_info_handler", r -> counts(month(s, "leaves", "userId", r, "qyear", "qmonth")));

        s.on("server_leave_info_handler", r -> {
            JSONObject l = s.find("leaves", "ID", r.param("id"));
            if (l == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "该申请不存在");
            }
            return detail(l).put("MyLeaveInfo", new JSONArray().put(leaveItem(s, l)).toString());
        });

        s.on("server_down_leave_audit_list_handler", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject l : month(s, "leaves", null, r, "qyear", "qmonth")) {
                out.put(leaveItem(s, l));
            }
            return listAnswer(r, "qyear", "qmonth", "MyLeaveApplicationList", out);
        });

        s.on("server_leave_audit_main_info_handler", r -> counts(month(s, "leaves", null, r, "qyear", "qmonth")));

        // applicationParam: Id, applyUserId, approvalId, isPass, reason
        s.on("server_leave_apply_audit_handler", r -> {
            JSONObject p = new JSONObject(r.param("applicationParam"));
            return audit(s, s.find("leaves", "ID", p.getString("Id")), p.getInt("approvalId"),
                    p.getBoolean("isPass"), p.getString("reason"));
        });

        HistoryListHandler.count("1", (uid, y, m) -> month(s, "leaves", "userId", uid, y, m));
        HistoryListHandler.count("4", (uid, y, m) -> month(s, "leaves", null, uid, y, m));
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("Result", true).put("ErrorMsg", "");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Stores a submitted request (the app's form) as pending, with no audits yet. */
    static void newRequest(OaServer s, String array, JSONObject p) throws Exception {
        if (!s.state().has(array)) {
            s.state().put(array, new JSONArray());
        }
        s.state().getJSONArray(array).put(p.put("submitTime", now()).put("state", PENDING)
                .put("refuseReason", "").put("audits", new JSONArray()));
    }

    static List<Integer> approvers(String group) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (String id : group.replace("|", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        return ids;
    }

    /** The approvers who have not yet decided on a pending request. */
    static List<Integer> noAudit(JSONObject req) throws Exception {
        List<Integer> ids = approvers(req.getString("ApprovalIDGroup"));
        JSONArray audits = req.getJSONArray("audits");
        for (int i = 0; i < audits.length(); i++) {
            ids.remove(Integer.valueOf(audits.getJSONObject(i).getInt("APPROVALID")));
        }
        return PENDING.equals(req.getString("state")) ? ids : new ArrayList<Integer>();
    }

    /** The requests in the array whose start falls in the month: filed by uid (byKey "userId") or awaiting uid's approval (byKey null). */
    static List<JSONObject> month(OaServer s, String array, String byKey, int uid, int year, int month) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().optJSONArray(array);
        String ym = String.format("%04d-%02d", year, month);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String start = o.has("leavestarttime") ? o.getString("leavestarttime") : o.getString("BusinessTripStartTime");
            boolean mine = byKey != null ? o.getInt(byKey) == uid : approvers(o.getString("ApprovalIDGroup")).contains(uid);
            if (mine && start.startsWith(ym)) {
                out.add(o);
            }
        }
        return out;
    }

    /** As above, for the uid and the month the request names under y and m (this month when it names none). */
    static List<JSONObject> month(OaServer s, String array, String byKey, Request r, String y, String m) throws Exception {
        int[] ym = OverseasHandlers.month(r, y, m);
        return month(s, array, byKey, r.intParam("uid", 0), ym[0], ym[1]);
    }

    static JSONObject listAnswer(Request r, String y, String m, String key, JSONArray list) throws Exception {
        int[] ym = OverseasHandlers.month(r, y, m);
        return ok().put("qyear", ym[0]).put("qmonth", ym[1])
                .put("IsEmpty", list.length() > 0 ? 1 : 0).put(key, list.toString());
    }

    static JSONObject counts(List<JSONObject> list) throws Exception {
        int pending = 0, passed = 0, refused = 0, over = 0;
        for (JSONObject o : list) {
            String st = state(o, "state");
            pending += st.equals(PENDING) ? 1 : 0;
            passed += st.equals(PASSED) ? 1 : 0;
            refused += st.equals(REFUSED) ? 1 : 0;
            over += o.optInt("ISOVER") == 1 ? 1 : 0;
        }
        return ok().put("Pending", pending).put("SuccessPend", passed).put("FailurePend", refused).put("IsOver", over);
    }

    /** The approval part of a detail answer: who decided what, who has still to decide. */
    static JSONObject detail(JSONObject req) throws Exception {
        StringBuilder no = new StringBuilder();
        for (int id : noAudit(req)) {
            no.append(no.length() > 0 ? "," : "").append('|').append(id).append('|');
        }
        return ok().put("IsAuditPass", PASSED.equals(req.getString("state")) ? 0 : 1)
                .put("AuditCount", req.getJSONArray("audits").length()).put("NeedAuditCount", noAudit(req).size())
                .put("NoAudit", no.toString()).put("AuditList", req.getJSONArray("audits").toString());
    }

    /** Records one approver's decision; AuditProcessState 1 when the request was already decided. */
    static JSONObject audit(OaServer s, JSONObject req, int approver, boolean pass, String reason) throws Exception {
        if (req == null || !approvers(req.getString("ApprovalIDGroup")).contains(approver)) {
            return new JSONObject().put("Result", false).put("ErrorMsg", "无权审批该申请");
        }
        if (!noAudit(req).contains(approver)) {
            return ok().put("AuditProcessState", 1);
        }
        req.getJSONArray("audits").put(new JSONObject().put("APPROVALID", approver)
                .put("APPROVALNAME", s.userById(approver).getString("realName")).put("APPROVALTIME", now())
                .put("ISPASS", pass ? 0 : 1).put("OPINION", reason));
        if (!pass) {
            req.put("state", REFUSED).put("refuseReason", reason);
        } else if (noAudit(req).isEmpty()) {
            req.put("state", PASSED);
        }
        return ok().put("AuditProcessState", 0);
    }

    static JSONObject applicant(OaServer s, JSONObject req) throws Exception {
        return s.userById(req.getInt("userId"));
    }

    private static JSONObject leaveItem(OaServer s, JSONObject l) throws Exception {
        JSONObject u = applicant(s, l);
        return new JSONObject().put("ID", l.getString("ID")).put("USERID", u.getInt("userId"))
                .put("APPLYUSERNAME", u.getString("realName"))
                .put("APPLYGROUPNAME", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName"))
                .put("APPLYSUBMITTIME", l.getString("submitTime")).put("LEAVEREASONS", l.getString("leavereasons"))
                .put("LEAVETYPE", l.getString("leavetype")).put("LEAVESTARTTIME", l.getString("leavestarttime"))
                .put("LEAVEENDTIME", l.getString("leaveendtime")).put("LEAVESTARTTIMEWEEKDAY", l.getString("leavestartweekday"))
                .put("LEAVEENDTIMEWEEKDAY", l.getString("leaveendweekday")).put("LEAVESTARTTIMEDAY", l.getString("leavestarttimeday"))
                .put("LEAVEENDTIMEDAY", l.getString("leaveendtimeday")).put("LEAVETIME", l.getString("leavetime"))
                .put("LEAVESTATE", l.getString("state")).put("REFUSEREASON", l.getString("refuseReason"))
                .put("APPROVALIDGROUP", l.getString("ApprovalIDGroup"));
    }
}
