/*
 * Stand-in for the WPS office program's service interface (cn.wps.moffice.service), which is not
 * served anywhere. It holds only the members the document agent calls; like an AIDL interface,
 * every method throws android.os.RemoteException. Nothing here implements it.
 */
package cn.wps.moffice.service;

import android.os.RemoteException;

import cn.wps.moffice.service.doc.Document;
import cn.wps.moffice.service.doc.Documents;
import cn.wps.moffice.service.presentation.Presentations;
import cn.wps.moffice.service.spreadsheet.Workbooks;

public interface OfficeService {
    Document getActiveDocument() throws RemoteException;

    Documents getDocuments() throws RemoteException;

    Workbooks getWorkbooks() throws RemoteException;

    Presentations getPresentations() throws RemoteException;
}
