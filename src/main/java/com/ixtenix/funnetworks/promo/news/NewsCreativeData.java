/*
 * Holds the news-specific fields of one promo creative on top of what PromoCreativeData keeps, and
 * writes them into the parent's JSON and text forms. The parser fills news id, button text, button
 * type and advertised app id, while the installed flag is set through its own setter.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsCreativeData extends PromoCreativeData {

    private int newsId;
    private String buttonText;
    private NewsButtonType buttonType;
    private String advertisedAppId;
    private boolean isAdvertisedAppInstalled;

    @Override
    public JSONObject toJson() {
        // Starts from the parent's JSON, so the news keys are added to the same object.
        JSONObject result = super.toJson();
        try {
            result.put("nwsId", newsId);
            result.put("btnTxt", buttonText);
            // buttonType must be set before this runs, since toString is called on it directly;
            // the output is the enum constant name, such as BLUE_WHITE.
            result.put("btnTyp", buttonType.toString());
            result.put("advAppId", advertisedAppId);
            // The key is written only when true, so readers treat a missing key as not installed.
            if (isAdvertisedAppInstalled) {
                result.put("advAppIdInst", true);
            }
        } catch (JSONException e) {
            // Rethrows the checked JSONException unchecked, so a put failure aborts toJson instead
            // of returning a partial object.
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("[NewsCreativeData: NewsId=%d, ButtonText=%s, ButtonType=%s, AdvertisedAppId=%s, IsAdvertisedAppInstalled=%b, %s]", newsId, buttonText, buttonType, advertisedAppId, isAdvertisedAppInstalled, super.toString());
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public NewsButtonType getButtonType() {
        return buttonType;
    }

    public void setButtonType(NewsButtonType buttonType) {
        this.buttonType = buttonType;
    }

    public String getAdvertisedAppId() {
        return advertisedAppId;
    }

    public void setAdvertisedAppId(String advertisedAppId) {
        this.advertisedAppId = advertisedAppId;
    }

    public boolean isAdvertisedAppInstalled() {
        return isAdvertisedAppInstalled;
    }

    public void setIsAdvertisedAppInstalled(boolean isAdvertisedAppInstalled) {
        this.isAdvertisedAppInstalled = isAdvertisedAppInstalled;
    }

}
