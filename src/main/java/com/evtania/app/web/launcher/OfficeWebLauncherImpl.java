/*
 * Turns a JSON request into a single office-document action on an Activity that is held weakly.
 * setup parses the JSON into an OfficeArgsExtractor and broadcasts any user-defined properties.
 * launch then moves to the UI thread, where launchInternal reads the extractor's values, registers
 * any named data-provider classes, and branches on the invoke string. Depending on that string it
 * creates or opens a Word, Excel, PowerPoint or PDF document, stores licence strings, or reports
 * whether the editor app is installed. setup and launch skip all work that needs the Activity once
 * it has been collected.
 */
package com.evtania.app.web.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.evtania.app.office.wps.params.WPSWordParameters;
import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.DocumentsCompatAgent;
import com.evtania.app.support.DocumentsLibrary;
import com.evtania.app.support.Params;
import com.evtania.app.support.WPSOfficeAgent;
import com.evtania.app.support.appcompat.DocumentDataProvider;
import com.evtania.app.support.callback.WPSWordParametersCallback;
import com.evtania.app.web.args.OfficeArgsExtractor;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through the two static factories, since the constructor is private.
 */
public class OfficeWebLauncherImpl implements OfficeWebLauncher {
    public static final String TAG = "示例 移动编辑";

    /**
     * Weak so that a pending launch does not keep a finished Activity alive; each method re-reads
     * it and skips its work when get() returns null.
     */
    private WeakReference<Activity> activityReference;

    private OfficeArgsExtractor argsExtractor = new OfficeArgsExtractor();

