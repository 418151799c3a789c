/*
 * Parcelable event that shows or hides the page thumbnails; TOGGLE is the only type.
 */
package com.evtania.app.pdfkit.viewer.internal.event.thumbnails;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Shows or hides the page thumbnails.
 */
public class PDFPageThumbnailsViewEvent extends SerializableParcelable {

    public enum Type {
        TOGGLE
    }

    private final Type type;

    public PDFPageThumbnailsViewEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
