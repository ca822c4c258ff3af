/*
 * Turns a promo JSON object into a NewsData whose concrete type a subclass supplies through
 * createNewsData. The creative array goes to the injected NewsCreativeDataParser first. The
 * unit-level fields are then read, with defaults filling absent values, and the result is
 * validated. A failure in either of those two steps is reported to every registered
 * OnNewsDataParser and yields null. The callback list is locked on every add, remove and copy.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.promo.news.NewsPrecacheStrategy;
import com.ixtenix.funnetworks.promo.news.OnNewsDataParser;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser for {@link NewsData}.
 *
 * A subclass is expected to implement method {@link NewsDataParser#createNewsData()}
 * for instantiating the news specific data structure.
 */
public abstract class NewsDataParser {

    //
    //  Members.
    //

    private NewsCreativeDataParser creativeDataParser;
    /**
     * Read on each parse, so a default set through setDefaultPrecacheStrategy applies from the
     * next parse on.
     */
    private NewsPrecacheStrategy defaultPrecacheStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;

    private final List<OnNewsDataParser> callbacks = new ArrayList<>();


    //
    //  Public methods.
    //

    /**
     * Returns null if the data is invalid; registered callbacks are notified of the error.
     */
    public NewsData parseData(JSONObject dataJ) {

        // Parse creatives separately.
        JSONArray creativesJ = RESTClient.JSONArrayOrJSONObjectToJSONArray(dataJ, "cs");
        // Runs before the try block, so an exception from the creative parser reaches the caller
        // rather than the callbacks; setCreativeDataParser must have been called first.
        List<PromoCreativeData> creatives = creativeDataParser.parseCreativeData(creativesJ);

        NewsData result = createNewsData();

        try {
            parseData(result, dataJ, creatives);
            // Validation follows field parsing, so a missing or empty creative list becomes a
            // callback and a null return like any other parse failure.
            validateData(result);
        }
        catch (Exception ex) {
            callOnNewsParseError(dataJ, ex);

            result = null;
        }

        return result;
    }

    protected void parseData(NewsData result, JSONObject dataJ, List<PromoCreativeData> creatives) {
        // Absent keys fall back to the optX defaults of 0, empty string and false. Both flags are
        // inverted, so {"mCP": -1, "sD": true} gives maxConcurrentPrepare 2, swiping off and
        // close-on-click on.
        int maxConcurrentPrepare = dataJ.optInt("mCP");
        String precacheStrategyS = dataJ.optString("pS");
        boolean isSwipingEnabled = !dataJ.optBoolean("sD");
        boolean shouldCloseOnClick = !dataJ.optBoolean("cOCD");
        boolean landscapeMode = dataJ.optBoolean("lM");

        if (maxConcurrentPrepare <= 0) {
            maxConcurrentPrepare = 2;
        }

        NewsPrecacheStrategy precacheStrategy = parsePrecacheStrategy(precacheStrategyS, defaultPrecacheStrategy);

        result.setRawData(dataJ);
        result.setMaxConcurrentPrepare(maxConcurrentPrepare);
        result.setPrecacheStrategy(precacheStrategy);
        result.setIsSwipingEnabled(isSwipingEnabled);
        result.setShouldCloseOnClick(shouldCloseOnClick);
        result.setCreatives(creatives);
        result.setLandscapeMode(landscapeMode);
    }

    protected abstract NewsData createNewsData();

    protected NewsPrecacheStrategy parsePrecacheStrategy(String strategy, NewsPrecacheStrategy defaultStrategy) {
        if (strategy != null) {
            // Matching is exact and case sensitive; any other value, including an absent one,
            // falls through, and the passed default is returned.
            switch (strategy) {
                case "none":
                    defaultStrategy = NewsPrecacheStrategy.NONE;
                    break;
                case "first":
                    defaultStrategy = NewsPrecacheStrategy.FIRST;
                    break;
                case "first-then-open":
                    defaultStrategy = NewsPrecacheStrategy.FIRST_THEN_OPEN;
                    break;
                case "all-on-open":
                    defaultStrategy = NewsPrecacheStrategy.ALL_ON_OPEN;
                    break;
                case "first-then-all":
                    defaultStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;
                    break;
                case "all":
                    defaultStrategy = NewsPrecacheStrategy.ALL;
                    break;
            }
        }

        return defaultStrategy;
    }

    public void validateData(NewsData data) {
        // Throws so that parseData(JSONObject) routes this case to the callbacks; a null list and
        // an empty list are treated alike.
        if (data.getCreatives() == null || data.getCreatives().isEmpty()) {
            throw new IllegalArgumentException("No promo data!");
        }
    }

    public void setDefaultPrecacheStrategy(NewsPrecacheStrategy strategy) {
        defaultPrecacheStrategy = strategy;
    }

    public void addNewsDataParserCallback(OnNewsDataParser callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeNewsDataParserCallback(OnNewsDataParser callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }


    //
    //  Private methods.
    //

    private void callOnNewsParseError(JSONObject dataJ, Exception ex) {
        // Callbacks are copied under the lock and invoked outside it. A callback can therefore add
        // or remove callbacks without a ConcurrentModificationException, and the lock is never
        // held while a callback runs.
        List<OnNewsDataParser> callbacksCopy = new ArrayList<>();

        synchronized (callbacks) {
            callbacksCopy.addAll(callbacks);
        }

        for (OnNewsDataParser cb: callbacksCopy) {
            cb.onNewsParseError(dataJ, ex);
        }
    }


    //
    //  Getters/setters.
    //

    public NewsCreativeDataParser getCreativeDataParser() {
        return creativeDataParser;
    }

    public void setCreativeDataParser(NewsCreativeDataParser creativeDataParser) {
        this.creativeDataParser = creativeDataParser;
    }


    //
    //  Protected methods.
    //

    /**
     * Returns the value under the key as an array, wrapping a single object or string; null if absent.
     */
    protected JSONArray getJSONArrayFromObject(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);

        // Example: {"cs": {"id": 1}} yields a one-element array holding that object, {"cs": "x"}
        // yields ["x"], and an absent key leaves the result null.
        if (array == null) {
            JSONObject objectValue = object.optJSONObject(key);

            if (objectValue != null) {
                array = new JSONArray();
                array.put(objectValue);
            } else {
                String stringValue = object.optString(key, null);

                if (stringValue != null) {
                    array = new JSONArray();
                    array.put(stringValue);
                }
            }
        }

        return array;
    }

}
