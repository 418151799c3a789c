/*
 * Looks up view ids by name in the platform resource table, inside the package given at
 * construction. Resources.getIdentifier returns 0 when no id of that name exists.
 */
package com.evtania.app.res;

import android.content.res.Resources;

public class AppCompatResourceImpl implements AppCompatResource {
    private final Resources resources;
    private final String packageName;

    public AppCompatResourceImpl(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    @Override
    public int id(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }
}
