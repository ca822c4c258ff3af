/*
 * Keeps SDK-wide InMobi state out of the adapters. The first adapter to call initInmobi sets the
 * log level and starts the SDK; later calls do nothing. Both entry points are synchronized on the
 * class, so init and consent updates from different adapters do not interleave. Both build their
 * consent object in getConsent from the calling adapter's age gate info.
 */
package com.ixtenix.ads.adapters;

import com.inmobi.sdk.InMobiSdk;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InMobi SDK shared by the InMobi adapters: initialised once with the account key, and told
 * before each request whether the user consented (GDPR), as AppLovin is in ApplovinManager.
 */
public class InmobiManager {

    /**
     * Set inside the synchronized block before any SDK call; once true, it is never cleared.
     */
    private static boolean sInitialised;

    static synchronized void initInmobi(Adapter adapter, String accountKey) {
        if (!sInitialised) {
            sInitialised = true;
            // The log level follows the debug mode of the first adapter only.
            InMobiSdk.setLogLevel(adapter.isDebugMode() ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
            InMobiSdk.init(adapter.getApplicationContext(), accountKey, getConsent(adapter));
        }
    }

    static synchronized void updateGDPR(Adapter adapter) {
        InMobiSdk.updateGDPRConsent(getConsent(adapter));
    }

    /**
     * In a GDPR country only an IBA adapter may carry the user's consent to InMobi; others go
     * without it.
     */
    private static JSONObject getConsent(Adapter adapter) {
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        JSONObject consent = new JSONObject();
        try {
            boolean gdpr = ageGateInfo.isGdprCountry();
            // gdpr is sent as the string 1 or 0, while the consent flag below is a boolean.
            consent.put("gdpr", gdpr ? "1" : "0");
            // For example, a GDPR country, IBA mode and consent given for this network name give
            // true; if any of the three is false, the flag is false.
            consent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, gdpr && adapter.isIBAMode()
                    && ageGateInfo.haveConsentForProvider(adapter.getNetworkName().toString()));
        } catch (JSONException e) {
            adapter.getLogger().error("Consent not set: " + e);
        }
        return consent;
    }
}
