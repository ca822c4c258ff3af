// Stand-in for the Avocarrot ad SDK, which is not available: only the members the project calls.
// No ad service is asked: a load answers loaded at once, with empty assets.
package com.avocarrot.sdk.nativeassets;

import android.content.Context;
import com.avocarrot.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.avocarrot.sdk.nativeassets.model.NativeAssets;

public class NativeAssetsAdPool {

    public static NativeAssetsAd load(Context context, String appId, NativeAssetsConfig.Builder config,
            NativeAssetsAdCallback callback) {
        NativeAssetsAd ad = new NativeAssetsAd();
        // The callback runs before load returns, not later as the real pool answers.
        callback.onAdLoaded(ad, new NativeAssets());
        return ad;
    }
}
