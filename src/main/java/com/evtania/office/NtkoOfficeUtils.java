/*
 * Wraps a document SDK so that one activity can open remote Word, Excel, PowerPoint and PDF files.
 * The constructor stores the activity and serial numbers and calls initOfficeSDK, which registers
 * this object as the destroy callback, registers two data providers and builds officeSDK with a
 * lifecycle listener. openWebFile requests permissions, then picks an opener by file extension;
 * the Word, Excel and PowerPoint openers share getOfficeParam for revision-mode and menu settings.
 * When a PDF opens, the listener asks for its stamps, and onStampsRetrieved logs them.
 * onSDKDestroy rebuilds the SDK when the destroyed context is this activity; userName and
 * wpsAppDownloadURL are read at open time, so set them before calling openWebFile.
 */
package com.evtania.office;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.evtania.app.office.wps.params.WPSDisallowedActionList;
import com.evtania.app.office.wps.params.WPSExcelParameters;
import com.evtania.app.office.wps.params.WPSMenuBarViewDisabledList;
import com.evtania.app.office.wps.params.WPSMenuBarViewHiddenList;
import com.evtania.app.office.wps.params.WPSPresentationParameters;
import com.evtania.app.office.wps.params.WPSWordParameters;
import com.evtania.app.pdf.PDFDrawType;
import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.pdf.PDFStampItem;
import com.evtania.app.pdf.PDFViewContext;
import com.evtania.app.support.DocumentsCompatAgent;
import com.evtania.app.support.DocumentsLibrary;
import com.evtania.app.support.Params;
import com.evtania.app.support.WPSOfficeAgent;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.support.callback.LifecycleListener;
import com.evtania.app.support.callback.WPSExcelParametersCallback;
import com.evtania.app.support.callback.WPSPresentationParametersCallback;
import com.evtania.app.support.callback.WPSWordParametersCallback;
import com.evtania.office.examples.provider.MyEncryptedServerFileProvider;
import com.evtania.office.examples.provider.MyEncryptedServerFileStreamProvider;
import com.evtania.office.permission.PermissionListener;
import com.evtania.office.permission.PermissionsUtil;
import com.evtania.office.sdk.OfficeSDKLifecycleListener;

import java.util.Map;

/**
 * Acts as the library's destroy callback, through onSDKDestroy and getSDKContext, and as the PDF
 * stamp receiver, through onStampsRetrieved.
 */
public class NtkoOfficeUtils implements DocumentsLibrary.DestroyCallback, PDFViewContext.StampsInfoRetrieveCallback {
    /**
     * Passed as the session user for PDFs and as the username for office documents; it stays null
     * unless assigned.
     */
    public String userName;
    public String serialNumber;
    public String wpsSerialNumber;
    public String wpsAppDownloadURL;
    private Activity context;
    /**
     * Null before initOfficeSDK and after destroySDK. The opener methods dereference it without a
     * check.
     */
    private DocumentsCompatAgent officeSDK;

    public NtkoOfficeUtils(Activity context, String serialNumber, String wpsSerialNumber) {
        if (this.context != null && !this.context.equals(context)) destroySDK();
        this.context = context;
        this.serialNumber = serialNumber;
        this.wpsSerialNumber = wpsSerialNumber;
        initOfficeSDK();
    }

