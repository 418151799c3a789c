package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Switches the editor into read-only mode.
 */
public class PDFViewReadOnlyModeEvent extends SerializableParcelable {
}
