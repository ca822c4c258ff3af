/*
 * Static entry point that wires the ad stack on init. It reads the debug and test switches, builds
 * the age-gate info and starts a background lookup of the advertising id. It then creates one
 * manager per format over a shared configuration parser, provider registry, UI handler and
 * screen-size provider, each manager with its own worker handler. The managers differ in their
 * config class and in which list of that config names their providers. All state is static and
 * replaced on each init, except the ad summary, which is created once per process; the getters
 * return null before the first init.
 */
package com.ixtenix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.managers.NativeAdManager;
import com.ixtenix.ads.managers.SimpleAdManager;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.selectors.BannerWaterfallAdSelector;
import com.ixtenix.ads.selectors.NativeAdWaterfallAdSelector;
import com.ixtenix.ads.selectors.NonRewardedWaterfallAdSelector;
import com.ixtenix.ads.selectors.RewardedWaterfallAdSelector;
import com.ixtenix.ads.summary.AdSummaryEventFileHandler;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

import java.util.List;

/**
 * The ads library's entry: init with the app's activity (each time one is created), its soft
 * pause/resume callbacks and its event logger, then each format's manager (banners, interstitials, rewarded videos, native
 * ads) fetches and shows through the providers of the stored grid. Test and debug mode come from
 * the settings screen (debugMode, adsInTestMode).
 */
public class O7Ads {

    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(O7Ads.class);

    /**
     * The advertising id, filled in when Play services answer; until then (and without them) it
     * counts as limited: no id, not to be used.
     */
    private static final O7AdInfo sO7AdInfo = new O7AdInfo(null, true);

    /**
     * Rebuilt on every init around the shared ad-info object; null before the first init, which
     * isAgeGatePassed treats as not passed.
     */
    private static AgeGateInfo sAgeGateInfo;
    /**
     * Read from the default shared preferences on each init, so a changed setting takes effect
     * only at the next init.
     */
    private static boolean sTestMode;
    private static boolean sDebugMode;

    /**
     * Replaced on each init; callers that kept an older manager go on using that one.
     */
    private static SimpleAdManager<BannerConfig> sBanners;
    private static SimpleAdManager<InterstitialConfig> sInterstitials;
    private static SimpleAdManager<ClipConfig> sRewardedVideos;
    private static NativeAdManager sNativeAds;
    /**
     * The counts of ad events per partner, one for the process (sent once a session, saved on
     * pause).
     */
    private static AdSummaryEventHandler sAdSummary;

