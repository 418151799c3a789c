package com.evtania.app.support;

import android.content.pm.PackageManager;

import cn.wps.moffice.service.OfficeService;

/**
 * Drives the WPS office program, of whichever edition is installed.
 */
public abstract class WPSOfficeAgent extends AbstractImageDocumentAgent {

    public enum WPSAppEdition {
        PERSONAL("cn.wps.moffice_eng"), PROFESSIONAL("com.kingsoft.moffice_pro");

        final String packageName;

        WPSAppEdition(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * The office program's service is bound for an opened document only, and no document opens
     * without a licence, so there is none.
     */
    @Override
    OfficeService getWPSOfficeService() {
        return null;
    }

    public boolean isWPSAppInstalled(PackageManager packageManager, WPSAppEdition edition) {
        try {
            packageManager.getPackageInfo(edition.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * PROFESSIONAL when that edition is installed, else PERSONAL.
     */
    public WPSAppEdition getWPSAppEdition() {
        return isWPSAppInstalled(getContext().getPackageManager(), WPSAppEdition.PROFESSIONAL)
                ? WPSAppEdition.PROFESSIONAL : WPSAppEdition.PERSONAL;
    }
}
