package com.ixtenix.talkingfriends.offers;

/**
 * Marks the offers facade the app talks to.
 */
public interface OffersCommon {
}
