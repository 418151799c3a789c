package com.evtania.app.res;

public interface AppCompatResource {
    /**
     * The id of the view resource with this name, or 0.
     */
    int id(String name);
}
