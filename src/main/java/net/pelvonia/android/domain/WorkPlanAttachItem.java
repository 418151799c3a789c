/*
 * Serializable record of one work-plan attachment: remote and local file locations, name, type,
 * size as a long plus a display string, uploader, add time, a new flag starting false and download
 * state.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkPlanAttachItem implements Serializable {
    public String id;
    public String userId;
    public String userName;
    public String fileUrl;  //远程文件地址
    public String fileName;  //文件名称
    public String fileType;     //文件类型
    public long fileSize;       //文件大小
    public String fileSizeString;   //文件大小的拼接字符
    public int countIndex;    //本地记录号
    public String localFileUrl;  //本地文件名称
    public String addTime;
    public boolean isNew = false;
    public String downloadState;   //下载状态
}
