/*
 * Reads the flag that forces the legacy provider grid from JSON with short keys.
 */
package com.ixtenix.ads.models;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import org.codehaus.jackson.annotate.JsonProperty;

public class GridLegacyCheckPayload implements NonObfuscatable {

    /**
     * Initialized so the flag reads false when the JSON omits ad.
     */
    @JsonProperty("ad")
    public Ad ad = new Ad();

    public static class Ad {

        @JsonProperty("lAPGF")
        public boolean legacyAdProvidersGridForced;
    }
}
