/*
 * Supplies presentation parameters through prepare; it is registered with
 * DocumentsCompatAgent.withParameters.
 */
package com.evtania.app.support.callback;

import com.evtania.app.office.wps.params.WPSPresentationParameters;

public interface WPSPresentationParametersCallback {
    WPSPresentationParameters prepare();
}
