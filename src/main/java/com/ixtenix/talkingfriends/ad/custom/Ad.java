/*
 * Holds the click URL, fixed at construction, that every ad-server ad shares; subclasses add the
 * content.
 */
package com.ixtenix.talkingfriends.ad.custom;

/**
 * An ad from the app's ad server: where a click leads.
 */
public abstract class Ad {
    private final String actionUrl;

    protected Ad(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
