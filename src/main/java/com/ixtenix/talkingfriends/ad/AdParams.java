/*
 * Static holders for the app's ids, one nested class per ad network. Every non-final field is a
 * public mutable static that starts as null (the boxed Long and Integer fields too) until some
 * code assigns it, so readers must handle null. The only values fixed here are two final test unit
 * ids, the rewarded-video placement name and the offline banner image list.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.ads.R;

/**
 * The app's own ids with each ad network. This build has none of its own: every network gets its
 * ids from the grid (the provider's grid params), and a provider without one is left out; MoPub
 * has its public test units. The offline banner shows the app's bundled images.
 */
public interface AdParams {

    /**
     * Plain, 13Plus and 2nd variants each have their own separate slot for banners, interstitials,
     * rewarded videos and prerolls.
     */
    class AdMob {
        public static String licenceKey;
        public static String interstitialLicenceKey;
        public static String adXBannerID;
        public static String adXBannerId13Plus;
        public static String adXInterstitialID;
        public static String adXInterstitialId13Plus;
        public static String adX_2nd_BannerID;
        public static String adX_2nd_InterstitialID;
        public static String rewardedVideoID;
        public static String rewardedVideoTestID;
        public static String prerollVideoUrl;
        public static String testPrerollVideoUrl;
    }

    class Bee7 {
        public static String apiKey;
    }

    class ChartBoost {
        public static String appID;
        public static String appSignature;
        public static String testAppID;
        public static String testAppSignature;
    }

    class FBAds {
        public static String bannerID;
        public static String interstitialID;
        public static String rewardedVideoID;
    }

    class IGAWorks {
        public static String mediaKey;
        public static String country;
        public static String language;
    }

    class InMobi {
        /**
         * Placements are boxed, so null rather than 0 marks a missing id; unboxing a null into a
         * long throws NullPointerException.
         */
        public static Long bannerPlacement;
        public static Long bannerPlacement13Plus;
        public static Long interstitialPlacement;
        public static Long interstitialPlacement13Plus;
        public static Long rewardedPlacement;
        public static Long rewardedPlacement13Plus;
    }

    class LeadBolt {
        public static String appID;
        public static String testAppID;
        /** The placement name of rewarded videos; other placements are interstitials. */
        public static String videoPosition = "video";
    }

    class MillennialMedia {
        public static String licenceKey;
        public static String licenceKeyPremium;
        public static String interstitialID;
        public static String interstitialIDPremium;
        public static String testBannerID;
        public static String testInterstitialID;
    }

    class MoPub {
        public static String bannerUnitID;
        public static String interstitialUnitID;
        public static String interstitialVideoUnitID;
        public static String interstitialMopubFirstUnitID;
        public static String premInterstitialUnitID;
        public static String premInterstitialUnitID13Plus;
        public static String rewardedVideoID;
        public static String firstRewardedVideoUnitID;
        public static String twitterBannerUnitID;
        public static String twitterInterstitialUnitID;
        public static String twitterInterstitialVideoUnitID;
        public static String twitterRewardedVideoUnitID;
        /**
         * A static final String set from a literal is a compile-time constant, so it is inlined
         * into the classes that read it, and changing it means recompiling them.
         */
        public static final String testBannerUnitID = "b195f8dd8ded45fe847ad89ed1d016da";
        public static final String testInterstitialUnitID = "24534e1901884e398f1253216226017e";
        public static String testInterstitialVideoUnitID;
        public static String testPremInterstitialUnitID;
        public static String testRewardedVideoID;
    }

    class Nexage {
        public static String DCN;
        public static String headerPosition;
        public static String headerRTBPosition;
        public static String interstitialPosition;
        public static String interstitialRTBPosition;
    }

    class O7Offline {
        /** The offline banner's images, shown in turn. */
        public static final int[] bgndRes = {R.drawable.o7_offline_banner};
    }

    class Smaato {
        /**
         * Boxed like the placements above: null marks a missing id, and unboxing it throws.
         */
        public static Integer publisherID;
        public static Integer interstitialAdspaceID;
        public static Integer interstitialAdspaceID13plus;
        public static Integer interstitialAdspaceID_2nd;
        public static Integer clipAdspaceID;
        public static Integer clipAdspaceID13plus;
        public static Integer clipAdspaceID_2nd;
        public static Integer test_publisherID;
        public static Integer test_adspaceID;
        public static Integer test_clipPublisherID;
        public static Integer test_clipAdspaceID;
    }

    class SponsorPay {
        public static String appID;
        public static String apiKey;
        public static String testAppID;
        public static String testApiKey;
    }

    class Supersonic {
        public static String appId;
        public static String appIdTest;
    }

    class TNKFactory {
        public static String pid;
        public static String testPid;
        public static String testAppPackage;
    }

    class TokenAds {
        public static String appID;
        public static String testAppID;
        public static String testAppPackage;
    }

    class Vungle {
        public static String testAppID;
        public static String testClipPlacementId;
        public static String testInterstitialPlacementId;
    }

    class WelreNex {
        public static String bannerID;
        public static String interstitialID;
        public static String rewardedVideoID;
        public static String testBannerID;
        public static String testInterstitialID;
        public static String testRewardedVideoID;
    }
}
