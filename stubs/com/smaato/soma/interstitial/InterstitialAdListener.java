// Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
