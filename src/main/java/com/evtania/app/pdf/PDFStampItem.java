package com.evtania.app.pdf;

/**
 * One stamp found on a page of the open PDF.
 */
public class PDFStampItem {
    private final String imageId;
    private final PDFStampData data;

    public PDFStampItem(String imageId, PDFStampData data) {
        this.imageId = imageId;
        this.data = data;
    }

    @Override
    public String toString() {
        return "批注 " + imageId + "：" + data.getUserName();
    }
}
