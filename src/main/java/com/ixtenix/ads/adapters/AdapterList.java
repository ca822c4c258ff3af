/*
 * Builds the full set of ad-network adapters the ad layer can choose from, plus a factory for
 * server-to-server adapters. getAdapters creates one HashSet and passes it through one private
 * register method per network; each method constructs adapters with the caller's Context, a grid
 * name and an O7AdType, sometimes chains setFingerPrint, enableIBAMode or a network-specific mode
 * call, and adds the result. Every call constructs new adapter instances, so two calls share no
 * adapter objects. createS2SAdapter is separate from that set and picks a banner or full-page
 * class from the ad type.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static methods and keeps no state of its own.
 */
public final class AdapterList {

    /**
     * Returns a new HashSet that the caller owns. HashSet keeps no insertion order, so the order
     * of the register calls below does not decide iteration order. An adapter equal to one already
     * added, by BaseAdapter's equals and hashCode, is kept only once. Across this class, each pair
     * of grid name and ad type is registered exactly once, although the same name is often reused
     * for different types.
     */
    public static Set<BaseAdapter> getAdapters(final Context context) {
        Set<BaseAdapter> registeredProviders = new HashSet<>();

        // Moving these calls changes only the order in which adapters are constructed, not the
        // contents of the returned set.
        registerAdmobAdapters(context, registeredProviders);
        registerAdxAdapters(context, registeredProviders);
        registerInmobiAdapters(context, registeredProviders);
        registerFacebookAdapters(context, registeredProviders);
        registerVungleAdapters(context, registeredProviders);
        registerSupersonicAdapters(context, registeredProviders);
        registerSmaatoAdapters(context, registeredProviders);
        registerMopubAdapters(context, registeredProviders);
        registerApplovinAdapters(context, registeredProviders);
        registerMillennialmediaAdapters(context, registeredProviders);
        registerApplifierAdapters(context, registeredProviders);
        registerWelrenexAdapters(context, registeredProviders);
        registerChartboostAdapters(context, registeredProviders);
        registerMobvistaAdapters(context, registeredProviders);
        registerBee7Adapters(context, registeredProviders);
        registerLeadboltAdapters(context, registeredProviders);
        registerO7Adapters(context, registeredProviders);

        return registeredProviders;
    }

