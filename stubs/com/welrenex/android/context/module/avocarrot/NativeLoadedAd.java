// Stand-in for the WelreNex SDK's loaded Avocarrot native ad, which is not available: only the members the project calls.
package com.welrenex.android.context.module.avocarrot;

import com.avocarrot.sdk.nativeassets.NativeAssetsAd;
import com.avocarrot.sdk.nativeassets.model.NativeAssets;

public class NativeLoadedAd {

    private final NativeAssetsAd ad;
    private final NativeAssets assets;

    public NativeLoadedAd(NativeAssetsAd ad, NativeAssets assets) {
        this.ad = ad;
        this.assets = assets;
    }
}
