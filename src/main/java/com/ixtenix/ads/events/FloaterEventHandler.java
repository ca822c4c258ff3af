/*
 * Reuses the interstitial event handler for floaters. Interstitial event types that reach logEvent
 * are renamed to their floater types before the parent logs them, so the parent's parameter layout
 * is kept unchanged. The map holds the renaming, and inContextAdRequest adds an event with no
 * interstitial counterpart.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Logs floater events with the parameters NonRewardedEventHandler gives interstitial ones (P1 the
 * carrier, P2 the provider identifier, P3 a duration in ms, P4 the grid index, P5 a reason or
 * placement), under the floater event types; floaters have no general failed event. Adds the
 * in-context requests: a place in the game where a floater could show.
 */
public class FloaterEventHandler extends NonRewardedEventHandler {

    /**
     * Filled once in the static block and only read afterwards. A type that is not a key, such as
     * FLOATER_IN_CONTEXT_REQUEST, comes back null and is logged as given.
     */
    private static final Map<O7EventType, O7EventType> FLOATER_TYPES = new EnumMap<>(O7EventType.class);

    static {
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_REQUESTED, O7EventType.FLOATER_REQUESTED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_LOADED, O7EventType.FLOATER_LOADED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_LOAD_FAILED, O7EventType.FLOATER_LOAD_FAILED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_SHOWN, O7EventType.FLOATER_SHOWN);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_SHOWN_ADS_SHOW, O7EventType.FLOATER_ADS_SHOW);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_SHOW_FAILED, O7EventType.FLOATER_SHOW_FAILED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_CLICKED, O7EventType.FLOATER_CLICKED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_CLOSED, O7EventType.FLOATER_CLOSED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_WATERFALL_STARTED, O7EventType.FLOATER_WATERFALL_STARTED);
        FLOATER_TYPES.put(O7EventType.INTERSTITIAL_REQUEST_SKIPPED, O7EventType.FLOATER_REQUEST_SKIPPED);
    }

    public FloaterEventHandler(O7EventLogger eventLogger) {
        super(eventLogger);
    }

    /**
     * An interstitial type is logged under its floater type; the general failed event, which
     * floaters don't have, is not logged. Floater types pass as they are.
     */
    @Override
    protected void logEvent(O7EventType eventType, O7EventParams params, O7EventLogger eventLogger) {
        // Checked before the lookup: INTERSTITIAL_FAILED has no entry in the map, so without this
        // it would be logged under its interstitial type.
        if (eventType == O7EventType.INTERSTITIAL_FAILED) {
            return;
        }
        O7EventType floaterType = FLOATER_TYPES.get(eventType);
        // For example, INTERSTITIAL_CLICKED is logged as FLOATER_CLICKED, while FLOATER_SHOWN
        // stays FLOATER_SHOWN.
        super.logEvent(floaterType != null ? floaterType : eventType, params, eventLogger);
    }

    /**
     * A place where a floater could show was reached: P1 the country code, P5 the position.
     */
    public void inContextAdRequest(String countryCode, String position) {
        // Goes through the override above. FLOATER_IN_CONTEXT_REQUEST is not a map key, so it
        // passes on unchanged with only P1 and P5 set.
        logEvent(O7EventType.FLOATER_IN_CONTEXT_REQUEST,
                 new O7EventParams()
                         .addParam(O7EventParamType.P1, countryCode)
                         .addParam(O7EventParamType.P5, position),
                 getEventLogger());
    }

}
