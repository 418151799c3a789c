package com.garvetec.filechooser.util;

import android.content.Context;
import android.provider.MediaStore;

import com.garvetec.filechooser.model.TFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the album screen, read from the media store, and those checked among them.
 */
public class LocalImageHelper {
    private static final LocalImageHelper instance = new LocalImageHelper();
    private Context context;
    private List<TFile> images;
    private final List<TFile> checkedItems = new ArrayList<TFile>();

    public static LocalImageHelper getInstance() {
        return instance;
    }

    /**
     * Called for each chooser call: the pictures are read again for the caller's types.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        images = null;
    }

    public synchronized void initImage() {
        images = FileManager.getInstance().getMediaFiles(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public synchronized List<TFile> getImages() {
        if (images == null) {
            initImage();
        }
        return images;
    }

    public List<TFile> getCheckedItems() {
        return checkedItems;
    }

    public void remove(TFile file) {
        for (TFile f : checkedItems) {
            if (f.getFilePath().equals(file.getFilePath())) {
                checkedItems.remove(f);
                break;
            }
        }
    }

    public void clear() {
        checkedItems.clear();
    }
}
