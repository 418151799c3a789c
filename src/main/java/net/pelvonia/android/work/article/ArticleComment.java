/*
 * Reads one article comment from a JSON object. Each field is read in its own try, so a missing
 * key leaves only that field null while the others are still filled.
 */
package net.pelvonia.android.work.article;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleComment {
	String ID;
	String content;
	String addTime;
	String username;
	String userDepname;

	public ArticleComment(JSONObject jObj){
		try {
			this.ID = jObj.getString("ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.content = jObj.getString("Content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.addTime = jObj.getString("AddTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.username = jObj.getString("UserName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userDepname = jObj.getString("UserDepName");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
}
