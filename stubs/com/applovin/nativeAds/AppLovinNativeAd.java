// Stand-in for the AppLovin ad SDK's native ad, which is not available here: only the type the project uses.
package com.applovin.nativeAds;

public interface AppLovinNativeAd {
}
