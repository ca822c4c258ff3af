/*
 * Base SQLite open helper that runs caller work inside one write transaction; subclasses pass the
 * database name and version, and no cursor factory is used.
 */
package com.ixtenix.talkingfriends.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybeto.sdk.common.db.DatabaseExecuteCallback;

abstract public class DatabaseSupport extends SQLiteOpenHelper {
    public static final String COLUMN_ID = "_id";

    public DatabaseSupport(final Context context, final String name, final int version) {
        super(context, name, null, version);
    }

    /**
     * Synchronized so callers on this helper take turns; if doInDatabase throws,
     * setTransactionSuccessful is skipped, endTransaction rolls the work back and the exception
     * propagates.
     */
    synchronized public <T> T executeInTransaction(final DatabaseExecuteCallback<T> callback) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        T result;

        try {
            result = callback.doInDatabase(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }
}
