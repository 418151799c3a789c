// The office server stand-in (stubs/oa-server): announcements (通知公告), news and study material
// (文章, type 1 行业新闻 / 2 学习资料) with comments, going-out reports (外出报备) and payslips (工资条) with their items.
// Each announcement and article keeps who read it (READBY) and whose favourite it is (FAVORITES);
// an announcement with recipients (SHAREMAN) is seen by them and its publisher only.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class NewsHandlers {

    static void register(final OaServer s) {
        // kind and AnnounceParam (AnnounceAdd, AnnounceHttpTask, AnnounceDetails); uid is the user id
        s.on("server_download_announce_other_handler", r -> {
            String kind = r.param("kind");
            int uid = r.intParam("uid", 0);
            if ("file".equals(kind)) {
                return attachment(s, "announces", "Id", r.param("id"));
            }
            if ("TypeList".equals(kind)) {
                return result(true).put("AnnounceKindList", s.state().getJSONArray("announceKinds"));
            }
            JSONObject p = r.param("AnnounceParam").startsWith("{") ? new JSONObject(r.param("AnnounceParam")) : new JSONObject();
            if ("AddAnnounce".equals(kind)) {
                if (s.userById(uid) == null || p.optString("Title").isEmpty() || p.optString("Info").isEmpty()) {
                    return result(false).put("ErrorMsg", "通知公告无效");
                }
                String id = String.valueOf(s.nextId("announces", "ID"));
                s.state().getJSONArray("announces").put(new JSONObject().put("ID", id).put("TITLE", p.getString("Title"))
                        .put("CONTENT", p.getString("Info")).put("TYPE", p.optInt("Type", 1)).put("ADDUSERID", uid)
                        .put("PUBLISHTIME", now()).put("SHAREMAN", p.optString("ShareMan").replaceAll(",$", ""))
                        .put("READBY", new JSONArray()).put("FAVORITES", new JSONArray()).put("ATTACHMENTS", new JSONArray()));
                return result(true).put("AnnounceId", id);
            }
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject a : all(s, "announces")) {
                if (a.getString("SHAREMAN").isEmpty() || a.getInt("ADDUSERID") == uid
                        || Arrays.asList(a.getString("SHAREMAN").split(",")).contains(String.valueOf(uid))) {
                    mine.add(a);
                }
            }
            if ("MyFavoritesList".equals(kind)) { // Ty: 0 all, 1 unread, 2 my favourites
                int ty = r.intParam("Ty", 0);
                JSONArray list = new JSONArray();
                for (int i = mine.size() - 1; i >= 0; i--) {
                    JSONObject a = mine.get(i);
                    boolean read = has(a, "READBY", uid), fav = has(a, "FAVORITES", uid);
                    if (ty == 0 || (ty == 1 && !read) || (ty == 2 && fav)) {
                        list.put(new JSONObject().put("ID", a.getString("ID")).put("Title", a.getString("TITLE"))
                                .put("StartUser", s.userById(a.getInt("ADDUSERID")).getString("realName"))
                                .put("StartTime", a.getString("PUBLISHTIME")).put("CatName", kindName(s, a.getInt("TYPE")))
                                .put("Color", read ? "BLACK" : "RED").put("IsAdd2Favorites", fav));
                    }
                }
                return result(true).put("AnnounceList", list.toString());
            }
            if ("AllReadState".equals(kind)) {
                for (JSONObject a : mine) {
                    mark(a, "READBY", uid, true);
                }
                return result(true);
            }
            JSONObject a = null;
            for (JSONObject m : mine) {
                a = m.getString("ID").equals(p.optString("AnnounceID")) ? m : a;
            }
            if (a == null) {
                return result(false).put("ErrorMsg", "通知公告不存在");
            }
            if ("Add2MyFavorite".equals(kind) || "DeleteFromMyFavorite".equals(kind)) {
                mark(a, "FAVORITES", uid, kind.startsWith("Add"));
                return result(true);
            }
            if ("AnnounceDetail".equals(kind)) {
                if (Boolean.parseBoolean(r.param("NeedUpdateRead"))) {
                    mark(a, "READBY", uid, true);
                }
                return result(true).put("Announce", new JSONObject().put("ID", a.getString("ID")).put("int_DicID", a.getInt("TYPE"))
                        .put("Title", a.getString("TITLE")).put("ArticleContent", a.getString("CONTENT"))
                        .put("AddUserName", s.userById(a.getInt("ADDUSERID")).getString("realName"))
                        .put("PublishTime", a.getString("PUBLISHTIME")).put("IsAdd2Favorites", has(a, "FAVORITES", uid)))
                        .put("AttachList", a.getJSONArray("ATTACHMENTS"));
            }
            return result(false).put("ErrorMsg", "未知操作");
        });

        // kind and ArticleParam (ArticleDownTask)
        s.on("server_article_handler", r -> {
            String kind = r.param("kind");
            int uid = r.intParam("uid", 0);
            if ("file".equals(kind)) {
                return attachment(s, "articles", "ID", r.param("id"));
            }
            JSONObject p = new JSONObject(r.param("ArticleParam"));
            if ("list".equals(kind) || "MyFavoritesList".equals(kind) || "AllReadState".equals(kind)) {
                JSONArray list = new JSONArray();
                int unread = 0;
                List<JSONObject> articles = all(s, "articles");
                Collections.reverse(articles); // newest first
                for (JSONObject a : articles) {
                    if (a.getInt("TYPE") != p.optInt("type", 1) || (kind.equals("MyFavoritesList") && !has(a, "FAVORITES", uid))) {
                        continue;
                    }
                    if (kind.equals("AllReadState")) {
                        mark(a, "READBY", uid, true);
                    }
                    unread += has(a, "READBY", uid) ? 0 : 1;
                    list.put(new JSONObject().put("ID", a.getString("ID")).put("Title", a.getString("TITLE"))
                            .put("ClassName", a.getInt("TYPE") == 1 ? "行业新闻" : "学习资料")
                            .put("UpdateTime", a.getString("UPDATETIME")).put("AddUserName", name(s, a.getInt("ADDUSERID")))
                            .put("ReadStatus", has(a, "READBY", uid) ? 1 : 0).put("IsAdd2Favorites", has(a, "FAVORITES", uid))
                            .put("ImgUrl", a.optString("IMGURL", "null")));
                }
                return result(true).put("ArticleList", list.toString()).put("UnreadCount", unread).put("AllCount", list.length());
            }
            JSONObject a = s.find("articles", "ID", p.optString("ArticleID"));
            if (a == null) {
                return result(false).put("ErrorMsg", "文章不存在");
            }
            JSONArray comments = a.getJSONArray("COMMENTS");
            switch (kind) {
                case "detail":
                    return result(true).put("ArticleDetail", new JSONObject().put("ID", a.getString("ID"))
                            .put("Title", a.getString("TITLE")).put("Content", a.getString("CONTENT"))
                            .put("Category_ID", String.valueOf(a.getInt("TYPE"))).put("Update_Time", a.getString("UPDATETIME"))
                            .put("Update_UserID", name(s, a.getInt("ADDUSERID"))))
                            .put("IsAddToFavorites", has(a, "FAVORITES", uid)).put("Count", comments.length());
                case "update":
                    mark(a, "READBY", uid, true);
                    return result(true);
                case "attach":
                    return result(true).put("AttachList", a.getJSONArray("ATTACHMENTS"));
                case "Add2MyFavorite":
                case "DeleteFromMyFavorite":
                    mark(a, "FAVORITES", uid, kind.startsWith("Add"));
                    return result(true);
                case "comments": { // newest first, pageIndex from 1
                    int size = p.optInt("pageSize", 10), from = (p.optInt("pageIndex", 1) - 1) * size;
                    JSONArray page = new JSONArray();
                    for (int i = comments.length() - 1 - from; i >= 0 && page.length() < size; i--) {
                        JSONObject c = comments.getJSONObject(i);
                        JSONObject u = s.userById(c.getInt("USERID"));
                        page.put(new JSONObject().put("ID", c.getString("ID")).put("Content", c.getString("CONTENT"))
                                .put("AddTime", c.getString("ADDTIME")).put("UserName", u.getString("realName"))
                                .put("UserDepName", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName")));
                    }
                    return result(true).put("CommentList", page.toString()).put("Count", comments.length());
                }
                case "AddComments":
                    if (s.userById(uid) == null || p.optString("Comment").trim().isEmpty()) {
                        return result(false).put("ErrorMsg", "评论无效");
                    }
                    comments.put(new JSONObject().put("ID", String.valueOf(comments.length() + 1))
                            .put("CONTENT", p.getString("Comment")).put("ADDTIME", now().substring(0, 16)).put("USERID", uid));
                    return result(true);
                case "ConvertToLearningMaterials": // a news item becomes study material once
                    boolean done = a.getInt("TYPE") != 1 || s.find("articles", "SOURCEID", a.getString("ID")) != null;
                    if (!done) {
                        JSONObject copy = new JSONObject(a.toString()).put("ID", String.valueOf(s.nextId("articles", "ID")))
                                .put("TYPE", 2).put("SOURCEID", a.getString("ID")).put("READBY", new JSONArray())
                                .put("FAVORITES", new JSONArray()).put("COMMENTS", new JSONArray());
                        s.state().getJSONArray("articles").put(copy);
                    }
                    return result(true).put("ConvertResult", !done);
                default:
                    return result(false).put("ErrorMsg", "未知操作");
            }
        });

        // typ 1 my reports, 2 reports naming me, 3 a new report; uid is the map user id; RecordParam
        s.on("server_record_handler", r -> {
            String uid = r.param("uid");
            int typ = r.intParam("typ", 0);
            JSONObject p = new JSONObject(r.param("RecordParam"));
            JSONObject me = s.find("users", "mapUserId", uid);
            if (typ == 3) {
                if (me == null || p.optString("Reasons").isEmpty()) {
                    return new JSONObject().put("result", false).put("ErrorMsg", "报备无效");
                }
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm"), out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                s.state().getJSONArray("records").put(new JSONObject().put("ID", String.valueOf(s.nextId("records", "ID")))
                        .put("USERMAPID", uid).put("REPORTSECTION", p.optString("ReportSection"))
                        .put("REASONS", p.getString("Reasons")).put("STARTTIME", out.format(in.parse(p.getString("StartTime"))))
                        .put("ENDTIME", out.format(in.parse(p.getString("EndTime")))).put("AUDITOR", p.optString("Auditor"))
                        .put("REMARK", p.optString("Remark")).put("ADDTIME", out.format(new Date())));
                return new JSONObject().put("result", true);
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject rec : all(s, "records")) {
                boolean mine = typ == 1 ? rec.getString("USERMAPID").equals(uid)
                        : Arrays.asList(rec.getString("AUDITOR").split(",")).contains(uid);
                if (mine && (rec.getString("REASONS") + rec.getString("REMARK")).contains(p.optString("condition"))) {
                    found.add(0, rec);
                }
            }
            int size = p.optInt("paging", 10), from = (p.optInt("page", 1) - 1) * size;
            JSONArray list = new JSONArray(), names = new JSONArray();
            for (JSONObject rec : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
                JSONObject u = s.find("users", "mapUserId", rec.getString("USERMAPID"));
                list.put(new JSONObject().put("ID", rec.getString("ID")).put("UserName", u.getString("realName"))
                        .put("UserDepName", s.find("departments", "groupId", u.getInt("groupID")).getString("groupName"))
                        .put("Reasons", rec.getString("REASONS")).put("StartTime", rec.getString("STARTTIME"))
                        .put("EndTime", rec.getString("ENDTIME")).put("Auditor", rec.getString("AUDITOR"))
                        .put("Remark", rec.getString("REMARK")).put("AddTime", rec.getString("ADDTIME")));
                StringBuilder auditors = new StringBuilder();
                for (String a : rec.getString("AUDITOR").split(",")) {
                    JSONObject au = s.find("users", "mapUserId", a);
                    auditors.append(auditors.length() > 0 && au != null ? "," : "").append(au == null ? "" : au.getString("realName"));
                }
                names.put(auditors.toString());
            }
            JSONObject answer = new JSONObject().put("result", true).put("GoOutRegisterList", list.toString());
            return typ == 1 ? answer.put("NameList", names) : answer;
        });

        // the user's (Uid, map user id) latest payslips, at most num, as "id:month,id:month"
        s.on("server_salary_list_handler", r -> {
            List<String> slips = new ArrayList<String>();
            for (JSONObject slip : all(s, "salaries")) {
                if (slip.getString("UID").equals(r.param("Uid"))) {
                    slips.add(slip.getString("MONTH") + ":" + slip.getString("ID"));
                }
            }
            slips.sort(null);
            StringBuilder out = new StringBuilder();
            for (int i = slips.size() - 1; i >= 0 && i >= slips.size() - r.intParam("num", 12); i--) {
                String[] slip = slips.get(i).split(":");
                out.append(out.length() > 0 ? "," : "").append(slip[1]).append(":").append(slip[0]);
            }
            return out.toString();
        });

        // Key: one payslip's items (NAME, AMOUNT), for the page salaryDetails.html
        s.on("server_salary_details_handler", r -> {
            JSONObject slip = s.find("salaries", "ID", r.param("Key"));
            return slip == null ? result(false).put("ErrorMsg", "无此工资条")
                    : result(true).put("Items", new JSONArray(slip.optString("ITEMS", "[]")));
        });
    }

    private static List<JSONObject> all(OaServer s, String array) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = s.state().getJSONArray(array);
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static boolean has(JSONObject o, String key, int uid) throws Exception {
        JSONArray users = o.getJSONArray(key);
        for (int i = 0; i < users.length(); i++) {
            if (users.getInt(i) == uid) {
                return true;
            }
        }
        return false;
    }

    /** Adds the user to or removes him from the list under key. */
    private static void mark(JSONObject o, String key, int uid, boolean on) throws Exception {
        JSONArray users = new JSONArray();
        JSONArray old = o.getJSONArray(key);
        for (int i = 0; i < old.length(); i++) {
            if (old.getInt(i) != uid) {
                users.put(old.getInt(i));
            }
        }
        o.put(key, on ? users.put(uid) : users);
    }

    /** The text of the attachment with this id, as the file's bytes. */
    private static byte[] attachment(OaServer s, String array, String idKey, String id) throws Exception {
        for (JSONObject o : all(s, array)) {
            JSONArray files = o.getJSONArray("ATTACHMENTS");
            for (int i = 0; i < files.length(); i++) {
                if (files.getJSONObject(i).getString(idKey).equals(id)) {
                    return files.getJSONObject(i).getString("TEXT").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return new byte[0];
    }

    private static String kindName(OaServer s, int code) throws Exception {
        JSONObject k = s.find("announceKinds", "V_Code", code);
        return k == null ? "" : k.getString("V_Text");
    }

    private static String name(OaServer s, int userId) throws Exception {
        return s.userById(userId).getString("realName");
    }

    private static JSONObject result(boolean ok) throws Exception {
        return new JSONObject().put("Result", ok).put("ErrorMsg", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
