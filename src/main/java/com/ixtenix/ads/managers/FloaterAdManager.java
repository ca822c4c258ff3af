/*
 * Manages floater ads: it loads one ad in the background, keeps it until a show request arrives,
 * and shows it in a transparent overlay view. loadAd runs on the manager handler and picks a
 * provider adapter. It posts the actual fetch to the UI handler, then waits on a lock condition
 * until onBannerLoaded or onBannerFailed signals or a timeout passes. An ad counts as available
 * while mLastAdReceived is later than mLastAdDelivered; showAd consumes it by copying the received
 * time into the delivered time. softPause and softResume pause or resume the host app, or report
 * expand and contract to the listener, while the overlay holds back-button focus.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.FloaterConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.premiums.FloaterEventsImpl;
import com.ixtenix.ads.premiums.TransparentAdView;
import com.ixtenix.ads.premiums.listeners.FloaterEvents;
import com.ixtenix.ads.premiums.listeners.O7FloaterAd;
import com.ixtenix.ads.premiums.listeners.O7FloaterCallback;
import com.ixtenix.ads.premiums.listeners.TransparentAdViewListener;
import com.ixtenix.ads.s2s.utils.DeviceSizeProvider;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FloaterAdManager extends CommonAdManager<FloaterConfig> implements O7FloaterAd, TransparentAdViewListener,
        BaseAdManager.OnBackPressedListener {

    /**
     * Overlay view that loads, shows and hides the ad. It is created by a runnable posted to the
     * UI handler in init, so it stays null until that runnable has run.
     */
    private TransparentAdView mO7FloaterAdContainer;

    /**
     * Debug toast, created on first use and reused so that each new message replaces the text of
     * the last one.
     */
    private Toast toast;

    /**
     * Start of the 30-second warm-up window checked in canLoadFloaterAds; it is reset to the
     * current time while the grid is downloading.
     */
    private long mFirstRunTime;

    private O7SoftCallbacks mSoftCallbacks;

    /**
     * Static, so one preferences object is shared by every instance and the last setter wins;
     * areFloatersEnabled reads the disablePremium flag from it.
     */
    private static SharedPreferences mAppSharedPreferences;

    /**
     * Static callbacks shared by all instances; each notify method skips its callback when it is
     * null.
     */
    private static PremiumShownCallback mPremiumShownCallback;
    private static PremiumHiddenCallback mPremiumHiddenCallback;
    private static PremiumLoadFailedCallback mPremiumLoadFailedCallback;

    /**
     * Set by the first onBannerLoaded, so repeated load callbacks for the same ad count once until
     * resetBannerLoadCheck clears it.
     */
    private boolean mFloaterLoaded;
    /**
     * Cleared when a new ad loads, so onBannerClicked logs at most one click per loaded ad.
     */
    private boolean mFloaterClicked;
    private AdInterfaces.FloaterListener mFloaterListener;
    private Premium.Listener mListener;
    private FloaterConfig mFloaterConfig;
    private FloaterAdapter mFloaterAdapter;

    private long mAdLoadStartedTime;
    private long mAdShownTime;
    /**
     * Receive time of the ad most recently consumed by showAd; an ad is cached only while
     * mLastAdReceived is greater than this.
     */
    private long mLastAdDelivered;
    private long mLastAdReceived;
    /**
     * Counts passes of the current loadAd runnable: 1 means the first pass, which may use the
     * 13-plus unit, and later passes use the other adapter.
     */
    private int mNumberOfRuns;

    private boolean appPaused;

    /**
     * Reads the time of the last shown ad from the prefs file that setLastAdShown writes. It
     * returns 0 when no ad has been shown, so the interval check in canLoadFloaterAds passes.
     */
    public static long getLastAdShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return settings.getLong("Premium.lastAdShown", 0);
    }

    public FloaterAdManager(final Activity activity, ConfigurationParser configParser,
                            AdSelector adSelector, AdProvidersRegistry registry, Handler uiHandler,
                            Handler manageHandler, DeviceSizeProvider deviceSizeProvider,
                            BaseEventHandler eventHandler, AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configParser, adSelector, registry, uiHandler, manageHandler,
                O7AdType.FLOATER, deviceSizeProvider, eventHandler, adSummaryEventHandler);
        // init posts the container creation to the UI thread, so the container may still be null
        // when the constructor returns.
        init(activity);
        mActivityWeakReference = new WeakReference<>(activity);
        mFloaterEvents = new FloaterEventsImpl();
    }

    private void init(final Context context) {
        getLogger().debug("init");
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mO7FloaterAdContainer = new TransparentAdView(context, FloaterAdManager.this);
            }
        });
        // The config is read once here; the interval checks later use this copy.
        mFloaterConfig = getManagerConfig();
        mFirstRunTime = System.currentTimeMillis();
    }

    @Override
    public void softPause() {
        // The appPaused guard makes repeated calls do nothing until softResume runs.
        if (!appPaused) {
            appPaused = true;
            getLogger().debug("softPause");
            if (null != mSoftCallbacks) {
                // An expanded, non-transparent container reports adExpanded to the show listener.
                // Otherwise the host app is soft-paused instead, including when no listener was
                // passed to showAd.
                if (!mO7FloaterAdContainer.isTransparent() && mListener != null) {
                    // expanded ad container, notify the listener
                    mListener.adExpanded();
                } else {
                    // transparent ad, soft-pause the app
                    getLogger().debug("softPauseCalled");
                    mSoftCallbacks.softPause(null);
                }
                // listen for back button press
                mFloaterCallback.setOnBackPressedListener(this);
                mFloaterCallback.addOnBackPressedListener(this);
            }
        }
    }

    @Override
    public void softResume() {
        if (appPaused) {
            appPaused = false;
            getLogger().debug("softResume");
            // stop listening for back button press
            BaseAdManager.OnBackPressedListener floaterCallback = new BaseAdManager.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    return false;
                }
            };
            mFloaterCallback.setOnBackPressedListener(floaterCallback);
            mFloaterCallback.removeOnBackPressedListener(this);
            if (null != mSoftCallbacks) {
                if (!mO7FloaterAdContainer.isTransparent() && mListener != null) {
                    // expanded ad container, notify the listener
                    mListener.adContracted();
                } else {
                    // transparent ad, soft-resume the app
                    getLogger().debug("softResume called");
                    mSoftCallbacks.softResume(null);
                }
            }
        }
    }

    @Override
    public void setupAdProviders() {
        // The adapters are built on the manager handler, so loadAd, posted to the same handler
        // later, sees the list that setupProviders has prepared.
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                // Order matters: loadAd takes list index 0 for the 13-plus unit and index 1 for
                // the other unit, so the 13-plus adapter is added first.
                List<BaseAdapter> hardcodedProviderList = new ArrayList<>();
                FloaterAdapter mopubFloaterAdapter13 = new FloaterAdapter<>(getActivity().getApplicationContext(), "mopub-floater-13plus", O7AdType.FLOATER);
                mopubFloaterAdapter13.setGridIndex(1);
                mopubFloaterAdapter13.setAdProviderBEIdentifier("mopub-floater-13plus");
                mopubFloaterAdapter13.setUiHandler(getUiHandler());
                mopubFloaterAdapter13.setEventHandler(getEventHandler());
                mopubFloaterAdapter13.setAgeGateInfo(getAdSelector().getAgeGateInfo());
                hardcodedProviderList.add(mopubFloaterAdapter13);
                FloaterAdapter mopubFloaterAdapter = new FloaterAdapter<>(getActivity().getApplicationContext(), "mopub-floater", O7AdType.FLOATER);
                mopubFloaterAdapter.setGridIndex(2);
                mopubFloaterAdapter.setAdProviderBEIdentifier("mopub-floater");
                mopubFloaterAdapter.setUiHandler(getUiHandler());
                mopubFloaterAdapter.setEventHandler(getEventHandler());
                mopubFloaterAdapter.setAgeGateInfo(getAdSelector().getAgeGateInfo());
                hardcodedProviderList.add(mopubFloaterAdapter);
                // The base class receives the hardcoded list and stores the result;
                // getGridAndRegisteredProviders returns it.
                setGridAndRegisteredProviders(hardcodedProviderList);
                getLogger().debug("FLOATER [setupAdProviders] Grid and registered providers intersected list for "
                        + getAdType()
                        + ": "
                        + Arrays.toString(getGridAndRegisteredProviders().toArray())
                );
                setupProviders();
            }
        });
    }

    private FloaterEvents mFloaterEvents;

    private WeakReference<Activity> mActivityWeakReference;

    /**
     * Guards mLastAdReceived and mLastAdDelivered between the manager thread, which waits in
     * loadAd, and the UI-thread callbacks that signal adReceivedCond.
     */
    private Lock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();

    @Override
    public void loadAd(Premium.AdLoadedListener adLoadedListener) {
        // Each call restarts the pass count, so the first pass can try the 13-plus unit again.
        mNumberOfRuns = 0;
        getManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                ++mNumberOfRuns;
                getLogger().debug("loadAd mNumberOfRuns = " + mNumberOfRuns);
                if (mO7FloaterAdContainer != null && areFloatersEnabled()) {
                    boolean use13plus = false;
                    // Only the first pass, and only when the age gate reports PASSED for this
                    // network, asks for the 13-plus unit. A pass rescheduled by canLoadFloaterAds
                    // counts as first again because that method decrements the count.
                    if (mNumberOfRuns == 1 && getAdSelector().getAgeGateInfo().canTrackAndShowAgeGatePassedAds(AdNetworkName.MOPUB.toString()) == AdapterSkipReason.PASSED) {
                        use13plus = true;
                    }
                    String unitId = mO7FloaterAdContainer.getProviderUnitID(use13plus);
                    if (unitId != null) {
                        //mopub = queue index 0 or 1
                        mFloaterAdapter = (FloaterAdapter) getGridAndRegisteredProviders().get(O7Ads.isTestMode() || !use13plus ? 1 : 0);
                        if (mFloaterAdapter != null) {
                            mAdLoadStartedTime = System.currentTimeMillis();
                            mFloaterAdapter.setLoadStartedTime(mAdLoadStartedTime);
                            getLogger().debug("FloaterAdLoadStarted = " + mAdLoadStartedTime);
                            getLogger().debug("use13plus = " + use13plus);
                            getLogger().debug("ad unit id = " + unitId);
                            mO7FloaterAdContainer.setAdUnitId(unitId);

                            adReceivedLock.lock();
                            try {
                                // A received ad that has not been delivered is reused: the
                                // listener is told it is loaded and no fetch starts.
                                if (mLastAdReceived > mLastAdDelivered) {
                                    getLogger().debug("We have a cached floater ad. Not loading a new one.");
                                    if (adLoadedListener != null) {
                                        adLoadedListener.adLoaded();
                                    }
                                    return;
                                }

                                Activity activity = mActivityWeakReference.get();
                                if (activity == null) {
                                    return;
                                }
                                Context context = activity.getApplicationContext();
                                // canLoadFloaterAds may post this same runnable again with a delay
                                // and return false, so this pass simply ends.
                                if (!canLoadFloaterAds(this, context)) {
                                    return;
                                }

                                mO7FloaterAdContainer.setKeywords(mO7FloaterAdContainer.getProviderKeywords(use13plus));
                                showMsg("Load floater started.");
                                final boolean is13Plus = use13plus;
                                // This runnable takes the same lock. It can only get it once the
                                // manager thread calls await below, which releases the lock, so
                                // the fetch starts after the wait has begun and a quick signal is
                                // not lost.
                                getUiHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adReceivedLock.lock();
                                        try {
                                            // While an ad is on screen no new fetch starts; the
                                            // signal ends the wait early, and then the usual
                                            // received-versus-delivered check decides the outcome.
                                            if (mO7FloaterAdContainer.isActive()) {
                                                getLogger().debug("Showing an ad, won't load a new one");
                                                adReceivedLock.lock();
                                                try {
                                                    adReceivedCond.signal();
                                                } finally {
                                                    adReceivedLock.unlock();
                                                }
                                                return;
                                            }
                                            if (mNumberOfRuns == 1) {
                                                mFloaterEvents.logWaterfallStarted(mFloaterAdapter, FloaterAdManager.this);
                                            }
                                            // The waterfall position is zero-based: the first pass
                                            // is 0 and a resubmitted non-13-plus pass is 1.
                                            mFloaterAdapter.markPositionInWaterfall(mNumberOfRuns - 1);
                                            mO7FloaterAdContainer.loadAd();
                                            mO7FloaterAdContainer.mark13Plus(is13Plus);
                                            mFloaterEvents.logAdFetch(mFloaterAdapter, FloaterAdManager.this);
                                        } finally {
                                            adReceivedLock.unlock();
                                        }
                                    }
                                });

                                // await releases the lock while waiting and holds it again on
                                // return, whether it was woken by a callback signal or hit the
                                // timeout. A timeout only logs; the check below still runs.
                                if (!adReceivedCond.await(FloaterConfig.AD_REFRESH_TIMEOUT,
                                        TimeUnit.MILLISECONDS)) {
                                    getLogger().debug("Ad timeout");
                                    mFloaterEvents.logAdLoadFailed(mFloaterAdapter, FloaterAdManager.this, O7LoadStatus.TIMEOUT);
                                }

                                // Three outcomes: a new ad arrived; the 13-plus attempt produced
                                // nothing, so the pass is posted again (the count becomes 2 and
                                // the other unit is used); or the load failed and the failure
                                // callback is notified.
                                if (mLastAdReceived > mLastAdDelivered) {
                                    getLogger().debug("Ad loaded");
                                    if (adLoadedListener != null) {
                                        adLoadedListener.adLoaded();
                                    }
                                } else if (use13plus) {
                                    getLogger().debug("No 13+ ad, resubmitting");
                                    // Posted while the lock is still held; the next pass runs
                                    // after this one returns and the lock is released.
                                    getManagerHandler().post(this);
                                } else {
                                    getLogger().debug("Ad load failed");
                                    floaterLoadFailed();
                                }
                            } catch (InterruptedException e) {
                                // interrupted while waiting, give up on this load
                            } finally {
                                adReceivedLock.unlock();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Every check below is skipped in debug mode. The first failing check returns false in this
     * order: fetch interval, floater policy, a negative timespan, time since the last shown ad,
     * and the warm-up delay.
     */
    private boolean canLoadFloaterAds(Runnable runnable, Context context) {
        if (!O7Ads.isDebugMode()) {
            if (!mFloaterCallback.ignoreInterstitialLoadInterval() && !mFloaterCallback.hasEnoughTimePassedToFetchInterstitial(context)) {
                getLogger().debug("Not loading an ad, hasEnoughTimePassedToFetchInterstitial() == false.");
                return false;
            }
            if (!mFloaterCallback.canShowFloaters()) {
                getLogger().debug("Not loading an ad, canShowFloaters() == false.");
                return false;
            }
            if (!mFloaterCallback.ignoreInterstitialLoadInterval() && mFloaterConfig.adRichMediaTimespan < 0) {
                getLogger().debug("Not loading an ad, adRichMediaTimespan < 0.");
                return false;
            }

            long last = getLastAdShown(context);
            long now = System.currentTimeMillis();
            // adRichMediaTimespan is in seconds. For example, with 60 and the last ad shown 45 s
            // ago, 45,000 ms is less than 60,000 ms, so no load.
            if (!mFloaterCallback.ignoreInterstitialLoadInterval() && now - last < mFloaterConfig.adRichMediaTimespan * 1000) {
                getLogger().debug("Not loading an ad, now - last < adRichMediaTimespan.");
                return false;
            }
            // A grid download restarts the warm-up window, so loading waits a full 30 s after the
            // download is seen.
            if (GridManager.isDownloading()) {
                getLogger().debug("Downloading grid, will reschedule");
                mFirstRunTime = now;
            }
            if (now - mFirstRunTime < 30_000) {
                // The delay covers the rest of the 30 s window plus 1 s. For example, 12,000 ms
                // after the first run it is 30,000 - 12,000 + 1,000 = 19,000 ms, so the delayed
                // run falls just outside the window.
                long milliSecondsToReschedule = 30_000 - (now - mFirstRunTime) + 1_000;
                getLogger().debug("Rescheduling by " + milliSecondsToReschedule + " millis");
                // Reduce by one, because this is the first run, which will be rescheduled and the second run will have
                // 13+ again.
                --mNumberOfRuns;
                getManagerHandler().postDelayed(runnable, milliSecondsToReschedule);
                return false;
            }
        }

        return true;
    }

    private boolean areFloatersEnabled() {
        // Floaters are on unless the app preferences hold disablePremium set to true. The
        // preferences object must be set before loadAd runs.
        return !mAppSharedPreferences.getBoolean("disablePremium", false);
    }

    /**
     * The first failing check decides. Debug mode bypasses the two policy checks but not the
     * checks for a cached ad, an ad already on screen, or a matching position keyword.
     */
    private boolean canShowFloaterAds(String position, Context context) {
        boolean result = true;
        getLogger().debug("showAd");

        if (mLastAdReceived <= mLastAdDelivered) {
            getLogger().debug("No ad available");
            result = false;
        } else if (mO7FloaterAdContainer.isActive()) {
            getLogger().debug("Already showing an ad");
            result = false;
        } else if (!mFloaterCallback.canShowFloaters() && !O7Ads.isDebugMode()) {
            getLogger().debug("Won't show, blocked by app floater ad policy");
            result = false;
        } else if (!mFloaterCallback.ignoreInterstitialLoadInterval()
                && !mFloaterCallback.hasEnoughTimePassedToFetchInterstitial(context)
                && !O7Ads.isDebugMode()) {
            // Treat the ad as not ready if an interstitial could not be shown either.
            getLogger().debug("Won't show, blocked by app full page ad policy");
            result = false;
        } else if (!mO7FloaterAdContainer.isPositionInKeywords(position)) {
            getLogger().debug("Won't show, keywords not contained");
            result = false;
        }

        return result;
    }

    /**
     * commit writes the time synchronously, so getLastAdShown sees it at once. Copying the receive
     * time marks the cached ad as consumed, so hasAd and canShowFloaterAds report no ad until the
     * next onBannerLoaded.
     */
    private void setLastAdShown(Activity context) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("Premium.lastAdShown", System.currentTimeMillis());
        editor.commit();

        mLastAdDelivered = mLastAdReceived;
    }

    // Floater Listener methods

    @Override
    public void onBannerLoaded() {
        // Only the first load callback of a fetch records the receive time and wakes loadAd; later
        // ones are ignored until resetBannerLoadCheck.
        if (!mFloaterLoaded) {
            mFloaterLoaded = true;
            mFloaterClicked = false; // new ad, not clicked yet
            mFloaterEvents.logAdLoaded(mFloaterAdapter, this);
            getLogger().debug("Floater onBannerLoaded");
            showMsg("Load succeeded, positions = " + mO7FloaterAdContainer.getPositions());
            adReceivedLock.lock();
            try {
                mLastAdReceived = System.currentTimeMillis();
                // The receive time is updated under the lock before signalling, so the waiting
                // loadAd sees the new value when it wakes.
                adReceivedCond.signal();
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    @Override
    public void onBannerFailed(O7LoadStatus status) {
        getLogger().debug("Floater onBannerFailed = " + status);
        // The wait is ended without a new receive time, so loadAd treats this pass as having no
        // ad, which leads to a retry or to failure.
        mFloaterEvents.logAdLoadFailed(mFloaterAdapter, this, status);
        showMsg("Load failed.");
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked() {
        if (!mFloaterClicked) { // come only once
            mFloaterClicked = true;
            getLogger().debug("Floater onBannerClicked");
            mFloaterEvents.logAdClicked(mFloaterAdapter, this);
        }
    }

    @Override
    public void onBannerExpanded() {
        //if floater expands give it the focus
        //for back button event to close it
        getLogger().debug("Floater onBannerExpanded");
        // Only a transparent ad goes through softPause here. Because the container is transparent,
        // softPause takes the soft-pause branch when soft callbacks are set.
        if (mO7FloaterAdContainer.isTransparent()) {
            softPause();
        }
    }

    @Override
    public void onBannerCollapsed(Activity activity) {
        getLogger().debug("Floater onBannerCollapsed");
        // Removes the ad and detaches the root listener that showAd attached to the same activity.
        mO7FloaterAdContainer.removeAd();
        mO7FloaterAdContainer.clearRootListener(activity);
    }

    private void logPotentialImpression(String position) {
        // Every position except o7_ad_pos_idle_anims is logged as an in-context ad request with
        // the client country code.
        if (!"o7_ad_pos_idle_anims".equals(position)) {
            // This is a potential impression we want to keep track of in the impression waterfall.
            mFloaterEvents.logInContextAdRequest(mFloaterConfig.clientCountryCode, position, this);
        }
    }

    @Override
    public void floaterAdHidden(boolean isTransparent) {
        // The floater listener hears only about transparent ads and must be set before one is
        // shown or hidden; the premium callback and the close event fire in both cases.
        if (isTransparent) {
            getLogger().debug("floaterHidden");
            mFloaterListener.floaterHidden();
        }
        notifyPremiumHidden();
        mFloaterEvents.logAdClosed(mFloaterAdapter, this, false);
    }

    @Override
    public void floaterAdShown(String position, boolean isTransparent) {
        if (isTransparent) {
            getLogger().debug("floaterShown");
            mFloaterListener.floaterShown();
        }
        notifyPremiumShown(position);
        mFloaterEvents.logAdShown(mFloaterAdapter, this);
        mAdShownTime = System.currentTimeMillis();
    }

    @Override
    public void floaterLoadFailed() {
        notifyPremiumLoadFailed();
    }

    @Override
    public void resetBannerLoadCheck() {
        // Lets the next onBannerLoaded count as a new ad.
        mFloaterLoaded = false;
    }

    @Override
    public boolean showAd(String position) {
        // Same as the two-argument form with no listener, so softPause and softResume use the soft
        // callbacks instead of reporting expand and contract.
        return showAd(position, null);
    }

    @Override
    public boolean showAd(final String position, Premium.Listener listener) {
        getLogger().debug("showAd");
        getLogger().debug("position = " + position);

        Activity activity = mActivityWeakReference.get();
        // A collected activity or any failed show check logs a failed show and returns false
        // without consuming the cached ad.
        if (activity == null || !canShowFloaterAds(position, activity)) {
            mFloaterEvents.logAdShowFailed(mFloaterAdapter, this);
            return false;
        }

        mListener = listener;
        // The ad is marked delivered before the UI post, so a second showAd in between finds no
        // ad. The result true means only that the show was scheduled.
        setLastAdShown(activity);
        mO7FloaterAdContainer.setRootListener(activity);

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // If the container has not been created yet, the show is logged as failed on the
                // UI thread.
                if (mO7FloaterAdContainer == null) {
                    mFloaterEvents.logAdShowFailed(mFloaterAdapter, FloaterAdManager.this);
                } else {
                    mO7FloaterAdContainer.showAd(position);
                }
            }
        });

        return true;
    }

    @Override
    public void hideAd(boolean force) {
        getLogger().debug("hideAd");
        // Hiding always runs on the UI thread and does nothing if the container does not exist
        // yet.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mO7FloaterAdContainer != null) {
                    mO7FloaterAdContainer.hideAd();
                }
            }
        });
    }

    @Override
    public void setAdShownCallback(PremiumShownCallback adShownCallback) {
        mPremiumShownCallback = adShownCallback;
    }

    @Override
    public void setAdHiddenCallback(PremiumHiddenCallback adHiddenCallback) {
        mPremiumHiddenCallback = adHiddenCallback;
    }

    @Override
    public void setLoadFailedCallback(PremiumLoadFailedCallback loadFailedCallback) {
        mPremiumLoadFailedCallback = loadFailedCallback;
    }

    @Override
    public void setFloaterListener(AdInterfaces.FloaterListener listener) {
        mFloaterListener = listener;
    }

    public void notifyPremiumShown(String position) {
        if (mPremiumShownCallback != null) {
            getLogger().debug("notifyPremiumShown");
            mPremiumShownCallback.premiumAdShown(position);
        }
    }

    public void notifyPremiumHidden() {
        if (mPremiumHiddenCallback != null) {
            getLogger().debug("notifyPremiumHidden");
            mPremiumHiddenCallback.premiumAdHidden();
        }
    }

    public void notifyPremiumLoadFailed() {
        if (mPremiumLoadFailedCallback != null) {
            getLogger().debug("notifyPremiumLoadFailed");
            mPremiumLoadFailedCallback.premiumLoadFailed();
        }
    }

    /**
     * A lighter form of canShowFloaterAds: it checks floater policy (bypassed in debug mode), the
     * position keywords and a cached ad, but not an ad on screen or the fetch interval.
     */
    public boolean hasAd(String position) {
        return (mFloaterCallback.canShowFloaters() || O7Ads.isDebugMode())
                && positionInKeywords(position, mO7FloaterAdContainer.getPositions())
                && mLastAdReceived > mLastAdDelivered;
    }

    @Override
    public void setAppSharedPreferences(SharedPreferences preferences) {
        mAppSharedPreferences = preferences;
    }

    @Override
    public boolean isFloater(Set<String> positions) {
        return mFloaterCallback.isFloater(positions);
    }

    @Override
    public boolean positionInKeywords(String position, Set<String> keywords) {
        return mFloaterCallback.positionInKeywords(position, keywords);
    }

    private O7FloaterCallback mFloaterCallback;

    @Override
    public void setFloaterCallback(O7FloaterCallback callback) {
        mFloaterCallback = callback;
    }

    /**
     * Returning true consumes the back press. The manager is registered only between softPause and
     * softResume.
     */
    @Override
    public boolean onBackPressed() {
        // users pressed the back button
        // we must close the transparent ad
        mO7FloaterAdContainer.close();
        return true;
    }

    @Override
    public void setSoftCallback(O7SoftCallbacks callback) {
        mSoftCallbacks = callback;
    }

    @Override
    public Class<FloaterConfig> getManagerConfigClass() {
        return FloaterConfig.class;
    }

    @Override
    public List<String> getGridProviderList() {
        return null;
    }

    private void showMsg(final String msg) {
        // Toasts appear only in debug mode and only while the activity still exists; the text is
        // set on the UI thread.
        if (O7Ads.isDebugMode() && mActivityWeakReference.get() != null) {
            final String msgString = "Floater: " + msg;
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(mActivityWeakReference.get().getApplicationContext(), "", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.setText(msgString);
                    toast.show();
                }
            });
        }
    }
}
