/*
 * Checks a video ad unit from load to screen under Robolectric. setUp writes a publisher device
 * configuration with one VIDEO offering under the folder that BackendServer is started on, and
 * points the SDK's backend URL at that server. The test registers callbacks on the shared
 * AdUnitManager, initializes it and loads VIDEO_AD, then pumps the main looper until a callback
 * arrives. It then shows the unit, takes the activity intent that was started, and builds that
 * activity to read the offering's name off the screen. tearDown stops the DefaultPublisher
 * singleton first and the server after it.
 */
package com.cybeto.sdk.adunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;

import com.soltavia.swampattack.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * A video ad unit loads its offer from the publisher's configuration and shows it in
 * Bee7VideoUnitActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AdUnitManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The unit id VIDEO_AD carries one offering whose name "Video Game" is the text the test
        // later expects on the screen; its click and video URLs point at 127.0.0.1.
        GameHost.write(folder.getRoot(), "rest/publisher/v4/devices", "{\"enabled\": true, \"lastResponseTs\": 1, \"refreshInterval\": 3600,"
                + " \"maxCappedAmount\": 50, \"serverRewardsEnabled\": false, \"localAsyncRewardsEnabled\": false,"
                + " \"adUnits\": {\"VIDEO_AD\": {\"type\": \"VIDEO\", \"offerings\": [{\"applicationId\": \"com.example.video\","
                + " \"name\": \"Video Game\", \"assets\": {}, \"clickUrl\": \"http://127.0.0.1/click\","
                + " \"videoPrequalConfig\": {\"videoUrl\": \"http://127.0.0.1/video.mp4\", \"videoReward\": 5}}]}}}");
        backend = BackendServer.start(folder.getRoot());
        Utils.overrideBackendUrl(app, backend.getBaseUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-android-id");
    }

    @After
    public void tearDown() {
        DefaultPublisher.getInstance().stop();
        backend.stop();
    }

    @Test
    public void aLoadedVideoUnitOpensItsScreenWithTheOffer() throws Exception {
        // Each callback adds "kind unitId", so comparing the list's toString checks both that
        // exactly one callback came and which one it was.
        final List<String> events = new ArrayList<String>();
        AdUnitManager manager = AdUnitManager.getInstance();
        manager.setAdUnitCallbacks("VIDEO_AD", new AdUnitManager.AdUnitCallbacks() {
            public void adLoaded(String unitId) {
                events.add("loaded " + unitId);
            }

            public void adLoadFailed(String unitId) {
                events.add("failed " + unitId);
            }

            public void adUnitClosed(String unitId) {
                events.add("closed " + unitId);
            }

            public void adRewarded(String unitId, Reward reward) {
                events.add("rewarded " + unitId);
            }
        });
        manager.init(RuntimeEnvironment.getApplication(), "publisher-key");
        manager.loadUnit("VIDEO_AD");
        // Polls for up to 10 s: each round runs the main-looper tasks due within 100 ms of
        // Robolectric's clock, then sleeps 20 ms in real time so other threads can progress; it
        // stops at the first recorded event.
        long end = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A failed load or any extra callback gives a different string, so this also rules those
        // out.
        assertEquals("[loaded VIDEO_AD]", events.toString());

        assertTrue(manager.showUnit("VIDEO_AD"));
        // Idling runs whatever showUnit posted to the main thread before the next started activity
        // is taken from the shadow application.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Bee7VideoUnitActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is built from the very intent showUnit started, so it sees whatever
        // showUnit put into it.
        Bee7VideoUnitActivity activity = Robolectric.buildActivity(Bee7VideoUnitActivity.class, intent)
                .create().start().resume().get();
        // The view id is resolved from its resource name at run time, in the activity's own
        // package.
        TextView name = (TextView) activity.findViewById(activity.getResources()
                .getIdentifier("bee7_video_unit_offer_name", "id", activity.getPackageName()));
        assertEquals("Video Game", name.getText().toString());
    }
}
