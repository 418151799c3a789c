/*
 * Exposes document operations on the active document of the office service returned by the
 * abstract getWPSOfficeService(): bookmarks, revision mode, ink input, protection, page queries,
 * picture insertion, saving, page export and closing. Every operation except the three close
 * methods first reads the session's raw file type through getSessionType(). It returns at once
 * when that type is null and acts only for the six Word, Excel and PowerPoint types; any other
 * type falls to a default branch that does nothing. Results reach callers through callback
 * interfaces, and a callback is not invoked when the service or active document is missing. The
 * service and the active document are fetched again at each use rather than cached in fields.
 */
package com.evtania.app.support;

import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import cn.wps.moffice.service.OfficeService;
import cn.wps.moffice.service.doc.Bookmark;
import cn.wps.moffice.service.doc.Bookmarks;
import cn.wps.moffice.service.doc.Document;
import cn.wps.moffice.service.doc.Documents;
import cn.wps.moffice.service.doc.Page;
import cn.wps.moffice.service.doc.PictureFormat;
import cn.wps.moffice.service.doc.Range;
import cn.wps.moffice.service.doc.SaveFormat;
import cn.wps.moffice.service.doc.Selection;
import cn.wps.moffice.service.presentation.Presentations;
import cn.wps.moffice.service.spreadsheet.Workbooks;