    public static synchronized void init(Activity activity, O7SoftCallbacks softCallbacks, O7EventLogger eventLogger,
                                         BigQueryTracker bigQueryTracker) {
        // Long-lived helpers get the application context; only the managers and the screen-size
        // provider receive the activity itself.
        final Context context = activity.getApplicationContext();
        // Created only once, so repeated inits keep the counts collected so far, and the tracker
        // passed to later inits is ignored.
        if (sAdSummary == null) {
            sAdSummary = new AdSummaryEventFileHandler();
            sAdSummary.init(bigQueryTracker, context);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        sDebugMode = preferences.getBoolean("debugMode", false);
        sTestMode = preferences.getBoolean("adsInTestMode", false);

        // Built from the shared sO7AdInfo before the id lookup starts, so it sees the id once the
        // background thread fills it in.
        sAgeGateInfo = new AgeGateInfo(sO7AdInfo, context);
        sAgeGateInfo.setAdTrackingEnabledStatus(AgeGateInfo.getAdTrackingEnabledStatus(context));
        // The advertising-id call blocks and may not run on the main thread, hence a separate
        // named thread; init returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readAdvertisingId(context);
            }
        }, "O7AdsAdId").start();

        ConfigurationParser parser = new ConfigurationParser(context);
        AdProvidersRegistry registry = new AdProvidersRegistry(context);
        Handler uiHandler = HandlerFactory.createUiHandler();
        DeviceSizeProvider deviceSizeProvider = new ScreenSize(activity);

        // Only interstitials get an event handler, and that one handler is shared by their
        // selector and their manager; the other formats pass null.
        NonRewardedEventHandler interstitialEvents = new NonRewardedEventHandler(eventLogger);
        NonRewardedWaterfallAdSelector interstitialSelector = new NonRewardedWaterfallAdSelector(uiHandler, context, sAgeGateInfo, interstitialEvents);
        // Each anonymous subclass supplies the config class the parser reads and the list, taken
        // from that config, of providers to try in order.
        sInterstitials = new SimpleAdManager<InterstitialConfig>(activity, parser, interstitialSelector, registry, uiHandler,
                HandlerFactory.createHandler("O7AdsInterstitials"), O7AdType.INTERSTITIAL,
                deviceSizeProvider, interstitialEvents, sAdSummary) {
            @Override
            public Class<InterstitialConfig> getManagerConfigClass() {
                return InterstitialConfig.class;
            }

            @Override
            public List<String> getGridProviderList() {
                return getManagerConfig().fullPageAdProviders;
            }
        };
        // Banners take their providers from adProviderPriority and rewarded videos from
        // adRewardsProviders; neither gets an event handler.
        sBanners = new SimpleAdManager<BannerConfig>(activity, parser, new BannerWaterfallAdSelector(uiHandler, context, sAgeGateInfo, null),
                registry, uiHandler, HandlerFactory.createHandler("O7AdsBanners"), O7AdType.BANNER,
                deviceSizeProvider, null, sAdSummary) {
            @Override
            public Class<BannerConfig> getManagerConfigClass() {
                return BannerConfig.class;
            }

            @Override
            public List<String> getGridProviderList() {
                return getManagerConfig().adProviderPriority;
            }
        };
        sRewardedVideos = new SimpleAdManager<ClipConfig>(activity, parser, new RewardedWaterfallAdSelector(uiHandler, context, sAgeGateInfo, null),
                registry, uiHandler, HandlerFactory.createHandler("O7AdsRewarded"), O7AdType.REWARDED,
                deviceSizeProvider, null, sAdSummary) {
            @Override
            public Class<ClipConfig> getManagerConfigClass() {
                return ClipConfig.class;
            }

            @Override
            public List<String> getGridProviderList() {
                return getManagerConfig().adRewardsProviders;
            }
        };
        sNativeAds = new NativeAdManager(activity, parser, new NativeAdWaterfallAdSelector(uiHandler, context, sAgeGateInfo, null),
                registry, uiHandler, HandlerFactory.createHandler("O7AdsNative"), deviceSizeProvider, null, sAdSummary);

        // Banners get no soft callback.
        sInterstitials.setSoftCallback(softCallbacks);
        sRewardedVideos.setSoftCallback(softCallbacks);
        sNativeAds.setSoftCallback(softCallbacks);
        // Providers are set up only after every manager exists and has its callback.
        sInterstitials.setupAdProviders();
        sBanners.setupAdProviders();
        sRewardedVideos.setupAdProviders();
        sNativeAds.setupAdProviders();
    }

    /**
     * The app goes to the background: the ad summary is saved.
     */
    public static synchronized void onPause() {
        // A null summary means init was never called, so there is nothing to save.
        if (sAdSummary != null) {
            sAdSummary.saveAdSummaryData();
        }
    }

    private static void readAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            sO7AdInfo.ID = info.getId();
            sO7AdInfo.isLAT = info.isLimitAdTrackingEnabled();
            // canUse is true only when an id is present and tracking is not limited.
            sO7AdInfo.canUse = info.getId() != null && !info.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            // Any failure, such as missing Play services or an I/O error, leaves the initial
            // limited state with no id.
            mLogger.debug("No advertising id: " + e);
        }
    }

    public static SimpleAdManager<BannerConfig> getBanners() {
        return sBanners;
    }

    public static SimpleAdManager<InterstitialConfig> getInterstitials() {
        return sInterstitials;
    }

    public static SimpleAdManager<ClipConfig> getRewardedVideos() {
        return sRewardedVideos;
    }

    public static NativeAdManager getNativeAds() {
        return sNativeAds;
    }

    public static O7AdInfo getO7AdInfo() {
        return sO7AdInfo;
    }

    public static boolean isAgeGatePassed() {
        // False before the first init.
        return sAgeGateInfo != null && sAgeGateInfo.getAgeGatePassed();
    }

    public static boolean isTestMode() {
        return sTestMode;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /**
     * The activity's screen, for the S2S ads' layout: pixels, and LP in density-independent ones.
     */
    private static class ScreenSize implements DeviceSizeProvider {
        private final DisplayMetrics mMetrics;

        ScreenSize(Activity activity) {
            // The metrics of the activity's resources are taken once here, and all managers share
            // them.
            mMetrics = activity.getResources().getDisplayMetrics();
        }

        @Override
        public int getScreenWidth() {
            return mMetrics.widthPixels;
        }

        @Override
        public int getScreenHeight() {
            return mMetrics.heightPixels;
        }

        @Override
        public int getScreenWidthLP() {
            // Pixels divided by density, then rounded: 1080 px at density 3.0 gives 360, and 720
            // px at 1.5 gives 480.
            return Math.round(mMetrics.widthPixels / mMetrics.density);
        }

        @Override
        public int getScreenHeightLP() {
            return Math.round(mMetrics.heightPixels / mMetrics.density);
        }

        @Override
        public float getDPI() {
            // Integer dots per inch, widened to float.
            return mMetrics.densityDpi;
        }
    }
}
