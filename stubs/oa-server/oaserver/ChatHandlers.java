// The office server stand-in (stubs/oa-server): chat. The instant-messaging hub the page relays to
// (SignalrSendHandler: each message SendSignalRMessage hands the page, queued for every recipient
// until fetched), the chat upload (text, pictures, voice, video), offline messages and commands,
// the main frame's module counts and the newest app version.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

class ChatHandlers {
    // the app's app_public_message_id, app_team_message_start_id and the offset of one's own messages
    static final int PUBLIC_ID = 7000, TEAM_START_ID = 100000, MYSELF_OFFSET = 60141230;

    static void register(final OaServer s) {
        // the page relays what SendSignalRMessage gives it: a chat message (MsgContentType IMCT_*) or
        // a command (4, 5: MsgContent "Command#..." for the users in SendToUserId); 6 to 8 need no answer
        s.on("server_signalr_send_handler", r -> {
            JSONObject m = new JSONObject(r.param("message") != null ? r.param("message")
                    : new String(r.body(), StandardCharsets.UTF_8));
            Object type = m.opt("MsgContentType");
            JSONObject sender = s.userById(m.optInt("UserId"));
            if (sender == null) {
                return "false#没有该用户";
            }
            if (type instanceof String) {
                int to = Integer.parseInt(m.getString("SendToUserId"));
                JSONArray pending = new JSONArray();
                for (int uid : recipients(s, to)) {
                    if (uid != sender.getInt("userId")) {
                        pending.put(uid);
                    }
                }
                s.state().getJSONArray("messages").put(new JSONObject().put("msgId", m.getString("MsgId"))
                        .put("userId", sender.getInt("userId")).put("notifyId", m.optInt("NotifyId"))
                        .put("sendToUserId", to).put("type", type).put("content", m.optString("MsgContent"))
                        .put("resourceUrl", m.optString("ResourceUrl")).put("audioTime", m.optString("AudioTime"))
                        .put("sendDate", now()).put("pending", pending));
            } else if (m.optInt("MsgContentType") == 4 || m.optInt("MsgContentType") == 5) {
                for (String uid : m.getString("SendToUserId").split(",")) {
                    queueCommand(s, Integer.parseInt(uid.trim()), m.getString("MsgContent"));
                }
            }
            return "true#";
        });

        // uid, stuid; chatMessageContent (text) or a file: true#resource url#send date
        s.on("server_upload_file_handler", r -> {
            if (s.userById(r.intParam("uid", 0)) == null) {
                return "false#没有该用户";
            }
            if (r.param("chatMessageContent") != null) {
                return "true##" + now();
            }
            String name = r.fileName("file");
            if (name == null) {
                return "false#没有上传文件";
            }
            s.state().getJSONObject("chatFiles").put(name, Base64.getEncoder().encodeToString(r.file("file")));
            return "true#" + root() + OaServer.path("server_chat_file_handler") + "?name=" + name + "#" + now();
        });

        s.on("server_chat_file_handler", r -> {
            String file = s.state().getJSONObject("chatFiles").optString(r.param("name"), null);
            return file == null ? null : Base64.getDecoder().decode(file);
        });

        // uid: true#[..] or false# for personal, public, department and group messages, newest first (the app notifies the
        // first of each sender), then the commands
        s.on("server_get_offline_message_handler", r -> {
            int uid = r.intParam("uid", 0);
            JSONArray[] parts = {new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray()};
            JSONArray messages = s.state().getJSONArray("messages");
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject m = messages.getJSONObject(i);
                if (!contains(m.getJSONArray("pending"), uid)) {
                    continue;
                }
                int to = m.getInt("sendToUserId");
                JSONObject from = s.userById(m.getInt("userId"));
                parts[part(to)].put(new JSONObject().put("MSGID", m.getString("msgId"))
                        .put("USERID", String.valueOf(m.getInt("userId"))).put("NOTIFYID", m.getInt("notifyId"))
                        .put("SENDTOUSERID", String.valueOf(to)).put("SENDDATE", m.getString("sendDate"))
                        .put("REALNAME", from.getString("realName")).put("HEADURL", from.getString("headPicUrl"))
                        .put("MSGCONTENTTYPE", m.getString("type")).put("MSGCONTENT", m.getString("content"))
                        .put("AUDIOTIME", m.getString("audioTime")).put("RESOURCEURL", m.getString("resourceUrl")));
            }
            JSONArray commands = new JSONArray();
            JSONArray queued = s.state().getJSONArray("offlineCommands");
            for (int i = 0; i < queued.length(); i++) {
                if (queued.getJSONObject(i).getInt("toUserId") == uid) {
                    commands.put(new JSONObject().put("MSGCONTENT", queued.getJSONObject(i).getString("cmd")));
                }
            }
            StringBuilder b = new StringBuilder();
            for (JSONArray part : parts) {
                b.append(part.length() > 0 ? "true#" + part : "false#").append("#20141230#");
            }
            return b.append(commands.length() > 0 ? "true#cmd#" + commands : "false#cmd#").toString();
        });

