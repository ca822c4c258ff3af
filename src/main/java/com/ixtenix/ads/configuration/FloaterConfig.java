/*
 * Floater settings whose timespan defaults to -1 and country code to empty.
 */
package com.ixtenix.ads.configuration;

public class FloaterConfig extends BaseConfig{

    public long adRichMediaTimespan = -1;
    public String clientCountryCode = "";
}
