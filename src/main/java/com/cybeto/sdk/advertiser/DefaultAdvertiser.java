/*
 * Drives the advertiser side of the SDK by posting every storage and network step to an
 * AdvertiserWorker and reacting in TaskFeedback callbacks. setContext and setApiKey must come
 * before start. start loads the stored session and configuration, then either fetches a new
 * configuration or sends pending events, and reports the enabled flag. That flag is derived only
 * in setConfig and gates claimReward. Pause, resume and the rewarded session calls share session,
 * sessionStartTime and resumeSession, so each app-session event spans one run, from start or
 * resume to pause or end, and the session calls throw until the load callback sets session.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;
import android.util.Pair;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;

/**
 * The Advertiser, run through AdvertiserWorker: the stored session and configuration are loaded
 * on start, the configuration is fetched when it is missing or due, and every change of the
 * session is saved.
 */
public class DefaultAdvertiser implements Advertiser {

    private static final String TAG = DefaultAdvertiser.class.getName();

    /**
     * Every load, save, fetch and event goes through this worker; it gets the context and api key
     * only in start, so both must be set before it.
     */
    private final AdvertiserWorker worker = new AdvertiserWorker();

    private Context context;
    private String apiKey;
    private OnEnableChangeListener onEnableChangeListener;

    private AdvertiserConfiguration config;
    private RewardedSession session;
    private boolean enabled;
    private boolean started;
    /** The session ran when the app was paused, so it runs again on resume. */
    private boolean resumeSession;
    private long sessionStartTime;

    @Override
    public void setContext(Context context) {
        // The application context is kept instead of the caller's, so an activity passed in is not
        // retained; a null context fails here with a NullPointerException.
        this.context = context.getApplicationContext();
    }

    @Override
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void setOnEnableChangeListener(OnEnableChangeListener listener) {
        this.onEnableChangeListener = listener;
    }

    @Override
    public void start(final TaskFeedback<Boolean> feedback) {
        // A second start only logs a warning and never calls feedback, so a caller waiting on it
        // gets no callback.
        if (started) {
            Logger.warn(TAG, "Already started");
            return;
        }
        started = true;
        // The worker is configured, initialised and started in this order before any task is
        // posted to it.
        worker.setContext(context);
        worker.setApiKey(apiKey);
        worker.init();
        worker.start();

        // The loaded pair holds the stored session first and the stored configuration second;
        // either may be null.
        worker.postLoadState(new TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>>() {
            @Override
            public void onStart() {
                feedback.onStart();
            }

            @Override
            public void onCancel() {
                // rejected by the backend
                session = new RewardedSession();
                setConfig(null);
                feedback.onCancel();
            }

            @Override
            public void onResults(Pair<RewardedSession, AdvertiserConfiguration> results) {
            }

            @Override
            public void onFinish(Pair<RewardedSession, AdvertiserConfiguration> result) {
                // A missing pair or session falls back to a fresh session with no points.
                if (result != null && result.first != null) {
                    session = result.first;
                } else {
                    session = new RewardedSession();
                }
                setConfig(result != null ? result.second : null);
                // The configuration is fetched again when none is stored or its refresh time has
                // passed: with fetch timestamp T and an interval of 3600 seconds it is due from T
                // + 3,600,000 ms. The 1000L keeps the product in long arithmetic.
                if (config == null
                        || System.currentTimeMillis() >= config.getFetchTimestamp() + config.getRefreshIntervalSeconds() * 1000L) {
                    fetchConfig(feedback);
                } else {
                    // The stored configuration is still current, so pending events are sent and
                    // feedback gets the enabled flag that setConfig just derived.
                    worker.postSendEventsToBackEnd();
                    feedback.onFinish(enabled);
                }
            }

            @Override
            public void onError(Exception e) {
                // The stored state can't be read or was changed outside the SDK: its points are
                // not trusted, the session starts over and the configuration is fetched anew.
                Logger.warn(TAG, e, "Stored state dropped");
                session = new RewardedSession();
                // The fresh session is saved at once, so the dropped state is overwritten before
                // the configuration fetch.
                worker.postSaveSession(session);
                fetchConfig(feedback);
            }
        });
    }

