/*
 * Drawing styles for the PDF editor. DEFAULT, the only one, is also PDFSettings' starting value.
 */
package com.evtania.app.pdf;

public enum PDFDrawType {
    DEFAULT
}
