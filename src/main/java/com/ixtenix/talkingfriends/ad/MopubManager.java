/*
 * Declares three constants, MOPUB, MOPUB_13PLUS and MOPUB_FIRST, without behavior.
 */
package com.ixtenix.talkingfriends.ad;

public enum MopubManager {
    MOPUB,
    MOPUB_13PLUS,
    MOPUB_FIRST
}
