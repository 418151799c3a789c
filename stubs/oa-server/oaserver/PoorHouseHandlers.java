// The office server stand-in (stubs/oa-server): the household registry (贫困户). Lists of all households or of
// mine (helped or added by me), paged by "pgi" and searched by "condition"; communities and household
// attributes; saving a new or changed household with its pictures (multipart "file<n>"), served back by
// PoorHouseImage.ashx. Records under "poorHouses" keep the keys the app's parser reads.
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

class PoorHouseHandlers {
    private static final int PAGE_SIZE = 10;

    static void register(final OaServer s) {
        s.on("server_poor_get_all_poor_house_list", r -> list(s, r, false));
        s.on("server_poor_get_poor_house_list", r -> list(s, r, true));
        s.on("server_poor_get_community_list_handler", r -> result(true)
                .put("Community", s.state().getJSONArray("poorCommunities").toString()));
        // the app reads the attributes under "Community" too
        s.on("server_poor_get_hose_attr_list_handler", r -> result(true)
                .put("Community", s.state().getJSONArray("poorHouseAttrs").toString()));

        s.on("server_poor_save_poor_house_handler", r -> {
            JSONObject me = s.find("users", "mapUserId", r.param("uid"));
            JSONObject p = new JSONObject(r.param("AddPoorHouseParam"));
            JSONObject community = s.find("poorCommunities", "ID", p.optString("communityid"));
            JSONObject attr = s.find("poorHouseAttrs", "ID", p.optString("hoseattr"));
            JSONObject h = p.has("ID") ? s.find("poorHouses", "ID", p.getString("ID")) : null;
            StringBuilder names = new StringBuilder();
            for (String id : p.optString("uid").split(",")) {
                JSONObject u = s.find("users", "userId", id.trim());
                names.append(u == null ? "" : (names.length() > 0 ? "、" : "") + u.getString("realName"));
            }
            if (me == null || community == null || attr == null || p.optString("householder").isEmpty()
                    || names.length() == 0 || (p.has("ID") && h == null)) {
                return result(false).put("ErrorMsg", "贫困户信息无效");
            }
            if (h == null) {
                h = new JSONObject().put("ID", String.valueOf(s.nextId("poorHouses", "ID")))
                        .put("AddUserID", String.valueOf(me.getInt("userId"))).put("AddTime", today())
                        .put("FormIds", "") // the forms signed for it: none yet
                        .put("ImgUrls", new JSONArray());
                s.state().getJSONArray("poorHouses").put(h);
            }
            h.put("SerialNum", p.getString("serialnum")).put("HouseHolder", p.getString("householder"))
                    .put("Phone", p.optString("phone")).put("CommunityID", community.getString("ID"))
                    .put("CommunityName", community.getString("CommunityName")).put("HoseAttr", attr.getString("Value"))
                    .put("UID", p.getString("uid")).put("UName", names.toString());
            for (String field : r.fileFields()) {
                JSONArray images = s.state().getJSONArray("poorHouseImages");
                String id = String.valueOf(images.length() + 1);
                images.put(new JSONObject().put("ID", id).put("data", Base64.getEncoder().encodeToString(r.file(field))));
                h.getJSONArray("ImgUrls").put(new JSONObject().put("ID", id)
                        .put("ImgUrl", OaServer.path("server_poor_house_image") + "?id=" + id + "&name=" + r.fileName(field)));
            }
            return result(true);
        });

        s.on("server_poor_house_image", r -> {
            JSONObject img = s.find("poorHouseImages", "ID", r.param("id"));
            return img == null ? null : Base64.getDecoder().decode(img.getString("data"));
        });
    }

    /** Households (all, or those I help or added), searched by householder, serial number or community, newest first. */
    private static JSONObject list(OaServer s, Request r, boolean mine) throws Exception {
        JSONObject me = s.find("users", "mapUserId", r.param("uid"));
        if (me == null) {
            return result(false).put("ErrorMsg", "用户无效");
        }
        String raw = r.param("downPoorHouseList");
        String condition = raw == null || raw.isEmpty() ? "" : new JSONObject(raw).optString("condition");
        String uid = String.valueOf(me.getInt("userId"));
        JSONArray all = s.state().getJSONArray("poorHouses");
        JSONArray hits = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject h = all.getJSONObject(i);
            boolean helper = ("," + h.getString("UID") + ",").contains("," + uid + ",");
            String text = h.getString("HouseHolder") + h.getString("SerialNum") + h.getString("CommunityName");
            if ((!mine || helper || h.getString("AddUserID").equals(uid)) && text.contains(condition)) {
                hits.put(h);
            }
        }
        int page = r.intParam("pgi", 1);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.length(), page * PAGE_SIZE); i++) {
            out.put(hits.get(i));
        }
        return result(true).put("PoorList", out.toString()).put("PageSize", PAGE_SIZE);
    }

    private static JSONObject result(boolean ok) throws Exception {
        return new JSONObject().put("Result", ok).put("ErrorMsg", "");
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
