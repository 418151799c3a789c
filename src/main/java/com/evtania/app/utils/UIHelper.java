package com.evtania.app.utils;

import com.evtania.app.pdfkit.viewer.internal.fragment.button.PDFNavTabButton;

public class UIHelper {

    /**
     * Drops the buttons' action listeners; null buttons are skipped.
     */
    public static void destroyNavButtons(PDFNavTabButton... buttons) {
        for (PDFNavTabButton button : buttons) {
            if (button != null) {
                button.setActionListener(null);
            }
        }
    }
}
