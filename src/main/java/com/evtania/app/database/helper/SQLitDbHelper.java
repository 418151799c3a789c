package com.evtania.app.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the document records.
 */
public class SQLitDbHelper extends SQLiteOpenHelper {

    public SQLitDbHelper(Context context) {
        super(context, "rhmo.db", null, 1);
    }

    /**
     * The document records kept in this database.
     */
    public DocumentDbHelper documents() {
        return new DocumentDbHelper(this) {
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DocumentDbHelper.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DocumentDbHelper.DROP);
        onCreate(db);
    }
}
