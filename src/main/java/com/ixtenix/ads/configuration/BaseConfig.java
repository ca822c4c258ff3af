/*
 * Base of the per-format configs; each subclass swaps in its own Ad subtype, so code that holds a
 * BaseConfig reads that format's settings.
 */
package com.ixtenix.ads.configuration;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * What every ad format reads from the stored grid JSON ("jsonResponse"); each format's config
 * adds its provider list and load timeout.
 */
public class BaseConfig {

    /**
     * Milliseconds a floater load waits for its ad before it counts as timed out.
     */
    public static final long AD_REFRESH_TIMEOUT = 10_000;

    /**
     * The client's IP as the backend saw it; S2S requests pass it on.
     */
    public String ip;

    /**
     * Seconds an S2S template download may take.
     */
    @JsonProperty("aLT")
    public int adLoadTimeout = 10;

    /**
     * Default object only until a subclass initializer replaces it with the format's Ad.
     */
    public Ad ad = new Ad();

    /**
     * Read from the grid JSON under short keys. The booleans default to false, the WebView wait to
     * 5 seconds and the template list to empty.
     */
    public static class Ad {
        @JsonProperty("s2sDDM")
        public boolean s2sDisableDownloadManager;

        @JsonProperty("s2sUBIB")
        public boolean s2sUseBuiltInBrowser;

        @JsonProperty("s2sWVLWTS")
        public int s2sWebViewLoadWaitTimeSeconds = 5;

        @JsonProperty("bFPUEB")
        public boolean bannerFingerPrintingUseExtendedBarcode;

        /**
         * Names of the S2S templates the providers of this format use.
         */
        @JsonProperty("s2sTURLs")
        public List<String> s2sTemplateURLs = new ArrayList<>();
    }
}
