/*
 * Persists publisher state (pending install app IDs, rewarding click apps per source, and a promo
 * configuration) as JSON strings under fixed keys in the database's state table. Every operation
 * runs inside one database transaction through a callback. Reads check the Boolean the state table
 * returns with each value, and a false flag raises TamperedStoreException. Rewarding click updates
 * read, change and write back the whole JSON map within that same transaction. Loads return null,
 * or an empty map, when no entry exists.
 */
package com.cybeto.sdk.publisher;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.TamperedStoreException;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublisherStateStore extends AbstractStateStore {
    /**
     * State table keys; the two rewarding click keys keep separate maps for the COMMON and SVC
     * sources.
     */
    private static final String KEY_PENDING_INSTALL_APP_IDS = "pendingInstallAppIds";
    private static final String KEY_REWARDING_CLICK_APPS = "rewardingClickApps";
    private static final String KEY_REWARDING_CLICK_SVC_APPS = "rewardingClickSvcApps";
    private static final String KEY_PROMO_CONFIG = "promoConfig";

    /**
     * Kept alongside the superclass reference so this class can reach getStateTable() and
     * executeInTransaction().
     */
    private final PublisherDatabase database;

    public PublisherStateStore(PublisherDatabase database) {
        super(database);
        this.database = database;
    }

    /**
     * Deletes the whole entry, so a later load returns null rather than an empty list.
     */
    public void clearPendingInstallAppIds() {
        Logger.debug(TAG, "Clearing pending install app IDs...");
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().remove(db, KEY_PENDING_INSTALL_APP_IDS);
                return null;
            }
        });
        Logger.debug(TAG, "Cleared pending install app IDs");
    }

    /**
     * Returns null when no entry exists, and a list parsed from the stored JSON array otherwise;
     * parsing happens after the transaction, so a malformed array surfaces as JSONException to the
     * caller.
     */
    public List<String> loadPendingInstallAppIds() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading pending install app IDs...");
        String appIdsS = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable().get(db, KEY_PENDING_INSTALL_APP_IDS, true);
                String rv;
                // A null pair means the key was never written; a pair whose second value is false
                // failed the integrity check.
                if (pair == null) {
                    rv = null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                } else {
                    rv = pair.first;
                }
                return rv;
            }
        });
        List<String> appIds = null;
        if (appIdsS != null) {
            appIds = Utils.convertToStrings(new JSONArray(appIdsS));
        }
        Logger.debug(TAG, "Loaded pending install app IDs: {0}", appIds);
        return appIds;
    }

    /**
     * Overwrites any previously stored IDs with the full collection; an empty collection is stored
     * as an empty JSON array, which loads back as an empty list, not null.
     */
    public void savePendingInstallAppIds(final Collection<String> appIds) {
        Assert.notNull(appIds, "appIds must not be null");
        Logger.debug(TAG, "Saving pending install app IDs {0}...", appIds);
        final JSONArray appIdsJ = new JSONArray(appIds);
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().put(db, KEY_PENDING_INSTALL_APP_IDS, appIdsJ.toString());
                return null;
            }
        });
        Logger.debug(TAG, "Saved pending install app IDs");
    }

    /**
     * Maps app ID to the click time stored by saveRewardingClickApp, as a millisecond string. Both
     * a missing entry and an empty stored string yield an empty map, but a non-empty malformed
     * string throws JSONException.
     */
    public Map<String, String> loadRewardingClickApps(final RewardingClickSource source) throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading rewarding click apps...");
        String appsS = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            public String doInDatabase(SQLiteDatabase db) {
                String key;
                // Only COMMON selects the common key; every other source value falls through to
                // the SVC key.
                if (source == RewardingClickSource.COMMON) {
                    key = KEY_REWARDING_CLICK_APPS;
                } else {
                    key = KEY_REWARDING_CLICK_SVC_APPS;
                }
                Pair<String, Boolean> pair = database.getStateTable().get(db, key, true);
                String rv;
                if (pair == null) {
                    rv = null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                } else {
                    rv = pair.first;
                }
                return rv;
            }
        });
        Map<String, String> apps = new HashMap<>(0);
        // The isEmpty check keeps new JSONObject from failing on an empty stored string.
        if (appsS != null && !appsS.isEmpty()) {
            apps = Utils.convertToStringMap(new JSONObject(appsS));
        }
        Logger.debug(TAG, "Loaded rewarding click apps: {0}", appsS);
        return apps;
    }

    /**
     * Adds or refreshes one app's click time in the map for the given source.
     */
    public void saveRewardingClickApp(final String appId, final RewardingClickSource source) throws TamperedStoreException, JSONException {
        Assert.notNull(appId, "appId must not be null");
        Logger.debug(TAG, "Saving rewarding click app {0}...", appId);
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            public Void doInDatabase(SQLiteDatabase db) {
                String key;
                if (source == RewardingClickSource.COMMON) {
                    key = KEY_REWARDING_CLICK_APPS;
                } else {
                    key = KEY_REWARDING_CLICK_SVC_APPS;
                }
                Pair<String, Boolean> pair = database.getStateTable().get(db, key, true);
                // Starts empty so a missing entry, or an unparseable one, still leads to a valid
                // map being written.
                Map<String, String> apps = new HashMap<>(1);
                if (pair != null) {
                    if (!pair.second) {
                        throw new TamperedStoreException();
                    }
                    String appsS = pair.first;
                    if (appsS != null && !appsS.isEmpty()) {
                        try {
                            apps = Utils.convertToStringMap(new JSONObject(appsS));
                        } catch (JSONException e) {
                            Logger.error(TAG, e, "failed to parse json: {0}", appsS);
                        }
                    }
                }

                // An existing entry for the same app ID is overwritten. For example, stored
                // {"a":"100"} plus a save of "b" at time 250 becomes {"a":"100","b":"250"}.
                apps.put(appId, String.valueOf(System.currentTimeMillis()));
                JSONObject appsJ = new JSONObject(apps);
                // Writing inside the same transaction as the read keeps the read and the update
                // together.
                database.getStateTable().put(db, key, appsJ.toString());
                return null;
            }
        });
        Logger.debug(TAG, "Saved rewarding click app: {0}", appId);
    }

    /**
     * remove apps from saved rewarding click apps
     */
    public void removeRewardingClickApps(final Collection<String> appIds, final RewardingClickSource source) {
        Assert.notNull(appIds, "appIds must not be null");
        Logger.debug(TAG, "Removing rewarding click apps {0}...", appIds);
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            public Void doInDatabase(SQLiteDatabase db) {
                String key;
                if (source == RewardingClickSource.COMMON) {
                    key = KEY_REWARDING_CLICK_APPS;
                } else {
                    key = KEY_REWARDING_CLICK_SVC_APPS;
                }
                Pair<String, Boolean> pair = database.getStateTable().get(db, key, true);
                Map<String, String> apps = new HashMap<>(1);
                if (pair != null) {
                    if (!pair.second) {
                        throw new TamperedStoreException();
                    }
                    String appsS = pair.first;
                    if (appsS != null && !appsS.isEmpty()) {
                        try {
                            apps = Utils.convertToStringMap(new JSONObject(appsS));
                        } catch (JSONException e) {
                            Logger.error(TAG, e, "failed to parse json: {0}", appsS);
                            // Unlike the save path, unparseable content is left untouched, and
                            // nothing is written.
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    // With no entry, or an empty one, there is nothing to remove, so the method
                    // returns without writing.
                    return null;
                }
                // IDs that are not in the map are ignored. The map is still written back, even
                // when nothing changed.
                for (String appId : appIds) {
                    apps.remove(appId);
                }
                JSONObject appsJ = new JSONObject(apps);
                database.getStateTable().put(db, key, appsJ.toString());
                return null;
            }
        });
        Logger.debug(TAG, "Removed rewarding click apps: {0}", appIds);
    }

    /**
     * Returns null when no configuration has been saved; the JSON is parsed only after the debug
     * log, so the raw string is logged even if parsing then fails.
     */
    public JSONObject loadPromoConfiguration() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading promo configuration...");
        String configJ = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable().get(db, KEY_PROMO_CONFIG, true);
                String rv;
                if (pair == null) {
                    rv = null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                } else {
                    rv = pair.first;
                }
                return rv;
            }
        });
        Logger.debug(TAG, "Loaded promo configuration: {0}", configJ);
        return configJ == null ? null : new JSONObject(configJ);
    }

    /**
     * Replaces the whole stored configuration with the serialized object; nothing is merged with
     * the previous value.
     */
    public void savePromoConfiguration(final JSONObject configJ) {
        Logger.debug(TAG, "Saving promo configuration {0}...", configJ);
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            public Void doInDatabase(SQLiteDatabase db) {
                String configS = configJ.toString();
                database.getStateTable().put(db, KEY_PROMO_CONFIG, configS);
                return null;
            }
        });
        Logger.debug(TAG, "Saved promo configuration");
    }

    /**
     * Selects which of the two rewarding click maps a call reads or writes.
     */
    public enum RewardingClickSource {
        COMMON,
        SVC
    }
}