    private OfficeWebLauncherImpl(Activity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    /**
     * Parses the JSON at once, so the custom-properties broadcast is sent while building, before
     * launch is ever called.
     */
    public static OfficeWebLauncher withJSON(Activity activity, JSONObject jsonObject) throws JSONException {
        OfficeWebLauncherImpl launcher = new OfficeWebLauncherImpl(activity);
        launcher.setup(jsonObject);
        return launcher;
    }

    /**
     * Uses the given extractor as it is; setup is not run here, so no custom-properties broadcast
     * is sent unless the caller calls setup itself.
     */
    public static OfficeWebLauncher withArgsExtractor(Activity activity, OfficeArgsExtractor argsExtractor) throws JSONException {
        OfficeWebLauncherImpl launcher = new OfficeWebLauncherImpl(activity);
        launcher.argsExtractor = argsExtractor;
        return launcher;
    }

    @Override
    public void setup(JSONObject jsonObject) throws JSONException {
        // Extraction comes first so the getters below and in launchInternal read this JSON's
        // values; a JSONException propagates out before anything is broadcast.
        argsExtractor.extract(jsonObject);

        Activity activity = activityReference.get();
        if (activity != null) {
            Map<String, String> properties = argsExtractor.getUserDefinedProperties();
            if (properties != null && !properties.isEmpty()) {
                Set<String> keySet = properties.keySet();
                int len = keySet.size();
                // Pairs are flattened into numbered extras starting at 1: properties {a=x, b=y}
                // give Size=2, Key1=a, Value1=x, Key2=b, Value2=y, in the map's iteration order.
                Intent intent = new Intent("RH.SetCustomProperties");
                intent.putExtra("Size", len);
                int index = 0;
                for (String key : keySet) {
                    index++;
                    intent.putExtra("Key"+index, key);
                    intent.putExtra("Value"+index, properties.get(key));
                }
                activity.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void launch(final DocumentsCompatAgent sdk) {
        Activity activity = activityReference.get();
        if (activity != null) {
            // Runs on the UI thread because launchInternal may show a Toast and finish the
            // Activity; it looks the Activity up again because it may be gone by the time the
            // Runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchInternal(sdk);
                }
            });
        }
    }

    private void launchInternal(DocumentsCompatAgent sdk) {
        Activity activity = activityReference.get();
        if (activity != null) {
            argsExtractor.getType();
            final String invoke = argsExtractor.getInvoke();
            String name = argsExtractor.getFileName();
            String local = argsExtractor.getLocalFilePath();
            String url = argsExtractor.getDownloadURL();
            String uploadUrl = argsExtractor.getUploadURL();
            String userName = argsExtractor.getUsername();
            CustomFields customHeaders = argsExtractor.getHttpHeaders();
            CustomFields extraBody = argsExtractor.getFormFields();
            Params.OfficeVersion version = argsExtractor.getOfficeVersion();
            final WPSWordParameters wordParameters = argsExtractor.getWordParameters();
            PDFSettings pdfSettings = argsExtractor.getPdfSettings();
            // Each listed class name is registered in turn before any document call; names that
            // fail to load or have the wrong type are skipped inside registerDataProvider.
            List<String> dataProviders = argsExtractor.getDataProviderClass();
            if (dataProviders != null && !dataProviders.isEmpty()) {
                for (String provider : dataProviders) {
                    registerDataProvider(activity, provider);
                }
            }

            // Headers are set for every invoke value, including the branches that open no
            // document.
            sdk.withHttpHeaders(customHeaders);

            // Word, Excel and PowerPoint requests are matched by exact name, and only the Word
            // branches pass the extracted WPSWordParameters, through a callback that returns the
            // same captured object on each prepare call; an unrecognised invoke value takes no
            // action.
            if ("createNewWordInternal".equals(invoke)) {
                sdk.withParameters(new WPSWordParametersCallback() {
                    @Override
                    public WPSWordParameters prepare() {
                        return wordParameters;
                    }
                }).createNewWordDocument(name, uploadUrl, extraBody);
            } else if ("openWordFromDiskInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .withParameters(new WPSWordParametersCallback() {
                            @Override
                            public WPSWordParameters prepare() {
                                return wordParameters;
                            }
                        })
                        .openLocalWordDocument(name, local, uploadUrl, extraBody, version);
            } else if ("openWordFromURLInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .withParameters(new WPSWordParametersCallback() {
                            @Override
                            public WPSWordParameters prepare() {
                                return wordParameters;
                            }
                        })
                        .openServerWordDocument(name, url, uploadUrl, extraBody, version);
            } else if ("createNewExcelInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .createNewExcelDocument(name, uploadUrl, extraBody);
            } else if ("openExcelFromURLInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .openServerExcelDocument(name, url, uploadUrl, extraBody, version);
            } else if ("openExcelFromDiskInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .openLocalExcelDocument(name, local, uploadUrl, extraBody, version);
            } else if ("createNewPowerPointInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .createNewPowerPointDocument(name, uploadUrl, extraBody);
            } else if ("openPowerPointFromURLInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .openServerPowerPointDocument(name, url, uploadUrl, extraBody, version);
            } else if ("openPowerPointFromDiskInternal".equals(invoke)) {
                sdk.withHttpHeaders(customHeaders)
                        .openLocalPowerPointDocument(name, local, uploadUrl, extraBody, version);
            } else if (invoke.contains("openPDF")) {
                Params params = new Params();
                params.setRawFileType(Params.RawFileType.PDF);
                params.setDocumentUploadAddress(uploadUrl);
                params.setDocumentTitle(name);
                params.setDocumentTitle(name);
                params.setSessionUser(userName);
                params.setViewMode("Normal");
                if (invoke.contains("FromURL")) {
                    params.setSourceType(Params.SourceType.REMOTE);
                    params.setDocumentRemoteAddress(url);
                    sdk.withHttpHeaders(customHeaders).openServerPDFDocument(params, pdfSettings, extraBody);
                } else if (invoke.contains("FromDisk")) {
                    params.setSourceType(Params.SourceType.LOCAL);
                    params.setDocumentLocalAddress(local);
                    sdk.withHttpHeaders(customHeaders).openLocalPDFDocument(params, pdfSettings, extraBody);
                }
            } else if ("setLicenseInternal".equals(invoke)) {
                // Mode 0 is MODE_PRIVATE, so the licence strings go to a preferences file private
                // to the app; the Activity finishes straight after because this invoke opens no
                // document.
                SharedPreferences sp = activity.getSharedPreferences("app_licenses_cordova", 0);
                sp.edit()
                        .putString("license1", argsExtractor.getLicense1())
                        .putString("license2", argsExtractor.getLicense2())
                        .apply();

                activity.finish();
            } else if ("isWPSAppInstalledInternal".equals(invoke)) {
                // Any edition text other than "Cn" maps to PROFESSIONAL, so the Toast names one of
                // the two editions and says whether it is installed.
                WPSOfficeAgent.WPSAppEdition edition = translateWPSEdition(argsExtractor.getWpsAppCheckVersion());
                boolean installed = sdk.isWPSAppInstalled(activity.getPackageManager(), edition);
                String text = null;
                switch (edition) {
                    case PROFESSIONAL:
                        text = "WPS 企业版应用" + (installed ? "已安装" : "尚未安装");
                        break;
                    case PERSONAL:
                        text = "WPS 个人版应用" + (installed ? "已安装" : "尚未安装");
                        break;
                }
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

                activity.finish();
            }
        }
    }

    /**
     * Loads the class by name and registers it only when it is DocumentDataProvider or a subtype
     * of it; an unknown name or any exception during loading is swallowed, and that name is
     * skipped.
     */
    private void registerDataProvider(Context context, String className) {
        Class<?> baseProvider = DocumentDataProvider.class;
        Class<?> replacementProvider = null;

        try {
            Class<?> providerClass = Class.forName(className);
            if (baseProvider.isAssignableFrom(providerClass)) {
                replacementProvider = providerClass;
            }
        } catch (Exception e) {
            // nop
        }

        if (replacementProvider != null) {
            DocumentsLibrary.getInstance().registerDocumentDataProvider(context, replacementProvider);
        }
    }

    /**
     * The match ignores case, so "cn" or "CN" give PERSONAL; null, empty or any other text gives
     * PROFESSIONAL, since equalsIgnoreCase returns false for null.
     */
    private WPSOfficeAgent.WPSAppEdition translateWPSEdition(String inputEdition) {
        if ("Cn".equalsIgnoreCase(inputEdition)) {
            return WPSOfficeAgent.WPSAppEdition.PERSONAL;
        }
        return WPSOfficeAgent.WPSAppEdition.PROFESSIONAL;
    }
}
