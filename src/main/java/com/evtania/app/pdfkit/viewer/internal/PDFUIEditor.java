package com.evtania.app.pdfkit.viewer.internal;

import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.pdfkit.viewer.PDFEditorMainActivity;
import com.evtania.app.support.appcompat.SerializableSessionId;

/**
 * The PDF editor its views and fragments belong to.
 */
public interface PDFUIEditor {
    PDFEditorMainActivity getActivity();

    SerializableSessionId getSessionId();

    PDFSettings getSettings();
}
