/*
 * Reads a file's size and formats byte counts with two decimals in B, KB, MB or GB, using steps of
 * 1024.
 */
package net.pelvonia.android.utilities;

import java.io.File;
import java.text.DecimalFormat;

// 文件大小工具类
public class FileSizeUtil {

    // 文件大小(字节)，文件不存在时为0
    public static long getFileSize(File file) {
        return file.exists() ? file.length() : 0;
    }

    // 转换为B、KB、MB、GB显示，如 1536 -> 1.50KB
    public static String FormatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (fileSize < 1024) {
            return fileSize + "B";
        } else if (fileSize < 1048576) {
            // Example: 1048575 bytes gives "1024.00KB", because the range check is on raw bytes
            // and rounding happens only in the format.
            return df.format(fileSize / 1024d) + "KB";
        } else if (fileSize < 1073741824) {
            return df.format(fileSize / 1048576d) + "MB";
        }
        return df.format(fileSize / 1073741824d) + "GB";
    }
}
