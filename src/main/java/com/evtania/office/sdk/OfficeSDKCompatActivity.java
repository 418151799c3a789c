/*
 * Gives each subclass activity its own document SDK instance, initialised in onCreate from
 * licences saved in shared preferences and handed to the library's destroy in onDestroy.
 * Permission handling decides when subclass work begins: postOnPermissionsGranted runs straight
 * from onCreate when both permissions are already held, or later from onRequestPermissionsResult
 * after the user grants them, in which case it receives a null bundle.
 */
package com.evtania.office.sdk;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.evtania.app.support.DocumentsCompatAgent;
import com.evtania.app.support.DocumentsLibrary;
import com.evtania.app.support.appcompat.Product;
import com.evtania.office.permission.PermissionListener;
import com.evtania.office.permission.PermissionsUtil;

/**
 * An activity with its own SDK instance, made with the licences a page stored
 * ("setLicenseInternal"). Once the permissions are granted, postOnPermissionsGranted runs;
 * if the user refuses them, the activity closes.
 */
public abstract class OfficeSDKCompatActivity extends AppCompatActivity {
    protected volatile DocumentsCompatAgent officeSDK;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is private; keys that were never stored pass null licences to init.
        SharedPreferences sp = getSharedPreferences("app_licenses_cordova", 0);
        officeSDK = DocumentsLibrary.getInstance().newSDKInstance(this)
                .init(Product.OFFICE_ENT, sp.getString("license1", null), sp.getString("license2", null));
        // When both permissions are already held, permissionGranted fires synchronously here, so
        // postOnPermissionsGranted runs before onCreate returns.
        PermissionsUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                postOnPermissionsGranted(savedInstanceState);
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
                // the user's answer comes to onRequestPermissionsResult
            }
        }, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, which is handled the same as a
        // refusal.
        if (grantResults.length == 0) {
            finish();
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        // The saved state is not available on this path, so subclasses must cope with a null
        // bundle.
        postOnPermissionsGranted(null);
    }

    protected abstract void postOnPermissionsGranted(@Nullable Bundle savedInstanceState);

    @Override
    protected void onDestroy() {
        // Releases the SDK instance created for this activity in onCreate.
        DocumentsLibrary.getInstance().destroy(this);
        super.onDestroy();
    }
}
