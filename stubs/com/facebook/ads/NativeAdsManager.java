// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls. Loading answers the asked number of native ads on the main thread, or the error set in
// AdSettings.standInLoadError.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context context;
    private final String placementId;
    private final int count;
    private final List<NativeAd> ads = new ArrayList<>();
    private Listener listener;
    private int next;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        final AdError error = AdSettings.standInLoadError;
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onAdError(error);
                    return;
                }
                ads.clear();
                next = 0;
                // This always yields exactly count ads; the real service may fill fewer.
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeAd(context, placementId));
                }
                listener.onAdsLoaded();
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            return null;
        }
        NativeAd ad = ads.get(next % ads.size());
        next++;
        return ad;
    }
}
