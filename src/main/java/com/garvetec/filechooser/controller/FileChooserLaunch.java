package com.garvetec.filechooser.controller;

import android.app.Activity;
import android.content.Intent;

import com.garvetec.filechooser.ui.LocalAlbumActivity;
import com.garvetec.filechooser.ui.TypeSelectActivity;
import com.garvetec.filechooser.util.FileChooserConstants;
import com.garvetec.filechooser.util.FileManager;
import com.garvetec.filechooser.util.LocalImageHelper;

/**
 * Opens the chooser. The Intent (may be null) carries "FileCount" (the most files to choose, 0 for
 * no limit), "CustomTypes" (the file extensions to offer, e.g. {"jpg", "png"}) and "FilePathType"
 * (FileChooserConstants.ALBUM opens the album above the type screen). The listener gets the
 * FileInfo list when the choice is confirmed, and nothing when the chooser is left.
 */
public class FileChooserLaunch {
    public static FileChooserResultListener listener;
    public static String dialogTips;

    public static void show(Activity activity, Intent intent, FileChooserResultListener resultListener) {
        show(activity, intent, null, resultListener);
    }

    /**
     * dialogTips, when not empty, is asked for confirmation before the files are handed over.
     */
    public static void show(Activity activity, Intent intent, String tips, FileChooserResultListener resultListener) {
        unRegisterReceiver();
        listener = resultListener;
        dialogTips = tips;
        if (intent == null) {
            intent = new Intent();
        }
        FileManager.getInstance().setLimits(intent.getIntExtra("FileCount", 0), intent.getStringArrayExtra("CustomTypes"));
        LocalImageHelper.getInstance().init(activity);

        Intent typeIntent = new Intent(activity, TypeSelectActivity.class);
        if (intent.getIntExtra("FilePathType", FileChooserConstants.CUSTOM_PATH) == FileChooserConstants.ALBUM) {
            Intent albumIntent = new Intent(activity, LocalAlbumActivity.class);
            albumIntent.putExtra("title", activity.getString(com.garvetec.filechooser.R.string.bxfile_image));
            activity.startActivities(new Intent[]{typeIntent, albumIntent});
        } else {
            activity.startActivity(typeIntent);
        }
    }

    /**
     * Ends a call: the selection and the tips are cleared so the next call starts empty. The
     * listener stays until the next call, for a confirm dialog still open.
     */
    public static void unRegisterReceiver() {
        dialogTips = null;
        FileManager.getInstance().getChoosedFiles().clear();
        LocalImageHelper.getInstance().clear();
    }
}
