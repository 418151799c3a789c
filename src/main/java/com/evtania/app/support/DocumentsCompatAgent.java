/*
 * Turns each document request into a Params object and passes it to open. open then starts either
 * the SDK's PDF editor activity or a VIEW intent for the installed WPS edition. Every open checks
 * licenseRequired first and stops there when it holds. Timeouts, headers, listener and parameter
 * callbacks are kept on this instance from one call to the next.
 */
package com.evtania.app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.pdf.PDFViewContext;
import com.evtania.app.pdfkit.viewer.PDFEditorMainActivity;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.support.callback.LifecycleListener;
import com.evtania.app.support.callback.WPSExcelParametersCallback;
import com.evtania.app.support.callback.WPSPresentationParametersCallback;
import com.evtania.app.support.callback.WPSWordParametersCallback;
import com.evtania.app.support.internal.license.InvalidLicenseEvent;
import com.evtania.app.support.internal.license.vm.LicenseVerificationResult;

/**
 * One SDK instance, made by DocumentsLibrary.newSDKInstance for one activity. It opens and
 * creates Word, Excel, PowerPoint and PDF documents once init has given it a licensed serial
 * number; without one every request is refused with the serial-number dialog and "无效的序列号".
 * The with... values hold for the documents opened after them and go to the office program with
 * them.
 */
public class DocumentsCompatAgent extends WPSOfficeAgent {
    private LifecycleListener lifecycleListener;
    private PDFViewContext pdfViewContext;
    private CustomFields httpHeaders;
    private WPSWordParametersCallback wordParametersCallback;
    private WPSExcelParametersCallback excelParametersCallback;
    private WPSPresentationParametersCallback presentationParametersCallback;
    /**
     * Defaults to 20 seconds until setNetworkingWriteTimeout replaces it. The connect and read
     * timeouts beside it are fields of the superclass.
     */
    private int writeTimeoutSeconds = 20;

    /**
     * Package-private, so only code in this package, such as DocumentsLibrary.newSDKInstance, can
     * create an agent.
     */
    DocumentsCompatAgent(Context context) {
        setContext(context);
    }

    /**
     * wpsSerialNumber is the office program's own; the product's serialNumber is checked here.
     */
    public DocumentsCompatAgent init(Product product, String serialNumber, String wpsSerialNumber) {
        verifyLicense(serialNumber);
        // Returns this so init chains with setLifecycleListener and the with... methods.
        return this;
    }

    public DocumentsCompatAgent setLifecycleListener(LifecycleListener lifecycleListener) {
        // Replaces any earlier listener; with null, open sends no onDocumentOpened notice.
        this.lifecycleListener = lifecycleListener;
        return this;
    }

    public void setNetworkingConnectTimeout(int seconds) {
        connectTimeoutSeconds = seconds;
    }

    public void setNetworkingReadTimeout(int seconds) {
        readTimeoutSeconds = seconds;
    }

    public void setNetworkingWriteTimeout(int seconds) {
        writeTimeoutSeconds = seconds;
    }

    public DocumentsCompatAgent withHttpHeaders(CustomFields httpHeaders) {
        this.httpHeaders = httpHeaders;
        return this;
    }

    /**
     * The three overloads are chosen by the callback's static type, so each kind of document keeps
     * its own callback and setting one leaves the other two as they were.
     */
    public DocumentsCompatAgent withParameters(WPSWordParametersCallback callback) {
        wordParametersCallback = callback;
        return this;
    }

    public DocumentsCompatAgent withParameters(WPSExcelParametersCallback callback) {
        excelParametersCallback = callback;
        return this;
    }

    public DocumentsCompatAgent withParameters(WPSPresentationParametersCallback callback) {
        presentationParametersCallback = callback;
        return this;
    }

    /**
     * The open PDF's stamps; null while no PDF is open.
     */
    public PDFViewContext getPDFViewContext() {
        return pdfViewContext;
    }

    /**
     * New documents are built as LOCAL with a null address and always in the x-format, here .docx;
     * the Excel and PowerPoint forms likewise use .xlsx and .pptx.
     */
    public void createNewWordDocument(String name, String uploadUrl, CustomFields extraBody) {
        open(params(Params.SourceType.LOCAL, name, null, uploadUrl, Params.RawFileType.WORD_X), null);
    }

    public void createNewExcelDocument(String name, String uploadUrl, CustomFields extraBody) {
        open(params(Params.SourceType.LOCAL, name, null, uploadUrl, Params.RawFileType.EXCEL_X), null);
    }

    public void createNewPowerPointDocument(String name, String uploadUrl, CustomFields extraBody) {
        open(params(Params.SourceType.LOCAL, name, null, uploadUrl, Params.RawFileType.POWER_POINT_X), null);
    }

    public void openServerWordDocument(String name, String url, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        // rawFileType picks the format: COMPATIBLE gives WORD (.doc), and LATEST gives WORD_X
        // (.docx).
        open(params(Params.SourceType.REMOTE, name, url, uploadUrl, rawFileType(version, Params.RawFileType.WORD, Params.RawFileType.WORD_X)), null);
    }

