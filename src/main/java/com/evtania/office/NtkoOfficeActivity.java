/*
 * Opens a server-hosted Word document with fixed restrictions once permissions are granted. A
 * background thread waits for the inherited officeSDK field to be set, then reads the file name,
 * URLs and read-only flag from the launching Intent. It passes them to onOpenServerWord, whose
 * callback builds WPSWordParameters. Those parameters block copying, printing and sharing and some
 * insert menus, turn on revision tracking, and pick the app download address by edition.
 */
package com.evtania.office;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.evtania.app.office.wps.params.WPSDisallowedActionList;
import com.evtania.app.office.wps.params.WPSMenuBarViewDisabledList;
import com.evtania.app.office.wps.params.WPSMenuBarViewHiddenList;
import com.evtania.app.office.wps.params.WPSWordParameters;
import com.evtania.app.support.Params;
import com.evtania.app.support.WPSOfficeAgent;
import com.evtania.app.support.callback.WPSWordParametersCallback;
import com.evtania.office.sdk.OfficeSDKCompatActivity;

public class NtkoOfficeActivity extends OfficeSDKCompatActivity {

    /**
     * Download addresses for the editor app, chosen by getWPSDownloadAddress: the first for the
     * PROFESSIONAL edition, the second for any other edition.
     */
    private String wpsAppURLPro = "http://mo.wps.cn/pc-app/Android/moffice_9.2.11_1033_ProCn00110_multidex_245481.apk";
    private String wpsAppURLCn = "http://dl.op.wpscdn.cn/dl/wps/mobile/apk/moffice_11.1.3_2052_cn00563_multidex_bf33c62487.apk";

    @Override
    protected void postOnPermissionsGranted(@Nullable Bundle savedInstanceState) {
        // The work runs off the main thread because it sleeps in 100 ms steps until the parent
        // class sets officeSDK; any exception, including an interrupt, is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // wait until the SDK agent is available
                    while (officeSDK == null) {
                        Thread.sleep(100);
                    }
                    String fileName = getIntent().getStringExtra("fileName");
                    getIntent().getStringExtra("fileType");
                    String fileUrl = getIntent().getStringExtra("fileUrl");
                    String uploadUrl = getIntent().getStringExtra("uploadUrl");
                    // Defaults to true, so an Intent without a readOnly extra opens the document
                    // in the "ReadOnly" view.
                    boolean readOnly = getIntent().getBooleanExtra("readOnly", true);

                    onOpenServerWord(fileName,fileUrl,uploadUrl,readOnly);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Expects officeSDK to be non-null. The parameters are built lazily inside prepare, no extra
     * form fields are passed (null), and the LATEST office version is requested.
     */
    public void onOpenServerWord(String fileName,String fileUrl,String uploadUrl,boolean readOnly) {
        officeSDK.withParameters(new WPSWordParametersCallback() {
            @Override
            public WPSWordParameters prepare() {
                WPSWordParameters wordParameters = new WPSWordParameters();
                wordParameters.setOpenInView(readOnly ? "ReadOnly" : "Normal"); // 只读时以只读视图打开，否则打开默认视图
                wordParameters.setRevisionMode(true); // 默认启用痕迹

                wordParameters.setShowReviewPanel(true); //默认显示批注窗格
                wordParameters.setUsername("示例科技");

                // 当使用在线 WPS 应用时，该 URL 用于下载 WPS 应用到终端设备
                wordParameters.setWpsAppDownloadURL(getWPSDownloadAddress());

                WPSDisallowedActionList disallowedActionList = new WPSDisallowedActionList();
                disallowedActionList.AT_COPY = true;  // 禁止复制
                disallowedActionList.AT_CUT = true;   // 禁止剪切
                disallowedActionList.AT_PASTE = true; // 禁止粘贴复制内容
                disallowedActionList.AT_EXPORT_AS_PDF = true; // 禁止转换为 PDF
                disallowedActionList.AT_PRINT = true; // 禁止打印
                disallowedActionList.AT_SHARE = true; // 禁止文件分享
                wordParameters.setDisallowedActionList(disallowedActionList);

                WPSMenuBarViewDisabledList menuBarViewDisabledList = new WPSMenuBarViewDisabledList();
                menuBarViewDisabledList.VT_FILE_SHARE = true;  // 禁用文件分享功能
                menuBarViewDisabledList.VT_INSERT_PICTURE = true; // 禁用插入图片功能
                menuBarViewDisabledList.VT_INSERT_TABLE = true; // 禁用插入表格功能
                menuBarViewDisabledList.VT_INSERT_SHAPE = true; // 禁用插入形状
                wordParameters.setMenuBarViewDisabledList(menuBarViewDisabledList);

                WPSMenuBarViewHiddenList menuBarViewHiddenList = new WPSMenuBarViewHiddenList();
                menuBarViewHiddenList.VT_REVIEW_SPELLCHECK = true;  // 隐藏拼写检查
                menuBarViewHiddenList.VT_REVIEW_MODIFY_USERNAME = true;  // 隐藏修改用户名
                menuBarViewHiddenList.VT_FILE_SHARE = true;  // 隐藏文件分享功能
                wordParameters.setMenuBarViewHiddenList(menuBarViewHiddenList);

                wordParameters.setDataType(Params.DataType.FILE);

                return wordParameters;
            }
        }).openServerWordDocument(fileName, fileUrl, uploadUrl, null, Params.OfficeVersion.LATEST);
    }

    /**
     * Returns null while officeSDK is not yet set; otherwise the PROFESSIONAL edition maps to
     * wpsAppURLPro and every other edition to wpsAppURLCn.
     */
    private String getWPSDownloadAddress() {
        if (officeSDK != null) {
            return officeSDK.getWPSAppEdition() == WPSOfficeAgent.WPSAppEdition.PROFESSIONAL ? wpsAppURLPro : wpsAppURLCn;
        }
        return null;
    }
}
