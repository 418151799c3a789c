/*
 * Supplies Word parameters through prepare; it is registered with
 * DocumentsCompatAgent.withParameters.
 */
package com.evtania.app.support.callback;

import com.evtania.app.office.wps.params.WPSWordParameters;

public interface WPSWordParametersCallback {
    WPSWordParameters prepare();
}
