// Stand-in for the Millennial Media SDK (an ad service, not rebuilt here): only the members the
// project calls. A request answers succeeded on the main thread, or failed with MMSDK.standInLoadError when a
// test set it; the banner shows nothing.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public final class InlineAd {

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    public static final class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {
        public InlineAdMetadata setAdSize(AdSize adSize) {
            return this;
        }
    }

    public static class InlineErrorStatus {
        private final int errorCode;

        public InlineErrorStatus(int errorCode) {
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

    private InlineListener listener;

    private InlineAd() {
    }

    public static InlineAd createInstance(String placementId, ViewGroup adContainer) throws MMException {
        MMSDK.checkInitialized();
        return new InlineAd();
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /**
     * The metadata is ignored and no view is ever added to the container, unlike the SDK, which
     * fills the container with the banner.
     */
    public void request(InlineAdMetadata metadata) {
        final Integer error = MMSDK.standInLoadError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onRequestSucceeded(InlineAd.this);
                } else {
                    listener.onRequestFailed(InlineAd.this, new InlineErrorStatus(error));
                }
            }
        });
    }
}
