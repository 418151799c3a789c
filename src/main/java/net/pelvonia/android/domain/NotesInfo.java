/*
 * Serializable value object for one notebook note: title, place, raw and display-form post and
 * modify dates, usage counts, attachment count, lock flag, body text and the linked work-plan
 * fields.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 记事本的详细信息
 */
public class NotesInfo implements Serializable {
    public int _id;
    public String title;
    public String place;
    public String postDate;
    public String friendlyPostDate;
    public String modifyDate;
    public String friendlyModifyDate;
    public int useCount;
    //引用次数
    public int useTimes;
    //附件数
    public int attachCount;
    public int locked;
    public String noteContent;
    //是否生成过工作计划
    public int isGeneratedWorkPlan;
    //生成的工作计划的ID
    public int generatedWorkPlanId;
    //生成的工作计划联系人
    public String generatedWorkPlanChoosePersons;
}
