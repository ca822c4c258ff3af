/*
 * Each test writes a grid into a fresh temp folder, starts a local server on it and points the app
 * at that server. It then starts the app and waits until the clip manager holds the downloaded
 * grid; only after that does it make libO7 calls. The calls go through GameHost.call as text
 * command lines. Readiness is read from libO7_isVideoRewardedAdReady (0 or 1), and outcomes from
 * the exact native callback strings that GameHost.called records.
 */
package com.soltavia.swampattack;

import static com.soltavia.swampattack.GameHost.called;
import static com.soltavia.swampattack.GameHost.requested;
import static com.soltavia.swampattack.GameHost.waitFor;
import static com.soltavia.swampattack.GameHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.clips.ClipManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * The rewarded clip job through libO7 from the started app: the clip providers come from the grid
 * the backend stand-in serves; a clip is loaded, reported ready and shown, and the reward goes back
 * to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedClipsTest {

    /**
     * Relative path the grid JSON is written to; the server answers a request path from the file
     * at that path under its folder.
     */
    private static final String GRID_PATH = "rest/talkingFriends/v3/Android";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    /**
     * One libO7 instance per test, passed with every command line to GameHost.call.
     */
    private final libO7 lib = new libO7();

    @After
    public void stopBackend() {
        // backend stays null if startWithGrid failed before the server started, so teardown must
        // not assume it exists.
        if (backend != null) {
            backend.stop();
        }
    }

    private File dir;

    /**
     * providers is the inner text of the adRewardsProviders JSON array, entries already quoted:
     * "\"JinkeClips\"" gives ["JinkeClips"].
     */
    private void startWithGrid(String providers) throws Exception {
        dir = tmp.newFolder();
        backend = BackendServer.start(dir);
        // The grid is written only after the server starts, because it embeds getBaseUrl(), whose
        // port is picked at start.
        write(dir, GRID_PATH, "{\"adRewardsProviders\":[" + providers + "],"
                + "\"ad\":{\"rCLTS\":1,\"s2sTemplateURLs\":[\"" + backend.getBaseUrl() + "/templates/\"]}}");
        // Must come before startApp so the app's first grid download goes to this server.
        GameHost.pointAt(backend);
        GameHost.startApp();
        // The clip providers are set up from the grid at the end of its download, on the clip
        // manager's thread, which then runs the game's calls after them.
        ClipManager clips = ((ClipsHost) AdManager.getAdManagerCallback()).getClipManager();
        // jsonResponse is declared on ClipManager's superclass, so getDeclaredField on ClipManager
        // itself would throw NoSuchFieldException.
        Field grid = ClipManager.class.getSuperclass().getDeclaredField("jsonResponse");
        grid.setAccessible(true);
        waitFor(() -> grid.get(clips) != null);
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    @Test
    public void aClipFromTheGridsProvidersIsLoadedShownAndRewarded() throws Exception {
        // The first provider has no clip, so the waterfall goes on to Unity Ads.
        startWithGrid("\"JinkeClips\",\"ApplifierClips:{\\\"appId\\\":\\\"1234\\\"}\"");
        // Nothing has been loaded yet, so the answer is 0.
        assertEquals(0, call("libO7_isVideoRewardedAdReady"));

        call("libO7_LoadVideoRewardedAd");
        // Loading is asynchronous; checking readiness before the native ready callback arrives
        // could still give 0.
        waitFor(() -> called("native_libO7_RewardedVideoAdReady()"));
        assertEquals(1, call("libO7_isVideoRewardedAdReady"));

        call("libO7_ShowVideoRewardedAd");
        // After the show, the clip is used up and readiness drops back to 0 until a new load.
        waitFor(() -> called("native_libO7_OnVideoRewardedAdShown(true, \"ApplifierClips\")"));
        assertEquals(0, call("libO7_isVideoRewardedAdReady"));
    }

    @Test
    public void aServerToServerClipThatGivesNoAdInTimeFailsOverToTheNextProvider() throws Exception {
        // The server-to-server entry comes first and Unity Ads second, so a ready callback can
        // only come from the second entry.
        startWithGrid("\"s2s:o7:4:{ }\",\"ApplifierClips:{\\\"appId\\\":\\\"1234\\\"}\"");
        // The script only calls o7.getParams() and never supplies an ad, so this provider has no
        // clip to offer.
        write(dir, "templates/clip-o7-4.js", "o7.getParams();");
        call("libO7_LoadVideoRewardedAd");
        waitFor(() -> called("native_libO7_RewardedVideoAdReady()"));
        // The network's template came from its template server, but its ad never came.
        assertTrue(requested(backend, "templates/clip-o7-4.js", ""));
        assertEquals(1, call("libO7_isVideoRewardedAdReady"));
        call("libO7_ShowVideoRewardedAd");
        waitFor(() -> called("native_libO7_OnVideoRewardedAdShown(true, \"ApplifierClips\")"));
    }

    @Test
    public void withoutAClipTheShowAnswersNotShown() throws Exception {
        // Only the provider without a clip is listed, so no ready callback ever comes.
        startWithGrid("\"JinkeClips\"");
        call("libO7_LoadVideoRewardedAd");
        // There is no callback to wait on when nothing loads, so the test sleeps for a fixed time
        // before checking that readiness is still 0.
        GameHost.sleep(500);
        assertEquals(0, call("libO7_isVideoRewardedAdReady"));

        call("libO7_ShowVideoRewardedAd");
        // Showing with nothing loaded still answers the game, with false and the text "no clip".
        waitFor(() -> called("native_libO7_OnVideoRewardedAdShown(false, \"no clip\")"));
    }
}
