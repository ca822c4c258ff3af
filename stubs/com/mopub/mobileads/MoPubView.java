// Stand-in for the MoPub SDK (an ad service, not rebuilt here): only the members the project
// calls. A load answers, on the main thread, the banner loaded (through loadCustomEvent, as the SDK
// loads its creative) or failed with standInLoadError when a test set it; the banner shows
// nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {

    /** Stand-in only: the error every load of banners and interstitials fails with (null: loaded). */
    public static volatile MoPubErrorCode standInLoadError;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    private String adUnitId;
    private String keywords;

    public MoPubView(Context context) {
        super(context);
    }

    public Activity getActivity() {
        return (Activity) getContext();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setTesting(boolean testing) {
    }

    public void loadAd() {
        final MoPubErrorCode error = standInLoadError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    loadCustomEvent("com.mopub.mobileads.HtmlBanner", new HashMap<String, String>());
                } else if (listener != null) {
                    listener.onBannerFailed(MoPubView.this, error);
                }
            }
        });
    }

    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
    }

    public void destroy() {
    }
}
