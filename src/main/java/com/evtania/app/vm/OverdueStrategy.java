/*
 * Lists three overdue strategies: NOTIFY, OMIT and EXPIRED, in declaration order.
 */
package com.evtania.app.vm;

public enum OverdueStrategy {
    NOTIFY, OMIT, EXPIRED
}
