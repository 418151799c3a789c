package com.garvetec.filechooser.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.text.DecimalFormat;
import java.util.Locale;

public class FileUtils {

    /**
     * Path of the first storage volume whose removable flag equals isRemovable (e.g. an external
     * SD card for true), or null when there is none.
     */
    public static String getStoragePath(Context context, boolean isRemovable) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Object[] volumes = (Object[]) sm.getClass().getMethod("getVolumeList").invoke(sm);
            for (Object volume : volumes) {
                if ((Boolean) volume.getClass().getMethod("isRemovable").invoke(volume) == isRemovable) {
                    return (String) volume.getClass().getMethod("getPath").invoke(volume);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 1023 gives "1023B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    public static String getFileSizeStr(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    /**
     * Lower-case text after the last dot, "" when there is none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
