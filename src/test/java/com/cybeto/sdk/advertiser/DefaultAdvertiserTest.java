/*
 * Tests DefaultAdvertiser's rewarded sessions, claims and stored state against a configuration
 * whose publisher has exchange rate 0.5. The start helper builds an advertiser on the application,
 * gives it an API key, starts it, and blocks until its TaskFeedback reports, requiring that it
 * came up enabled. The stop helper stops it and joins the worker's looper thread, so every later
 * start in the same test reads state that has already been saved. Between them the tests cover
 * sessions that are never started or are ended twice, claims with no points or with an open
 * session, points kept across restarts, and a stored row edited directly in SQLite.
 */
package com.cybeto.sdk.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.Settings;

import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;

import com.soltavia.swampattack.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


import backend.BackendServer;

/**
 * The rules of rewarded sessions, of claims and of the stored state of the advertiser, with its
 * configuration from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultAdvertiserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private Application app;
    /**
     * Outcome of the last start: null while pending, and set by onFinish to the enabled flag or by
     * onCancel and onError to false; an array so the anonymous feedback can write it.
     */
    private final Boolean[] started = new Boolean[1];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GameHost.write(folder.getRoot(), "rest/advertiser/v1/devices", "{\"enabled\": true, \"lastResponseTs\": 1, \"refreshInterval\": 3600,"
                + " \"publisher\": {\"applicationId\": \"com.example.publisher\", \"startURI\": \"pub://start\","
                + " \"exchangeRate\": 0.5}}");
        backend = BackendServer.start(folder.getRoot());
        Utils.overrideBackendUrl(app, backend.getBaseUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-android-id");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private DefaultAdvertiser start() throws Exception {
        DefaultAdvertiser advertiser = new DefaultAdvertiser();
        advertiser.setContext(app);
        advertiser.setApiKey("advertiser-key");
        // Reset before each start so that waitFor sees this start's result, not the one left by an
        // earlier start in the same test.
        started[0] = null;
        advertiser.start(new TaskFeedback<Boolean>() {
            public void onStart() {
            }

            public void onCancel() {
                started[0] = false;
            }

            public void onResults(Boolean results) {
            }

            public void onFinish(Boolean enabled) {
                started[0] = enabled;
            }

            public void onError(Exception e) {
                started[0] = false;
            }
        });
        // Gives up after 10 s; a start that never reports leaves null, which then fails the
        // assertEquals.
        GameHost.waitFor(() -> started[0] != null, 10000);
        assertEquals(Boolean.TRUE, started[0]);
        return advertiser;
    }

    /** Stops the advertiser, and waits for its thread, which saves what it was given first. */
    private static void stop(DefaultAdvertiser advertiser) throws InterruptedException {
        // The executor Handler is read by reflection through the worker field, and it is fetched
        // first so its thread can still be joined once stop has returned.
        Handler executor = ReflectionHelpers.getField(ReflectionHelpers.getField(advertiser, "worker"), "executor");
        advertiser.stop();
        // The join is bounded at 10 s and does not fail if the thread is still alive then.
        executor.getLooper().getThread().join(10000);
    }

    @Test
    public void pointsCountOnlyForSessionsStartedAndEnded() throws Exception {
        // This advertiser was never started, so even opening a session must throw
        // RewardedSessionException.
        DefaultAdvertiser advertiser = new DefaultAdvertiser();
        try {
            advertiser.startOrResumeRewardedSession();
            fail("a session before the advertiser started");
        } catch (RewardedSessionException expected) {
        }

        advertiser = start();
        try {
            advertiser.endRewardedSession(10);
            fail("a session never started was ended");
        } catch (RewardedSessionException expected) {
        }
        // The refused end added nothing.
        assertEquals(0, advertiser.getAccumulatedReward().getBee7Points());

        // Pause then resume keeps one session open, so the single end that follows counts 10
        // points.
        advertiser.startOrResumeRewardedSession();
        advertiser.pauseRewardedSession();
        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(10);
        try {
            advertiser.endRewardedSession(10);
            fail("a session was ended twice");
        } catch (RewardedSessionException expected) {
        }
        // A fresh session brings the total to 10 + 7 = 17 points.
        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(7);

        Reward reward = advertiser.getAccumulatedReward();
        assertEquals(17, reward.getBee7Points());
        // the publisher's exchange rate, truncated
        assertEquals(8, reward.getVirtualCurrencyAmount());
        assertEquals("com.example.publisher", reward.getAppId());
        stop(advertiser);
    }

    @Test
    public void aClaimFailsWithoutPointsOrWhileASessionRuns() throws Exception {
        DefaultAdvertiser advertiser = start();
        try {
            // The refusal comes as a thrown ClaimRewardException, so this Feedback needs no
            // callbacks.
            advertiser.claimReward(new Feedback());
            fail("claimed no points");
        } catch (ClaimRewardException expected) {
        }
        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(5);
        // Points now exist, but a session is open again, so the claim is still refused and the 5
        // points stay.
        advertiser.startOrResumeRewardedSession();
        try {
            advertiser.claimReward(new Feedback());
            fail("claimed while a session runs");
        } catch (ClaimRewardException expected) {
        }
        assertEquals(5, advertiser.getAccumulatedReward().getBee7Points());
        stop(advertiser);
    }

    @Test
    public void storedPointsSurviveARestartButNotAChangeOutsideTheSdk() throws Exception {
        DefaultAdvertiser advertiser = start();
        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(12);
        stop(advertiser);

        advertiser = start();
        assertEquals(12, advertiser.getAccumulatedReward().getBee7Points());
        stop(advertiser);

        // Opens the advertiser's database file directly and rewrites the value of the "session"
        // key in table "state" to 5000 points; exactly one row must change, which proves that the
        // row existed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bee7advertiser.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("v", "{\"totalPoints\": 5000, \"sessionTime\": 0}");
        assertEquals(1, db.update("state", values, "k = ?", new String[] {"session"}));
        db.close();

        // The advertiser still starts enabled, but it reports 0 points rather than the 5000
        // written by hand or the 12 stored earlier.
        advertiser = start();
        assertTrue(advertiser.isEnabled());
        assertEquals(0, advertiser.getAccumulatedReward().getBee7Points());
        stop(advertiser);
    }

    @Test
    public void aClaimThatCannotOpenThePublisherKeepsThePoints() throws Exception {
        // the publisher app is not installed, so it cannot be opened with the claim
        DefaultAdvertiser advertiser = start();
        advertiser.startOrResumeRewardedSession();
        advertiser.endRewardedSession(5);
        // Holds the Reward from onFinish or the exception from onError, whichever callback writes
        // it.
        final Object[] outcome = new Object[1];
        advertiser.claimReward(new Feedback() {
            public void onFinish(Reward result) {
                outcome[0] = result;
            }

            public void onError(Exception e) {
                outcome[0] = e;
            }
        });
        GameHost.waitFor(() -> outcome[0] != null, 10000);
        // The message shows what the claim ended with if it was not ActivityNotFoundException.
        assertTrue("the claim ended with " + outcome[0], outcome[0] instanceof ActivityNotFoundException);
        assertEquals(5, advertiser.getAccumulatedReward().getBee7Points());
        stop(advertiser);
    }

    /**
     * Ignores every callback; the tests override only the ones they need to observe.
     */
    private static class Feedback implements TaskFeedback<Reward> {
        public void onStart() {
        }

        public void onCancel() {
        }

        public void onResults(Reward results) {
        }

        public void onFinish(Reward result) {
        }

        public void onError(Exception e) {
        }
    }
}
