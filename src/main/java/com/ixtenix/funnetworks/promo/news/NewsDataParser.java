/*
 * Turns the news feed JSON into a NewsData. parseData first reads the "cs" creatives through the
 * creative parser. It then has the subclass create the NewsData, fills the feed-level settings and
 * checks that at least one creative exists. Any exception while filling or checking goes to each
 * registered OnNewsDataParser callback and makes parseData return null, while failures while
 * reading creatives fall outside that try and reach the caller. setCreativeDataParser must be
 * called before parseData.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.util.RESTClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NewsDataParser {

    private NewsCreativeDataParser creativeDataParser;
    private NewsPrecacheStrategy defaultPrecacheStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL;
    private final List<OnNewsDataParser> callbacks = new ArrayList<>();

    protected abstract NewsData createNewsData();

    public NewsData parseData(JSONObject dataJ) {
        JSONArray creativesJ = RESTClient.JSONArrayOrJSONObjectToJSONArray(dataJ, "cs");
        List<PromoCreativeData> creatives = creativeDataParser.parseCreativeData(creativesJ);

        NewsData data = createNewsData();
        try {
            // Errors here and in validateData are caught together, so an empty feed and a
            // malformed one reach the callbacks the same way.
            parseData(data, dataJ, creatives);
            validateData(data);
        } catch (Exception e) {
            callOnNewsParseError(dataJ, e);
            data = null;
        }
        return data;
    }

    protected void parseData(NewsData data, JSONObject dataJ, List<PromoCreativeData> creatives) {
        int maxConcurrentPrepare = dataJ.optInt("mCP");
        String precacheStrategyS = dataJ.optString("pS");
        // The feed sends disable flags, so they are inverted; a missing "sD" or "cOCD" reads as
        // false and leaves swiping and close-on-click on.
        boolean isSwipingEnabled = !dataJ.optBoolean("sD");
        boolean shouldCloseOnClick = !dataJ.optBoolean("cOCD");

        // A missing, zero or negative "mCP" becomes 2; for example "mCP": -1 stores 2, while
        // "mCP": 4 stores 4.
        if (maxConcurrentPrepare <= 0) {
            maxConcurrentPrepare = 2; // default max concurrent
        }

        NewsPrecacheStrategy precacheStrategy = parsePrecacheStrategy(precacheStrategyS, defaultPrecacheStrategy);

        // The raw JSON is stored alongside the parsed values.
        data.setRawData(dataJ);
        data.setMaxConcurrentPrepare(maxConcurrentPrepare);
        data.setPrecacheStrategy(precacheStrategy);
        data.setIsSwipingEnabled(isSwipingEnabled);
        data.setShouldCloseOnClick(shouldCloseOnClick);
        data.setCreatives(creatives);
    }

    protected NewsPrecacheStrategy parsePrecacheStrategy(String precacheStrategyS, NewsPrecacheStrategy defaultPrecacheStrategy) {
        NewsPrecacheStrategy precacheStrategy = defaultPrecacheStrategy;
        if (precacheStrategyS != null) {
            // Unknown names keep the passed default, which is FIRST_THEN_ALL unless
            // setDefaultPrecacheStrategy changed it.
            switch (precacheStrategyS) {
                case "none": precacheStrategy = NewsPrecacheStrategy.NONE; break;
                case "all-on-open": precacheStrategy = NewsPrecacheStrategy.ALL_ON_OPEN; break;
                case "first": precacheStrategy = NewsPrecacheStrategy.FIRST; break;
                case "first-then-open": precacheStrategy = NewsPrecacheStrategy.FIRST_THEN_OPEN; break;
                case "first-then-all": precacheStrategy = NewsPrecacheStrategy.FIRST_THEN_ALL; break;
                case "all": precacheStrategy = NewsPrecacheStrategy.ALL; break;
            }
        }
        return precacheStrategy;
    }

    public void validateData(NewsData data) {
        // A null list and an empty list both count as no data.
        if (data.getCreatives() == null || data.getCreatives().isEmpty()) {
            throw new IllegalArgumentException("No promo data!");
        }
    }

    public void setDefaultPrecacheStrategy(NewsPrecacheStrategy defaultPrecacheStrategy) {
        this.defaultPrecacheStrategy = defaultPrecacheStrategy;
    }

    public void addNewsDataParserCallback(OnNewsDataParser newsDataParserCallback) {
        // Registration is synchronized on the list, so it can run while another thread dispatches
        // errors.
        synchronized (callbacks) {
            callbacks.add(newsDataParserCallback);
        }
    }

    public void removeNewsDataParserCallback(OnNewsDataParser newsDataParserCallback) {
        synchronized (callbacks) {
            callbacks.remove(newsDataParserCallback);
        }
    }

    private void callOnNewsParseError(JSONObject dataJ, Exception e) {
        // Dispatch works on a snapshot taken under the lock, so callbacks may register or
        // unregister during a call.
        List<OnNewsDataParser> callbacksCopy = new ArrayList<>();
        synchronized (callbacks) {
            callbacksCopy.addAll(callbacks);
        }

        for (OnNewsDataParser callback : callbacksCopy) {
            callback.onNewsParseError(dataJ, e);
        }
    }

    public NewsCreativeDataParser getCreativeDataParser() {
        return creativeDataParser;
    }

    public void setCreativeDataParser(NewsCreativeDataParser creativeDataParser) {
        this.creativeDataParser = creativeDataParser;
    }

}
