/*
 * Stores string pairs in one SQLite table whose name and hash secret are fixed per instance, and
 * createTable must run before get, put or remove use the database. put writes the value and its
 * hash together, replacing any row with the same key. get recomputes the hash to mark the value
 * valid or not.
 */
package com.cybeto.sdk.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.util.Utils;

/**
 * A key/value table whose rows carry a hash of key, value and the table's secret, so that a value
 * changed outside the SDK is told apart from one it wrote.
 */
public class KeyValueHashTable {

    private static final String COLUMN_KEY = "k";
    private static final String COLUMN_VALUE = "v";
    private static final String COLUMN_HASH = "h";

    private final String tableName;
    private final String secret;

    public KeyValueHashTable(String tableName, String secret) {
        this.tableName = tableName;
        this.secret = secret;
    }

    public void createTable(SQLiteDatabase db) {
        // The key is the primary key, so each key has at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT, " + COLUMN_HASH + " TEXT)");
    }

    /**
     * The value under key and whether its hash matches (always true when checkHash is false), or
     * null when there is no such key.
     */
    public Pair<String, Boolean> get(SQLiteDatabase db, String key, boolean checkHash) {
        Cursor c = db.query(tableName, new String[] {COLUMN_VALUE, COLUMN_HASH}, COLUMN_KEY + " = ?",
                new String[] {key}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String value = c.getString(0);
            // A null value hashes as the text null on both write and read, so it still validates.
            boolean valid = !checkHash || hash(key, value).equals(c.getString(1));
            return new Pair<String, Boolean>(value, valid);
        } finally {
            c.close();
        }
    }

    public void put(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        values.put(COLUMN_HASH, hash(key, value));
        // CONFLICT_REPLACE turns a second put of the same key into an overwrite of both value and
        // hash.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(SQLiteDatabase db, String key) {
        db.delete(tableName, COLUMN_KEY + " = ?", new String[] {key});
    }

    private String hash(String key, String value) {
        // The | separators keep key, value and secret apart in the hashed text: key a, value b and
        // secret s hash a|b|s.
        return Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, key + "|" + value + "|" + secret);
    }
}
