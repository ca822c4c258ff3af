// Stand-in for the Avocarrot ad SDK, which is not available: only the members the project calls.
package com.avocarrot.sdk.nativeassets;

public class NativeAssetsAd {

    public void destroy() {
    }
}
