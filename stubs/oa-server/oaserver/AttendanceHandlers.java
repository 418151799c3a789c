// The office server stand-in (stubs/oa-server): attendance. Work places with their allowed sign-in points and
// clock-in rules, the work-day settings, the clock-ins; the month, day, year and overview figures are computed
// from the recorded clock-ins and from the leave, outing and trip records of the other areas.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

class AttendanceHandlers {

    static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    static void register(final OaServer s) {
        // work places, their points and rules, today's clock-ins: "true#places#points#rules#records|none#offDuty#now#assignOut"
        s.on("server_down_work_signin_data_handler", r -> {
            JSONObject u = s.userById(r.intParam("uid", 0));
            if (u == null) {
                return "false#用户不存在";
            }
            String now = now();
            JSONArray records = dayRecords(s, u.getInt("userId"), now.substring(0, 10));
            return "true#" + places(s, u.getInt("userId")) + "#" + points(s) + "#" + rules(s) + "#"
                    + (records.length() == 0 ? "none" : upperKeys(records)) + "#" + isOffDuty(s, now.substring(0, 10))
                    + "#" + now + "#" + assignOut(s, u);
        });
        // clock-ins as the screen computed them (JSON array in signInParam): "true#" or "false#reason"
        s.on("server_sign_in_handler", r -> {
            JSONArray sent = new JSONArray(r.param("signInParam"));
            for (int i = 0; i < sent.length(); i++) {
                JSONObject rec = sent.getJSONObject(i);
                if (s.find("workPlaces", "ID", rec.getString("signInPlace")) == null) {
                    return "false#打卡地点不存在";
                }
                if (record(s, rec.getInt("userId"), rec.getString("signInDate").substring(0, 10), rec.getInt("signInIndex")) != null) {
                    return "false#第" + rec.getInt("signInIndex") + "次打卡已存在，无需再打卡";
                }
            }
            for (int i = 0; i < sent.length(); i++) {
                s.state().getJSONArray("signInRecords").put(sent.getJSONObject(i));
            }
            return "true#";
        });
        s.on("server_add_work_signin_valid_point_handler", r -> {
            JSONObject p = new JSONObject(r.param("addWorkSignInValidPointParam"));
            if (s.find("workPlaces", "ID", p.getString("unitId")) == null) {
                return "false#上班地点不存在";
            }
            s.state().getJSONArray("signInValidPoints").put(new JSONObject().put("ID", p.getString("pointId"))
                    .put("UNITID", p.getString("unitId")).put("LAT", p.getString("lat")).put("LNG", p.getString("lng")));
            return "true#";
        });
        s.on("server_del_work_signin_valid_point_handler", r -> {
            JSONArray a = s.state().getJSONArray("signInValidPoints");
            for (int i = 0; i < a.length(); i++) {
                if (a.getJSONObject(i).getString("ID").equals(r.param("deleteWorkSignInValidPointInfo"))) {
                    a.remove(i);
                    return "true#";
                }
            }
            return "false#考勤坐标点不存在";
        });
        // work-day settings: pass1/pass2 = today/tomorrow is a day off (1) or a work day (0)
        s.on("server_get_work_day_info_handler", r -> {
            String today = now().substring(0, 10);
            return ok().put("pass1", isOffDuty(s, today) ? 1 : 0).put("pass2", isOffDuty(s, addDays(today, 1)) ? 1 : 0);
        });
        s.on("server_submit_work_day_info_handler", r -> {
            JSONObject p = new JSONObject(r.param("applicationParam"));
            String today = now().substring(0, 10);
            JSONObject days = s.state().getJSONObject("offDutyDays");
            days.put(today, p.getInt("pass1"));
            days.put(addDays(today, 1), p.getInt("pass2"));
            return ok();
        });

        // my attendance: the days of the month, the month's counts, one day, the late/early/absent list, the year
        s.on("server_attendance_list_handler", r -> {
            int uid = r.intParam("uid", 0);
            JSONArray list = new JSONArray();
            for (String day : monthDays(s, uid, r.intParam("nyear", 0), r.intParam("nmonth", 0))) {
                list.put(new JSONObject().put("SginDay", Integer.parseInt(day.substring(8))).put("tv_smonth", monthDay(day))
                        .put("tv_weekday", weekDay(day)));
            }
            return ok().put("AttendanceListDate", list.toString());
        });
        s.on("server_attendance_main_info_handler", r -> {
            int uid = r.intParam("uid", 0);
            int[] c = counts(s, uid, r.intParam("qyear", 0), r.intParam("qmonth", 0));
            return ok().put("LATE", c[0]).put("ZT", c[1]).put("QQ", c[2])
                    .put("OverSeasCountMonth", Others.count(s, "outing", uid, r.intParam("qyear", 0), r.intParam("qmonth", 0)))
                    .put("LeaveCountMonth", Others.count(s, "leave", uid, r.intParam("qyear", 0), r.intParam("qmonth", 0)))
                    .put("OverWork", String.valueOf(overWork(s, uid, r.intParam("qyear", 0), r.intParam("qmonth", 0))));
        });
        s.on("server_attendance_info_handler", r -> {
            JSONObject u = s.userById(r.intParam("uid", 0));
            String day = date(r.intParam("qyear", 0), r.intParam("qmonth", 0), r.intParam("signinday", 0));
            JSONArray list = new JSONArray();
            int[] owed = indices(s, u);
            for (int index = 1; index <= 4; index++) { // all four rows; those a field worker does not owe say so
                JSONObject rec = record(s, u.getInt("userId"), day, index);
                JSONObject away = Others.away(s, u.getInt("userId"), day);
                JSONObject place = rec == null ? null : s.find("workPlaces", "ID", rec.getString("signInPlace"));
                list.put(new JSONObject()
                        .put("signInDate", rec == null ? "" : rec.getString("signInDate").substring(11) + " ")
                        .put("signInState", rec != null ? rec.getString("signInState")
                                : Arrays.binarySearch(owed, index) < 0 ? "无需打卡" : missed(s, u, day) ? "缺勤" : "未打卡")
                        .put("signInAddress", place == null ? "" : place.getString("UNITNAME"))
                        .put("remark", rec == null ? "" : rec.optString("remark"))
                        .put("leaveId", Others.id(away, "leave")).put("overSeasId", Others.id(away, "outing"))
                        .put("BusinessTripID", Others.id(away, "trip")));
            }
            return ok().put("realIsAssignOutWork", assignOut(s, u) ? 1 : 0).put("lstAttendance", list.toString());
        });
        // statisticaltype 1 late, 2 early, 3 absent
        s.on("server_attendance_statistical_list_handler", r -> {
            int type = r.intParam("statisticaltype", 0);
            JSONObject u = s.userById(r.intParam("uid", 0));
            JSONArray list = new JSONArray();
            for (String day : monthDays(s, u.getInt("userId"), r.intParam("qyear", 0), r.intParam("qmonth", 0))) {
                for (int index : indices(s, u)) {
                    JSONObject rec = record(s, u.getInt("userId"), day, index);
                    String info = type == 1 && rec != null && rec.getString("signInState").equals("迟到")
                            ? "迟到" + rec.optInt("lateForWorkMinutes") + "分钟"
                            : type == 2 && rec != null && rec.getString("signInState").equals("早退") ? "早退 " + rec.getString("signInDate").substring(11)
                            : type == 3 && rec == null && missed(s, u, day) ? "缺勤" : null;
                    if (info != null) {
                        list.put(new JSONObject().put("SignInDay", Integer.parseInt(day.substring(8))).put("tv_smonth", monthDay(day))
                                .put("tv_signinindex", "第" + index + "次打卡").put("tv_stateinfo", info));
                    }
                }
            }
            return ok().put("AttendanceStatisticalList", list.toString());
        });
        s.on("server_attendance_history_list_handler", r -> {
            int uid = r.intParam("uid", 0);
            int year = r.intParam("qyear", 0);
            JSONArray months = new JSONArray();
            for (int m = 12; m >= 1; m--) {
                if (date(year, m, 1).compareTo(now().substring(0, 10)) > 0 || monthDays(s, uid, year, m).isEmpty()) {
                    continue;
                }
                int[] c = counts(s, uid, year, m);
                months.put(new JSONObject().put("tv_monthAttendance", m + "月：迟到" + c[0] + "次，早退" + c[1] + "次，缺勤" + c[2]
                        + "次，加班" + overWork(s, uid, year, m) + "小时"));
            }
            JSONArray years = new JSONArray();
            TreeSet<Integer> seen = new TreeSet<Integer>();
            for (JSONObject rec : records(s, uid)) {
                if (seen.add(Integer.parseInt(rec.getString("signInDate").substring(0, 4)))) {
                    years.put(new JSONObject().put("YEAR", seen.last()));
                }
            }
            return ok().put("AttendanceHistoryList", months.toString()).put("AttendanceOtherHistoryList", years.toString());
        });

        // the manager's overview of one day
        s.on("server_attendance_overview_count_handler", r -> {
            String day = r.param("nowdate") == null ? now().substring(0, 10) : r.param("nowdate");
            int noSignIn = 0;
            JSONArray users = s.state().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                int uid = users.getJSONObject(i).getInt("userId");
                if (!isOffDuty(s, day) && dayRecords(s, uid, day).length() == 0 && Others.away(s, uid, day) == null) {
                    noSignIn++;
                }
            }
            return ok().put("nowWeekDay", weekDay(day)).put("nowDate", day.substring(0, 4) + "年" + day.substring(5, 7) + "月" + day.substring(8) + "日")
                    .put("headquartersCount", placeTypeCount(s, 1, day)).put("NoHeadquartersCount", placeTypeCount(s, 0, day))
                    .put("noSignInCount", noSignIn).put("leaveCount", Others.onDay(s, "leave", day).size())
                    .put("overSeasCount", Others.onDay(s, "outing", day).size()).put("businessTripCount", Others.onDay(s, "trip", day).size());
        });
        // typeId 1: places clocked four times a day, 0: twice
        s.on("server_attendance_place_list_handler", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject p : placesOfType(s, r.intParam("typeId", 0))) {
                list.put(new JSONObject().put("id", p.getString("ID")).put("tv_workPlace", p.getString("UNITNAME"))
                        .put("tv_workPlaceCount", String.valueOf(placeRecords(s, p.getString("ID"), r.param("qdate"), 0, null).size())));
            }
            return ok().put("AttendancePlaceList", list.toString());
        });
        s.on("server_attendance_place_info_list_handler", r -> {
            String pid = r.param("pid");
            String day = r.param("qdate");
            JSONArray people = new JSONArray();
            for (JSONObject rec : placeRecords(s, pid, day, 0, null)) {
                people.put(new JSONObject().put("USERID", rec.getString("userId"))
                        .put("U_CNAME", s.userById(rec.getInt("userId")).getString("realName")));
            }
            return ok().put("workPlaceCount", people.length())
                    .put("workPlacePunctualA", placeRecords(s, pid, day, 1, "正常").size()).put("workPlaceLateA", placeRecords(s, pid, day, 1, "迟到").size())
                    .put("workPlaceLeaveEarlyA", placeRecords(s, pid, day, 2, "早退").size())
                    .put("workPlacePunctualP", placeRecords(s, pid, day, 3, "正常").size()).put("workPlaceLateP", placeRecords(s, pid, day, 3, "迟到").size())
                    .put("workPlaceLeaveEarlyP", placeRecords(s, pid, day, 4, "早退").size()).put("workPlaceUserList", people.toString());
        });
        // sid 1 morning in, 2 morning out, 3 afternoon in, 4 day's end; tid 0 on time, 1 late, 2 early; fid 1: not clocked in
        s.on("server_attendance_place_statistic_list_handler", r -> {
            String day = r.param("qdate");
            JSONArray list = new JSONArray();
            if (r.intParam("fid", 0) == 1) {
                JSONArray users = s.state().getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    if (!isOffDuty(s, day) && dayRecords(s, u.getInt("userId"), day).length() == 0 && Others.away(s, u.getInt("userId"), day) == null) {
                        list.put(new JSONObject().put("tv_userName", u.getString("realName"))
                                .put("tv_sginInInfo", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName") + " 未打卡"));
                    }
                }
            } else {
                int sid = r.intParam("sid", 0);
                String state = new String[]{"正常", "迟到", "早退"}[r.intParam("tid", 0)];
                String pid = r.param("pid");
                int index = sid == 4 || s.find("workPlaces", "ID", pid).getInt("CLOCKINTIMES") == 2 && sid == 2 ? 4 : sid;
                for (JSONObject rec : placeRecords(s, pid, day, index, state)) {
                    list.put(new JSONObject().put("tv_userName", s.userById(rec.getInt("userId")).getString("realName"))
                            .put("tv_sginInInfo", rec.getString("signInDate").substring(11) + " " + state));
                }
            }
            return ok().put("AttendancePlaceStatisticList", list.toString());
        });
        s.on("server_myattendance_info_list_handler", r -> {
            JSONArray list = new JSONArray();
            JSONArray recs = dayRecords(s, r.intParam("uid", 0), r.param("qdate"));
            for (int i = 0; i < recs.length(); i++) {
                JSONObject rec = recs.getJSONObject(i);
                list.put(new JSONObject().put("tv_sginInIndex", "第" + rec.getInt("signInIndex") + "次")
                        .put("tv_sginInInfo", rec.getString("signInDate").substring(11) + " "
                                + s.find("workPlaces", "ID", rec.getString("signInPlace")).getString("UNITNAME"))
                        .put("tv_sginInState", rec.getString("signInState")));
            }
            return ok().put("MyAttendanceicInfoList", list.toString());
        });
        // who is on leave, out or on a trip that day
        s.on("server_attendance_leave_list_handler", r -> Others.dayList(s, "leave", r.param("qdate"), "AttendanceLeaveList"));
        s.on("server_attendance_overseas_list_handler", r -> Others.dayList(s, "outing", r.param("qdate"), "AttendanceOverSeasList"));
        s.on("server_attendance_businesstrip_list_handler", r -> Others.dayList(s, "trip", r.param("qdate"), "AttendanceBusinessTripList"));
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("Result", true).put("ErrorMsg", "");
    }

    /** The server's time, yyyy-MM-dd HH:mm:ss; the setting oa.server.now fixes it (a run can stand at any hour). */
    static String now() throws Exception {
        String fixed = System.getProperty("oa.server.now");
        return fixed != null ? fixed : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    static String date(int year, int month, int day) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }

    static Calendar calendar(String day) throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1, Integer.parseInt(day.substring(8, 10)), 0, 0, 0);
        return c;
    }

    static String addDays(String day, int n) throws Exception {
        Calendar c = calendar(day);
        c.add(Calendar.DAY_OF_MONTH, n);
        return date(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static String weekDay(String day) throws Exception {
        return WEEK[calendar(day).get(Calendar.DAY_OF_WEEK) - 1];
    }

    static String monthDay(String day) {
        return day.substring(5, 7) + "月" + day.substring(8) + "日";
    }

    /** A day off: set so in the work-day settings, else Saturday and Sunday. */
    static boolean isOffDuty(OaServer s, String day) throws Exception {
        JSONObject set = s.state().getJSONObject("offDutyDays");
        int dow = calendar(day).get(Calendar.DAY_OF_WEEK);
        return set.has(day) ? set.getInt(day) == 1 : dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    static boolean assignOut(OaServer s, JSONObject u) throws Exception {
        return u.has("IsAssignOutWork") ? u.getBoolean("IsAssignOutWork") : s.state().getJSONObject("settings").getBoolean("IsAssignOutWork");
    }

    /** The clock-ins a user owes a work day: in and out, or in, out at noon, in, out. */
    static int[] indices(OaServer s, JSONObject u) throws Exception {
        return assignOut(s, u) ? new int[]{1, 4} : new int[]{1, 2, 3, 4};
    }

    static String places(OaServer s, int uid) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = s.state().getJSONArray("workPlaces");
        for (int i = 0; i < a.length(); i++) {
            JSONArray ids = a.getJSONObject(i).getJSONArray("USERIDS");
            for (int j = 0; j < ids.length(); j++) {
                if (ids.getInt(j) == uid) {
                    out.put(a.getJSONObject(i));
                }
            }
        }
        return out.toString();
    }

    static String points(OaServer s) throws Exception {
        return s.state().getJSONArray("signInValidPoints").toString();
    }

    static String rules(OaServer s) throws Exception {
        return s.state().getJSONArray("signInRules").toString();
    }

    static List<JSONObject> records(OaServer s, int uid) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().getJSONArray("signInRecords");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getInt("userId") == uid) {
                out.add(a.getJSONObject(i));
            }
        }
        return out;
    }

    static JSONArray dayRecords(OaServer s, int uid, String day) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rec : records(s, uid)) {
            if (rec.getString("signInDate").startsWith(day)) {
                out.put(rec);
            }
        }
        return out;
    }

    static JSONObject record(OaServer s, int uid, String day, int index) throws Exception {
        for (JSONObject rec : records(s, uid)) {
            if (rec.getString("signInDate").startsWith(day) && rec.getInt("signInIndex") == index) {
                return rec;
            }
        }
        return null;
    }

    /** Records as the sign-in screen reads them back: SIGNINPLACE, SIGNINDATE, SIGNININDEX, SIGNINSTATE. */
    static String upperKeys(JSONArray records) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.getJSONObject(i);
            JSONObject o = new JSONObject();
            for (java.util.Iterator<String> k = rec.keys(); k.hasNext(); ) {
                String key = k.next();
                o.put(key.toUpperCase(Locale.ROOT), rec.get(key));
            }
            out.put(o);
        }
        return out.toString();
    }

    /** The days of a month that count for a user: work days from the first clock-in up to today, and days with clock-ins. */
    static List<String> monthDays(OaServer s, int uid, int year, int month) throws Exception {
        List<String> out = new ArrayList<String>();
        String first = null;
        for (JSONObject rec : records(s, uid)) {
            String d = rec.getString("signInDate").substring(0, 10);
            first = first == null || d.compareTo(first) < 0 ? d : first;
        }
        String today = now().substring(0, 10);
        for (String day = date(year, month, 1); day.startsWith(date(year, month, 1).substring(0, 8)); day = addDays(day, 1)) {
            if (dayRecords(s, uid, day).length() > 0
                    || first != null && day.compareTo(first) >= 0 && day.compareTo(today) <= 0 && !isOffDuty(s, day)) {
                out.add(0, day);
            }
        }
        return out;
    }

    /** A clock-in missed: a past work day, after the user's first clock-in, not away on leave, an outing or a trip. */
    static boolean missed(OaServer s, JSONObject u, String day) throws Exception {
        return day.compareTo(now().substring(0, 10)) < 0 && !isOffDuty(s, day) && Others.away(s, u.getInt("userId"), day) == null
                && monthDays(s, u.getInt("userId"), Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7))).contains(day);
    }

    /** late, early, absent clock-ins of the month */
    static int[] counts(OaServer s, int uid, int year, int month) throws Exception {
        JSONObject u = s.userById(uid);
        int[] c = new int[3];
        for (String day : monthDays(s, uid, year, month)) {
            for (int index : indices(s, u)) {
                JSONObject rec = record(s, uid, day, index);
                if (rec == null) {
                    c[2] += missed(s, u, day) ? 1 : 0;
                } else {
                    c[0] += rec.getString("signInState").equals("迟到") ? 1 : 0;
                    c[1] += rec.getString("signInState").equals("早退") ? 1 : 0;
                }
            }
        }
        return c;
    }

    /** Overtime hours of the month: those of the clock-outs, and the overtime clock-ins approved or needing no approval. */
    static double overWork(OaServer s, int uid, int year, int month) throws Exception {
        double sum = 0;
        String prefix = date(year, month, 1).substring(0, 8);
        for (JSONObject rec : records(s, uid)) {
            sum += rec.getString("signInDate").startsWith(prefix) ? rec.optDouble("overWorkTime", 0) : 0;
        }
        return Math.round((sum + OverWorkHandlers.validHours(s, uid, year, month)) * 10) / 10.0;
    }

    static List<JSONObject> placesOfType(OaServer s, int typeId) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().getJSONArray("workPlaces");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getInt("CLOCKINTIMES") == (typeId == 1 ? 4 : 2)) {
                out.add(a.getJSONObject(i));
            }
        }
        return out;
    }

    /** The clock-ins at a place that day with that index (0: the day's first of each person) and state (null: any). */
    static List<JSONObject> placeRecords(OaServer s, String pid, String day, int index, String state) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().getJSONArray("signInRecords");
        for (int i = 0; i < a.length(); i++) {
            JSONObject rec = a.getJSONObject(i);
            if (rec.getString("signInPlace").equals(pid) && rec.getString("signInDate").startsWith(day)
                    && (index == 0 ? rec.getInt("signInIndex") == 1 : rec.getInt("signInIndex") == index)
                    && (state == null || rec.getString("signInState").equals(state))) {
                out.add(rec);
            }
        }
        return out;
    }

    /** "clocked in/belonging" over the places of a type */
    static String placeTypeCount(OaServer s, int typeId, String day) throws Exception {
        TreeSet<Integer> all = new TreeSet<Integer>();
        int in = 0;
        for (JSONObject p : placesOfType(s, typeId)) {
            for (int i = 0; i < p.getJSONArray("USERIDS").length(); i++) {
                all.add(p.getJSONArray("USERIDS").getInt(i));
            }
            in += placeRecords(s, p.getString("ID"), day, 0, null).size();
        }
        return in + "/" + all.size();
    }

    /**
     * The leave, outing and trip records of the other areas, as attendance reads them: who is away which days.
     * Each kind: its array in the state, then the keys of the applicant, first and last day, state, id, approvers,
     * reason, place, audit trail (approver id and 0 for passed).
     */
    static class Others {
        static final String[][] KINDS = {
                {"leave", "leaves", "userId", "leavestarttime", "leaveendtime", "state", "ID", "ApprovalIDGroup",
                        "leavereasons", "", "audits", "leavetime", "leavetype"},
                {"outing", "overseas", "USERID", "OVERSEASSTARTTIME", "OVERSEASEXPECTENDTIME", "OVERSEASSTATE", "ID", "APPROVALIDGROUP",
                        "OVERSEASREASONS", "OVERSEASADDRESS", "AUDITS", "OVERSEASTIME", ""},
                {"trip", "businessTrips", "userId", "BusinessTripStartTime", "ExpectEndTime", "state", "ID", "ApprovalIDGroup",
                        "BusinessTripReasons", "BusinessTripAddress", "audits", "BusinessTripTime", ""}};

        /** The first and last day of a record (a leave of a part of one day has no end). */
        static String[] days(JSONObject rec, String[] k) throws Exception {
            String start = rec.getString(k[3]).substring(0, 10);
            String end = rec.optString(k[4]);
            return new String[]{start, end.length() < 10 ? start : end.substring(0, 10)};
        }

        static String[] kind(String name) throws Exception {
            for (String[] k : KINDS) {
                if (k[0].equals(name)) {
                    return k;
                }
            }
            throw new IllegalArgumentException(name);
        }

        /** The approved records of a kind covering the day. */
        static List<JSONObject> onDay(OaServer s, String name, String day) throws Exception {
            String[] k = kind(name);
            List<JSONObject> out = new ArrayList<JSONObject>();
            JSONArray a = s.state().optJSONArray(k[1]);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject rec = a.getJSONObject(i);
                if (rec.optString(k[5]).equals("审批通过") && days(rec, k)[0].compareTo(day) <= 0 && days(rec, k)[1].compareTo(day) >= 0) {
                    out.add(rec);
                }
            }
            return out;
        }

        /** Where the user is that day instead of at work ({kind: id}), or null. */
        static JSONObject away(OaServer s, int uid, String day) throws Exception {
            for (String[] k : KINDS) {
                for (JSONObject rec : onDay(s, k[0], day)) {
                    if (rec.getInt(k[2]) == uid) {
                        return new JSONObject().put(k[0], rec.getString(k[6]));
                    }
                }
            }
            return null;
        }

        static String id(JSONObject away, String name) throws Exception {
            return away == null ? "" : away.optString(name);
        }

        /** The user's approved records of a kind touching the month. */
        static int count(OaServer s, String name, int uid, int year, int month) throws Exception {
            String[] k = kind(name);
            String first = date(year, month, 1);
            String last = date(year, month, 31);
            int n = 0;
            JSONArray a = s.state().optJSONArray(k[1]);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject rec = a.getJSONObject(i);
                n += rec.getInt(k[2]) == uid && rec.optString(k[5]).equals("审批通过")
                        && days(rec, k)[0].compareTo(last) <= 0 && days(rec, k)[1].compareTo(first) >= 0 ? 1 : 0;
            }
            return n;
        }

        /** The approvers who passed (0) or refused (1) it, as "|id|,|id|". */
        static String audited(JSONObject rec, String[] k, int pass) throws Exception {
            StringBuilder b = new StringBuilder();
            JSONArray audits = rec.optJSONArray(k[10]);
            for (int i = 0; audits != null && i < audits.length(); i++) {
                JSONObject a = audits.getJSONObject(i);
                if (a.optInt("ISPASS", a.optInt("isPass")) == pass) {
                    b.append(b.length() == 0 ? "|" : ",|").append(a.optInt("APPROVALID", a.optInt("approvalId"))).append("|");
                }
            }
            return b.toString();
        }

        /** Who is away of that kind that day, in the rows the overview's lists read. */
        static JSONObject dayList(OaServer s, String name, String day, String key) throws Exception {
            String[] k = kind(name);
            JSONArray list = new JSONArray();
            for (JSONObject rec : onDay(s, name, day)) {
                JSONObject u = s.userById(rec.getInt(k[2]));
                String time = days(rec, k)[0] + " 至 " + days(rec, k)[1];
                list.put(new JSONObject().put("id", rec.getString(k[6])).put("userid", String.valueOf(u.getInt("userId")))
                        .put("tv_userName", u.getString("realName"))
                        .put("tv_userGroup", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName"))
                        .put("tv_reasons", rec.optString(k[8])).put("tv_applyState", LeaveHandlers.state(rec, k[5]))
                        .put("tv_sumDay", rec.optString(k[11]) + "天").put("tv_leaveType", rec.optString(k[12]))
                        .put("tv_leaveTime", time).put("tv_BusinessTripTime", time).put("tv_startTime", rec.getString(k[3]))
                        .put("tv_overSeasExpectEndTime", rec.optString(k[4])).put("tv_overseasEndTime", rec.optString("OVERSEASENDTIME"))
                        .put("tv_address", rec.optString(k[9])).put("tv_overSeasAddress", rec.optString(k[9]))
                        .put("approvalIDGroup", rec.optString(k[7])).put("approvalID", "")
                        .put("approvalIDPass", audited(rec, k, 0)).put("approvalIDNoPass", audited(rec, k, 1))
                        .put("ISOVER", rec.optInt("ISOVER", rec.optInt("isOver"))));
            }
            return ok().put(key, list.toString());
        }
    }
}
