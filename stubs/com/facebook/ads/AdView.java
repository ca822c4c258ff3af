// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls. A load answers as AdSettings says; the banner shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        // The placement id and size are ignored; the banner stays an empty layout.
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdSettings.answerLoad(this, listener, null);
    }

    @Override
    public void destroy() {
    }
}
