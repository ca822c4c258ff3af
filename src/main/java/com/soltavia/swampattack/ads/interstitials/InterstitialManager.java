/*
 * Decides when to fetch and when to show interstitial ads through O7Ads, using a configuration
 * parsed once in initialize. After initialize, a Runnable posted on mFetchingHandler loops with a
 * 5-second wait, fetching an ad once the initial-silence rule and the preload delay allow, and
 * ends once an ad is loaded. showInterstitial shows the loaded ad only for a configured screen
 * transition and after the show delay, then restarts polling. onResume and onPause bracket each
 * session: they restart or stop polling and keep a running total of foreground seconds in
 * SharedPreferences, which feeds the initial-silence check.
 */
package com.soltavia.swampattack.ads.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InterstitialManager {

    private static final String TAG = "SA-InterstitialManager";

    private Activity mActivity;

    /**
     * Launch count read from prefs before initialize increments the stored value, so it is 0 on
     * the first launch and 1 on the second.
     */
    private int mSessionCount;
    /**
     * Session start in milliseconds set by onResume; the next field is the saved sum of foreground
     * seconds across sessions, and last_update_time is the millisecond reference for elapsed time
     * in the current session.
     */
    private long session_time_start = 0;
    private long session_time_since_install = 0;
    private long last_update_time = 0;

    /**
     * Foreground seconds and launch count, either of which ends the initial silence before which
     * the loop fetches nothing.
     */
    private int mInterstitialInitialSilenceTime;
    private int mInterstitialInitialSilenceSessions;

    private List<InterstitialTransition> mTransitions;
    private List<String> mBannerOnScreens;

    /**
     * Per-show delays in seconds, as decimal strings indexed by mInterstitialShownCount; indexes
     * past the end reuse the last entry.
     */
    private String[] mInterstitialTimeouts;
    private String[] mInterstitialPreloadTimeouts;
    /**
     * Number of shows made by showInterstitial in this instance; it selects the entry in both
     * timeout arrays.
     */
    private int mInterstitialShownCount;
    /**
     * Milliseconds of the last show, or of initialize if nothing was shown yet; both the show and
     * preload delays count from here.
     */
    private long mInterstitialLastShownTime;

    /**
     * Checked by the polling loop on each iteration; setting it true ends a running loop at its
     * next check.
     */
    private boolean mStopFetching;
    private Handler mFetchingHandler;
    /**
     * The posted polling Runnable, kept so removeCallbacks can drop it before it starts.
     */
    private Runnable fetcher = null;

    /**
     * True while a polling loop is running; volatile so other threads see the loop's writes.
     */
    private volatile boolean mIsAdRollerRunning;
    private boolean mIsInitialized;

    /**
     * The lock and its condition give the polling loop a timed 5-second wait; no code in this
     * class signals the condition.
     */
    private final Lock mLock;
    private final Condition mSleepUntilNextIterationCondition;

    /**
     * Set only when initialize accepted a complete configuration; gates showInterstitial and the
     * restart in onResume.
     */
    private boolean mGotConfigurations = false;

    public InterstitialManager() {
        mTransitions = new ArrayList<>();
        mBannerOnScreens = new ArrayList<>();
        mLock = new ReentrantLock();
        mSleepUntilNextIterationCondition = mLock.newCondition();
        mFetchingHandler = HandlerFactory.createHandler(getClass());
    }

    public void initialize(Activity activity) {
        Logger.debug(TAG, "[SWAMP] interstitials initialize)");
        // Runs once per instance; later calls only log.
        if (!mIsInitialized) {
            mIsInitialized = true;
            mActivity = activity;

            InterstitialManagerConfigPayload interstitialManagerConfigPayload = null;

            readSessionTimeSinceInstall(activity);

            SharedPreferences stored = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The stored count is incremented at once, while the field keeps the value read before
            // the increment.
            mSessionCount = stored.getInt("m_session_count", 0);
            stored.edit().putInt("m_session_count", mSessionCount + 1).commit();

            Logger.debug(TAG, "[SWAMP] interstitials mSessionCount=" + mSessionCount + " session_time_since_install=" + session_time_since_install + "s");

            try {
                Logger.debug(TAG, "[SWAMP] interstitials parsing grid json");
                // Any parse failure leaves the payload null, which falls to the
                // incomplete-configuration branch below.
                interstitialManagerConfigPayload = Util.JSONToObj(activity, "jsonResponse", InterstitialManagerConfigPayload.class);
                Logger.debug(TAG, "[SWAMP] interstitials parsing grid json =  " + Util.ObjToJSONString(activity, interstitialManagerConfigPayload));
            } catch (Exception e) {
                Logger.error(TAG, "[SWAMP] interstitials Error acquiring the interstitial configuration from GRID: " + e.getMessage());
            }

            // Both timeout arrays must be non-empty because the lookups index their last element;
            // an empty transitions array passes and then blocks every show.
            if (interstitialManagerConfigPayload != null &&
                    interstitialManagerConfigPayload.ad != null &&
                    interstitialManagerConfigPayload.ad.interstitialSettings != null &&
                    interstitialManagerConfigPayload.ad.interstitialSettings.transitions != null &&
                    interstitialManagerConfigPayload.ad.interstitialSettings.interstitialPreloadTimeouts != null &&
                    interstitialManagerConfigPayload.ad.interstitialSettings.interstitialTimeouts != null &&
                    interstitialManagerConfigPayload.ad.interstitialSettings.interstitialPreloadTimeouts.length > 0 &&
                    interstitialManagerConfigPayload.ad.interstitialSettings.interstitialTimeouts.length > 0) {

                mInterstitialInitialSilenceTime = interstitialManagerConfigPayload.ad.interstitialSettings.interstitialInitialSilenceTime;
                mInterstitialInitialSilenceSessions = interstitialManagerConfigPayload.ad.interstitialSettings.interstitialInitialSilenceSessions;

                for (InterstitialManagerConfigPayload.Transition transition : interstitialManagerConfigPayload.ad.interstitialSettings.transitions) {
                    InterstitialTransition interstitialTransition = new InterstitialTransition();
                    interstitialTransition.setTransitionFrom(transition.from);
                    interstitialTransition.setTransitionTo(transition.to);
                    mTransitions.add(interstitialTransition);
                }

                // Without a banner section the list stays empty and showBanner returns false for
                // every screen.
                if (interstitialManagerConfigPayload.ad.interstitialSettings.banner != null) {
                    for (String onScr : interstitialManagerConfigPayload.ad.interstitialSettings.banner.showOnScreens) {
                        mBannerOnScreens.add(onScr);
                    }
                }

                mInterstitialPreloadTimeouts = interstitialManagerConfigPayload.ad.interstitialSettings.interstitialPreloadTimeouts;
                mInterstitialTimeouts = interstitialManagerConfigPayload.ad.interstitialSettings.interstitialTimeouts;

                // Starts both delays at initialization, so the first fetch waits the first preload
                // delay and the first show waits the first show delay.
                if (mInterstitialLastShownTime == 0) {
                    mInterstitialLastShownTime = System.currentTimeMillis();
                }

                mGotConfigurations = true;

                Logger.info(TAG, "[SWAMP] interstitials paylaod= " + interstitialManagerConfigPayload.toString());

                // Posts the polling loop with no delay.
                startFetchingInterstitials(0);
            } else {
                Logger.error(TAG, "[SWAMP] interstitials Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
            }
        }
    }

    /**
     * Returns true only when onScreen exactly equals one of the configured banner screens.
     */
    public boolean showBanner(String onScreen) {
        for (String onScr : mBannerOnScreens) {
            if (onScr.equals(onScreen)) {
                Logger.debug(TAG, "[[SWAMP]] interstitials showBanner onScreen=" + onScreen);
                return true;
            }
        }
        Logger.debug(TAG, "[[SWAMP]] interstitials showBanner onScreen=" + onScreen + " screen not eligable.");
        Logger.debug(TAG, "[[SWAMP]] interstitials showBanner onScreen eligable on screens = " + mBannerOnScreens);
        return false;
    }

    /**
     * Returns false when unconfigured or when nothing is loaded, and true whenever an ad is
     * loaded, even if the transition or the delay then blocks showing it.
     */
    public boolean showInterstitial(String transitionFrom, String transitionTo) {
        if (!mGotConfigurations) {
            Logger.debug(TAG, "[SWAMP] interstitials Configurations were incomplete. Will not fetch interstitials! Please use manual mode instead (O7Ads namespace - fetch & show)");
            return false;
        } else {
            if (!haveInterstitial()) {
                if (mIsAdRollerRunning) {
                    // Computed only for the log: a preload delay of 30 with 12 seconds since the
                    // last show gives 18; negative results, including those from a -1 delay, clamp
                    // to 0.
                    int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();
                    int secondsPassed = (int) (((long) System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);
                    int secondsToPreload = iPreloadTimeout - secondsPassed;
                    if (secondsToPreload < 0) {
                        secondsToPreload = 0;
                    }
                    Logger.debug(TAG, "[SWAMP] interstitials Interstitial will preload after " + secondsToPreload + " seconds, not doing anything now.");;
                } else {
                    Logger.debug(TAG, "[SWAMP] interstitials No interstitial is currently available - not showing anything. Will retry fetching and will show on the next attempt.");
                    // No loop is running, so polling restarts to have an ad ready for a later
                    // call.
                    startFetchingInterstitials(0);
                }
                return false;
            } else {
                boolean allowedTransition = false;
                // The first configured transition that matches allows the show.
                for (InterstitialTransition t : mTransitions) {
                    if (t.transitionEqualsTo(transitionFrom, transitionTo)) {
                        allowedTransition = true;
                        break;
                    } else {
                        Logger.debug(TAG, "[SWAMP] interstitials transition not allowed!");
                    }
                }

                if (allowedTransition && enoughTimeSinceLastInterstitialPassedToShow()) {
                    // Advancing the count moves both delay lookups to the next array entry, and
                    // the new timestamp restarts both delays.
                    mInterstitialShownCount += 1;
                    mInterstitialLastShownTime = System.currentTimeMillis();

                    O7Ads.getInterstitials().show(mActivity);

                    // Restarts polling after 500 ms; the preload delay for the new count holds
                    // back the next fetch.
                    startFetchingInterstitials(500);
                } else {
                    Logger.debug(TAG, "[SWAMP] interstitials not allowd or not enough time passed!");
                }
                return true;
            }
        }
    }

    /**
     * Clears the stop flag and drops any Runnable not yet started before posting a new one after
     * timeout milliseconds. removeCallbacks cannot end a loop that is already running, and
     * clearing mStopFetching here keeps such a loop going.
     */
    private void startFetchingInterstitials(long timeout) {
        mStopFetching = false;
        removeFetcher();
        // Polls every 5 seconds until an interstitial is loaded or fetching is stopped.
        fetcher = new Runnable() {
            @Override
            public void run() {
                if (mStopFetching) {
                    Logger.debug(TAG, "[SWAMP] interstitials Fetching interstitial started. mStopFetching = " + mStopFetching);
                    return;
                } else {
                    mIsAdRollerRunning = true;
                    Logger.debug(TAG, "[SWAMP] interstitials Fetching interstitial run.");
                    int rollerIteration = 0;
                    while (true) {
                        if (mStopFetching) {
                            mIsAdRollerRunning = false;
                            return;
                        }

                        // A loaded ad raises mStopFetching, so this loop exits at its next check,
                        // after one more wait.
                        boolean isInterstitialLoaded = haveInterstitial();
                        if (isInterstitialLoaded) {
                            stopFetchingInterstitials();
                        }

                        // Fetches only when nothing is loaded, the initial silence is over and the
                        // preload delay for the current show count has passed.
                        if (!isInterstitialLoaded && initialSilenceOrSessionsReached() && enoughTimeSinceLastInterstitialPassedToPreload()) {
                            Logger.debug(TAG, "[SWAMP] interstitials Roller Fetching interstitial now. Iteration: " + rollerIteration);
                            fetchInterstitial();
                        }

                        rollerIteration++;

                        mLock.lock();
                        try {
                            if (mStopFetching) {
                                Logger.debug(TAG, "[SWAMP] interstitials Interstitial fetcher stopped");
                            }
                            // Waits up to 5 seconds, which blocks the handler's thread between
                            // iterations; an interrupt is only printed and the loop continues.
                            mSleepUntilNextIterationCondition.await(5000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            mLock.unlock();
                        }
                    }
                }
            }
        };

        // With no handler, nothing is posted and no polling happens.
        if (mFetchingHandler != null) {
            mFetchingHandler.postDelayed(fetcher, timeout);
        }
    }

    /**
     * Drops a pending Runnable and raises the stop flag; a running loop sees the flag at its next
     * check, up to 5 seconds later.
     */
    private void stopFetchingInterstitials() {
        if(mIsAdRollerRunning) {
            Logger.debug(TAG, "[SWAMP] Interstitial fetcher stopping ");
        } else {
            Logger.debug(TAG, "[SWAMP] Interstitial fetcher was not started. Doing nothing");
        }
        removeFetcher();
        mStopFetching = true;
    }

    private void removeFetcher() {
        if (fetcher != null && mFetchingHandler != null) {
            mFetchingHandler.removeCallbacks(fetcher);
            fetcher = null;
        }
    }

    /**
     * Total foreground seconds are the saved sum plus whole seconds since last_update_time: saved
     * 200, resumed 120 s ago and a silence time of 300 give 320 > 300, so true. Either condition
     * alone ends the silence. Before any onResume, last_update_time is 0, so elapsed time counts
     * from the epoch and the time condition holds.
     */
    private boolean initialSilenceOrSessionsReached() {
        long time_since_install = session_time_since_install + (int)(((long)System.currentTimeMillis() - last_update_time)/1000);
        boolean timeout = time_since_install > mInterstitialInitialSilenceTime;
        boolean session_count = (int)mSessionCount >= mInterstitialInitialSilenceSessions;
        Logger.debug(TAG, "[SWAMP] interstitials Initial silence conditions "+
                "(sum of session time since install: "+session_time_since_install+
                ", time_since_install: "+time_since_install+
                "s, sessions since install: "+ mSessionCount +
                ", session start time: "+ session_time_start +
                ", mInterstitialInitialSilenceTime: "+mInterstitialInitialSilenceTime+
                ", mInterstitialInitialSilenceSessions: "+ mInterstitialInitialSilenceSessions+
                " )"+
                "=> TIMEOUT:SESSION_COUNT ->  "+timeout+
                ":"+session_count);
        return session_count || timeout;
    }

    /**
     * Picks the delay for the current show count, clamped to the last entry: with ["60","120"],
     * count 0 uses 60 and count 5 uses 120. Returns true only when strictly more whole seconds
     * than that have passed since mInterstitialLastShownTime; a non-numeric entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    private boolean enoughTimeSinceLastInterstitialPassedToShow() {
        if (mInterstitialTimeouts == null) {
            Logger.debug(TAG, "[SWAMP] interstitials No timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return false;
        } else {
            String showTimeout;
            if ((mInterstitialTimeouts.length - 1) >= mInterstitialShownCount) {
                showTimeout = mInterstitialTimeouts[mInterstitialShownCount];
                Logger.debug(TAG, "[SWAMP] interstitials mInterstitialTimeouts[0] " + showTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
            } else {
                showTimeout = mInterstitialTimeouts[mInterstitialTimeouts.length - 1];
                Logger.debug(TAG, "[SWAMP] interstitials mInterstitialTimeouts[1] " + showTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
            }

            if (showTimeout == null) {
                Logger.debug(TAG, "[SWAMP] interstitials No show timeout for interstitial with index " + mInterstitialShownCount + " was found.");
                return false;
            } else {
                int iShowTimeout = Integer.parseInt(showTimeout);
                int secondsPassed = (int) ((System.currentTimeMillis() - mInterstitialLastShownTime) / 1000);

                Logger.debug(TAG, "[SWAMP] interstitials enoughTimeSinceLastInterstitialPassedToShow secondsPassed " + secondsPassed + " should pass = " + iShowTimeout);

                if (secondsPassed > iShowTimeout) {
                    Logger.debug(TAG, "[SWAMP] interstitials Enough time has passed since last interstitial show, can show a new one.");
                    return true;
                } else {
                    Logger.debug(TAG, "Not enough time has passed, wait for " + (iShowTimeout - secondsPassed) + " more seconds before showing interstitial.");
                    return false;
                }
            }
        }
    }

    /**
     * Same clamped lookup on the preload array; returns -1 when the array or the chosen entry is
     * null.
     */
    private int getTimeToWaitBeforePreloadingNext() {
        String preloadTimeout;
        if (mInterstitialPreloadTimeouts == null) {
            Logger.debug(TAG, "[SWAMP] interstitials No preload timeout for interstitial with index " + mInterstitialShownCount + " was found.");
            return -1;
        } else {
            if ((mInterstitialPreloadTimeouts.length - 1) >= mInterstitialShownCount) {
                preloadTimeout = mInterstitialPreloadTimeouts[mInterstitialShownCount];
                Logger.debug(TAG, "[SWAMP] interstitials mInterstitialPreloadTimeouts[0] " + preloadTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
            } else {
                preloadTimeout = mInterstitialPreloadTimeouts[mInterstitialPreloadTimeouts.length - 1];
                Logger.debug(TAG, "[SWAMP] interstitials mInterstitialPreloadTimeouts[1] " + preloadTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
            }

            if (preloadTimeout == null) {
                Logger.debug(TAG, "[SWAMP] interstitials No preload timeout for interstitial with index " + mInterstitialShownCount + " was found.");
                return -1;
            } else {
                Logger.debug(TAG, "[SWAMP] interstitials enough time passed to preload preloadTimeout=" + preloadTimeout + " mInterstitialShownCount=" + mInterstitialShownCount);
                return Integer.parseInt(preloadTimeout);
            }
        }
    }

    /**
     * A result of -1 blocks fetching; otherwise strictly more seconds than the delay must have
     * passed since the last show.
     */
    private boolean enoughTimeSinceLastInterstitialPassedToPreload() {
        int iPreloadTimeout = getTimeToWaitBeforePreloadingNext();
        if (iPreloadTimeout == -1) {
            Logger.debug(TAG, "[SWAMP] interstitials iPreloadTimeout == -1");
            return false;
        } else {
            int secondsPassed = (int)(((long)System.currentTimeMillis() - mInterstitialLastShownTime)/1000);
            if (secondsPassed > iPreloadTimeout) {
                Logger.debug(TAG, "[SWAMP] interstitials Enough time has passed since last interstitial show. Allowing to preload a new one.");
                return true;
            } else {
                Logger.debug(TAG, "[SWAMP] interstitials enoughTimeSinceLastInterstitialPassedToPreload not enough time passed");
                return false;
            }
        }
    }

    private boolean haveInterstitial() {
        boolean isLoaded = O7Ads.getInterstitials().isLoaded();
        Logger.debug(TAG, "[SWAMP] interstitials  Checking if interstitial is loaded; isLoaded = " + isLoaded);
        return isLoaded;
    }

    private void fetchInterstitial() {
        O7Ads.getInterstitials().fetch(mActivity);
    }

    /**
     * Starts timing a new session and restarts polling only after a complete configuration was
     * loaded; before initialize it just records the activity and times.
     */
    public void onResume(Activity activity) {
        Logger.debug(TAG,"[SWAMP] interstitials InterstitialManager onResume");
        mActivity = activity;
        session_time_start = (long)System.currentTimeMillis();
        last_update_time = session_time_start;
        if (mIsInitialized && mGotConfigurations) {
            startFetchingInterstitials(0);
        }
    }

    /**
     * Adds this session's whole seconds to the running total, stops polling and saves the total so
     * the next initialize reads it.
     */
    public void onPause(Activity activity) {
        Logger.debug(TAG,"[SWAMP] interstitials InterstitialManager onPause");
        session_time_since_install += ((long)System.currentTimeMillis() - session_time_start)/1000;
        Logger.debug(TAG,"[SWAMP] interstitials saving session_time_since_install="+session_time_since_install);
        stopFetchingInterstitials();
        writeSessionTimeSinceInstall(activity);
    }

    /**
     * Reads the saved total, 0 when none is stored; only initialize calls it.
     */
    private void readSessionTimeSinceInstall(Activity activity) {
        SharedPreferences stored = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        session_time_since_install = stored.getLong("m_session_time_since_install", 0);
        Logger.debug(TAG,"[SWAMP] interstitials readSessionTimeSinceInstall session_time_since_install="+session_time_since_install);
    }

    private void writeSessionTimeSinceInstall(Activity activity) {
        SharedPreferences stored = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread before returning.
        stored.edit().putLong("m_session_time_since_install", session_time_since_install).commit();
        Logger.debug(TAG,"[SWAMP] interstitials writeSessionTimeSinceInstall session_time_since_install="+session_time_since_install);
    }
}
