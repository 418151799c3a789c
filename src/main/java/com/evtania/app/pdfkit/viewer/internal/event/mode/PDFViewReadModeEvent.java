package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Switches the editor into read mode.
 */
public class PDFViewReadModeEvent extends SerializableParcelable {
}