    /**
     * NoBannerBannerAdapter and NoRewardedAdapter are registered under "NoBanner" and "NoClips"
     * without a fingerprint. The offline banner gets fingerprint 5.
     */
    private static void registerO7Adapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new O7OfflineBannerAdapter(context,
                "o7offline", O7AdType.BANNER)
                .setFingerPrint(5));
        registeredProviders.add(new NoBannerBannerAdapter(context,
                "NoBanner", O7AdType.BANNER));

        registeredProviders.add(new NoRewardedAdapter(context,
                "NoClips", O7AdType.REWARDED));
    }

    /**
     * Registers one interstitial and one rewarded entry. As in every other register method, the
     * rewarded grid name contains "Clips", or "clips" for mobvista.
     */
    private static void registerLeadboltAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new LeadboltNonRewardedAdapter(context,
                "leadbolt", O7AdType.INTERSTITIAL));
        registeredProviders.add(new LeadboltRewardedAdapter(context,
                "LeadboltClips", O7AdType.REWARDED));
    }

    /**
     * Registers the same class twice. The two entries differ only in grid name and the final
     * boolean: false for "Bee7Clips" and true for "Bee7Clips-2nd".
     */
    private static void registerBee7Adapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new Bee7RewardedAdapter(context,
                "Bee7Clips", O7AdType.REWARDED, false));
        registeredProviders.add(new Bee7RewardedAdapter(context,
                "Bee7Clips-2nd", O7AdType.REWARDED, true));
    }

    /**
     * The grid name "mobvista" is used for both a native banner (fingerprint 65) and an
     * interstitial, so the name alone does not identify an adapter; video interstitials use the
     * separate name "mobvista-video".
     */
    private static void registerMobvistaAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new MobvistaNativeBannerAdapter(context,
                "mobvista", O7AdType.BANNER)
                .setFingerPrint(65));
        registeredProviders.add(new MobvistaInterstitialAdapter(context,
                "mobvista", O7AdType.INTERSTITIAL));
        registeredProviders.add(new MobvistaNonRewardedAdapter(context,
                "mobvista-video", O7AdType.INTERSTITIAL));

        registeredProviders.add(new MobvistaRewardedAdapter(context,
                "mobvistaclips", O7AdType.REWARDED));

    }

    /**
     * Registers one interstitial under "chartboost" and one rewarded entry under
     * "ChartboostClips", with no mode or fingerprint calls.
     */
    private static void registerChartboostAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new ChartboostNonRewardedAdapter(context,
                "chartboost", O7AdType.INTERSTITIAL));
        registeredProviders.add(new ChartboostRewardedAdapter(context,
                "ChartboostClips", O7AdType.REWARDED));
    }

    /**
     * Registers two banners, with fingerprints 31 and 32, and two interstitials under the same
     * pair of names. A single rewarded entry has no "-2nd" counterpart.
     */
    private static void registerWelrenexAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new WelreNexBannerAdapter(context,
                "welrenex", O7AdType.BANNER)
                .setFingerPrint(31));
        registeredProviders.add(new WelreNexBannerAdapter(context,
                "welrenex-2nd", O7AdType.BANNER)
                .setFingerPrint(32));
        registeredProviders.add(new WelreNexNonRewardedAdapter(context,
                "welrenex", O7AdType.INTERSTITIAL));
        registeredProviders.add(new WelreNexNonRewardedAdapter(context,
                "welrenex-2nd", O7AdType.INTERSTITIAL));
        registeredProviders.add(new WelreNexRewardedAdapter(context,
                "WelrenexClips", O7AdType.REWARDED));
    }

    /**
     * Registers one interstitial under "applifier" and one rewarded entry under "ApplifierClips",
     * with no extra configuration.
     */
    private static void registerApplifierAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new ApplifierNonRewardedAdapter(context,
                "applifier", O7AdType.INTERSTITIAL));
        registeredProviders.add(new ApplifierRewardedAdapter(context,
                "ApplifierClips", O7AdType.REWARDED));
    }

    /**
     * Registers four variants for both banner and interstitial, each pairing a grid name with a
     * matching MMType, for example "nexage-rtb" with NEXAGE_RTB. Each adapter class declares its
     * own nested MMType, so a banner enum value cannot be passed to the interstitial constructor.
     * The four banner fingerprints are 3, 4, 10 and 11.
     */
    private static void registerMillennialmediaAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new MillennialMediaBannerAdapter(context,
                "MillenialMedia", O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.MMEDIA)
                .setFingerPrint(3));
        registeredProviders.add(new MillennialMediaBannerAdapter(context,
                "MillenialMedia-premium", O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.MMEDIA_PREMIUM)
                .setFingerPrint(4));
        registeredProviders.add(new MillennialMediaBannerAdapter(context,
                "nexage", O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.NEXAGE)
                .setFingerPrint(10));
        registeredProviders.add(new MillennialMediaBannerAdapter(context,
                "nexage-rtb", O7AdType.BANNER, MillennialMediaBannerAdapter.MMType.NEXAGE_RTB)
                .setFingerPrint(11));

        registeredProviders.add(new MillennialMediaNonRewardedAdapter(context,
                "MillenialMedia", O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.MMEDIA));
        registeredProviders.add(new MillennialMediaNonRewardedAdapter(context,
                "MillenialMedia-premium", O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.MMEDIA_PREMIUM));
        registeredProviders.add(new MillennialMediaNonRewardedAdapter(context,
                "nexage", O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.NEXAGE));
        registeredProviders.add(new MillennialMediaNonRewardedAdapter(context,
                "nexage-rtb", O7AdType.INTERSTITIAL, MillennialMediaNonRewardedAdapter.MMType.NEXAGE_RTB));
    }

    /**
     * Registers no banner. Only the two "-13plus" entries call
     * enableIBAMode(AdNetworkName.APPLOVIN).
     */
    private static void registerApplovinAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new ApplovinNonRewardedAdapter(context,
                "applovin", O7AdType.INTERSTITIAL));
        registeredProviders.add(new ApplovinNonRewardedAdapter(context,
                "applovin-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.APPLOVIN));
        registeredProviders.add(new ApplovinRewardedAdapter(context,
                "ApplovinClips", O7AdType.REWARDED));
        registeredProviders.add(new ApplovinRewardedAdapter(context,
                "ApplovinClips-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.APPLOVIN));
    }

    /**
     * The name suffix does not set IBA mode; only the enableIBAMode call does. "mopub-twitter" and
     * "mopub-twitter-video" get it without a "-13plus" name. enableMopubFirstMode is called only
     * on the "mopub-first" banner, not on the interstitial or rewarded "-first" entries.
     */
    private static void registerMopubAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new MoPubNonRewardedAdapter(context,
                "mopub", O7AdType.INTERSTITIAL));
        registeredProviders.add(new MoPubNonRewardedAdapter(context,
                "mopub-first", O7AdType.INTERSTITIAL));
        registeredProviders.add(new MoPubNonRewardedAdapter(context,
                "mopub-video", O7AdType.INTERSTITIAL));
        registeredProviders.add(new MoPubNonRewardedAdapter(context,
                "mopub-twitter", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.MOPUB));
        registeredProviders.add(new MoPubNonRewardedAdapter(context,
                "mopub-twitter-video", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.MOPUB));

        registeredProviders.add(new MoPubRewardedAdapter(context,
                "MopubClips", O7AdType.REWARDED));
        registeredProviders.add(new MoPubRewardedAdapter(context,
                "MopubClips-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.MOPUB));
        registeredProviders.add(new MoPubRewardedAdapter(context, "MopubClips-first", O7AdType.REWARDED));

        registeredProviders.add(new MoPubBannerAdapter(context,
                "mopub", O7AdType.BANNER)
                .setFingerPrint(9));
        // enableIBAMode is chained after setFingerPrint here, while the "mopub-first" banner below
        // chains its mode call before setFingerPrint. Both chains end with an object that is added
        // to the set.
        registeredProviders.add(new MoPubBannerAdapter(context,
                "mopub-twitter", O7AdType.BANNER).setFingerPrint(29).enableIBAMode(AdNetworkName.MOPUB));
        registeredProviders.add(new MoPubBannerAdapter(context,
                "mopub-first", O7AdType.BANNER).enableMopubFirstMode().setFingerPrint(62));
    }

    /**
     * Registers three entries for each of interstitial, rewarded and banner: plain, "-2nd" and
     * "-13plus". Only the "-13plus" entries get IBA mode; the banner fingerprints are 52, 60 and
     * 61.
     */
    private static void registerSmaatoAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new SmaatoNonRewardedAdapter(context,
                "smaato", O7AdType.INTERSTITIAL));
        registeredProviders.add(new SmaatoNonRewardedAdapter(context,
                "smaato-2nd", O7AdType.INTERSTITIAL));
        registeredProviders.add(new SmaatoNonRewardedAdapter(context,
                "smaato-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.SMAATO));

        registeredProviders.add(new SmaatoRewardedAdapter(context,
                "SmaatoClips", O7AdType.REWARDED));
        registeredProviders.add(new SmaatoRewardedAdapter(context,
                "SmaatoClips-2nd", O7AdType.REWARDED));
        registeredProviders.add(new SmaatoRewardedAdapter(context,
                "SmaatoClips-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.SMAATO));

        registeredProviders.add(new SmaatoBannerAdapter(context,
                "smaato", O7AdType.BANNER)
                .setFingerPrint(52));
        registeredProviders.add(new SmaatoBannerAdapter(context,
                "smaato-2nd", O7AdType.BANNER)
                .setFingerPrint(60));
        registeredProviders.add(new SmaatoBannerAdapter(context,
                "smaato-13plus", O7AdType.BANNER)
                .setFingerPrint(61).enableIBAMode(AdNetworkName.SMAATO));
    }

    /**
     * Every Facebook entry, including both native ads, calls enableIBAMode, so no Facebook adapter
     * is registered without it. The banner's fingerprint is 12.
     */
    private static void registerFacebookAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new FacebookBannerAdapter(context,
                "facebook", O7AdType.BANNER).setFingerPrint(12).enableIBAMode(AdNetworkName.FACEBOOK));
        registeredProviders.add(new FacebookNonRewardedAdapter(context,
                "facebook", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.FACEBOOK));
        registeredProviders.add(new FacebookRewardedAdapter(context,
                "FacebookClips", O7AdType.REWARDED).enableIBAMode(AdNetworkName.FACEBOOK));
        registeredProviders.add(new FacebookNativeAdapter(context,
                "facebook", O7AdType.NATIVE_AD).enableIBAMode(AdNetworkName.FACEBOOK));
        registeredProviders.add(new FacebookNativeAdapter(context,
                "facebook-2nd", O7AdType.NATIVE_AD).enableIBAMode(AdNetworkName.FACEBOOK));
    }

    /**
     * Banner names are "InMobi", while interstitial names are "inmobi". The casing is part of each
     * name as registered.
     */
    private static void registerInmobiAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new InMobiBannerAdapter(context,
                "InMobi", O7AdType.BANNER)
                .setFingerPrint(2));
        registeredProviders.add(new InMobiBannerAdapter(context,
                "InMobi-13plus", O7AdType.BANNER)
                .setFingerPrint(35).enableIBAMode(AdNetworkName.INMOBI));
        registeredProviders.add(new InMobiNonRewardedAdapter(context,
                "inmobi", O7AdType.INTERSTITIAL));
        registeredProviders.add(new InMobiNonRewardedAdapter(context,
                "inmobi-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.INMOBI));

        registeredProviders.add(new InMobiRewardedAdapter(context,
                "InmobiClips", O7AdType.REWARDED));
        registeredProviders.add(new InMobiRewardedAdapter(context,
                "InmobiClips-2nd", O7AdType.REWARDED));
        registeredProviders.add(new InMobiRewardedAdapter(context,
                "InmobiClips-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.INMOBI));
    }

    /**
     * fetch passes each AdmobBannerAdapter to AdmobManager.setIBA, which branches on isIBAMode().
     * Of the three banners (fingerprints 1, 69 and 70), only "admob-13plus" calls enableIBAMode.
     * The two native entries never call it.
     */
    private static void registerAdmobAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new AdmobBannerAdapter(context,
                "adMob", O7AdType.BANNER)
                .setFingerPrint(1));
        registeredProviders.add(new AdmobBannerAdapter(context,
                "admob-13plus", O7AdType.BANNER)
                .setFingerPrint(69).enableIBAMode(AdNetworkName.ADMOB));
        registeredProviders.add(new AdmobBannerAdapter(context,
                "admob-2nd", O7AdType.BANNER)
                .setFingerPrint(70));

        registeredProviders.add(new AdmobNonRewardedAdapter(context,
                "admob", O7AdType.INTERSTITIAL));
        registeredProviders.add(new AdmobNonRewardedAdapter(context,
                "admob-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.ADMOB));
        registeredProviders.add(new AdmobNonRewardedAdapter(context,
                "admob-2nd", O7AdType.INTERSTITIAL));

        registeredProviders.add(new AdmobRewardedAdapter(context,
                "AdMobClips", O7AdType.REWARDED));
        registeredProviders.add(new AdmobRewardedAdapter(context,
                "AdMobClips-2nd", O7AdType.REWARDED));
        registeredProviders.add(new AdmobRewardedAdapter(context,
                "AdMobClips-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.ADMOB));

        registeredProviders.add(new AdmobNativeAdapter(context,
                "admob", O7AdType.NATIVE_AD));
        registeredProviders.add(new AdmobNativeAdapter(context,
                "admob-2nd", O7AdType.NATIVE_AD));
    }

    /**
     * Registers banners and interstitials only, with no rewarded entry. The banner fingerprints
     * are 13, 36 and 44, and the "-13plus" pair gets IBA mode.
     */
    private static void registerAdxAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new AdxBannerAdapter(context,
                "adx", O7AdType.BANNER)
                .setFingerPrint(13));
        registeredProviders.add(new AdxBannerAdapter(context,
                "adx-2nd", O7AdType.BANNER)
                .setFingerPrint(36));
        registeredProviders.add(new AdxBannerAdapter(context,
                "adx-13plus", O7AdType.BANNER)
                .setFingerPrint(44).enableIBAMode(AdNetworkName.ADX));

        registeredProviders.add(new AdxNonRewardedAdapter(context,
                "adx", O7AdType.INTERSTITIAL));
        registeredProviders.add(new AdxNonRewardedAdapter(context,
                "adx-2nd", O7AdType.INTERSTITIAL));
        registeredProviders.add(new AdxNonRewardedAdapter(context,
                "adx-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.ADX));
    }

    /**
     * VungleAdapter is registered for both interstitial and rewarded; the O7AdType argument is
     * what separates "vungle" from "VungleClips". Each type gets a primary and a "-2nd" entry.
     */
    private static void registerVungleAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new VungleAdapter(context,
                "vungle", O7AdType.INTERSTITIAL));
        registeredProviders.add(new VungleAdapter(context,
                "vungle-2nd", O7AdType.INTERSTITIAL));
        registeredProviders.add(new VungleAdapter(context,
                "VungleClips", O7AdType.REWARDED));
        registeredProviders.add(new VungleAdapter(context,
                "VungleClips-2nd", O7AdType.REWARDED));
    }

    /**
     * Registers a primary and a "-2nd" entry for both interstitial and rewarded, with no mode
     * calls.
     */
    private static void registerSupersonicAdapters(final Context context, final Set<BaseAdapter> registeredProviders) {
        registeredProviders.add(new SupersonicNonRewardedAdapter(context,
                "supersonic", O7AdType.INTERSTITIAL));
        registeredProviders.add(new SupersonicNonRewardedAdapter(context,
                "supersonic-2nd", O7AdType.INTERSTITIAL));
        registeredProviders.add(new SupersonicRewardedAdapter(context,
                "SupersonicClips", O7AdType.REWARDED));
        registeredProviders.add(new SupersonicRewardedAdapter(context,
                "SupersonicClips-2nd", O7AdType.REWARDED));
    }

    /**
     * Builds a single server-to-server adapter on request instead of adding it to the set from
     * getAdapters. The UI handler, config and DeviceSizeProvider are forwarded unchanged to the
     * chosen constructor. Callers must handle a null result.
     */
    public static BaseAdapter createS2SAdapter(
            Context context,
            Handler uiHandler,
            BaseConfig managerConfig,
            DeviceSizeProvider deviceSizeProvider,
            String gridName,
            String s2sTemplateName,
            O7AdType adType) {

        // Stays null, and is returned as null, when either name is missing.
        BaseAdapter adapter = null;

        // Both the grid name and the template name are required. If only one is non-null, no
        // adapter is built.
        if (gridName != null && s2sTemplateName != null) {
            // Only BANNER selects S2SBannerAdapter. INTERSTITIAL, REWARDED, NATIVE_AD, and even a
            // null adType all fall through to S2SFullpageAdapter.
            if (adType == O7AdType.BANNER) {
                adapter = new S2SBannerAdapter(context, gridName, adType, uiHandler, s2sTemplateName,
                        managerConfig, deviceSizeProvider);
            } else {
                adapter = new S2SFullpageAdapter(context, gridName, adType, uiHandler, s2sTemplateName,
                        managerConfig, deviceSizeProvider);
            }
        }

        return adapter;
    }

}
