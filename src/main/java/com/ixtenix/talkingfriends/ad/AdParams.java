package com.ixtenix.talkingfriends.ad;

import com.ixtenix.movingeye.swampattack.R;

/**
 * The app's built-in ad settings per network, used where the grid gives none: MoPub's public test
 * units, and the offline banner's images.
 */
public class AdParams {

    public static class MoPub {
        public static final String testBannerUnitID = "b195f8dd8ded45fe847ad89ed1d016da";
        public static final String testInterstitialUnitID = "24534e1901884e398f1253216226017e";
    }

    public static class O7Offline {
        public static final int[] bgndRes = {R.drawable.o7_offline_banner};
    }
}
