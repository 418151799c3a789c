package com.evtania.app.pdfkit.viewer.internal.event.outline;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Shows or hides the document outline.
 */
public class PDFPageOutlineViewEvent extends SerializableParcelable {
}
