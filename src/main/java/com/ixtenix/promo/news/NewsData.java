/*
 * Holds the settings and creative list for one promo unit and turns them into JSON or a readable
 * string. NewsDataParser fills an instance through the setters. NewsEventReporter attaches toJson
 * output to analytics events as custom data. The toJson keys differ from the ones the parser
 * reads, for example maxConcPrep rather than mCP.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.promo.news.NewsPrecacheStrategy;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * News data for the whole promo unit.
 */
public class NewsData {


    //
    //  Members.
    //

    private boolean isSwipingEnabled;
    /**
     * NewsDataParser sets this to the negation of the "cOCD" flag, so it is true unless that flag
     * is set; isSwipingEnabled comes from "sD" the same way.
     */
    private boolean shouldCloseOnClick;
    private List<PromoCreativeData> creatives;
    /**
     * NewsDataParser replaces zero or negative input with 2, so parsed instances hold a positive
     * value; zero can only come from the int default or a direct setter call.
     */
    private int maxConcurrentPrepare;
    private NewsPrecacheStrategy precacheStrategy;
    private boolean landscapeMode;

    private JSONObject rawData;


    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            // Zero, the int default, leaves the key out of the output entirely.
            if (maxConcurrentPrepare != 0) {
                result.put("maxConcPrep", maxConcurrentPrepare);
            }

            result.put("preCachStrgy", precacheStrategy.toString());
            result.put("swpEnbld", isSwipingEnabled);
            result.put("xClkEnbld", shouldCloseOnClick);

            // Without a creative list the "cs" key is omitted rather than written as an empty
            // array.
            if (creatives != null) {
                // This local array shadows the field, which is why the loop reads the list through
                // this.creatives.
                JSONArray creatives = new JSONArray();

                for (int i = 0; i < this.creatives.size(); i++) {
                    creatives.put(this.creatives.get(i).toJson());
                }

                result.put("cs", creatives);
            }

            result.put("lM", landscapeMode);
        }
        catch (JSONException ex) {
            // A JSONException stops filling at the failing put, and the object built so far is
            // still returned.
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format(
                "[NewsData: " +
                        "MaxConcurrentPrepare=%d, " +
                        "PrecacheStrategy=%s, " +
                        "IsSwipingEnabled=%b, " +
                        "ShouldCloseOnClick=%b, " +
                        "LandscapeMode=%b, " +
                        "Creatives=%s]",
                maxConcurrentPrepare,
                precacheStrategy,
                isSwipingEnabled,
                shouldCloseOnClick,
                landscapeMode,
                StringUtils.collectionToDelimitedString(creatives, ","));
    }


    //
    //  Public methods.
    //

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

    public boolean isLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(boolean landscapeMode) {
        this.landscapeMode = landscapeMode;
    }


}
