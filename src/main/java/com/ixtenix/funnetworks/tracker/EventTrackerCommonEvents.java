/*
 * Names each tracked event as a two-element array {event name, group id}, which
 * EventTracker.logEvent(String[], ...) splits into event and group. The group decides delivery:
 * session, gc, bee7, game-features and purchase are permanent groups in EventTracker, while source
 * depends on remote configuration in release builds.
 */
package com.ixtenix.funnetworks.tracker;

public interface EventTrackerCommonEvents {
	public static final String[] eventFirstRun           = { "first-run", "session" };
	public static final String[] eventNewSession         = { "new-session", "session" };
	/**
	 * Shares the new-session name with eventNewSession but uses its own session-devel group, which
	 * newSession always forces, keeping the two session schemes apart.
	 */
	public static final String[] eventNewSessionDevel    = { "new-session", "session-devel" };

	public static final String[] eventIap                = { "iap", "gc" };
	public static final String[] eventReceipt            = { "receipt", "purchase" };
	public static final String[] eventVerification       = { "verification", "purchase" };

	public static final String[] eventClips              = { "clips", "gc" };
	public static final String[] eventOffersInt          = { "offers-int", "gc" };
	public static final String[] eventOffersExt          = { "offers-ext", "gc" };
	public static final String[] eventAddonP             = { "addon-p", "gc" };
	public static final String[] eventAddonD             = { "addon-d", "gc" };
	public static final String[] eventAddonEU            = { "addon-eu", "gc" };
	public static final String[] eventAddonR             = { "addon-r", "gc" };
	public static final String[] eventAddonRF            = { "addon-rf", "gc" };
	public static final String[] eventAddonL             = { "addon-l", "gc" };
	public static final String[] eventAddonLF            = { "addon-lf", "gc" };
	public static final String[] eventAdjust             = { "adjust", "gc" };
	
	public static final String[] eventExchangeRate       = { "exchange-rate", "bee7" };
	
	public static final String[] eventUserSource         = { "user_source", "source" };
	
	public static final String[] eventSharingEnabled     = { "sharing-enabled", "game-features" };
	public static final String[] eventSharingQuestion    = { "sharing-question", "game-features" };
	
}
