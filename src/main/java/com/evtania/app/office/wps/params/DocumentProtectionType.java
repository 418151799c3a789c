package com.evtania.app.office.wps.params;

/**
 * Protection modes of a Word document, with the number the office program takes.
 */
public enum DocumentProtectionType {
    NONE(-1);

    public final int value;

    DocumentProtectionType(int value) {
        this.value = value;
    }
}
