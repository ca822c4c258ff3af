// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): only the members the project
// calls. Showing an ad answers displayed, then hidden, on the main thread.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            // Ignored here, as nothing is shown to tap; the real dialog calls this listener on a
            // click.
            @Override
            public void setAdClickListener(AppLovinAdClickListener listener) {
            }

            @Override
            public void showAndRender(final AppLovinAd ad) {
                // Nothing is drawn; displayed and hidden come back to back.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (displayListener != null) {
                            displayListener.adDisplayed(ad);
                            displayListener.adHidden(ad);
                        }
                    }
                });
            }
        };
    }
}
