/*
 * Holds one schedule record decoded from a server JSON object, together with the raw JSON text.
 * The JSON constructor reads each field in its own try block, so a missing or mistyped key leaves
 * only that field at its default while the rest still load. Start and end times are rewritten as
 * yyyy-MM-dd HH:mm when ToolHelper.minuteFormater can parse them. The static writeObject and
 * readObject helpers turn a serializable object into a string and back through ISO-8859-1.
 */
package net.pelvonia.android.work.schedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.android.utilities.ToolHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDetail {
	String ID; //ID

	int checkStatus;//审批状态 
	String title; //标题 
	String date; //日期
	String dicID; //类别
	String address; //地点
	String scheduleTime;//会议时间字符串
	String remindTime;//提醒时间
	int isRemind; //是否提醒
	int mobileRemind;//是否短信提醒
	String info; //备注
	String companyID; //公司ID 
	String employeeName;
	String departmentID; //部门ID 
	String employeeID; //添加员工ID 
	String addTime; //添加时间 
	int scheduleType; // 类型
	int meetingID;//会议ID
	/**
	 * The initializer gives a JSON-built record the value 1 when int_Modifiable is absent, while
	 * the no-argument constructor overrides it with 0.
	 */
	int modifiable=1;//该项是否可修改
	String sharedPersons;//分享人
	String sharedPersonIDs;//分享人id
	String attendanceID;//日程分享模块的ID
	String endTime;

	/**
	 * Placeholder record: ID is the four-character string null, not a null reference, and the
	 * record is not modifiable.
	 */
	public ScheduleDetail(){
		this.ID="null";
		this.modifiable=0;
	}
	/**
	 * Exact JSON text the record was built from; set only by the JSON constructor.
	 */
	String  jsonStr;
	public ScheduleDetail(JSONObject jobj){
		jsonStr=jobj.toString();
		try {
			ID=jobj.getString("ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			checkStatus=jobj.getInt("CheckStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			title=jobj.getString("vc_Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			date=jobj.getString("dt_Date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			dicID=jobj.getString("int_DicID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			address=jobj.getString("vc_Address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The raw value is stored before parsing, so an unparseable time keeps the server
			// string, and a missing key leaves the field null.
			scheduleTime=jobj.getString("vc_ScheduleTime");
			Date d = ToolHelper.minuteFormater.get().parse(scheduleTime);
			// Whatever minuteFormater accepts is printed in one fixed pattern, so hour 9 and
			// minute 5 always come out as 09:05.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			scheduleTime=format.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			remindTime=jobj.getString("vc_RemindTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			isRemind=jobj.getInt("int_IsRemind");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			mobileRemind=jobj.getInt("int_MobileRemind");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			info=jobj.getString("vc_Info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			companyID=jobj.getString("int_CompanyID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			employeeName=jobj.getString("EmployeeName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			departmentID=jobj.getString("int_DepartmentID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			employeeID=jobj.getString("int_EmployeeID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			addTime=jobj.getString("dt_AddTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			scheduleType=jobj.getInt("int_ScheduleType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			meetingID=jobj.getInt("int_MeetingID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			sharedPersons=jobj.getString("SharedPersons");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			sharedPersonIDs=jobj.getString("SharedPersonIds");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			modifiable=jobj.getInt("int_Modifiable");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			attendanceID=jobj.getString("vc_AttendanceID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Reformatted like scheduleTime, but only JSONException and ParseException are caught
			// here, so any other runtime exception leaves the constructor.
			endTime=jobj.getString("ScheduleEndTime");
			Date d = ToolHelper.minuteFormater.get().parse(endTime);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			endTime=format.format(d);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDicID() {
		return dicID;
	}
	public void setDicID(String dicID) {
		this.dicID = dicID;
	}

	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getScheduleTime() {
		return scheduleTime;
	}
	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}
	public String getRemindTime() {
		return remindTime;
	}
	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}
	public int getIsRemind() {
		return isRemind;
	}
	public void setIsRemind(int isRemind) {
		this.isRemind = isRemind;
	}
	public int getMobileRemind() {
		return mobileRemind;
	}
	public void setMobileRemind(int mobileRemind) {
		this.mobileRemind = mobileRemind;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getCompanyID() {
		return companyID;
	}
	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}
	public String getDepartmentID() {
		return departmentID;
	}
	public int getModifiable() {
		return modifiable;
	}
	public void setModifiable(int modifiable) {
		this.modifiable = modifiable;
	}
	public void setDepartmentID(String departmentID) {
		this.departmentID = departmentID;
	}
	public String getEmployeeID() {
		return employeeID;
	}
	public void setEmployeeID(String employeeID) {
		this.employeeID = employeeID;
	}

	public String getEmployeeName() {
		return employeeName;
	}
	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}
	public int getCheckStatus() {
		return checkStatus;
	}
	public void setCheckStatus(int checkStatus) {
		this.checkStatus = checkStatus;
	}
	public String getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public int getScheduleType() {
		return scheduleType;
	}
	public void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
	}
	public int getMeetingID() {
		return meetingID;
	}
	public void setMeetingID(int meetingID) {
		this.meetingID = meetingID;
	}
	public String getSharedPersons() {
		return sharedPersons;
	}
	public String getAttendanceID() {
		return attendanceID;
	}

	public void setAttendanceID(String attendanceID) {
		this.attendanceID = attendanceID;
	}

	public void setSharedPersons(String sharedPersons) {
		this.sharedPersons = sharedPersons;
	}
	public String getSharedPersonIDs() {
		return sharedPersonIDs;
	}
	public void setSharedPersonIDs(String sharedPersonIDs) {
		this.sharedPersonIDs = sharedPersonIDs;
	}

	/**
	 * Java serialization output is mapped byte for byte to chars 0 to 255 by ISO-8859-1, which
	 * covers every byte value, so readObject can recover the exact bytes. A non-serializable
	 * object or any write failure returns null.
	 */
	public static String writeObject(Object o) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.flush();
			oos.close();
			baos.close();
			// 以ISO-8859-1将二进制数据逐字节转换为字符串
			String newStr = new String(baos.toByteArray(), "ISO-8859-1");
			return newStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * content must use the same ISO-8859-1 byte mapping as writeObject; the string is turned back
	 * into bytes and exactly one object is read.
	 */
	public static Object readObject(String content) {  //content即底层对应的byte[]  
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes("ISO-8859-1"));
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object readObject = null;
			try {
				readObject = ois.readObject();
			} catch (EOFException e) {
				System.err.print("read finished");
			}
			bais.close();
			ois.close();
			return readObject;
		} catch (Exception e) {
			// Any other failure, such as an empty string, a corrupt header or an unknown class,
			// also returns null.
			e.printStackTrace();
		}
		return null;
	}
}
