/*
 * Holds one promo creative: its ID, timestamp, background and overlay image URLs with their
 * positions, impression, click and action URLs, and its place in the list. The parser fills it
 * through the setters, and toJson and toString turn it into a JSON object or a log line.
 */
package com.ixtenix.funnetworks.promo.creative;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Promo data bean class
 *
 */
public class PromoCreativeData {

    private String id;
    /**
     * Stays null unless set. The parser leaves it null when the source has no nonzero timestamp,
     * and toJson and toString then throw NullPointerException.
     */
    private Date timestamp;
    private String backgroundImageUrl;
    private PromoCreativeImagePosition backgroundImagePosition;
    private String overlayImageUrl;
    private PromoCreativeImagePosition overlayImagePosition;
    private String impressionUrl;
    private String clickUrl;
    private String actionUrl;
    /**
     * Set by the parser to the 1-based index in the source array, so the first creative has
     * position 1.
     */
    private int position;
    /**
     * The source JSON the parser read this creative from. It has no getter and is not written out
     * by toJson.
     */
    private JSONObject rawData;

    public PromoCreativeData() {
    }

    /**
     * Needs timestamp and both image positions set, otherwise it throws NullPointerException. A
     * null string field just leaves its key out. The keys here are longer than the ones the parser
     * reads, for example bckImgUrl here against bIU there.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("ts", timestamp.getTime());
            json.put("bckImgUrl", backgroundImageUrl);
            json.put("bckImgPos", backgroundImagePosition.toString());
            json.put("ovrImgUrl", overlayImageUrl);
            json.put("ovrImgPos", overlayImagePosition.toString());
            json.put("impUrl", impressionUrl);
            json.put("clkUrl", clickUrl);
            json.put("actUrl", actionUrl);
            json.put("pos", position);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked, which keeps toJson free of a
            // throws clause.
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // The positions are passed as objects and print as null when unset, but timestamp is
        // dereferenced and must be set.
        String toString = String.format(
            "[PromoCreativeData: id=%s, position=%d, timestamp=%s, " +
            "backgroundImageUrl=%s, backgroundImagePosition=%s, " +
            "overlayImageUrl=%s, overlayImagePosition=%s, " +
            "impressionUrl=%s, clickUrl=%s, actionUrl=%s]",
            id, position, timestamp.toString(),
            backgroundImageUrl, backgroundImagePosition,
            overlayImageUrl, overlayImagePosition,
            impressionUrl, clickUrl, actionUrl);
        return toString;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public PromoCreativeImagePosition getBackgroundImagePosition() {
        return backgroundImagePosition;
    }

    public void setBackgroundImagePosition(PromoCreativeImagePosition backgroundImagePosition) {
        this.backgroundImagePosition = backgroundImagePosition;
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    public void setOverlayImageUrl(String overlayImageUrl) {
        this.overlayImageUrl = overlayImageUrl;
    }

    public PromoCreativeImagePosition getOverlayImagePosition() {
        return overlayImagePosition;
    }

    public void setOverlayImagePosition(PromoCreativeImagePosition overlayImagePosition) {
        this.overlayImagePosition = overlayImagePosition;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
