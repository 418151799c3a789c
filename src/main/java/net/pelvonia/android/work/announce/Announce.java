/*
 * Holds one announcement record, filled from a JSON object and otherwise read and written through
 * plain getters and setters. The constructor reads a fixed set of keys, each in its own try block,
 * so a missing or mistyped key only leaves its field at the default. Fields that the constructor
 * never reads (sort type, review state, company, department, employee, top flag, reader, event,
 * share and publish flags) stay at 0, null or false until a setter assigns them.
 */
package net.pelvonia.android.work.announce;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知公告
 */
public class Announce {
    /**
     * Private and never read from JSON; it changes only through its getter and setter.
     */
    private String vc_OrderBy;  //排序类型

    public String vc_Title;    //标题
    public int int_DicID;   //类型
    public String vc_Info;   //信息
    public String dt_AddTime;    //添加时间
    public String AddUserName;   //添加人
    public int int_PassState;  //审核状态
    public int int_CompanyID;  //公司ID
    public int int_DepartmentID;    //部门ID
    public int int_EmployeeID;  //职员ID
    /**
     * Declared boolean even though its name has the int_ prefix, so its getter is isInt_IsTop.
     */
    public boolean int_IsTop;  //是否置顶
    public String vc_ReadMan; //读取人
    public int int_EventID;     //事件ID
    public String vc_ShareMan;   //分享人
    public String vc_ShareDept;   //分享部门
    public int int_Ispublic;   //是否公开
    public int int_IsSend;   //是否发送通知
    /**
     * Starts false and stays false when "IsAdd2Favorites" is absent or not a boolean.
     */
    public boolean isAddToFavorites = false; //是否已收藏

    public String getVc_OrderBy() {
        return vc_OrderBy;
    }

    public void setVc_OrderBy(String vc_OrderBy) {
        this.vc_OrderBy = vc_OrderBy;
    }

    public String getVc_Title() {
        return vc_Title;
    }

    public void setVc_Title(String vc_Title) {
        this.vc_Title = vc_Title;
    }

    public int getInt_DicID() {
        return int_DicID;
    }

    public void setInt_DicID(int int_DicID) {
        this.int_DicID = int_DicID;
    }

    public String getVc_Info() {
        return vc_Info;
    }

    public void setVc_Info(String vc_Info) {
        this.vc_Info = vc_Info;
    }

    public String getDt_AddTime() {
        return dt_AddTime;
    }

    public void setDt_AddTime(String dt_AddTime) {
        this.dt_AddTime = dt_AddTime;
    }

    public int getInt_PassState() {
        return int_PassState;
    }

    public void setInt_PassState(int int_PassState) {
        this.int_PassState = int_PassState;
    }

    public int getInt_CompanyID() {
        return int_CompanyID;
    }

    public void setInt_CompanyID(int int_CompanyID) {
        this.int_CompanyID = int_CompanyID;
    }

    public int getInt_DepartmentID() {
        return int_DepartmentID;
    }

    public void setInt_DepartmentID(int int_DepartmentID) {
        this.int_DepartmentID = int_DepartmentID;
    }

    public int getInt_EmployeeID() {
        return int_EmployeeID;
    }

    public void setInt_EmployeeID(int int_EmployeeID) {
        this.int_EmployeeID = int_EmployeeID;
    }

    public boolean isInt_IsTop() {
        return int_IsTop;
    }

    public void setInt_IsTop(boolean int_IsTop) {
        this.int_IsTop = int_IsTop;
    }

    public String getVc_ReadMan() {
        return vc_ReadMan;
    }

    public void setVc_ReadMan(String vc_ReadMan) {
        this.vc_ReadMan = vc_ReadMan;
    }

    public int getInt_EventID() {
        return int_EventID;
    }

    public void setInt_EventID(int int_EventID) {
        this.int_EventID = int_EventID;
    }

    public String getVc_ShareMan() {
        return vc_ShareMan;
    }

    public void setVc_ShareMan(String vc_ShareMan) {
        this.vc_ShareMan = vc_ShareMan;
    }

    public String getVc_ShareDept() {
        return vc_ShareDept;
    }

    public void setVc_ShareDept(String vc_ShareDept) {
        this.vc_ShareDept = vc_ShareDept;
    }

    public int getInt_IsSend() {
        return int_IsSend;
    }

    public void setInt_IsSend(int int_IsSend) {
        this.int_IsSend = int_IsSend;
    }

    public int getInt_Ispublic() {
        return int_Ispublic;
    }

    public void setInt_Ispublic(int int_Ispublic) {
        this.int_Ispublic = int_Ispublic;
    }

    public String getAddUserName() {
        return AddUserName;
    }

    public void setAddUserName(String addUserName) {
        AddUserName = addUserName;
    }

    /**
     * Private, unlike the other fields; the constructor fills it from the "ID" key.
     */
    private String ID;
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * Each key sits in its own try so one failure does not skip the rest. For example, a JSON
     * object without "int_DicID" still gets its title, content and publish time, and int_DicID
     * stays 0.
     */
    public Announce(JSONObject jo)  {
        try {
            this.ID = jo.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.int_DicID = jo.getInt("int_DicID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The JSON key differs from the field name: "Title" goes into vc_Title,
            // "ArticleContent" into vc_Info and "PublishTime" into dt_AddTime.
            this.vc_Title = jo.getString("Title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.vc_Info = jo.getString("ArticleContent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.AddUserName = jo.getString("AddUserName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.dt_AddTime = jo.getString("PublishTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // org.json getBoolean accepts a JSON boolean or the strings "true" and "false" in any
            // case; anything else throws and keeps the false default.
            this.isAddToFavorites = jo.getBoolean("IsAdd2Favorites");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



}
