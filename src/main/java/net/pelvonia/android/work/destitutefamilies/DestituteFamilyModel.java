/*
 * A serializable record of one household, built from a server JSON object and passed to the detail
 * activity as an intent extra. The constructor reads each string field through getJsonItem, splits
 * the FormIds text into two parallel lists of ids and names, and builds ImageInfo entries for
 * ImgUrls against the app cache directory. writeObject and readObject turn any serializable object
 * into a String and back, using Java serialization with ISO-8859-1.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestituteFamilyModel implements Serializable
{	
	// 档案ID
	public String id;
	// 农户ID
	public String uid; 
	// 添加人ID
	public String addUserId; 
	// 农户名称
	public String uname;
	// 电话
	public String phone; 
	// 户主姓名
	public String houseHolder; 
	// Community ID
	public String communityId; 
	// 社区
	public String communityName; 
	// 门牌号
	public String serialNum; 
	// 登记日期
	public String updateTime; 	
	// 农户图片
	public List<ImageInfo> imgUrls; 	
	// 户属性
	public String hoseAttr;
	// 已签表格IDs
	public List<String> formIds; 
	// 已签表格名称
	public List<String> formNames;	
	
	public DestituteFamilyModel(Context context, JSONObject json)
	{
		this.id = getJsonItem(json, "ID");
		this.addUserId = getJsonItem(json, "AddUserID");
		this.phone = getJsonItem(json, "Phone");
		this.communityName = getJsonItem(json, "CommunityName");
		this.communityId = getJsonItem(json, "CommunityID");
		this.hoseAttr = getJsonItem(json, "HoseAttr");
		this.uid = getJsonItem(json, "UID");
		this.uname = getJsonItem(json, "UName");
		this.houseHolder = getJsonItem(json, "HouseHolder");
		this.updateTime = getJsonItem(json, "AddTime");		
		this.formIds = new ArrayList<String>();
		this.formNames = new ArrayList<String>();
		// FormIds holds comma-separated id#name pairs: "a#Form A,b#Form B" gives formIds [a, b]
		// and formNames [Form A, Form B]. An item without # is skipped, so an empty FormIds leaves
		// both lists empty, and anything after a second # is ignored.
		for(String str : getJsonItem(json, "FormIds").split(","))
		{
			String[] strs = str.split("#");
			
			if(strs.length >=2)
			{
				this.formIds.add(strs[0]);
				this.formNames.add(strs[1]);	
			}			
		}
		this.serialNum = getJsonItem(json, "SerialNum");
		
		// A missing ImgUrls array or a bad entry is caught and logged. imgUrls then keeps whatever
		// entries were added before the failure, possibly none.
		try 
		{
			imgUrls = new ArrayList<ImageInfo>();
			String pathCache = ToolHelper.getAppCacheDirectoryPath(context);
			JSONArray jsona = json.getJSONArray("ImgUrls");
			for (int i = 0; i < jsona.length(); i++) 
			{
				imgUrls.add(new ImageInfo(pathCache, jsona.getJSONObject(i)));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * getString throws for a missing key, and that case returns an empty string, so every field
	 * set through this method is non-null.
	 */
	private String getJsonItem(JSONObject jsonObject, String key) 
    {
		try 
		{
			String temp = jsonObject.getString(key);
			if (temp == null) 
			{
				return "";
			}
			return temp;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return "";
		}
	}
	
	/***
	 * 对象序列化为String
	 */
	public static String writeObject(Object object) 
	{
		String serStr = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try 
		{
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(object);
			objectOutputStream.flush();
			objectOutputStream.close();
			byteArrayOutputStream.close();
			byte[] bytes = byteArrayOutputStream.toByteArray();
			// ISO-8859-1 maps each byte to exactly one char and back, so readObject can recover
			// the exact serialized bytes.
			serStr = new String(bytes, "ISO-8859-1");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return serStr;
	}

	/***
	 * 从String序列化为对象
	 */
	public static Object readObject(String str)
	{
		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objectInputStream = null;
		Object object = null;
		try 
		{
			// Any failure returns null, including a null str, because the exception is caught
			// below. An EOF while reading only prints a message and also leaves the result null.
			byteArrayInputStream = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			try 
			{
				object = objectInputStream.readObject();
			} 
			catch (EOFException e)
			{
				System.err.print("read finished");
			}
			byteArrayInputStream.close();
			objectInputStream.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return object;
	}
	
}
