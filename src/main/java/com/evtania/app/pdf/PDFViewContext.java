/*
 * Stamps of the open PDF, keyed by page index, then by stamp index within the page. retrieveStamps
 * hands the map to the registered callback.
 */
package com.evtania.app.pdf;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The open PDF's stamps, page index to the page's stamps by index.
 */
public class PDFViewContext {

    public interface StampsInfoRetrieveCallback {
        void onStampsRetrieved(Map<Integer, SparseArray<PDFStampItem>> pages);
    }

    /**
     * Passed to the callback as this live map, not a copy, so the callback's changes show up here.
     */
    private final Map<Integer, SparseArray<PDFStampItem>> pages = new HashMap<>();
    private StampsInfoRetrieveCallback stampsInfoRetrieveCallback;

    public void setStampsInfoRetrieveCallback(StampsInfoRetrieveCallback stampsInfoRetrieveCallback) {
        this.stampsInfoRetrieveCallback = stampsInfoRetrieveCallback;
    }

    /**
     * Does nothing when no callback is set.
     */
    public void retrieveStamps() {
        if (stampsInfoRetrieveCallback != null) {
            stampsInfoRetrieveCallback.onStampsRetrieved(pages);
        }
    }
}
