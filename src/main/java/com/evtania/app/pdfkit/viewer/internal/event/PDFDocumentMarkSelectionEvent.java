package com.evtania.app.pdfkit.viewer.internal.event;

import com.evtania.app.vm.SelectionMarkup;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Marks the selected text with a highlight, strike-through or underline.
 */
public class PDFDocumentMarkSelectionEvent extends SerializableParcelable {
    private final SelectionMarkup markup;

    public PDFDocumentMarkSelectionEvent(SelectionMarkup markup) {
        this.markup = markup;
    }

    public SelectionMarkup getMarkup() {
        return markup;
    }
}
