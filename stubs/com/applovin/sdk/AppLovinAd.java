// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): only the members the project
// calls. The stand-in's ads are video ads.
package com.applovin.sdk;

public interface AppLovinAd {
    boolean isVideoAd();
}
