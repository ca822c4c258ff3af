/*
 * Tells apart the two AdMob clip providers, each configured on its own.
 */
package com.ixtenix.talkingfriends.clips;

/**
 * The AdMob clip providers: the standard one and a second, separately configured one.
 */
public enum AdMobType {
    STANDARD,
    SECOND
}
