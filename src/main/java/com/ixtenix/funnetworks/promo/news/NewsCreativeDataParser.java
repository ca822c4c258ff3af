/*
 * Extends the generic creative parser to read news fields from one creative's JSON into a
 * NewsCreativeData. After the parent fills the common fields, it reads the news id, advertised app
 * id, Base64 button text and button type name. It decodes the text, maps the type name to
 * NewsButtonType, then stores all four. A bad Base64 text does not stop parsing: the text becomes
 * null and each registered callback is told. The data object passed in must be a NewsCreativeData.
 */
package com.ixtenix.funnetworks.promo.news;

import android.util.Base64;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeData;
import com.ixtenix.funnetworks.promo.creative.PromoCreativeDataParser;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsCreativeDataParser extends PromoCreativeDataParser {

    /**
     * The fallback button style when the feed gives no known type name; this class has no setter
     * for it.
     */
    private NewsButtonType defaultButtonType = NewsButtonType.LILA;

    @Override
    public void parseCreativeData(PromoCreativeData data, JSONObject dataJ, int index) {
        // The parent fills the shared creative fields first, and the news fields below are written
        // on the same object.
        super.parseCreativeData(data, dataJ, index);

        // Throws ClassCastException if the data object is any other PromoCreativeData subtype.
        NewsCreativeData ndata = (NewsCreativeData)data;

        // optInt yields 0 when "nID" is absent or not a number.
        int newsId = dataJ.optInt("nID");
        String advertisedAppId = dataJ.optString("aAId");
        String buttonTextS = dataJ.optString("bT");
        String buttonTypeS = dataJ.optString("bTy");

        String buttonText = parseButtonText(buttonTextS, dataJ);
        NewsButtonType buttonType = parseButtonType(buttonTypeS, defaultButtonType);

        ndata.setNewsId(newsId);
        ndata.setAdvertisedAppId(advertisedAppId);
        ndata.setButtonText(buttonText);
        ndata.setButtonType(buttonType);
    }

    protected String parseButtonText(String buttonTextS, JSONObject dataJ) {
        String buttonText = null;
        // Empty or blank input skips decoding and returns null, so a creative without "bT" gets no
        // button text.
        if (StringUtils.hasText(buttonTextS)) {
            try {
                // Decodes as standard Base64 and reads the bytes as UTF-8; malformed input makes
                // Base64.decode throw, which is caught below.
                byte[] buttonTextB = Base64.decode(buttonTextS, Base64.DEFAULT);
                buttonText = new String(buttonTextB, Charset.forName("UTF-8"));
            } catch (Exception e) {
                callOnButtonTextParseError(dataJ, e);
            }
        }
        return buttonText;
    }

    protected NewsButtonType parseButtonType(String buttonTypeS, NewsButtonType defaultButtonType) {
        NewsButtonType buttonType = defaultButtonType;
        // Matching is exact and case-sensitive, so "Blue" or an unknown name keeps the default,
        // which is LILA when called from parseCreativeData.
        if (buttonTypeS != null) {
            switch (buttonTypeS) {
                case "sky": buttonType = NewsButtonType.SKY; break;
                case "blue": buttonType = NewsButtonType.BLUE; break;
                case "bluewhite": buttonType = NewsButtonType.BLUE_WHITE; break;
                case "bluegradient": buttonType = NewsButtonType.BLUE_GRADIENT; break;
                case "bluered": buttonType = NewsButtonType.BLUE_RED; break;
                case "deepblue": buttonType = NewsButtonType.DEEP_BLUE; break;
                case "darkblue": buttonType = NewsButtonType.DARK_BLUE; break;
                case "navyblue": buttonType = NewsButtonType.NAVY_BLUE; break;
                case "pink": buttonType = NewsButtonType.PINK; break;
                case "pinkwhite": buttonType = NewsButtonType.PINK_WHITE; break;
                case "lila": buttonType = NewsButtonType.LILA; break;
                case "violet": buttonType = NewsButtonType.VIOLET; break;
                case "violetwhite": buttonType = NewsButtonType.VIOLET_WHITE; break;
                case "red": buttonType = NewsButtonType.RED; break;
                case "lightred": buttonType = NewsButtonType.LIGHT_RED; break;
                case "bordeaux": buttonType = NewsButtonType.BORDEAUX; break;
                case "wine": buttonType = NewsButtonType.WINE; break;
                case "yellow": buttonType = NewsButtonType.YELLOW; break;
                case "gold": buttonType = NewsButtonType.GOLD; break;
                case "white": buttonType = NewsButtonType.WHITE; break;
                case "whitered": buttonType = NewsButtonType.WHITE_RED; break;
                case "whiteblack": buttonType = NewsButtonType.WHITE_BLACK; break;
                case "grey": buttonType = NewsButtonType.GREY; break;
                case "orange": buttonType = NewsButtonType.ORANGE; break;
                case "green": buttonType = NewsButtonType.GREEN; break;
                case "tomgreen": buttonType = NewsButtonType.TOM_GREEN; break;
                case "black": buttonType = NewsButtonType.BLACK; break;
                case "nobutton": buttonType = NewsButtonType.NO_BUTTON; break;
            }
        }
        return buttonType;
    }

    private void callOnButtonTextParseError(JSONObject dataJ, Exception e) {
        // Copies the inherited callback list under its lock, then calls each callback outside it,
        // so a callback that adds or removes callbacks does not disturb the loop or hold the lock.
        ArrayList<OnCreativeDataParser> callbacksCopy = new ArrayList<>();
        synchronized (callbacks) {
            callbacksCopy.addAll(callbacks);
        }

        for (OnCreativeDataParser callback : callbacksCopy) {
            callback.onButtonTextParseError(dataJ, e);
        }
    }

}
