// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    /**
     * Shows nothing here; the real view displays the ad's media.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
