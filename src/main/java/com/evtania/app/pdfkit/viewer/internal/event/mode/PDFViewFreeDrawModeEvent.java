package com.evtania.app.pdfkit.viewer.internal.event.mode;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Switches the editor into free-draw mode.
 */
public class PDFViewFreeDrawModeEvent extends SerializableParcelable {
}
