/*
 * Enumerates licence states: UNKNOWN and AVAILABLE are the two declared constants.
 */
package com.evtania.app.vm;

public enum LicenseStatus {
    UNKNOWN, AVAILABLE
}
