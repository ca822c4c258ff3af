/*
 * Holds the ad library version that CommonAdManager copies into FunNetworks.
 */
package com.ixtenix.talkingfriends.ad;

public interface AdVersions {

	String LIBRARY_VERSION = "12.5.21";
}
