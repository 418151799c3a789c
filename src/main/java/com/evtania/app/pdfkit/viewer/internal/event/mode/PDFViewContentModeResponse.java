/*
 * Parcelable answer carrying the editor's current reader mode: Viewing, Selecting or Drawing.
 */
package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * The editor's answer to a PDFViewContentModeRequest.
 */
public class PDFViewContentModeResponse extends SerializableParcelable {

    public enum PDFReaderMode {
        Viewing, Selecting, Drawing
    }

    private final PDFReaderMode pdfReaderMode;

    /**
     * The mode is stored as given, and null is accepted.
     */
    public PDFViewContentModeResponse(PDFReaderMode pdfReaderMode) {
        this.pdfReaderMode = pdfReaderMode;
    }

    public PDFReaderMode getPDFReaderMode() {
        return pdfReaderMode;
    }
}
