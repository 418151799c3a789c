/*
 * Product editions accepted by DocumentsCompatAgent.init; OFFICE_ENT is the only one.
 */
package com.evtania.app.support.appcompat;

public enum Product {
    OFFICE_ENT
}
