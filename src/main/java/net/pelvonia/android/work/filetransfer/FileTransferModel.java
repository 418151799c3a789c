/*
 * Holds one file-transfer entry built from a server JSON object whose fields depend on the type: 1
 * for sent items, 2 for received. The JSON constructor reads values through getJsonItem, reformats
 * ISO timestamps for display, and sets sendState or readState from state-label strings. shownTime
 * then picks which time the list shows.
 */
package net.pelvonia.android.work.filetransfer;

import java.io.Serializable;
import java.text.ParseException;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferModel implements Serializable {

	String id;
	// 类型，1：已发 2：收件
	String type;
	//交换标题
	String title;
	//内容
	String content;
	//是否已读
	boolean readState=true;
	//是否已发送
	boolean sendState=true;
	//发送人
	String sendUserRealName;
	//接收人
	String receiveUserRealName;
	//发送时间
	String sendTime;
	//创建时间
	String addTime;
	//接收时间
	String receiveTime;
	//接收人id
	String userIds;
	// 附件下载地址
	String fileUrl;

	// 构造方法
	public FileTransferModel() {

	}

	// 构造方法
	public FileTransferModel(JSONObject jsonObj, String type) {
		// Any type other than 1 or 2 sets only type, leaving the other fields null and both state
		// flags at their default of true.
		this.type = type;
		switch (type) {
		case "1":
			id=(String)getJsonItem(jsonObj, "ID", "");
			title = (String)getJsonItem(jsonObj, "Title", "");			
			receiveUserRealName=(String)getJsonItem(jsonObj, "RealName", "");
			addTime = (String)getJsonItem(jsonObj, "AddTime", "");
			
			try {
				// If parsing fails, addTime keeps the raw server string, so the list still shows
				// something.
				this.addTime = ToolHelper.dateTimeFormater.get().format(ToolHelper.isoDateTimeFormater.get().parse(this.addTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// 是否发送			
			String ss = (String)getJsonItem(jsonObj, "TransferStateCN","");
			
			// sendState is true only for the exact sent label; a missing key falls back to the
			// empty default and so gives false.
			if(ss == null || !ss.equals("已发送"))
				this.sendState = false;
			else this.sendState = true;
			
			if(this.sendState){
				// sendTime is read only for sent items; otherwise it stays null, which shownTime
				// never returns, since it then uses addTime.
				sendTime = (String)getJsonItem(jsonObj, "SendTime", "");			
				try {
					this.sendTime = ToolHelper.dateTimeFormater.get().format(ToolHelper.isoDateTimeFormater.get().parse(this.sendTime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}			
			
			this.content=(String)getJsonItem(jsonObj, "DocumentContent", "");
			// userIds uses the two-argument getJsonItem, which returns an empty string instead of
			// the default-value fallback when the key is missing.
			this.userIds = getJsonItem(jsonObj, "UserIds");
			break;
		case "2":
			id=(String)getJsonItem(jsonObj, "ID", "");
			title = (String)getJsonItem(jsonObj, "Title", "");			
			sendUserRealName=(String)getJsonItem(jsonObj, "RealName", "");
			receiveTime = (String)getJsonItem(jsonObj, "ReceiveTime", "");			
			
			try {
				this.receiveTime = ToolHelper.dateTimeFormater.get().format(ToolHelper.isoDateTimeFormater.get().parse(this.receiveTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// 是否阅读			
			String rs = (String)getJsonItem(jsonObj, "MeReadStateCN","");
			
			if(rs == null || !rs.equals("已读"))
				this.readState = false;
			else this.readState = true;
			
			this.content=(String)getJsonItem(jsonObj, "DocumentContent", "");
			break;
		default:
			break;
		}
	}

	// 列表显示的时间：收到的为接收时间，发出的为发送时间，未发送的为创建时间
	String shownTime() {
		// Example: a type-1 item not yet sent shows addTime, a sent one shows sendTime, and a
		// type-2 item always shows receiveTime.
		return type.equals("2") ? receiveTime : sendState ? sendTime : addTime;
	}

	private Object getJsonItem(JSONObject jsonObj, String key, Object value) {

		Object obj = null;

		try {
			obj = jsonObj.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (obj == null)
			return value;

		// JSONObject.NULL equals null, so a JSON null and the literal text null both fall back to
		// the default value.
		if (obj.equals(null) || obj.equals("null"))
			return value;

		return obj;
	}

	private String getJsonItem(JSONObject jsonObj, String key) {

		String obj = null;

		try {
			obj = jsonObj.getString(key);
			if (obj == null)
				return "";
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}		

		return obj;
	}
}
