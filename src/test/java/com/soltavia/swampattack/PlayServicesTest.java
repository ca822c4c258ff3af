/*
 * Runs achievements and cloud saves through libO7 calls on the started app and checks the native
 * events the game got, as LoaderAPI records them. start() stores a grid with an age limit, starts
 * the app, answers the age gate and restarts it, so Play games is set up as the app starts; it
 * then clears the recorded calls, so each test sees only its own events. setUp clears the static
 * PlayServices_Google.mHelper before each test. Tests for other stores swap AppConfig.STORE_GROUP
 * and put it back in finally.
 */
package com.soltavia.swampattack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.movingeye.swampattack.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Achievements and cloud save, from the started app through libO7, on the Google Play build.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    /**
     * Events 12 and 13 both fall in the 11 to 14 range that playEvents keeps.
     */
    private static final String SIGNED_IN = "native_libO7_SendEventToApp(12)";
    private static final String SIGN_IN_FAILED = "native_libO7_SendEventToApp(13)";

    private ActivityController<Main> controller;
    private Main activity;
    private libO7 game;

    /** Each test is a new run of the app; the helper is kept for the process. */
    @Before
    public void setUp() {
        // The helper is static, so without this the last test's helper and its sign-in would carry
        // over.
        PlayServices_Google.mHelper = null;
    }

    /**
     * Starts the app as the player comes back to it after answering the age gate (with the grid's
     * age limit of 16 known): Play games is set up as the app starts.
     */
    private void start(boolean passedAgeGate) throws Exception {
        // Under pC, aGL is 16; ages 30 and 10 fall above and below it.
        Util.storeData(RuntimeEnvironment.getApplication(), "jsonResponse", "{\"pC\":{\"aGL\":16}}");
        GameHost.startApp();
        game = new libO7();
        call("libO7_AgeSelected " + (passedAgeGate ? 30 : 10));
        // The restart is a new run of the app after the age answer, so setup as it starts sees the
        // stored age.
        call("restart");
        controller = GameHost.app;
        activity = controller.get();
        // Drops the calls made during startup, so playEvents and the asserts see only the test's
        // own calls.
        LoaderAPI.clearCallbacks();
    }

    private Object call(String line) throws Exception {
        return GameHost.call(game, line);
    }

    private static String event(int event) {
        return "native_libO7_SendEventToApp(" + event + ")";
    }

    /** The achievement (11 to 14) and cloud (24 to 33) events that the game has got. */
    private static List<String> playEvents() {
        List<String> events = new ArrayList<>();
        for (String call : LoaderAPI.getCallbacks()) {
            Matcher m = Pattern.compile("native_libO7_SendEventToApp\\((\\d+)\\)").matcher(call);
            if (m.matches()) {
                int e = Integer.parseInt(m.group(1));
                if ((e >= 11 && e <= 14) || (e >= 24 && e <= 33)) {
                    events.add(call);
                }
            }
        }
        return events;
    }

    /** Runs the app's main thread until the game has got the call, as saves and loads end there. */
    private static void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            if (LoaderAPI.getCallbacks().contains(call)) {
                return;
            }
            GameHost.sleep(20);
        }
        throw new AssertionError("the game did not get " + call + ", only " + LoaderAPI.getCallbacks());
    }

    private File local(String name) {
        return new File(activity.getFilesDir(), name);
    }

    /**
     * Reads a file from the app's files dir as UTF-8 text.
     */
    private String readLocal(String name) throws Exception {
        return new String(Files.readAllBytes(local(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void achievementsSignInTellShowAndSignOut() throws Exception {
        start(true);
        // Passing the age gate does not sign in by itself; sign-in waits for the game's call.
        assertEquals(0, call("libO7_Achievement_isSignedIn"));

        call("libO7_Achievement_SignIn");
        // Sign-in sends Initializing and then the signed-in event synchronously, with no other
        // events.
        assertEquals(List.of(event(libO7.LIBO7_EVENT_Achievement_Initializing), SIGNED_IN), playEvents());
        assertEquals(1, call("libO7_Achievement_isSignedIn"));

        call("libO7_Achievement_Reveal \"ach_reveal\"");
        call("libO7_Achievement_Unlock \"ach_unlock\"");
        call("libO7_Achievement_Increase \"ach_increase\" 3");
        // Increments add up, so 3 + 4 shows as 7 steps on the achievements screen.
        call("libO7_Achievement_Increase \"ach_increase\" 4");
        call("libO7_Achievement_ShowUI");
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayServices_Google.REQUEST_ACHIEVEMENTS, shown.requestCode);
        List<String> listed = shown.intent.getStringArrayListExtra("achievements");
        assertTrue(listed.toString(), listed.containsAll(List.of(
                "ach_reveal: revealed", "ach_unlock: unlocked", "ach_increase: 7 steps")));

        // The player signs out on the achievements screen.
        shadowOf(activity).receiveResult(shown.intent, 10001, null);
        assertTrue(LoaderAPI.getCallbacks().contains(SIGN_IN_FAILED));
        assertEquals(0, call("libO7_Achievement_isSignedIn"));

        call("libO7_Achievement_SignIn");
        assertEquals(1, call("libO7_Achievement_isSignedIn"));
        // Cleared so the next check sees only what sign-out sends.
        LoaderAPI.clearCallbacks();
        call("libO7_Achievement_SignOut");
        assertEquals(List.of(SIGN_IN_FAILED), playEvents());
        assertEquals(0, call("libO7_Achievement_isSignedIn"));
    }

    /** A player who passes the age gate while the app runs signs in without a restart. */
    @Test
    public void passingTheAgeGateSetsUpSignIn() throws Exception {
        Util.storeData(RuntimeEnvironment.getApplication(), "jsonResponse", "{\"pC\":{\"aGL\":16}}");
        GameHost.startApp();
        game = new libO7();
        call("libO7_AgeSelected 30");
        // Without a restart, sign-in ends asynchronously, so the test polls for the signed-in
        // call.
        call("libO7_Achievement_SignIn");
        waitFor(SIGNED_IN);
    }

    @Test
    public void cloudSaveLoadAndRemove() throws Exception {
        start(true);
        call("libO7_Achievement_SignIn");
        // The file command writes a local file with the given content. Redneck.dat answers with
        // profile events and RedneckA.dat with achievement events.
        call("file Redneck.dat \"profile 1\"");
        call("file RedneckA.dat \"achievements 1\"");

        call("libO7_Cloud_Save \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileSaved));
        call("libO7_Cloud_Save \"RedneckA.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudAchievementsSaved));

        call("libO7_Cloud_Load \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileExists));
        // A load writes the cloud copy next to the local file with a ".cloud" suffix.
        assertEquals("profile 1", readLocal("Redneck.dat.cloud"));
        call("libO7_Cloud_Load \"RedneckA.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudAchievementsExists));
        assertEquals("achievements 1", readLocal("RedneckA.dat.cloud"));

        call("libO7_Cloud_RemoveFiles");
        call("libO7_Cloud_Load \"Redneck.dat\"");
        // After removal the two files report absence differently: the profile as does-not-exist,
        // the achievements as load failed.
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileDoesNotExists));
        call("libO7_Cloud_Load \"RedneckA.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudAchievementsLoadFailed));
    }

    @Test
    public void notSignedInTellsAndSavesNothing() throws Exception {
        start(true);
        call("file Redneck.dat \"profile 1\"");
        call("libO7_Achievement_Unlock \"ach_signed_out\"");
        call("libO7_Achievement_ShowUI");
        call("libO7_Cloud_Save \"Redneck.dat\"");
        call("libO7_Cloud_Load \"Redneck.dat\"");
        call("libO7_Cloud_RemoveFiles");
        // The short sleep gives any background save or load time to report; none may.
        GameHost.sleep(200);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(), playEvents());

        call("libO7_Achievement_SignIn");
        call("libO7_Achievement_ShowUI");
        List<String> listed = shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayListExtra("achievements");
        // An unlock made while signed out is not kept for later.
        assertFalse(listed.toString(), listed.contains("ach_signed_out: unlocked"));
        call("libO7_Cloud_Load \"Redneck.dat\"");
        // The earlier save did nothing, so no cloud copy exists after sign-in.
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileDoesNotExists));
    }

    /** Another device saved over the same saved game: the newer of the two is kept and loaded. */
    @Test
    public void conflictingSavesKeepTheNewest() throws Exception {
        start(true);
        call("libO7_Achievement_SignIn");
        makeConflict("testsh4_Redneck.dat", "older", "newer");
        call("libO7_Cloud_Load \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileExists));
        assertEquals("newer", readLocal("Redneck.dat.cloud"));

        makeConflict("testsh4_Redneck.dat", "other device", "another device");
        call("file Redneck.dat \"this device\"");
        call("libO7_Cloud_Save \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileSaved));
        // Cleared so the wait below cannot match the CloudProfileExists from the first load.
        LoaderAPI.clearCallbacks();
        call("libO7_Cloud_Load \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileExists));
        // A save from this device over a conflicted saved game wins, and the next load returns it.
        assertEquals("this device", readLocal("Redneck.dat.cloud"));
    }

    /** Two opens of one saved game, each committed: the second commit is over a newer save. */
    private static void makeConflict(String name, String first, String second) throws InterruptedException {
        GoogleApiClient client = PlayServices_Google.mHelper.getApiClient();
        Snapshot a = Games.Snapshots.open(client, name, true).await().getSnapshot();
        Snapshot b = Games.Snapshots.open(client, name, true).await().getSnapshot();
        a.getSnapshotContents().writeBytes(first.getBytes(StandardCharsets.UTF_8));
        Games.Snapshots.commitAndClose(client, a, null).await();
        Thread.sleep(5);
        b.getSnapshotContents().writeBytes(second.getBytes(StandardCharsets.UTF_8));
        Games.Snapshots.commitAndClose(client, b, null).await();
    }

    @Test
    public void missingFilesAreReportedAsFailed() throws Exception {
        start(true);
        call("libO7_Achievement_SignIn");
        call("libO7_Cloud_Save \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileSaveFailed));
        call("libO7_Cloud_Save \"RedneckA.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudAchievementsSaveFailed));
        call("libO7_Cloud_Load \"RedneckA.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudAchievementsLoadFailed));
        call("libO7_Cloud_Load \"Redneck.dat\"");
        waitFor(event(libO7.LIBO7_EVENT_CloudProfileDoesNotExists));
    }

    @Test
    public void withoutTheAgeGatePassedNothingSignsIn() throws Exception {
        start(false);
        call("file Redneck.dat \"profile 1\"");
        call("libO7_Achievement_SignIn");
        call("libO7_Achievement_Unlock \"ach_age_gate\"");
        call("libO7_Achievement_ShowUI");
        call("libO7_Cloud_Save \"Redneck.dat\"");
        call("libO7_Cloud_Load \"Redneck.dat\"");
        call("libO7_Cloud_RemoveFiles");
        GameHost.sleep(200);
        assertEquals(0, call("libO7_Achievement_isSignedIn"));
        // Only Initializing arrives under the age limit; no sign-in, screen or cloud event
        // follows.
        assertEquals(List.of(event(libO7.LIBO7_EVENT_Achievement_Initializing)), playEvents());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A build for another store has no sign-in service: the cloud calls do nothing. */
    @Test
    public void withoutASignInServiceCloudCallsDoNothing() throws Exception {
        // STORE_GROUP is a global static field, so it is restored in finally for the tests that
        // follow.
        String store = AppConfig.STORE_GROUP;
        AppConfig.STORE_GROUP = "other";
        try {
            start(true);
            call("file Redneck.dat \"profile 1\"");
            // Each cloud call returns 0 and sends no event.
            assertEquals(0, call("libO7_Cloud_Save \"Redneck.dat\""));
            assertEquals(0, call("libO7_Cloud_RemoveFiles"));
            assertEquals(List.of(), playEvents());
        } finally {
            AppConfig.STORE_GROUP = store;
        }
    }

    /** On the Amazon build, GameCircle signs the player in and gives the game the player's id. */
    @Test
    public void amazonBuildSignsInWithGameCircle() throws Exception {
        String store = AppConfig.STORE_GROUP;
        AppConfig.STORE_GROUP = "amazon";
        try {
            start(true);
            assertEquals(0, call("libO7_Achievement_isSignedIn"));
            call("libO7_Achievement_SignIn");
            assertEquals(1, call("libO7_Achievement_isSignedIn"));
            // The pause and resume come before the check for the sent player id, which starts with
            // "amzn1.account.".
            controller.pause().resume();
            List<String> sent = LoaderAPI.getCallbacks();
            assertTrue(sent.toString(), sent.stream().anyMatch(
                    c -> c.startsWith("native_libO7_SendPlayServiceUserID(\"amzn1.account.")));
        } finally {
            AppConfig.STORE_GROUP = store;
        }
    }
}
