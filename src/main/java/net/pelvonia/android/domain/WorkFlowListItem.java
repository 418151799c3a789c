/*
 * Serializable bean for one workflow category in a list: its id, icon URL and cached local icon
 * file name, display name, message count, saved list position and a notification id.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkFlowListItem implements Serializable {
	private String flowId;
	private String iconUrl;
	private String localIconFile;    //下载缓存后的文件名
	private String name;
	private int msgNum = 0;
	private int listViewPosition;    //选取位置
	/**
	 * Every item starts with this same notification id unless setNotifyId gives it its own.
	 */
	private int _notifyId = 6533;   //用于通知的编号


	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Getter for localIconFile, paired with setLocalIconFile.
	 */
	public String getLocaIconFile() {
		return localIconFile;
	}

	public void setLocalIconFile(String localIconFile) {
		this.localIconFile = localIconFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public void setMsgNum(int msgNum) {
		this.msgNum = msgNum;
	}

	public int getListViewPosition() {
		return listViewPosition;
	}

	public void setListViewPosition(int listViewPosition) {
		this.listViewPosition = listViewPosition;
	}

    public int getNotifyId() {
        return _notifyId;
    }

    public void setNotifyId(int notifyId){
        _notifyId = notifyId;
    }
}
