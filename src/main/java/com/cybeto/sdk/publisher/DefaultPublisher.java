/*
 * Singleton that owns the PublisherWorker and the current configuration, and gives the host app
 * offers, rewards and event reporting. start creates the worker once and loads the stored state.
 * It then fetches a new configuration or checks the advertisers, and finally finishes every
 * waiting start feedback. stop drops the worker and the configuration, so a later start runs all
 * of this again. Most queries and events are ignored unless the publisher is enabled or has a
 * configuration, and setConfig keeps enabled in step and tells the listener.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesFrequencyCapHelper;
import com.cybeto.sdk.common.util.Triplet;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.PromoAppOffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Publisher, one for the app (the game wall and the video ad units share it), run through
 * PublisherWorker: the stored configuration is loaded on start and fetched when missing or due;
 * offers, claims and the events of the wall and the video units go through the worker.
 */
public class DefaultPublisher implements Publisher {

    private static final String TAG = DefaultPublisher.class.getName();

    /** The ad unit of the game wall in the configuration. */
    public static final String GAMEWALL_AD_UNIT = "GAMEWALL_AD";

    /**
     * Created lazily by getInstance; setContext, setApiKey and setTestVendorId must be called
     * before start, which hands their values to the new worker.
     */
    private static DefaultPublisher instance;

    /**
     * Null before start and after stop; non-null means a start is running or has finished.
     */
    private PublisherWorker worker;
    private Context context;
    private String apiKey;
    private String testVendorId;
    private OnEnableChangeListener onEnableChangeListener;

    /**
     * Null until a stored or fetched configuration arrives; enabled can be true only when this is
     * non-null, because setConfig derives it from here.
     */
    private PublisherConfiguration config;
    /**
     * Set from the stored state and by updatePromoConfiguration; it may stay null and is passed on
     * to the worker as is.
     */
    private PromoConfiguration promoConfiguration;
    private boolean enabled;
    /**
     * True once finishStart has run; from then on start answers at once and resume does its work.
     */
    private boolean loaded;
    /**
     * Feedbacks of start calls made while the first load runs; emptied by finishStart.
     */
    private final List<TaskFeedback<Boolean>> startFeedbacks = new ArrayList<TaskFeedback<Boolean>>();

    /**
     * synchronized so that two threads calling at once can't create two instances.
     */
    public static synchronized DefaultPublisher getInstance() {
        if (instance == null) {
            instance = new DefaultPublisher();
        }
        return instance;
    }

    DefaultPublisher() {
    }

