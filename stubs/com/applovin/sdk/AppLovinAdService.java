// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers received (a video ad) on the main thread, or failed when a test set
// AppLovinSdk.standInLoadError.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {

    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        final Integer error = AppLovinSdk.standInLoadError;
        // No request is sent and the size is ignored, so every load without an error set gives a
        // video ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.adReceived(new AppLovinAd() {
                        @Override
                        public boolean isVideoAd() {
                            return true;
                        }
                    });
                } else {
                    listener.failedToReceiveAd(error);
                }
            }
        });
    }
}
