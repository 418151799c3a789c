package com.evtania.office.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    /**
     * Tells the listener at once when every permission is held. Otherwise it asks the user for the
     * missing ones and reports those denied for now; the caller may try again once granted.
     */
    public static void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.permissionGranted(permissions);
        } else {
            String[] denied = missing.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity, denied, 0);
            listener.permissionDenied(denied);
        }
    }
}
