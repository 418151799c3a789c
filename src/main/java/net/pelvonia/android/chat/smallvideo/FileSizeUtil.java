/*
 * getFileSize gives 0 for a missing file; FormetFileSize steps by 1024 with two decimals, so 512
 * gives "512B" and 1536 gives "1.50KB".
 */
package net.pelvonia.android.chat.smallvideo;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 小视频文件大小：读取字节数并格式化为B、KB、MB、GB。
 */
public class FileSizeUtil {
	public static long getFileSize(File file) {
		return file.exists() ? file.length() : 0;
	}

	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024)
			return size + "B";
		else if (size < 1048576)
			return df.format((double) size / 1024) + "KB";
		else if (size < 1073741824)
			return df.format((double) size / 1048576) + "MB";
		return df.format((double) size / 1073741824) + "GB";
	}
}