import com.evtania.app.office.wps.params.DocumentProtectionType;
import com.evtania.app.support.appcompat.BookmarkList;
import com.evtania.app.support.callback.OnBookmarkContentRetrieved;
import com.evtania.app.support.callback.OnBookmarksRetrieved;
import com.evtania.app.support.callback.OnGetPageNumber;
import com.evtania.app.support.internal.DocumentsAgentInternal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDocumentsAgent extends DocumentsAgentInternal {

    /**
     * Yields the RawFileType stored in the current Params, or null when no Params have been set or
     * they carry no type; every caller treats null as nothing to do and returns quietly.
     */
    private Params.RawFileType getSessionType() {
        final Params params = getParams();
        if (params != null) {
            Params.RawFileType rawFileType = params.getRawFileType();
            if (rawFileType != null) {
                return rawFileType;
            }
        }
        return null;
    }

    /**
     * Collects the bookmark names of the active document in index order into a BookmarkList and
     * passes it to callback exactly once. A document without bookmarks still triggers the
     * callback, with an empty list. Without a service or an active document the callback is never
     * called.
     */
    public void getBookmarks(final OnBookmarksRetrieved callback) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    final Bookmarks bookmarks = getWPSOfficeService().getActiveDocument().getBookmarks();
                    final List<String> listOfStrings = new ArrayList<>();
                    // bookmark items are 1-based
                    for (int i = 0; i < bookmarks.count(); i++) {
                        final Bookmark b = bookmarks.item(i + 1);
                        // Null entries and the bookmark named "_GoBack" are left out, so the list
                        // can be shorter than bookmarks.count().
                        if ((b != null) && (!"_GoBack".equals(b.getName()))) {
                            listOfStrings.add(b.getName());
                        }
                    }
                    BookmarkList bookmarkList = new BookmarkList();
                    bookmarkList.setList(listOfStrings);
                    callback.callback(bookmarkList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first bookmark whose name equals bookmarkName and passes the text of its range to
     * the callback; when no name matches, the callback is never called. bookmarkName must be
     * non-null because equals is called on it.
     */
    public void getBookmarkContent(final String bookmarkName, final OnBookmarkContentRetrieved bookmarkContentRetrievedCallback) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    Bookmarks bookmarks = getWPSOfficeService().getActiveDocument().getBookmarks();
                    for (int i = 0; i < bookmarks.count(); i++) {
                        final Bookmark b = bookmarks.item(i + 1);

                        if (b != null && bookmarkName.equals(b.getName())) {
                            bookmarkContentRetrievedCallback.callback(b.range().getText());
                            // Stopping here makes the callback fire at most once, even if several
                            // bookmarks share the name.
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the text of the first bookmark named bookmarkName with content. An unknown name
     * changes nothing and logs nothing, whereas a document with no bookmarks at all logs a warning
     * and returns. bookmarkName must be non-null.
     */
    public void setBookmarkContent(String bookmarkName, String content) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    final Bookmarks bookmarks = getWPSOfficeService().getActiveDocument().getBookmarks();
                    if (bookmarks.count() == 0) {
                        Log.w("示例办公", "设置书签的值失败: 文档没有添加书签");
                        return;
                    }
                    for (int i = 0; i < bookmarks.count(); i++) {
                        final Bookmark b = bookmarks.item(i + 1);
                        if (b == null) {
                            continue;
                        }
                        if (bookmarkName.equals(b.getName())) {
                            b.range().setText(content);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches the active document into revision mode through setReviewModeInternal(true); a null
     * or non-office file type is ignored.
     */
    public void enterRevisionMode() throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                setReviewModeInternal(true);
                break;
            default:
                break;
        }
    }

    /**
     * Counterpart of enterRevisionMode, calling setReviewModeInternal(false) under the same
     * file-type check.
     */
    public void exitRevisionMode() throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                setReviewModeInternal(false);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by both revision-mode methods: true calls enterReviseMode and false calls
     * exitReviseMode. Without a service or active document it logs an error instead of throwing.
     */
    private void setReviewModeInternal(boolean enter) throws RemoteException {
        if ((getWPSOfficeService() != null) &&
                (getWPSOfficeService().getActiveDocument() != null)) {
            final Document doc = getWPSOfficeService().getActiveDocument();
            if (enter) {
                doc.enterReviseMode();
            } else {
                doc.exitReviseMode();
            }
        } else {
            Log.e("示例办公", "进入或者退出修订模式失败: 无文档服务");
        }
    }

    /**
     * Accepts every tracked revision of the active document; without a service or document it
     * silently does nothing.
     */
    public void acceptAllRevisions() throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    getWPSOfficeService().getActiveDocument().acceptAllRevisions();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counterpart of acceptAllRevisions that calls denyAllRevision on the active document under
     * the same checks.
     */
    public void denyAllRevision() throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    getWPSOfficeService().getActiveDocument().denyAllRevision();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Calls toggleInkFinger on the active document and, only when penMode is true, follows it with
     * toggleToPen; penMode false performs just the ink toggle.
     */
    public void openHandSignatureView(final boolean penMode) throws RemoteException {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    Document doc = getWPSOfficeService().getActiveDocument();
                    doc.toggleInkFinger();
                    if (penMode) {
                        doc.toggleToPen();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Protects the active document with the numeric value of documentProtectionType; a null type
     * is sent as DocumentProtectionType.NONE.value, and true is always passed as the last
     * argument.
     */
    public void protectDocument(String password, DocumentProtectionType documentProtectionType) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    getWPSOfficeService().getActiveDocument().protect(password != null ? password : "123456",
                            (documentProtectionType != null ? documentProtectionType : DocumentProtectionType.NONE).value,
                            true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands password unchanged to the active document's unprotect call.
     */
    public void unprotectDocument(String password) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    getWPSOfficeService().getActiveDocument().unprotect(password);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Reports the active document's page count through callback; nothing is reported without a
     * service or document.
     */
    public void countPages(OnGetPageNumber callback) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    callback.callback(getWPSOfficeService().getActiveDocument().getPageCount());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports the result of getCurrentPageNum(1) on the active document through callback.
     */
    public void getCurrentPageIndex(OnGetPageNumber callback) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if ((getWPSOfficeService() != null) &&
                        (getWPSOfficeService().getActiveDocument() != null)) {
                    callback.callback(getWPSOfficeService().getActiveDocument()
                            .getCurrentPageNum(1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inserts the image at picturePath as an inline shape at the first bookmark named
     * bookmarkName. It returns early when the file does not exist or no document is active, and
     * does nothing when no bookmark matches.
     */
    public void insertPicture(String bookmarkName, String picturePath) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if (getWPSOfficeService() != null) {
                    // The file check runs before the document lookup, so a missing file exits
                    // without touching the document.
                    final File file = new File(picturePath);
                    if (!file.exists()) {
                        return;
                    }

                    final Document document = getWPSOfficeService().getActiveDocument();
                    if (document == null) {
                        return;
                    }

                    final Bookmarks bookmarks = document.getBookmarks();
                    final int count = bookmarks.count();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            final Bookmark bookmark = bookmarks.item(i + 1);
                            // equals is called on the bookmark's name, so a null bookmarkName
                            // simply never matches.
                            if (bookmark != null && bookmark.getName().equals(bookmarkName)) {
                                final Range range = bookmark.range();
                                // The bookmark range is selected, and then the document selection
                                // is set explicitly to the same start and end offsets, narrowed
                                // from long to int. This makes addPicture on the selection's
                                // inline shapes target the bookmarked span.
                                range.select();
                                final long start = range.getStart();
                                final long end = range.getEnd();

                                final Selection selection = document.getSelection();
                                selection.setSelection((int) start, (int) end, true);
                                selection.getInlineShapes().addPicture(picturePath);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the active document to path with SaveFormat.DOCX and empty strings for the last two
     * arguments. A null path is replaced by the absolute path of the external storage root before
     * the call.
     */
    public void saveAs(String path) throws Exception {
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if (getWPSOfficeService() != null && getWPSOfficeService().getActiveDocument() != null) {
                    if (path == null) {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    getWPSOfficeService().getActiveDocument().saveAs(path, SaveFormat.DOCX, "", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The page is exported only when 0 <= page < getPageCount(). The image takes the page's own
     * width and height. A null filePath falls back to the external storage root.
     */
    public void exportImage(int page, String filePath) throws Exception {
        // Unlike the other checks here, the page range is checked against getPageCount() read at
        // call time, so an index that is out of range produces no image and no error.
        Params.RawFileType fileType = getSessionType();
        if (fileType == null) {
            return;
        }
        switch (fileType) {
            case WORD:
            case WORD_X:
            case EXCEL:
            case EXCEL_X:
            case POWER_POINT:
            case POWER_POINT_X:
                if (getWPSOfficeService() != null) {
                    final Document document = getWPSOfficeService().getActiveDocument();
                    if (document == null) {
                        return;
                    }

                    final int count = document.getPageCount();
                    if (page >= 0 && page < count) {
                        if (filePath == null) {
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }

                        // getPage receives the index validated above, from 0 to count-1.
                        final Page documentPage = document.getPage(page);
                        // PictureFormat.PNG and the fixed numeric arguments 100, 220 and 1 are
                        // passed on every export, together with the page's own width and height.
                        documentPage.saveToImage(filePath, PictureFormat.PNG, 100, documentPage.getWidth(), documentPage.getHeight(), 220, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips the file-type check and acts whenever the service exists. It waits for the document
     * named docName and then calls close on the Documents collection. A RemoteException from those
     * two calls is printed and swallowed, so a caller sees one only if it is thrown while fetching
     * the service or the collection.
     */
    public void closeWordDocument(final String docName) throws RemoteException {
        if (getWPSOfficeService() != null) {
            final Documents docs = getWPSOfficeService().getDocuments();
            if (docs != null) {
                try {
                    docs.waitForDocument(docName);
                    docs.close();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern for spreadsheets: waits for the workbook named docName, then calls quit on the
     * Workbooks collection, printing rather than rethrowing a RemoteException.
     */
    public void closeExcelDocument(final String docName) throws RemoteException {
        if (getWPSOfficeService() != null) {
            final Workbooks workbooks = getWPSOfficeService().getWorkbooks();
            if (workbooks != null) {
                try {
                    workbooks.waitForWorkbook(docName);
                    workbooks.quit();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pattern for presentations: waits for the presentation named docName, then calls
     * closePresentations, printing rather than rethrowing a RemoteException.
     */
    public void closePresentationDocument(final String docName) throws RemoteException {
        if (getWPSOfficeService() != null) {
            final Presentations presentations = getWPSOfficeService().getPresentations();
            if (presentations != null) {
                try {
                    presentations.waitForPresentation(docName);
                    presentations.closePresentations();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Supplied by subclasses. Every method in this class checks the result for null before using
     * it.
     */
    abstract OfficeService getWPSOfficeService();

}
