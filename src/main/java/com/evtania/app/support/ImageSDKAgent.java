/*
 * Declares the calls that open JPEG or PNG images from a server address or from local storage,
 * with a view-mode flag or with ready-built Params.
 */
package com.evtania.app.support;

public interface ImageSDKAgent {
    void openServerImageDocument(String fileServerAddress, String fileName, boolean viewMode, Params.ImageFileType imageFileType);

    void openLocalImageDocument(String fileTitle, String fileServerAddress, boolean viewMode, Params.ImageFileType imageFileType);

    void openLocalImageDocument(Params params, Params.ImageFileType imageFileType);
}
