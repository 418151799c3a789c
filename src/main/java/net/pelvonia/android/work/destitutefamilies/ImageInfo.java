/*
 * Describes one grid cell, which is one of three things: the add button backed by a drawable
 * resource, a local picture still to be uploaded, or a server picture (hasUpload) whose cached
 * copy lives at storagePath/Download/<ID><extension>.
 */
package net.pelvonia.android.work.destitutefamilies;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo implements Serializable{
	int resouceId = 0;
	boolean isAddButton = false;
	boolean hasUpload = false;
	String id;
	String urlPath;
	String localPath;
	public ImageInfo(int resouceId, boolean isAddButton){
		this.resouceId = resouceId;
		this.isAddButton = isAddButton;
	}
	public ImageInfo(String localPath){
		this.localPath = localPath;
	}
	public ImageInfo(String storagePath,JSONObject jsonData){
		this.id = getJsonItem(jsonData,"ID");
		this.urlPath = getJsonItem(jsonData,"ImgUrl");
		// The extension runs from the last dot of ImgUrl, e.g. ID 7 with img/a.jpg gives
		// storagePath/Download/7.jpg.
		this.localPath=storagePath+"/Download/"+this.id+this.urlPath.substring(this.urlPath.lastIndexOf('.'));
		this.hasUpload = true;
	}
	/**
	 * A missing key yields an empty string instead of an exception.
	 */
	private String getJsonItem(JSONObject temp, String index) {
		String item;
		try {
			item = temp.getString(index);
			if (item == null) {
				item = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			item = "";
		}
		return item;
	}
	
}
