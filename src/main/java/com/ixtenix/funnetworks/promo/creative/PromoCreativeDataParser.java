/*
 * Turns a JSON array of creatives into PromoCreativeData objects. For each element a subclass
 * supplies a fresh object through createCreativeData, the element's fields are copied into it, and
 * validation runs. An element that throws is dropped and each registered callback is told about
 * it, while the rest are kept in array order. The callback list is guarded by its own lock.
 */
package com.ixtenix.funnetworks.promo.creative;

import com.ixtenix.funnetworks.promo.news.OnCreativeDataParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Promo data parser.
 *
 */
public abstract class PromoCreativeDataParser {

    /**
     * Used when the bIP field is missing or is not one of top, center or bottom.
     */
    public PromoCreativeImagePosition defaultBackgroundImagePosition
            = PromoCreativeImagePosition.TOP ;
    public PromoCreativeImagePosition defaultOverlayImagePosition
            = PromoCreativeImagePosition.TOP ;

    protected final List<OnCreativeDataParser> callbacks = new ArrayList<OnCreativeDataParser>() ;

    public List<PromoCreativeData> parseCreativeData(JSONArray creativesJ) {
        List<PromoCreativeData> creatives = null ;
        // A null or empty array yields null, not an empty list. An array whose elements all fail
        // gives an empty list.
        if (creativesJ != null && creativesJ.length() != 0) {
            creatives = new ArrayList<PromoCreativeData>(creativesJ.length()) ;
            for (int i=0; i<creativesJ.length(); i++) { // creatives
                JSONObject creativeJ = null ;
                // It is created outside the try, so an exception from the subclass factory escapes
                // instead of being reported to the callbacks.
                PromoCreativeData creative = createCreativeData() ;
                try {
                    creativeJ = creativesJ.getJSONObject(i) ;
                    parseCreativeData(creative, creativeJ, i+1) ;
                    validateCreativeData(creative);
                } catch (Exception e) {
                    // creativeJ is still null here when the element itself could not be read as a
                    // JSON object.
                    callOnCreativeParseError(creativeJ, e) ;
                    continue ;
                }
                creatives.add(creative) ;

            } // for creatives
        }
        return creatives ;
    }

    public void parseCreativeData(PromoCreativeData data,
            JSONObject dataJ, int position
    ) {
        // optString gives an empty string and optLong gives zero for missing keys, so absent
        // fields are left for validateCreativeData to reject rather than failing here.
        String id = dataJ.optString("id") ;
        long timestamp = dataJ.optLong("ts") ;
        String backImageUrl = dataJ.optString("bIU") ;
        String backImagePosS = dataJ.optString("bIP") ;
        String overImageUrl = dataJ.optString("oIU") ;
        String overImagePosS = dataJ.optString("oIP") ;
        String impressionUrl = dataJ.optString("iU") ;
        String clickUrl = dataJ.optString("cU") ;
        String actionUrl = dataJ.optString("aU") ;

        PromoCreativeImagePosition backImagePos =
                parseImagePosition(backImagePosS, defaultBackgroundImagePosition);

        PromoCreativeImagePosition overImagePos =
                parseImagePosition(overImagePosS, defaultOverlayImagePosition);

        data.setRawData(dataJ);
        data.setId(id);
        data.setPosition(position);
        // Zero means no timestamp, so the field stays null and validation rejects the creative.
        if (timestamp != 0) { data.setTimestamp(new Date(timestamp)); }
        data.setBackgroundImageUrl(backImageUrl);
        data.setBackgroundImagePosition(backImagePos);
        data.setOverlayImageUrl(overImageUrl);
        data.setOverlayImagePosition(overImagePos);
        data.setImpressionUrl(impressionUrl);
        data.setClickUrl(clickUrl);
        data.setActionUrl(actionUrl);
    }

    protected PromoCreativeImagePosition parseImagePosition(
            String positionS,
            PromoCreativeImagePosition defaultPosition) {
        if (positionS != null) {
            // Matching is exact and case-sensitive. With a TOP default, "bottom" gives BOTTOM, but
            // "Bottom" or an empty string gives TOP.
            switch (positionS) {
                case "top":
                    defaultPosition = PromoCreativeImagePosition.TOP ;
                    break ;
                case "center":
                    defaultPosition = PromoCreativeImagePosition.CENTER ;
                    break ;
                case "bottom":
                    defaultPosition = PromoCreativeImagePosition.BOTTOM ;
                    break ;
            }
        }
        return defaultPosition ;
    }

    public void validateCreativeData(PromoCreativeData data) {
        // Spring's Assert throws IllegalArgumentException on the first failed check. hasText also
        // rejects strings made only of whitespace.
        Assert.notNull(data.getTimestamp(), "timestamp must be defined");
        Assert.hasText(data.getBackgroundImageUrl(),
                "backgroundImageUrl must not be empty");
        Assert.hasText(data.getId(), "id must not be empty");
        Assert.hasText(data.getClickUrl(), "clickUrl must not be empty");
    }

    // callbacks

    public void addCreativeDataParserCallback(OnCreativeDataParser callback) {
        synchronized (callbacks) {
            callbacks.add(callback) ;
        }
    }

    public void removeCreativeDataParserCallback(OnCreativeDataParser callback) {
        synchronized (callbacks) {
            callbacks.remove(callback) ;
        }
    }

    private void callOnCreativeParseError(JSONObject creativeJ, Exception e) {
        // Callbacks run on a copy taken under the lock. They are called without holding it, and
        // they can add or remove callbacks without disturbing the loop.
        ArrayList<OnCreativeDataParser> callbacksCopy = new ArrayList<OnCreativeDataParser>() ;
        synchronized (callbacks) {
            callbacksCopy.addAll(callbacks) ;
        }
        for (OnCreativeDataParser callback : callbacksCopy) {
            callback.onCreativeParseError(creativeJ, e) ;
        }
    }

    // Internal methods

    protected abstract PromoCreativeData createCreativeData() ;
}
