package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.service.RewardingServiceReceiver;

import com.soltavia.swampattack.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The rules of claiming rewards in the publisher, with its configuration from the backend
 * stand-in: which claim data gives a reward, how much, and which fails.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPublisherTest {

    private static final String ADVERTISER = "com.example.advertiser";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private Application app;
    private DefaultPublisher publisher;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reengagement config and the notification assets are what let the publisher schedule
        // the alarm that the reengagement test fires.
        GameHost.write(folder.getRoot(), "rest/publisher/v4/devices", "{\"enabled\": true, \"lastResponseTs\": 1, \"refreshInterval\": 3600,"
                + " \"exchangeRate\": 2, \"maxCappedAmount\": 50, \"serverRewardsEnabled\": false,"
                + " \"localAsyncRewardsEnabled\": true, \"rewardStrategies\": [\"LOCAL_SYNC\", \"LOCAL_ASYNC\"],"
                + " \"reengagementConfig\": {\"randomNotificationsEnabled\": true, \"baseAmount\": 10},"
                + " \"rewardNotificationAssets\": {\"icon\": \"icon\", \"smallIcon\": \"icon\", \"sound\": \"sound\", \"color\": \"#FF2E7D32\"},"
                + " \"installedAdvertisers\": [" + advertiser(ADVERTISER) + ", " + advertiser("com.example.gone") + "]}");
        backend = BackendServer.start(folder.getRoot());
        Utils.overrideBackendUrl(app, backend.getBaseUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-android-id");
        // Only ADVERTISER is installed; com.example.gone stays listed in the configuration but
        // absent from the package manager.
        PackageInfo installed = new PackageInfo();
        installed.packageName = ADVERTISER;
        shadowOf(app.getPackageManager()).installPackage(installed);

        publisher = new DefaultPublisher();
        publisher.setContext(app);
        publisher.setApiKey("publisher-key");
        // Only onFinish sets this, so a start that errors or is cancelled leaves null and fails
        // after the 10 s wait.
        final Boolean[] started = new Boolean[1];
        publisher.start(new TaskFeedback<Boolean>() {
            public void onStart() {
            }

            public void onCancel() {
            }

            public void onResults(Boolean results) {
            }

            public void onFinish(Boolean enabled) {
                started[0] = enabled;
            }

            public void onError(Exception e) {
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (started[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Boolean.TRUE, started[0]);
    }

    /**
     * Builds one installedAdvertisers entry, using the id as both applicationId and name, with
     * only the LOCAL_SYNC strategy.
     */
    private static String advertiser(String id) {
        return "{\"applicationId\": \"" + id + "\", \"name\": \"" + id + "\", \"assets\": {},"
                + " \"clickUrl\": \"http://127.0.0.1/click\", \"rewardStrategies\": [\"LOCAL_SYNC\"]}";
    }

    @After
    public void tearDown() {
        publisher.stop();
        backend.stop();
    }

    /** The rewards that claiming the claim data gives. */
    private List<Reward> claim(ClaimData data) throws InterruptedException {
        // Null data claims with a null URI; the tests use this to collect only rewards that
        // arrived by notification or broadcast.
        Uri uri = data == null ? null : Uri.parse("pub://start?bee7claimdata=" + Utils.encodeToBase64(data.toJson().toString()));
        final List<Reward> rewards = new ArrayList<Reward>();
        // Any of onCancel, onFinish or onError ends the wait; rewards are taken from onResults,
        // and the collection given to onFinish is not read.
        final boolean[] done = new boolean[1];
        publisher.claimAllRewards(uri, new TaskFeedback<RewardCollection>() {
            public void onStart() {
            }

            public void onCancel() {
                done[0] = true;
            }

            public void onResults(RewardCollection results) {
                for (Reward reward : results) {
                    rewards.add(reward);
                }
            }

            public void onFinish(RewardCollection all) {
                done[0] = true;
            }

            public void onError(Exception e) {
                done[0] = true;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The claim must reach a final callback within 10 s.
        assertTrue("the claim did not end", done[0]);
        return rewards;
    }

    @Test
    public void claimDataGivesItsRewardOnceAndCapped() throws Exception {
        // Claim data from ADVERTISER for this app as publisher, worth 30 points.
        ClaimData data = new ClaimData(ADVERTISER, app.getPackageName(), 30);
        List<Reward> rewards = claim(data);
        assertEquals(1, rewards.size());
        assertEquals(30, rewards.get(0).getBee7Points());
        // 30 points at exchange rate 2 give 60 in virtual currency.
        assertEquals(60, rewards.get(0).getVirtualCurrencyAmount());
        assertEquals(ADVERTISER, rewards.get(0).getAppId());

        // the same claim data again
        assertEquals(0, claim(data).size());

        // over the configuration's maximum per reward
        rewards = claim(new ClaimData(ADVERTISER, app.getPackageName(), 80));
        // 80 points are cut to maxCappedAmount 50, and 50 × 2 give 100 in currency.
        assertEquals(50, rewards.get(0).getBee7Points());
        assertEquals(100, rewards.get(0).getVirtualCurrencyAmount());
    }

    @Test
    public void claimsFailForAnotherPublisherAnAppNotInstalledOrNoPoints() throws Exception {
        // The claim names a different publisher package, so it gives no reward.
        assertEquals(0, claim(new ClaimData(ADVERTISER, "com.example.otherpublisher", 30)).size());
        // The advertiser is listed in the configuration but not installed, so it gives no reward.
        assertEquals(0, claim(new ClaimData("com.example.gone", app.getPackageName(), 30)).size());
        // Zero points give no reward.
        assertEquals(0, claim(new ClaimData(ADVERTISER, app.getPackageName(), 0)).size());
        // none of these spent the claim of a good one
        assertEquals(1, claim(new ClaimData(ADVERTISER, app.getPackageName(), 10)).size());
    }

    @Test
    public void aReengagementNotificationGivesAHiddenRewardAtTheNextClaim() throws Exception {
        // the publisher scheduled its notifications when it started; the first one fires
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Takes the earliest scheduled alarm; the intent saved in its PendingIntent must carry the
        // reengagement action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm != null);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReengageNotificationManager.ACTION_REENGAGE_NOTIFICATION, fired.getAction());
        // Broadcasting that intent by hand stands for the alarm going off, and idling lets the
        // receiver run on the main looper.
        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();

        // The reward the notification left is handed out by a claim with no claim data, and it is
        // marked hidden.
        List<Reward> rewards = claim(null);
        assertEquals(1, rewards.size());
        assertTrue(rewards.get(0).isHidden());
    }

    @Test
    public void anUnknownRollInThePromoConfigurationKeepsClaimsWorking() throws Exception {
        // The promo configuration holds a value the code may not know, BOUNCE; a normal claim
        // after it must still give its one reward.
        publisher.updatePromoConfiguration("{\"pc\": {\"gWC\": {\"lO\": \"BOUNCE\"}}}");
        assertEquals(1, claim(new ClaimData(ADVERTISER, app.getPackageName(), 10)).size());
    }

    @Test
    public void twoPendingRewardsOfOneAppAreSummedOnce() throws Exception {
        // the advertiser sends two rewards in the background; they wait for the next claim
        for (int points : new int[] {10, 20}) {
            ClaimData data = new ClaimData(ADVERTISER, app.getPackageName(), points);
            app.sendBroadcast(new Intent(RewardingServiceReceiver.ACTION_REWARD).putExtra("claimData",
                    "pub://start?bee7claimdata=" + Utils.encodeToBase64(data.toJson().toString())));
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Reward> rewards = claim(null);
        // The 10 and 20 point rewards from the same app come back as one reward of 30 points.
        assertEquals(1, rewards.size());
        assertEquals(30, rewards.get(0).getBee7Points());
    }
}
