/*
 * Checks the office document path up to where the document component refuses to open. The tests
 * cover licences stored from page calls, the refusal toast with its serial-number dialog, opens
 * that show nothing because of the extension's case or a missing permission, the custom-property
 * broadcast and the installed-app report. Each test starts with the permissions granted, and one
 * test then denies one of them.
 */
package com.evtania.office;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import com.evtania.app.support.DocumentsCompatAgent;
import com.evtania.app.support.DocumentsLibrary;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.web.launcher.OfficeWebLauncherImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NtkoOfficeTest {
    private static final String URL = "http://127.0.0.1:18080/files/report.docx";
    private static final String UPLOAD = "http://127.0.0.1:18080/files/upload";

    @Before
    public void grantPermissions() {
        // Granted before each test; one test denies READ_PHONE_STATE afterwards to reach the
        // branch without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Waits (the activity opens from a worker thread) until the SDK's refusal shows.
     */
    private static void awaitRefusal() throws InterruptedException {
        // Polls for up to 400 rounds of 50 ms, about 20 seconds, running the main looper each
        // round so the toast that the worker's code posts can appear.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("无效的序列号", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请输入序列号", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void serverWordDocumentWithThePageLicencesIsRefusedWithTheSdkDialog() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The two null serials leave the open to the licences the page stores below.
        DocumentsCompatAgent sdk = DocumentsLibrary.getInstance().newSDKInstance(page).init(Product.OFFICE_ENT, null, null);
        // The licence call stores both values in the page's licence preferences and finishes the
        // page, as the checks below show.
        OfficeWebLauncherImpl.withJSON(page, new JSONObject()
                .put("invoke", "setLicenseInternal").put("license1", "LIC-0001").put("license2", "WPS-0002")).launch(sdk);
        SharedPreferences sp = page.getSharedPreferences("app_licenses_cordova", Context.MODE_PRIVATE);
        assertEquals("LIC-0001", sp.getString("license1", null));
        assertEquals("WPS-0002", sp.getString("license2", null));
        assertTrue(page.isFinishing());

        Intent intent = new Intent(page, NtkoOfficeActivity.class)
                .putExtra("fileName", "report.docx").putExtra("fileType", ".docx")
                .putExtra("fileUrl", URL).putExtra("uploadUrl", UPLOAD).putExtra("readOnly", false);
        // Opening with the stored licences still ends in the refusal, and no other activity is
        // started.
        Robolectric.buildActivity(NtkoOfficeActivity.class, intent).setup();
        awaitRefusal();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDocumentIsRefusedAndASerialEnteredInTheDialogStaysRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NtkoOfficeUtils utils = new NtkoOfficeUtils(activity, "SN-1234", "WPS-1234");
        utils.openWebFile(activity, ".xlsx", "report.xlsx", URL, UPLOAD, true, false);
        // The refusal is shown through the main looper, so the looper is run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无效的序列号", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ANY-SERIAL");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reset, so the toast read next cannot be the one from the first attempt.
        ShadowToast.reset();
        utils.openWebFile(activity, ".docx", "report.docx", URL, UPLOAD, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无效的序列号", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownFileTypesAndMissingPermissionsOpenNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NtkoOfficeUtils utils = new NtkoOfficeUtils(activity, "SN-1234", "WPS-1234");
        // An upper-case extension is not recognised, so no toast appears.
        utils.openWebFile(activity, ".DOCX", "report.docx", URL, UPLOAD, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Without this permission the open also stops silently, with no toast and no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        utils.openWebFile(activity, ".docx", "report.docx", URL, UPLOAD, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launcherSendsThePagePropertiesRefusesDocumentsAndReportsTheWpsEdition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentsCompatAgent sdk = DocumentsLibrary.getInstance().newSDKInstance(activity).init(Product.OFFICE_ENT, "SN", "WPS");
        OfficeWebLauncherImpl.withJSON(activity, new JSONObject().put("invoke", "openWordFromURLInternal")
                .put("fileName", "report.docx").put("downloadURL", URL).put("uploadURL", UPLOAD)
                .put("properties", new JSONObject().put("docId", "42"))).launch(sdk);
        // The page properties go out first as a broadcast with a Size count and with keys and
        // values numbered from 1.
        Intent properties = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("RH.SetCustomProperties", properties.getAction());
        assertEquals(1, properties.getIntExtra("Size", 0));
        assertEquals("docId", properties.getStringExtra("Key1"));
        assertEquals("42", properties.getStringExtra("Value1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无效的序列号", ShadowToast.getTextOfLatestToast());

        // The check version value picks which edition is looked for; with no matching package
        // installed a not-installed toast appears.
        OfficeWebLauncherImpl.withJSON(activity, new JSONObject().put("invoke", "isWPSAppInstalledInternal")
                .put("wpsAppCheckVersion", "Cn")).launch(sdk);
        assertEquals("WPS 个人版应用尚未安装", ShadowToast.getTextOfLatestToast());
        PackageInfo wps = new PackageInfo();
        // With this package installed, the check without a version reports the other edition as
        // installed.
        wps.packageName = "com.kingsoft.moffice_pro";
        shadowOf(activity.getPackageManager()).installPackage(wps);
        OfficeWebLauncherImpl.withJSON(activity, new JSONObject().put("invoke", "isWPSAppInstalledInternal")).launch(sdk);
        assertEquals("WPS 企业版应用已安装", ShadowToast.getTextOfLatestToast());
        // Unlike the licence call, these calls leave the activity alive.
        assertFalse(activity.isDestroyed());
    }
}
