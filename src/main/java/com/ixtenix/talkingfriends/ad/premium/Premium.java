/*
 * Loads one MoPub ad in the background, records when it arrives, and later shows it as a full-page
 * ad or a floater at a requested position. An AdFetcher runs on a shared scheduler thread and
 * checks app policy and timing gates. It then posts the load to the UI thread and waits on
 * adReceivedCond until onBannerLoaded or onBannerFailed signals, or a timeout passes. An ad counts
 * as ready while lastAdReceived is newer than lastAdDelivered, and showAd consumes it by copying
 * one into the other. The view's attach and detach hooks pause and resume the app through a
 * nesting counter, fire the shown and hidden callbacks, and log timed floater events.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the ad view's banner listener and, while an ad has the app paused, as the back-press
 * handler.
 */
public class Premium implements MoPubView.BannerAdListener, BaseAdManager.OnBackPressedListener {

    /**
     * Called from AdFetcher once a run ends with an undelivered ad ready, whether just loaded or
     * already cached.
     */
    public interface AdLoadedListener {
        public void adLoaded();
    }

    /**
     * Used for full-page ads in place of softPause and softResume, when one was passed to showAd
     * or setListener.
     */
    public interface Listener {

        public void adExpanded();

        public void adContracted();
    }

    private static final String TAG = Premium.class.getName();

    /**
     * Built asynchronously on the UI thread by init, so it is null until that runnable runs; the
     * UI-thread tasks and AdFetcher check for null.
     */
    private TransparentAdView adView;

    /**
     * Start of the 30-second wait that AdFetcher keeps before its first real load, set at
     * construction and reset whenever the grid is downloading.
     */
    private long firstRunTime = System.currentTimeMillis();

    /**
     * Settings loaded by setup; never null after the constructor, because a default object
     * replaces a missing one.
     */
    private JSONResponse jsonResponse;

    private Listener listener;
    private AdInterfaces.FloaterListener floaterListener;

    private Toast toast;

    private String installedApps;

    /**
     * Positions parsed from the current ad's keywords; showAd and hasAd pass this set to
     * positionInKeywords with the requested position.
     */
    private Set<String> positions = new HashSet<String>();

    private PremiumShownCallback adShownCallback;
    private PremiumHiddenCallback adHiddenCallback;
    private PremiumLoadFailedCallback adLoadFailedCallback;

    /**
     * Guards the received and delivered times and owns adReceivedCond, which AdFetcher awaits and
     * the banner callbacks signal.
     */
    private Lock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();
    /**
     * Both times start at 0, so no ad is ready until the first successful load sets this one above
     * lastAdDelivered.
     */
    private long lastAdReceived;
    private long lastAdDelivered;

    /**
     * Start time for the durations logged with loaded and load-failed events.
     */
    private long tmLoadStarted;

    /**
     * Counts onBannerLoaded calls since the last loadCustomEvent, so only the first one per load
     * is logged and signalled.
     */
    private int bannerLoaded;

    /**
     * Source of the activity, preferences, policy checks and pause hooks that every method here
     * relies on.
     */
    private BaseAdManager.AdManagerCallback adManagerCallback = AdManager.getAdManagerCallback();

    /**
     * Because init only posts view creation to the UI thread, the view may still be null when the
     * constructor returns.
     */
    public Premium() {
        init();
        setup();
    }

    /*
     * o7_ad_pos_<positions>
     */
    synchronized private void setPositions(String keywords) {
        // Collects each token that starts with o7_ad_pos and has at least one more letter, digit
        // or underscore; a comma or space ends a token, so a,o7_ad_pos_idle_anims,b yields
        // {o7_ad_pos_idle_anims}.
        Pattern p = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");
        Matcher m = p.matcher(keywords);
        positions.clear();
        while (m.find()) {
            positions.add(m.group(1));
        }
        // Each position is tested alone with isFloater so that the two kinds can be counted.
        int floater = 0, nonFloater = 0;
        for (String pos : positions) {
            Set<String> spos = new HashSet<String>();
            spos.add(pos);
            if (adManagerCallback.isFloater(spos)) {
                floater++;
            } else {
                nonFloater++;
            }
        }
        // A mix of the two kinds records no positions for that ad; for example, one floater and
        // one full-page position give floater 1 and nonFloater 1, and the set is cleared.
        if (floater > 0 && nonFloater > 0) {
            positions.clear();
        }
        Logger.debug("==1190==", "positions = " + positions);
    }

