/*
 * Checks the document table helper on a fresh database: saving rows, reading one back by the id
 * that save assigns, listing, filtering by title or by a column and value, reading the starred
 * subset and deleting.
 */
package com.evtania.app.database.helper;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtania.app.vm.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentDbHelperTest {
    /**
     * Built from the test application, so each test works on the database of its own fresh
     * environment.
     */
    private final DocumentDbHelper helper = new SQLitDbHelper(RuntimeEnvironment.getApplication()).documents();

    /**
     * The 0 passed as id is replaced by save; callers must use the returned Document's id, as the
     * test does with report.
     */
    private Document save(String title, String type, boolean stared) {
        return helper.save(new Document(0, title, "/sdcard/" + title, type, stared,
                "http://127.0.0.1:18080/files/" + title, "http://127.0.0.1:18080/files/upload",
                "2024-05-01", "2024-05-02", "2024-05-03"));
    }

    @Test
    public void documentsAreSavedQueriedFilteredStaredAndDeleted() {
        Document report = save("report.docx", "docx", true);
        save("budget.xlsx", "xlsx", false);
        save("minutes.docx", "docx", false);

        Document read = helper.query(report.getId());
        assertEquals("report.docx", read.getTitle());
        assertEquals("/sdcard/report.docx", read.getLocalPath());
        assertEquals("http://127.0.0.1:18080/files/upload", read.getUploadUrl());
        assertEquals("2024-05-03", read.getLastOpenDate());
        assertTrue(read.isStared());

        List<Document> all = helper.queryAll();
        assertEquals(3, all.size());
        // The last saved row comes first in queryAll.
        assertEquals("minutes.docx", all.get(0).getTitle());
        assertEquals("budget.xlsx", helper.filterDocumentsByTitle("budget.xlsx").get(0).getTitle());
        // The first argument is a column name; two of the three saved rows have type docx.
        assertEquals(2, helper.filterDocuments("doc_doc_type", "docx").size());
        List<Document> stared = helper.queryStaredDocuments();
        assertEquals(1, stared.size());
        assertEquals("report.docx", stared.get(0).getTitle());

        helper.delete(report.getId());
        // Querying a deleted id gives null.
        assertNull(helper.query(report.getId()));
        assertTrue(helper.queryStaredDocuments().isEmpty());
        helper.deleteAll();
        assertTrue(helper.queryAll().isEmpty());
    }

    @Test
    public void filtersWithoutAMatchOrAValue() {
        save("report.docx", "docx", false);
        assertTrue(helper.filterDocumentsByTitle("missing.docx").isEmpty());
        // A null value does not narrow the result, so the only row is still returned.
        assertEquals(1, helper.filterDocuments("doc_doc_type", null).size());
        assertFalse(helper.queryAll().get(0).isStared());
    }
}
