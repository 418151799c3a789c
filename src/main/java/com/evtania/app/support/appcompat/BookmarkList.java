/*
 * Holds a list of bookmark strings for OnBookmarksRetrieved; it is null until setList is called.
 */
package com.evtania.app.support.appcompat;

import java.util.List;

public class BookmarkList {
    private List<String> list;

    public void setList(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
