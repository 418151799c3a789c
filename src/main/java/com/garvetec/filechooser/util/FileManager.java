/*
 * Holds the selection and limits in one process-wide instance, so every chooser screen reads and
 * changes the same list; setLimits at the start of a call defines what accept and toggle allow. It
 * also answers media store queries, filtering the rows through the same type rule, and maps each
 * MimeType to its icon drawable. Files are told apart by absolute path, never by object identity.
 */
package com.garvetec.filechooser.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.garvetec.filechooser.R;
import com.garvetec.filechooser.model.TFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared selection of one chooser call, with the caller's count limit and file types.
 */
public class FileManager {
    private static final FileManager instance = new FileManager();
    /**
     * The document extensions used to build the query when getMediaFiles gets no uri.
     */
    private static final String[] DOC_TYPES = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps"};
    private final List<TFile> choosedFiles = new ArrayList<TFile>();
    private int maxFileCnt;
    private List<String> customTypes;

    public static FileManager getInstance() {
        return instance;
    }

    /**
     * maxFileCnt 0 or less means no limit; null or empty types accept every file.
     */
    public void setLimits(int maxFileCnt, String[] customTypes) {
        this.maxFileCnt = maxFileCnt;
        // An empty array is stored as null so that accept has a single no-filter case.
        this.customTypes = customTypes == null || customTypes.length == 0 ? null : Arrays.asList(customTypes);
    }

    public List<TFile> getChoosedFiles() {
        return choosedFiles;
    }

    public int getFilesCnt() {
        return choosedFiles.size();
    }

    public String getFilesSizes() {
        long sum = 0;
        for (TFile file : choosedFiles) {
            sum += file.getFileSize();
        }
        return FileUtils.getFileSizeStr(sum);
    }

    public int getMaxFileCnt() {
        return maxFileCnt;
    }

    /**
     * No caller sets a size limit, so the sum is unlimited (0).
     */
    public long getMaxFileSizeSum() {
        return 0;
    }

    public boolean accept(String fileName) {
        // The extension must equal an entry exactly, e.g. types {"pdf"} accept "a.pdf" and reject
        // "a.docx".
        return customTypes == null || customTypes.contains(FileUtils.getExtension(fileName));
    }

    public boolean isChoosed(TFile file) {
        for (TFile f : choosedFiles) {
            if (f.getFilePath().equals(file.getFilePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the file, or removes it when already chosen. Returns false, changing nothing, when
     * adding would pass the count limit.
     */
    public boolean toggle(TFile file) {
        for (TFile f : choosedFiles) {
            if (f.getFilePath().equals(file.getFilePath())) {
                // Returning straight after remove ends the loop before its iterator is used again;
                // deselecting is never blocked by the limit.
                choosedFiles.remove(f);
                return true;
            }
        }
        // With a limit of 3 and 3 chosen, a new file is refused; a limit of 0 never refuses.
        if (maxFileCnt > 0 && choosedFiles.size() >= maxFileCnt) {
            return false;
        }
        choosedFiles.add(file);
        return true;
    }

    /**
     * Existing files of the caller's types listed by the media store at uri, newest first; a null
     * uri lists the documents among all files.
     */
    public List<TFile> getMediaFiles(Context context, Uri uri) {
        List<TFile> files = new ArrayList<TFile>();
        String selection = null;
        String[] args = null;
        if (uri == null) {
            uri = MediaStore.Files.getContentUri("external");
            StringBuilder sb = new StringBuilder();
            args = new String[DOC_TYPES.length];
            for (int i = 0; i < DOC_TYPES.length; i++) {
                // Builds one LIKE term per type, e.g. "_data LIKE ? OR _data LIKE ?", with
                // patterns such as "%.pdf" bound as arguments.
                sb.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DATA).append(" LIKE ?");
                args[i] = "%." + DOC_TYPES[i];
            }
            selection = sb.toString();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return files;
        }
        try {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // Drops rows whose file no longer exists on disk and those outside the caller's
                // types.
                if (file.isFile() && accept(file.getName())) {
                    files.add(new TFile(file));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading throws.
            cursor.close();
        }
        return files;
    }

    public int getMediaFilesCnt(Context context, Uri uri) {
        // Runs the full query and builds every TFile only to count them.
        return getMediaFiles(context, uri).size();
    }

    public int getMimeDrawable(TFile.MimeType mimeType) {
        switch (mimeType) {
            case IMAGE:
                return R.drawable.bxfile_file_default_pic;
            case AUDIO:
                return R.drawable.bxfile_file_audio;
            case VIDEO:
                return R.drawable.bxfile_file_video;
            case DOC:
                return R.drawable.bxfile_file_doc;
            default:
                // OTHER, and any type not listed above, falls to the generic icon.
                return R.drawable.bxfile_file_unknow;
        }
    }
}
