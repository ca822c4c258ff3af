/*
 * Abstract SQLiteOpenHelper base that records its database name and requested schema version and
 * runs caller code inside a single synchronized write transaction; subclasses still supply
 * onCreate and onUpgrade.
 */
package com.cybeto.sdk.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseSupport extends SQLiteOpenHelper {

    public static final String COLUMN_ID = "_id";

    private final String name;
    private final int desiredVersion;

    public DatabaseSupport(Context context, String name, int version) {
        super(context, name, null, version);
        this.name = name;
        this.desiredVersion = version;
    }

    /**
     * Only a normal return from the callback marks the transaction successful; an exception skips
     * that step, so endTransaction rolls the work back and the exception propagates to the caller.
     */
    public synchronized <T> T executeInTransaction(DatabaseExecuteCallback<T> callback) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            T result = callback.doInDatabase(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public String getName() {
        return name;
    }

    public int getDesiredVersion() {
        return desiredVersion;
    }
}
