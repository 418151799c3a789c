/*
 * Enumerates licence sources; MOBILE_DEVICE is the only constant declared here.
 */
package com.evtania.app.vm;

public enum LicenseSource {
    MOBILE_DEVICE
}
