package net.pelvonia.android.utilities.permission;

import android.support.annotation.NonNull;

/**
 * 权限申请回调
 */
public interface PermissionListener {
    /**
     * 请求权限被同意的方法
     *
     * @param permissions
     */
    void permissionGranted(@NonNull String[] permissions);

    /**
     * 请求权限被拒绝的方法
     *
     * @param permissions
     */
    void permissionDenied(@NonNull String[] permissions);
}
