/*
 * Stand-in for the WPS office program's service interface (cn.wps.moffice.service), which is not
 * served anywhere. It holds only the members the document agent calls; like an AIDL interface,
 * every method throws android.os.RemoteException. Nothing here implements it.
 */
package cn.wps.moffice.service.doc;

import android.os.RemoteException;

public interface Document {
    Bookmarks getBookmarks() throws RemoteException;

    Page getPage(int index) throws RemoteException;

    int getPageCount() throws RemoteException;

    int getCurrentPageNum(int type) throws RemoteException;

    Selection getSelection() throws RemoteException;

    void enterReviseMode() throws RemoteException;

    void exitReviseMode() throws RemoteException;

    void acceptAllRevisions() throws RemoteException;

    void denyAllRevision() throws RemoteException;

    void protect(String password, int protectionType, boolean useIRM) throws RemoteException;

    void unprotect(String password) throws RemoteException;

    void saveAs(String path, SaveFormat format, String readPassword, String writePassword) throws RemoteException;

    void toggleInkFinger() throws RemoteException;

    void toggleToPen() throws RemoteException;
}
