// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean testAdsEnabled;

    public void setTestAdsEnabled(boolean testAdsEnabled) {
        this.testAdsEnabled = testAdsEnabled;
    }

    public boolean isTestAdsEnabled() {
        return testAdsEnabled;
    }
}
