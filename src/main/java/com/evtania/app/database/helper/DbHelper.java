/*
 * Generic store for items of type T in one SQLite table: query, save, list and delete them by a
 * long id.
 */
package com.evtania.app.database.helper;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public interface DbHelper<T> {
    SQLiteDatabase getReadableDatabase();

    SQLiteDatabase getWritableDatabase();

    String getTable();

    T query(long id);

    void delete(long id);

    void deleteAll();

    T save(T item);

    List<T> queryAll();
}
