/*
 * Defines integer codes for the file chooser's source locations: -1 for a custom path, and 0
 * through 8 for album, pictures, audio, video, downloads, storage cards and the install package
 * folder.
 */
package com.garvetec.filechooser.util;

public class FileChooserConstants {
    public static final int CUSTOM_PATH = -1;   //自定义指定路径

    public static final int ALBUM = 0;   //图库
    public static final int ALL_PICTURE = 1;    //所有图片
    public static final int AUDIO = 2;           //音频

    public static final int VIDEO = 3;            //视频


    public static final int DOWNLOAD = 4;       //下载目录

    public static final int PHONE_RAM = 5;     //手机内存卡

    public static final int PHONE_SD_CARD = 6; //手机SD卡

    public static final int PHONE_EXT_SD_CARD = 7; //手机扩充SD卡


    public static final int APK_FOLDER = 8;      //安装包目录

}
