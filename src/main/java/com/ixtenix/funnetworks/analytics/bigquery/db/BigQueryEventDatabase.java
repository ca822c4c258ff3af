/*
 * Opens the SQLite file of queued BigQuery events through DatabaseSupport and owns the single
 * BigQueryEventTable, whose methods are handed the open database.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.db.DatabaseSupport;

/**
 * The database of BigQuery events waiting to be sent.
 */
public class BigQueryEventDatabase extends DatabaseSupport {

    private static final String NAME = "bigquery.db";
    private static final int VERSION = 1;

    private final BigQueryEventTable bigQueryEventTable = new BigQueryEventTable();

    public BigQueryEventDatabase(Context context) {
        super(context, NAME, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        bigQueryEventTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Queued events are not migrated. Any version change drops the table and builds it again
        // empty, so unsent events are lost.
        bigQueryEventTable.dropTable(db);
        onCreate(db);
    }

    public BigQueryEventTable getBigQueryEventTable() {
        return bigQueryEventTable;
    }
}
