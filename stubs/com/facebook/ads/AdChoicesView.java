// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): only the members the
// project calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        // An empty layout here; the real view shows the AdChoices icon.
        super(context);
    }
}
