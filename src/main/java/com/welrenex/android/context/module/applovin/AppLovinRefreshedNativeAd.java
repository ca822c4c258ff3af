/*
 * Wraps an AppLovin native ad that has already loaded, together with the view built for it, its
 * load time, a listener and its properties, behind the RefreshedAd interface. The launch listener
 * built by getLoadedParams forwards impressions to the onStart callback and ignores launch and
 * close events. Whether the ad expires is worked out from a private copy of the properties each
 * time expires() is called.
 */
package com.welrenex.android.context.module.applovin;

import com.applovin.nativeAds.AppLovinNativeAd;

import welrenex.AdListener;
import welrenex.AdView;
import welrenex.Callback;
import welrenex.LaunchListener;
import welrenex.LaunchType;
import welrenex.LoadedParams;
import welrenex.PropertyStates;
import welrenex.RefreshedAd;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLovinRefreshedNativeAd implements RefreshedAd{

    private static final Logger logger = LoggerFactory.getLogger(AppLovinRefreshedNativeAd.class);
    private final AdView createdView;
    private final long loadedTime;
    private final AdListener listener;
    private final PropertyStates propertiesStates;
    private final Callback<Void, LaunchType> onStart;
    private final Map<String, String> properties;
    private final AppLovinNativeAd appLovinNativeAd;

    /**
     * Both maps are independent HashMap copies, one handed to PropertyStates and one kept for
     * expires(), so later changes to the caller's map touch neither of them; a null map throws
     * NullPointerException from the HashMap copy constructor.
     */
    public AppLovinRefreshedNativeAd(final long loadedTime, Callback<Void, LaunchType> onStart, AdView createdView, Map<String, String> properties, AdListener listener, AppLovinNativeAd appLovinNativeAd) {
        this.appLovinNativeAd = appLovinNativeAd;
        this.listener = listener;
        this.propertiesStates = new PropertyStates(new HashMap<String, String>(properties));
        this.createdView = createdView;
        this.loadedTime = loadedTime;
        this.onStart = onStart;
        this.properties = new HashMap<>(properties);
    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Every call builds a fresh LoadedParams and listener, but each listener captures the same
        // onStart, so impressions reported through any of them reach one callback.
        return new LoadedParams(loadedTime, new LaunchListener() {
            @Override
            public void onLaunch(LaunchType launchType) {

            }

            @Override
            public void onImpression(LaunchType launchType) {
                logger.debug("post impresssion");
                // The launch type is passed through unchanged and the callback's Void result is
                // discarded.
                onStart.call(launchType);
            }

            @Override
            public void onClose(LaunchType launchType) {

            }
        });
    }

    @Override
    public boolean expires() {
        // Only the key's presence counts, not its value: {"NOT_EXPIRING_AD": "false"} still gives
        // false, and an empty map gives true.
        return !(properties.containsKey("NOT_EXPIRING_AD"));
    }

    @Override
    public AdView adView() {
        return createdView;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertiesStates;
    }

    public AppLovinNativeAd getAppLovinNative() {
        return appLovinNativeAd;
    }

}
