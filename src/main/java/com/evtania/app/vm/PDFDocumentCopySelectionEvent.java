package com.evtania.app.vm;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Copies the selected text; sender is the class that asks.
 */
public class PDFDocumentCopySelectionEvent extends SerializableParcelable {
    private final String sender;

    public PDFDocumentCopySelectionEvent(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }
}
