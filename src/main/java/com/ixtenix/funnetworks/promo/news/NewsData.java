/*
 * Holds one parsed news feed: how many creatives may be prepared at once, the precache strategy,
 * the swipe and close-on-click flags, the list of creatives, and the raw JSON it came from.
 * NewsDataParser fills it through the setters, while toJson and toString give a short-keyed JSON
 * and a readable form.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class NewsData {

    private int maxConcurrentPrepare;
    private NewsPrecacheStrategy precacheStrategy;
    private boolean isSwipingEnabled;
    private boolean shouldCloseOnClick;
    private List<PromoCreativeData> creatives;
    private JSONObject rawData;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A zero count is left out of the JSON; NewsDataParser never stores zero, since it
            // replaces values of 0 or below with 2.
            if (maxConcurrentPrepare != 0) json.put("maxConcPrep", maxConcurrentPrepare);
            // precacheStrategy must be set before toJson runs; the enum constant name is written.
            json.put("preCachStrgy", precacheStrategy.toString());
            json.put("swpEnbld", isSwipingEnabled);
            json.put("xClkEnbld", shouldCloseOnClick);
            if (creatives != null) {
                JSONArray creativesArray = new JSONArray();
                // Each creative writes its own JSON, so news creatives include their news keys as
                // well.
                for (int i=0; i<creatives.size(); i++) {
                    creativesArray.put(creatives.get(i).toJson());
                }
                json.put("cs", creativesArray);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Creatives are joined by their toString output, separated by commas.
        return String.format("[NewsData: MaxConcurrentPrepare=%d, PrecacheStrategy=%s, IsSwipingEnabled=%b, ShouldCloseOnClick=%b, Creatives=%s]", maxConcurrentPrepare, precacheStrategy, isSwipingEnabled, shouldCloseOnClick, StringUtils.collectionToDelimitedString(creatives, ","));
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public int getMaxConcurrentPrepare() {
        return maxConcurrentPrepare;
    }

    public void setMaxConcurrentPrepare(int maxConcurrentPrepare) {
        this.maxConcurrentPrepare = maxConcurrentPrepare;
    }

    public NewsPrecacheStrategy getPrecacheStrategy() {
        return precacheStrategy;
    }

    public void setPrecacheStrategy(NewsPrecacheStrategy precacheStrategy) {
        this.precacheStrategy = precacheStrategy;
    }

    public boolean isSwipingEnabled() {
        return isSwipingEnabled;
    }

    public void setIsSwipingEnabled(boolean isSwipingEnabled) {
        this.isSwipingEnabled = isSwipingEnabled;
    }

    public boolean isShouldCloseOnClick() {
        return shouldCloseOnClick;
    }

    public void setShouldCloseOnClick(boolean shouldCloseOnClick) {
        this.shouldCloseOnClick = shouldCloseOnClick;
    }

    public List<PromoCreativeData> getCreatives() {
        return creatives;
    }

    public void setCreatives(List<PromoCreativeData> creatives) {
        this.creatives = creatives;
    }

}
