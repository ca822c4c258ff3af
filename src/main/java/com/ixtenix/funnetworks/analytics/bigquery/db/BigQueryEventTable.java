/*
 * Keeps queued BigQuery events in one SQLite table. add stores an event's data and writes the row
 * id back into the event, load reads the events back in id order, and delete removes the given
 * events by that id. Creating and dropping the table is left to BigQueryEventDatabase.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * BigQuery events waiting to be sent, one row each; the row id is the event's sequence number.
 * Callers pass in the open database.
 */
public class BigQueryEventTable {

    private static final String TABLE_NAME = "bigqueryevent";
    private static final String COLUMN_SEQUENCE_NUMBER = "seqnum";
    private static final String COLUMN_DATA = "data";

    void createTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising even after the newest rows are deleted, so an id is never
        // reused for a later event and id order is insertion order.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_SEQUENCE_NUMBER
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATA + " TEXT NOT NULL)");
    }

    void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /** Stores the event and gives it its sequence number. */
    public void add(SQLiteDatabase db, BigQueryEvent event) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA, event.data);
        long seqNum = db.insert(TABLE_NAME, null, values);
        // insert returns -1 on failure. The event then keeps whatever sequence number it had, and
        // no row holds it.
        if (seqNum != -1) {
            event.sequenceNumber = seqNum;
        }
    }

    /** All stored events, oldest first. */
    public List<BigQueryEvent> load(SQLiteDatabase db) {
        List<BigQueryEvent> events = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_SEQUENCE_NUMBER, COLUMN_DATA},
                null, null, null, null, COLUMN_SEQUENCE_NUMBER);
        try {
            while (cursor.moveToNext()) {
                events.add(new BigQueryEvent(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public void delete(List<BigQueryEvent> events, SQLiteDatabase db) {
        for (BigQueryEvent event : events) {
            // One delete per event, matched by its id. An id with no row deletes nothing and
            // raises no error.
            db.delete(TABLE_NAME, COLUMN_SEQUENCE_NUMBER + " = ?",
                    new String[]{String.valueOf(event.sequenceNumber)});
        }
    }

    public long countAll(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }
}
