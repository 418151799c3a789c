package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Switches the editor into text (content) mode.
 */
public class PDFViewContentModeEvent extends SerializableParcelable {
}
