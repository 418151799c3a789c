package com.evtania.app.pdfkit.viewer.internal.views;

import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.views.fab.DraggableFloatingActionButton;

/**
 * The floating action button that stands for the document's attachments.
 */
public class PDFUIFloatingAttachmentView extends PDFUIFloatingActionView {

    public PDFUIFloatingAttachmentView(PDFUIEditor editor, DraggableFloatingActionButton fab) {
        super(editor, fab);
    }
}