    public void setContext(Context context) {
        // Only the application context is kept, so the singleton does not hold an activity in
        // memory.
        this.context = context.getApplicationContext();
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public void setOnEnableChangeListener(OnEnableChangeListener listener) {
        this.onEnableChangeListener = listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts the publisher once; every caller's feedback finishes, when the configuration is in,
     * with whether the publisher is enabled.
     */
    public void start(TaskFeedback<Boolean> feedback) {
        // After loading, the current enabled state is returned at once.
        if (loaded) {
            feedback.onFinish(enabled);
            return;
        }
        // Queued before the worker check, so a second caller during the first load is finished by
        // the same finishStart.
        startFeedbacks.add(feedback);
        if (worker != null) {
            return;
        }
        worker = new PublisherWorker();
        worker.setContext(context);
        worker.setApiKey(apiKey);
        worker.setTestVendorId(testVendorId);
        worker.init();
        worker.start();
        worker.postLoadState(new TaskFeedback<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onResults(Triplet<PublisherConfiguration, Set<String>, PromoConfiguration> results) {
            }

            @Override
            public void onFinish(Triplet<PublisherConfiguration, Set<String>, PromoConfiguration> result) {
                // A null result leaves config null, which makes isConfigDue force a fetch.
                if (result != null) {
                    promoConfiguration = result.third;
                    setConfig(result.first);
                }
                if (isConfigDue()) {
                    fetchConfig(null);
                } else {
                    worker.postCheckAdvertisers(config, new TaskFeedback<Pair<Boolean, Set<String>>>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onResults(Pair<Boolean, Set<String>> results) {
                        }

                        @Override
                        public void onFinish(Pair<Boolean, Set<String>> mismatch) {
                            // When the advertiser check reports a mismatch, a fetch runs and its
                            // completion finishes the start; otherwise the stored configuration is
                            // used.
                            if (mismatch.first) {
                                fetchConfig(null);
                            } else {
                                finishStart();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed check still finishes the start with the stored
                            // configuration.
                            finishStart();
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                // The stored state can't be read (or was changed outside): the backend's
                // configuration replaces it.
                Logger.warn(TAG, e, "Stored state not loaded");
                fetchConfig(null);
            }
        });
    }

    private boolean isConfigDue() {
        // Due when there is no configuration, or from fetch time plus refresh interval onwards:
        // fetched at 1,000,000 ms with 3600 s, it is due from 4,600,000 ms. The 1000L makes the
        // multiplication long.
        return config == null
                || System.currentTimeMillis() >= config.getFetchTimestamp() + config.getRefreshIntervalSeconds() * 1000L;
    }

    private void finishStart() {
        // loaded is set before the feedbacks run, so a start called from inside one of them
        // answers at once.
        loaded = true;
        onPublisherSession();
        worker.postSendEventsToBackEnd();
        // The list is copied and cleared first, so every waiting feedback is finished exactly
        // once.
        List<TaskFeedback<Boolean>> feedbacks = new ArrayList<TaskFeedback<Boolean>>(startFeedbacks);
        startFeedbacks.clear();
        for (TaskFeedback<Boolean> feedback : feedbacks) {
            feedback.onFinish(enabled);
        }
    }

    private void fetchConfig(final TaskFeedback<Boolean> feedback) {
        // The current configuration, which may be null, goes to the worker with the request.
        worker.postFetchNewConfig(config, new TaskFeedback<PublisherConfiguration>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                // A cancelled fetch still completes a pending start, using the stored
                // configuration.
                done();
            }

            @Override
            public void onResults(PublisherConfiguration results) {
            }

            @Override
            public void onFinish(PublisherConfiguration result) {
                // The fetched configuration replaces the stored one even when it is null, which
                // disables the publisher.
                setConfig(result);
                done();
            }

            @Override
            public void onError(Exception e) {
                // the stored configuration, if any, stays in force
                Logger.warn(TAG, e, "Configuration not fetched");
                if (feedback != null) {
                    feedback.onError(e);
                }
                done();
            }

            private void done() {
                // Only the first completion after a start runs finishStart; later fetches only
                // report to their own feedback.
                if (!loaded) {
                    finishStart();
                }
                if (feedback != null) {
                    feedback.onFinish(enabled);
                }
            }
        });
    }

    private void setConfig(PublisherConfiguration newConfig) {
        config = newConfig;
        // The listener is called only on a real change: an enabled publisher receiving another
        // enabled configuration causes no call.
        boolean newEnabled = config != null && config.isEnabled();
        Logger.debug(TAG, "Configuration {0}, enabled={1}", config, newEnabled);
        if (newEnabled != enabled) {
            enabled = newEnabled;
            if (onEnableChangeListener != null) {
                onEnableChangeListener.onEnableChange(enabled);
            }
        }
    }

    public void forceRefresheConfiguration(TaskFeedback<Boolean> feedback) {
        // Before start there is no worker, so the request is cancelled rather than failed.
        if (worker == null) {
            feedback.onCancel();
            return;
        }
        worker.forceRefresheUrls();
        fetchConfig(feedback);
    }

    @Override
    public void resume() {
        // Before the first load resume does nothing, because finishStart marks the session itself.
        if (loaded) {
            onPublisherSession();
            if (isConfigDue()) {
                fetchConfig(null);
            }
        }
    }

    /**
     * The app is used: its re-engagement notification goes, the session is counted (its hour
     * places the next notifications), and the notifications are scheduled anew from now.
     */
    private void onPublisherSession() {
        AppMetricsHelper.markPublisherSession(context);
        ReengageNotificationManager notifications = ReengageNotificationManager.getIt();
        notifications.clearReengageNotification(context);
        notifications.updatePublisherSessionCnt(context);
        notifications.scheduleNewNotifications(context, config);
    }

    @Override
    public void pause() {
        // Queued events are flushed on pause; before start there is nothing to flush.
        if (worker != null) {
            worker.postSendEventsToBackEnd();
        }
    }

    /** A stopped publisher keeps no configuration: its next start reads the stored one. */
    @Override
    public void stop() {
        // promoConfiguration and the listener survive stop; only the worker, the flags and the
        // configuration are reset.
        if (worker != null) {
            worker.stop();
            worker = null;
            loaded = false;
            enabled = false;
            config = null;
        }
    }

    // ---------------------------------------------------------------- offers

    /**
     * The game wall's offers, by priority, but those of disabled advertisers.
     */
    public List<AppOffer> getAppOffers() {
        return getAppOffers(GAMEWALL_AD_UNIT);
    }

    private List<AppOffer> getAppOffers(String adUnitId) {
        List<AppOffer> offers = new ArrayList<AppOffer>();
        // A disabled publisher or an unknown unit gives an empty list; enabled being true means
        // config is non-null here.
        if (!enabled || !config.getAdUnitsConfig().containsKey(adUnitId)) {
            return offers;
        }
        for (PublisherConfiguration.Advertiser advertiser : config.getAdUnitsConfig().get(adUnitId).getOffers()) {
            if (!config.getDisabledAdvertisers().contains(advertiser.getId())) {
                // Each offer records whether its app is already installed on the device.
                offers.add(new AppOfferImpl(advertiser, Utils.isAppInstalled(context, advertiser.getId())));
            }
        }
        // Ascending by priority value: an offer with priority 1 comes before one with 5, and the
        // sort keeps configuration order among equal priorities.
        Collections.sort(offers, new Comparator<AppOffer>() {
            @Override
            public int compare(AppOffer a, AppOffer b) {
                return a.getPriority() - b.getPriority();
            }
        });
        return offers;
    }

    /**
     * The next count offers of the wall not yet connected, for a banner notification.
     */
    public List<AppOffer> getNextOffersForBannerNotification(int count, boolean withVideo, int itemsInList, boolean portrait) {
        List<AppOffer> result = new ArrayList<AppOffer>();
        for (AppOffer offer : getAppOffers()) {
            // Stops at count matches, so count 0 gives an empty list; with withVideo false, offers
            // with and without a video button are both accepted.
            if (result.size() >= count) {
                break;
            }
            if (offer.getState() == AppOffer.State.NOT_CONNECTED && (!withVideo || offer.showVideoButton())) {
                result.add(offer);
            }
        }
        return result;
    }

    public PublisherConfiguration.BannerNotificationConfig getBannerNotificationConfig() {
        return config == null ? null : config.getBannerNotificationConfig();
    }

    /**
     * Starts an offer: the advertiser's click URL is opened (the store), or the app itself when it
     * is installed. feedback gets onError when it can't be started.
     */
    public void startAppOffer(AppOffer offer, AppOfferWithResult offerWithResult, String adUnitId, final TaskFeedback<Void> feedback) {
        // Adapter that forwards the worker's outcome to feedback; the pendingInstall flag is
        // dropped and onResults is ignored.
        TaskFeedback<Boolean> started = new TaskFeedback<Boolean>() {
            @Override
            public void onStart() {
                feedback.onStart();
            }

            @Override
            public void onCancel() {
                feedback.onCancel();
            }

            @Override
            public void onResults(Boolean results) {
            }

            @Override
            public void onFinish(Boolean pendingInstall) {
                feedback.onFinish(null);
            }

            @Override
            public void onError(Exception e) {
                feedback.onError(e);
            }
        };
        if (!enabled) {
            // A disabled publisher fails at once with an AppOfferStartException that has an empty
            // click URL and code 0.
            feedback.onError(new AppOfferStartException("Publisher not enabled"));
        } else if (offer instanceof PromoAppOffer) {
            worker.postStartPromoOffer((PromoAppOffer) offer, offerWithResult, config, System.currentTimeMillis(), started);
        } else if (offer.isInnerApp()) {
            // Inner apps start right here without the worker, and success is reported as soon as
            // startInnerApp returns.
            offer.startInnerApp();
            feedback.onFinish(null);
        } else {
            // Offers of other AppOffer classes go to the worker with a null advertiser.
            PublisherConfiguration.Advertiser advertiser = offer instanceof AppOfferImpl ? ((AppOfferImpl) offer).getConfiguration() : null;
            // The time is taken here, at the moment of the click, and not when the worker runs the
            // task.
            worker.postStartAppOffer(offer.getId(), advertiser, offerWithResult, config, System.currentTimeMillis(), adUnitId, started);
        }
    }

    /**
     * Claims the rewards waiting for this app: the one in claim data that an advertiser app sent
     * (the bee7claimdata parameter of uri, which may be null), those other apps left (pending
     * rewards) and those of the backend. feedback gets each group of rewards in onResults as it is
     * claimed.
     */
    public void claimAllRewards(Uri uri, TaskFeedback<RewardCollection> feedback) {
        if (!enabled) {
            // A disabled publisher cancels the claim rather than failing it.
            feedback.onCancel();
            return;
        }
        worker.postClaimAllRewards(uri, config, false, feedback, promoConfiguration);
    }

    public void requestAppOffersOfType(AppOffersType type) {
        // Stored under the worker's key; a loaded publisher refetches at once so that the new type
        // takes effect now.
        context.getSharedPreferences(PublisherWorker.PREF_OFFERS_TYPE, 0).edit()
                .putString(PublisherWorker.PREF_OFFERS_TYPE_KEY, type.toString()).commit();
        if (loaded) {
            fetchConfig(null);
        }
    }

    public void setAgeGate(boolean passed, Integer birthYear) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(PublisherWorker.PREF_AGE_GATE, 0).edit()
                .putBoolean(PublisherWorker.PREF_AGE_GATE_KEY, passed);
        // A null birthYear leaves any year stored earlier in place.
        if (birthYear != null) {
            editor.putInt(PublisherWorker.PREF_AGE_GATE_YEAR_KEY, birthYear);
        }
        editor.commit();
    }

    public void setUserGender(int gender) {
        // Shares the age gate preferences file, under its own key.
        context.getSharedPreferences(PublisherWorker.PREF_AGE_GATE, 0).edit()
                .putInt(PublisherWorker.PREF_AGE_GATE_GENDER_KEY, gender).commit();
    }

    public void setTestVariant(String variantId) {
        context.getSharedPreferences(PublisherWorker.PREF_TEST_VAR, 0).edit()
                .putString(PublisherWorker.PREF_TEST_VAR_KEY, variantId).commit();
    }

    public void updatePromoConfiguration(String promoConfigurationJ) {
        // Ignored before start and after stop, since there is no worker to parse the text.
        if (worker == null) {
            return;
        }
        worker.postProcessPromoConfiguration(promoConfigurationJ, new TaskFeedback<PromoConfiguration>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onResults(PromoConfiguration results) {
            }

            @Override
            public void onFinish(PromoConfiguration result) {
                // Replaces the promo configuration used by later claims and impressions; an error
                // keeps the old one.
                promoConfiguration = result;
            }

            @Override
            public void onError(Exception e) {
                Logger.debug(TAG, e, "Promo configuration not taken");
            }
        });
    }

    // ---------------------------------------------------------------- ad units

    public PublisherConfiguration.AdUnitConfig getAdUnitConfig(String adUnitId) {
        PublisherConfiguration.AdUnitConfig unit = config == null ? null : config.getAdUnitsConfig().get(adUnitId);
        // An absent unit, or no configuration at all, yields a new video unit configuration
        // instead of null, so callers can always call getConfig.
        return unit != null ? unit : new PublisherConfiguration.AdUnitConfig(AdUnit.AdUnitType.VIDEO);
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        // Falls back to a default built from null when there is no configuration or the wall
        // unit's config is not a GameWallConfiguration.
        PublisherConfiguration.AdUnitConfig unit = config == null ? null : config.getAdUnitsConfig().get(GAMEWALL_AD_UNIT);
        if (unit != null && unit.getConfig() instanceof GameWallConfiguration) {
            return ((GameWallConfiguration) unit.getConfig()).getVideoPrequalGlobalConfig();
        }
        return new GameWallConfiguration.VideoPrequalGlobalConfig(null);
    }

    /**
     * The video unit's offers with a video, of apps not installed, within the daily caps: none when
     * dailyCap (videos shown today) reached the unit's total cap, and none of an offer shown its
     * offer cap times (offerCaps) today.
     */
    public void postLoadVideoAdUnit(String unitId, int dailyCap, Map<String, Integer> offerCaps, boolean test, TaskFeedback<List<AppOffer>> feedback) {
        // onStart always comes first, even when the result is a cancel.
        feedback.onStart();
        if (!enabled) {
            feedback.onCancel();
            return;
        }
        Object unitConfig = getAdUnitConfig(unitId).getConfig();
        // A unit whose config is not a video unit configuration is read with defaults built from
        // null.
        PublisherConfiguration.VideoAdUnitConfig videoConfig = unitConfig instanceof PublisherConfiguration.VideoAdUnitConfig
                ? (PublisherConfiguration.VideoAdUnitConfig) unitConfig : new PublisherConfiguration.VideoAdUnitConfig(null);
        List<AppOffer> result = new ArrayList<AppOffer>();
        // test skips both caps; without it, a total cap of 5 with dailyCap 5 videos shown today
        // gives an empty list.
        if (test || dailyCap < videoConfig.getTotalDailyCap()) {
            for (AppOffer offer : getAppOffers(unitId)) {
                // Offers missing from offerCaps count as not shown today.
                Integer shown = offerCaps == null ? null : offerCaps.get(offer.getId());
                // With an offer cap of 2, an offer shown twice today is dropped and one shown once
                // is kept; offers without a video URL or already connected never qualify.
                if (Utils.hasText(offer.getVideoUrl()) && offer.getState() == AppOffer.State.NOT_CONNECTED
                        && (test || shown == null || shown < videoConfig.getOfferDailyCap())) {
                    result.add(offer);
                }
            }
        }
        // Finished synchronously on the calling thread; nothing is posted to the worker.
        feedback.onFinish(result);
    }

    /**
     * The reward of a watched video: the offer's video points in this app's currency.
     */
    public Reward generateVideoReward(AppOffer offer, String adUnitId) {
        int points = offer.getVideoReward();
        // Points times the exchange rate, truncated toward zero: 25 points at rate 0.5 give 12,
        // and without a configuration the amount is 0.
        int amount = config == null ? 0 : (int) (points * config.getExchangeRate());
        Reward reward = new Reward(points, amount, offer.getId(), offer.getLocalizedName(), null, offer.getLocalizedShortName(),
                null, offer.getLocalizedDescription(), null, null, false, offer.getCampaignId());
        if (worker != null) {
            // The claim event is fired only while a worker exists; the reward is returned either
            // way.
            worker.fireRewardClaimedEvent(reward, false);
        }
        return reward;
    }

    public void forceSendEvents() {
        if (worker != null) {
            worker.postSendEventsToBackEnd();
        }
    }

    public void onAppOffersImpression(List<AppOfferWithResult> offers, String adUnitId) {
        // A non-null config means start has run and stop has not, so worker is set too; before
        // that, impressions are dropped.
        if (config != null) {
            // Impressions are saved locally through SharedPreferencesFrequencyCapHelper before the
            // event is posted.
            new SharedPreferencesFrequencyCapHelper(context).saveAppOffersImpressions(offers);
            worker.postAppOffersImpression(offers, adUnitId, config,
                    promoConfiguration == null ? null : promoConfiguration.getImpressionUrl());
        }
    }

    public void onGameWallImpression(String adUnitId) {
        if (config != null) {
            worker.fireGwImpressionEvent("main", adUnitId);
        }
    }

    public void onGameWallClose(String adUnitId) {
        if (config != null) {
            worker.fireGwCloseImpressionEvent(adUnitId);
        }
    }

    public void onGameWallButtonImpression(String adUnitId) {
        if (config != null) {
            worker.fireGwButtonImpressionEvent(adUnitId);
        }
    }

    public void onVideoAdLoadRequest(String adUnitId) {
        if (config != null) {
            worker.fireVideoAdUnitLoadRequest(adUnitId);
        }
    }

    public void onVideoStartEvent(String offerId, String adUnitId) {
        if (config != null) {
            worker.fireVideoStartEvent(offerId, config, adUnitId);
        }
    }

    public void onVideoPrequalificationWatched(String offerId, int watchedProgress, long rewardedPoints, String adUnitId) {
        if (config != null) {
            worker.postVideoWatchedEvent(offerId, watchedProgress, rewardedPoints, config, adUnitId);
        }
    }

    public void onVideoAdViewCompleted(String offerId, String adUnitId) {
        if (config != null) {
            worker.fireVideoAdViewCompleted(offerId, adUnitId, config);
        }
    }

    public void onVideoAdPartViewCompleted(String offerId, String adUnitId, int videoPlayed) {
        if (config != null) {
            worker.fireVideoAdVPartViewCompleted(offerId, adUnitId, videoPlayed, config);
        }
    }

    public void onVideoFailedEvent(String offerId, String error, String adUnitId, boolean isVideoDisabled) {
        if (config != null) {
            // The worker receives the negated flag: a video that is not disabled is passed as
            // true.
            worker.fireVideoFailedEvent(offerId, error, config, adUnitId, !isVideoDisabled);
        }
    }

    public void onVideoMuteEvent(String offerId, boolean mute, String adUnitId) {
        if (config != null) {
            worker.fireVideoMuteEvent(offerId, mute, config, adUnitId);
        }
    }

    public void onVideoClosed(String offerId, String adUnitId) {
        if (config != null) {
            worker.fireVideoClosedEvent(offerId, adUnitId, config);
        }
    }

    public void onVideoReplayEvent(String offerId, String adUnitId) {
        if (config != null) {
            worker.fireVideoReplayEvent(offerId, adUnitId, config);
        }
    }

    public void onVideoPaused(String offerId, String adUnitId, int videoPlayed) {
        if (config != null) {
            worker.fireVideoPausedEvent(offerId, adUnitId, config, videoPlayed);
        }
    }
}