    /**
     * Fetches a configuration and finishes the start feedback: success applies it and reports
     * enabled, a rejection clears it and reports false, and an error leaves config and enabled as
     * they were while passing the exception on.
     */
    private void fetchConfig(final TaskFeedback<Boolean> feedback) {
        // The current configuration, possibly null, goes to the worker with the request.
        worker.postFetchNewConfig(config, new TaskFeedback<AdvertiserConfiguration>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                // rejected: the worker stored it
                setConfig(null);
                feedback.onFinish(false);
            }

            @Override
            public void onResults(AdvertiserConfiguration results) {
            }

            @Override
            public void onFinish(AdvertiserConfiguration result) {
                setConfig(result);
                worker.postSendEventsToBackEnd();
                feedback.onFinish(enabled);
            }

            @Override
            public void onError(Exception e) {
                // the stored configuration, if any, stays in force
                feedback.onError(e);
            }
        });
    }

    /**
     * The only place enabled changes: it needs a configuration that is enabled and has a
     * publisher, and a worker that is not rejected, so an enabled configuration without a
     * publisher gives false. The listener is told only when the value flips, not on every call.
     */
    private void setConfig(AdvertiserConfiguration newConfig) {
        config = newConfig;
        boolean newEnabled = config != null && config.isEnabled() && config.getPublisher() != null && !worker.isRejected();
        Logger.debug(TAG, "Configuration {0}, enabled={1}", config, newEnabled);
        if (newEnabled != enabled) {
            enabled = newEnabled;
            if (onEnableChangeListener != null) {
                onEnableChangeListener.onEnableChange(enabled);
            }
        }
    }

    @Override
    public void resume() {
        // Resumes only a session that pause stopped while it ran; clearing resumeSession first
        // keeps a second resume from starting it again.
        if (resumeSession && session != null) {
            resumeSession = false;
            // The start time is taken only when startOrResume reports true.
            if (session.startOrResume()) {
                sessionStartTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void pause() {
        // Only a running session that pauseSession actually paused is flagged for resume; a
        // session the app paused itself stays paused.
        if (session != null && session.isInProgress() && pauseSession()) {
            resumeSession = true;
        }
    }

    @Override
    public void stop() {
        if (started) {
            // Pausing first posts the session event and the save before the worker is stopped;
            // clearing started lets start run again.
            pause();
            worker.stop();
            started = false;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void startOrResumeRewardedSession() throws RewardedSessionException {
        // session stays null until the load callback in start sets it.
        if (session == null) {
            throw new RewardedSessionException("Advertiser not started");
        }
        // An explicit start cancels any resume pending from pause.
        resumeSession = false;
        if (session.startOrResume()) {
            sessionStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void pauseRewardedSession() {
        // An explicit pause also cancels a pending resume, so a later resume won't restart the
        // session.
        resumeSession = false;
        if (session != null) {
            pauseSession();
        }
    }

    /**
     * Pauses a running session and saves it; false when it wasn't running.
     */
    private boolean pauseSession() {
        // Precondition: session is not null. When the session was not running, nothing is reported
        // or saved.
        if (!session.pause()) {
            return false;
        }
        postSessionEvent();
        worker.postSaveSession(session);
        return true;
    }

    /**
     * Reports the time from sessionStartTime to now for the current publisher, if the
     * configuration has one, and always resets the start time to 0.
     */
    private void postSessionEvent() {
        if (config != null && config.getPublisher() != null) {
            worker.postAppSessionEvent(config.getPublisher().getId(), sessionStartTime, System.currentTimeMillis());
        }
        sessionStartTime = 0;
    }

    @Override
    public void endRewardedSession(int points) throws RewardedSessionException {
        if (session == null) {
            throw new RewardedSessionException("Advertiser not started");
        }
        resumeSession = false;
        // The session is paused before it is ended so that the time run so far is closed off; the
        // result of pause is ignored because the session may already be paused.
        session.pause();
        session.end(points);
        postSessionEvent();
        // With a publisher, the points become a Reward tagged with the publisher id and campaign
        // id, saved along with the session and sent as an earn event; without one, only the
        // session is saved.
        if (config != null && config.getPublisher() != null) {
            long campaignId = config.getPublisher().getCampaignId();
            Reward reward = new Reward(points, config.getPublisher().getId(), campaignId);
            worker.postSaveSession(session, reward, campaignId);
            worker.postRewardEarnEvent(reward, campaignId);
        } else {
            worker.postSaveSession(session);
        }
    }

    @Override
    public Reward getAccumulatedReward() {
        // Points come from the session total, 0 before start; without a publisher the reward has
        // no app id and campaign 0.
        int points = session == null ? 0 : session.getTotalPoints();
        AdvertiserConfiguration.Publisher publisher = config == null ? null : config.getPublisher();
        if (publisher == null) {
            return new Reward(points, null, 0);
        }
        // The virtual currency amount is points times the exchange rate, truncated: 7 points at
        // rate 0.5 give 3.
        Reward reward = new Reward(points, (int) (points * publisher.getExchangeRate()), publisher.getId(),
                publisher.getName(), publisher.getL10nNames(), null, null, null, null, publisher.getIconUrls(), false,
                publisher.getCampaignId());
        reward.setVirtualCurrency(publisher.getVirtualCurrencyName(), publisher.getL10nVirtualCurrencyNames(),
                publisher.getVirtualCurrencyIconUrls());
        return reward;
    }

    @Override
    public void claimReward(final TaskFeedback<Reward> feedback) throws ClaimRewardException {
        // The checks run in this order: disabled or not started, then session in progress, then no
        // points; only the last exception carries the reward.
        if (!enabled || session == null) {
            throw new ClaimRewardException("Advertiser not enabled");
        }
        if (session.isInProgress()) {
            throw new ClaimRewardException("Rewarded session in progress");
        }
        final Reward reward = getAccumulatedReward();
        if (reward.getBee7Points() <= 0) {
            throw new ClaimRewardException("No reward to claim", reward);
        }
        // enabled being true means the last setConfig saw a publisher, so publisher is not null
        // here.
        AdvertiserConfiguration.Publisher publisher = config.getPublisher();
        worker.postClaimReward(reward.getBee7Points(), publisher.getId(), publisher.getStartUri(), new TaskFeedback<Void>() {
            @Override
            public void onStart() {
                feedback.onStart();
            }

            @Override
            public void onCancel() {
                feedback.onCancel();
            }

            @Override
            public void onResults(Void results) {
            }

            @Override
            public void onFinish(Void result) {
                // The points went to the publisher: the session starts over from none.
                session = new RewardedSession();
                // The emptied session is saved so that the claimed points are not restored on the
                // next start.
                worker.postSaveSession(session);
                feedback.onFinish(reward);
            }

            @Override
            public void onError(Exception e) {
                feedback.onError(e);
            }
        });
    }
}
