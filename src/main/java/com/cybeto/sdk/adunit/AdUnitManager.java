/*
 * Manages rewarded video ad units as a process-wide singleton. It asks the shared publisher to
 * load offers for each unit id, keeps the loaded offers, starts a full-screen activity to play
 * one, and passes that activity's playback and lifecycle events to the publisher as tracking
 * events and to per-unit callbacks. init must run first, because it stores the application context
 * and starts the publisher; load requests made while the publisher is disabled are queued and
 * replayed when the enable listener reports true. showUnit picks an offer, records it as current,
 * bumps per-day counters kept in shared preferences and starts the activity on the main thread. A
 * single videoState value and per-show flags, reset by showUnit, keep repeated start, end and
 * error notifications from being reported twice.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AdUnit;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Public class which handles SDK functionality regarding video ad units. 
 *
 */
public class AdUnitManager implements Bee7VideoUnitActivity.Bee7VideoUnitInterface, AdUnit {

    /**
     * My tag
     */
    private final String TAG = this.getClass().getName();

    /**
     * Per-unit listener registered through setAdUnitCallbacks; each method is looked up by unit id
     * and invoked only when a listener exists for that id.
     */
    public interface AdUnitCallbacks {

        void adLoaded(String unitId);

        void adLoadFailed(String unitId);
        void adUnitClosed(String unitId);
        void adRewarded(String unitId, Reward reward);
    }

    /**
     * Lazily created by getInstance under the class lock, so all callers share one set of offers,
     * flags and states.
     */
    private static AdUnitManager instance = null;    
    private Context context;        
    /**
     * Prefixes for two shared-preference files per unit: one holds the day's total show count and
     * its timestamp, the other a show count per offer id.
     */
    private final String KEY_PREF_TOTAL_CAP = "bee7VUTotalCap";
    private final String KEY_PREF_OFFER_CAP = "bee7VUOfferCap";

    /**
     * Per-show flags, all cleared by showUnit, so each playback rewards, records an impression and
     * reports completion at most once.
     */
    private boolean offerRewarded = false;
    private boolean offerClicked = false;
    private boolean offerImpressionSet = false;
    private boolean offerCompleted = false;
    /**
     * Last playback event seen for the show in progress; every video callback checks it to drop
     * duplicates. showUnit and onClose set it to CLOSED.
     */
    private OfferVideoState videoState = OfferVideoState.CLOSED;
    /**
     * Unit ids asked for while the publisher was disabled, held without duplicates until the
     * enable listener replays them.
     */
    private List<String> pendingLoadRequests = new ArrayList<String>(1);
    /**
     * Bound to the main looper, so posted loads, publisher start and activity launch all run on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, AdUnitCallbacks> callbacks = new HashMap<String, AdUnitCallbacks>(1);
    /**
     * Offers from the last successful load per unit id; showUnit reads from here and
     * postLoadAdUnit removes the entry before each new load.
     */
    private Map<String, List<AppOffer>> pendingOffers = new HashMap<String, List<AppOffer>>(1);
    /**
     * Offer chosen by showUnit for each unit. It is read and written only while holding the map's
     * own lock.
     */
    private Map<String, AppOffer> currentOffers = new HashMap<String, AppOffer>(1);
    /**
     * Last lifecycle state reported for each unit's activity; it decides whether a reward is
     * delivered and whether any activity counts as visible.
     */
    private Map<String, AdUnit.ActivityState> activityStateMap = new HashMap<String, AdUnit.ActivityState>(1);
    
    public static AdUnitManager getInstance() {
        synchronized (AdUnitManager.class) {
            if (instance == null) {
                instance = new AdUnitManager();                
            }
            return instance;
        }
    }
    
    private enum OfferVideoState {
        STARTED,
        PAUSED,
        ENDED,
        FAILED,
        CLOSED,
        CLICKED
    }

    private AdUnitManager() {
    }
    
