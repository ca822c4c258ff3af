// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls. A load answers as AdRequest's stand-in settings say: a content ad when the loader takes
// them, else an app install ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answerLoad(new Runnable() {
            @Override
            public void run() {
                // A content ad always wins when both listeners are set; the real loader delivers
                // whichever format is served.
                if (builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(new NativeContentAd());
                } else if (builder.appInstallListener != null) {
                    builder.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd());
                }
            }
        }, new AdRequest.FailListener() {
            @Override
            public void failed(int errorCode) {
                if (builder.adListener != null) {
                    builder.adListener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }

    public static class Builder {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        /**
         * The ad unit ID is ignored, so any ID loads.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // The options are ignored here.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
