/*
 * Holds fixed storage paths under a garvetec folder on external storage, a limit on repeated tips,
 * and a mutable FileProvider authority string.
 */
package com.garvetec.filechooser.util;

import android.os.Environment;

/**
 * 常量设置
 */
public class Constants {
    /**
     * Evaluated once when the class loads, so the paths built from it do not follow later storage
     * changes.
     */
    public static final String FILE_BASEPATH = Environment.getExternalStorageDirectory()+"/garvetec/"; //基础文件存储路径
    public static final String AVATAR_SAVEPATH = FILE_BASEPATH+"avatar/"; //头像存储路径
    public static final String DOWNLOAD_PATH = FILE_BASEPATH+"download/"; //文件下载存储目录
    public static final String FILERECV_PATH = FILE_BASEPATH+"fileRecv/"; //本地文件存储路径
    public static final int MAX_TIPS_TIMES = 3; //对于同一件事的提示最大次数

    public static String FILEPROVIDER_AUTHORITIES = ""; //文件共享
}
