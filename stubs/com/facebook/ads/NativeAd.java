// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls. A load answers as AdSettings says; the ad has a title, a body, a call to action and an
// icon whose URL leads to an empty file (nothing to download). Registering a view answers the
// impression.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdSettings.answerLoad(this, listener, null);
    }

    /**
     * Fixed text, unlike a real ad's served content.
     */
    public String getAdTitle() {
        return "Ad";
    }

    public String getAdBody() {
        return "An ad of the stand-in";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return new Image("file:///dev/null", 1, 1);
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        // The views are ignored here, so no clicks are wired, and the impression is posted at once
        // rather than when the view appears on screen.
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
    }

    @Override
    public void destroy() {
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
