/*
 * Settings for the PDF editor, passed between components as a Parcelable. The private Parcel
 * constructor and writeToParcel handle the same thirteen fields in the same order, so a field
 * added to one must go into the other at the same position. Booleans travel as ints 1 or 0, the
 * draw type as its enum name, and the UI specification as a Serializable. CREATOR is how Android
 * rebuilds an instance from a Parcel.
 */
package com.evtania.app.pdf;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtania.app.pdf.mod.PDFUISpecification;

/**
 * How the PDF editor shows and saves a document and its annotations.
 */
public class PDFSettings implements Parcelable {
    private boolean readOnly;
    private int annotationColor;
    private float annotationThickness;
    private boolean hideActionButton;
    /**
     * Starts at DEFAULT so a new instance can be parceled without setDrawType being called.
     */
    private PDFDrawType drawType = PDFDrawType.DEFAULT;
    private boolean enableEbenStylusPad;
    private boolean secureAnnotations;
    private boolean deleteLocalFile;
    private boolean showProgressDialogOnUploading;
    private String warningOnCancelUploading;
    /**
     * The only flag that starts true; the Parcel constructor overwrites it with the written value.
     */
    private boolean historicalStampsPreserved = true;
    private boolean saveAnnotationOnViewTouch;
    /**
     * Null unless set; writeSerializable and readSerializable carry a null through unchanged.
     */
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

    public PDFSettings() {
    }

    private PDFSettings(Parcel in) {
        // Any int other than 1 reads back as false, so the 1/0 encoding written below must be
        // kept.
        readOnly = in.readInt() == 1;
        annotationColor = in.readInt();
        annotationThickness = in.readFloat();
        hideActionButton = in.readInt() == 1;
        // valueOf throws if the written name is not a constant of PDFDrawType, so renaming a
        // constant breaks parcels written under the old name.
        drawType = PDFDrawType.valueOf(in.readString());
        enableEbenStylusPad = in.readInt() == 1;
        secureAnnotations = in.readInt() == 1;
        deleteLocalFile = in.readInt() == 1;
        showProgressDialogOnUploading = in.readInt() == 1;
        // Read back as the written string, or null if null was written.
        warningOnCancelUploading = in.readString();
        historicalStampsPreserved = in.readInt() == 1;
        saveAnnotationOnViewTouch = in.readInt() == 1;
        // Deserializes a copy together with its nested AssistiveTouchButtonSpecification, so the
        // copy is a different object from the sender's.
        uiSpecification = (PDFUISpecification) in.readSerializable();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Read back in the same order by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(readOnly ? 1 : 0);
        dest.writeInt(annotationColor);
        dest.writeFloat(annotationThickness);
        dest.writeInt(hideActionButton ? 1 : 0);
        // drawType must be non-null here, since its name() is written.
        dest.writeString(drawType.name());
        dest.writeInt(enableEbenStylusPad ? 1 : 0);
        dest.writeInt(secureAnnotations ? 1 : 0);
        dest.writeInt(deleteLocalFile ? 1 : 0);
        dest.writeInt(showProgressDialogOnUploading ? 1 : 0);
        dest.writeString(warningOnCancelUploading);
        dest.writeInt(historicalStampsPreserved ? 1 : 0);
        dest.writeInt(saveAnnotationOnViewTouch ? 1 : 0);
        // Uses Java serialization, which needs PDFUISpecification and everything it references to
        // stay Serializable.
        dest.writeSerializable(uiSpecification);
    }

    public static final Creator<PDFSettings> CREATOR = new Creator<PDFSettings>() {
        @Override
        public PDFSettings createFromParcel(Parcel in) {
            // Hands the Parcel to the private constructor, which reads it in the writing order.
            return new PDFSettings(in);
        }

        @Override
        public PDFSettings[] newArray(int size) {
            // Array of nulls, as the Creator contract expects.
            return new PDFSettings[size];
        }
    };
}
