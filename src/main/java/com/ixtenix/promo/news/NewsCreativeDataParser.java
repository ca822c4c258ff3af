/*
 * Parses the news-specific fields of one creative from its JSON after the parent parser has filled
 * in the common ones. Button text arrives Base64-encoded and is decoded as UTF-8; if decoding
 * fails, every registered callback is told and the text stays null. The button type string is
 * mapped to a NewsButtonType, and unrecognized or missing values fall back to LILA.
 */
package com.ixtenix.promo.news;

import android.util.Base64;

import com.ixtenix.funnetworks.promo.news.NewsButtonType;
import com.ixtenix.funnetworks.promo.news.OnCreativeDataParser;
import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.PromoCreativeDataParser;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsCreativeDataParser
    extends
        PromoCreativeDataParser {

    /** The default button type to assign to an unrecognized button type. */
    private NewsButtonType defaultButtonType = NewsButtonType.LILA;

    @Override
    public void parseCreativeData(PromoCreativeData pdata, JSONObject dataJ, int position) {
        // The parent parses the shared fields first; pdata must really be a NewsCreativeData, or
        // the cast below throws ClassCastException.
        super.parseCreativeData(pdata, dataJ, position);

        NewsCreativeData data = (NewsCreativeData) pdata;

        // optInt yields 0 and optString yields an empty string when a key is absent, so missing
        // fields never throw here.
        final int newsId = dataJ.optInt("nID");
        final String advertisedAppId = dataJ.optString("aAId");

        // ----- Get and parse button text
        final String buttonTextS = dataJ.optString("bT");
        final String buttonTypeS = dataJ.optString("bTy");
        // dataJ is passed along only so that a decode failure can report which creative failed.
        final String buttonText = parseButtonText(buttonTextS, dataJ);
        // An unknown type string falls back to the LILA field default.
        final NewsButtonType buttonType = parseButtonType(buttonTypeS, defaultButtonType);

        data.setNewsId(newsId);
        data.setAdvertisedAppId(advertisedAppId);
        data.setButtonText(buttonText);
        data.setButtonType(buttonType);
    }

    protected String parseButtonText(String buttonTextB64, JSONObject dataJ) {
        // Stays null when the input is blank or fails to decode, so the result alone can't tell
        // those two cases apart.
        String buttonText = null;

        // hasText is false for null, empty or whitespace-only strings, and in those cases decoding
        // is skipped entirely.
        if (StringUtils.hasText(buttonTextB64)) {
            try {
                // Malformed input makes decode throw IllegalArgumentException, which the catch
                // below reports.
                final byte[] buttonTextB = Base64.decode(buttonTextB64, Base64.DEFAULT);
                // The decoded bytes are read as UTF-8; for example, "SGk=" decodes to the bytes
                // 0x48 0x69, which gives "Hi".
                buttonText = new String(buttonTextB, Charset.forName("UTF-8"));
            } catch (Exception ex) {
                callOnButtonTextParseError(dataJ, ex);
            }
        }

        return buttonText;
    }

    protected NewsButtonType parseButtonType(String buttonTypeS, NewsButtonType defaultType) {
        // Matching is exact and case-sensitive: "Blue" or " blue" matches no case and returns the
        // default, and the empty string that optString gives for a missing key also falls through.
        if (buttonTypeS != null) {

            switch (buttonTypeS) {

                case "sky":
                    defaultType = NewsButtonType.SKY;
                    break;

                case "blue":
                    defaultType = NewsButtonType.BLUE;
                    break;

                case "bluewhite":
                    defaultType = NewsButtonType.BLUE_WHITE;
                    break;

                case "bluegradient":
                    defaultType = NewsButtonType.BLUE_GRADIENT;
                    break;

                case "bluered":
                    defaultType = NewsButtonType.BLUE_RED;
                    break;

                case "deepblue":
                    defaultType = NewsButtonType.DEEP_BLUE;
                    break;

                case "darkblue":
                    defaultType = NewsButtonType.DARK_BLUE;
                    break;

                case "navyblue":
                    defaultType = NewsButtonType.NAVY_BLUE;
                    break;

                case "pink":
                    defaultType = NewsButtonType.PINK;
                    break;

                case "pinkwhite":
                    defaultType = NewsButtonType.PINK_WHITE;
                    break;

                case "lila":
                    defaultType = NewsButtonType.LILA;
                    break;

                case "violet":
                    defaultType = NewsButtonType.VIOLET;
                    break;

                case "violetwhite":
                    defaultType = NewsButtonType.VIOLET_WHITE;
                    break;

                case "red":
                    defaultType = NewsButtonType.RED;
                    break;

                case "lightred":
                    defaultType = NewsButtonType.LIGHT_RED;
                    break;

                case "bordeaux":
                    defaultType = NewsButtonType.BORDEAUX;
                    break;

                case "wine":
                    defaultType = NewsButtonType.WINE;
                    break;

                case "yellow":
                    defaultType = NewsButtonType.YELLOW;
                    break;

                case "gold":
                    defaultType = NewsButtonType.GOLD;
                    break;

                case "white":
                    defaultType = NewsButtonType.WHITE;
                    break;

                case "whitered":
                    defaultType = NewsButtonType.WHITE_RED;
                    break;

                case "whiteblack":
                    defaultType = NewsButtonType.WHITE_BLACK;
                    break;

                case "grey":
                    defaultType = NewsButtonType.GREY;
                    break;

                case "orange":
                    defaultType = NewsButtonType.ORANGE;
                    break;

                case "green":
                    defaultType = NewsButtonType.GREEN;
                    break;

                case "tomgreen":
                    defaultType = NewsButtonType.TOM_GREEN;
                    break;

                case "black":
                    defaultType = NewsButtonType.BLACK;
                    break;

                case "nobutton":
                    defaultType = NewsButtonType.NO_BUTTON;
                    break;
            }
        }

        // Reassigning the parameter makes it double as the result: a matched case overwrites it,
        // and otherwise the caller's default comes back unchanged.
        return defaultType;
    }

    ////////////////
    // ----- Events
    ////////////////

    private void callOnButtonTextParseError(JSONObject dataJ, Exception ex) {
        // Copying under the lock and calling the callbacks outside it means the lock isn't held
        // while they run, and changes to callbacks during the loop don't disturb the iteration.
        final ArrayList<OnCreativeDataParser> callbacksCopy =
                new ArrayList<OnCreativeDataParser>();
        synchronized (callbacks) {
            callbacksCopy.addAll(callbacks);
        }

        for (OnCreativeDataParser callback : callbacksCopy) {
            callback.onButtonTextParseError(dataJ, ex);
        }
    }

}
