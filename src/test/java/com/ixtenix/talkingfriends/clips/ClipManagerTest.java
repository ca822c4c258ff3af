/*
 * Tests ClipManager in the started app. Clips is a ClipProvider whose fill and missingId flags the
 * test sets, and which counts its loads and shows. setUp registers the providers in
 * BaseClipManager.availableProviders, stores a grid JSON that names them in order with its
 * rewardedClipsCaps, and then builds a fresh ClipManager and calls setup so it reads that grid.
 * load and show drive the manager, with show run on its own thread as the game does. The tests
 * cover the waterfall, an AppLovin reward given on a new intent, and hard and soft caps.
 */
package com.ixtenix.talkingfriends.clips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.soltavia.swampattack.GameHost;
import com.soltavia.swampattack.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the rewarded clips rest on, in the started app: the waterfall goes past providers
 * without a clip (or without their ids) to the next, and the grid's caps limit how many clips a
 * provider gives within its time frame (hard caps for good, soft caps while others have clips).
 */
@RunWith(RobolectricTestRunner.class)
public class ClipManagerTest {

    /**
     * Numbers every Clips instance so each gets a distinct id; it is static, so numbering carries
     * on across tests and ids are never reused.
     */
    private static int nProviders;

    /** A provider whose network has a clip or not, as the test says. */
    private static class Clips extends ClipProvider<BaseAdManager.GridParams> {
        final String id = "test-clips-" + (++nProviders);
        boolean fill = true;
        boolean missingId;
        int loads, shows;

        @Override
        public String getProviderID() {
            return id;
        }

        @Override
        public String getIAPUID() {
            return id;
        }

        @Override
        public void setup() {
            if (missingId) {
                throw new MissingAdProviderIdException(this);
            }
        }

        @Override
        public boolean loadClip() {
            loads++;
            // hasClip follows fill on every load, so clearing fill makes the next load report no
            // clip.
            hasClip = fill;
            return fill;
        }

        @Override
        public boolean showClip() {
            // Showing uses up the clip and reports a completed video worth getAmount(), passing
            // false as the second flag.
            if (!hasClip) {
                return false;
            }
            hasClip = false;
            shows++;
            videoCompleted(getAmount(), false);
            return true;
        }

        @Override
        protected BaseAdManager.GridParams newGridParams() {
            return new BaseAdManager.GridParams() {
            };
        }
    }

    private ClipManager clipManager;

    @Before
    public void startApp() {
        GameHost.startApp();
    }

    /** The grid names the providers in order, with the given clip caps. */
    private void setUp(String caps, Clips... providers) throws Exception {
        StringBuilder names = new StringBuilder();
        for (Clips clips : providers) {
            BaseClipManager.availableProviders.put(clips.id, clips);
            // Builds the quoted ids with commas between them, e.g. "test-clips-1","test-clips-2",
            // which fixes the waterfall order.
            names.append(names.length() == 0 ? "" : ",").append('"').append(clips.id).append('"');
        }
        // Stored under "jsonResponse" before the ClipManager is built, so setup finds these
        // providers and caps.
        Util.storeData(MainActivity.getInstance(), "jsonResponse",
                "{\"adRewardsProviders\":[" + names + "],\"ad\":{\"rewardedClipsCaps\":{" + caps + "}}}");
        clipManager = new ClipManager();
        clipManager.setup();
    }

    /** Loads and waits for the manager's thread to be done. */
    private boolean load() {
        clipManager.loadClip();
        return clipManager.haveClip();
    }

    /** Shows as the game does, off the main thread. */
    private boolean show() throws Exception {
        final boolean[] shown = new boolean[1];
        Thread thread = new Thread() {
            @Override
            public void run() {
                shown[0] = clipManager.showClip();
            }
        };
        thread.start();
        // The join is bounded at 5 s; a show that has not returned by then counts as false.
        thread.join(5000);
        return shown[0];
    }

    /**
     * For example, cap("!*", 2, 1) gives "!*":{"maxImpressions":2,"intervalHours":1.0}, because
     * the double prints with a decimal point.
     */
    private static String cap(String id, int max, double hours) {
        return "\"" + id + "\":{\"maxImpressions\":" + max + ",\"intervalHours\":" + hours + "}";
    }

    @Test
    public void theWaterfallGoesPastProvidersWithoutAClipOrTheirIds() throws Exception {
        Clips noId = new Clips();
        noId.missingId = true;
        Clips empty = new Clips();
        empty.fill = false;
        Clips full = new Clips();
        setUp("", noId, empty, full);

        assertTrue(load());
        // noId throws MissingAdProviderIdException in setup and is never loaded; empty is tried
        // once and fails, then full is loaded.
        assertEquals(0, noId.loads);
        assertEquals(1, empty.loads);
        assertEquals(1, full.loads);
        assertTrue(show());
        assertEquals(1, full.shows);
        assertFalse(clipManager.haveClip());

        // With no provider able to fill, load reports no clip and show fails.
        full.fill = false;
        assertFalse(load());
        assertFalse(show());
    }

    @Test
    public void anApplovinClipWatchedToItsEndAndLeftForANewIntentIsRewarded() throws Exception {
        ApplovinClips clips = new ApplovinClips(false);
        // AppLovin shows the clip and plays it to its end; the app is opened anew before it hides.
        clips.adDisplayed(null);
        clips.videoPlaybackBegan(null);
        clips.videoPlaybackEnded(null, 100, true);
        clips.onNewIntent();
        // The reward reaches the game as a native call naming the provider ApplovinClips with
        // true.
        assertTrue(GameHost.called("native_libO7_OnVideoRewardedAdShown(true, \"ApplovinClips\")"));
    }

    @Test
    public void aHardCapEndsAProvidersClipsWithinItsTimeFrame() throws Exception {
        Clips clips = new Clips();
        // One clip shown two hours ago is out of the hour the cap counts.
        Util.storeData(MainActivity.getInstance(), BaseClipManager.class.getName() + "$CapData",
                "{\"capData\":{\"" + clips.id + "\":[" + (System.currentTimeMillis() - 2 * 3600 * 1000L) + "]}}");
        // The "!*" key caps this provider at 2 clips per hour; the old impression is outside that
        // hour, so two more clips are allowed.
        setUp(cap("!*", 2, 1), clips);

        assertTrue(load());
        assertTrue(show());
        assertTrue(load());
        assertTrue(show());
        // The third load fails without loading the provider at all, so loads stays at 2.
        assertFalse(load());
        assertEquals(2, clips.loads);
    }

    @Test
    public void aSoftCappedProviderWaitsWhileOthersHaveClips() throws Exception {
        Clips first = new Clips();
        Clips second = new Clips();
        // Only the first provider is capped, at 1 clip per hour.
        setUp(cap(first.id, 1, 1), first, second);

        assertTrue(load());
        assertTrue(show());
        assertEquals(1, first.shows);

        // Capped, the first provider goes behind the second.
        assertTrue(load());
        // The capped first provider is not even loaded while the second can fill.
        assertEquals(1, first.loads);
        assertTrue(show());
        assertEquals(1, second.shows);

        // With no clip elsewhere, the cap gives way.
        second.fill = false;
        assertTrue(load());
        // When the second cannot fill, the first is loaded again and shows a second clip within
        // the same hour.
        assertEquals(2, first.loads);
        assertTrue(show());
        assertEquals(2, first.shows);
    }
}
