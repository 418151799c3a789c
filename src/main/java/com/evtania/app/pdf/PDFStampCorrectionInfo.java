package com.evtania.app.pdf;

import java.io.Serializable;

/**
 * One later edit of a stamp.
 */
public class PDFStampCorrectionInfo implements Serializable {
}
