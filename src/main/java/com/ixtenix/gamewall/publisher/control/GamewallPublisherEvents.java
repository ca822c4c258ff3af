/*
 * Holds a single integer event constant, 12001, for code that references it.
 */
package com.ixtenix.gamewall.publisher.control;

public interface GamewallPublisherEvents {

    public static final int GAMEWALL_PUBLISHER_ENABLED_CHANGED = 12001;
}
