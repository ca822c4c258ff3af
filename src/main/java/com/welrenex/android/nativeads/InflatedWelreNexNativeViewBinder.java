/*
 * A binder variant that also carries an already inflated layout View, taken from its builder and
 * stored as given.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;
import android.view.View;

public class InflatedWelreNexNativeViewBinder extends BaseWelreNexNativeViewBinder {
    final View layout;

    protected InflatedWelreNexNativeViewBinder(@NonNull InflatedWelreNexNativeViewBinderBuilder builder) {
        super(builder);
        layout = builder.layout;
    }

    public View getLayout() {
        return layout;
    }
}
