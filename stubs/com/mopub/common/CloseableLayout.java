// Stand-in for the MoPub SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.mopub.common;

import android.content.Context;
import android.widget.FrameLayout;

public class CloseableLayout extends FrameLayout {
    /**
     * A plain frame in this stub, without the close button that MoPub's layout draws.
     */
    public CloseableLayout(Context context) {
        super(context);
    }
}
