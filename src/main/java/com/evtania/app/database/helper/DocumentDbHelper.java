/*
 * Maps Document objects to rows of the rhmo_document SQLite table and holds the CREATE and DROP
 * statements for that schema. Databases are borrowed from the SQLitDbHelper passed in, and each
 * operation opens one, runs a single query, insert or delete, and closes it before returning. save
 * inserts a row and then reads it back through query, so the returned Document carries the new
 * _id. All list reads go through filterDocuments, newest _id first, and parseResult turns every
 * row into a Document.
 */
package com.evtania.app.database.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtania.app.vm.Document;

import java.util.ArrayList;
import java.util.List;

public abstract class DocumentDbHelper implements DbHelper<Document> {
    /**
     * doc_stared keeps the boolean as an INTEGER; parseResult reads it back as true only when it
     * equals 1.
     */
    static final String CREATE = "CREATE TABLE rhmo_document" +
            " (_id INTEGER PRIMARY KEY," +
            "doc_title TEXT," +
            "doc_local_path TEXT," +
            "doc_doc_type TEXT," +
            "doc_stared INTEGER," +
            "doc_remote_url TEXT," +
            "doc_upload_url TEXT," +
            "doc_create_date TEXT," +
            "doc_last_modified_date TEXT," +
            "doc_last_open_date TEXT" +
            " )";

    static final String DROP = "DROP TABLE IF EXISTS rhmo_document";

    private SQLitDbHelper sqlitDbHelper;

    /**
     * The constructor is package-private, so only subclasses in this package can call it.
     */
    DocumentDbHelper(SQLitDbHelper sqlitDbHelper) {
        this.sqlitDbHelper = sqlitDbHelper;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return sqlitDbHelper.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return sqlitDbHelper.getWritableDatabase();
    }

    @Override
    public String getTable() {
        return "rhmo_document";
    }

    @Override
    public Document query(long id) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("rhmo_document",
                new String[]{"_id", "doc_title", "doc_local_path", "doc_doc_type", "doc_stared", "doc_remote_url",
                        "doc_upload_url", "doc_create_date", "doc_last_modified_date", "doc_last_open_date"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        Document doc = null;
        // When no row has that id, doc stays null and callers get null rather than an exception.
        if (cursor.moveToFirst()) {
            doc = parseResult(cursor);
        }
        cursor.close();
        database.close();
        return doc;
    }

    @Override
    public void delete(long id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("rhmo_document", "_id = ?", new String[]{String.valueOf(id)});
        database.close();
    }

    @Override
    public void deleteAll() {
        SQLiteDatabase database = getWritableDatabase();
        // A null where clause deletes every row in the table.
        database.delete("rhmo_document", null, null);
        database.close();
    }

    @Override
    public Document save(Document doc) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doc_title", doc.getTitle());
        values.put("doc_local_path", doc.getLocalPath());
        values.put("doc_doc_type", doc.getDocType());
        values.put("doc_stared", doc.isStared());
        // SQLite stores the boolean as 1 or 0, which matches the == 1 test in parseResult and the
        // "1" used by queryStaredDocuments.
        values.put("doc_remote_url", doc.getRemoteUrl());
        values.put("doc_upload_url", doc.getUploadUrl());
        values.put("doc_create_date", doc.getCreateDate());
        values.put("doc_last_modified_date", doc.getLastModifiedDate());
        values.put("doc_last_open_date", doc.getLastOpenDate());

        // insert returns -1 on failure, and only a positive id is read back, so a failed insert
        // makes save return null. The database is closed before query opens a new one.
        long id = database.insert("rhmo_document", null, values);
        database.close();
        if (id > 0) {
            return query(id);
        } else {
            return null;
        }
    }

    @Override
    public List<Document> queryAll() {
        // Passing null for both the column and the value means no where clause, so every row is
        // returned.
        return filterDocuments(null, null);
    }

    public List<Document> queryStaredDocuments(){
        // Matches the 1 that a true starred flag is stored as.
        return filterDocuments("doc_stared","1");
    }
    /**
     * This is an exact equality match on the title, not a substring search: "Report" does not
     * match "Report 2".
     */
    public List<Document> filterDocumentsByTitle(String query){
        return filterDocuments("doc_title",query);
    }

    /**
     * A filter applies only when both the column name and the value are non-null; if either is
     * null, all rows are returned. The column name is joined into the SQL text, while the value is
     * bound as an argument. Rows come back ordered by _id descending, so the most recently
     * inserted come first.
     */
    public List<Document> filterDocuments(String selectionColName,String queryString){
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("rhmo_document",
                new String[]{"_id", "doc_title", "doc_local_path", "doc_doc_type", "doc_stared", "doc_remote_url",
                        "doc_upload_url", "doc_create_date", "doc_last_modified_date", "doc_last_open_date"},
                selectionColName!=null && queryString!=null ? selectionColName+" = ?": null,
                selectionColName!=null && queryString!=null ? new String[]{queryString} : null, null, null, "_id DESC");
        List<Document> categories = new ArrayList<>();
        // moveToFirst takes the first row and the loop takes the rest; an empty result yields an
        // empty list, never null.
        if (cursor.moveToFirst()) {
            categories.add(parseResult(cursor));
            while (cursor.moveToNext()) {
                categories.add(parseResult(cursor));
            }
        }
        cursor.close();
        database.close();
        return categories;
    }

    /**
     * Columns are read by name, so any cursor whose projection includes all ten columns works; a
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private Document parseResult(Cursor cursor) {
        Document doc = new Document(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_title")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_local_path")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_doc_type")),
                cursor.getInt(cursor.getColumnIndexOrThrow("doc_stared")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("doc_remote_url")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_upload_url")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_create_date")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_last_modified_date")),
                cursor.getString(cursor.getColumnIndexOrThrow("doc_last_open_date"))
        );
        return doc;
    }
}
