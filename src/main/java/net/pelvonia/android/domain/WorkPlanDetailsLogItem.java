/*
 * Serializable bean for one entry in a work plan's log. It holds server and local ids, the author,
 * the operation time as text and as a Date, and a pin flag with its timestamp. It also carries
 * content in server and upload forms, image and audio references, visibility ids and upload
 * bookkeeping.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;

public class WorkPlanDetailsLogItem implements Serializable {
    public int id;
    public int planId;
    public String userName;
    //服务器的唯一号
    public String uploadId;
    public String userId;
    //操作时间
    public String opTime;
    public boolean isTop = false;
    public long topDateTime;
    public Date opDateTime;
    public int contentType;   //0 表示为文本 ，1表示为HTML格式内容
    public String htmlContent;
    public JSONArray imgUrls;   //拼接的图片文件名
    //图片扩展名字
    public String uploadImgExtension;
    public String uploadHtmlContent;
    public String[] localImgUrls;  //本地图片新名称,客户端使用
    public String audioUrl;   //语音文件名
    public String audioTime;   //语音时间
    public String assisstantUserIds;   //该留言体可见人员
    public String assisstantGroupIds;   //该留言体可见分组
    public String localResourceFile;    //用于保存新纪录
    //用于提供上传管理服务，保存上传图片结构体  为了JSon解析用
    public String logCache;   //保存多个资源体
    public String audioDownloadStr;   //记录语音标记是否已经下载到本地，由于位置特殊不能添加到旧的记录中
    public int uploadLogType;      //客户端上传使用的
    public int logContentType;   //||素材区余额图片1；留言 图2； 日志：3； 告警信息 4
}
