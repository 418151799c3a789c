/*
 * Receives the content of one bookmark as a string once it has been fetched.
 */
package com.evtania.app.support.callback;

public interface OnBookmarkContentRetrieved {
    void callback(String value);
}
