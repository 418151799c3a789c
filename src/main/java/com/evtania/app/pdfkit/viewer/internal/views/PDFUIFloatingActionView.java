/*
 * Lets the editor treat a single draggable floating action button as one of its views. Showing,
 * hiding and id lookups all act on that one button, and editor events reach it but change nothing.
 */
package com.evtania.app.pdfkit.viewer.internal.views;

import android.os.Parcelable;
import android.view.View;

import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.pdfkit.viewer.internal.views.fab.DraggableFloatingActionButton;

/**
 * The editor's floating action button as a PDFUIView.
 */
public class PDFUIFloatingActionView extends PDFUIView {
    private final DraggableFloatingActionButton fab;

    public PDFUIFloatingActionView(PDFUIEditor editor, DraggableFloatingActionButton fab) {
        super(editor);
        this.fab = fab;
    }

    @Override
    protected void handleInternalMessage(PDFSDKInternalEvent event, Parcelable eventArgs) {
    }

    @Override
    public View getView() {
        return fab;
    }

    @Override
    public void hide() {
        // GONE rather than INVISIBLE, so the button also gives up its layout space while hidden.
        fab.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public View findView(int id) {
        return fab.findViewById(id);
    }
}
