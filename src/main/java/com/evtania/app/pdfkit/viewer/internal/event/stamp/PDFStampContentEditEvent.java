/*
 * Parcelable event naming an action on one stamp: EDIT, DELETE or UPDATE. Only the type is fixed
 * at construction.
 */
package com.evtania.app.pdfkit.viewer.internal.event.stamp;

import com.evtania.app.pdf.PDFStampData;
import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Edits, deletes or updates (its password) one stamp of a page.
 */
public class PDFStampContentEditEvent extends SerializableParcelable {

    public enum Type {
        EDIT, DELETE, UPDATE
    }

    private final Type type;

    public PDFStampContentEditEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Set after construction. Until then data and imageId are null and pageIndex is 0, which is
     * also a real page index.
     */
    private PDFStampData data;
    private int pageIndex;
    private String imageId;

    public PDFStampData getData() {
        return data;
    }

    public void setData(PDFStampData data) {
        this.data = data;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
