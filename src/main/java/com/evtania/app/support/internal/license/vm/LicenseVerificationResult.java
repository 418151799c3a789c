/*
 * Outcomes of a licence check; DocumentsCompatAgent.open reports a refused request as ERROR.
 */
package com.evtania.app.support.internal.license.vm;

public enum LicenseVerificationResult {
    OK, CREATED, IGNORED, LOW_VALUE, ERROR
}
