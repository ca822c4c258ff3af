package com.ixtenix.talkingfriends.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work run by DatabaseSupport.executeInTransaction inside one transaction; the callback must not
 * begin or end the transaction itself.
 */
public interface DatabaseExecuteCallback<T> {

    T doInDatabase(SQLiteDatabase db);
}
