/*
 * Holds one grid entry's integration details, mapped by Jackson from short JSON keys.
 */
package com.ixtenix.ads.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class AdProviderGridDetails {

    @JsonProperty("iD")
    public IntegrationData integrationData;

    @JsonProperty("iT")
    public IntegrationType integrationType;

    public static class IntegrationData {

        @JsonProperty("sI")
        public String sdkId;

        @JsonProperty("tN")
        public String templateName;
    }

    /**
     * Constant names must match the JSON strings exactly: s2s or sdk.
     */
    public enum IntegrationType {
        s2s,
        sdk
    }
}
