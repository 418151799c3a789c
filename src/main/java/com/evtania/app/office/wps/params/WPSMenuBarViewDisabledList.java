/*
 * Public boolean flags, one per menu item of the office program, where true marks that item
 * disabled. Every flag starts false, so a new instance disables nothing.
 */
package com.evtania.app.office.wps.params;

/**
 * Menu items the office program shows greyed out.
 */
public class WPSMenuBarViewDisabledList {
    public boolean VT_FILE_SHARE;
    public boolean VT_INSERT_PICTURE;
    public boolean VT_INSERT_SHAPE;
    public boolean VT_INSERT_TABLE;
    public boolean VT_MENU_REVIEW;
    public boolean VT_REVIEW_SHOW;
    public boolean VT_REVIEW_ENTERREVISEMODE;
    public boolean VT_REVIEW_EXITREVISEMODE;
    public boolean VT_REVIEW_ACCEPTALLREVISIONS;
    public boolean VT_REVIEW_REJECTALLREVISIONS;
    public boolean VT_REVIEW_MODIFY_USERNAME;
}
