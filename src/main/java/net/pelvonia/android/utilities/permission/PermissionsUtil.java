/*
 * Checks each requested permission and, when all are held, reports them to the listener as
 * granted. Otherwise it asks the system for only the missing ones and reports those as denied at
 * once, without waiting for the user's answer. The answer itself comes back to the activity under
 * REQUEST_CODE, not through this listener.
 */
package net.pelvonia.android.utilities.permission;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限申请：已全部授予时回调permissionGranted；否则向系统申请未授予的权限，并回调permissionDenied
 */
public class PermissionsUtil {

	public static final int REQUEST_CODE = 0x7e57;

	public static void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		// With no permissions passed the list stays empty, so permissionGranted runs with an empty
		// array.
		if (denied.isEmpty()) {
			listener.permissionGranted(permissions);
			return;
		}
		String[] deniedArray = denied.toArray(new String[denied.size()]);
		ActivityCompat.requestPermissions(activity, deniedArray, REQUEST_CODE);
		listener.permissionDenied(deniedArray);
	}
}