        // receivedMsgParam = type#msgId,msgId,... : those messages (type 1 to 4) or all commands (5) are delivered
        s.on("server_offline_message_received_handler", r -> {
            int uid = r.intParam("uid", 0);
            String[] p = r.param("receivedMsgParam").split("#", -1);
            if (p[0].equals("5")) {
                JSONArray queued = s.state().getJSONArray("offlineCommands");
                for (int i = queued.length() - 1; i >= 0; i--) {
                    if (queued.getJSONObject(i).getInt("toUserId") == uid) {
                        queued.remove(i);
                    }
                }
                return "true#";
            }
            JSONArray messages = s.state().getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (("," + p[1]).contains("," + m.getString("msgId") + ",") && part(m.getInt("sendToUserId")) + 1 == Integer.parseInt(p[0])) {
                    JSONArray pending = m.getJSONArray("pending");
                    for (int j = pending.length() - 1; j >= 0; j--) {
                        if (pending.getInt(j) == uid) {
                            pending.remove(j);
                        }
                    }
                }
            }
            return "true#";
        });

        // uid: {"Result":true,"Work":{type:count},"Attendance":{type:count}} as the main frame's modules number them
        s.on("server_get_module_num_handler", r -> {
            int uid = r.intParam("uid", 0);
            if (s.userById(uid) == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "没有该用户");
            }
            JSONObject work = new JSONObject();
            JSONArray works = s.state().optJSONArray("works");
            for (int i = 0; works != null && i < works.length(); i++) {
                JSONObject w = works.getJSONObject(i);
                if (w.getString("state").equals("running") && contains(w.getJSONArray("handlers"), String.valueOf(uid))) {
                    String flowType = s.find("workflows", "id", w.getString("flowId")).getString("type");
                    String key = flowType.equals("receive") ? "3" : flowType.equals("send") ? "5" : "6";
                    work.put(key, work.optInt(key) + 1);
                }
            }
            JSONArray requests = s.state().optJSONArray("friendRequests");
            for (int i = 0; requests != null && i < requests.length(); i++) {
                JSONObject f = requests.getJSONObject(i);
                if (f.getInt("to") == uid && !f.getBoolean("accepted")) {
                    work.put("7", work.optInt("7") + 1);
                }
            }
            JSONArray announces = s.state().optJSONArray("announces");
            for (int i = 0; announces != null && i < announces.length(); i++) {
                if (!contains(announces.getJSONObject(i).getJSONArray("READBY"), uid)) {
                    work.put("2", work.optInt("2") + 1);
                }
            }
            // the requests waiting for my decision: overtime 1, leave 3, outings 5, business trips 8
            JSONObject attendance = new JSONObject();
            JSONArray a = s.state().optJSONArray("overWorkApplications");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (o.getInt("sendToUserId") == uid && o.getString("approveState").equals("审批中")) {
                    attendance.put("1", attendance.optInt("1") + 1);
                }
            }
            String[][] flows = {{"leaves", "3"}, {"businessTrips", "8"}};
            for (String[] flow : flows) {
                a = s.state().optJSONArray(flow[0]);
                for (int i = 0; a != null && i < a.length(); i++) {
                    if (LeaveHandlers.noAudit(a.getJSONObject(i)).contains(uid)) {
                        attendance.put(flow[1], attendance.optInt(flow[1]) + 1);
                    }
                }
            }
            a = s.state().optJSONArray("overseas");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (o.getString("APPROVALIDGROUP").contains("|" + uid + "|") && o.getString("OVERSEASSTATE").equals("审批中")) {
                    attendance.put("5", attendance.optInt("5") + 1);
                }
            }
            return new JSONObject().put("Result", true).put("Work", work).put("Attendance", attendance);
        });

        // checkNewVersion = the app's version: true#newest name#what is new#download url
        s.on("server_check_new_version_handler", r -> {
            JSONObject v = s.state().getJSONObject("appVersion");
            return "true#" + v.getString("name") + "#" + v.getString("info") + "#" + v.getString("url");
        });
    }

    /** Queues a command ("Command#args...") for a user until the user's next offline-message fetch. */
    static void queueCommand(OaServer s, int toUserId, String cmd) throws Exception {
        s.state().getJSONArray("offlineCommands").put(new JSONObject().put("toUserId", toUserId).put("cmd", cmd));
    }

    // 0 personal, 1 public, 2 department, 3 custom group
    private static int part(int to) {
        return to < PUBLIC_ID ? 0 : to == PUBLIC_ID ? 1 : to < TEAM_START_ID ? 2 : 3;
    }

    private static int[] recipients(OaServer s, int to) throws Exception {
        JSONArray users = s.state().getJSONArray("users");
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        JSONObject dep = part(to) == 2 ? s.find("departments", "notifyId", to) : null;
        JSONObject group = part(to) == 3 ? s.find("customGroups", "notifyId", to) : null;
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            int uid = u.getInt("userId");
            if ((part(to) == 0 && uid == to) || part(to) == 1
                    || (dep != null && u.getInt("groupID") == dep.getInt("groupId"))
                    || (group != null && ColleagueHandlers.isMember(s, group.getString("id"), uid))) {
                ids.add(uid);
            }
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    private static boolean contains(JSONArray a, Object v) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.get(i)).equals(String.valueOf(v))) {
                return true;
            }
        }
        return false;
    }

    private static String root() {
        return "http://127.0.0.1:" + System.getProperty("oa.server.port", "18080");
    }

    // the chat's send date: date and time two characters apart, as the app cuts it
    private static String now() {
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date());
    }
}
