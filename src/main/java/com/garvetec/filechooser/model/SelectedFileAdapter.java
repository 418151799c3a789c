/*
 * Turns a list of TFile entries into rows for the selected-files popup, each with name, size,
 * modify time, a type icon and a delete button. Image files first show a placeholder, and a disk
 * load is requested through the supplied loader, which reports back to the listener under the row
 * position. Pressing delete removes the file by path from the shared FileManager selection and
 * from LocalImageHelper, refreshes the rows and popup title, and sets the popup's isChanged flag.
 */
package com.garvetec.filechooser.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.controller.SyncImageLoader;
import com.garvetec.filechooser.ui.widget.SelectedFilePopupWindow;
import com.garvetec.filechooser.util.FileManager;
import com.garvetec.filechooser.util.LocalImageHelper;

import java.util.List;

public class SelectedFileAdapter extends BaseAdapter {
    private List<TFile> data;
    private Context cxt;
    int iconSize;
    private SelectedFilePopupWindow popupWindow;
    private SyncImageLoader syncImageLoader;
    private SyncImageLoader.OnImageLoadListener imageLoadListener;
    private FileManager bfm;
    private List<TFile> choosedFiles;

    public SelectedFileAdapter(List<TFile> data, Context cxt, SelectedFilePopupWindow popupWindow, SyncImageLoader syncImageLoader, SyncImageLoader.OnImageLoadListener imageListener) {
        this.data = data;
        this.cxt = cxt;
        this.popupWindow = popupWindow;
        this.syncImageLoader = syncImageLoader;
        this.imageLoadListener = imageListener;
        bfm = FileManager.getInstance();
        choosedFiles = bfm.getChoosedFiles();
        // Pixel size of the 36dp dimension resource, resolved once when the adapter is built.
        iconSize = (int) cxt.getResources().getDimensionPixelSize(R.dimen.view_36dp);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the popup shows no rows instead of failing.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself rather than the TFile, so callers that need the file must
        // index data.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup arg2) {
        ViewHolder holder;
        // Child views are looked up once per inflated row and cached in the tag; recycled rows
        // reuse that holder.
        if (v == null) {
            v = LayoutInflater.from(cxt).inflate(R.layout.selected_file_item, null);
            holder = new ViewHolder();
            holder.fileType = (ImageView) v.findViewById(R.id.fileType);
            holder.fileName = (TextView) v.findViewById(R.id.fileName);
            holder.fileSize = (TextView) v.findViewById(R.id.fileSize);
            holder.fileModifyDate = (TextView) v.findViewById(R.id.fileModifyDate);
            holder.delete = (ImageView) v.findViewById(R.id.delete);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final TFile bxFile = data.get(position);
        // The row view's id is its position, the same position passed below as the image load key.
        v.setId(position);

        holder.fileName.setText(bxFile.getFileName());
        holder.fileSize.setText(bxFile.getFileSizeStr());
        holder.fileModifyDate.setText(bxFile.getLastModifyTimeStr());
        if (bxFile.getMimeType().equals(TFile.MimeType.IMAGE)) {
            holder.fileType.setImageResource(R.drawable.bxfile_file_default_pic);
            // Without a loader or listener no load is requested and the placeholder icon stays.
            if (syncImageLoader != null && imageLoadListener != null) {
                syncImageLoader.loadDiskImage(position, bxFile.getFilePath(), imageLoadListener);
            }
        } else {
            holder.fileType.setImageResource(bfm.getMimeDrawable(bxFile.getMimeType()));
        }

        // The listener captures this call's bxFile, and each getView sets a new one, so a recycled
        // row always deletes the item it currently shows.
        holder.delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is changed before notifyDataSetChanged and setTitle, so both the
                // refresh and the title update run after the removal.
                remove(bxFile);
                LocalImageHelper.getInstance().remove(bxFile);
                SelectedFileAdapter.this.notifyDataSetChanged();
                popupWindow.setTitle();
                SelectedFilePopupWindow.isChanged = true;
            }
        });

        return v;
    }


    /**
     * Matches by path, not identity, and removes only the first match; the break stops the
     * for-each loop right after the list it iterates was modified.
     */
    private void remove(TFile bxFile) {
        for (TFile file : bfm.getChoosedFiles()) {
            if (bxFile.getFilePath().equals(file.getFilePath())) {
                bfm.getChoosedFiles().remove(file);
                break;
            }
        }
    }


    class ViewHolder {
        ImageView fileType;
        TextView fileName;
        TextView fileSize;
        TextView fileModifyDate;
        ImageView delete;
    }
}
