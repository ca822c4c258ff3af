/*
 * Each test starts the app against a local server whose grid lists an S2S video provider first.
 * The helper waits for the grid, for that provider's javascriptBridge and for the template fetch,
 * then returns the bridge so the test can act as the template's script. The script's answer is fed
 * in on another thread. The game's libO7 calls then set a page sequence and show the ad, and the
 * test either drives the started O7VASTAdActivity through its VideoView shadow or checks that no
 * activity started. Pause and resume are read from LoaderAPI's recorded callback strings, and
 * trackers from the server's request log.
 */
package com.soltavia.swampattack;

import static com.soltavia.swampattack.GameHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.s2s.javascript.S2SFullpageJSBridgeImpl;
import com.ixtenix.ads.s2s.presenters.vast.O7VASTAdActivity;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.movingeye.swampattack.Main;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import backend.BackendServer;

/**
 * A VAST video interstitial from the started app through libO7: the grid's S2S provider gets its
 * template from the backend stand-in; the template's script (which Robolectric's WebView doesn't
 * run) is played by calling the bridge as it would; the ad plays in O7VASTAdActivity, its trackers
 * reach the backend and its close resumes the game.
 */
@RunWith(RobolectricTestRunner.class)
public class VastAdTest {

    /**
     * The exact strings LoaderAPI.getCallbacks() is expected to hold once the ad pauses and later
     * resumes the game.
     */
    private static final String PAUSE = "native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PauseApp + ")";
    private static final String RESUME = "native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private ActivityController<Main> app;
    private final libO7 lib = new libO7();
    private File dir;

    /**
     * app is null if startup failed; otherwise the activity is taken down in lifecycle order so it
     * does not outlive the test.
     */
    @After
    public void tearDown() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Passes a limit of 20000 to every wait in this class, as the grid, template and VAST
     * documents all come over HTTP.
     */
    private static void waitFor(GameHost.Condition condition) throws Exception {
        GameHost.waitFor(condition, 20000);
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    /**
     * Matches on the start of the logged line, so query strings and bodies are ignored: path
     * "track/start" matches "GET /track/start". Unlike VASTPlayerTest's helper, the path is given
     * without its leading slash.
     */
    private boolean requested(String path) {
        for (String request : backend.getRequests()) {
            if (request.startsWith("GET /" + path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the app with an S2S interstitial provider first in the waterfall, then the others
     * given; returns the bridge its template talks to.
     */
    private S2SFullpageJSBridgeImpl startWithS2SProvider(String others) throws Exception {
        dir = tmp.newFolder();
        backend = BackendServer.start(dir);
        String base = backend.getBaseUrl();
        // others is appended right after the S2S entry inside the array, so a non-empty value must
        // start with a comma, as in the last test.
        write(dir, "rest/talkingFriends/v3/Android", "{\"grid\":{\"timestamp\":1},\"reportingId\":\"r1\",\"aLT\":5,"
                + "\"fullPageAdProviders\":[\"o7video:{\\\"iT\\\":\\\"s2s\\\",\\\"iD\\\":{\\\"tN\\\":\\\"video.js\\\"}}\"" + others + "],"
                + "\"ad\":{\"iLTS\":30,\"s2sTURLs\":[\"" + base + "/templates/video.js\"],\"aC\":{\"fIPT\":0,\"fIPSS\":0,"
                + "\"iSTs\":[{\"f\":\"map\",\"t\":\"level\"}],\"iTs\":[\"0\"],\"iPTs\":[\"0\"]}}}");
        // Served so that the template request made from s2sTURLs succeeds; the test waits for that
        // request below.
        write(dir, "templates/video.js", "O7S2S.setAdResponse('VAST', ad);");
        // The inline ad that the wrapper from showWrappedVastAd points to; its impression, start
        // and complete URLs all point back to this server so their firing shows in the request
        // log.
        write(dir, "vast/ad.xml", "<VAST version=\"2.0\"><Ad><InLine><Impression>" + base + "/track/impression</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + base + "/track/start</Tracking>"
                + "<Tracking event=\"complete\">" + base + "/track/complete</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">http://cdn.example/ad.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        // Must precede startApp so the grid download goes to this server.
        GameHost.pointAt(backend);
        app = GameHost.startApp();
        waitFor(() -> Util.haveData(MainActivity.getInstance(), "jsonResponse"));
        // The emptiness check comes first because get(0) on an empty list would throw inside the
        // condition; the bridge field is read by name through reflection.
        waitFor(() -> !O7Ads.getInterstitials().getGridAndRegisteredProviders().isEmpty()
                && ReflectionHelpers.getField(O7Ads.getInterstitials().getGridAndRegisteredProviders().get(0), "javascriptBridge") != null);
        // The bridge is handed out only after its template has been fetched, so the script's
        // answer comes after the provider asked for it.
        waitFor(() -> requested("templates/video.js"));
        return ReflectionHelpers.getField(O7Ads.getInterstitials().getGridAndRegisteredProviders().get(0), "javascriptBridge");
    }

    /** What the template's script does once its ad server answers, on the script's own thread. */
    private static void scriptAnswers(final S2SFullpageJSBridgeImpl bridge, final String vast) {
        // setCloseUponCompletion comes first on the same thread, so the flag is set before the
        // response can make the ad ready; the first test relies on the ad closing itself when it
        // completes.
        new Thread(() -> {
            bridge.setCloseUponCompletion(true);
            bridge.setAdResponse("VAST", vast);
        }).start();
    }

    /** The script answers with a wrapper VAST; the game shows the ad on entering a level. */
    private O7VASTAdActivity showWrappedVastAd(S2SFullpageJSBridgeImpl bridge) throws Exception {
        // A wrapper pointing at base/vast/ad.xml, so the player must fetch the inline ad from the
        // server before it can be ready.
        scriptAnswers(bridge, "<VAST version=\"2.0\"><Ad><Wrapper><VASTAdTagURI>" + backend.getBaseUrl()
                + "/vast/ad.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
        // call returns an Object, so it is compared with the boxed Integer 1.
        waitFor(() -> call("libO7_isAdReady").equals(1));

        // This map-then-level order matches the grid's iSTs entry with f "map" and t "level".
        call("libO7_SetPage \"map\"");
        call("libO7_SetPage \"level\"");
        // The ad is started as an activity intent; Robolectric only records it, so the test builds
        // the activity from that intent itself, and setup() runs it through create, start and
        // resume.
        call("libO7_ShowAd");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(O7VASTAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(O7VASTAdActivity.class, intent).setup().get();
    }

    @Test
    public void vastVideoIsFetchedPlayedTrackedAndClosedBackToTheGame() throws Exception {
        S2SFullpageJSBridgeImpl bridge = startWithS2SProvider("");
        O7VASTAdActivity ad = showWrappedVastAd(bridge);
        // Relies on the layout: the content view's first child is the ad's root group, whose first
        // child is the VideoView.
        ViewGroup root = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView video = shadowOf((VideoView) root.getChildAt(0));
        assertEquals("http://cdn.example/ad.mp4", video.getVideoURIString());
        // START means the player was told to start; the shadow plays nothing.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Pause has been sent by the time the ad is on screen.
        assertTrue(LoaderAPI.getCallbacks().contains(PAUSE));

        // The shadow never plays, so prepared and completion are called by hand with a null
        // player.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        // Runs the tasks posted by completion, which finish the activity because
        // close-upon-completion was set.
        GameHost.idle();
        assertTrue("closes upon completion", ad.isFinishing());
        bridge.finish(); // the script, told vastClose()
        waitFor(() -> LoaderAPI.getCallbacks().contains(RESUME));
        List<String> callbacks = LoaderAPI.getCallbacks();
        // Both strings are present here, PAUSE from the earlier assert and RESUME from the wait,
        // so neither indexOf is -1 and the order check is meaningful.
        assertTrue(callbacks.indexOf(PAUSE) < callbacks.indexOf(RESUME));
        // The trackers are sent asynchronously, so they are waited for rather than checked once.
        waitFor(() -> requested("track/impression") && requested("track/start") && requested("track/complete"));
    }

    @Test
    public void backClosesTheVideoThroughTheScriptOnlyOnceTheCloseButtonShows() throws Exception {
        S2SFullpageJSBridgeImpl bridge = startWithS2SProvider("");
        O7VASTAdActivity ad = showWrappedVastAd(bridge);
        ad.onBackPressed();
        // A back press is ignored until the script enables the close button.
        assertFalse("no skipping before the close button shows", ad.isFinishing());
        bridge.enableCloseButton(); // the script
        // Lets the change from enableCloseButton take effect before the second back press.
        GameHost.idle();
        ad.onBackPressed();
        GameHost.idle();
        assertTrue(ad.isFinishing());
        // Back, once allowed, closes through the script: javascript:vastClose() is loaded into the
        // bridge's WebView, and the shadow keeps the last URL loaded.
        assertEquals("javascript:vastClose()", shadowOf((WebView) ReflectionHelpers.getField(bridge, "webView")).getLastLoadedUrl());
    }

    @Test
    public void vastAdWithoutPlayableMediaFailsAndTheWaterfallMovesOn() throws Exception {
        // The leading comma is needed because this entry is appended after the S2S one.
        S2SFullpageJSBridgeImpl bridge = startWithS2SProvider(",\"admob:{\\\"iT\\\":\\\"sdk\\\",\\\"placement\\\":\\\"a1\\\"}\"");
        // The only media file is FLV, with an error URL pointing back to the server.
        scriptAnswers(bridge, "<VAST version=\"2.0\"><Ad><InLine><Error>" + backend.getBaseUrl() + "/track/error</Error>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile type=\"video/x-flv\">http://cdn.example/ad.flv</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // The game still sees an ad as ready before the show.
        waitFor(() -> call("libO7_isAdReady").equals(1));

        call("libO7_SetPage \"map\"");
        call("libO7_SetPage \"level\"");
        call("libO7_ShowAd");
        // The game gets its resume even though no ad activity was started.
        waitFor(() -> LoaderAPI.getCallbacks().contains(RESUME));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The VAST's error URL is sent when the ad cannot play.
        waitFor(() -> requested("track/error"));
    }
}