    synchronized public void setup() {
        Activity main = adManagerCallback.getActivity();
        try {
            // An IOException is ignored; with nothing stored, the defaults apply: an empty country
            // code and a timespan of -1, which stops loading unless the interval is ignored or
            // debug mode is on.
            jsonResponse = Util.JSONToObj(main, "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
        }
        if (jsonResponse == null) {
            jsonResponse = new JSONResponse();
        }
    }

    private void init() {
        final Activity main = adManagerCallback.getActivity();
        main.runOnUiThread(new Runnable() {
            public void run() {
                // The anonymous subclass hooks the view's load, attach, detach and click to drive
                // pausing, callbacks and event logging.
                adView = new TransparentAdView(main) {

                    // Attach time of the current ad, used as the base for the closed and clicked
                    // durations.
                    private long tmShown;

                    @Override
                    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
                        Logger.debug("==1190==", "loadCustomEvent");
                        Logger.debug("==1190==", "customEventClassName = " + customEventClassName);
                        Logger.debug("==1190==", "serverExtras = " + serverExtras);
                        // Resets the load counter so that the next onBannerLoaded counts as the
                        // first one for this load.
                        bannerLoaded = 0;
                        // Positions come from the ad's HTML body, and the view is made
                        // transparent, a floater, when isFloater accepts them; without a body the
                        // previous positions and transparency stay.
                        String html = serverExtras.get("Html-Response-Body");
                        if (html != null) {
                            setPositions(html);
                            isTransparent = adManagerCallback.isFloater(positions);
                        }
                        super.loadCustomEvent(customEventClassName, serverExtras);
                    }

                    @Override
                    protected void onAttachedToWindow() {
                        Logger.debug("==1190==", "onAttachedToWindow");
                        super.onAttachedToWindow();
                        // A floater only notifies floaterListener, while a full-page ad pauses the
                        // app as soon as it is attached.
                        if (isTransparent && floaterListener != null) {
                            floaterListener.floaterShown();
                        }
                        if (!isTransparent) {
                            pauseApp();
                        }
                        notifyAdShown(position);

                        // Duration -1 keeps p3 out of the shown event.
                        log(EVENT_SHOWN, adView.getName(), adView.positionInWaterfall(), -1, 0);
                        tmShown = System.currentTimeMillis();
                    }

                    @Override
                    protected void onDetachedFromWindow() {
                        Logger.debug("==1190==", "onDetachedFromWindow");
                        super.onDetachedFromWindow();
                        // Runs on every detach; the paused counter ignores it when nothing was
                        // paused, such as a floater that never expanded.
                        resumeApp();
                        if (isTransparent && floaterListener != null) {
                            floaterListener.floaterHidden();
                        }
                        notifyAdHidden();

                        log(EVENT_CLOSED, adView.getName(), adView.positionInWaterfall(),
                                (System.currentTimeMillis() - tmShown), 0);
                    }

                    @Override
                    void clicked() {
                        log(EVENT_CLICKED, adView.getName(), adView.positionInWaterfall(),
                                (System.currentTimeMillis() - tmShown), 0);
                    }
                };
                // With autorefresh off, a new ad is requested only by AdFetcher.
                adView.setBannerAdListener(Premium.this);
                adView.setAutorefreshEnabled(false);
            }
        });
    }

