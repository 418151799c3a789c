// The office server stand-in (stubs/oa-server): workflow categories with the counts of their items,
// the items of a category's tab page by page, and sending an item on to a step, as a copy, or to its end;
// for the pages, one item with its form fields, the flows a user may start, and starting an item.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class WorkFlowHandlers {

    static final int PAGE_SIZE = 15;

    static void register(final OaServer s) {
        // uid = map user id, qt = send / receive / attendance / anything else: the flows of that kind and
        // how many items wait for the user in each
        s.on("server_download_workflow_data_handler", r -> {
            String qt = r.param("qt");
            JSONArray flows = s.state().getJSONArray("workflows");
            JSONArray out = new JSONArray();
            for (int i = 0; i < flows.length(); i++) {
                JSONObject f = flows.getJSONObject(i);
                String type = f.getString("type");
                boolean known = type.equals("send") || type.equals("receive") || type.equals("attendance");
                if (type.equals(qt) || (!known && !"send".equals(qt) && !"receive".equals(qt) && !"attendance".equals(qt))) {
                    out.put(new JSONObject().put("ID", f.getString("id")).put("NAME", f.getString("name"))
                            .put("MSGNUM", items(s, r.param("uid"), "0", f.getString("id"), null).size())
                            .put("PICLINK", "").put("NOTIFYID", f.getInt("notifyId")));
                }
            }
            return "true#" + out;
        });

        // workType = tab#flowId#page, searchKey optional: one page of the tab's items, latest first
        s.on("server_download_work_data_handler", r -> {
            String[] p = r.param("workType").split("#");
            String uid = r.param("uid");
            List<JSONObject> all = items(s, uid, p[0], p[1], r.param("searchKey"));
            int page = Integer.parseInt(p[2]);
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
                out.put(row(s, all.get(i), uid));
            }
            return "true#" + out;
        });

        // sendWorkParam (JSON): the item goes to selectedStep with choosedPerson (map user ids) as its
        // handlers, or ends when that step is a finishing one; selectedCopyStepsPerson (tag#mapUserId#userId)
        // get it to read. Answers true#workId#nodeName#the starter's user id
        s.on("server_oa_send_work_handler", r -> {
            JSONObject p = new JSONObject(r.param("sendWorkParam"));
            String uid = r.param("uid");
            JSONObject w = s.find("works", "workId", p.getString("workId"));
            if (w == null || !w.getString("state").equals("running")
                    || !(has(w, "handlers", uid) || has(w, "readers", uid))) {
                return "false#该工作已不在您的待办中";
            }
            JSONObject flow = s.find("workflows", "id", w.getString("flowId"));
            String step = p.getString("selectedStep");
            if (!step.equals("none")) {
                JSONObject node = node(flow, step);
                if (node == null || !list(node(flow, w.getString("node")), "next").contains(step)) {
                    return "false#所选步骤无效";
                }
                boolean finish = node.optBoolean("finish");
                if (!finish && p.getString("choosedPerson").equals("none")) {
                    return "false#请选择处理人员";
                }
                for (String other : list(w, "handlers")) {
                    if (!other.equals(uid)) {
                        w.getJSONArray("doneByOthers").put(other);
                    }
                }
                w.put("handlers", finish ? new JSONArray() : new JSONArray(p.getString("choosedPerson").split(",")));
                w.put("node", step).put("signId", "S" + System.nanoTime());
                if (finish) {
                    w.put("state", "finished");
                }
            } else {
                remove(w, "handlers", uid);
            }
            remove(w, "readers", uid);
            if (!has(w, "done", uid)) {
                w.getJSONArray("done").put(uid);
            }
            if (!p.getString("selectedCopyStepsPerson").equals("none")) {
                for (String copy : p.getString("selectedCopyStepsPerson").split(",")) {
                    String reader = copy.split("#")[1];
                    if (!has(w, "readers", reader)) {
                        w.getJSONArray("readers").put(reader);
                    }
                }
            }
            w.put("processDate", now());
            JSONObject starter = s.find("users", "mapUserId", w.getString("startUser"));
            return "true#" + w.getString("workId") + "#" + node(flow, w.getString("node")).getString("name")
                    + "#" + (starter == null ? "" : starter.getInt("userId"));
        });

        // The pages' handlers (JSON with Result and ErrorMsg). workId, uid: the item as the user sees it, with its
        // flow's name and its form fields (workAuditDetails.html)
        s.on("server_work_details_handler", r -> {
            JSONObject w = s.find("works", "workId", r.param("workId"));
            if (w == null) {
                return answer(false, "该工作不存在");
            }
            JSONObject form = w.optJSONObject("form");
            return answer(true, "").put("Work", row(s, w, r.param("uid"))
                    .put("FLOWNAME", s.find("workflows", "id", w.getString("flowId")).getString("name"))
                    .put("FORM", form == null ? new JSONObject() : form));
        });

        // uid: the flows the user may start (workAuditNew.html)
        s.on("server_start_flow_list_handler", r -> {
            JSONArray flows = s.state().getJSONArray("workflows");
            JSONArray out = new JSONArray();
            for (int i = 0; i < flows.length(); i++) {
                JSONObject f = flows.getJSONObject(i);
                if (has(f, "starters", r.param("uid"))) {
                    out.put(new JSONObject().put("ID", f.getString("id")).put("NAME", f.getString("name")));
                }
            }
            return answer(true, "").put("Flows", out);
        });

        // uid, flowId, title: a new item of the flow at its first step, with its starter as its handler
        s.on("server_start_work_handler", r -> {
            String uid = r.param("uid"), title = r.param("title");
            JSONObject flow = s.find("workflows", "id", r.param("flowId"));
            if (flow == null || !has(flow, "starters", uid)) {
                return answer(false, "您不能发起该流程");
            }
            if (title == null || title.trim().isEmpty()) {
                return answer(false, "请输入标题");
            }
            JSONArray works = s.state().getJSONArray("works");
            int n = works.length() + 1;
            while (s.find("works", "workId", "W" + n) != null) {
                n++;
            }
            works.put(new JSONObject().put("workId", "W" + n).put("flowId", flow.getString("id")).put("name", title.trim())
                    .put("cdate", now()).put("processDate", now()).put("startUser", uid)
                    .put("node", flow.getJSONArray("nodes").getJSONObject(0).getString("id")).put("signId", "S" + System.nanoTime())
                    .put("state", "running").put("handlers", new JSONArray().put(uid)).put("readers", new JSONArray())
                    .put("done", new JSONArray()).put("doneByOthers", new JSONArray()));
            return answer(true, "").put("WorkId", "W" + n);
        });
    }

    private static JSONObject answer(boolean ok, String error) throws Exception {
        return new JSONObject().put("Result", ok).put("ErrorMsg", error);
    }

    /** The items of one tab (0 to do, 4 urgent, 5 to read, 7 reminded, 8 overdue, 1 done, 3 mine,
     *  6 suspended, 2 done by others) of a flow for the user, latest first. */
    static List<JSONObject> items(OaServer s, String uid, String tab, String flowId, String searchKey) throws Exception {
        JSONArray works = s.state().getJSONArray("works");
        List<JSONObject> out = new ArrayList<JSONObject>();
        String now = now();
        for (int i = 0; i < works.length(); i++) {
            JSONObject w = works.getJSONObject(i);
            boolean running = w.getString("state").equals("running");
            boolean todo = running && has(w, "handlers", uid) && !w.optBoolean("suspended");
            boolean in;
            switch (tab) {
                case "0": in = todo; break;
                case "4": in = todo && w.optBoolean("urgent"); break;
                case "5": in = running && has(w, "readers", uid); break;
                case "7": in = todo && w.optBoolean("reminded"); break;
                case "8": in = todo && w.optString("deadline", "9999").compareTo(now) < 0; break;
                case "1": in = has(w, "done", uid); break;
                case "3": in = w.getString("startUser").equals(uid); break;
                case "6": in = running && w.optBoolean("suspended") && has(w, "handlers", uid); break;
                case "2": in = has(w, "doneByOthers", uid); break;
                default: in = false;
            }
            if (in && w.getString("flowId").equals(flowId)
                    && (searchKey == null || w.getString("name").contains(searchKey))) {
                out.add(w);
            }
        }
        out.sort((a, b) -> b.optString("processDate").compareTo(a.optString("processDate")));
        return out;
    }

    /** One item as WorkFlowFragment reads it; the next steps as nodeId&name&finish, the choices as nodeId&value. */
    private static JSONObject row(OaServer s, JSONObject w, String uid) throws Exception {
        JSONObject flow = s.find("workflows", "id", w.getString("flowId"));
        JSONObject node = node(flow, w.getString("node"));
        List<String> steps = new ArrayList<String>(), pass = new ArrayList<String>(), state = new ArrayList<String>(),
                data = new ArrayList<String>(), dep = new ArrayList<String>();
        for (String id : list(node, "next")) {
            JSONObject n = node(flow, id);
            steps.add(id + "&" + n.getString("name") + "&" + (n.optBoolean("finish") ? "1" : "0"));
            pass.add(id + "&" + n.optBoolean("pass"));
            state.add(id + "&" + n.optString("choose", "all"));
            data.add(id + "&" + n.optString("data", "all"));
            dep.add(id + "&" + n.optString("dep", "all"));
        }
        boolean running = w.getString("state").equals("running");
        boolean mine = running && has(w, "handlers", uid);
        return new JSONObject().put("WORKID", w.getString("workId")).put("WORKNAME", w.getString("name"))
                .put("CDATE", w.getString("cdate")).put("PROCESSDATE", w.getString("processDate"))
                .put("CURRENTNODENAME", node.getString("name")).put("CURRENTSIGNID", w.getString("signId"))
                .put("CURRENTNODEID", node.getString("id")).put("WORKSTATE", running ? "办理中" : "已办结")
                .put("CURRENTOPSTATE", mine ? "办理" : has(w, "readers", uid) ? "阅办" : "查看")
                .put("CHOOSESTATE", String.join(",", state)).put("CHOOSEDATA", String.join(",", data))
                .put("CANBACK", "false").put("CANPASS", String.join(",", pass)).put("STEPS", String.join(",", steps))
                .put("ISWAITFORME", String.valueOf(mine)).put("CANOP", String.valueOf(mine || has(w, "readers", uid)))
                .put("CHOOSEDEP", String.join(",", dep));
    }

    private static JSONObject node(JSONObject flow, String id) throws Exception {
        JSONArray nodes = flow.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getString("id").equals(id)) {
                return nodes.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<String> list(JSONObject o, String key) throws Exception {
        List<String> out = new ArrayList<String>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private static boolean has(JSONObject w, String key, String uid) throws Exception {
        return list(w, key).contains(uid);
    }

    private static void remove(JSONObject w, String key, String uid) throws Exception {
        JSONArray a = w.getJSONArray(key);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.getString(i).equals(uid)) {
                a.remove(i);
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
