/*
 * Serializable description of the PDF editor's custom UI: the floating button's specification.
 * PDFSettings parcels it with Java serialization, so its fields must stay Serializable.
 */
package com.evtania.app.pdf.mod;

import java.io.Serializable;

public class PDFUISpecification implements Serializable {
    private final AssistiveTouchButtonSpecification assistiveTouchButtonSpecification;

    public PDFUISpecification(AssistiveTouchButtonSpecification assistiveTouchButtonSpecification) {
        this.assistiveTouchButtonSpecification = assistiveTouchButtonSpecification;
    }

    public AssistiveTouchButtonSpecification getAssistiveTouchButtonSpecification() {
        return assistiveTouchButtonSpecification;
    }
}
