// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
