/*
 * Stores one row per file key with the ETag last seen, in a SQLite database opened through a
 * single process-wide helper. getInstance builds that helper once from the application context.
 * The ViewedFiles accessor runs its queries through the helper's readable or writable database.
 * Callers look up a key's ETag, insert or replace it after a download, and delete it.
 */
package com.midavel.android.remote_file_viewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the ETag of each downloaded file, so an unchanged file is opened from its local copy.
 * Queries block: callers run them off the main thread.
 */
class ViewedFilesDatabase extends SQLiteOpenHelper {
    private static ViewedFilesDatabase instance;
    private final ViewedFiles dao = new ViewedFiles();

    /**
     * Synchronized so concurrent first calls create only one helper; using the application context
     * keeps the static field from holding an activity.
     */
    static synchronized ViewedFilesDatabase getInstance(Context context) {
        if (instance == null)
            instance = new ViewedFilesDatabase(context.getApplicationContext());
        return instance;
    }

    private ViewedFilesDatabase(Context context) {
        super(context, "viewed_files.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows at most one row per key, so getFile returns zero or one entries.
        db.execSQL("CREATE TABLE viewed_files (file_key TEXT PRIMARY KEY NOT NULL, etag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    ViewedFiles viewedFiles() {
        return dao;
    }

    class ViewedFiles {
        ViewedFile[] getFile(String key) {
            List<ViewedFile> files = new ArrayList<>();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT file_key, etag FROM viewed_files WHERE file_key = ?", new String[]{key})) {
                while (c.moveToNext())
                    files.add(new ViewedFile(c.getString(0), c.getString(1)));
            }
            return files.toArray(new ViewedFile[0]);
        }

        String getLocalETag(String key) {
            ViewedFile[] files = getFile(key);
            // Null both when no row exists and when the stored ETag is null.
            return files.length > 0 ? files[0].etag : null;
        }

        void insertFile(ViewedFile file) {
            ContentValues values = new ContentValues();
            values.put("file_key", file.key);
            values.put("etag", file.etag);
            // Replace on conflict turns a second insert for the same key into an update of its
            // ETag.
            getWritableDatabase().insertWithOnConflict("viewed_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        void deleteFile(String key) {
            getWritableDatabase().delete("viewed_files", "file_key = ?", new String[]{key});
        }
    }
}
