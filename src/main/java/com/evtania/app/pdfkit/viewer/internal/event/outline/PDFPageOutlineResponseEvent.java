/*
 * Parcelable answer whose single flag says whether the open document has an outline.
 */
package com.evtania.app.pdfkit.viewer.internal.event.outline;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Tells whether the document has an outline.
 */
public class PDFPageOutlineResponseEvent extends SerializableParcelable {
    private final boolean outline;

    public PDFPageOutlineResponseEvent(boolean outline) {
        this.outline = outline;
    }

    public boolean hasOutline() {
        return outline;
    }
}
