/*
 * Parses a promotion configuration out of a JSON document by walking the nested "pc" and then
 * "gWC" objects. It reads a list of offers, a list of apps, an impression URL and a rolling mode.
 * All parsing happens in the constructor, which either fills every field from the document or
 * falls back to empty lists, an empty URL and NO_ROLLING, so the getters never return null. The
 * nested OfferConfiguration and AppConfiguration classes each read one JSON object with opt calls,
 * so absent keys become defaults rather than errors. containsOffer and containsApp then scan those
 * lists by app id.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoConfiguration {
    private static final String KEY_PC_PC = "pc";
    private static final String KEY_PC_GWC = "gWC";
    private static final String KEY_PC_OFFERS = "o";
    private static final String KEY_PC_APPS = "a";
    private static final String KEY_PC_IMPSURL = "imsU";
    private static final String KEY_PC_LOOPOFFERS = "lO";

    /**
     * Both lists are non-null once the constructor finishes, and the getters hand out these same
     * list objects, so changes made through a getter are seen by containsOffer and containsApp.
     */
    private List<OfferConfiguration> offers;
    private List<AppConfiguration> apps;
    private String impressionUrl;
    private Roll loopOffers;

    /**
     * A null document skips the whole parse and goes straight to the defaults at the end.
     */
    public PromoConfiguration(JSONObject configJ) {
        if (configJ != null) {
            try {
                // getJSONObject throws JSONException when the key is absent or not an object,
                // which lands in the catch and then in the defaults below.
                JSONObject pC = configJ.getJSONObject(KEY_PC_PC);
                if (pC != null) {
                    JSONObject gwC = pC.getJSONObject(KEY_PC_GWC);
                    if (gwC != null) {
                        if (gwC.has(KEY_PC_OFFERS)) {
                            // The helper accepts either an array or a single object under the key,
                            // so {"o": {...}} yields a one-offer list rather than an error.
                            JSONArray offersJ = getJSONArrayFromObject(gwC, KEY_PC_OFFERS);
                            offers = new ArrayList<OfferConfiguration>(offersJ.length());
                            for (int i = 0; i < offersJ.length(); i++) {
                                JSONObject offerJ = (JSONObject) offersJ.get(i);
                                if (offerJ != null) {
                                    offers.add(new OfferConfiguration(offerJ));
                                }
                            }
                        } else {
                            // An absent key still gives an empty list, keeping the non-null rule
                            // for getOffers.
                            offers = new ArrayList<OfferConfiguration>(0);
                        }
                        if (gwC.has(KEY_PC_APPS)) {
                            JSONArray appsJ = getJSONArrayFromObject(gwC, KEY_PC_APPS);
                            apps = new ArrayList<AppConfiguration>(appsJ.length());
                            for (int i = 0; i < appsJ.length(); i++) {
                                JSONObject appJ = (JSONObject) appsJ.get(i);
                                if (appJ != null) {
                                    apps.add(new AppConfiguration(appJ));
                                }
                            }
                        } else {
                            apps = new ArrayList<AppConfiguration>(0);
                        }
                        // A missing URL becomes "" rather than null.
                        impressionUrl = gwC.optString(KEY_PC_IMPSURL, "");
                        try {
                            // valueOf matches constant names exactly, so "SHUFFLE" gives SHUFFLE
                            // while "shuffle" or an unknown name throws and is caught below; an
                            // absent key reads as "NO_ROLLING".
                            loopOffers = PromoConfiguration.Roll.valueOf(gwC.optString(KEY_PC_LOOPOFFERS, "NO_ROLLING"));
                        } catch (IllegalArgumentException e) {
                            loopOffers = PromoConfiguration.Roll.NO_ROLLING;
                        }
                        // Returning here keeps the default assignments below from overwriting a
                        // successful parse.
                        return;
                    }
                }
            } catch (JSONException e) {
                Logger.debug("PromoConfig", e, "Failed to parse configuration");
            }
        }
        // Reached for a null document or after the catch above; every field gets its empty
        // default.
        offers = new ArrayList<OfferConfiguration>(0);
        apps = new ArrayList<AppConfiguration>(0);
        impressionUrl = "";
        loopOffers = PromoConfiguration.Roll.NO_ROLLING;
    }

    public List<OfferConfiguration> getOffers() {
        return offers;
    }

    public List<AppConfiguration> getApps() {
        return apps;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public Roll getLoopOffers() {
        return loopOffers;
    }

    /**
     * Rolling mode for the offers, read from the "lO" key; anything that is not one of these exact
     * names becomes NO_ROLLING.
     */
    public static enum Roll {
        NO_ROLLING,
        ROLL_LEFT,
        ROLL_RIGHT,
        SHUFFLE
    }

    /**
     * Linear scan that calls equals on the stored id, which optString never leaves null, so a null
     * appId just returns false, as does an empty list. Offers without an "aId" key hold "" and
     * therefore match an empty appId.
     */
    public boolean containsOffer(String appId) {
        boolean res = false;
        if (offers != null && offers.size() > 0) {
            for (OfferConfiguration offer : offers) {
                if (offer.getAppId().equals(appId)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same scan as containsOffer, over the app list.
     */
    public boolean containsApp(String appId) {
        boolean res = false;
        if (apps != null && apps.size() > 0) {
            for (AppConfiguration offer : apps) {
                if (offer.getAppId().equals(appId)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Turns a value that may be an array or a single object into an array. An array is returned as
     * it is, an object is wrapped as a one-element array, and anything else, including an absent
     * key, gives an empty array.
     */
    private JSONArray getJSONArrayFromObject(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            JSONObject tmp = object.optJSONObject(key);
            if (tmp != null) {
                array.put(tmp);
            }
        }
        return array;
    }

    @Override
    public String toString() {
        // Only offers, apps and the impression URL are written; the rolling mode is left out.
        StringBuilder builder = new StringBuilder();
        builder.append("PromoConfiguration [offers=");
        builder.append(offers != null ? offers.toString() : "");
        builder.append("; apps=");
        builder.append(apps != null ? apps.toString() : "");
        builder.append("; impUrl=");
        builder.append(impressionUrl);
        return builder.toString();
    }

    /**
     * Reads one offer object in which every key is optional: strings default to "", reward to 10,
     * video cap to 2 and the offer id to 0. The "vcU" key is read here as the creative URL, while
     * AppConfiguration reads the same key as its currency URL.
     */
    public static class OfferConfiguration {
        private static final String KEY_PC_APPID = "aId";
        private static final String KEY_PC_ACTIONURL = "aU";
        private static final String KEY_PC_CLICKURL = "cU";
        private static final String KEY_PC_IMPURL = "imU";
        private static final String KEY_PC_ICONURL = "icU";
        private static final String KEY_PC_VIDEOURL = "vU";
        private static final String KEY_PC_CREATIVEURL = "vcU";
        private static final String KEY_PC_REWARD = "vR";
        private static final String KEY_PC_CAP = "vC";
        private static final String KEY_PC_NAME = "n";
        private static final String KEY_PC_ID = "id";
        private static final String KEY_PC_SIGNATURE = "s";

        private String appId;
        private String actionUrl;
        private String clickUrl;
        private String impressionUrl;
        private String iconUrl;
        private String videoUrl;
        private String creativeUrl;
        private int reward;
        private int videoCap;
        private String name;
        private long offerId;
        private String signature;

        public OfferConfiguration(JSONObject configJ) {
            appId = configJ.optString(KEY_PC_APPID, "");
            actionUrl = configJ.optString(KEY_PC_ACTIONURL, "");
            clickUrl = configJ.optString(KEY_PC_CLICKURL, "");
            impressionUrl = configJ.optString(KEY_PC_IMPURL, "");
            iconUrl = configJ.optString(KEY_PC_ICONURL, "");
            videoUrl = configJ.optString(KEY_PC_VIDEOURL, "");
            creativeUrl = configJ.optString(KEY_PC_CREATIVEURL, "");
            reward = configJ.optInt(KEY_PC_REWARD, 10);
            videoCap = configJ.optInt(KEY_PC_CAP, 2);
            name = configJ.optString(KEY_PC_NAME, "");
            offerId = configJ.optLong(KEY_PC_ID, 0);
            signature = configJ.optString(KEY_PC_SIGNATURE, "");
        }

        public String getAppId() {
            return appId;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getImpressionUrl() {
            return impressionUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getCreativeUrl() {
            return creativeUrl;
        }

        public int getReward() {
            return reward;
        }

        public int getVideoCap() {
            return videoCap;
        }

        public String getName() {
            return name;
        }

        public long getOfferId() {
            return offerId;
        }

        public String getSignature() {
            return signature;
        }

        @Override
        public String toString() {
            // Shows only the app id, so the list output in the outer toString stays short.
            return "OfferConfiguration id=" + appId;
        }
    }

    /**
     * One app entry, parsed with the same opt-with-default pattern; strings default to "" and
     * autoConnect is true when "aC" is absent.
     */
    public static class AppConfiguration {
        private static final String KEY_PC_APPID = "aId";
        private static final String KEY_PC_ICONURL = "icU";
        private static final String KEY_PC_CURRENCYURL = "vcU";
        private static final String KEY_PC_NAME = "n";
        private static final String KEY_PC_AUTOCONNECT = "aC";

        private String appId;
        private String iconUrl;
        private String currencyUrl;
        private String name;
        private boolean autoConnect;

        public AppConfiguration(JSONObject configJ) {
            appId = configJ.optString(KEY_PC_APPID, "");
            iconUrl = configJ.optString(KEY_PC_ICONURL, "");
            currencyUrl = configJ.optString(KEY_PC_CURRENCYURL, "");
            name = configJ.optString(KEY_PC_NAME, "");
            autoConnect = configJ.optBoolean(KEY_PC_AUTOCONNECT, true);
        }

        public String getAppId() {
            return appId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getCurrencyUrl() {
            return currencyUrl;
        }

        public String getName() {
            return name;
        }

        public boolean isAutoConnect() {
            return autoConnect;
        }

        @Override
        public String toString() {
            return "AppConfiguration id=" + appId;
        }
    }
}
