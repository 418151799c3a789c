/*
 * Callback pair reporting which requested permission names were granted and which were denied.
 */
package com.evtania.office.permission;

import android.support.annotation.NonNull;

public interface PermissionListener {

    /**
     *    允许授权操作
     */
   void permissionGranted(@NonNull String[] permissions);
    /**
     *    拒绝授权操作
     */
   void permissionDenied(@NonNull String[] permissions);
}
