package com.evtania.app.pdfkit.viewer.internal.event;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * The editor's status line has a new text.
 */
public class PDFViewStatusChanged extends SerializableParcelable {
    private final String status;

    public PDFViewStatusChanged(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
