/*
 * Holds the fields of a new schedule and serialises them with toJson into one JSON string.
 */
package net.pelvonia.android.work.schedule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增日程的参数，由ScheduleAddTask、ScheduleAddNew以AddScheduleParam提交
 */
public class ScheduleAddModel {
	public String ID;
	public String name;
	public String date;
	public String time;
	public String endTime;
	public String address;
	public String sharePerson;
	public String info;
	public String other;
	public String kind;
	/**
	 * aheadTime and isRemind default to 0 and modifiable to 1 unless set. aheadTime and other have
	 * no setter and are assigned directly.
	 */
	public int aheadTime;
	public int isRemind;
	public int modifiable = 1;

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setSharePerson(String sharePerson) {
		this.sharePerson = sharePerson;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setIsRemind(int isRemind) {
		this.isRemind = isRemind;
	}

	public void setModifiable(int modifiable) {
		this.modifiable = modifiable;
	}

	public String toJson() {
		JSONObject objJson = new JSONObject();
		try {
			// ID, sharePerson and other become empty strings when null. The remaining string
			// fields are put as they are, and JSONObject.put with a null value removes the key, so
			// a null name, date and so on is left out of the output.
			objJson.put("ID", ID == null ? "" : ID);
			objJson.put("name", name);
			objJson.put("date", date);
			objJson.put("time", time);
			objJson.put("endTime", endTime);
			objJson.put("address", address);
			objJson.put("sharePerson", sharePerson == null ? "" : sharePerson);
			objJson.put("info", info);
			objJson.put("other", other == null ? "" : other);
			objJson.put("kind", kind);
			objJson.put("aheadTime", aheadTime);
			objJson.put("isRemind", isRemind);
			objJson.put("modifiable", modifiable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objJson.toString();
	}
}
