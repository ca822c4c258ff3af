/*
 * Callback through which the game wall learns whether its native ads loaded.
 */
package com.ixtenix.talkingfriends;

/**
 * Told when the Facebook native ads for the game wall have loaded, or why they did not.
 */
public interface FacebookGamewallListener {
    void onAdsLoaded();

    void onAdsFailed(String error);
}
