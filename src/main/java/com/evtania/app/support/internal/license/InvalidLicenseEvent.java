/*
 * Carries the result of a licence check that failed. DocumentsCompatAgent.open passes one holding
 * ERROR to showLicenseInputDialog when it refuses a request.
 */
package com.evtania.app.support.internal.license;

import com.evtania.app.support.internal.license.vm.LicenseVerificationResult;

public class InvalidLicenseEvent {
    private final LicenseVerificationResult result;

    public InvalidLicenseEvent(LicenseVerificationResult result) {
        this.result = result;
    }

    public LicenseVerificationResult getResult() {
        return result;
    }
}
