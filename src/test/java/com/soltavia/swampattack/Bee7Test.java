/*
 * Starts the game against a BackendServer whose advertiser config names the game's own package as
 * publisher, and whose publisher config lists the game as an installed advertiser and offers
 * com.example.offer on the game wall. setUp also gives the device an advertising.id property and
 * an ANDROID_ID, and tearDown removes the property. Each test calls libO7_bee7_Init first and
 * waits for a callback. It then drives sessions, the game wall, offers or claims through libO7 and
 * checks callbacks, started intents and requests to the backend. The static helpers wait by
 * advancing the main looper, within ten seconds of real time.
 */
package com.soltavia.swampattack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.movingeye.swampattack.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.BackendServer;

/**
 * The bee7 job through libO7 from the started app, on a device with an advertising ID: the game
 * earns points as an advertiser and claims them in its publisher, which here is the game itself,
 * so the reward comes back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Bee7Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // self is used both as the advertiser's publisher and as the publisher's installed
        // advertiser, so a claim leads back into the same app.
        Application app = RuntimeEnvironment.getApplication();
        String self = app.getPackageName();
        // The backend is started before the files are written because advertiser() reads its base
        // URL for clickUrl.
        backend = BackendServer.start(folder.getRoot());
        GameHost.write(folder.getRoot(), "click", "no redirect");
        GameHost.write(folder.getRoot(), "rest/event/v3/events", "OK");
        // The advertiser's exchangeRate of 0.5 turns session amounts into accumulated reward.
        GameHost.write(folder.getRoot(), "rest/advertiser/v1/devices", "{\"enabled\": true, \"lastResponseTs\": 1, \"refreshInterval\": 3600,"
                + " \"publisher\": {\"applicationId\": \"" + self + "\", \"name\": \"Swamp\","
                + " \"startURI\": \"swamp://publisher\", \"exchangeRate\": 0.5, \"virtualCurrencyName\": \"Coins\"}}");
        // The publisher uses only LOCAL_SYNC rewards, with an exchangeRate of 2 and one game wall
        // offering, com.example.offer.
        GameHost.write(folder.getRoot(), "rest/publisher/v4/devices", "{\"enabled\": true, \"lastResponseTs\": 1, \"refreshInterval\": 3600,"
                + " \"exchangeRate\": 2, \"maxCappedAmount\": 1000, \"serverRewardsEnabled\": false,"
                + " \"localAsyncRewardsEnabled\": false, \"rewardStrategies\": [\"LOCAL_SYNC\"],"
                + " \"eventsEnabled\": true, \"activeEventGroups\": [\"OFFERING\"],"
                + " \"installedAdvertisers\": [" + advertiser(self) + "],"
                + " \"adUnits\": {\"GAMEWALL_AD\": {\"type\": \"GW\", \"offerings\": [" + advertiser("com.example.offer") + "]}}}");
        GameHost.pointAt(backend);
        // A device with Play services: it has an advertising ID.
        System.setProperty("advertising.id", "test-advertising-id");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-android-id");
    }

    private String advertiser(String id) {
        return "{\"applicationId\": \"" + id + "\", \"name\": \"" + id + "\", \"assets\": {},"
                + " \"clickUrl\": \"" + backend.getBaseUrl() + "/click\", \"rewardStrategies\": [\"LOCAL_SYNC\"]}";
    }

    @After
    public void tearDown() {
        System.clearProperty("advertising.id");
        backend.stop();
    }

    /**
     * Lets time pass (the clock and the main thread run on) until the game has got the callback,
     * for at most ten seconds.
     */
    static void waitForCallback(String callback) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time. The
        // final assertion's message lists every callback received so far.
        long end = System.currentTimeMillis() + 10000;
        while (!LoaderAPI.getCallbacks().contains(callback) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(LoaderAPI.getCallbacks().toString(), LoaderAPI.getCallbacks().contains(callback));
    }

    /** The next activity the app starts, waited for at most ten seconds. */
    static Intent nextStartedActivity() throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity.
        Intent intent = null;
        long end = System.currentTimeMillis() + 10000;
        while (intent == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            GameHost.idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void pointsEarnedInTheGameAreClaimedAndComeBackAsAReward() throws Exception {
        ActivityController<Main> app = GameHost.startApp();
        libO7 lib = new libO7();

        GameHost.call(lib, "libO7_bee7_Init \"advertiser-key\" \"publisher-key\"");
        waitForCallback("native_libO7_SendEventToApp(18)");

        GameHost.call(lib, "libO7_bee7_StartOrResumeRewardedSession");
        GameHost.call(lib, "libO7_bee7_PauseRewardedSession");
        GameHost.call(lib, "libO7_bee7_StartOrResumeRewardedSession");
        GameHost.call(lib, "libO7_bee7_EndRewardedSessionWithAmount 40");
        // The session ended with 40, and at the advertiser's exchangeRate of 0.5 that accumulates
        // 20.
        assertEquals(20, GameHost.call(lib, "libO7_bee7_GetAccumulatedReward"));

        GameHost.call(lib, "libO7_bee7_GetPublisherInfo");
        assertTrue(LoaderAPI.getCallbacks().toString(), LoaderAPI.getCallbacks().contains(
                "native_libO7_SendPublisherInfo(\"Swamp\", \"\", \"Coins\", \"\", \"" + app.get().getPackageName() + "\")"));

        // the game wall shows its offer and pauses the game until it is closed
        GameHost.call(lib, "libO7_bee7_ShowGameWall");
        assertTrue(LoaderAPI.getCallbacks().contains("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PauseApp + ")"));
        // Going back closes the wall, which must bring the RestoreApp event.
        app.get().onBackPressed();
        GameHost.idle();
        assertTrue(LoaderAPI.getCallbacks().contains("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));

        // the wall's offer started by the game opens its click URL
        GameHost.call(lib, "libO7_bee7_StartAppOffer \"com.example.offer\"");
        Intent offer = nextStartedActivity();
        // The offer's intent opens the backend's click URL with a query appended.
        assertTrue(offer.getDataString(), offer.getDataString().startsWith(backend.getBaseUrl() + "/click?"));

        // the claim opens the publisher (the game) with the claim data
        GameHost.call(lib, "libO7_bee7_ClaimRewardWithTaksFeedback 20");
        Intent claim = nextStartedActivity();
        // the claimed points are gone once the claim has finished
        long end = System.currentTimeMillis() + 10000;
        // The claim finishes off the test thread, so the test polls for up to 10 s of real time
        // until the accumulated reward reads 0.
        while (!Integer.valueOf(0).equals(GameHost.call(lib, "libO7_bee7_GetAccumulatedReward"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, GameHost.call(lib, "libO7_bee7_GetAccumulatedReward"));

        // The app is itself the publisher, so the intent it started for the claim is handed
        // straight back to it as a new intent.
        app.newIntent(claim);
        // 40 points at the publisher's exchange rate of 2
        waitForCallback("native_libO7_bee7_SendRewardToApp(80)");
        app.pause().stop().destroy();
    }

    /** The game wall's events go out as the game pauses; an offer started after them still reaches its click URL. */
    @Test
    public void anOfferStartedAfterTheEventsWentOutReachesItsClickUrl() throws Exception {
        ActivityController<Main> app = GameHost.startApp();
        libO7 lib = new libO7();
        GameHost.call(lib, "libO7_bee7_Init \"advertiser-key\" \"publisher-key\"");
        GameHost.waitFor(() -> GameHost.called("native_libO7_SendEventToApp(18)"));
        GameHost.call(lib, "libO7_bee7_ShowGameWall");
        // Pausing the app sends the wall's events, which must include an IMPRESSION before the
        // test resumes.
        app.pause();
        GameHost.waitFor(() -> GameHost.requested(backend, "rest/event/v3/events", "\"IMPRESSION\""));
        app.resume();
        GameHost.call(lib, "libO7_bee7_StartAppOffer \"com.example.offer\"");
        // The offer's click request must carry "cor=" in its query.
        GameHost.waitFor(() -> GameHost.requested(backend, "click", "cor="));
        app.pause().stop().destroy();
    }
}
