/*
 * Opens the ZXing capture screen after asking for the camera permission through PermissionsUtil;
 * if permission is denied, nothing happens.
 */
package net.pelvonia.android.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.zxing.client.android.CaptureActivity;

import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;

public class QRCodeUtil {
    public static void startQRCodeActivity(final Activity activity) {
        startQRCodeActivity(activity, null);
    }

    /**
     * The body shown does not read alertMsg; the permission request and screen launch are the same
     * for both overloads.
     */
    public static void startQRCodeActivity(final Activity activity, String alertMsg) {
        PermissionsUtil.requestPermission(activity, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                // The screen is started with startActivity, not startActivityForResult, so no scan
                // result comes back to the calling activity.
                Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
                activity.startActivity(openCameraIntent);
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
            }
        }, Manifest.permission.CAMERA);
    }
}
