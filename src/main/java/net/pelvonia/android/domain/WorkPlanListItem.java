package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 工作计划列表
 */
public class WorkPlanListItem implements Serializable {
    //工作计划编号
    public int id;
    //工作计划标题
    public String title;
    //最后操作用户
    public String lastUser;
    //最后操作时间
    public String lastTime;
    //开始日期
    public String hanlderDate;
    //颜色类型
    public int colorType;
    //保存列表最后一次选择位置
    public int listViewPosition;
}
