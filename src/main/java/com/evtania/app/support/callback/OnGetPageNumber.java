/*
 * Receives a page number as a plain int value from the document.
 */
package com.evtania.app.support.callback;

public interface OnGetPageNumber {
    void callback(int value);
}
