/*
 * Snapshots a java.io.File into plain values when constructed, so later changes on disk are not
 * reflected, and classifies it into a MimeType by extension for choosing an icon. Directories
 * carry size 0 and still get a type from their name.
 */
package com.garvetec.filechooser.model;

import com.garvetec.filechooser.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A file or folder shown by the chooser screens; the kind is read from the name's extension.
 */
public class TFile {
    public enum MimeType {IMAGE, AUDIO, VIDEO, DOC, OTHER}

    private String fileName;
    private String filePath;
    private long fileSize;
    private long lastModifyTime;
    private boolean isDir;
    private MimeType mimeType;

    public TFile(File file) {
        fileName = file.getName();
        filePath = file.getAbsolutePath();
        isDir = file.isDirectory();
        // Directories are forced to size 0, so summing sizes over a selection counts only files.
        fileSize = isDir ? 0 : file.length();
        lastModifyTime = file.lastModified();
        mimeType = mimeTypeOf(fileName);
    }

    public static MimeType mimeTypeOf(String name) {
        String ext = FileUtils.getExtension(name);
        // matches needs the whole extension to equal one alternative and is case-sensitive, so the
        // result depends on how getExtension cases what it returns.
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp")) {
            return MimeType.IMAGE;
        } else if (ext.matches("mp3|amr|wav|aac|m4a|ogg|flac")) {
            return MimeType.AUDIO;
        } else if (ext.matches("mp4|3gp|avi|mkv|mov|wmv|flv")) {
            return MimeType.VIDEO;
        } else if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|pdf|txt|wps")) {
            return MimeType.DOC;
        }
        return MimeType.OTHER;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileSizeStr() {
        return FileUtils.getFileSizeStr(fileSize);
    }

    public String getLastModifyTimeStr() {
        // Formats with the device locale and default time zone, building a new formatter on each
        // call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModifyTime));
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public boolean isDir() {
        return isDir;
    }
}
