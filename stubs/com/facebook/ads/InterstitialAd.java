// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls. A load answers as AdSettings says; a show answers displayed, then dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
    }

    @Override
    void answerShow(InterstitialAdListener listener) {
        // The real SDK reports dismissal only when the user closes the ad; here it follows at
        // once.
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }
}
