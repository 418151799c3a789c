/*
 * Public boolean flags, one per menu item, where true hides that item. Every flag starts false, so
 * a new instance hides nothing.
 */
package com.evtania.app.office.wps.params;

/**
 * Menu items the office program leaves out.
 */
public class WPSMenuBarViewHiddenList {
    public boolean VT_FILE_SHARE;
    public boolean VT_MENU_REVIEW;
    public boolean VT_REVIEW_SHOW;
    public boolean VT_REVIEW_SPELLCHECK;
    public boolean VT_REVIEW_ENTERREVISEMODE;
    public boolean VT_REVIEW_EXITREVISEMODE;
    public boolean VT_REVIEW_ACCEPTALLREVISIONS;
    public boolean VT_REVIEW_REJECTALLREVISIONS;
    public boolean VT_REVIEW_MODIFY_USERNAME;
}
