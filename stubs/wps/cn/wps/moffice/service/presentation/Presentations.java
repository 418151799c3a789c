/*
 * Stand-in for the WPS office program's service interface (cn.wps.moffice.service), which is not
 * served anywhere. It holds only the members the document agent calls; like an AIDL interface,
 * every method throws android.os.RemoteException. Nothing here implements it.
 */
package cn.wps.moffice.service.presentation;

import android.os.RemoteException;

public interface Presentations {
    void waitForPresentation(String name) throws RemoteException;

    void closePresentations() throws RemoteException;
}
