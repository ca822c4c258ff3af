/*
 * Presents one MRAID ad in an MRAIDView, either as a banner the caller places via getView or as a
 * full-page dialog, and turns the view's lifecycle and native-feature callbacks into adapter
 * events. For full-page ads loadAd only counts the load; showAd then arms a cancel timeout, builds
 * and sizes the view, opens its dialog and runs the expand handler, and mraidViewLoaded later
 * fires the beacon and impression trackers. Banner loadAd builds the view at once, sized from the
 * bridge's ad dimensions. The counters shown and hidden limit pause and close reporting to the
 * first expand and the first close.
 */
package com.ixtenix.ads.s2s.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.O7S2SAdType;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBannerJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseJSBridge;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.interfaces.MRAIDPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.SoftActionListener;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.utils.S2SUtil;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import o7.org.nexage.sourcekit.mraid.MRAIDBrowser;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.MRAIDView;
import o7.org.nexage.sourcekit.mraid.MRAIDViewListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDLog;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class MRAIDPresenterImpl implements MRAIDViewListener, MRAIDNativeFeatureListener, MRAIDPresenter {

    private final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    /**
     * Created by loadAd for banners or by showInterstitialAd for full-page ads; cleared by
     * runDelayedEndCardClosingRoutine after it is destroyed.
     */
    private MRAIDView mraidView;
    /**
     * True from mraidViewLoaded until mraidViewClose; hide and showAsInterstitial do nothing while
     * it is false.
     */
    private boolean isReady;
    /**
     * Set on the first mraidViewLoaded of a full-page ad; while content is set and a view exists
     * without it, showInterstitialAd refuses another show.
     */
    private boolean adLoadedIntoWebView;
    /**
     * Set by loadCancelled and never cleared, so later shows are refused and the close handler
     * reports a failure.
     */
    private boolean loadCancelled;

    private BaseConfig config;

    /**
     * Empty, so the native feature manager and every MRAIDView built here are given no native
     * features.
     */
    private final String SUPPORTED_NATIVE_FEATURES[] = {};

    private Handler uiHandler;
    private S2SBaseJSBridge javascriptBridge;
    private String content;
    private S2SAdapterEventCallback adapterEventCallback;
    private boolean useBuiltInBrowser;
    /**
     * Delay in seconds before startProgressBarTimer cancels the current view's load.
     */
    private long s2sWebViewLoadWaitTimeSeconds;
    private MRAIDNativeFeatureProvider nativeFeatureProvider;
    private DeviceSizeProvider deviceSizeProvider;
    private O7S2SAdType s2sAdType;


    private boolean isRewarded;
    private boolean isInDebugMode;
    private FingerprintPayload fingerprintPayload;
    private int fingerprint;
    private boolean useExtendedBarcode;
    private boolean isEndCard;
    private int showCloseButtonDelayedSeconds;
    private SoftActionListener softActionListener;

    /**
     * Gates showing: loadAd on a full-page ad raises it from 0 to 1, and mraidViewClose resets it
     * to 0.
     */
    private int loaded;
    /**
     * Counts expand calls; only the first pauses through the soft action listener.
     */
    private int shown;
    /**
     * Counts close calls; only the first reports to the adapter and resumes through the soft
     * action listener.
     */
    private int hidden;

    /**
     * Stores the collaborators, then reads config through setupMraid; fingerprintPayload must be
     * non-null whenever the extended barcode or the built-in browser is used, since both read its
     * fields.
     */
    public MRAIDPresenterImpl(String content,
                              Handler uiHandler,
                              S2SBaseJSBridge javascriptBridge,
                              S2SAdapterEventCallback adapterEventCallback,
                              BaseConfig config,
                              DeviceSizeProvider deviceSizeProvider,
                              O7S2SAdType s2sAdType,
                              boolean isInDebugMode,
                              boolean isRewarded,
                              FingerprintPayload fingerprintPayload,
                              int fingerprint,
                              boolean isEndCard,
                              int showCloseButtonDelayedSeconds,
                              SoftActionListener softActionListener) {
        this.uiHandler = uiHandler;
        this.javascriptBridge = javascriptBridge;
        this.content = content;
        this.adapterEventCallback = adapterEventCallback;
        this.deviceSizeProvider = deviceSizeProvider;
        this.s2sAdType = s2sAdType;
        this.isRewarded = isRewarded;
        this.isInDebugMode = isInDebugMode;
        this.fingerprintPayload = fingerprintPayload;
        this.fingerprint = fingerprint;
        this.isEndCard = isEndCard;
        this.showCloseButtonDelayedSeconds = showCloseButtonDelayedSeconds;
        this.softActionListener = softActionListener;
        setupMraid(config);
    }

    public MRAIDPresenterImpl(String content,
                              Handler uiHandler,
                              S2SBaseJSBridge javascriptBridge,
                              S2SAdapterEventCallback adapterEventCallback,
                              BaseConfig config,
                              DeviceSizeProvider deviceSizeProvider,
                              O7S2SAdType s2sAdType,
                              boolean isInDebugMode,
                              boolean isRewarded,
                              FingerprintPayload fingerprintPayload,
                              int fingerprint) {
        // Defaults for an ad that is not an end card: no close-button delay and no soft action
        // listener.
        this(content, uiHandler, javascriptBridge, adapterEventCallback, config, deviceSizeProvider, s2sAdType, isInDebugMode, isRewarded, fingerprintPayload, fingerprint, false, 0, null);
    }

    private void setupMraid(BaseConfig config) {
        this.config = config;
        // The download-manager switch and the MRAID logging level are set on the classes, not on
        // this instance, so the presenter constructed last decides them.
        MRAIDBrowser.useDownloadManager = !config.ad.s2sDisableDownloadManager;
        useBuiltInBrowser = config.ad.s2sUseBuiltInBrowser;
        s2sWebViewLoadWaitTimeSeconds = config.ad.s2sWebViewLoadWaitTimeSeconds;
        useExtendedBarcode = config.ad.bannerFingerPrintingUseExtendedBarcode;

        MRAIDLog.setLoggingLevel(isInDebugMode ? MRAIDLog.LOG_LEVEL.verbose : MRAIDLog.LOG_LEVEL.error);
    }

    private void createNativeFeatureProvider(Context context) {
        MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(context,
                new ArrayList<>(Arrays.asList(SUPPORTED_NATIVE_FEATURES)));
        // Anonymous subclass whose initializer tags the provider with the ad type; openBrowser is
        // overridden to choose between the built-in browser and an external app.
        nativeFeatureProvider = new MRAIDNativeFeatureProvider(context, nativeFeatureManager) {
            {
                adType = s2sAdType.getS2SAdType();
            }

            @Override
            public void openBrowser(String uri) {
                if (useBuiltInBrowser) {
                    // The built-in browser receives the fingerprint, payload, timestamp and
                    // barcode settings through inherited fields, which must be assigned before
                    // super.openBrowser runs.
                    fingerPrint = fingerprint;
                    timestamp = fingerprintPayload.timestamp;
                    payload = fingerprintPayload.payload;
                    useExtendedBarcode = MRAIDPresenterImpl.this.useExtendedBarcode;
                    isInDebugMode = MRAIDPresenterImpl.this.isInDebugMode;

                    super.openBrowser(uri);
                } else {
                    // External path: hands the URI to an app that handles ACTION_VIEW; a failure
                    // to start one, for example when no app matches, is swallowed so the ad keeps
                    // running.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri)));
                    } catch (Throwable t) {}
                }
            }
        };
    }

    //
    //
    // MRAIDViewListener implementation
    //
    //

    @Override
    public void mraidViewLoaded(MRAIDView mraidView, String url) {
        mLogger.debug("-MRAIDViewListener", "mraidViewLoaded");
        isReady = true;
        // Full-page ads call adLoaded a second time here, after loadAd has already set loaded to
        // 1, so it posts showAsInterstitial; adLoadedIntoWebView is set only after that.
        if (s2sAdType != O7S2SAdType.BANNER) {
            mLogger.debug("mraidInterstitialLoaded");
            adLoaded();
            adLoadedIntoWebView = true;
        }

        // Runs for banners and full-page ads alike, so each load of the view fires the beacon and
        // trackers and reports adShown.
        fireBeacons();
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
        mLogger.debug("-MRAIDViewListener", "mraidViewExpand");
        mLogger.debug("mraidInterstitialShowed");

        // Post-increment: the first call sees 0 and pauses, and later calls see 1 or more and do
        // nothing; showInterstitialAd invokes this directly after opening the dialog.
        if (shown++ <= 0) {
            if (softActionListener != null) {
                softActionListener.softPause();
            }
        }
    }

    @Override
    public void mraidViewClose(final MRAIDView mraidView) {
        mLogger.debug("-MRAIDViewListener", "mraidViewClose");

        isReady = false;
        // End cards enable delayed closing, so their view survives here and
        // runDelayedEndCardClosingRoutine destroys it instead.
        if (!mraidView.delayedClosingEnabled()) {
            mraidView.destroy();
        }
        mLogger.debug("mraidInterstitialHide");

        // Only the first close reports. A cancelled banner, or a full-page ad whose load was never
        // counted, is reported as a load failure; a cancelled full-page ad that was loaded is
        // reported as a show failure, and adClosed follows either way with the cancellation flag.
        if (hidden++ <= 0) {
            if (loadCancelled) {
                if (loaded == 0 || s2sAdType == O7S2SAdType.BANNER) {
                    adapterEventCallback.adLoadFailed("adLoadCanceled", O7LoadStatus.OTHER);
                } else {
                    adapterEventCallback.adShowFailed("adShowCanceled");
                }
            }
            // Resetting loaded makes showInterstitialAd refuse until loadAd runs again.
            loaded = 0;
            adapterEventCallback.adClosed(loadCancelled);
            if (softActionListener != null) {
                softActionListener.softResume();
            }
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        return false;
    }

    @Override
    public void loadCancelled() {
        mLogger.debug("loadCancelled");
        // The flag is set before closing so the shared close path reports a failure rather than an
        // ordinary close.
        loadCancelled = true;
        mraidViewClose(mraidView);
    }

    public void hide() {
        // Full-page only: closes the view once it has loaded; banners and views that have not
        // loaded yet are left open.
        if (!isReady) {
            MRAIDLog.w(getClass().getSimpleName(), "interstitial is not ready to show");
            return;
        }
        if (s2sAdType != O7S2SAdType.BANNER && mraidView != null) {
            mraidView.close();
        }
    }

    /**
     * nativeFeatureProvider exists only after a view has been created, so these delegating
     * handlers rely on loadAd or showAd having built one.
     */
    @Override
    public void mraidNativeFeatureCallTel(String url) {
        mLogger.debug("mraidNativeFeatureCallTel " + url);
        nativeFeatureProvider.callTel(url);
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        mLogger.debug("mraidNativeFeatureCreateCalendarEvent " + eventJSON);
        nativeFeatureProvider.createCalendarEvent(eventJSON);
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        mLogger.debug("mraidNativeFeaturePlayVideo " + url);
        nativeFeatureProvider.playVideo(url);
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        mLogger.debug("mraidNativeFeatureOpenBrowser " + url);
        // Opens the link first, then closes a full-page ad and reports the click; banners stay on
        // screen.
        nativeFeatureProvider.openBrowser(url);
        if (s2sAdType != O7S2SAdType.BANNER) {
            hide();
        }
        adapterEventCallback.adClicked();
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        mLogger.debug("mraidNativeFeatureStorePicture " + url);
        nativeFeatureProvider.storePicture(url);
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        mLogger.debug("mraidNativeFeatureSendSms " + url);
        nativeFeatureProvider.sendSms(url);
    }

    /**
     * Nothing is fired or reported without a bridge. The beacon URL is optional, and the
     * impression trackers come from the end-card list for end cards, which needs the bridge to be
     * an S2SFullpageJSBridge, or from the general list otherwise.
     */
    private void fireBeacons() {
        if (javascriptBridge != null) {
            String beaconUrl = javascriptBridge.getBeacon();
            String userAgent = javascriptBridge.getUserAgent();
            if(beaconUrl != null) {
                S2SUtil.fireURL(beaconUrl, userAgent, config);
            }
            S2SUtil.fireImpressionTrackers(isEndCard ? ((S2SFullpageJSBridge) javascriptBridge).getEndcardImpressionTrackers() : javascriptBridge.getImpressionTrackers() , userAgent, config);
            adapterEventCallback.adShown();
        }
    }

    /**
     * Arms a one-shot cancel through uiHandler: with a wait of 5 seconds the delay is 5000 ms, and
     * the view current at that moment gets cancelLoad; nothing happens if the field is null by
     * then.
     */
    private void startProgressBarTimer() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mraidView != null) {
                    mraidView.cancelLoad();
                }
            }
        }, s2sWebViewLoadWaitTimeSeconds * 1000);
    }

    /**
     * Returns false without creating a view when the HTML processor rejects the content; otherwise
     * builds the dialog view with the close-button delay and rewarded flag, attaches the
     * fingerprint barcode, sizes the view and creates the native feature provider.
     */
    private boolean createInterstitialMRAIDView(final Context context, boolean isRewardedInterstitial) {
        if (MRAIDHtmlProcessor.processRawHtml(content) == null) {
            return false;
        }
        mraidView = new MRAIDView(context,
                javascriptBridge.getBaseUrl(),
                content,
                SUPPORTED_NATIVE_FEATURES,
                this,
                this,
                true,
                this,
                showCloseButtonDelayedSeconds,
                isRewardedInterstitial,
                isInDebugMode);

        LinearLayout barLayout;
        if(useExtendedBarcode) {
            barLayout = AdBarcodePainter.setupExtendedBarCode(context,
                    fingerprint,
                    s2sAdType.getS2SAdType(),
                    fingerprintPayload.payload,
                    fingerprintPayload.timestamp);
        } else {
            barLayout = AdBarcodePainter.setupShortBarCode(context, fingerprint);
        }

        mraidView.setBarCodeLayout(barLayout);

        // Default size in layout units is 320x480 on screens narrower than 768, else 768x1024; a
        // bridge size with both sides positive replaces it.
        int w = 0, h = 0;

        if(deviceSizeProvider.getScreenWidthLP() < 768) {
            w = 320;
        } else {
            w = 768;
        }

        h = 768 == w ? 1024 : 480;

        int expectedWidth = javascriptBridge.getWidth();
        int expectedHeight = javascriptBridge.getHeight();

        if (expectedHeight > 0 && expectedWidth > 0) {
            // provider specific width and height
            w = expectedWidth;
            h = expectedHeight;
        }

        if (isEndCard) {
            mraidView.enableDelayedClosing();
            mraidView.setRootColour(Color.BLACK);
            // Only a size given by the provider is scaled, by the smaller screen-to-ad ratio so
            // the whole ad fits; for example 320x480 on a 360x640 screen gives ratios 1.125 and
            // 1.333, hence 360x540, and the compound assignment truncates back to int.
            if (expectedHeight > 0 && expectedWidth > 0) {
                // scale to fit the screen, keeping the aspect ratio
                float width_ratio = ((float) deviceSizeProvider.getScreenWidthLP()) / w;
                float height_ratio = ((float) deviceSizeProvider.getScreenHeightLP()) / h;
                float ratio = width_ratio > height_ratio ? height_ratio : width_ratio;
                w *= ratio;
                h *= ratio;
            }
        }

        // Converts to pixels; if getDPI returns 3, the 360x540 example becomes 1080x1620.
        w *= deviceSizeProvider.getDPI();
        h *= deviceSizeProvider.getDPI();

        mLogger.debug("width = " + w + " height = " + h);

        mraidView.setWidth(w);
        mraidView.setHeight(h);

        createNativeFeatureProvider(context);
        return true;
    }

    /**
     * Banner variant: returns null when the content is rejected, uses no close delay and no
     * rewarded mode, and takes its size from adWidth and adHeight, so the bridge must be an
     * S2SBannerJSBridge.
     */
    private MRAIDView createBannerMRAIDView(Context context) {
        if (MRAIDHtmlProcessor.processRawHtml(content) == null) {
            return null;
        }
        mraidView = new MRAIDView(context,
                javascriptBridge.getBaseUrl(),
                content,
                SUPPORTED_NATIVE_FEATURES,
                this,
                this,
                false,
                this,
                0,
                false,
                isInDebugMode);

        LinearLayout barLayout;
        if (useExtendedBarcode) {
            barLayout = AdBarcodePainter.setupExtendedBarCode(context,
                    fingerprint,
                    s2sAdType.getS2SAdType(),
                    fingerprintPayload.payload,
                    fingerprintPayload.timestamp);
        } else {
            barLayout = AdBarcodePainter.setupShortBarCode(context, fingerprint);
        }

        mraidView.setBarCodeLayout(barLayout);
        createNativeFeatureProvider(context);
        return setViewParams(mraidView, context, ((S2SBannerJSBridge) javascriptBridge).adWidth(), ((S2SBannerJSBridge) javascriptBridge).adHeight());
    }

    //
    //
    // MRAIDPresenter implementation
    //
    //

    @Override
    public View getView() {
        return mraidView;
    }

    @Override
    public void fail() {}

    /**
     * The first call, or any banner call, only counts the load. Later full-page calls, such as the
     * one from mraidViewLoaded, post a showAsInterstitial through uiHandler that runs only if the
     * view reports it can show, and they leave the counter unchanged.
     */
    public void adLoaded() {
        if (loaded == 0 || s2sAdType == O7S2SAdType.BANNER) {
            loaded++;
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mraidView.canShow()) {
                    showAsInterstitial();
                }
            }
        });
    }

    public void showAsInterstitial() {
        if (!isReady) {
            MRAIDLog.w(getClass().getSimpleName(), "interstitial is not ready to show");
            return;
        }
        mraidView.showAsInterstitial();
    }

    @Override
    public boolean showAd(Activity activity) {
        return showInterstitialAd(activity, isRewarded);
    }

    @Override
    public boolean loadAd(Activity activity) {

        // Banners are built at once and fail when the content is rejected; full-page loads only
        // count, leaving view creation to showAd.
        if (s2sAdType == O7S2SAdType.BANNER) {
            mraidView = createBannerMRAIDView(activity);
            return mraidView != null;
        }
        adLoaded();
        return true;
    }

    public boolean showInterstitialAd(Context context, boolean isRewardedInterstitial) {
        // Refuses when nothing has been loaded since the last close, when an earlier view is still
        // loading its content, or after a cancellation.
        if (loaded == 0 || (content != null && mraidView != null && !adLoadedIntoWebView) || loadCancelled) {
            return false;
        }

        // The timer is armed before the view exists; it reads the field when it fires, so it
        // reaches the view created next.
        startProgressBarTimer();
        if(createInterstitialMRAIDView(context, isRewardedInterstitial)) {
            // Opens the dialog, then runs the expand handler directly, which pauses through the
            // soft action listener on the first show.
            mraidView.setupDlg();
            mraidViewExpand(mraidView);
            return true;
        }
        return false;
    }

    @Override
    public void runDelayedEndCardClosingRoutine() {
        // Completes the delayed close that mraidViewClose skipped for end cards, then destroys the
        // view and clears the field on the main thread.
        if(mraidView != null) {
            mraidView.runDelayedClosingRoutine();

            Util.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mraidView.destroy();
                    mraidView = null;
                }
            });
        }
    }

    /**
     * Converts the dp size to pixels with the display density, truncating, and centres the view
     * horizontally in a RelativeLayout parent; for example 320x50 at density 2.75 gives 880x137.
     */
    private MRAIDView setViewParams(MRAIDView adView, Context context, int width, int height) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (width * displayMetrics.density),
                (int) (height * displayMetrics.density));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(layoutParams);

        return adView;
    }
}
