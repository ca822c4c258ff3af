package com.soltavia.swampattack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.funnetworks.util.Util;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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

    private void startWithGrid(String providers) throws Exception {
        File dir = tmp.newFolder();
        File grid = new File(dir, GRID_PATH);
        grid.getParentFile().mkdirs();
        Files.write(grid.toPath(), ("{\"adRewardsProviders\":[" + providers + "],"
                + "\"ad\":{\"rCLTS\":5,\"rewardedClipsCaps\":{\"!*\":{\"maxImpressions\":3,\"intervalHours\":2}}}}")
                .getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(dir);
        GameHost.pointAt(backend);
        GameHost.startApp();
        waitFor(() -> Util.haveData(MainActivity.getInstance(), "jsonResponse"));
        GameHost.sleep(200);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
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
