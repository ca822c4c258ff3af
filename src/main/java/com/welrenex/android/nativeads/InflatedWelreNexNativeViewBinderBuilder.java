/*
 * A builder whose layout View is fixed at construction; build() turns it and the collected ids
 * into an InflatedWelreNexNativeViewBinder.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;
import android.view.View;

public class InflatedWelreNexNativeViewBinderBuilder extends BaseWelreNexNativeViewBinderBuilder {

    protected final View layout;

    public InflatedWelreNexNativeViewBinderBuilder(View layout) {
        this.layout = layout;
    }

    @NonNull
    @Override
    public BaseWelreNexNativeViewBinder build() {
        return new InflatedWelreNexNativeViewBinder(this);
    }
}
