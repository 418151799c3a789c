package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Asks the editor for its mode; sender is the class that asks. The answer is a PDFViewContentModeResponse.
 */
public class PDFViewContentModeRequest extends SerializableParcelable {
    private final String sender;

    public PDFViewContentModeRequest(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }
}
