/*
 * Keeps a JSON map of promotion links between this app and other apps in a single
 * shared-preferences string, and exchanges that map with other apps by broadcast. Each key is an
 * app package, and its value holds the package linked to it under "appId" (or the marker
 * "rejected"), plus "appName" and the rate "er". The entry keyed by this app's own package records
 * whom this app itself is linked to. Every method reads the stored string (empty means an empty
 * map), parses it, changes it and commits it back, and most of them then call sendPromoData so
 * other apps receive the new map. updatePromoData merges maps that arrive from other apps, and a
 * second preferences file tracks whether any map has arrived yet.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoHelper {
    private static final String CDN_ICON = "http://cdn.promo.example/gw/%s_icon.png";
    private static final String CDN_VCICON = "http://cdn.promo.example/gw/%s_vc.png";

    /**
     * The same name is used for the preferences file and for the key inside it; the whole map
     * lives in that one string.
     */
    private static final String PREF_PROMO_DATA = "bee7PromoData";

    /**
     * Only fills the app id into the URL template; the id is neither checked nor encoded.
     */
    public static String getIconUrl(String appId) {
        return String.format(CDN_ICON, appId);
    }

    public static String getVcIconUrl(String appId) {
        return String.format(CDN_VCICON, appId);
    }

    /**
     * Merges the "connections" object of an incoming map into the stored one key by key. Incoming
     * entries replace local ones for the same package, and local keys that are absent from the
     * incoming map are kept. A "request" flag together with a "sender" package triggers a reply
     * addressed only to that sender.
     */
    public static void updatePromoData(Context context, JSONObject promoDataJ) {
        if (context != null && promoDataJ != null) {
            try {
                Logger.debug("PromoHelper", "Updating promo data {0}", promoDataJ);
                // The flag is set before any parsing, so even a payload that then fails to parse
                // makes hasRequestedPromoData report true.
                setRequestedPromoData(context);
                String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
                Logger.debug("PromoHelper", "Locale promo data {0}", localData);
                JSONObject localDataJ;
                if (Utils.hasText(localData)) {
                    localDataJ = new JSONObject(localData);
                } else {
                    localDataJ = new JSONObject();
                }
                JSONObject connectionsJ = promoDataJ.optJSONObject("connections");
                if (connectionsJ != null) {
                    for (Iterator<String> keys = connectionsJ.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // getJSONObject throws if a value is not an object; the catch then
                        // abandons the whole merge before the commit, so the stored data stays
                        // unchanged.
                        JSONObject publisherJ = connectionsJ.getJSONObject(key);
                        localDataJ.put(key, publisherJ);
                    }
                    // The merged map is saved only when the incoming data carried "connections".
                    context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, localDataJ.toString()).commit();
                }
                String sender = promoDataJ.optString("sender", "");
                if (promoDataJ.optBoolean("request", false) && Utils.hasText(sender)) {
                    // The reply carries no request flag, so updatePromoData on the receiving side
                    // does not answer it again.
                    sendPromoData(context, sender, false);
                }
            } catch (JSONException e) {
                Logger.debug("PromoHelper", e, "Failed to parse local data");
            } catch (Exception e) {
                Logger.debug("PromoHelper", e, "Failed to update local data");
            }
        }
    }

    /**
     * Builds {"connections": stored map, "sender": this package, and optionally "request": true},
     * the shape that updatePromoData reads, and broadcasts it as the "promoData" extra. The stored
     * string is parsed again rather than inserted raw, so it nests as an object instead of an
     * escaped string.
     */
    public static void sendPromoData(Context context, String receiverAppId, boolean request) {
        if (context != null) {
            try {
                String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
                Logger.debug("PromoHelper", "Sending promo data {0} {1} {2}", receiverAppId, request, localData);
                JSONObject data = new JSONObject();
                if (Utils.hasText(localData)) {
                    data.put("connections", new JSONObject(localData));
                }
                data.put("sender", context.getPackageName());
                if (request) {
                    data.put("request", true);
                }
                Intent intent = new Intent();
                // Only a receiver id with text limits the intent to that one package; otherwise
                // any receiver registered for the action can get it.
                if (Utils.hasText(receiverAppId)) {
                    intent.setPackage(receiverAppId);
                }
                intent.setAction("com.cybeto.action.REWARD");
                intent.putExtra("promoData", data.toString());
                context.sendBroadcast(intent);
            } catch (JSONException e) {
                Logger.debug("PromoHelper", e, "Failed to prepare local data");
            } catch (Exception e) {
                Logger.debug("PromoHelper", e, "Failed to send local data");
            }
        }
    }

    /**
     * Returns true when the entry for appId names this package, which is what markOfferClick
     * writes. The result turns false when this app's own entry names appId. Example: with this
     * package "a" and the map {"b": {"appId": "a"}, "a": {"appId": "b"}}, the entry for "b" names
     * "a", but "a" is itself linked to "b", so the result is false.
     */
    public static boolean hasPendingClick(Context context, String appId) {
        boolean res = false;
        try {
            String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
            JSONObject localDataJ;
            if (Utils.hasText(localData)) {
                localDataJ = new JSONObject(localData);
            } else {
                localDataJ = new JSONObject();
            }
            if (localDataJ.has(appId)) {
                JSONObject publisherJ = localDataJ.getJSONObject(appId);
                res = context.getPackageName().equals(publisherJ.optString("appId", ""));
                if (res && localDataJ.has(context.getPackageName())) {
                    res = appId.equals(localDataJ.getJSONObject(context.getPackageName()).optString("appId", "")) ? false : true;
                }
            }
        } catch (JSONException e) {
            Logger.debug("PromoHelper", e, "Failed to load promo data");
        }
        Logger.debug("PromoHelper", "Has pending click {0} {1}", appId, res);
        return res;
    }

    /**
     * Reports whether appId is linked to this package and may create or reject that link along the
     * way. Each branch below that changes the map commits it and broadcasts it; an empty appId or
     * any error gives false.
     */
    public static boolean isAppConnected(Context context, String appId, String appName, boolean autoConnect, float exchangeRate) {
        boolean res = false;
        if (!Utils.hasText(appId)) {
            return res;
        }
        try {
            String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
            JSONObject localDataJ;
            if (Utils.hasText(localData)) {
                localDataJ = new JSONObject(localData);
            } else {
                localDataJ = new JSONObject();
            }
            if (localDataJ.has(appId)) {
                JSONObject publisherJ = localDataJ.getJSONObject(appId);
                String pubId = publisherJ.optString("appId", "");
                // True at this point only if appId's entry names this package; a link with no own
                // entry for this app stays true and nothing is written.
                res = context.getPackageName().equals(pubId);
                if (res && localDataJ.has(context.getPackageName())) {
                    // A mutual link, where this app's own entry also names appId, is broken by
                    // overwriting appId's entry with "rejected", and the result is false.
                    res = appId.equals(localDataJ.getJSONObject(context.getPackageName()).optString("appId", "")) ? false : true;
                    if (!res) {
                        publisherJ = localDataJ.getJSONObject(appId);
                        publisherJ.put("appId", "rejected");
                        localDataJ.put(appId, publisherJ);
                        context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, localDataJ.toString()).commit();
                        sendPromoData(context, null, false);
                    }
                } else if (!res && "rejected".equals(pubId) && autoConnect) {
                    publisherJ = localDataJ.optJSONObject(context.getPackageName());
                    if (publisherJ == null || !appId.equals(publisherJ.optString("appId", ""))) {
                        publisherJ = new JSONObject();
                        publisherJ.put("appId", context.getPackageName());
                        publisherJ.put("appName", appName);
                        publisherJ.put("er", exchangeRate);
                        localDataJ.put(appId, publisherJ);
                        context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, localDataJ.toString()).commit();
                        res = true;
                        sendPromoData(context, null, false);
                    }
                }
            } else {
                // With no entry yet, autoConnect creates one naming this package, with the same
                // guard against linking to the app that this app itself is linked to.
                boolean tmpAdv = false;
                if (localDataJ.has(context.getPackageName())) {
                    tmpAdv = appId.equals(localDataJ.getJSONObject(context.getPackageName()).optString("appId", ""));
                }
                if (autoConnect && !tmpAdv) {
                    JSONObject publisherJ = new JSONObject();
                    publisherJ.put("appId", context.getPackageName());
                    publisherJ.put("appName", appName);
                    publisherJ.put("er", exchangeRate);
                    localDataJ.put(appId, publisherJ);
                    context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, localDataJ.toString()).commit();
                    res = true;
                    sendPromoData(context, null, false);
                }
            }
        } catch (JSONException e) {
            Logger.debug("PromoHelper", e, "Failed to load promo data");
        } catch (Exception e) {
            Logger.debug("PromoHelper", e, "Failed to check if app is connected");
        }
        Logger.debug("PromoHelper", "Is app connected {0} {1} {2}", appId, autoConnect, res);
        return res;
    }

    /**
     * Writes appId's entry with this package, name and rate, replacing whatever was there, and
     * broadcasts the map. It refuses and returns false when this app's own entry names appId.
     * Returns true only after the commit; an empty appId or any error returns false.
     */
    public static boolean markOfferClick(Context context, String appId, String appName, float exchangeRate) {
        if (Utils.hasText(appId)) {
            try {
                String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
                JSONObject localDataJ;
                if (Utils.hasText(localData)) {
                    localDataJ = new JSONObject(localData);
                } else {
                    localDataJ = new JSONObject();
                }
                if (localDataJ.has(context.getPackageName())) {
                    boolean tmpRes = appId.equals(localDataJ.getJSONObject(context.getPackageName()).optString("appId", ""));
                    if (tmpRes) {
                        Logger.debug("PromoHelper", "Mark offer clicked failed");
                        return false;
                    }
                }
                JSONObject publisherJ = new JSONObject();
                publisherJ.put("appId", context.getPackageName());
                publisherJ.put("appName", appName);
                publisherJ.put("er", exchangeRate);
                localDataJ.put(appId, publisherJ);
                context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, localDataJ.toString()).commit();
                Logger.debug("PromoHelper", "Mark app connected {0} ", appId);
                sendPromoData(context, null, false);
                return true;
            } catch (JSONException e) {
                Logger.debug("PromoHelper", e, "Failed to load promo data");
            } catch (Exception e) {
                Logger.debug("PromoHelper", e, "Failed to check if app is connected");
            }
        }
        return false;
    }

    /**
     * Writes this app's own entry as "rejected", with an empty name and a rate of 0, only when no
     * own entry exists yet. An existing entry, whether rejected or linked, is left unchanged and
     * only logged.
     */
    public static void markOfferRejected(Context context) {
        try {
            String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
            JSONObject localDataJ;
            if (Utils.hasText(localData)) {
                localDataJ = new JSONObject(localData);
            } else {
                localDataJ = new JSONObject();
            }
            if (localDataJ.has(context.getPackageName())) {
                boolean tmpRes = "rejected".equals(localDataJ.getJSONObject(context.getPackageName()).optString("appId", ""));
                if (tmpRes) {
                    Logger.debug("PromoHelper", "Mark offer rejected done before");
                } else {
                    Logger.debug("PromoHelper", "Mark offer rejected failed");
                }
            } else {
                JSONObject publisherJ = new JSONObject();
                publisherJ.put("appId", "rejected");
                publisherJ.put("appName", "");
                publisherJ.put("er", 0);
                localDataJ.put(context.getPackageName(), publisherJ);
                context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, localDataJ.toString()).commit();
                Logger.debug("PromoHelper", "Mark app rejected");
                sendPromoData(context, null, false);
            }
        } catch (JSONException e) {
            Logger.debug("PromoHelper", e, "Failed to load promo data");
        } catch (Exception e) {
            Logger.debug("PromoHelper", e, "Failed to mark app rejected");
        }
    }

    /**
     * Unconditionally replaces this app's own entry with the given publisher, so an earlier
     * "rejected" marker or another link is overwritten. An empty pubId does nothing.
     */
    public static void markOfferConnected(Context context, String pubId, String pubName, float exchangeRate) {
        if (Utils.hasText(pubId)) {
            try {
                String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
                JSONObject object;
                if (Utils.hasText(localData)) {
                    object = new JSONObject(localData);
                } else {
                    object = new JSONObject();
                }
                JSONObject publisherJ = new JSONObject();
                publisherJ.put("appId", pubId);
                publisherJ.put("appName", pubName);
                publisherJ.put("er", exchangeRate);
                object.put(context.getPackageName(), publisherJ);
                context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).edit().putString(PREF_PROMO_DATA, object.toString()).commit();
                Logger.debug("PromoHelper", "Mark app connected {0}", pubId);
                sendPromoData(context, null, false);
            } catch (JSONException e) {
                Logger.debug("PromoHelper", e, "Failed to load promo data");
            } catch (Exception e) {
                Logger.debug("PromoHelper", e, "Failed to mark app rejected");
            }
        }
    }

    /**
     * Collects the entries that name this package, keyed by the app they belong to; an empty
     * stored string gives an empty map.
     */
    public static Map<String, JSONObject> getConnectedApps(Context context) {
        Map<String, JSONObject> res = new HashMap<String, JSONObject>(0);
        try {
            String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
            if (!Utils.hasText(localData)) {
                return res;
            }
            JSONObject localDataJ = new JSONObject(localData);
            if (localDataJ.length() > 0) {
                String pId = context.getPackageName();
                for (Iterator<String> keys = localDataJ.keys(); keys.hasNext(); ) {
                    String appId = keys.next();
                    JSONObject publisherJ = localDataJ.getJSONObject(appId);
                    // getString throws for an entry without "appId", which ends the loop in the
                    // catch, so the method returns only the entries gathered before it, in the
                    // map's iteration order.
                    if (pId.equals(publisherJ.getString("appId"))) {
                        res.put(appId, publisherJ);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.debug("PromoHelper", e, "Failed to load promo data");
        } catch (Exception e) {
            Logger.debug("PromoHelper", e, "Failed to get connected apps");
        }
        Logger.debug("PromoHelper", "Connected apps {0} ", res);
        return res;
    }

    /**
     * Returns the package stored in appId's entry. It returns null when appId is empty, when there
     * is no entry, when the stored value is empty or "rejected", or when an error occurs.
     */
    public static String getConnectionAppId(Context context, String appId) {
        String connectionAppId = null;
        if (!Utils.hasText(appId)) {
            return connectionAppId;
        }
        try {
            String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
            JSONObject object;
            if (Utils.hasText(localData)) {
                object = new JSONObject(localData);
            } else {
                object = new JSONObject();
            }
            if (object.has(appId)) {
                connectionAppId = object.getJSONObject(appId).optString("appId", "");
                Logger.debug("PromoHelper", "Connection pub id {0}", connectionAppId);
                if (Utils.hasText(connectionAppId) && !"rejected".equals(connectionAppId)) {
                    return connectionAppId;
                }
            }
        } catch (JSONException e) {
            Logger.debug("PromoHelper", e, "Failed to load promo data");
        } catch (Exception e) {
            Logger.debug("PromoHelper", e, "Failed to check if app is connected");
        }
        return null;
    }

    /**
     * Reads "er" from appId's entry as a double; a missing entry, a missing "er", an empty appId
     * or any error gives 0.
     */
    public static double getExchangeRate(Context context, String appId) {
        double exchangeRate = 0;
        if (Utils.hasText(appId)) {
            try {
                String localData = context.getSharedPreferences(PREF_PROMO_DATA, Utils.getMultiProcessPrefMode()).getString(PREF_PROMO_DATA, "");
                JSONObject object;
                if (Utils.hasText(localData)) {
                    object = new JSONObject(localData);
                } else {
                    object = new JSONObject();
                }
                if (object.has(appId)) {
                    exchangeRate = object.getJSONObject(appId).optDouble("er", 0.0d);
                }
            } catch (JSONException e) {
                Logger.debug("PromoHelper", e, "Failed to load promo data");
            } catch (Exception e) {
                Logger.debug("PromoHelper", e, "Failed to check if app is connected");
            }
        }
        return exchangeRate;
    }

    /**
     * On the first call, when the flag key does not exist yet, broadcasts a request to all
     * receivers, stores false and returns false. Later calls return the stored flag, which
     * setRequestedPromoData turns true once a map arrives.
     */
    public static boolean hasRequestedPromoData(Context context) {
        boolean res = false;
        if (!context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode()).contains("requested")) {
            sendPromoData(context, null, true);
            // Storing false creates the key, and that is what stops later calls from broadcasting
            // the request again.
            context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode()).edit().putBoolean("requested", false).commit();
            Logger.debug("PromoHelper", "Requesting promo data");
        } else {
            res = context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode()).getBoolean("requested", false);
        }
        return res;
    }

    /**
     * updatePromoData calls this for every incoming map, so the flag only ever moves from false to
     * true here.
     */
    public static void setRequestedPromoData(Context context) {
        context.getSharedPreferences("bee7PromoDataRequest", Utils.getMultiProcessPrefMode()).edit().putBoolean("requested", true).commit();
        Logger.debug("PromoHelper", "Requested promo data set");
    }
}
