/*
 * Receives the list of bookmarks once it has been fetched.
 */
package com.evtania.app.support.callback;

import com.evtania.app.support.appcompat.BookmarkList;

public interface OnBookmarksRetrieved {
    void callback(BookmarkList value);
}
