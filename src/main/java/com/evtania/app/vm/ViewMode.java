/*
 * Lists three view modes: READ, CONTENT and FREE_DRAW, in declaration order.
 */
package com.evtania.app.vm;

public enum ViewMode {
    READ, CONTENT, FREE_DRAW
}
