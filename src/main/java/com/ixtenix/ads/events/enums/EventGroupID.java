/*
 * Names groups of ad events, each by a fixed lowercase hyphenated string that toString returns
 * instead of the constant name.
 */
package com.ixtenix.ads.events.enums;

public enum EventGroupID {
    ADS("ads"),
    ADS_SHOW("ads-show"),
    ADS_DEVEL_SHOW("ads-devel-show"),
    AD_SUMMARY("ad-summary"),
    ADS_DEVEL("ads-devel");

    private final String value;

    EventGroupID(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
