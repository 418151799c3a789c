// The office server stand-in (stubs/oa-server): the login the missing web login page calls
// (/MobileClientAjaxServices/LoginHandler.ashx, loginName and password); its User carries the
// CurrentUser setter names without "set".
package oaserver;

import org.json.JSONObject;

import java.util.Iterator;

class LoginHandler {

    static void register(final OaServer s) {
        s.on("server_login_handler", r -> {
            JSONObject u = s.user(r.param("loginName"));
            if (u == null || !u.getString("password").equals(r.param("password"))) {
                return new JSONObject().put("Result", false).put("ErrorMsg", "用户名或密码错误");
            }
            JSONObject dep = s.find("departments", "groupId", u.getInt("groupID"));
            JSONObject user = new JSONObject()
                    .put("UserId", String.valueOf(u.getInt("userId")))
                    .put("UserName", u.getString("userLoginName"))
                    .put("UserPassword", u.getString("password"))
                    .put("UserRealName", u.getString("realName"))
                    .put("UserDepId", u.getInt("groupID"))
                    .put("UserDepName", dep.getString("groupName"))
                    .put("UserDepFullName", dep.getString("groupFullName"))
                    .put("UserPost", u.getString("post"))
                    .put("UserNum", u.getString("userNum"))
                    .put("UserJoinWorkDate", u.getString("joinWorkData"))
                    .put("UserVocation", String.valueOf(u.getInt("vocation")))
                    .put("UserCellPhone", u.getString("cellPhone"))
                    .put("UserEmail", u.getString("email"))
                    .put("UserDeviceId", u.getString("deviceId"))
                    .put("UserHeadPicUrl", u.getString("headPicUrl"))
                    .put("UserSignInRadius", u.getInt("signInRadius"))
                    .put("MapUserId", u.getString("mapUserId"))
                    .put("MapDepId", dep.getString("mapDepId"))
                    .put("MapOrgId", u.getString("mapOrgId"))
                    .put("IsSpecial", u.getInt("isSpecial"))
                    .put("NotifyId", u.getInt("notifyId"))
                    .put("GroupNotifyId", u.getInt("groupNotifyId"))
                    .put("UserLogined", true);
            // the settings every user gets (attendance rules, banner, doc flows), a user's own value first
            JSONObject settings = s.state().getJSONObject("settings");
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, u.has(key) ? u.get(key) : settings.get(key));
            }
            return new JSONObject().put("Result", true).put("ErrorMsg", "").put("User", user);
        });
    }
}
