/*
 * Opens image documents in two ways: remote ones are handed to downloadDocument, and local ones
 * are shown by launching the ImageViewer activity. Remote requests build or reuse a Params object
 * whose view mode is "ReadOnly" or "Normal". Local requests that carry Params pass a license check
 * and setParams before openImage puts the path, title, type name, read-only flag and mSessionId
 * into the launch intent.
 */
package com.evtania.app.support;

import android.content.Intent;
import android.os.Bundle;

import com.evtania.app.graphics.viewer.ImageViewer;
import com.evtania.app.support.internal.license.InvalidLicenseEvent;
import com.evtania.app.support.internal.license.vm.LicenseVerificationResult;

abstract class AbstractImageDocumentAgent extends AbstractDocumentsAgent implements ImageSDKAgent {

    @Override
    public void openServerImageDocument(String fileServerAddress,
                                        String fileName,
                                        boolean viewMode,
                                        Params.ImageFileType imageFileType) {

        // viewMode true maps to "ReadOnly", the same string openImageFileWithParams compares
        // against when it derives the read-only flag.
        final Params params = new Params(Params.SourceType.REMOTE);
        params.setDocumentRemoteAddress(fileServerAddress);
        params.setDocumentTitle(fileName);
        params.setRawFileType(imageFileType.toRawFileType());
        params.setViewMode(viewMode ? "ReadOnly" : "Normal");
        downloadDocument(fileName, imageFileType.getType(), fileServerAddress, params,
                imageFileType.toRawFileType().name(), false, isCorpInfoVisible());
    }

    @Override
    public void openLocalImageDocument(String fileTitle, String fileServerAddress, boolean viewMode, Params.ImageFileType imageFileType) {
        // Opens at once: fileServerAddress is used as the file path, no Params are stored and no
        // license check runs.
        openImage(fileServerAddress, fileTitle, viewMode, imageFileType.toRawFileType());
    }

    @Override
    public void openLocalImageDocument(Params params, Params.ImageFileType imageFileType) {
        // Only REMOTE and LOCAL source types are handled; any other source type leaves the call
        // without effect.
        if (params.getSourceType() == Params.SourceType.REMOTE) {
            downloadDocument(params.getDocumentTitle(), params.getRawFileType().getSuffix(),
                    params.getDocumentRemoteAddress(), params,
                    imageFileType.toRawFileType().name(), false, isCorpInfoVisible());
        } else if (params.getSourceType() == Params.SourceType.LOCAL) {
            openImageFileWithParams(params);
        }
    }

    @Override
    protected void openImageFileWithParams(Params params) {
        // When a license is required, the input dialog is shown, listeners get an open failure,
        // and the params are neither stored nor opened.
        if (licenseRequired()) {
            showLicenseInputDialog(new InvalidLicenseEvent(LicenseVerificationResult.ERROR));
            notifyOnOpenFileFailed(new IllegalArgumentException("无效的序列号"));
            return;
        }
        // setParams runs before the launch, so getParams(), and with it the session type that
        // AbstractDocumentsAgent reads, reflects this document.
        setParams(params);
        openImage(params.getDocumentLocalAddress(), params.getDocumentTitle(),
                "ReadOnly".equals(params.getViewMode()), params.getRawFileType());
    }

    private void openImage(final String path, final String title, final boolean readOnly, Params.RawFileType rawFileType) {
        final Intent intent = new Intent(getContext(), ImageViewer.class);
        final Bundle b = new Bundle();
        b.putString("filePath", path);
        b.putString("fileName", title);
        b.putString("fileType", rawFileType.name());
        b.putBoolean("viewOnly", readOnly);
        b.putParcelable("sessionId", mSessionId);
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when getContext() is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(b);
        getContext().startActivity(intent);
    }

}
