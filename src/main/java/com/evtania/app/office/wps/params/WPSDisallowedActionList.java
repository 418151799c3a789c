package com.evtania.app.office.wps.params;

/**
 * Actions the office program refuses while the document is open.
 */
public class WPSDisallowedActionList {
    public boolean AT_COPY;
    public boolean AT_CUT;
    public boolean AT_PASTE;
    public boolean AT_EXPORT_AS_PDF;
    public boolean AT_PRINT;
    public boolean AT_SHARE;
    public boolean AT_QUICK_CLOSE_REVISEMODE;
    public boolean AT_EDIT_REVISION;
    public boolean AT_CHANGE_COMMENT_USER;
}
