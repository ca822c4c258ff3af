// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
