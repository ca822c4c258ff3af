/*
 * Extends promo creative data with news-specific fields: a news ID, a button text and type, and an
 * advertised app with its installed flag. toJson adds these fields to the parent's JSON under
 * short keys.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.promo.news.NewsButtonType;
import com.ixtenix.promo.news.creative.PromoCreativeData;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsCreativeData
    extends
        PromoCreativeData {

    private int newsId;

    // ----- Button
    private String buttonText;
    private NewsButtonType buttonType;

    // ----- Advertised app
    private String advertisedAppId;
    /**
     * Defaults to false; toJson writes it only when it is true.
     */
    private boolean isAdvertisedAppInstalled;

    /**
     * Returns {@link JSONObject} containing all parameters from this instance.
     *
     * @return {@link JSONObject} containing all parameters from this instance
     */
    @Override
    public JSONObject toJson() {
        // Starts from the parent's JSON, so the news keys are merged into the same object.
        final JSONObject j = super.toJson();
        try {
            j.put("nwsId", newsId);
            // With org.json, putting a null value removes the key, so a missing button text or app
            // ID leaves no entry.
            j.put("btnTxt", buttonText);
            j.put("btnTyp", buttonType.toString());
            j.put("advAppId", advertisedAppId);
            if (isAdvertisedAppInstalled) {
                // An absent key means not installed; a false value is never written.
                j.put("advAppIdInst", true);
            }
        } catch (JSONException e) {
            // The checked JSONException from put is rethrown unchecked, so the overriding
            // signature stays unchanged.
            throw new RuntimeException(e);
        }

        return j;
    }

    @Override
    public String toString() {
        return (String.format("[NewsCreativeData: NewsId=%d, ButtonText=%s, ButtonType=%s, "
                        + "AdvertisedAppId=%s, IsAdvertisedAppInstalled=%b, %s]", this.newsId,
                this.buttonText, this.buttonType, this.advertisedAppId,
                this.isAdvertisedAppInstalled, super.toString()));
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
