/*
 * Lists the three markups for selected text: highlight, strike-through and underline.
 */
package com.evtania.app.vm;

public enum SelectionMarkup {
    HIGHLIGHT, STRIKE_THROUGH, UNDERLINE
}
