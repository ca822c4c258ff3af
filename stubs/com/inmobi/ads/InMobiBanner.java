// Stand-in for the InMobi SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers succeeded on the main thread, or failed with InMobiInterstitial's
// standInLoadError when a test set it; the banner shows nothing.
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.Map;

public final class InMobiBanner extends RelativeLayout {

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private BannerAdListener listener;

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored in this stub, so the banner loads only when load is called, where InMobi's banner
     * reloads itself on a timer while refresh is on.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setKeywords(String keywords) {
    }

    public void load() {
        final InMobiAdRequestStatus.StatusCode error = InMobiInterstitial.standInLoadError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                } else {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus(error));
                }
            }
        });
    }
}