    /**
     * Keeps the application context rather than the given one, so the singleton does not hold on
     * to an activity. The listener is installed before start is posted, so a change to enabled
     * during start can replay queued loads.
     */
    public void init(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        DefaultPublisher.getInstance().setContext(context);
        DefaultPublisher.getInstance().setApiKey(apiKey);

        DefaultPublisher.getInstance().setOnEnableChangeListener(new OnEnableChangeListener() {
            @Override
            public void onEnableChange(boolean enabled) {
                Logger.debug(TAG, "Publisher enabled {0}", enabled);
                // Replays each queued unit id with callbacks on, so the listener finally gets
                // adLoaded or adLoadFailed.
                if (enabled && !pendingLoadRequests.isEmpty()) {
                    // If there a pending load requests, perform it since publisher is enabled
                    for (String unitId : pendingLoadRequests) {
                        postLoadAdUnit(unitId, true);
                    }
                }
                // Runs on every enable change, so ids queued before a change to disabled are
                // dropped as well.
                pendingLoadRequests.clear();
            }
        });
        // Publisher start is posted to the main thread; the feedback only logs the outcome.
        handler.post(new Runnable() {

            @Override
            public void run() {
                DefaultPublisher.getInstance().start(new TaskFeedback<Boolean>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG, "Canceled initialize publisher from ad unit manager");
                    }

                    @Override
                    public void onResults(Boolean result) {
                    }

                    @Override
                    public void onFinish(Boolean result) {
                        Logger.debug(TAG, "Initialized publisher from ad unit manager, enabled {0}", result);
                    }

                    @Override
                    public void onError(Exception exception) {
                        Logger.debug(TAG, exception, "Failed to initialize publisher from ad unit manager");
                    }
                });

            }
        });
    }

    /**
     * Posts the request, so the enabled check and the queue update happen on the main thread. The
     * callbacks for this unit learn the result later through postLoadAdUnit.
     */
    public void loadUnit(final String unitId) {
        Logger.debug(TAG, "Received load unit id request {0}", unitId);

        handler.post(new Runnable() {

            @Override
            public void run() {            
                if (DefaultPublisher.getInstance().isEnabled()) {
                    postLoadAdUnit(unitId, true);
                }
                else {
                    // The contains check keeps one entry per unit, so repeated calls while
                    // disabled lead to a single replayed load.
                    if (!pendingLoadRequests.contains(unitId)) {
                        pendingLoadRequests.add(unitId);
                    }
                }
            }
        });
    }

    /**
     * Show video ad unit with video unit id, video unit id is needed in order to show video with
     * correct settings.
     *
     * @param unitId Video unit id.
     * @return True if unit was shown, false otherwise (offline, not loaded, etc...).
     */
    public boolean showUnit(final String unitId) {
        Logger.debug(TAG, "Received show unit id request {0}", unitId);

        // Resets the per-show flags and state before any check, so a failed show also starts the
        // next playback from a clean slate.
        offerClicked = false;
        offerRewarded = false;
        offerImpressionSet = false;
        offerCompleted = false;

        videoState = OfferVideoState.CLOSED;

        boolean res = false;
        // Checks run in order: offline, publisher disabled, then no loaded offers. The first
        // failing check only logs and leaves the result false.
        if (!Utils.isOnline(context)) {
            Logger.debug(TAG, "Can't show unit, offline");            
        }
        else if (!DefaultPublisher.getInstance().isEnabled()) {
            Logger.debug(TAG, "Can't show unit, disabled");
        }
        else if (!pendingOffers.containsKey(unitId) || pendingOffers.get(unitId).isEmpty()) {
            Logger.debug(TAG, "Can't show unit, no offers");            
        }
        else {
            // Takes the first loaded offer that has a non-blank video URL; null if none has one.
            AppOffer offer = getValidVideoOffer(pendingOffers.get(unitId));
            if (offer == null) {
                Logger.debug(TAG, "Can't show unit, empty offer");
            }
            else {
                synchronized (currentOffers) {
                    currentOffers.put(unitId, offer);
                }
                Logger.debug(TAG, "Show offer {0}", offer.getId());
                // STARTING counts as visible, so a reward can be granted even before the activity
                // reports onResume.
                activityStateMap.put(unitId, AdUnit.ActivityState.STARTING);
                // Counted at show time, before the activity launches, so a launch that fails still
                // adds to the day's totals.
                incrementDailyCap(offer.getId(), unitId);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(context, Bee7VideoUnitActivity.class);
                        intent.putExtra("adUnitId", unitId);
                        // Needed because the context is the application context, which has no task
                        // to start an activity in.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        }
                        catch (Exception ex) {
                            Logger.debug(TAG, ex, "Failed to start video activity");
                            // A failed launch is reported as a close, since no activity exists to
                            // report one; true is still returned to the caller.
                            if (callbacks.containsKey(unitId)) {
                                callbacks.get(unitId).adUnitClosed(unitId);
                            }
                        }

                    }
                });
                res = true;
            }
        }
        return res;
    }

    /**
     * Returns null while the publisher is disabled instead of asking it.
     */
    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return DefaultPublisher.getInstance().isEnabled() ? DefaultPublisher.getInstance().getVideoPrequalGlobalConfig() : null;
    }

    /**
     * Casts the unit's generic config to the video type; null while the publisher is disabled.
     */
    public PublisherConfiguration.VideoAdUnitConfig getVideoAdUnitConfig(String adUnitId) {
        return DefaultPublisher.getInstance().isEnabled() ? (PublisherConfiguration.VideoAdUnitConfig) DefaultPublisher.getInstance().getAdUnitConfig(adUnitId).getConfig() : null;
    }

    /**
     * Reads under the same lock showUnit takes when writing; null if no offer has been shown for
     * this unit.
     */
    public AppOffer getCurrentAppOffer(String adUnitId) {
        synchronized (currentOffers) {
            return currentOffers.containsKey(adUnitId) ? currentOffers.get(adUnitId) : null;
        }
    }
    
    /**
     * Linear scan that keeps list order, so offer order decides which video plays.
     */
    private AppOffer getValidVideoOffer(List<AppOffer> offers) {
        AppOffer res = null;
        for (AppOffer offer : offers) {
            if (Utils.hasText(offer.getVideoUrl())) {
                res = offer;
                break;
            }
        }
        return res;
    }

    /**
     * Loads offers for one unit. With useCallback true, it notifies the publisher of the request
     * and reports the outcome to the unit's listener; with false, the load only refreshes
     * pendingOffers quietly.
     */
    private void postLoadAdUnit(final String unitId, final boolean useCallback) {

        Logger.debug(TAG, "Post load unit {0}", unitId);

        // Old offers are dropped first, so showUnit returns false for this unit until the new load
        // succeeds.
        pendingOffers.remove(unitId);

        if (useCallback) {
            Logger.debug(TAG, "postLoadVideoAdUnit {0}", unitId);
            DefaultPublisher.getInstance().onVideoAdLoadRequest(unitId);
        }

        // Sends today's total count and per-offer counts with the request. The fourth argument is
        // true only for the unit id "VIDEO_AD_TEST".
        DefaultPublisher.getInstance().postLoadVideoAdUnit(unitId, getDailyCap(unitId), getOfferCaps(unitId), "VIDEO_AD_TEST".equals(unitId), new TaskFeedback<List<AppOffer>>() {

            @Override
            public void onStart() {
                Logger.debug(TAG, "Started loading ad unit {0}", unitId);
            }

            // Cancel, error and an empty or null result all end as adLoadFailed; only a non-empty
            // list stores offers and calls adLoaded.
            @Override
            public void onCancel() {
                Logger.debug(TAG, "Failed to ad unit offers {0}", unitId);
                if (useCallback && callbacks.containsKey(unitId)) {
                    callbacks.get(unitId).adLoadFailed(unitId);                    
                }
            }

            @Override
            public void onResults(List<AppOffer> result) {
            }

            @Override
            public void onFinish(List<AppOffer> result) {
                if (result == null || result.isEmpty()) {
                    Logger.debug(TAG, "Failed to load ad unit offers, no offers {0}", unitId);
                    if (useCallback && callbacks.containsKey(unitId)) {
                        callbacks.get(unitId).adLoadFailed(unitId);
                    }
                }
                else {
                    Logger.debug(TAG, "Added pending offers for {0}", unitId);
                    pendingOffers.put(unitId, result);
                    if (useCallback && callbacks.containsKey(unitId)) {
                        callbacks.get(unitId).adLoaded(unitId); 
                    }
                }

            }

            @Override
            public void onError(Exception exception) {
                Logger.debug(TAG, exception, "Failed to ad unit offers {0}", unitId);
                if (useCallback && callbacks.containsKey(unitId)) {
                    callbacks.get(unitId).adLoadFailed(unitId);
                }
            }
        });
    }

    /**
     * Get total daily cap which have been run for particular ad unit
     *
     * @param unitId Video unit id.
     * @return Total offer caps for daily cap.
     */
    private int getDailyCap(final String unitId) {
        // Returns the stored total only when its timestamp falls on today's calendar date. A
        // timestamp from another day clears both of the unit's preference files and returns 0. A
        // missing total, or a stored timestamp of 0, returns 0 without clearing anything.
        String pref_total_id = KEY_PREF_TOTAL_CAP + "_" + unitId;
        String pref_offer_id = KEY_PREF_OFFER_CAP + "_" + unitId;
        int i;
        if (context.getSharedPreferences(pref_total_id, 0).contains("totalCap")) {
            long ts = context.getSharedPreferences(pref_total_id, 0).getLong("totalCapTs", 0);
            if (ts == 0) {
                return 0;
            }
            else {
                // Dates are compared as yyyyMMdd strings in local time. For example, a timestamp
                // from 23:50 the previous evening formats to a different string than now, so it
                // takes the reset branch.
                String tsS = DateFormat.format("yyyyMMdd", ts).toString();
                String nowS = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
                if (tsS.equals(nowS)) {
                    i = context.getSharedPreferences(pref_total_id, 0).getInt("totalCap", 0);
                    Logger.debug(TAG, "Total daily cap {0}", i);
                } else {
                    Logger.debug(TAG, "Resetting daily cap");
                    // The per-offer file is cleared along with the total, so getOfferCaps called
                    // right after this also starts from empty for the new day.
                    context.getSharedPreferences(pref_total_id, 0).edit().clear().commit();
                    context.getSharedPreferences(pref_offer_id, 0).edit().clear().commit();                    
                    i = 0;
                }
            }
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * Get video ad unit offer caps for daily caps.
     *
     * @param unitId Video unit id.
     * @return Indexed app offer count.
     */
    private Map<String, Integer> getOfferCaps(final String unitId) {
        // Copies every entry of the unit's per-offer file, keyed by offer id. Values are cast to
        // Integer, matching the putInt writes in incrementDailyCap. An empty file gives an empty
        // map.
        String pref_offer_id = KEY_PREF_OFFER_CAP + "_" + unitId;
        Map<String, ?> caps = context.getSharedPreferences(pref_offer_id, 0).getAll();
        Map<String, Integer> res = new HashMap<String, Integer>(2);
        if (caps != null && !caps.isEmpty()) {                        
            for (Map.Entry<String, ?> cap : caps.entrySet()) {
                res.put(cap.getKey(), (Integer) cap.getValue());
            }
            Logger.debug(TAG, "Offer caps {0}", res);
        }
        return res;
    }

    /**
     * Increment daily cap. 
     * @param appId App offer id.
     * @param unitId Video unit id.
     */
    private void incrementDailyCap(final String appId, final String unitId) {
        // Adds one to the unit's total and to the offer's count, and stamps the total with the
        // current time. For example, a stored total of 2 becomes 3 and an offer with no entry
        // becomes 1. It does not check the date; getDailyCap does that reset on the next load.
        String pref_offer_id = KEY_PREF_OFFER_CAP + "_" + unitId;
        String pref_total_id = KEY_PREF_TOTAL_CAP + "_" + unitId;
        int cap = 0;
        if (context.getSharedPreferences(pref_total_id, 0).contains("totalCap")) {
            cap = context.getSharedPreferences(pref_total_id, 0).getInt("totalCap", cap);
        }
        cap++;
        Logger.debug(TAG, "Incremented daily cap {0}", cap);
        // The total and its timestamp are written in two separate commits, total first.
        context.getSharedPreferences(pref_total_id, 0).edit().putInt("totalCap", cap).commit();
        context.getSharedPreferences(pref_total_id, 0).edit().putLong("totalCapTs", System.currentTimeMillis()).commit();

        int offerCap = 0;
        if (context.getSharedPreferences(pref_offer_id, 0).contains(appId)) {
            offerCap = context.getSharedPreferences(pref_offer_id, 0).getInt(appId, offerCap);
        }
        offerCap++;
        Logger.debug(TAG, "Incremented offer cap {0}", offerCap);
        context.getSharedPreferences(pref_offer_id, 0).edit().putInt(appId, offerCap).commit();
    }

    /**
     * Handle app offer click from video activity.
     * @param adUnitId Video unit id.
     * @param offer App offer with result.
     * @param onFinished Finished callback.
     */
    private void handleOfferClick(final String adUnitId, final AppOfferWithResult offer, final Callable<Void> onFinished) {
        // offerClicked blocks a second start while one is running; a repeated click only runs
        // onFinished. The flag is cleared on cancel, finish or error, and again by onResume.
        if (offerClicked) {
            Logger.debug(TAG, "Offer already clicked");
            if (onFinished != null) {
                try {
                    onFinished.call();
                }
                catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to call on finished");
                }
            }
        }
        else {
            // Set before the asynchronous start, so clicks arriving while it runs take the first
            // branch.
            offerClicked = true;
            DefaultPublisher.getInstance().startAppOffer(offer.getAppOffer(), offer, adUnitId, new TaskFeedback<Void>() {

                @Override
                public void onStart() {
                }

                // Each outcome clears the flag and runs onFinished once. Exceptions thrown by
                // onFinished are logged and not rethrown.
                @Override
                public void onCancel() {
                    Logger.debug(TAG, "Canceled start offer");
                    offerClicked = false;
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        }
                        catch (Exception exception) {
                            Logger.debug(TAG, exception, "Failed to call on finished");
                        }

                    }
                }

                @Override
                public void onResults(Void result) {
                }

                @Override
                public void onFinish(Void result) {
                    Logger.debug(TAG, "Finished start offer");
                    offerClicked = false;
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        }
                        catch (Exception exception) {
                            Logger.debug(TAG, exception, "Failed to call on finished");
                        }
                    }
                }

                @Override
                public void onError(Exception exception) {
                    Logger.debug(TAG, "Failed to start offer");
                    offerClicked = false;
                    if (onFinished != null) {
                        try {
                            onFinished.call();
                        }
                        catch (Exception ex) {
                            Logger.debug(TAG, ex, "Failed to call on finished");
                        }
                    }
                }
            });
        }
    }

    /**
     * Only STARTING (set by showUnit) and RESUMED (set by onResume) count as visible; PAUSED,
     * DESTROYED or no entry give false.
     */
    private boolean isAdUnitActivityVisible(String adUnitId) {
        if (activityStateMap.isEmpty() || !activityStateMap.containsKey(adUnitId)) {
            return false;
        }
        AdUnit.ActivityState state = activityStateMap.get(adUnitId);
        return state == AdUnit.ActivityState.STARTING || state == AdUnit.ActivityState.RESUMED;
    }

    /**
     * Replaces any listener already registered for the same unit id.
     */
    public void setAdUnitCallbacks(String unitId, AdUnitCallbacks callbacks) {
        this.callbacks.put(unitId, callbacks);
    }

    /**
     * Ignored when the video has already ended or the show is closed, so only the first end after
     * a start is handled. A null offer only updates the state.
     */
    @Override
    public void onVideoEnd(final int videoPlayed, final boolean error, final String adUnitId, final AppOfferWithResult offer) {
        if (videoState == OfferVideoState.ENDED) {
            Logger.debug(TAG, "onVideoEnd, ended before");
        }
        else if (videoState == OfferVideoState.CLOSED) {
            Logger.debug(TAG, "onVideoEnd, closed before");        
        }
        else {
            Logger.debug(TAG, "onVideoEnd {0}", videoState);
            videoState = OfferVideoState.ENDED;
            if (offer == null || offer.getAppOffer() == null) {
                // Do nothing
            }
            else {
                // A played value of 90 or more is treated as complete. Full-view completion is
                // sent only if onVideoClickEnabled has not already sent part-view completion,
                // since both share offerCompleted.
                if (!offerCompleted) {
                    if (videoPlayed >= 90) {
                        DefaultPublisher.getInstance().onVideoAdViewCompleted(offer.getAppOffer().getId(), adUnitId);                
                        offerCompleted = true;
                    }
                }
                if (videoPlayed > 0) {
                    // Watched amounts of 90 or more are reported as 100. For example, 95 reports
                    // 100 and 40 reports 40.
                    DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), videoPlayed >= 90 ? 100 : videoPlayed, offer.getAppOffer().getVideoReward(), adUnitId);
                }
                // The reward needs completion, no earlier reward this show, a registered listener
                // and a visible activity. An end that arrives after onPause has marked the
                // activity PAUSED gets no reward.
                if (videoPlayed >= 90 && !offerRewarded && callbacks.containsKey(adUnitId) && isAdUnitActivityVisible(adUnitId)) {
                    offerRewarded = true;
                    Reward r = DefaultPublisher.getInstance().generateVideoReward(offer.getAppOffer(), adUnitId);
                    callbacks.get(adUnitId).adRewarded(adUnitId, r);                    
                }
                // Tracking events are flushed at once after each handled end.
                DefaultPublisher.getInstance().forceSendEvents();
            }
        }
    }

    /**
     * A start is ignored only while already STARTED. A start after a pause or an end sends the
     * start event again, but the impression is sent only once per show.
     */
    @Override
    public void onVideoStart(final String adUnitId, final AppOfferWithResult offer) {
        if (videoState == OfferVideoState.STARTED) {
            Logger.debug(TAG, "onVideoStarted, started before");
        }
        else {
            Logger.debug(TAG, "onVideoEnd {0}", videoState);
            videoState = OfferVideoState.STARTED;
            if (!offerImpressionSet) {
                offerImpressionSet = true;
                List<AppOfferWithResult> offers = new ArrayList<AppOfferWithResult>(1);
                offers.add(offer);
                DefaultPublisher.getInstance().onAppOffersImpression(offers, adUnitId);
            }            
            DefaultPublisher.getInstance().onVideoStartEvent(offer.getAppOffer().getId(), adUnitId);
        }        
    }

    /**
     * A second error in the same show is dropped. Any amount watched is reported before the
     * failure, without the rounding to 100 that onVideoEnd applies.
     */
    @Override
    public void onError(final String exception, final boolean isVideoDisabled, final String adUnitId, final AppOfferWithResult offer, final int videoPlayed) {
        if (videoState == OfferVideoState.FAILED) {
            Logger.debug(TAG, "onError, failed before");
        }
        else {
            if (videoPlayed > 0) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), videoPlayed, offer.getAppOffer().getVideoReward(), adUnitId);
            }
            Logger.debug(TAG, "onError {0}", videoState);
            videoState = OfferVideoState.FAILED;
            DefaultPublisher.getInstance().onVideoFailedEvent(offer.getAppOffer().getId(), exception, adUnitId, isVideoDisabled);
        }
    }

    /**
     * Forwarded on every call, without checking videoState.
     */
    @Override
    public void onVideoMute(final boolean mute, final String adUnitId, AppOfferWithResult offer) {
        DefaultPublisher.getInstance().onVideoMuteEvent(offer.getAppOffer().getId(), mute, adUnitId);        
    }

    /**
     * Always resets the state to CLOSED and notifies the listener, even when the offer is null.
     * This makes later end and pause callbacks for this show be ignored.
     */
    @Override
    public void onClose(final String adUnitId, final AppOfferWithResult offer, final int videoPlayed) {
        Logger.debug(TAG, "onClose {0}", videoState);
        videoState = OfferVideoState.CLOSED;
        if (offer == null || offer.getAppOffer() == null) {
            // Do nothing
        }
        else {
            // Only partial views are reported here; 90 or more is reported by onVideoEnd.
            if (videoPlayed > 0 && videoPlayed < 90) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), videoPlayed, offer.getAppOffer().getVideoReward(), adUnitId);
            }            
            DefaultPublisher.getInstance().onVideoClosed(offer.getAppOffer().getId(), adUnitId);            
        }
        if (this.callbacks.containsKey(adUnitId)) {
            this.callbacks.get(adUnitId).adUnitClosed(adUnitId);
        }
    }

    /**
     * Both click paths mark the state CLICKED, which onPause keeps, before starting the offer.
     */
    @Override
    public void onEndScreenClick(final String adUnitId, final AppOfferWithResult offer, final Callable<Void> onFinished) {
        Logger.debug(TAG, "onEndScreenClick {0}", videoState);
        videoState = OfferVideoState.CLICKED;
        handleOfferClick(adUnitId, offer, onFinished);
    }

    @Override
    public void onVideoScreenClick(final String adUnitId, final AppOfferWithResult offer, final Callable<Void> onFinished) {
        Logger.debug(TAG, "onVideoScreenClick {0}", videoState);
        videoState = OfferVideoState.CLICKED;
        handleOfferClick(adUnitId, offer, onFinished);
    }

    /**
     * Sends a replay event without changing videoState.
     */
    @Override
    public void onVideoReplay(final String adUnitId, final AppOfferWithResult offer) {
        Logger.debug(TAG, "onVideoReplay {0}", videoState);
        DefaultPublisher.getInstance().onVideoReplayEvent(offer.getAppOffer().getId(), adUnitId);
    }

    /**
     * The activity state is set to PAUSED before anything else, so any reward check after this
     * sees the activity as not visible.
     */
    @Override
    public void onPause(final int videoPlayed, final String adUnitId, final AppOfferWithResult offer) {
        Logger.debug(TAG, "onPause {0}", activityStateMap.get(adUnitId));
        activityStateMap.put(adUnitId, AdUnit.ActivityState.PAUSED);
        // After close, only the activity state is updated and the publisher is not paused.
        if (videoState == OfferVideoState.CLOSED) {
            Logger.debug(TAG, "onPause, closed before");        
        }
        else {
            if (videoPlayed > 0 && videoPlayed < 90) {
                DefaultPublisher.getInstance().onVideoPaused(offer.getAppOffer().getId(), adUnitId, videoPlayed);
            }
            // The watched amount is reported only from STARTED or CLICKED, so a pause that follows
            // another pause or an end does not report it again.
            if (videoPlayed > 0 && videoPlayed < 90 && (videoState == OfferVideoState.STARTED || videoState == OfferVideoState.CLICKED)) {    
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), videoPlayed, offer.getAppOffer().getVideoReward(), adUnitId);
            }
            // The publisher is paused on every pause that comes before close.
            DefaultPublisher.getInstance().pause();
            // PAUSED and CLICKED are kept as they are; any other state becomes PAUSED.
            if (videoState == OfferVideoState.PAUSED) {
                Logger.debug(TAG, "onPause, paused before");
            }
            else if (videoState == OfferVideoState.CLICKED) {
                Logger.debug(TAG, "onPause, clicked before");
            }        
            else {
                Logger.debug(TAG, "onPause {0}", videoState);
                videoState = OfferVideoState.PAUSED;
            }   
        }
    }

    /**
     * Marks the activity visible again and clears the click guard, so after returning from an
     * offer another click can start it.
     */
    @Override
    public void onResume(final String adUnitId) {
        Logger.debug(TAG, "onResume {0}", activityStateMap.get(adUnitId));
        activityStateMap.put(adUnitId, AdUnit.ActivityState.RESUMED);        
        offerClicked = false;        
    }

    /**
     * DESTROYED removes this unit from what hasVisibleActivity and the reward check count as
     * visible.
     */
    @Override
    public void onDestroy(final String adUnitId) {
        Logger.debug(TAG, "onDestroy {0}", activityStateMap.get(adUnitId));
        activityStateMap.put(adUnitId, AdUnit.ActivityState.DESTROYED);        
    }

    /**
     * Sends part-view completion once per show; it shares offerCompleted with onVideoEnd, so only
     * one kind of completion is sent.
     */
    @Override
    public void onVideoClickEnabled(final String adUnitId, final AppOfferWithResult offer, final int videoPlayed) {
        Logger.debug(TAG, "onVideoClickEnabled {0} {1} {2}", adUnitId, offer.getAppOffer().getId(), videoPlayed);
        if (!offerCompleted) {
            DefaultPublisher.getInstance().onVideoAdPartViewCompleted(offer.getAppOffer().getId(), adUnitId, videoPlayed);
            offerCompleted = true;
        }
    }

    /**
     * True if any unit's activity is STARTING or RESUMED, whichever unit it belongs to.
     */
    @Override
    public boolean hasVisibleActivity() {
        if (!activityStateMap.isEmpty()) {
            for (Map.Entry<String, AdUnit.ActivityState> entry : activityStateMap.entrySet()) {
                if (entry.getValue() == AdUnit.ActivityState.STARTING || entry.getValue() == AdUnit.ActivityState.RESUMED) {
                    return true;
                }
            }
        }
        return false;
    }
}
