/*
 * Builds one announcement attachment from JSON. The id, file name and source URL are read
 * together, so a missing key stops the rest of that block, including the file type. The file type
 * is the text after the last dot in the name. The byte count is turned into a readable size with
 * K, M or G. The download state, local path and the other fields are not set here.
 */
package net.pelvonia.android.work.announce;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知公告附件
 */
public class AnnounceAttachItem {
    public int int_AnnounceID;   //通知公告ID
    public String vc_FileUrl;    //文件URl
    public String vc_FileName;   //文件名字
    public String vc_FileCode;   //文件编码
    public String Edit_Man;    //编辑人
    public String LastEditTime;   //最后编辑时间
    public int int_DeptID;   //所属部门
    public String dat_UpLoadTime;    //上传时间
    public int Edit_Status;  //编辑状态
    public String ID;
    public String downloadState;
    public String localFileUrl;

    public String fileType;
    public String fileSize;

    public AnnounceAttachItem(JSONObject jo) {

        try {
            this.ID = jo.getString("Id");
            this.vc_FileName = jo.getString("FileName");
            this.vc_FileUrl = jo.getString("FileSrc");
            // A name without a dot gives lastIndexOf -1, so the whole name becomes the type.
            fileType = vc_FileName.substring(
                    vc_FileName.lastIndexOf('.') + 1,
                    vc_FileName.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int size = 0;
            double sizeK = 0d;
            // When "FileSize" is missing or not an int, sizeK stays 0 and the result is "0K".
            this.fileSize = "0K";
            try {
                size = jo.getInt("FileSize");
                sizeK = size / 1024d;
            }
            catch (Exception exs) {
            }
            // The format follows the device locale, uses at most two fraction digits and groups
            // digits. For example, 1572864 bytes is 1536K, which is shown as "1.5M".
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(2);
            if (sizeK < 1024) {
                fileSize = numberFormat.format(sizeK) + "K";
            } else {
                double sizeM = sizeK / 1024d;
                if (sizeM < 1024) {
                    fileSize = numberFormat.format(sizeM) + "M";
                } else {
                    fileSize = numberFormat.format(sizeM / 1024d) + "G";
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
