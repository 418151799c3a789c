/*
 * Serializable bean with the details of one work plan: title, creation, start and end times,
 * content type and HTML content, image URLs as a JSONArray, the starting user, assistant user and
 * group ids, and integer edit and completion flags.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

import org.json.JSONArray;

public class WorkPlanDetailsItem implements Serializable {
    public String title;
    public String createTime;     //创建时间
    public int planId;
    public JSONArray imgUrls;
    //开始时间
    public String startDate;
    //完成时间
    public String endDate;
    //内容类型
    public int contentType;
    public int startUserId;
    public String startUser;
    //可编辑、回复、指派人员
    public String assisstantGroupIds;
    public String assisstantUserIds;
    public String assisstantUsers;
    //记录当前是否可以编辑
    public int canEdit;
    //内容
    public String htmlContent;
    public int completeWork;
}
