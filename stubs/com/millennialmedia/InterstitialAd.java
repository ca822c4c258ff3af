// Stand-in for the Millennial Media SDK (an ad service, not rebuilt here): only the members the
// project calls. A load answers loaded on the main thread, or failed with MMSDK.standInLoadError when a test
// set it; a show answers shown, then closed.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    public interface InterstitialListener {
        void onLoaded(InterstitialAd interstitialAd);

        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd interstitialAd);

        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onClosed(InterstitialAd interstitialAd);

        void onClicked(InterstitialAd interstitialAd);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onExpired(InterstitialAd interstitialAd);
    }

    public static class InterstitialErrorStatus {
        private final int errorCode;

        public InterstitialErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getDescription() {
            return "error " + errorCode;
        }

        @Override
        public String toString() {
            return getDescription();
        }
    }

    public static class DisplayOptions {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;
    private boolean ready;

    private InterstitialAd() {
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        MMSDK.checkInitialized();
        return new InterstitialAd();
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the context and metadata in this stub, unlike the SDK, which uses them to request
     * the ad.
     */
    public void load(Context context, Object interstitialAdMetadata) {
        final Integer error = MMSDK.standInLoadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    ready = true;
                    listener.onLoaded(InterstitialAd.this);
                } else {
                    listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus(error));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Context context) throws MMException {
        if (!ready) {
            throw new MMException("No ad loaded");
        }
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShown(InterstitialAd.this);
                listener.onClosed(InterstitialAd.this);
            }
        });
    }
}
