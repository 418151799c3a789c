package net.pelvonia.android.domain;

/**
 * 记事本附件信息
 */
public class NotesAttachInfo {
    /**
     * Plain public fields with no checks; each new instance starts with isPlaying false and
     * numbers at zero.
     */
    public int _id;
    public int noteId;
    //文件名
    public String fileName;
    //文件在生成的位置
    public String fileUrl;
    //文件的后缀名
    public String fileExtension;
    //音频附件是否正在播放
    public boolean isPlaying = false;
    //由秒转换的时间
    public String timeDuration;
    //文件大小
    public double fileSize;
    //添加时间
    public String addDate;
    //附件引用数
    public int countIndex;
    //本地选取框
    public boolean isChecked;
    //附件是否被递交并送到工作计划
    public int isUploadedToWorkPlan;
    //文件大小的拼接字符串
    public String fileSizeString;
}
