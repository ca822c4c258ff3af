package com.soltavia.swampattack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ideaworks3d.marmalade.LoaderAPI;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendServer;

/**
 * The rewarded clip job through libO7 from the started app: the clip providers come from the grid
 * the backend stand-in serves; a clip is loaded, reported ready and shown, and the reward and the
 * clip limit go back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedClipsTest {

    private static final String GRID_PATH = "rest/talkingFriends/v3/Android";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private final libO7 lib = new libO7();

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    private File dir;

    private void write(String path, String content) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void startWithGrid(String providers) throws Exception {
        dir = tmp.newFolder();
        backend = BackendServer.start(dir);
        write(GRID_PATH, "{\"adRewardsProviders\":[" + providers + "],"
                + "\"ad\":{\"rCLTS\":1,\"s2sTemplateURLs\":[\"" + backend.getBaseUrl() + "/templates/\"],"
                + "\"rewardedClipsCaps\":{\"!*\":{\"maxImpressions\":3,\"intervalHours\":2}}}}");
        GameHost.pointAt(backend);
        GameHost.startApp();
        // The clip providers are set up from the grid at the end of its download, on the clip
        // manager's thread, which then runs the game's calls after them.
        ClipManager clips = ((ClipsHost) AdManager.getAdManagerCallback()).getClipManager();
        Field grid = ClipManager.class.getSuperclass().getDeclaredField("jsonResponse");
        grid.setAccessible(true);
        waitFor(() -> grid.get(clips) != null);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            GameHost.sleep(50);
        }
        assertTrue("timed out", condition.holds());
    }

    private static boolean called(String callback) {
        return LoaderAPI.getCallbacks().contains(callback);
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    @Test
    public void aClipFromTheGridsProvidersIsLoadedShownAndRewarded() throws Exception {
        // The first provider has no clip, so the waterfall goes on to Unity Ads.
        startWithGrid("\"JinkeClips\",\"ApplifierClips:{\\\"appId\\\":\\\"1234\\\"}\"");
        assertEquals(0, call("libO7_isVideoRewardedAdReady"));

        call("libO7_LoadVideoRewardedAd");
        waitFor(() -> called("native_libO7_RewardedVideoAdReady()"));
        assertEquals(1, call("libO7_isVideoRewardedAdReady"));

        call("libO7_ShowVideoRewardedAd");
        waitFor(() -> called("native_libO7_OnVideoRewardedAdShown(true, \"ApplifierClips\")"));
        assertEquals(0, call("libO7_isVideoRewardedAdReady"));

        call("libO7_UpdateRewardedVideoAdsData");
        assertTrue(called("native_libO7_SendRewardedClipsDataToApp(3, 2)"));
    }

    private boolean requested(String path) {
        for (String request : backend.getRequests()) {
            if (request.contains(" /" + path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aServerToServerClipThatGivesNoAdInTimeFailsOverToTheNextProvider() throws Exception {
        startWithGrid("\"s2s:o7:4:{ }\",\"ApplifierClips:{\\\"appId\\\":\\\"1234\\\"}\"");
        write("templates/clip-o7-4.js", "o7.getParams();");
        call("libO7_LoadVideoRewardedAd");
        waitFor(() -> called("native_libO7_RewardedVideoAdReady()"));
        // The network's template came from its template server, but its ad never came.
        assertTrue(requested("templates/clip-o7-4.js"));
        assertEquals(1, call("libO7_isVideoRewardedAdReady"));
        call("libO7_ShowVideoRewardedAd");
        waitFor(() -> called("native_libO7_OnVideoRewardedAdShown(true, \"ApplifierClips\")"));
    }

    @Test
    public void withoutAClipTheShowAnswersNotShown() throws Exception {
        startWithGrid("\"JinkeClips\"");
        call("libO7_LoadVideoRewardedAd");
        GameHost.sleep(500);
        assertEquals(0, call("libO7_isVideoRewardedAdReady"));

        call("libO7_ShowVideoRewardedAd");
        waitFor(() -> called("native_libO7_OnVideoRewardedAdShown(false, \"no clip\")"));
    }
}
