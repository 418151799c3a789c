// The office server stand-in (stubs/oa-server): work plans (工作计划). A plan ("workPlans") has its starter
// and helpers (assistants, user ids); its log ("workPlanLogs") and attachments ("workPlanAttaches", base64)
// follow it. A plan is unread for everyone but the last to write in it until he opens it (readBy); the
// tabs count by viewType: 2 in progress, 4 completed, 8 helping, 1 started by me, 16 all of mine.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

class WorkPlanHandlers {
    private static final String[][] TABS = {{"2", "进行中"}, {"4", "已完成"}, {"8", "我协助的"}, {"1", "我发起的"}, {"16", "全部"}};
    private static final String FILE_PATH = "/MobileClientAjaxServices/WorkPlanFileHandler.ashx?f=";

    static void register(final OaServer s) {
        s.on("server_get_work_plan_type_count_handler", r -> {
            JSONObject out = ok();
            for (int t = 0; t < TABS.length; t++) {
                int total = 0, unread = 0;
                for (JSONObject p : plans(s, r.intParam("uid", 0), TABS[t][0])) {
                    total++;
                    unread += read(p, r.intParam("uid", 0)) ? 0 : 1;
                }
                out.put("Tab" + (t + 1), TABS[t][1] + "#" + total + "#" + unread);
            }
            return out;
        });

        // downWorkPlanDataParam: [{viewType, onlyShowUnRead, condition}], the one of this viewType applies; pages of 15
        s.on("server_download_work_plan_data_handler", r -> {
            int uid = r.intParam("uid", 0);
            String viewType = r.param("viewType");
            JSONObject filter = new JSONObject();
            JSONArray params = new JSONArray(r.param("downWorkPlanDataParam"));
            for (int i = 0; i < params.length(); i++) {
                if (params.getJSONObject(i).getString("viewType").equals(viewType)) {
                    filter = params.getJSONObject(i);
                }
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject p : plans(s, uid, viewType)) {
                if (p.getString("title").contains(filter.optString("condition")) && !(filter.optBoolean("onlyShowUnRead") && read(p, uid))) {
                    found.add(0, p);
                }
            }
            JSONArray out = new JSONArray();
            int page = r.intParam("pgi", 1);
            for (int i = (page - 1) * 15; i < Math.min(found.size(), page * 15); i++) {
                JSONObject p = found.get(i);
                out.put(new JSONObject().put("ID", p.getInt("id")).put("Title", p.getString("title"))
                        .put("LastUser", name(s, p.getInt("lastUserId"))).put("LastTimeMobile", p.getString("lastTime"))
                        .put("ColorType", read(p, uid) ? 1 : 0));
            }
            return ok().put("MyWorkPlanList", out.toString());
        });

        s.on("server_down_work_add_type_handler", r -> ok().put("lstWorkType", s.state().getJSONArray("workPlanTypes").toString()));

        // addWorkPlanParam: a new plan (EditPlanId 0), the starter's changes, or only files (WorkStart justUploadFiles); file_* fields attach
        s.on("server_add_work_plan_handler", r -> save(s, r));
        s.on("server_upload_file_to_workplan_handler", r -> save(s, r));

        s.on("server_get_work_plan_edit_value_handler", r -> {
            JSONObject p = s.find("workPlans", "id", r.intParam("pid", 0));
            if (p == null) {
                return fail("工作计划不存在");
            }
            return ok().put("Chk1", p.getInt("chk1")).put("Chk2", p.getInt("chk2")).put("Chk3", p.getInt("chk3")).put("Chk4", p.getInt("chk4"))
                    .put("Title", p.getString("title")).put("ContentInfo", p.getString("content")).put("StartDate", p.getString("startDate"))
                    .put("EndDate", p.getString("endDate")).put("SendToUserId", p.getString("assistants").isEmpty() ? "" : p.getString("assistants") + ",")
                    .put("WorkType", p.getInt("workType"));
        });

        s.on("server_down_work_plan_info_handler", r -> {
            int uid = r.intParam("uid", 0);
            JSONObject p = s.find("workPlans", "id", r.intParam("pid", 0));
            if (p == null || !member(p, uid)) {
                return fail("工作计划不存在");
            }
            List<String> names = new ArrayList<String>();
            for (String id : helpers(p)) {
                names.add(name(s, Integer.parseInt(id)));
            }
            return ok().put("WorkPlanEntity", new JSONObject().put("planId", p.getInt("id")).put("title", p.getString("title"))
                    .put("startUserId", p.getInt("startUserId")).put("startUser", name(s, p.getInt("startUserId")))
                    .put("assisstantUser", String.join(",", names)).put("assisstantUserIds", p.getString("assistants"))
                    .put("assisstantGroupIds", "").put("createTime", p.getString("createTime")).put("startDate", p.getString("startDate"))
                    .put("endDate", p.getString("endDate")).put("htmlContent", p.getString("content")).put("contentType", 0)
                    .put("completeWork", p.getInt("completed")).put("imgUrls", "[]")
                    .put("canEdit", p.getInt("startUserId") == uid && p.getInt("completed") == 0 ? 1 : 0));
        });

        // the log, pinned entries first, then the newest; pages of 15
        s.on("server_down_work_plan_log_info_handler", r -> {
            int pid = r.intParam("pid", 0);
            List<JSONObject> logs = new ArrayList<JSONObject>();
            JSONArray all = s.state().getJSONArray("workPlanLogs");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("planId") == pid) {
                    logs.add(all.getJSONObject(i));
                }
            }
            logs.sort((a, b) -> Long.compare(b.optLong("topTime") * 100000 + b.optInt("id"), a.optLong("topTime") * 100000 + a.optInt("id")));
            JSONArray out = new JSONArray();
            int page = r.intParam("pgi", 1);
            for (int i = (page - 1) * 15; i < Math.min(logs.size(), page * 15); i++) {
                JSONObject l = logs.get(i);
                JSONArray imgs = new JSONArray();
                String audio = "null";
                if (l.has("fileName")) {
                    JSONObject f = new JSONObject().put("EventID", l.getInt("id")).put("FileName", l.getString("fileName"));
                    if (l.getInt("contentType") == 3) {
                        audio = f.put("AudioUrl", FILE_PATH + "log" + l.getInt("id") + "/" + l.getString("fileName")).toString();
                    } else {
                        imgs.put(f.put("ImgUrl", FILE_PATH + "log" + l.getInt("id") + "/" + l.getString("fileName")));
                    }
                }
                out.put(new JSONObject().put("id", l.getInt("id")).put("userId", String.valueOf(l.getInt("userId")))
                        .put("userName", name(s, l.getInt("userId"))).put("opTime", l.getString("time"))
                        .put("contentType", l.getInt("contentType")).put("htmlContent", l.getString("html"))
                        .put("imgUrls", imgs.toString()).put("audioUrl", audio).put("audioTime", l.optString("audioTime"))
                        .put("IsTop", l.optLong("topTime") > 0 ? 1 : 0).put("TopTime", l.optLong("topTime")));
            }
            return ok().put("MyWorkPlanLogList", out.toString());
        });

        // uploadLogContent: {planId, uploadHtmlContent, contentType 1 text / 2 picture / 3 voice, audioTime}, the picture or voice as "file"
        s.on("server_upload_work_plan_log_handler", r -> {
            int uid = r.intParam("uid", 0);
            JSONObject c = new JSONObject(r.param("uploadLogContent"));
            JSONObject p = s.find("workPlans", "id", c.getInt("planId"));
            if (p == null || !member(p, uid) || p.getInt("completed") == 1) {
                return fail("工作计划已完成或不存在");
            }
            JSONObject log = new JSONObject().put("id", s.nextId("workPlanLogs", "id")).put("planId", p.getInt("id")).put("userId", uid)
                    .put("time", now()).put("contentType", c.getInt("contentType")).put("html", c.optString("uploadHtmlContent"))
                    .put("audioTime", c.optString("audioTime")).put("topTime", 0);
            if (r.file("file") != null) {
                log.put("fileName", r.fileName("file")).put("data", Base64.getEncoder().encodeToString(r.file("file")));
                if (log.getInt("contentType") == 2) { // the picture shows where the phone fetches it
                    log.put("html", "<img src=\"" + FILE_PATH + "log" + log.getInt("id") + "/" + r.fileName("file") + "\" />");
                }
            }
            s.state().getJSONArray("workPlanLogs").put(log);
            touch(p, uid);
            return ok().put("newLogId", log.getInt("id"));
        });

        // setTopParam: the time of the tap (milliseconds), which pins an entry that is not pinned and unpins one that is
        s.on("server_set_work_plan_log_top_handler", r -> {
            JSONObject l = s.find("workPlanLogs", "id", r.intParam("logid", 0));
            if (l == null) {
                return fail("日志不存在");
            }
            l.put("topTime", l.optLong("topTime") > 0 ? 0 : Long.parseLong(r.param("setTopParam").trim()));
            return ok();
        });

        s.on("server_complete_work_plan_handler", r -> {
            JSONObject p = s.find("workPlans", "id", r.intParam("pid", 0));
            if (p == null || p.getInt("startUserId") != r.intParam("uid", 0)) {
                return fail("只有发起人可以完成工作计划");
            }
            p.put("completed", 1);
            touch(p, r.intParam("uid", 0));
            return ok();
        });

        s.on("server_update_work_plan_read_state_handler", r -> {
            JSONObject p = s.find("workPlans", "id", r.intParam("pid", 0));
            if (p == null) {
                return fail("工作计划不存在");
            }
            if (!read(p, r.intParam("uid", 0))) {
                p.getJSONArray("readBy").put(r.intParam("uid", 0));
            }
            return ok();
        });

        // downWorkPlanAttachParam: {searchCondition}; the newest first, pages of 15
        s.on("server_down_work_plan_attach_handler", r -> {
            String words = new JSONObject(r.param("downWorkPlanAttachParam")).optString("searchCondition");
            JSONObject plan = s.find("workPlans", "id", r.intParam("pid", 0));
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray all = s.state().getJSONArray("workPlanAttaches");
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (a.getInt("planId") == r.intParam("pid", 0) && a.getString("fileName").contains(words)) {
                    found.add(0, a);
                }
            }
            JSONArray out = new JSONArray();
            int page = r.intParam("pgi", 1);
            for (int i = (page - 1) * 15; i < Math.min(found.size(), page * 15); i++) {
                JSONObject a = found.get(i);
                String name = a.getString("fileName");
                out.put(new JSONObject().put("id", a.getInt("id")).put("userId", String.valueOf(a.getInt("userId")))
                        .put("userName", name(s, a.getInt("userId"))).put("fileName", name)
                        .put("fileUrl", FILE_PATH + "att" + a.getInt("id") + "/" + name)
                        .put("fileSize", Base64.getDecoder().decode(a.getString("data")).length)
                        .put("fileType", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "").put("addTime", a.getString("time")));
            }
            return ok().put("totalCount", found.size()).put("canPass", plan != null && member(plan, r.intParam("uid", 0)) && plan.getInt("completed") == 0).put("MyWorkPlanAttach", out.toString());
        });

        // f: "att<id>/name" or "log<id>/name"
        s.on("server_work_plan_file_handler", r -> {
            String f = r.param("f");
            int id = Integer.parseInt(f.substring(3, f.indexOf('/')));
            JSONObject o = s.find(f.startsWith("att") ? "workPlanAttaches" : "workPlanLogs", "id", id);
            return Base64.getDecoder().decode(o.getString("data"));
        });
    }

    private static Object save(OaServer s, Request r) throws Exception {
        int uid = r.intParam("uid", 0);
        JSONObject c = new JSONObject(r.param("addWorkPlanParam"));
        int pid = c.optInt("EditPlanId");
        JSONObject p = pid == 0 ? null : s.find("workPlans", "id", pid);
        if (pid != 0 && (p == null || !member(p, uid))) {
            return fail("工作计划不存在");
        }
        if (!"justUploadFiles".equals(c.optString("WorkStart"))) {
            if (c.optString("WorkName").trim().isEmpty()) {
                return fail("请填写工作名称");
            }
            if (p == null) {
                p = new JSONObject().put("id", s.nextId("workPlans", "id")).put("startUserId", uid).put("createTime", now())
                        .put("completed", 0);
                s.state().getJSONArray("workPlans").put(p);
            } else if (p.getInt("startUserId") != uid) {
                return fail("只有发起人可以修改工作计划");
            }
            p.put("title", c.getString("WorkName")).put("startDate", c.optString("WorkStart")).put("endDate", c.optString("WorkEnd"))
                    .put("workType", c.optInt("WorkType")).put("chk1", c.optInt("Chk1")).put("chk2", c.optInt("Chk2"))
                    .put("chk3", c.optInt("Chk3")).put("chk4", c.optInt("Chk4")).put("content", c.optString("WorkContent"))
                    .put("groupId", c.optInt("GroupId")).put("assistants", c.optString("SendToUserIds").replaceAll(",$", ""));
        }
        for (String field : r.fileFields()) {
            s.state().getJSONArray("workPlanAttaches").put(new JSONObject().put("id", s.nextId("workPlanAttaches", "id"))
                    .put("planId", p.getInt("id")).put("userId", uid).put("fileName", r.fileName(field))
                    .put("data", Base64.getEncoder().encodeToString(r.file(field))).put("time", now()));
        }
        touch(p, uid);
        return ok().put("NewPlanId", p.getInt("id"));
    }

    /** The user's plans shown under the tab's viewType. */
    private static List<JSONObject> plans(OaServer s, int uid, String viewType) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = s.state().optJSONArray("workPlans");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            boolean mine = p.optInt("startUserId") == uid, helping = helpers(p).contains(String.valueOf(uid));
            boolean done = p.optInt("completed") == 1;
            if (("2".equals(viewType) && (mine || helping) && !done) || ("4".equals(viewType) && (mine || helping) && done)
                    || ("8".equals(viewType) && helping && !done) || ("1".equals(viewType) && mine && !done)
                    || ("16".equals(viewType) && (mine || helping))) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<String> helpers(JSONObject p) {
        List<String> ids = new ArrayList<String>(Arrays.asList(p.optString("assistants").split(",")));
        ids.remove("");
        return ids;
    }

    private static boolean member(JSONObject p, int uid) {
        return p.optInt("startUserId") == uid || helpers(p).contains(String.valueOf(uid));
    }

    private static boolean read(JSONObject p, int uid) {
        JSONArray readBy = p.optJSONArray("readBy");
        for (int i = 0; readBy != null && i < readBy.length(); i++) {
            if (readBy.optInt(i) == uid) {
                return true;
            }
        }
        return false;
    }

    /** The user wrote in the plan: it is unread for everyone else. */
    private static void touch(JSONObject p, int uid) throws Exception {
        p.put("lastUserId", uid).put("lastTime", now()).put("readBy", new JSONArray().put(uid));
    }

    private static String name(OaServer s, int uid) throws Exception {
        return s.userById(uid).getString("realName");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("Result", true).put("ErrorMsg", "");
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("Result", false).put("ErrorMsg", msg);
    }
}
