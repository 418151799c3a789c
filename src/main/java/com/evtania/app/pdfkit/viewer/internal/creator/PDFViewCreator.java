/*
 * Factory that builds one PDFUIView for the given editor.
 */
package com.evtania.app.pdfkit.viewer.internal.creator;

import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.views.PDFUIView;

public interface PDFViewCreator {
    PDFUIView create(PDFUIEditor editor);
}
