/*
 * Enumerates activation types; ONLINE is the only constant declared here.
 */
package com.evtania.app.vm;

public enum ActivationType {
    ONLINE
}
