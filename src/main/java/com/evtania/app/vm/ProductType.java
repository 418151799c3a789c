/*
 * Enumerates product types; SDK_BUNDLE is the only constant declared here.
 */
package com.evtania.app.vm;

public enum ProductType {
    SDK_BUNDLE
}
