/*
 * Parcelable event asking the editor to change stamp mode; EXIT is the only type.
 */
package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Enters or leaves stamp mode.
 */
public class PDFViewStampModeEvent extends SerializableParcelable {

    public enum Type {
        EXIT
    }

    private final Type type;

    public PDFViewStampModeEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
