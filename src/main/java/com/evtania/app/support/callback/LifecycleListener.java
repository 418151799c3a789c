/*
 * Told when a document opens and when the office client service stops.
 */
package com.evtania.app.support.callback;

import com.evtania.app.support.Params;

public interface LifecycleListener {
    void onDocumentOpened(int index, Params.RawFileType rawFileType);

    void onWPSClientServiceStopped();
}
