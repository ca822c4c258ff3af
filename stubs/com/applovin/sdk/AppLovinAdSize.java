// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
