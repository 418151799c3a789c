/*
 * Callback pair reporting which requested permissions were granted and which were denied.
 */
package com.garvetec.filechooser.permission;

import android.support.annotation.NonNull;

public interface PermissionListener {

    void permissionGranted(@NonNull String[] permission);
    void permissionDenied(@NonNull String[] permission);
}
