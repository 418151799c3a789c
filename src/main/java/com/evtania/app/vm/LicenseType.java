/*
 * Enumerates licence types; UNKNOWN is the only constant declared here.
 */
package com.evtania.app.vm;

public enum LicenseType {
    UNKNOWN
}
