// The office server stand-in (stubs/oa-server): business trips (apply, my month's list and counts,
// detail, end where I am, the approver's list and counts, approve or reject). A trip is ended only
// from within the user's sign-in radius of a sign-in point of one of the user's work places.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

class BusinessTripHandlers {

    static void register(final OaServer s) {
        // BusinessTripParam: the form BusinessTripApply fills
        s.on("server_mybusinesstrip_apply_handler", r -> {
            JSONObject p = new JSONObject(r.param("BusinessTripParam"));
            if (s.userById(p.getInt("userId")) == null || LeaveHandlers.approvers(p.getString("ApprovalIDGroup")).isEmpty()) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "申请人或审批人无效");
            }
            LeaveHandlers.newRequest(s, "businessTrips", p.put("ISOVER", 0));
            return LeaveHandlers.ok();
        });

        s.on("server_mybusinesstrip_list_handler", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : LeaveHandlers.month(s, "businessTrips", "userId", r, "nyear", "nmonth")) {
                out.put(new JSONObject().put("id", t.getString("ID"))
                        .put("tv_BusinessTripTime", t.getString("BusinessTripStartTime") + "（" + t.getString("BusinessTripTime") + "天）")
                        .put("tv_BusinessTripState", LeaveHandlers.state(t, "state")).put("tv_BusinessTripAddress", t.getString("BusinessTripAddress"))
                        .put("tv_BusinessTripReasons", t.getString("BusinessTripReasons")).put("tv_TripMode", t.getString("TripMode"))
                        .put("tv_MonthDay", t.getString("submitTime").substring(0, 10)).put("ISOVER", t.getInt("ISOVER")));
            }
            return LeaveHandlers.listAnswer(r, "nyear", "nmonth", "BusinessTripList", out);
        });

        s.on("server_mybusinesstrip_list_count_handler", r -> LeaveHandlers.counts(LeaveHandlers.month(s,
                "businessTrips", "userId", r, "qyear", "qmonth")));

        s.on("server_mybusinesstrip_info_handler", r -> {
            JSONObject t = s.find("businessTrips", "ID", r.param("id"));
            if (t == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "该申请不存在");
            }
            return LeaveHandlers.detail(t).put("MyBusinessTripInfo", new JSONArray().put(item(s, t)).toString());
        });

        // bsinessTripParam: id, inlat, inlng, coordinate, AdvanceTime, AdvanceExpectEndTime
        s.on("server_mybusinesstrip_end_handler", r -> {
            JSONObject p = new JSONObject(r.param("bsinessTripParam"));
            JSONObject t = s.find("businessTrips", "ID", p.getString("id"));
            if (t == null || t.getInt("ISOVER") == 1 || !LeaveHandlers.PASSED.equals(t.getString("state"))) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "该出差不能完结");
            }
            if (!inRange(s, LeaveHandlers.applicant(s, t), Double.parseDouble(p.getString("inlat")), Double.parseDouble(p.getString("inlng")))) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "不在允许的范围内");
            }
            t.put("ISOVER", 1).put("BUSINESSTRIPINLAT", p.getString("inlat")).put("BUSINESSTRIPINLNG", p.getString("inlng"))
                    .put("BUSINESSTRIPCOORDINATE", p.getString("coordinate")).put("BUSINESSTRIPENDTIME", LeaveHandlers.now())
                    .put("ADVANCETIME", p.getString("AdvanceTime")).put("ADVANCEEXPECTENDTIME", p.getString("AdvanceExpectEndTime"));
            return LeaveHandlers.ok();
        });

        s.on("server_mybusinesstrip_audit_list_handler", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : LeaveHandlers.month(s, "businessTrips", null, r, "qyear", "qmonth")) {
                out.put(item(s, t));
            }
            return LeaveHandlers.listAnswer(r, "qyear", "qmonth", "MyBusinessTripApplicationList", out);
        });

        s.on("server_mybusinesstrip_audit_list_count_handler", r -> LeaveHandlers.counts(LeaveHandlers.month(s,
                "businessTrips", null, r, "qyear", "qmonth")));

        // applicationParam: ID, userId, isPass, reason, approveUserId
        s.on("server_mybusinesstrip_audit_handler", r -> {
            JSONObject p = new JSONObject(r.param("applicationParam"));
            return LeaveHandlers.audit(s, s.find("businessTrips", "ID", p.getString("ID")), p.getInt("approveUserId"),
                    p.getBoolean("isPass"), p.getString("reason"));
        });

        HistoryListHandler.count("7", (uid, y, m) -> LeaveHandlers.month(s, "businessTrips", "userId", uid, y, m));
        HistoryListHandler.count("8", (uid, y, m) -> LeaveHandlers.month(s, "businessTrips", null, uid, y, m));
    }

    /** Whether the point is within the user's sign-in radius of a sign-in point of the user's work places. */
    static boolean inRange(OaServer s, JSONObject user, double lat, double lng) throws Exception {
        JSONArray points = s.state().optJSONArray("signInValidPoints");
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject pt = points.getJSONObject(i);
            JSONObject place = s.find("workPlaces", "ID", pt.getString("UNITID"));
            boolean member = false;
            for (int j = 0; place != null && j < place.getJSONArray("USERIDS").length(); j++) {
                member |= place.getJSONArray("USERIDS").getInt(j) == user.getInt("userId");
            }
            if (member && meters(lat, lng, Double.parseDouble(pt.getString("LAT")), Double.parseDouble(pt.getString("LNG")))
                    <= user.getInt("signInRadius")) {
                return true;
            }
        }
        return false;
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject item(OaServer s, JSONObject t) throws Exception {
        JSONObject u = LeaveHandlers.applicant(s, t);
        String start = t.getString("BusinessTripStartTime");
        JSONObject o = new JSONObject().put("ID", t.getString("ID")).put("USERID", u.getInt("userId"))
                .put("USERNAME", u.getString("realName")).put("USERPOSITION", t.getString("UserPosition"))
                .put("USERGROUP", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName"))
                .put("BUSINESSTRIPADDRESS", t.getString("BusinessTripAddress")).put("BUSINESSTRIPREASONS", t.getString("BusinessTripReasons"))
                .put("BUSINESSTRIPDISTANCETYPE", t.getString("BusinessTripDistanceType")).put("TRIPMODE", t.getString("TripMode"))
                .put("BUSINESSTRIPSTARTTIME", start).put("BUSINESSTRIPMONTH", start.substring(5, 7)).put("BUSINESSTRIPDAY", start.substring(8, 10))
                .put("BUSINESSTRIPSTARTTIMEWEEKDAY", t.getString("BusinessTripStartTimeWeekDay"))
                .put("BUSINESSTRIPSTARTTIMEDAY", t.getString("BusinessTripStartTimeDay")).put("EXPECTENDTIME", t.getString("ExpectEndTime"))
                .put("EXPECTENDTIMEWEEKDAY", t.getString("ExpectEndTimeWeekDay")).put("EXPECTENDTIMEDAY", t.getString("ExpectEndTimeDay"))
                .put("BUSINESSTRIPTIME", t.getString("BusinessTripTime")).put("SUBMITINLAT", t.getString("SubmitInLat"))
                .put("SUBMITINLNG", t.getString("SubmitInLng")).put("SUBMITCOORDINATE", t.optString("SubmitCoordinate"))
                .put("APPLYSUBMITTIME", t.getString("submitTime")).put("APPROVALIDGROUP", t.getString("ApprovalIDGroup"))
                .put("BUSINESSTRIPSTATE", LeaveHandlers.state(t, "state")).put("REFUSEREASON", t.getString("refuseReason"))
                .put("APPROVALID", t.getJSONArray("audits").length() > 0 ? t.getJSONArray("audits").getJSONObject(0).optString("APPROVALID") : "")
                .put("ISOVER", t.getInt("ISOVER"));
        for (String k : new String[] {"BUSINESSTRIPINLAT", "BUSINESSTRIPINLNG", "BUSINESSTRIPCOORDINATE", "BUSINESSTRIPENDTIME",
                "ADVANCETIME", "ADVANCEEXPECTENDTIME"}) {
            o.put(k, t.optString(k));
        }
        return o;
    }
}
