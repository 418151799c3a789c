package com.garvetec.filechooser.controller;

import com.garvetec.filechooser.model.FileInfo;

import java.util.List;

/**
 * Receives the files chosen; an empty list when the choice was declined in the confirm dialog.
 */
public interface FileChooserResultListener {
    void onFileChooserResult(List<FileInfo> fileInfos);
}
