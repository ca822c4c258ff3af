/*
 * Describes the ad configuration JSON, mapping its short keys onto public fields through Jackson's
 * @JsonProperty. InterstitialManager.initialize reads only ad.interstitialSettings and rejects it
 * when the transitions or either timeout array is null, or when a timeout array is empty.
 */
package com.soltavia.swampattack.ads.interstitials;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class InterstitialManagerConfigPayload {

    private final static String TAG = InterstitialManagerConfigPayload.class.getSimpleName();

    /**
     * Defaults to an empty Ad, so a document without this key still yields non-null ad and
     * settings objects whose arrays are null.
     */
    @JsonProperty("ad")
    public Ad ad = new Ad();

    public static class Ad {
        @JsonProperty("aC")
        public InterstitialSettings interstitialSettings = new InterstitialSettings();

        @JsonProperty("updateBanner")
        public List<UpdateBanner> updateBanner = new ArrayList<>();
    }

    /**
     * Times are whole seconds, and both timeout arrays hold decimal strings that
     * InterstitialManager parses with Integer.parseInt, indexed by the number of interstitials
     * already shown.
     */
    public static class InterstitialSettings {
        @JsonProperty("fIPT")
        public int interstitialInitialSilenceTime;

        @JsonProperty("fIPSS")
        public int interstitialInitialSilenceSessions;

        @JsonProperty("iSTs")
        public Transition[] transitions;

        @JsonProperty("iTs")
        public String[] interstitialTimeouts;

        @JsonProperty("iPTs")
        public String[] interstitialPreloadTimeouts;

        @JsonProperty("b")
        public Banner banner;
    }

    public static class Transition {
        @JsonProperty("f")
        public String from;

        @JsonProperty("t")
        public String to;
    }

    /**
     * Screen names that InterstitialManager.showBanner compares exactly.
     */
    public static class Banner {
        @JsonProperty("sOSs")
        public String[] showOnScreens;
    }

    public static class UpdateBanner {
        @JsonProperty("t")
        public String type;

        @JsonProperty("expirationTime")
        public long expirationTime;

        @JsonProperty("adId")
        public String adId;

        @JsonProperty("impCount")
        public int impCount;

        @JsonProperty("actionUrl")
        public String actionUrl;

        @JsonProperty("aHT")
        public int aHT;

        @JsonProperty("previewUrl")
        public String previewUrl;

        /**
         * Logs every field on one debug line under the outer class's simple name.
         */
        public void printAsString() {
            Logger.debug(TAG, "UpdateBanner adId="+adId+
                    " impCount="+impCount+
                    " type="+type+
                    " expirationTime="+expirationTime+
                    " actionUrl="+actionUrl+
                    " previewUrl="+previewUrl+
                    " aHT="+aHT);
        }
    }
}
