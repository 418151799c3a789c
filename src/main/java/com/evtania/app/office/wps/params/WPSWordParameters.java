/*
 * Mutable parameter holder the workbook and presentation parameter classes extend unchanged. Each
 * setter stores its argument as given, with no checks. Fields never set keep Java defaults: null
 * for the texts, the three lists and the data type, and false for the flags.
 */
package com.evtania.app.office.wps.params;

import com.evtania.app.support.Params;

/**
 * How the office program opens a document: view, revisions, user and the blocked actions.
 */
public class WPSWordParameters {
    /**
     * Name of the view the document opens in; stays null until set.
     */
    private String openInView;
    private boolean revisionMode;
    private boolean showReviewPanel;
    private String username;
    private boolean usePenMode;
    private boolean deleteLocalFile;
    private String wpsAppDownloadURL;
    /**
     * Holds the caller's list object itself, so flags changed on that object later are seen
     * through this field too.
     */
    private WPSDisallowedActionList disallowedActionList;
    private WPSMenuBarViewDisabledList menuBarViewDisabledList;
    private WPSMenuBarViewHiddenList menuBarViewHiddenList;
    /**
     * Params.DataType is stored as given, and null is accepted.
     */
    private Params.DataType dataType;

    public void setOpenInView(String openInView) {
        this.openInView = openInView;
    }

    public void setRevisionMode(boolean revisionMode) {
        this.revisionMode = revisionMode;
    }

    public void setShowReviewPanel(boolean showReviewPanel) {
        this.showReviewPanel = showReviewPanel;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsePenMode(boolean usePenMode) {
        this.usePenMode = usePenMode;
    }

    public void setDeleteLocalFile(boolean deleteLocalFile) {
        this.deleteLocalFile = deleteLocalFile;
    }

    public void setWpsAppDownloadURL(String wpsAppDownloadURL) {
        this.wpsAppDownloadURL = wpsAppDownloadURL;
    }

    public void setDisallowedActionList(WPSDisallowedActionList disallowedActionList) {
        this.disallowedActionList = disallowedActionList;
    }

    public void setMenuBarViewDisabledList(WPSMenuBarViewDisabledList menuBarViewDisabledList) {
        this.menuBarViewDisabledList = menuBarViewDisabledList;
    }

    public void setMenuBarViewHiddenList(WPSMenuBarViewHiddenList menuBarViewHiddenList) {
        this.menuBarViewHiddenList = menuBarViewHiddenList;
    }

    public void setDataType(Params.DataType dataType) {
        this.dataType = dataType;
    }
}
