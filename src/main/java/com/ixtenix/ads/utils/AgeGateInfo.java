/*
 * Decides for one named ad network whether ads may be tracked and shown, returning the first skip
 * reason found or PASSED. The checks run in a fixed order: the inherited age gate state, the
 * limit-ad-tracking flag on the held ad info, an age gate failure in other apps, then either GDPR
 * consent for that network or, outside GDPR countries, the app-level tracking flag set through the
 * setter.
 */
package com.ixtenix.ads.utils;

import android.content.Context;

import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AgeGateInfo extends com.ixtenix.funnetworks.agegate.AgeGateInfo implements NonObfuscatable {

    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AgeGateInfo.class);
    private O7AdInfo mO7AdInfo;
    /**
     * Starts true, so outside GDPR countries tracking is allowed until
     * setAdTrackingEnabledStatus(false) is called; GDPR countries never read it.
     */
    private boolean mEnableAdTracking = true;

    public AgeGateInfo(O7AdInfo o7AdInfo, Context context) {
        super(context);
        mO7AdInfo = o7AdInfo;
    }


    public boolean getAdTrackingEnabledStatus() {
        return mEnableAdTracking;
    }

    public void setAdTrackingEnabledStatus(boolean enableTracking) {
        mEnableAdTracking = enableTracking;
    }

    public O7AdInfo getO7AdInfo(){
        return mO7AdInfo;
    }

    public AdapterSkipReason canTrackAndShowAgeGatePassedAds(String networkName) {

        if (getAgeGateState() != AgeGateState.AGE_GATE_PASSED) {
            mLogger.debug("User did not pass age by being over 13. Returning false for age gate");
            return AdapterSkipReason.AGE_GATE_FAILED;
        } else if (mO7AdInfo == null || mO7AdInfo.isLAT) {
            mLogger.debug("AdTracking is disabled in Google settings. Returning false for age gate");
            return AdapterSkipReason.IBA_OPT_OUT_PHONE;
        } else if (didFailAgeGateInOtherApps()) {
            mLogger.debug("User failed age gate in some other app. Returning false for age gate");
            return AdapterSkipReason.AGE_GATE_FAILED_IN_OTHER_APPS;
        } else if (isGdprCountry()) {
            mLogger.debug("Checking for GDPR consent");
            if (!haveConsentForProvider(networkName)) {
                mLogger.debug("User not consented");
                return AdapterSkipReason.CONSENT_FAILED;
            }
        } else {
            mLogger.debug("Checking for IBA opt out");
            if (!getAdTrackingEnabledStatus()) {
                mLogger.debug("AdTracking is disabled in app settings. Returning false for age gate");
                return AdapterSkipReason.IBA_OPT_OUT_SETTINGS;
            }
        }


        return AdapterSkipReason.PASSED;
    }

}