    /**
     * Builds only when officeSDK is null, so repeated calls do nothing until destroySDK clears it.
     */
    public void initOfficeSDK() {
        if (context != null && officeSDK == null) {
            DocumentsLibrary documentsLibrary = DocumentsLibrary.getInstance();
            // Registering here is what makes the library call onSDKDestroy and getSDKContext on
            // this object.
            documentsLibrary.addSDKDestroyCallback(this);
            documentsLibrary.registerDocumentDataProvider(context, MyEncryptedServerFileProvider.class);
            documentsLibrary.registerDocumentDataProvider(context, MyEncryptedServerFileStreamProvider.class);
            // Chained setup: init with the enterprise product and both serial numbers, then attach
            // lifecycleListener, which holds the opened-document hooks.
            officeSDK = documentsLibrary.newSDKInstance(context)
                    .init(Product.OFFICE_ENT,
                            serialNumber,
                            wpsSerialNumber)
                    .setLifecycleListener(lifecycleListener);
            // This is a static call on Params, not a setting on officeSDK. The three strings are
            // passed in this order.
            Params.setConfidentialFileWarnings(new String[]{
                    "正在打开的文档属于机密文档", "请勿和他人以任何方式有意或者无意分享此文件的内容", "擅自保存和分发机密文档属于违法行为"
            });
            // All three networking timeouts get the same value, 20.
            officeSDK.setNetworkingConnectTimeout(20);
            officeSDK.setNetworkingReadTimeout(20);
            officeSDK.setNetworkingWriteTimeout(20);
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor calls initOfficeSDK.
     */
    private final LifecycleListener lifecycleListener = new OfficeSDKLifecycleListener() {
        @Override
        public void onWPSClientServiceStopped() {
            // Posts to the main looper so the Toast is created on a looper thread, whatever thread
            // the service-stopped callback arrives on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "WPS 客户端服务已被操作系统终结，查阅文档功能将不可用。", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onDocumentOpened(int index, Params.RawFileType rawFileType) {
            super.onDocumentOpened(index, rawFileType);
            // Only PDFs start stamp retrieval; the result is delivered to onStampsRetrieved.
            if (Params.RawFileType.PDF == rawFileType) {
                PDFViewContext pdfViewContext = officeSDK.getPDFViewContext();
                if (pdfViewContext != null) {
                    // The callback is set before retrieveStamps so that the result has a receiver.
                    pdfViewContext.setStampsInfoRetrieveCallback(NtkoOfficeUtils.this);
                    pdfViewContext.retrieveStamps();
                }
            }
        }
    };

    public void destroySDK() {
        if (officeSDK != null) {
            // Nulling officeSDK afterwards is what lets a later initOfficeSDK build a new
            // instance.
            DocumentsLibrary.getInstance().destroy(context);
            officeSDK = null;
        }
    }

    /**
     * fileType must match a case exactly, including the leading dot and lower case: ".docx" opens
     * Word, but "docx" or ".DOCX" opens nothing. A null fileType throws NullPointerException
     * inside the switch. showReviewPanel is not passed to the PDF opener.
     */
    public void openWebFile(final Activity activity, final String fileType, final String fileName, final String fileUrl, final String uploadUrl,
                            final boolean readOnly, final boolean showReviewPanel) {
        // Opening happens only from the permission-granted path.
        checkPermissions(activity, new Callback() {
            @Override
            public void doSth() {
                switch (fileType) {
                    case ".doc":
                    case ".docx":
                        onOpenServerWord(fileName, fileUrl, uploadUrl, readOnly, showReviewPanel);
                        break;
                    case ".xlsx":
                    case ".xls":
                        openServerExcelDocument(fileName, fileUrl, uploadUrl, readOnly, showReviewPanel);
                        break;
                    case ".ppt":
                    case ".pptx":
                        openServerPPTDocument(fileName, fileUrl, uploadUrl, readOnly, showReviewPanel);
                        break;
                    case ".pdf":
                        onOpenServerPDF(fileName, fileUrl, uploadUrl, readOnly);
                        break;
                }
            }
        });
    }

    private void onOpenServerWord(final String fileName, final String fileUrl, final String fileUploadUrl, final boolean isReadOnly,
                                  final boolean showMenu) {
        // withParameters takes a callback whose prepare builds the parameters. Word and PowerPoint
        // request OfficeVersion.LATEST, while Excel requests COMPATIBLE.
        officeSDK.withParameters(new WPSWordParametersCallback() {
            @Override
            public WPSWordParameters prepare() {
                return getOfficeParam(new WPSWordParameters(), isReadOnly, showMenu);
            }
        }).openServerWordDocument(fileName, fileUrl, fileUploadUrl, null, Params.OfficeVersion.LATEST);
    }

    private void onOpenServerPDF(String fileName, String fileUrl, String fileUploadUrl, boolean isReadOnly) {
        PDFSettings pdfSettings = new PDFSettings();
        pdfSettings.setReadOnly(isReadOnly);
        // Annotations default to blue ink with thickness 16.
        pdfSettings.setAnnotationColor(Color.BLUE);
        pdfSettings.setAnnotationThickness(16.f);
        pdfSettings.setHideActionButton(true);
        pdfSettings.setDrawType(PDFDrawType.DEFAULT);
        pdfSettings.setEnableEbenStylusPad(false);
        pdfSettings.setSecureAnnotations(false);
        pdfSettings.setDeleteLocalFile(true);//关闭文档时删除本地文件
        pdfSettings.setShowProgressDialogOnUploading(true);
        // Warning text shown when the user tries to cancel the upload of the annotated PDF.
        pdfSettings.setWarningOnCancelUploading("文档内容必须和OA中保存的批注一致，请不要取消上传，否则会出现不可预知的问题！");

        pdfSettings.setHistoricalStampsPreserved(false);
        pdfSettings.setSaveAnnotationOnViewTouch(true); // 是否在触摸事件时自动保存

        // REMOTE source: the file is downloaded from fileUrl and uploaded back to fileUploadUrl.
        Params params = new Params(Params.SourceType.REMOTE);
        params.setRawFileType(Params.RawFileType.PDF);
        params.setDocumentRemoteAddress(fileUrl);
        params.setDocumentUploadAddress(fileUploadUrl);
        params.setDocumentTitle(fileName);
        params.setSessionUser(userName);
        // Uses the same "ReadOnly" and "Normal" strings as setOpenInView in getOfficeParam.
        params.setViewMode(isReadOnly ? "ReadOnly" : "Normal");

        officeSDK.openServerPDFDocument(params, pdfSettings, null);
    }

    private void openServerExcelDocument(final String fileName, final String fileUrl, final String fileUploadUrl, final boolean isReadOnly,
                                         final boolean showMenu) {
        officeSDK.withParameters(new WPSExcelParametersCallback() {
            @Override
            public WPSExcelParameters prepare() {
                // getOfficeParam is declared for WPSWordParameters, so this compiles only because
                // WPSExcelParameters is a subtype. The cast returns the same object that was
                // passed in.
                return (WPSExcelParameters) getOfficeParam(new WPSExcelParameters(), isReadOnly, showMenu);
            }
        }).openServerExcelDocument(fileName, fileUrl, fileUploadUrl, null, Params.OfficeVersion.COMPATIBLE);
    }

    private void openServerPPTDocument(final String fileName, final String fileUrl, final String fileUploadUrl, final boolean isReadOnly,
                                       final boolean showMenu) {
        officeSDK.withParameters(new WPSPresentationParametersCallback() {
            @Override
            public WPSPresentationParameters prepare() {
                // Same pattern as Excel: the presentation parameters go through the Word parameter
                // builder and are cast back.
                return (WPSPresentationParameters) getOfficeParam(new WPSPresentationParameters(), isReadOnly, showMenu);
            }
        }).openServerPresentationDocument(fileName, fileUrl, fileUploadUrl, null, Params.OfficeVersion.LATEST);
    }

    private WPSWordParameters getOfficeParam(WPSWordParameters wpsWordParameters, final boolean isReadOnly, final boolean showMenu) {
        // Read-only is honoured only when the professional edition is installed. For example,
        // isReadOnly=true without that edition gives "Normal" mode.
        boolean openInReadOnlyMode = isReadOnly && officeSDK.isWPSAppInstalled(context.getApplication().getPackageManager(), WPSOfficeAgent.WPSAppEdition.PROFESSIONAL);

        wpsWordParameters.setOpenInView(openInReadOnlyMode ? "ReadOnly" : "Normal");
        // Revision mode is always on. The lists below block turning it off or editing revisions.
        wpsWordParameters.setRevisionMode(true);
        wpsWordParameters.setShowReviewPanel(showMenu);
        wpsWordParameters.setUsername(userName);
        wpsWordParameters.setUsePenMode(false);
        wpsWordParameters.setDeleteLocalFile(true);// 关闭时移除本地文件
        wpsWordParameters.setWpsAppDownloadURL(wpsAppDownloadURL);

        WPSDisallowedActionList wpsDisallowedActionList = new WPSDisallowedActionList();
        // Blocks quick exit from revise mode, editing revisions and changing the comment user.
        wpsDisallowedActionList.AT_QUICK_CLOSE_REVISEMODE = true;
        wpsDisallowedActionList.AT_EDIT_REVISION = true;
        wpsDisallowedActionList.AT_CHANGE_COMMENT_USER = true;
        wpsWordParameters.setDisallowedActionList(wpsDisallowedActionList);

        WPSMenuBarViewDisabledList wpsMenuBarViewDisabledList = new WPSMenuBarViewDisabledList();
        // Each review item listed here is set in both the disabled list and the hidden list.
        wpsMenuBarViewDisabledList.VT_REVIEW_SHOW = true;
        wpsMenuBarViewDisabledList.VT_REVIEW_ENTERREVISEMODE = true;
        wpsMenuBarViewDisabledList.VT_REVIEW_EXITREVISEMODE = true;
        wpsMenuBarViewDisabledList.VT_REVIEW_ACCEPTALLREVISIONS = true;
        wpsMenuBarViewDisabledList.VT_REVIEW_REJECTALLREVISIONS = true;
        wpsMenuBarViewDisabledList.VT_REVIEW_MODIFY_USERNAME = true;
        // True unless the document opens read-only. For example, read-only on a professional
        // install gives false, so the review menu stays available; otherwise it is disabled and,
        // below, hidden.
        wpsMenuBarViewDisabledList.VT_MENU_REVIEW = !openInReadOnlyMode; //动态设置
        wpsWordParameters.setMenuBarViewDisabledList(wpsMenuBarViewDisabledList);

        // Mirrors the disabled list item for item, so the affected review items are both greyed
        // out and removed.
        WPSMenuBarViewHiddenList wpsMenuBarViewHiddenList = new WPSMenuBarViewHiddenList();
        wpsMenuBarViewHiddenList.VT_REVIEW_SHOW = true;
        wpsMenuBarViewHiddenList.VT_REVIEW_ENTERREVISEMODE = true;
        wpsMenuBarViewHiddenList.VT_REVIEW_EXITREVISEMODE = true;
        wpsMenuBarViewHiddenList.VT_REVIEW_ACCEPTALLREVISIONS = true;
        wpsMenuBarViewHiddenList.VT_REVIEW_REJECTALLREVISIONS = true;
        wpsMenuBarViewHiddenList.VT_REVIEW_MODIFY_USERNAME = true;
        wpsMenuBarViewHiddenList.VT_MENU_REVIEW = !openInReadOnlyMode; //动态设置
        wpsWordParameters.setMenuBarViewHiddenList(wpsMenuBarViewHiddenList);

        // Declares the document data as a file, set last on every office parameter object.
        wpsWordParameters.setDataType(Params.DataType.FILE);
        return wpsWordParameters;
    }

    private void checkPermissions(final Activity activity, final Callback callback) {
        // The callback runs only if all the listed permissions are granted.
        PermissionsUtil.requestPermission(activity, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                callback.doSth();
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {

            }
        }, Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onStampsRetrieved(Map<Integer, SparseArray<PDFStampItem>> pages) {
        // Keys are zero-based page indexes shown one-based. For example, key 0 with two stamps
        // logs "page 1, 2 user annotations" followed by each stamp's toString on its own line.
        for (int pageIndex : pages.keySet()) {
            SparseArray<PDFStampItem> pageStampItems = pages.get(pageIndex);
            StringBuilder stringBuilder = new StringBuilder("文档第" + (pageIndex + 1) + "页，" + pageStampItems.size() + "个用户批注。");
            stringBuilder.append("\n");
            for (int i = 0; i < pageStampItems.size(); i++) {
                PDFStampItem pdfStampItem = pageStampItems.valueAt(i);
                stringBuilder.append("\n");
                stringBuilder.append(pdfStampItem.toString());
            }
            // One debug log entry per page under the DocViewer tag.
            Log.d("DocViewer", stringBuilder.toString());
        }

    }

    @Override
    public void onSDKDestroy(DocumentsLibrary.ContextReference contextReference) {
        // getTop is compared with this activity, so destruction belonging to another context
        // leaves this instance alone. initOfficeSDK still proceeds only when officeSDK is null.
        if (contextReference.getTop().equals(context)) {
            Log.d("DocViewer", "监测到销毁，初始化视图 ===> " + context.getClass().getSimpleName());
            initOfficeSDK();
        }
    }

    @Override
    public Context getSDKContext() {
        return context;
    }

    /**
     * Deferred action run by checkPermissions after permission is granted.
     */
    interface Callback {
        void doSth();
    }
}
