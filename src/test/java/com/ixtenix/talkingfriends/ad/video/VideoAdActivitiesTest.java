/*
 * Tests O7VideoAdActivity and O7VpaidAdActivity against a Clip that implements
 * S2SClips.LocalCommIF and records every script the activity passes to execJS. loadClip starts a
 * BackendServer, loads an inline VAST 2.0 document whose impression tracker and media file point
 * at that server, waits for vastReady, and registers the clip with Comm.addInstanceMapping. Each
 * activity is built with an "adInstance" extra holding the clip's hashCode as a string, which is
 * how it finds the clip. The tests check that the activity registers as the clip's target, the
 * impression script and tracker request, back and close handling that waits for enableCloseButton,
 * the error path for media that cannot be opened, and the VPAID close button.
 */
package com.ixtenix.talkingfriends.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.talkingfriends.clips.S2SClips;
import com.soltavia.swampattack.GameHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import o7.org.nexage.sourcekit.vast.VASTPlayer;

/**
 * The screens that play a server-to-server clip, as S2SClips opens them for the ad registered
 * under the intent's hash: they register with the ad, report its impression (the ad's tracker and
 * its script) and close through the ad once it lets them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdActivitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by loadClip, so it can still be null when a test fails before that; stopBackend
     * checks for this.
     */
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** A loaded clip as the player sees it; it records what the player tells its script. */
    private static class Clip implements S2SClips.LocalCommIF {
        /**
         * execJS and told both synchronize on the clip, so told sees scripts added from any
         * thread.
         */
        final List<String> js = new ArrayList<String>();
        VASTPlayer player;
        /**
         * The activity that called registerTarget; the tests compare it with the activity they
         * built.
         */
        Comm.O7VideoAdActivityInterface target;
        /**
         * Set by runDelayedClosingRoutine; the first test polls it after the activity is
         * destroyed.
         */
        boolean closingRoutine;

        public void adStarted() { }
        public void wontPlay() { }
        public boolean willPlay() { return true; }
        public String getAdParams() { return "{ }"; }
        /**
         * The URL VASTPlayer picked from the VAST's media files, here base + "/ad.mp4"; the error
         * test makes that source fail.
         */
        public String getMediaFile() { return player.getVastModel().getPickedMediaFileURL(); }
        public float getRatio() { return 1f; }
        public int getSkippableAfterSeconds() { return 0; }
        public boolean isVolatile() { return false; }
        public boolean showAsInterstitial() { return false; }
        public Class getPlayerClass() { return O7VideoAdActivity.class; }
        public int getFingerprint() { return 0; }
        public int getPayload() { return 0; }
        public long getTimestamp() { return 0; }
        public void cleanUpJSInterface() { }
        public void runDelayedClosingRoutine() { closingRoutine = true; }
        public boolean getUseExtendedBarcode() { return false; }
        public boolean isRewarded() { return true; }
        public VASTPlayer getVastPlayer() { return player; }
        public String getClickUrl() { return null; }
        public boolean closeUponCompletion() { return true; }
        public synchronized void execJS(String script) { js.add(script); }
        public void registerTarget(Comm.O7VideoAdActivityInterface target) { this.target = target; }

        synchronized boolean told(String script) {
            return js.contains(script);
        }
    }

    private Clip loadClip() throws Exception {
        // Each load starts its own server on a fresh folder from tmp.
        backend = BackendServer.start(tmp.newFolder());
        String base = backend.getBaseUrl();
        final Clip clip = new Clip();
        final boolean[] ready = new boolean[1];
        clip.player = new VASTPlayer(RuntimeEnvironment.getApplication(), new VASTPlayer.VASTPlayerListener() {
            public void vastReady() { ready[0] = true; }
            public void vastError(int error) { }
            public void vastClick() { }
            public void vastComplete() { }
            public void vastDismiss() { }
        });
        // One inline ad with an impression tracker at base + "/track/impression" and one 15-second
        // progressive MP4 at base + "/ad.mp4".
        clip.player.loadVideoWithData("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>test</AdSystem><AdTitle>ad</AdTitle><Impression>" + base + "/track/impression</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + base + "/ad.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // Waits up to 500 × 20 ms = 10 s for vastReady.
        for (int i = 0; i < 500 && !ready[0]; i++) {
            GameHost.sleep(20);
        }
        assertTrue(ready[0]);
        // Registered under its hashCode, the same number the tests put into the "adInstance" extra
        // as a string.
        Comm.addInstanceMapping(clip);
        return clip;
    }

    /**
     * Matches a recorded request containing " /" + path; the leading space ties the match to the
     * start of the request path, so "track/impression" matches a line like "GET /track/impression
     * ...".
     */
    private boolean requested(String path) {
        for (String request : backend.getRequests()) {
            if (request.contains(" /" + path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theVideoPlayerPlaysTheRegisteredClipAndClosesOnceAllowed() throws Exception {
        Clip clip = loadClip();
        ActivityController<O7VideoAdActivity> controller = Robolectric.buildActivity(O7VideoAdActivity.class,
                new Intent().putExtra("adInstance", "" + clip.hashCode())).create().start().resume().visible();
        O7VideoAdActivity activity = controller.get();

        assertEquals(activity, clip.target);
        assertTrue(clip.told("impression();"));
        // The tracker request reaches the server some time after resume, so it is polled for up to
        // 10 s.
        for (int i = 0; i < 500 && !requested("track/impression"); i++) {
            GameHost.sleep(20);
        }
        assertTrue(requested("track/impression"));
        // The first child of the content frame is the activity's root layout, and the video's
        // SurfaceView is that layout's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof SurfaceView);

        // Back does nothing until the ad shows the close button.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clip.target.enableCloseButton();
        // Idling lets the close-button change take effect before back is pressed again.
        GameHost.idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(clip.told("close();"));

        // Destroying the activity must send finish() to the ad; the closing routine is polled
        // because it can come later.
        controller.pause().stop().destroy();
        assertTrue(clip.told("finish();"));
        for (int i = 0; i < 500 && !clip.closingRoutine; i++) {
            GameHost.sleep(20);
        }
        assertTrue(clip.closingRoutine);
    }

    @Test
    public void aMediaFileThatCannotBeOpenedIsReportedAndClosesThePlayer() throws Exception {
        Clip clip = loadClip();
        // From now on the shadow MediaPlayer throws IOException when it is given the clip's media
        // file as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip.getMediaFile()), new IOException("unreachable"));
        ActivityController<O7VideoAdActivity> controller = Robolectric.buildActivity(O7VideoAdActivity.class,
                new Intent().putExtra("adInstance", "" + clip.hashCode())).create().start().resume().visible();
        O7VideoAdActivity activity = controller.get();
        // The player starts once it is resumed, has the window's focus and has its surface.
        controller.windowFocusChanged(true);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // surfaceCreated is called directly with the SurfaceView's holder, which meets the last
        // condition for starting the player.
        activity.surfaceCreated(((SurfaceView) root.getChildAt(0)).getHolder());
        // The failed open finishes the activity and reports error() to the ad's script.
        assertTrue(activity.isFinishing());
        assertTrue(clip.told("error();"));
    }

    @Test
    public void theVpaidPlayerShowsTheClipsCreativeAndClosesThroughTheAd() throws Exception {
        Clip clip = loadClip();
        O7VpaidAdActivity activity = Robolectric.buildActivity(O7VpaidAdActivity.class,
                new Intent().putExtra("adInstance", "" + clip.hashCode())).create().start().resume().visible().get();

        assertEquals(activity, clip.target);
        assertTrue(clip.told("impression();"));
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The VPAID screen shows the creative in a WebView as the first child, and the close
        // button, hidden as GONE, as the second.
        assertTrue(root.getChildAt(0) instanceof WebView);
        View close = root.getChildAt(1);
        assertNotNull(close);
        assertEquals(View.GONE, close.getVisibility());

        clip.target.enableCloseButton();
        GameHost.idle();
        // The button is clicked only after enableCloseButton, and it closes through the ad, which
        // is told close().
        close.performClick();
        GameHost.idle();
        assertTrue(activity.isFinishing());
        assertTrue(clip.told("close();"));
    }
}
