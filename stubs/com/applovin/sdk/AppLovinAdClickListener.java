// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
