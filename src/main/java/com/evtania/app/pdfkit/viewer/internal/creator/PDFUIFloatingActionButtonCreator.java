/*
 * Builds floating action views for the PDF editor around a draggable button that already exists in
 * the activity's layout, found by the id name given to the constructor. create and
 * createAttachmentView both go through createActionButton and differ only in the view class that
 * wraps the button. When the editor settings carry an assistive-touch button specification, the
 * button gets that width, height and icon and is then hidden. Without one, it keeps its layout
 * defaults.
 */
package com.evtania.app.pdfkit.viewer.internal.creator;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.evtania.app.pdf.mod.AssistiveTouchButtonSpecification;
import com.evtania.app.pdf.mod.PDFUISpecification;
import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.views.PDFUIFloatingActionView;
import com.evtania.app.pdfkit.viewer.internal.views.PDFUIFloatingAttachmentView;
import com.evtania.app.pdfkit.viewer.internal.views.PDFUIView;
import com.evtania.app.pdfkit.viewer.internal.views.fab.DraggableFloatingActionButton;
import com.evtania.app.res.AppCompatResource;

public class PDFUIFloatingActionButtonCreator implements PDFViewCreator {

    private final String fabId;

    public PDFUIFloatingActionButtonCreator(String fabId) {
        this.fabId = fabId;
    }

    @SuppressWarnings("WeakerAccess")
    DraggableFloatingActionButton createActionButton(PDFUIEditor editor) {
        AppCompatResource appCompatResource = editor.getActivity().getCompatResource();
        // The id name is turned into a numeric view id at run time through AppCompatResource. The
        // cast below needs the view with that id to be a DraggableFloatingActionButton.
        int fabvid = appCompatResource.id(fabId);
        DraggableFloatingActionButton fab =
                (DraggableFloatingActionButton) editor.getActivity().findViewById(fabvid);
        PDFUISpecification uiSpecification = editor.getSettings().getUiSpecification();
        if (uiSpecification != null) {
            AssistiveTouchButtonSpecification buttonSpecification = uiSpecification.getAssistiveTouchButtonSpecification();
            if (buttonSpecification != null) {
                prepareFloatingButton(
                        fab,
                        buttonSpecification.getWidth(),
                        buttonSpecification.getHeight(),
                        buttonSpecification.getIcon(),
                        editor.getActivity().getResources()
                );
            }
        }
        return fab;
    }

    @Override
    public PDFUIView create(PDFUIEditor pdfuiEditor) {
        return new PDFUIFloatingActionView(pdfuiEditor, createActionButton(pdfuiEditor));
    }

    public PDFUIView createAttachmentView(PDFUIEditor pdfuiEditor) {
        return new PDFUIFloatingAttachmentView(pdfuiEditor, createActionButton(pdfuiEditor));
    }

    /**
     * The icon is applied only when its resource name starts with the application's package name,
     * so resources from other packages are ignored. An id that doesn't resolve throws
     * NotFoundException, which is swallowed so the size and visibility below are still set.
     */
    private void prepareFloatingButton(DraggableFloatingActionButton fab, int width, int height, int icon, Resources resources) {
        try {
            String iconName = resources.getResourceName(icon);
            if (iconName != null && iconName.startsWith(fab.getContext().getApplicationContext().getPackageName())) {
                fab.setImageResource(icon);
            }
        } catch (Resources.NotFoundException ex) {
            // Do nothing
        }
        ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // Changing the LayoutParams fields in place doesn't start a layout pass, so requestLayout
        // is needed for the new width and height to take effect.
        fab.requestLayout();
        fab.setVisibility(View.GONE); // 默认隐藏
    }
}
