/*
 * Builds an attachment entry from a JSON object: ID, file name and server path are read as given,
 * the byte size becomes a short K/M/G string, and the type is the name's extension. downloadState
 * and localFileUrl are left for other code to fill.
 */
package net.pelvonia.android.work.article;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAttachItem {
	public String ID;           //文件ID
	public String vc_FileName;  //文件名
	public String vc_FileUrl;    //服务器上的文件路径

	public String fileSize;     //文件大小
	public String fileType;     //文件类型

	//定义的额外属性
	public String downloadState; //文件下载状态(已下载/未下载)
	public String localFileUrl;  //本地文件路径
	
	public ArticleAttachItem(JSONObject jObj){
		try {
			this.ID = jObj.getString("ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.vc_FileName = jObj.getString("File_Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.vc_FileUrl = jObj.getString("File_Path");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {//附件大小类型
			this.fileSize = "0K";
			double size = 0.0d;
			try {
				// Divides bytes by 1024.0 to get kilobytes. For example, 1572864 bytes gives
				// 1536.0, which the next branch divides again to "1.5M"; a missing or non-integer
				// size stays 0 and shows "0K".
				size = jObj.getInt("File_Size") / 1024.0d;
			} catch (Exception e) {
				// 没有大小信息时按0处理
			}
			// Uses the default locale, so output has at most two decimals and may have grouping
			// separators; in a US locale, 1023.5 gives "1,023.5K".
			NumberFormat numberFormatter = NumberFormat.getNumberInstance();
			numberFormatter.setMaximumFractionDigits(2);
			if (size < 1024){
				this.fileSize = numberFormatter.format(size) + "K";
			} else if ((size /= 1024) < 1024){
				this.fileSize = numberFormatter.format(size) + "M";
			} else {
				size /= 1024;
				this.fileSize = numberFormatter.format(size) + "G";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With no dot, lastIndexOf gives -1 and the whole name becomes the type, while "a.tar.gz"
		// gives "gz". If File_Name was missing, vc_FileName is null and this throws
		// NullPointerException out of the constructor.
		int posDot = this.vc_FileName.lastIndexOf('.');  
		this.fileType = this.vc_FileName.substring(posDot + 1, this.vc_FileName.length());
	}
	
}
