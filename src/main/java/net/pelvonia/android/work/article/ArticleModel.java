/*
 * Builds an article from a server JSON object, reading list fields when mode is 0 and detail
 * fields under other keys when mode is 1; any other mode leaves every field at its default. Each
 * field is read in its own try, so a missing or mistyped key only logs and leaves that one field
 * unset.
 */
package net.pelvonia.android.work.article;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleModel {
	String ID;
	String title;
	String content;
	String type;
	String updateTime;
	String showTime;
	String addUsername;
	int readState;
	/**
	 * Defaults to false, so a row whose JSON lacks the flag shows no favorite marker.
	 */
	Boolean isAddToFavorites = false;
	/**
	 * 文章顶部图片
	 */
	String imgUrl;
	
	String naviContent;
	String categoryID;
	String linkUrl;
	String seoTitle;
	String seoKeywords;
	String seoDescription;
	
	public ArticleModel(int mode, JSONObject object) {
		if(mode == 0){
			// articleID
			try {
				this.ID = object.getString("ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// title
			try {
				this.title = object.getString("Title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// Type
			try {
				this.type = object.getString("ClassName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// update time
			try {
				this.updateTime = object.getString("UpdateTime");
				// Replacing the T separator leaves a date and a time joined by a space.
				this.updateTime = this.updateTime.replace('T', ' ');
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try{
				// Assigned before parsing, so showTime falls back to the unformatted update time
				// when parsing fails.
				this.showTime=this.updateTime;
				Date date = ToolHelper.dateTimeFormater.get().parse(this.updateTime);
				// The shown form keeps only the month, day, hour and minute.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);
				this.showTime = simpleDateFormat.format(date);
			}catch(Exception e){
				e.printStackTrace();
			}
	
			// 发布人
			try {
				this.addUsername = object.getString("AddUserName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// readState
			try {
				this.readState = object.getInt("ReadStatus");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				this.isAddToFavorites = object.getBoolean("IsAdd2Favorites");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				this.imgUrl = object.getString("ImgUrl");
				// The text "null" and one fixed placeholder image path both count as no image, and
				// the list row then hides its picture.
				if(this.imgUrl==null||this.imgUrl.equals("null")
						||this.imgUrl.contains("img1.cache.netease.com/cnews/css13/img/end_tech.png"))
					this.imgUrl=null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if(mode == 1){
			// articleID
			try {
				this.ID = object.getString("ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// title
			try {
				this.title = object.getString("Title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Content
			try {
				this.content = object.getString("Content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// Type
			try {
				this.type = object.getString("Category_ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			// update time
			try {
				this.updateTime = object.getString("Update_Time");
				this.updateTime = this.updateTime.replace('T', ' ');
				// Keeps the first 19 characters; a shorter value throws, and the broad catch
				// leaves the value with the T already replaced.
				this.updateTime = this.updateTime.substring(0, 19);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			// 发文人
			try {
				this.addUsername = object.getString("Update_UserID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
}
