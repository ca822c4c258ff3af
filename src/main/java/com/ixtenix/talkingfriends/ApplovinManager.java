/*
 * Builds an AppLovin SDK instance for the given key, using default settings and the activity from
 * the ad manager callback; each call creates a new settings object and passes it to
 * AppLovinSdk.getInstance.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class ApplovinManager {

    public synchronized static AppLovinSdk getInstance(BaseAdManager.AdManagerCallback adManagerCallback, String sdkKey) {
        Context ctx = adManagerCallback.getActivity();
        AppLovinSdkSettings applovinSettings = new AppLovinSdkSettings();
        AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, applovinSettings, ctx);
        return sdk;
    }

}
