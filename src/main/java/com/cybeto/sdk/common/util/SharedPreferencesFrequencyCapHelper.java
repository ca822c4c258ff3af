/*
 * Keeps a count of impressions per offer id in a private preferences file, stored as one JSON
 * object string under a single key. Each save reads the whole map back through
 * getAppOffersImpressions, adds one for each id given, and writes the whole map again with a
 * blocking commit whose result it returns. Reading parses that string into a fresh HashMap, and
 * reset empties the file.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesFrequencyCapHelper {
    private static final String TAG = SharedPreferencesFrequencyCapHelper.class.getSimpleName();
    private static final String PREF_FREQ_CAP_CONF = "pref_freq_cap_conf";
    private static final String PREF_OFFERS_IMPRESSIONS_CONF_KEY = "offers_impressions";

    private SharedPreferences sharedPreferences;

    public SharedPreferencesFrequencyCapHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_FREQ_CAP_CONF, Context.MODE_PRIVATE);
    }

    /**
     * Returns false and writes nothing when the list is null or empty. A repeated id adds one per
     * occurrence, so a stored {"a":2} plus the list [a, a] gives {"a":4}.
     */
    public boolean saveAppOffersImpressions(List<AppOfferWithResult> offersWithResult) {
        boolean success = false;
        if (offersWithResult != null && !offersWithResult.isEmpty()) {
            Map<String, Integer> offersImpressions = getAppOffersImpressions();
            for (AppOfferWithResult appOfferWithResult : offersWithResult) {
                // Entries lacking an offer or an id are skipped, but the map is still saved
                // afterwards.
                if (appOfferWithResult != null && appOfferWithResult.getAppOffer() != null
                        && appOfferWithResult.getAppOffer().getId() != null) {
                    String appOfferId = appOfferWithResult.getAppOffer().getId();
                    if (offersImpressions.containsKey(appOfferId)) {
                        // The existing value came from getInt in getMap, so it is never null here
                        // and unboxing is safe.
                        offersImpressions.put(appOfferId, offersImpressions.get(appOfferId) + 1);
                    } else {
                        offersImpressions.put(appOfferId, 1);
                    }
                }
            }
            success = saveMap(PREF_OFFERS_IMPRESSIONS_CONF_KEY, offersImpressions);
        }

        return success;
    }

    public boolean saveAppOfferImpression(AppOfferWithResult appOfferWithResult) {
        boolean success = false;
        if (appOfferWithResult != null && appOfferWithResult.getAppOffer() != null
                && appOfferWithResult.getAppOffer().getId() != null) {
            Map<String, Integer> offersImpressions = getAppOffersImpressions();
            // As in the list version, an entry with no offer or no id is skipped, not counted.
            String appOfferId = appOfferWithResult.getAppOffer().getId();
            if (offersImpressions.containsKey(appOfferId)) {
                offersImpressions.put(appOfferId, offersImpressions.get(appOfferId) + 1);
            } else {
                offersImpressions.put(appOfferId, 1);
            }
            success = saveMap(PREF_OFFERS_IMPRESSIONS_CONF_KEY, offersImpressions);
        }

        return success;
    }

    public Map<String, Integer> getAppOffersImpressions() {
        return getMap(PREF_OFFERS_IMPRESSIONS_CONF_KEY);
    }

    public void reset() {
        // Removes every key in this file, impression counts included, and blocks until the write
        // finishes.
        sharedPreferences.edit().clear().commit();
    }

    private boolean saveMap(String preferencesKey, Map<String, Integer> map) {
        // Each entry becomes one property, so {a=1, b=3} is stored as {"a":1,"b":3}.
        JSONObject jsonObject = new JSONObject(map);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferencesKey, jsonObject.toString());
        // commit writes synchronously and reports success, which becomes the public save result.
        return editor.commit();
    }

    private Map<String, Integer> getMap(String preferencesKey) {
        Map<String, Integer> impressionsMap = new HashMap<>();
        // A missing key leaves data null and yields an empty map.
        String data = sharedPreferences.getString(preferencesKey, null);
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                Iterator<?> keyset = jsonObject.keys();
                while (keyset.hasNext()) {
                    String key = (String) keyset.next();
                    // getInt also accepts numeric strings; any other value throws and ends the
                    // loop.
                    Integer value = jsonObject.getInt(key);
                    impressionsMap.put(key,value);
                }
            } catch (JSONException e) {
                // Entries parsed before the error stay in the returned map, and the stored string
                // is left as it is.
                Logger.debug(TAG, e, "Exception retrieving json string {0} from preferences: {1}", preferencesKey,
                        e.getMessage());
            }
        }

        // Never null, so callers can update the result directly.
        return impressionsMap;
    }
}