    public void openLocalWordDocument(String name, String path, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        open(params(Params.SourceType.LOCAL, name, path, uploadUrl, rawFileType(version, Params.RawFileType.WORD, Params.RawFileType.WORD_X)), null);
    }

    public void openServerExcelDocument(String name, String url, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        open(params(Params.SourceType.REMOTE, name, url, uploadUrl, rawFileType(version, Params.RawFileType.EXCEL, Params.RawFileType.EXCEL_X)), null);
    }

    public void openLocalExcelDocument(String name, String path, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        open(params(Params.SourceType.LOCAL, name, path, uploadUrl, rawFileType(version, Params.RawFileType.EXCEL, Params.RawFileType.EXCEL_X)), null);
    }

    public void openServerPowerPointDocument(String name, String url, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        open(params(Params.SourceType.REMOTE, name, url, uploadUrl, rawFileType(version, Params.RawFileType.POWER_POINT, Params.RawFileType.POWER_POINT_X)), null);
    }

    public void openServerPresentationDocument(String name, String url, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        openServerPowerPointDocument(name, url, uploadUrl, extraBody, version);
    }

    public void openLocalPowerPointDocument(String name, String path, String uploadUrl, CustomFields extraBody, Params.OfficeVersion version) {
        open(params(Params.SourceType.LOCAL, name, path, uploadUrl, rawFileType(version, Params.RawFileType.POWER_POINT, Params.RawFileType.POWER_POINT_X)), null);
    }

    public void openServerPDFDocument(Params params, PDFSettings pdfSettings, CustomFields extraBody) {
        // The caller builds the Params here. open sends it to the PDF editor only when its raw
        // file type is PDF; any other type goes to the office program.
        open(params, pdfSettings);
    }

    public void openLocalPDFDocument(Params params, PDFSettings pdfSettings, CustomFields extraBody) {
        open(params, pdfSettings);
    }

    /**
     * Only COMPATIBLE is compared, so LATEST and null both return latest.
     */
    private static Params.RawFileType rawFileType(Params.OfficeVersion version, Params.RawFileType compatible, Params.RawFileType latest) {
        return version == Params.OfficeVersion.COMPATIBLE ? compatible : latest;
    }

    /**
     * The address goes into the remote or the local field according to the source type, so a
     * REMOTE Params built here has a null local address, and a LOCAL one a null remote address.
     */
    private static Params params(Params.SourceType sourceType, String name, String address, String uploadUrl, Params.RawFileType rawFileType) {
        Params params = new Params(sourceType);
        params.setDocumentTitle(name);
        if (sourceType == Params.SourceType.REMOTE) {
            params.setDocumentRemoteAddress(address);
        } else {
            params.setDocumentLocalAddress(address);
        }
        params.setDocumentUploadAddress(uploadUrl);
        params.setRawFileType(rawFileType);
        return params;
    }

    /**
     * PDFs open in the SDK's PDF editor, the others in the office program.
     */
    private void open(Params params, PDFSettings pdfSettings) {
        // The licence check comes before setParams, so a refused request leaves the agent's params
        // and PDF view context as they were.
        if (licenseRequired()) {
            showLicenseInputDialog(new InvalidLicenseEvent(LicenseVerificationResult.ERROR));
            notifyOnOpenFileFailed(new IllegalArgumentException("无效的序列号"));
            return;
        }
        setParams(params);
        Intent intent;
        if (params.getRawFileType() == Params.RawFileType.PDF) {
            // A new view context replaces the previous one each time a PDF opens, so
            // getPDFViewContext stays null until the first PDF.
            pdfViewContext = new PDFViewContext();
            // The cast picks the Parcelable overload of putExtra: Params is both Parcelable and
            // Serializable, so without it the call would be ambiguous.
            intent = new Intent(getContext(), PDFEditorMainActivity.class)
                    .putExtra("params", (Parcelable) params)
                    .putExtra("settings", pdfSettings)
                    .putExtra("SessionId", mSessionId);
        } else {
            // Remote documents pass their server URL as the intent data and local ones their path;
            // a null address gives an intent with no data.
            String address = params.getSourceType() == Params.SourceType.REMOTE
                    ? params.getDocumentRemoteAddress() : params.getDocumentLocalAddress();
            // setPackage limits the VIEW intent to the edition chosen by getWPSAppEdition.
            intent = new Intent(Intent.ACTION_VIEW, address != null ? Uri.parse(address) : null)
                    .setPackage(getWPSAppEdition().packageName);
        }
        // NEW_TASK is needed because the context is any Context and need not be an activity, and
        // starting an activity from a non-activity context requires that flag.
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (lifecycleListener != null) {
            // The index passed here is always 0.
            lifecycleListener.onDocumentOpened(0, params.getRawFileType());
        }
    }
}
