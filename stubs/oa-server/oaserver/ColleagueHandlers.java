// The office server stand-in (stubs/oa-server): the address book (departments, colleagues), custom
// groups, friend requests and the account (head picture, password, device binding).
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class ColleagueHandlers {

    static void register(final OaServer s) throws Exception {
        // "true#" + departments as DBManager.addDepartmentFromJsonString reads them
        s.on("server_download_group_info_handler", r -> {
            JSONArray deps = s.state().getJSONArray("departments");
            JSONArray out = new JSONArray();
            for (int i = 0; i < deps.length(); i++) {
                JSONObject d = deps.getJSONObject(i);
                int children = 0;
                for (int j = 0; j < deps.length(); j++) {
                    children += deps.getJSONObject(j).getInt("parentId") == d.getInt("groupId") ? 1 : 0;
                }
                out.put(new JSONObject().put("GROUPID", d.getInt("groupId")).put("G_PARENTID", d.getInt("parentId"))
                        .put("G_CNAME", d.getString("groupName")).put("G_CFULLNAME", d.getString("groupFullName"))
                        .put("G_NUMBER", d.getString("groupNum")).put("G_SHOWORDER", d.getInt("showOrder"))
                        .put("G_CHILDCOUNT", children).put("NOTIFYID", d.getInt("notifyId"))
                        .put("MAPDEPID", d.getString("mapDepId")).put("ORGID", d.getString("mapOrgId")));
            }
            return "true#" + out;
        });

        // "true#" + colleagues, with the friendship as seen by the asking user (mapuid)
        s.on("server_download_colleague_info_handler", r -> {
            JSONObject me = s.find("users", "mapUserId", r.param("mapuid"));
            JSONArray users = s.state().getJSONArray("users");
            JSONArray out = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                JSONObject dep = s.find("departments", "groupId", u.getInt("groupID"));
                int state = me == null ? 0 : friendState(s, me.getInt("userId"), u.getInt("userId"));
                boolean friend = state == 3 || (me != null && me.getInt("userId") == u.getInt("userId"));
                out.put(new JSONObject().put("U_LOGINNAME", u.getString("userLoginName")).put("USERID", u.getInt("userId"))
                        .put("U_GROUPID", u.getInt("groupID")).put("U_CNAME", u.getString("realName"))
                        .put("G_CNAME", dep.getString("groupName")).put("G_CFULLNAME", dep.getString("groupFullName"))
                        .put("U_TITLE", u.getString("post")).put("U_USERNO", u.getString("userNum"))
                        .put("U_WORKSTARTDATE", u.getString("joinWorkData") + " 00:00:00")
                        .put("U_ANNUALLEAVE", u.getInt("vocation")).put("U_MOBILENO", u.getString("cellPhone"))
                        .put("U_EMAIL", u.getString("email")).put("U_ORDER", u.getInt("showOrder"))
                        .put("MAPUSERID", u.getString("mapUserId")).put("MAPORGID", u.getString("mapOrgId"))
                        .put("ISMYFRIEND", friend ? 1 : 0).put("FRIENDREQUESTSTATE", state));
            }
            return "true#" + out;
        });

        // newCustomGroupParam = name#creatorName#userIds; answers true#groupId#createTime#notifyId
        s.on("server_upload_new_custom_group_handler", r -> {
            String[] p = r.param("newCustomGroupParam").split("#");
            JSONObject creator = s.userById(r.intParam("uid", 0));
            if (creator == null) {
                return "false#没有该用户";
            }
            int notifyId = Math.max(100000, s.nextId("customGroups", "notifyId"));
            String groupId = "G" + notifyId;
            String now = now();
            s.state().getJSONArray("customGroups").put(new JSONObject().put("id", groupId).put("groupName", p[0])
                    .put("managerUserId", creator.getInt("userId")).put("managerUserName", creator.getString("realName"))
                    .put("createTime", now).put("notifyId", notifyId));
            for (String id : (p[2] + "," + creator.getInt("userId")).split(",")) {
                addMember(s, groupId, Integer.parseInt(id));
            }
            return "true#" + groupId + "#" + now + "#" + notifyId;
        });

        // updateCustomGroupParam = newName#groupId, by the group's manager only
        s.on("server_update_custom_group_name_handler", r -> {
            String[] p = r.param("updateCustomGroupParam").split("#");
            JSONObject g = s.find("customGroups", "id", p[1]);
            if (g == null || g.getInt("managerUserId") != r.intParam("uid", 0)) {
                return "false#只有群主可以修改群名称";
            }
            g.put("groupName", p[0]);
            return "true#";
        });

        // addCustomGroupPersonParam = groupId#userIds#names, by the group's manager only
        s.on("server_add_custom_group_person_handler", r -> {
            String[] p = r.param("addCustomGroupPersonParam").split("#");
            JSONObject g = s.find("customGroups", "id", p[0]);
            if (g == null || g.getInt("managerUserId") != r.intParam("uid", 0)) {
                return "false#只有群主可以添加成员";
            }
            for (String id : p[1].split(",")) {
                addMember(s, p[0], Integer.parseInt(id));
            }
            return "true#";
        });

        // removeCustomGroupPersonParam = groupId#userId, by the group's manager only
        s.on("server_remove_custom_group_person_handler", r -> {
            String[] p = r.param("removeCustomGroupPersonParam").split("#");
            JSONObject g = s.find("customGroups", "id", p[0]);
            if (g == null || g.getInt("managerUserId") != r.intParam("uid", 0)) {
                return "false#只有群主可以移除成员";
            }
            removeMembers(s, p[0], Integer.parseInt(p[1]));
            return "true#";
        });

        // delCustomGroupParam = groupId#true (the manager dissolves it) or groupId#false (the user quits it)
        s.on("server_del_custom_group_handler", r -> {
            String[] p = r.param("delCustomGroupParam").split("#");
            int uid = r.intParam("uid", 0);
            JSONObject g = s.find("customGroups", "id", p[0]);
            if (g == null || !isMember(s, p[0], uid)) {
                return "false#没有该群组";
            }
            if (Boolean.parseBoolean(p[1])) {
                if (g.getInt("managerUserId") != uid) {
                    return "false#只有群主可以解散群组";
                }
                removeMembers(s, p[0], -1);
                JSONArray groups = s.state().getJSONArray("customGroups");
                for (int i = groups.length() - 1; i >= 0; i--) {
                    if (groups.getJSONObject(i).getString("id").equals(p[0])) {
                        groups.remove(i);
                    }
                }
            } else {
                removeMembers(s, p[0], uid);
            }
            return "true#";
        });

        // gpntid = the group's notify id: true#[group]#[its members]
        s.on("server_download_customgroup_and_people_info_handler", r -> {
            JSONObject g = s.find("customGroups", "notifyId", r.param("gpntid"));
            if (g == null) {
                return "false#没有该群组";
            }
            JSONArray group = new JSONArray().put(new JSONObject().put("ID", g.getString("id"))
                    .put("GROUPNAME", g.getString("groupName")).put("MANAGERUSERID", g.getInt("managerUserId"))
                    .put("MANAGERUSERNAME", g.getString("managerUserName")).put("CREATETIME", g.getString("createTime"))
                    .put("NOTIFYID", g.getInt("notifyId")));
            JSONArray people = new JSONArray();
            JSONArray all = s.state().getJSONArray("customGroupPeople");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (m.getString("groupId").equals(g.getString("id"))) {
                    people.put(new JSONObject().put("USERID", m.getInt("userId")).put("GROUPID", m.getString("groupId"))
                            .put("JOINTIME", m.getString("joinTime")));
                }
            }
            return "true#" + group + "#" + people;
        });

        // friendRequestParam: requestType 2 asks beOpUserId to be a friend, 3 accepts beOpUserId's request
        s.on("server_friend_request_handler", r -> {
            JSONObject p = new JSONObject(r.param("friendRequestParam"));
            int op = p.getInt("opUserId");
            int other = p.getInt("beOpUserId");
            JSONObject answer = new JSONObject().put("Result", false);
            if (s.userById(other) == null) {
                return answer.put("ErrorMsg", "没有该用户");
            }
            if (friendState(s, op, other) == 3) {
                return answer.put("ErrorMsg", "已经是好友");
            }
            JSONArray requests = s.state().getJSONArray("friendRequests");
            if (p.getInt("requestType") == 3) {
                JSONObject req = request(s, other, op);
                if (req == null) {
                    return answer.put("ErrorMsg", "没有该好友请求");
                }
                req.put("accepted", true);
            } else if (request(s, op, other) == null) {
                requests.put(new JSONObject().put("from", op).put("to", other).put("accepted", false));
            }
            return answer.put("Result", true).put("ErrorMsg", "");
        });

        // uid = the user whose device binding the admin clears
        s.on("server_dis_bind_user_handler", r -> {
            JSONObject u = s.userById(r.intParam("uid", 0));
            if (u == null) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "没有该用户");
            }
            u.put("deviceId", "");
            return new JSONObject().put("Result", true).put("ErrorMsg", "");
        });

        // the picture in the multipart field "file" becomes the user's head
        s.on("server_upload_head_pic_handler", r -> {
            JSONObject u = s.userById(r.intParam("uid", 0));
            byte[] pic = r.file("file");
            if (u == null || pic == null || pic.length == 0) {
                return "false#上传失败";
            }
            u.put("headPic", Base64.getEncoder().encodeToString(pic));
            u.put("headPicUrl", "/UserHeadPic/" + u.getInt("userId") + ".jpg");
            return "true#";
        });

        // the stored head picture at the user's headPicUrl; a user without one: 404
        s.onFolder("/UserHeadPic/", r -> {
            JSONObject u = s.find("users", "headPicUrl", r.path());
            return u == null ? null : Base64.getDecoder().decode(u.getString("headPic"));
        });

        // uid = the user's map id, the new password in the field IWantToChangeMyPassword
        s.on("server_change_password_handler", r -> {
            JSONObject u = s.find("users", "mapUserId", r.param("uid"));
            String pwd = r.param("IWantToChangeMyPassword");
            if (u == null || pwd == null || pwd.isEmpty()) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "修改密码失败");
            }
            u.put("password", pwd);
            return new JSONObject().put("Result", true).put("ErrorMsg", "");
        });
    }

    /** 0 none, 1 me waiting for them, 2 them asking me, 3 friends. */
    public static int friendState(OaServer s, int me, int other) throws Exception {
        JSONObject mine = request(s, me, other);
        JSONObject theirs = request(s, other, me);
        if ((mine != null && mine.getBoolean("accepted")) || (theirs != null && theirs.getBoolean("accepted"))) {
            return 3;
        }
        return mine != null ? 1 : theirs != null ? 2 : 0;
    }

    private static JSONObject request(OaServer s, int from, int to) throws Exception {
        JSONArray a = s.state().getJSONArray("friendRequests");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getInt("from") == from && o.getInt("to") == to) {
                return o;
            }
        }
        return null;
    }

    public static boolean isMember(OaServer s, String groupId, int userId) throws Exception {
        JSONArray a = s.state().getJSONArray("customGroupPeople");
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.getJSONObject(i);
            if (m.getString("groupId").equals(groupId) && m.getInt("userId") == userId) {
                return true;
            }
        }
        return false;
    }

    private static void addMember(OaServer s, String groupId, int userId) throws Exception {
        if (!isMember(s, groupId, userId)) {
            s.state().getJSONArray("customGroupPeople")
                    .put(new JSONObject().put("groupId", groupId).put("userId", userId).put("joinTime", now()));
        }
    }

    /** Removes the user (all members when userId is -1) from the group. */
    private static void removeMembers(OaServer s, String groupId, int userId) throws Exception {
        JSONArray a = s.state().getJSONArray("customGroupPeople");
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject m = a.getJSONObject(i);
            if (m.getString("groupId").equals(groupId) && (userId == -1 || m.getInt("userId") == userId)) {
                a.remove(i);
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
