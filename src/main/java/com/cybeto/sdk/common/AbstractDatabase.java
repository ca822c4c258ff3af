/*
 * Provides the SQLite schema shared by the SDK's databases: a tracking event table and a key/value
 * table named "state" built with the given hash. onCreate builds both tables. onUpgrade applies
 * tracking-table steps chosen by the version the database is upgrading from.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.db.DatabaseSupport;
import com.cybeto.sdk.common.db.KeyValueHashTable;
import com.cybeto.sdk.common.event.TrackingEventTable;
import com.cybeto.sdk.common.util.Logger;

public abstract class AbstractDatabase extends DatabaseSupport {

    private static final String TAG = AbstractDatabase.class.getName();

    private final TrackingEventTable trackingEventTable = new TrackingEventTable();
    private final KeyValueHashTable stateTable;

    public AbstractDatabase(Context context, String name, int version, String hash) {
        super(context, name, version);
        // The hash is handed to the state table, whose get results carry the flag that the state
        // store checks.
        this.stateTable = new KeyValueHashTable("state", hash);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(TAG, "Creating DB named {0} version={1}...", getName(), getDesiredVersion());

        trackingEventTable.createTable(db);
        stateTable.createTable(db);

        Logger.debug(TAG, "Created DB");
    }

    public TrackingEventTable getTrackingEventTable() {
        return trackingEventTable;
    }

    /**
     * Each branch fires for one exact old version and runs every later step in order. For example,
     * 3 to 6 runs updateTable1, updateTable2 and updateTable3, while 5 to 6 runs only
     * updateTable3.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1 && newVersion >= 2) {
            this.trackingEventTable.createTable(db);
        }

        if (oldVersion == 2 && newVersion >= 3) {
            this.trackingEventTable.updateTable(db);
            this.trackingEventTable.updateTable1(db);
            this.trackingEventTable.updateTable2(db);
            this.trackingEventTable.updateTable3(db);
        }

        if (oldVersion == 3 && newVersion >= 4) {
            this.trackingEventTable.updateTable1(db);
            this.trackingEventTable.updateTable2(db);
            this.trackingEventTable.updateTable3(db);
        }

        if (oldVersion == 4 && newVersion >= 5) {
            this.trackingEventTable.updateTable2(db);
            this.trackingEventTable.updateTable3(db);
        }

        if (oldVersion == 5 && newVersion >= 6) {
            this.trackingEventTable.updateTable3(db);
        }
    }

    public KeyValueHashTable getStateTable() {
        return stateTable;
    }
}
