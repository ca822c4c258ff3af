package com.ixtenix.talkingfriends.offers;

/**
 * What the offers need from the host activity.
 */
public interface OffersCallback {
    /** The app's points are the offer network's points divided by this. */
    int offersPointsDivisor();

    /** Points earned with an offer are handed to the app. */
    void offersRewarded(String providerId, int points);
}
