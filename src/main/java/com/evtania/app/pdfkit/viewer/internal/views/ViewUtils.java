/*
 * Sets the enabled state of navigation tab buttons, one at a time or over a varargs list. The list
 * forms only call the single-button form for each button, in argument order, and do nothing when
 * given no arguments.
 */
package com.evtania.app.pdfkit.viewer.internal.views;

import com.evtania.app.pdfkit.viewer.internal.fragment.button.PDFNavTabButton;

public class ViewUtils {

    public static void enableNavTabButton(PDFNavTabButton button) {
        button.setEnabled(true);
    }

    public static void enableNavTabButtons(PDFNavTabButton... buttons) {
        for (PDFNavTabButton button : buttons) {
            enableNavTabButton(button);
        }
    }

    public static void disableNavTabButton(PDFNavTabButton button) {
        button.setEnabled(false);
    }

    public static void disableNavTabButtons(PDFNavTabButton... buttons) {
        for (PDFNavTabButton button : buttons) {
            disableNavTabButton(button);
        }
    }
}
