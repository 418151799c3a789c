package com.evtania.app.pdf;

import com.evtania.app.pdf.mod.PDFUISpecification;
import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * How the PDF editor shows and saves a document and its annotations.
 */
public class PDFSettings extends SerializableParcelable {
    private boolean readOnly;
    private int annotationColor;
    private float annotationThickness;
    private boolean hideActionButton;
    private PDFDrawType drawType = PDFDrawType.DEFAULT;
    private boolean enableEbenStylusPad;
    private boolean secureAnnotations;
    private boolean deleteLocalFile;
    private boolean showProgressDialogOnUploading;
    private String warningOnCancelUploading;
    private boolean historicalStampsPreserved = true;
    private boolean saveAnnotationOnViewTouch;
    private PDFUISpecification uiSpecification;

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setAnnotationColor(int annotationColor) {
        this.annotationColor = annotationColor;
    }

    public void setAnnotationThickness(float annotationThickness) {
        this.annotationThickness = annotationThickness;
    }

    public void setHideActionButton(boolean hideActionButton) {
        this.hideActionButton = hideActionButton;
    }

    public void setDrawType(PDFDrawType drawType) {
        this.drawType = drawType;
    }

    public void setEnableEbenStylusPad(boolean enableEbenStylusPad) {
        this.enableEbenStylusPad = enableEbenStylusPad;
    }

    public void setSecureAnnotations(boolean secureAnnotations) {
        this.secureAnnotations = secureAnnotations;
    }

    public void setDeleteLocalFile(boolean deleteLocalFile) {
        this.deleteLocalFile = deleteLocalFile;
    }

    public void setShowProgressDialogOnUploading(boolean showProgressDialogOnUploading) {
        this.showProgressDialogOnUploading = showProgressDialogOnUploading;
    }

    public void setWarningOnCancelUploading(String warningOnCancelUploading) {
        this.warningOnCancelUploading = warningOnCancelUploading;
    }

    public boolean isHistoricalStampsPreserved() {
        return historicalStampsPreserved;
    }

    public void setHistoricalStampsPreserved(boolean historicalStampsPreserved) {
        this.historicalStampsPreserved = historicalStampsPreserved;
    }

    public void setSaveAnnotationOnViewTouch(boolean saveAnnotationOnViewTouch) {
        this.saveAnnotationOnViewTouch = saveAnnotationOnViewTouch;
    }

    public PDFUISpecification getUiSpecification() {
        return uiSpecification;
    }

    public void setUiSpecification(PDFUISpecification uiSpecification) {
        this.uiSpecification = uiSpecification;
    }
}
