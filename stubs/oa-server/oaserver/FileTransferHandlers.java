// The office server stand-in (stubs/oa-server): file transfer (文件交换). One handler, the kind in "typ":
// 1 my sent list, 2 my received list, 3 save a draft, 4 send, 5 send an existing one again (edited),
// 6 its files, 7 read by me, 8 the counts; the files are served by FileTransferFile.ashx.
// Records under "fileTransfers" keep the keys the app's parsers read; file contents are base64.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

class FileTransferHandlers {

    static void register(final OaServer s) {
        s.on("server_file_transfer_handler", r -> {
            JSONObject me = s.find("users", "mapUserId", r.param("uid"));
            String raw = r.param("FileTransferParam");
            JSONObject p = raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (me == null) {
                return result(false).put("ErrorMsg", "用户无效");
            }
            int uid = me.getInt("userId");
            String typ = String.valueOf(r.param("typ"));
            if (typ.equals("1") || typ.equals("2")) {
                return list(s, uid, typ.equals("1"), p, r.intParam("page", 1), r.intParam("paging", 15));
            }
            if (typ.equals("3") || typ.equals("4")) {
                JSONArray to = new JSONArray();
                for (String id : p.optString("SendToUserIds").split(",")) {
                    JSONObject u = s.find("users", "mapUserId", id.trim());
                    if (u != null) {
                        to.put(u.getInt("userId"));
                    }
                }
                if (p.optString("Title").isEmpty() || to.length() == 0) {
                    return result(false).put("ErrorMsg", "标题或接收人为空");
                }
                JSONArray files = new JSONArray();
                for (String field : r.fileFields()) {
                    files.put(new JSONObject().put("name", r.fileName(field))
                            .put("data", Base64.getEncoder().encodeToString(r.file(field))));
                }
                boolean send = typ.equals("4");
                all(s).put(new JSONObject().put("ID", String.valueOf(s.nextId("fileTransfers", "ID")))
                        .put("fromUserId", uid).put("Title", p.getString("Title")).put("DocumentContent", p.optString("Content"))
                        .put("AddTime", now()).put("SendTime", send ? now() : "").put("sent", send)
                        .put("toUserIds", to).put("readBy", new JSONArray()).put("files", files));
                return result(true);
            }
            JSONObject t = s.find("fileTransfers", "ID", p.optString("FileTransferId"));
            boolean mine = t != null && t.getInt("fromUserId") == uid;
            boolean toMe = t != null && t.getBoolean("sent") && contains(t.getJSONArray("toUserIds"), uid);
            if (typ.equals("5") && mine && !p.optString("Title").isEmpty()) {
                t.put("Title", p.getString("Title")).put("DocumentContent", p.optString("Content"))
                        .put("sent", true).put("SendTime", now()).put("readBy", new JSONArray());
                return result(true);
            }
            if (typ.equals("6") && (mine || toMe)) {
                JSONArray list = new JSONArray();
                JSONArray files = t.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    list.put(f.getString("name") + "|" + Base64.getDecoder().decode(f.getString("data")).length + "|"
                            + "http://127.0.0.1:" + System.getProperty("oa.server.port", "18080")
                            + OaServer.path("server_file_transfer_file") + "?id=" + t.getString("ID") + "&index=" + i + "|" + i);
                }
                return result(true).put("FileList", list);
            }
            if (typ.equals("7") && toMe) {
                if (!contains(t.getJSONArray("readBy"), uid)) {
                    t.getJSONArray("readBy").put(uid);
                }
                return result(true);
            }
            if (typ.equals("8")) {
                int sent = 0, unsent = 0, received = 0, unread = 0;
                JSONArray a = all(s);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    if (o.getInt("fromUserId") == uid) {
                        sent++;
                        unsent += o.getBoolean("sent") ? 0 : 1;
                    }
                    if (o.getBoolean("sent") && contains(o.getJSONArray("toUserIds"), uid)) {
                        received++;
                        unread += contains(o.getJSONArray("readBy"), uid) ? 0 : 1;
                    }
                }
                return result(true).put("FileTransferNum", sent + "#" + unsent + "#" + received + "#" + unread);
            }
            return result(false).put("ErrorMsg", "无此文件交换");
        });

        s.on("server_file_transfer_file", r -> {
            JSONObject t = s.find("fileTransfers", "ID", r.param("id"));
            JSONArray files = t == null ? new JSONArray() : t.getJSONArray("files");
            int i = r.intParam("index", -1);
            return i >= 0 && i < files.length() ? Base64.getDecoder().decode(files.getJSONObject(i).getString("data")) : null;
        });
    }

    /** Sent (by me) or received (sent to me) records, newest first, filtered and paged as asked. */
    private static JSONObject list(OaServer s, int uid, boolean sentList, JSONObject p, int page, int paging) throws Exception {
        List<JSONObject> hits = new ArrayList<JSONObject>();
        JSONArray a = all(s);
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.getJSONObject(i);
            boolean read = contains(o.getJSONArray("readBy"), uid);
            boolean in = sentList ? o.getInt("fromUserId") == uid
                    : o.getBoolean("sent") && contains(o.getJSONArray("toUserIds"), uid);
            boolean onlyUn = p.optBoolean("onlyShowUn****");
            if (in && o.getString("Title").contains(p.optString("condition"))
                    && !(onlyUn && (sentList ? o.getBoolean("sent") : read))) {
                hits.add(o);
            }
        }
        JSONArray out = new JSONArray();
        JSONArray names = new JSONArray();
        for (int i = (page - 1) * paging; i < Math.min(hits.size(), page * paging); i++) {
            JSONObject o = hits.get(i);
            JSONObject item = new JSONObject().put("ID", o.getString("ID")).put("Title", o.getString("Title"))
                    .put("DocumentContent", o.getString("DocumentContent"));
            if (sentList) {
                StringBuilder n = new StringBuilder();
                StringBuilder ids = new StringBuilder();
                JSONArray to = o.getJSONArray("toUserIds");
                for (int j = 0; j < to.length(); j++) {
                    n.append(j > 0 ? "、" : "").append(s.userById(to.getInt(j)).getString("realName"));
                    ids.append(j > 0 ? "," : "").append(to.getInt(j));
                }
                item.put("RealName", n.toString()).put("AddTime", o.getString("AddTime")).put("SendTime", o.getString("SendTime"))
                        .put("TransferStateCN", o.getBoolean("sent") ? "已发送" : "未发送").put("UserIds", ids.toString());
                names.put(n.toString());
            } else {
                item.put("RealName", s.userById(o.getInt("fromUserId")).getString("realName"))
                        .put("ReceiveTime", o.getString("SendTime"))
                        .put("MeReadStateCN", contains(o.getJSONArray("readBy"), uid) ? "已读" : "未读");
            }
            out.put(item);
        }
        // the list parser reads "result" and the two arrays as strings
        return new JSONObject().put("result", true).put("FileTransferList", out.toString()).put("NameList", names.toString());
    }

    private static JSONArray all(OaServer s) throws Exception {
        if (!s.state().has("fileTransfers")) {
            s.state().put("fileTransfers", new JSONArray());
        }
        return s.state().getJSONArray("fileTransfers");
    }

    private static boolean contains(JSONArray a, int v) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optInt(i) == v) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject result(boolean ok) throws Exception {
        return new JSONObject().put("Result", ok).put("ErrorMsg", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }
}
