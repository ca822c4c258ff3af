/*
 * Persists SDK state as text values in the database's key/value state table. That state is the
 * configuration JSON, two timestamps, the advertising ID and the opt-out flag. Every read and
 * write runs in its own transaction through executeInTransaction, with a callback that reaches the
 * table. Loads ask the table for a pair of value and flag. A missing key gives the type's empty
 * result, and a false flag raises TamperedStoreException. Saves write the value as text that the
 * matching load parses back.
 */
package com.cybeto.sdk.common;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractStateStore {

    /**
     * Built from the runtime class, so log lines show the concrete subclass name.
     */
    protected final String TAG = this.getClass().getName();

    private static final String KEY_CONFIG = "config";
    private static final String KEY_CONFIG_FETCH_TIMESTAMP = "configFetchTimestamp";
    private static final String KEY_EVENTS_SEND_TIMESTAMP = "eventsSendTimestamp";

    private static final String KEY_ADVERTISING_ID = "advertisingId";
    private static final String KEY_ADVERTISING_OPTOUT = "advertisingOptOut";

    private final AbstractDatabase database;

    public AbstractStateStore(AbstractDatabase database) {
        super();

        this.database = database;
    }

    /**
     * Only the configuration entry is removed. The stored fetch timestamp and other keys remain.
     */
    protected void clearConfiguration() {
        Logger.debug(TAG, "Clearing configuration...");

        this.database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                AbstractStateStore.this.database.getStateTable().remove(db, KEY_CONFIG);
                return null;
            }
        });

        Logger.debug(TAG, "Cleared configuration");
    }

    /**
     * Returns null when nothing is stored. Throws JSONException if the stored text is not a valid
     * JSON object.
     */
    public JSONObject loadConfiguration() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading configuration...");

        String configJ = this.database.executeInTransaction(
                new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String,Boolean> pair = AbstractStateStore.this.database.getStateTable().get(db, KEY_CONFIG, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    // A false second element makes the whole load fail with TamperedStoreException
                    // instead of returning the value.
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded configuration: {0}", configJ);

        return (configJ == null) ? null : new JSONObject(configJ);
    }

    public void saveConfiguration(final JSONObject configJ) {
        Logger.debug(TAG, "Saving configuration {0}...", configJ);

        this.database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // configJ is final so the anonymous callback can capture it. Its text form is what
                // loadConfiguration parses back.
                String configS = configJ.toString();
                AbstractStateStore.this.database.getStateTable().put(db, KEY_CONFIG, configS);
                return null;
            }
        });

        Logger.debug(TAG, "Saved configuration");
    }

    public long loadConfigurationFetchTimestamp() throws TamperedStoreException {
        Logger.debug(TAG, "Loading configuration fetch timestamp...");

        String tsS = this.database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String,Boolean> pair = AbstractStateStore.this.database.getStateTable().get(db, KEY_CONFIG_FETCH_TIMESTAMP, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded configuration fetch timestamp: {0}", tsS);

        // A missing entry reads as 0. Text that is not a decimal long makes Long.parseLong throw
        // NumberFormatException.
        return (tsS == null) ? 0 : Long.parseLong(tsS);
    }

    public void saveConfigurationFetchTimestamp(final long ts) {
        Logger.debug(TAG, "Saving configuration fetch timestamp {0}...", ts);

        this.database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // Written as decimal text, e.g. 1500 becomes "1500", which the matching load turns
                // back into 1500.
                AbstractStateStore.this.database.getStateTable().put(db, KEY_CONFIG_FETCH_TIMESTAMP, Long.toString(ts));
                return null;
            }
        });

        Logger.debug(TAG, "Saved configuration fetch timestamp");
    }

    public long loadTrackingEventsSendTimestamp() throws TamperedStoreException {
        Logger.debug(TAG, "Loading tracking events send timestamp...");

        String tsS = this.database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String,Boolean> pair = AbstractStateStore.this.database.getStateTable().get(db, KEY_EVENTS_SEND_TIMESTAMP, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded tracking events send timestamp: {0}", tsS);

        // Same rule as the fetch timestamp: 0 when nothing has been saved.
        return (tsS == null) ? 0 : Long.parseLong(tsS);
    }

    public void saveTrackingEventsSendTimestamp(final long ts) {
        Logger.debug(TAG, "Saving tracking events send timestamp {0}...", ts);

        this.database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                AbstractStateStore.this.database.getStateTable().put(db, KEY_EVENTS_SEND_TIMESTAMP, Long.toString(ts));
                return null;
            }
        });

        Logger.debug(TAG, "Saved tracking events send timestamp");
    }

    public String loadAdvertisingId() throws TamperedStoreException {
        Logger.debug(TAG, "Loading advertising ID...");

        String advertisingId = this.database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String,Boolean> pair = AbstractStateStore.this.database.getStateTable().get(db, KEY_ADVERTISING_ID, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded advertising ID: {0}", advertisingId);

        // May be null when no ID has been saved.
        return advertisingId;
    }

    public void saveAdvertisingId(final String advertisingId) {
        // Rejects an empty ID before any database work, so a stored ID is never saved empty
        // through this method.
        Assert.hasText(advertisingId, "advertisingId must not be empty");

        Logger.debug(TAG, "Saving advertising ID {0}...", advertisingId);

        this.database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                AbstractStateStore.this.database.getStateTable().put(db, KEY_ADVERTISING_ID, advertisingId);
                return null;
            }
        });

        Logger.debug(TAG, "Saved advertising ID");
    }

    public boolean loadAdvertisingOptOut() throws TamperedStoreException {
        Logger.debug(TAG, "Loading advertising optout...");

        String advertisingOptOut = this.database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String,Boolean> pair = AbstractStateStore.this.database.getStateTable().get(db, KEY_ADVERTISING_OPTOUT, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded advertising optOut: {0}", advertisingOptOut);

        // A missing entry means no opt-out. Boolean.parseBoolean is true only for "true", ignoring
        // case, so any other text reads as false.
        return (advertisingOptOut != null) ? Boolean.parseBoolean(advertisingOptOut) : false;
    }

    public void saveAdvertisingOptOut(final boolean advertisingOptOut) {
        Logger.debug(TAG, "Saving advertising optOut {0}...", advertisingOptOut);

        this.database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // Boolean.toString writes "true" or "false", which loadAdvertisingOptOut parses
                // back unchanged.
                AbstractStateStore.this.database.getStateTable().put(db, KEY_ADVERTISING_OPTOUT,
                        Boolean.toString(advertisingOptOut));
                return null;
            }
        });

        Logger.debug(TAG, "Saved advertising optOut");
    }
}
