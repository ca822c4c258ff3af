/*
 * Returns the AppLovin SDK instance for a key after applying the adapter's privacy settings and
 * test flag. The Applovin adapter calls it on each fetch and each show, so the privacy settings
 * are applied again every time.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;

class ApplovinManager {

    /**
     * Synchronized so that privacy writes and SDK lookups from different callers do not
     * interleave; test ads follow the adapter's test mode.
     */
    static synchronized AppLovinSdk getInstance(Adapter adapter, String sdkKey) {
        setGdpr(adapter);
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setTestAdsEnabled(adapter.isTestMode());

        AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, adapter.getApplicationContext());
        return sdk;
    }

    private static void setGdpr(Adapter adapter) {
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        Context context = adapter.getApplicationContext();
        // There are four cases. In a GDPR country with IBA, the consent stored for this network's
        // name is passed on. Without IBA, in either kind of country, consent is denied and the
        // user is marked age-restricted. Outside GDPR countries with IBA, only the age restriction
        // is cleared and consent is left untouched.
        if (ageGateInfo.isGdprCountry()) {
            if (adapter.isIBAMode()) {
                String networkName = adapter.getNetworkName().toString();
                AppLovinPrivacySettings.setHasUserConsent(ageGateInfo.haveConsentForProvider(networkName), context);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, context);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
            }
        } else {
            if (adapter.isIBAMode()) {
                AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, context);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
            }

        }
    }
}