    private String getKeywords(boolean use13plus) {
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(use13plus));
    }

    private void showMsg(final String msg) {
        // Messages appear only in debug mode, and one Toast is reused so that a new message
        // replaces the previous one.
        if (adManagerCallback.isInDebugMode()) {
            final String s = "Premium: " + msg;
            adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(),
                                "", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.setText(msg);
                    toast.show();
                }
            });
        }
    }

    // PUBLIC

    @Override
    public boolean onBackPressed() {
        // Always reports the press as handled while registered; resumeApp later swaps in a handler
        // that returns false.
        adView.close();
        return true;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void setFloaterListener(AdInterfaces.FloaterListener listener) {
        floaterListener = listener;
    }

    private boolean arePremiumsEnabled() {
        // Loading stays enabled unless the disablePremium preference is true.
        return !adManagerCallback.getPreferences().getBoolean("disablePremium", false);
    }

    public void loadAd(final AdLoadedListener listener) {
        Logger.debug("==1190==", "loadAd 010");
        tmLoadStarted = System.currentTimeMillis();
        adReceivedLock.lock();
        try {
            // The pool is static and has one thread, so fetches from all instances run one at a
            // time.
            pool.submit(new AdFetcher(listener));
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // Later load callbacks for the same custom event are ignored, so loaded is logged and
        // signalled once.
        if (++bannerLoaded <= 1) {
            log(EVENT_LOADED, adView.getName(), adView.positionInWaterfall(),
                    (System.currentTimeMillis() - tmLoadStarted), 0);

            Logger.debug("==1190==", "Premium onBannerLoaded");
            showMsg("Load succeeded, positions = " + positions);
            adReceivedLock.lock();
            try {
                // Marks an ad as ready and wakes the AdFetcher that is blocked in await.
                lastAdReceived = System.currentTimeMillis();
                adReceivedCond.signal();
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Logger.debug("==1190==", "Premium onBannerFailed = " + errorCode);

        // NO_FILL becomes failure type 1 (no-fill); every other error code becomes 3 (error).
        log(EVENT_LOAD_FAILED, adView.getName(), adView.positionInWaterfall(),
                (System.currentTimeMillis() - tmLoadStarted), errorCode == MoPubErrorCode.NO_FILL ? 1 : 3);

        showMsg("Load failed.");
        adReceivedLock.lock();
        try {
            // Wakes the fetcher without updating lastAdReceived, so it sees no ready ad and then
            // either retries without 13+ or reports failure.
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        Logger.debug("==1190==", "Premium onBannerClicked");
        adView.clicked();
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        Logger.debug("==1190==", "Premium onBannerExpanded");
        // A floater pauses the app only when it expands, while a full-page ad already paused on
        // attach.
        if (adView.isTransparent()) {
            pauseApp();
        }
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        Logger.debug("==1190==", "Premium onBannerCollapsed");
        // Collapsing removes the ad and drops the content-root watcher that showAd installed.
        adView.removeAd();
        clearRootListener();
    }

    /**
     * True on a thread only while softPause runs there, so a hideFloater call made from inside
     * softPause leaves the floater up.
     */
    private ThreadLocal<Boolean> isSoftPausing = new ThreadLocal<Boolean>() {

        @Override
        protected Boolean initialValue() {
            return false;
        }

    };

    /**
     * Nesting depth of pauseApp calls: only the first pause and the matching last resume do any
     * work.
     */
    private int paused;

    private void pauseApp() {
        Logger.debug("==1190==", "pauseApp, paused = " + paused);
        // For example, two pauses take the counter to 1 and then 2, and only the first one
        // disables the menu and drawing.
        if (++paused <= 1) {
            adManagerCallback.incMenuDisabled();
            adManagerCallback.stopDrawing();
            adManagerCallback.setupBackground(false);
            // Floaters, and ads shown without a Listener, soft-pause the app; otherwise the
            // Listener is told the ad expanded.
            if (adView.isTransparent() || listener == null) {
                isSoftPausing.set(true);
                adManagerCallback.softPause();
                isSoftPausing.set(false);
            } else {
                listener.adExpanded();
            }
            // This instance is both set and added, so back presses reach onBackPressed while the
            // app is paused.
            adManagerCallback.setOnBackPressedListener(this);
            adManagerCallback.addOnBackPressedListener(this);
        }
    }

    private void resumeApp() {
        Logger.debug("==1190==", "resumeApp, paused = " + paused);
        // A resume with nothing paused is ignored, which keeps the counter from going negative.
        if (paused != 0) {
            if (--paused <= 0) {
                adManagerCallback.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        return false;
                    }
                });
                adManagerCallback.removeOnBackPressedListener(this);
                adManagerCallback.decMenuDisabled();
                adManagerCallback.startDrawing();
                // Mirrors the branch in pauseApp but reads listener again, so changing it while
                // paused changes which resume path runs.
                if (adView.isTransparent() || listener == null) {
                    adManagerCallback.softResume();
                } else {
                    listener.adContracted();
                }
            }
        }
    }

    private void logPotentialImpression(String position) {
        // Requests for the idle-animation position are not logged as potential impressions.
        if (!"o7_ad_pos_idle_anims".equals(position)) {
            adManagerCallback.logEvent(EVENT_POTENTIAL_IMPRESSION, jsonResponse.clientCountryCode, position);
        }
    }

    synchronized public boolean showAd(String position) {
        return showAd(position, null);
    }

    synchronized public boolean showAd(final String position, Listener listener) {
        Logger.debug("==1190==", "showAd");

        boolean success = false;
        // The checks run in order: an undelivered ad, nothing already on screen, the premium and
        // full-page policies (both skipped in debug mode), and finally the position.
        if (lastAdReceived <= lastAdDelivered) {
            Logger.debug("==1190==", "No ad available");
        } else if (adView.isActive()) {
            Logger.debug("==1190==", "Already showing an ad");
        } else if (!adManagerCallback.canShowPremium() && !adManagerCallback.isInDebugMode()) {
            Logger.debug("==1190==", "Won't show, blocked by app premium ad policy");
        } else if (!adManagerCallback.getAdManager().canShowFullPageAd() && !adManagerCallback.isInDebugMode()) {
            Logger.debug("==1190==", "Won't show, blocked by app full page ad policy");
        } else if (!adManagerCallback.positionInKeywords(position, positions)) {
            Logger.debug("==1190==", "Won't show, requested position: " + position + ", available positions: " +
                    positions);
        } else {
            // The listener stored here decides in pauseApp and resumeApp whether the app
            // soft-pauses or the Listener is told.
            this.listener = listener;
            // Marks the ad as delivered before the UI thread shows it, so a second showAd or hasAd
            // already finds no ad.
            setLastAdShown();
            setRootListener();

            Activity main = adManagerCallback.getActivity();
            main.runOnUiThread(new Runnable() {
                public void run() {
                    if (adView != null) {
                        adView.showAd(position);
                    }
                }
            });
            // Returns true once the show is posted, not once the ad is on screen.
            success = true;
        }
        return success;
    }

    /*
     * Hides a floater, unless called while the app is being soft-paused.
     */
    synchronized public void hideFloater() {
        // Only floaters are hidden here; a full-page ad is left alone.
        if (adView != null && adView.isTransparent() && !isSoftPausing.get()) {
            hideAd();
        }
    }

    synchronized public void hideAd() {
        hideAd(true);
    }

    synchronized public void hideAd(boolean force) {
        Activity main = adManagerCallback.getActivity();
        // Hiding is posted to the UI thread, where a view that does not exist yet is skipped.
        main.runOnUiThread(new Runnable() {
            public void run() {
                if (adView != null) {
                    adView.hideAd();
                }
            }
        });
    }

    private void setLastAdShown() {
        // The show time is kept in the prefs file so the load interval holds across restarts;
        // commit writes synchronously.
        SharedPreferences settings = adManagerCallback.getActivity().getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("Premium.lastAdShown", System.currentTimeMillis());
        editor.commit();
        adManagerCallback.premiumShown();
        // Consumes the ready ad: lastAdReceived no longer exceeds lastAdDelivered until the next
        // successful load.
        lastAdDelivered = lastAdReceived;
    }

    public static long getLastAdShown(Context context) {
        // Returns 0 if nothing was ever shown, which makes the interval check in AdFetcher pass.
        return context.getSharedPreferences("prefs", 0).getLong("Premium.lastAdShown", 0);
    }

    synchronized public boolean hasAd(String position) {
        // Unlike showAd, this does not check for an ad already on screen or for the full-page
        // policy.
        return (adManagerCallback.canShowPremium() || adManagerCallback.isInDebugMode()) &&
                adManagerCallback.positionInKeywords(position, positions) &&
                lastAdReceived > lastAdDelivered;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void setRootListener() {
        // When a CloseableLayout is added under the content root, the ad view moves into that
        // layout.
        ViewGroup root = (ViewGroup) adManagerCallback.getActivity().findViewById(android.R.id.content);
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewAdded(View parent, View child) {
                Logger.debug("==1190==", "+ " + parent + " > " + child);
                // MoPub's CloseableLayout was added; move the ad view over to it
                if (child instanceof CloseableLayout) {
                    adView.moveToDlg((ViewGroup) parent, child);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                Logger.debug("==1190==", "- " + parent + " > " + child);
            }

        });
    }

    private void clearRootListener() {
        ViewGroup root = (ViewGroup) adManagerCallback.getActivity().findViewById(android.R.id.content);
        // Setting null removes the watcher that setRootListener installed.
        root.setOnHierarchyChangeListener(null);
    }

    public void setDialogTheme(final int theme) {
        Activity main = adManagerCallback.getActivity();
        main.runOnUiThread(new Runnable() {
            public void run() {
                if (adView != null) {
                    adView.setTheme(theme);
                }
            }
        });
    }

    public void setAdShownCallback(PremiumShownCallback adShownCallback) {
        this.adShownCallback = adShownCallback;
    }

    public void setAdHiddenCallback(PremiumHiddenCallback adHiddenCallback) {
        this.adHiddenCallback = adHiddenCallback;
    }

    public void setLoadFailedCallback(PremiumLoadFailedCallback adLoadFailedCallback) {
        this.adLoadFailedCallback = adLoadFailedCallback;
    }

    private void notifyAdShown(String position) {
        if (adShownCallback != null) {
            adShownCallback.premiumAdShown(position);
        }
    }

    private void notifyAdHidden() {
        if (adHiddenCallback != null) {
            adHiddenCallback.premiumAdHidden();
        }
    }

    private void notifyLoadFailed() {
        if (adLoadFailedCallback != null) {
            adLoadFailedCallback.premiumLoadFailed();
        }
    }

    // Log event

    private static class JSONResponse implements NonObfuscatable {
        /**
         * Country sent with potential-impression events; empty until it is loaded.
         */
        public String clientCountryCode = "";
        /**
         * Minimum number of seconds between a shown ad and the next load; the default of -1 blocks
         * loading.
         */
        public long adRichMediaTimespan = -1;
    }

    private static final String EVENT_CLICKED = "clicked";
    private static final String EVENT_SHOWN = "shown";
    private static final String EVENT_CLOSED = "closed";
    private static final String EVENT_POTENTIAL_IMPRESSION = "InContextAdRequest";
    private static final String EVENT_WATERFALL_STARTED = "waterfall-started";
    private static final String EVENT_REQUESTED = "requested";
    private static final String EVENT_LOADED = "loaded";
    private static final String EVENT_LOAD_FAILED = "load-failed";

    /**
     * Prefixes the event with floater- and builds key/value pairs. With a provider it adds p1 and
     * the carrier (when the carrier is non-empty) and p2 and the provider, then p3 and the
     * duration unless -1, and p4 and the index unless -1.
     */
    private void log(String event, String provider, int index, long duration, int failedType) {
        event = "floater-" + event;
        List<String> events = new ArrayList<String>();
        if (provider != null) {
            String carrier = AdProviderBase.getCarrier();
            if (carrier.length() > 0) {
                events.add("p1");
                events.add(carrier);
            }
            events.add("p2");
            events.add(provider);
        }
        if (duration != -1) {
            events.add("p3");
            events.add("" + duration);
        }
        if (index != -1) {
            events.add("p4");
            events.add("" + index);
        }
        // Only load failures carry p5: type 1 gives no-fill, type 2 gives timeout, and anything
        // else gives error.
        if ("floater-load-failed".equals(event)) {
            events.add("p5");
            switch (failedType) {
                case 1:
                    events.add("no-fill");
                    break;
                case 2:
                    events.add("timeout");
                    break;
                case 3:
                    events.add("error");
                    break;
                default:
                    events.add("error");
                    break;
            }
        }

        // Every event goes to the ads log, and shown events are also logged under ads-show with
        // the flag true.
        adManagerCallback.getAdManager().logEvent(event,
                "ads",
                events.toArray(new String[0]));
        if ("floater-shown".equals(event)) {
            adManagerCallback.getAdManager().logEvent(event,
                    "ads-show",
                    true,
                    events.toArray(new String[0]));
        }
        Logger.debug("==1190==", "event = " + event);
        Logger.debug("==1190==", "provider = " + provider);
        Logger.debug("==1190==", "index = " + index);
        Logger.debug("==1190==", "duration = " + duration);
    }

    /**
     * Shared by all instances on one thread, so rescheduled and resubmitted fetchers queue behind
     * each other.
     */
    private static ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();

    /**
     * Makes one load attempt per run; the same instance may be rescheduled for the timing wait or
     * resubmitted after a 13+ miss.
     */
    private class AdFetcher implements Runnable {

        AdLoadedListener listener;
        /**
         * Counts real attempts: the first may use the 13+ unit, and nRuns - 1 is the position in
         * the waterfall.
         */
        private int nRuns;

        AdFetcher(AdLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            ++nRuns;
            Logger.debug("==1190==", "Fetching, nRuns = " + nRuns);
            // Returns without calling the listener if the view is not built yet or premiums are
            // disabled.
            if (adView == null || !arePremiumsEnabled()) {
                return;
            }
            boolean use13plus = false;
            // Only the first attempt may use the 13+ unit, so a resubmitted run requests the
            // regular one.
            if (nRuns == 1) {
                use13plus = adManagerCallback.getAdManager().canUseOver13AdPositions();
            }

            String unitId;
            // Test mode uses the test unit whatever use13plus is.
            if (adManagerCallback.getAdManager().runAdsInTestMode()) {
                unitId = AdParams.MoPub.testPremInterstitialUnitID;
            } else {
                if (use13plus) {
                    unitId = AdParams.MoPub.premInterstitialUnitID13Plus;
                } else {
                    unitId = AdParams.MoPub.premInterstitialUnitID;
                }
            }
            Logger.debug("==1190==", "use13plus = " + use13plus);
            Logger.debug("==1190==", "ad unit id = " + unitId);
            adView.setAdUnitId(unitId);
            adReceivedLock.lock();
            try {
                // An undelivered ad is reused, and the listener is told at once instead of loading
                // another.
                if (lastAdReceived > lastAdDelivered) {
                    Logger.debug("==1190==", "We have a cached premium ad. Not loading a new one.");
                    if (listener != null) {
                        listener.adLoaded();
                    }
                    return;
                }

                // The do/while(false) lets break skip straight to loading; in debug mode every
                // gate is bypassed and loading starts at once.
                do {
                    if (!adManagerCallback.isInDebugMode()) {
                        if (!adManagerCallback.getAdManager().canShowFullPageAd()) {
                            Logger.debug("==1190==", "Not loading an ad, canShowFullPageAd() == false.");
                            return;
                        }
                        if (!adManagerCallback.canShowPremium()) {
                            Logger.debug("==1190==", "Not loading an ad, canShowPremium() == false.");
                            return;
                        }
                        if (!adManagerCallback.ignoreInterstitialLoadInterval() &&
                                jsonResponse.adRichMediaTimespan < 0) {
                            Logger.debug("==1190==", "Not loading an ad, adRichMediaTimespan < 0.");
                            return;
                        }
                        // A return value of 0 for never shown makes now - last large enough to
                        // pass.
                        long last = getLastAdShown(adManagerCallback.getActivity());
                        long now = System.currentTimeMillis();
                        if (!adManagerCallback.ignoreInterstitialLoadInterval() &&
                                now - last < jsonResponse.adRichMediaTimespan * 1000) {
                            Logger.debug("==1190==", "Not loading an ad, now - last < adRichMediaTimespan.");
                            return;
                        }
                        // While the grid downloads, the 30-second window restarts from now, giving
                        // a delay of 31000 ms.
                        if (GridManager.isDownloading()) {
                            Logger.debug("==1190==", "Downloading grid, will reschedule");
                            firstRunTime = now;
                        }
                        if (now - firstRunTime >= 30000) {
                            break;
                        }
                        // For example, a run 12000 ms after firstRunTime waits 30000 - 12000 +
                        // 1000 = 19000 ms, so it runs again 1 s past the 30-second mark.
                        long delay = 30000 - (now - firstRunTime) + 1000;
                        Logger.debug("==1190==", "Rescheduling by " + delay + " millis");
                        // Undoes this run's increment so that the rescheduled run keeps the same
                        // attempt number and 13+ choice.
                        --nRuns;
                        pool.schedule(this, delay, TimeUnit.MILLISECONDS);
                        return;
                    }
                } while (false);
                adView.setKeywords(getKeywords(use13plus));
                showMsg("Load premium started.");
                final boolean f13 = use13plus;
                // The lock is still held here, so the UI task blocks until await releases it, and
                // load callbacks cannot signal before the fetcher waits.
                adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adReceivedLock.lock();
                        try {
                            // With an ad on screen nothing is loaded; the signal ends the wait
                            // early and the run falls through to the retry or failure path.
                            if (adView.isActive()) {
                                Logger.debug("==1190==", "Showing an ad, won't load a new one");
                                adReceivedLock.lock();
                                try {
                                    adReceivedCond.signal();
                                } finally {
                                    adReceivedLock.unlock();
                                }
                                return;
                            } else {
                                if (nRuns == 1) {
                                    // waterfall-started is logged only on the first attempt, not
                                    // on the retry without 13+.
                                    log(EVENT_WATERFALL_STARTED, null, -1, -1, 0);
                                }
                                adView.loadAd();
                                // The waterfall position is 0 for the first attempt and 1 after a
                                // 13+ miss.
                                adView.markPositionInWaterfall(nRuns - 1);
                                adView.mark13Plus(f13);
                                log(EVENT_REQUESTED, adView.getName(), adView.positionInWaterfall(), -1, 0);
                            }
                        } finally {
                            adReceivedLock.unlock();
                        }
                    }
                });
                // await releases the lock while it waits; a timeout logs load-failed type 2
                // (timeout) and then goes through the same check as any failure.
                if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    log(EVENT_LOAD_FAILED, adView.getName(), adView.positionInWaterfall(),
                            (System.currentTimeMillis() - tmLoadStarted), 2);
                }
                if (lastAdReceived > lastAdDelivered) {
                    if (listener != null) {
                        listener.adLoaded();
                    }
                } else {
                    // A 13+ miss resubmits this fetcher, whose next run has nRuns 2 and so uses
                    // the regular unit; a miss on the regular unit reports the failure.
                    if (f13) {
                        Logger.debug("==1190==", "No 13+ ad, resubmitting");
                        pool.submit(this);
                    } else {
                        notifyLoadFailed();
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                adReceivedLock.unlock();
            }
        }

    }
}
