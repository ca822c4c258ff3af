/*
 * Tests interstitials and rewarded ads under Robolectric in three groups. The first starts the
 * game against a BackendServer whose grid is written into a temporary folder, drives it through
 * libO7 calls, and counts the pause and resume callbacks that LoaderAPI records. The second builds
 * adapters by hand and runs NonRewardedWaterfallAdSelector, checking the events that both logger
 * kinds append to the shared events list. The third shows single adapters and records what the
 * caller is told. startWithGrid must run before call, and setUpWaterfall before adapter, select or
 * show. The static failure flags on AdRequest and MoPubView are reset after every test.
 */
package com.soltavia.swampattack;

import static com.soltavia.swampattack.GameHost.waitFor;
import static com.soltavia.swampattack.GameHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.AdOpenCloseCallback;
import com.ixtenix.ads.adapters.AdmobNonRewardedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.InMobiNonRewardedAdapter;
import com.ixtenix.ads.adapters.LeadboltNonRewardedAdapter;
import com.ixtenix.ads.adapters.MoPubNonRewardedAdapter;
import com.ixtenix.ads.adapters.MobvistaRewardedAdapter;
import com.ixtenix.ads.adapters.SupersonicRewardedAdapter;
import com.ixtenix.ads.configuration.InterstitialConfig;
import com.ixtenix.ads.events.NonRewardedEventHandler;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7AdapterInfo;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.selectors.NonRewardedWaterfallAdSelector;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.util.Util;
import com.mopub.mobileads.MoPubErrorCode;
import com.ixtenix.movingeye.swampattack.Main;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import backend.BackendServer;

/**
 * Interstitials from the started app through libO7, with the ad configuration the backend
 * stand-in's grid gives; then the waterfall's selection rules and the interstitial limits.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The grid file's path under the backend folder, which is what the app downloads as its grid.
     */
    private static final String GRID_PATH = "rest/talkingFriends/v3/Android";
    /**
     * The events endpoint; startWithGrid writes "ok" there so the app's event posts are accepted.
     */
    private static final String EVENTS_PATH = "rest/data/1/events";
    /**
     * The exact callback texts LoaderAPI records when the game is paused or restored; one PAUSE
     * before one RESUME marks one shown interstitial.
     */
    private static final String PAUSE = "native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PauseApp + ")";
    private static final String RESUME = "native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private ActivityController<Main> app;
    private final libO7 lib = new libO7();
    /**
     * Synchronized because the loggers add to it from the selector's executor thread and from the
     * main thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        // app stays null in the tests that only build a waterfall by hand.
        if (app != null) {
            // Pausing stops the interstitial fetcher, which would go on into the next test.
            app.pause().stop().destroy();
        }
        if (backend != null) {
            backend.stop();
        }
        // These static flags make ad requests fail or go unanswered; resetting them keeps one
        // test's failure mode out of the next.
        AdRequest.standInLoadError = null;
        AdRequest.standInNoAnswer = false;
        MoPubView.standInLoadError = null;
    }

    /** The ad part of the grid: the interstitial providers and the interstitial rules. */
    private static String ads(String providers, String rules) {
        // The leading comma lets the result follow the grid's other fields directly; for example
        // ads(ADMOB, RULES) adds the provider list and an "ad" object whose "aC" holds RULES.
        return ",\"fullPageAdProviders\":[" + providers + "],\"ad\":{\"iLTS\":5,\"aC\":{" + rules + "}}";
    }

    /**
     * A JSON string whose content is the provider name, a colon, then escaped JSON; the part
     * before the colon is what getAdProviderBEIdentifier later returns.
     */
    private static final String ADMOB = "\"admob:{\\\"iT\\\":\\\"sdk\\\",\\\"placement\\\":\\\"ca-app-pub-1/2\\\"}\"";
    /**
     * The tests below change RULES with exact text replacements, so those substrings must stay as
     * written. With this "iSTs" entry, a move from map to level allows an interstitial and a move
     * from level to map does not.
     */
    private static final String RULES = "\"fIPT\":0,\"fIPSS\":0,\"iSTs\":[{\"f\":\"map\",\"t\":\"level\"}],\"iTs\":[\"0\"],\"iPTs\":[\"0\"]";

    /**
     * Each call gets a fresh folder, so grids from earlier tests are never served.
     */
    private void startWithGrid(String ads) throws Exception {
        File dir = tmp.newFolder();
        write(dir, GRID_PATH, "{\"grid\":{\"timestamp\":1},\"reportingId\":\"r1\",\"activeEventGroups\":[\"ads\",\"game\"]" + ads + "}");
        write(dir, EVENTS_PATH, "ok");
        backend = BackendServer.start(dir);
        GameHost.pointAt(backend);
        app = GameHost.startApp();
        // Waits for the stored grid response, then 200 ms more before the test starts calling into
        // the app.
        waitFor(() -> Util.haveData(MainActivity.getInstance(), "jsonResponse"), 30000);
        GameHost.sleep(200);
    }

    /**
     * True once some request to the events path contains the text.
     */
    private boolean requested(String text) {
        return GameHost.requested(backend, EVENTS_PATH, text);
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    /**
     * Counts exact matches among all callbacks recorded so far, so repeats of PAUSE or RESUME are
     * visible.
     */
    private static int count(String callback) {
        return Collections.frequency(LoaderAPI.getCallbacks(), callback);
    }

    // ---------------------------------------------------------------- the job through libO7

    @Test
    public void interstitialIsFetchedAndShownWithTheGamePausedAroundIt() throws Exception {
        startWithGrid(ads(ADMOB, RULES));
        // isAdReady answers 1 only after a provider has fetched an ad.
        waitFor(() -> call("libO7_isAdReady").equals(1), 30000);

        // Map then level is the one page change RULES allows.
        call("libO7_SetPage \"map\"");
        call("libO7_SetPage \"level\"");
        call("libO7_ShowAd");
        waitFor(() -> count(RESUME) == 1, 5000);
        List<String> callbacks = LoaderAPI.getCallbacks();
        // Checks that the game was paused before it was restored around the ad.
        assertTrue(callbacks.indexOf(PAUSE) < callbacks.indexOf(RESUME));
        // The shown ad is spent, and no new one is ready straight after the close.
        assertEquals(0, call("libO7_isAdReady"));

        // A "flush" event pushes the queued interstitial events out to the backend.
        call("libO7_BQEvent \"flush\" \"game\" \"\" true false");
        waitFor(() -> requested("interstitial-waterfall-started") && requested("interstitial-loaded")
                && requested("interstitial-shown") && requested("interstitial-closed"), 10000);
    }

    // ---------------------------------------------------------------- interstitial limits

    @Test
    public void interstitialOnlyOnAnAllowedPageChangeAndNotBeforeItsTimeout() throws Exception {
        // A second "iTs" entry of 3600 lets the first interstitial show at once and makes the next
        // one wait, per the assertion below, an hour.
        startWithGrid(ads(ADMOB, RULES.replace("\"iTs\":[\"0\"]", "\"iTs\":[\"0\",\"3600\"]")));
        waitFor(() -> call("libO7_isAdReady").equals(1), 30000);

        // Level to map is not an allowed change, so ShowAd shows nothing and the fetched ad stays
        // ready.
        call("libO7_SetPage \"level\"");
        call("libO7_SetPage \"map\"");
        call("libO7_ShowAd");
        GameHost.sleep(300);
        assertEquals("the move from level to map allows none", 0, count(PAUSE));
        assertEquals(1, call("libO7_isAdReady"));

        // The page was map, so moving to level is allowed and the waiting ad is shown.
        call("libO7_SetPage \"level\"");
        call("libO7_ShowAd");
        waitFor(() -> count(RESUME) == 1, 5000);

        // Waits for the next fetch so that only the timeout can hold the second ad back.
        waitFor(() -> call("libO7_isAdReady").equals(1), 30000);
        call("libO7_SetPage \"map\"");
        call("libO7_SetPage \"level\"");
        call("libO7_ShowAd");
        GameHost.sleep(300);
        // Still one PAUSE, because the second ad fell within the 3600 window.
        assertEquals("the second interstitial waits an hour", 1, count(PAUSE));
    }

    @Test
    public void nothingIsFetchedInTheInitialSilence() throws Exception {
        // With these two values, no ad is ready after six seconds and ShowAd pauses nothing.
        startWithGrid(ads(ADMOB, RULES.replace("\"fIPT\":0,\"fIPSS\":0", "\"fIPT\":3600,\"fIPSS\":2")));
        GameHost.sleep(6000);
        assertEquals(0, call("libO7_isAdReady"));
        call("libO7_SetPage \"map\"");
        call("libO7_SetPage \"level\"");
        call("libO7_ShowAd");
        assertEquals(0, count(PAUSE));
    }

    @Test
    public void anIncompleteConfigurationFetchesNothing() throws Exception {
        // The removal includes the leading comma, so the JSON stays valid and only "iPTs" goes
        // missing.
        startWithGrid(ads(ADMOB, RULES.replace(",\"iPTs\":[\"0\"]", "")));
        GameHost.sleep(6000);
        assertEquals(0, call("libO7_isAdReady"));
        call("libO7_ShowAd");
        assertEquals(0, count(PAUSE));
    }

    // ---------------------------------------------------------------- the settings screen

    private static final String MOPUB = "\"mopub:{\\\"iT\\\":\\\"sdk\\\",\\\"placement\\\":\\\"m1\\\"}\"";

    @Test
    public void settingsScreenListsTheGridsProvidersAndItsChoiceIsTheWaterfall() throws Exception {
        startWithGrid(ads(ADMOB + "," + MOPUB, RULES));
        // Both grid providers must be registered before the settings screen reads them.
        waitFor(() -> com.ixtenix.ads.O7Ads.getInterstitials().getGridAndRegisteredProviders().size() == 2, 30000);
        Preferences screen = Robolectric.buildActivity(Preferences.class).create().start().resume().get();
        ListPreference interstitials = (ListPreference) screen.findPreference("interstitialProvidersManualList");
        // The first entry picks the grid's own order; the rest follow the grid order, so index 2
        // is mopub.
        assertEquals(Arrays.asList("Grid defined", "admob", "mopub"), Arrays.asList(interstitials.getEntries()));
        assertTrue(screen.findPreference("bannerProvidersManualList") instanceof ListPreference);
        assertTrue(screen.findPreference("clipProvidersManualList") instanceof ListPreference);
        assertTrue(screen.findPreference("devBackend") instanceof CheckBoxPreference);
        assertTrue(screen.findPreference("debugInfo").getSummary().toString().endsWith("is Purchase: false"));

        // Choosing mopub here affects only fetches that start after the choice.
        interstitials.setValue(interstitials.getEntryValues()[2].toString());
        // The choice holds from the next fetch on, so an ad fetched before it is shown first.
        waitFor(() -> call("libO7_isAdReady").equals(1), 30000);
        call("libO7_SetPage \"map\"");
        call("libO7_SetPage \"level\"");
        call("libO7_ShowAd");
        waitFor(() -> count(RESUME) == 1, 5000);
        // Waits for the fetch that follows the choice, which uses only mopub.
        waitFor(() -> call("libO7_isAdReady").equals(1), 30000);
        List<BaseAdapter> providers = com.ixtenix.ads.O7Ads.getInterstitials().getGridAndRegisteredProviders();
        assertEquals(1, providers.size());
        assertEquals("mopub", providers.get(0).getAdProviderBEIdentifier());
    }

    /** In debug mode "..." opens the settings screen with the purchase flag; a choice shows as its summary. */
    @Test
    public void debugButtonOpensTheSettingsScreenWhereAChoiceShows() throws Exception {
        // The debug buttons are made during startup while DEVEL is on; finally resets it even if
        // startup throws, so later tests run without it.
        AppConfig.DEVEL = true;
        try {
            startWithGrid(ads(ADMOB + "," + MOPUB, RULES));
        } finally {
            AppConfig.DEVEL = false;
        }
        waitFor(() -> com.ixtenix.ads.O7Ads.getInterstitials().getGridAndRegisteredProviders().size() == 2, 30000);
        // Sets the purchase flag that the debugInfo summary shows.
        call("libO7_SetDidUserBuyAnything true");
        MainActivity main = MainActivity.getInstance();
        ViewGroup buttons = main.findViewById(android.R.id.content).findViewWithTag("debug_ads_btns_layout");
        // The second child of the debug layout is the "..." button.
        buttons.getChildAt(1).performClick();
        // Robolectric records the activity that was started for a result instead of starting it,
        // so the test builds it itself from the same intent.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(Preferences.RC_ACTIVITY, opened.requestCode);
        Preferences screen = Robolectric.buildActivity(Preferences.class, opened.intent).create().start().resume().get();
        assertTrue(screen.findPreference("debugInfo").getSummary().toString().endsWith("is Purchase: true"));
        ListPreference interstitials = (ListPreference) screen.findPreference("interstitialProvidersManualList");
        interstitials.setValue(interstitials.getEntryValues()[2].toString());
        // After a choice, the list's summary shows the chosen provider.
        assertEquals("mopub", String.valueOf(interstitials.getSummary()));
    }

    // ---------------------------------------------------------------- the waterfall

    private Activity activity;
    private AgeGateInfo ageGateInfo;
    private NonRewardedWaterfallAdSelector selector;

    /**
     * Each call builds a new activity, AgeGateInfo and selector. The selector's logger writes the
     * same "<event id> [params]" text that logged searches.
     */
    private void setUpWaterfall(O7AdInfo adInfo) {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        ageGateInfo = new AgeGateInfo(adInfo, activity);
        O7EventLogger logger = new O7EventLogger() {
            @Override
            public void logEvent(O7EventType eventType, String... params) {
                events.add(eventType.getID() + " " + Arrays.asList(params));
            }
        };
        selector = new NonRewardedWaterfallAdSelector(HandlerFactory.createUiHandler(), activity, ageGateInfo,
                new NonRewardedEventHandler(logger));
    }

    /**
     * Gives the adapter its grid parameters, uses its name as the backend identifier so logged can
     * match it, and shares the test's age gate.
     */
    private <T extends BaseAdapter> T adapter(T adapter, String params) {
        adapter.setGridParams(params);
        adapter.setAdProviderBEIdentifier(adapter.getName());
        adapter.setAgeGateInfo(ageGateInfo);
        adapter.setEventHandler(new NonRewardedEventHandler(new O7EventLogger() {
            @Override
            public void logEvent(O7EventType eventType, String... params) {
                events.add(eventType.getID() + " " + Arrays.asList(params));
            }
        }));
        return adapter;
    }

    /** Runs the waterfall off the main thread, which runs what the adapters post. */
    private BaseAdapter select(InterstitialConfig config, BaseAdapter... adapters) throws Exception {
        // The test thread polls with GameHost.sleep instead of blocking in get, so it keeps
        // running what the adapters post; get runs only once the future is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<BaseAdapter> selected = executor.submit(() -> selector.selectAd(activity, config, Arrays.asList(adapters)));
            while (!selected.isDone()) {
                GameHost.sleep(20);
            }
            return selected.get();
        } finally {
            // shutdown in finally ends the executor's thread even when the selection throws.
            executor.shutdown();
        }
    }

    /**
     * True if some event starts with the id and a space and contains every param as a substring;
     * for example "admob," matches the list item "admob" but not "admob-13plus" or "admob-2nd".
     */
    private boolean logged(String event, String... params) {
        for (String e : events) {
            boolean all = e.startsWith(event + " ");
            for (String p : params) {
                all &= e.contains(p);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void waterfallTakesTheFirstProviderThatLoadsAfterANoFill() throws Exception {
        // The null advertising id matters later: with the gate passed, it makes interest-based ads
        // opt out on the phone.
        setUpWaterfall(new O7AdInfo(null, true));
        // MoPub is first by grid index and answers NO_FILL, so the waterfall must go on to AdMob.
        MoPubView.standInLoadError = MoPubErrorCode.NO_FILL;
        BaseAdapter mopub = adapter(new MoPubNonRewardedAdapter(activity, "mopub", O7AdType.INTERSTITIAL), "{\"placement\":\"m1\"}");
        mopub.setGridIndex(1);
        BaseAdapter admob = adapter(new AdmobNonRewardedAdapter(activity, "admob", O7AdType.INTERSTITIAL), "{\"placement\":\"a1\"}");
        admob.setGridIndex(2);

        assertSame(admob, select(new InterstitialConfig(), mopub, admob));
        assertTrue(logged("interstitial-load-failed", "mopub", "NO_FILL"));
        assertTrue(logged("interstitial-loaded", "admob", "p4, 2"));
        // The failure must be logged before the load, proving the providers were tried in order.
        assertTrue(events.indexOf(events.stream().filter(e -> e.startsWith("interstitial-load-failed")).findFirst().get())
                < events.indexOf(events.stream().filter(e -> e.startsWith("interstitial-loaded")).findFirst().get()));
    }

    @Test
    public void waterfallEndsWithoutAnAdWhenAllFailOrTimeOut() throws Exception {
        setUpWaterfall(new O7AdInfo(null, true));
        MoPubView.standInLoadError = MoPubErrorCode.NO_FILL;
        // AdMob gets no answer at all, so only the one-second load timeout set below ends its
        // turn.
        AdRequest.standInNoAnswer = true;
        InterstitialConfig config = new InterstitialConfig();
        config.ad.interstitialLoadTimeoutSeconds = 1;
        BaseAdapter admob = adapter(new AdmobNonRewardedAdapter(activity, "admob", O7AdType.INTERSTITIAL), "{\"placement\":\"a1\"}");
        BaseAdapter mopub = adapter(new MoPubNonRewardedAdapter(activity, "mopub", O7AdType.INTERSTITIAL), "{\"placement\":\"m1\"}");

        // With both providers failed, the selection ends with null instead of waiting.
        assertNull(select(config, admob, mopub));
        assertTrue(admob.isTimeoutCalled());
        assertTrue(logged("interstitial-load-failed", "admob", "TIMEOUT"));
        assertTrue(logged("interstitial-load-failed", "mopub", "NO_FILL"));
    }

    @Test
    public void waterfallSkipsProvidersTheUserMayNotGetWithTheReason() throws Exception {
        setUpWaterfall(new O7AdInfo(null, true));
        // An interest-based adapter is skipped while the age gate has not been passed.
        BaseAdapter iba = adapter(new AdmobNonRewardedAdapter(activity, "admob-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.ADMOB), "{\"placement\":\"a13\"}");
        // Null grid parameters leave no placement, so this adapter is skipped as
        // placement-missing.
        BaseAdapter noPlacement = adapter(new AdmobNonRewardedAdapter(activity, "admob-2nd", O7AdType.INTERSTITIAL), null);
        BaseAdapter limited = adapter(new AdmobNonRewardedAdapter(activity, "admob", O7AdType.INTERSTITIAL), "{\"placement\":\"a1\"}");
        // An age limit of 18 skips this adapter while the user's age is unknown.
        limited.setAdProviderAgeLimit(18);

        assertNull(select(new InterstitialConfig(), iba, noPlacement, limited));
        assertTrue(logged("interstitial-request-skipped", "admob-13plus", "age-gate-failed"));
        assertTrue(logged("interstitial-request-skipped", "admob-2nd", "placement-missing"));
        // The trailing comma keeps this check from matching the "admob-13plus" or "admob-2nd"
        // events.
        assertTrue(logged("interstitial-request-skipped", "admob,", "specific-age-gate-limit"));

        events.clear();
        // Passes the gate as a 30-year-old, so the age gate no longer blocks and the missing
        // advertising id is what skips the adapter.
        ageGateInfo.setAgeGateState(AgeGateState.AGE_GATE_PASSED, Calendar.getInstance().get(Calendar.YEAR) - 30);
        assertNull(select(new InterstitialConfig(), iba));
        assertTrue("no advertising id: the phone opts out", logged("interstitial-request-skipped", "iba-opt-out-phone"));

        // With an advertising id and the gate passed at 30, an interest-based adapter with limit
        // 18 is chosen.
        setUpWaterfall(new O7AdInfo("ad-id", false));
        ageGateInfo.setAgeGateState(AgeGateState.AGE_GATE_PASSED, Calendar.getInstance().get(Calendar.YEAR) - 30);
        BaseAdapter allowed = adapter(new AdmobNonRewardedAdapter(activity, "admob-13plus", O7AdType.INTERSTITIAL)
                .enableIBAMode(AdNetworkName.ADMOB), "{\"placement\":\"a13\"}");
        allowed.setAdProviderAgeLimit(18);
        assertSame(allowed, select(new InterstitialConfig(), allowed));
        // Turning ad tracking off in the settings skips the same adapter again.
        ageGateInfo.setAdTrackingEnabledStatus(false);
        assertNull(select(new InterstitialConfig(), allowed));
        assertTrue(logged("interstitial-request-skipped", "iba-opt-out-settings"));
    }

    @Test
    public void unreadableOrUnknownProvidersAreLeftOutOfTheWaterfall() throws Exception {
        // An unreadable entry and an unknown name are dropped, and admob keeps its place in the
        // list: broken 1, nosuch 2, admob 3.
        startWithGrid(ads("\"broken:{not json\",\"nosuch:{\\\"iT\\\":\\\"sdk\\\"}\"," + ADMOB, RULES));
        waitFor(() -> call("libO7_isAdReady").equals(1), 30000);
        List<BaseAdapter> providers = com.ixtenix.ads.O7Ads.getInterstitials().getGridAndRegisteredProviders();
        assertEquals(1, providers.size());
        assertEquals("admob", providers.get(0).getAdProviderBEIdentifier());
        assertEquals(3, providers.get(0).getGridIndex());
        // No event sent to the backend names the unreadable entry.
        assertFalse(requested("broken"));
    }

    // ---------------------------------------------------------------- what an adapter reports to its caller

    /** Shows the adapter with a caller that notes each show failure and close. */
    private List<String> show(BaseAdapter adapter) {
        // The list fills as the adapter calls back, so the test idles before reading it.
        List<String> calls = new ArrayList<>();
        adapter.show(activity, new AdOpenCloseCallback() {
            @Override public void softPause(com.ixtenix.ads.interfaces.O7AdInfo info) { }
            @Override public void softResume(com.ixtenix.ads.interfaces.O7AdInfo info) { }
            @Override public void onAdShownFail(O7AdType adType) { calls.add("show failed"); }
            @Override public void onAdShown(O7AdapterInfo info) { }
            @Override public void onAdClosed(O7AdapterInfo info, boolean rewarded) { calls.add("closed, rewarded " + rewarded); }
            @Override public void onAdClicked(O7AdapterInfo info) { }
        });
        return calls;
    }

    @Test
    public void anInMobiInterstitialThatFailsToDisplayTellsTheCallerTheShowFailed() throws Exception {
        setUpWaterfall(new O7AdInfo(null, true));
        // The placement is given as a JSON number.
        InMobiNonRewardedAdapter inMobi = adapter(new InMobiNonRewardedAdapter(activity, "inmobi", O7AdType.INTERSTITIAL), "{\"placement\":1}");
        inMobi.fetch(activity);
        GameHost.idle();
        List<String> calls = show(inMobi);
        // Calls the adapter's display-failure callback by hand after show, as the network would.
        inMobi.onAdDisplayFailed(null); // the network's answer to the show
        GameHost.idle();
        assertTrue(calls.toString(), calls.contains("show failed"));
    }

    @Test
    public void aMobvistaVideoClosedBeforeTheRewardIsVerifiedIsNotRewarded() throws Exception {
        setUpWaterfall(new O7AdInfo(null, true));
        MobvistaRewardedAdapter mobvista = adapter(new MobvistaRewardedAdapter(activity, "mobvista", O7AdType.REWARDED),
                "{\"appId\":\"a\",\"sign\":\"s\",\"unitId\":\"u\"}");
        mobvista.fetch(activity);
        GameHost.idle();
        List<String> calls = show(mobvista); // the stand-in's video plays to the end, its reward verified
        GameHost.idle();
        // A second close that reports no verified reward must reach the caller as unrewarded.
        mobvista.onAdClose(false, "Virtual Item", 1); // a video closed early
        GameHost.idle();
        // The exact order shows each close was reported once, with its own reward state.
        assertEquals(Arrays.asList("closed, rewarded true", "closed, rewarded false"), calls);
    }

    @Test
    public void aLeadboltModuleThatFailsToShowTellsTheCallerTheShowFailed() throws Exception {
        setUpWaterfall(new O7AdInfo(null, true));
        LeadboltNonRewardedAdapter leadbolt = adapter(new LeadboltNonRewardedAdapter(activity, "leadbolt", O7AdType.INTERSTITIAL),
                "{\"appId\":\"a\",\"placement\":\"p\"}");
        leadbolt.fetch(activity);
        GameHost.idle();
        show(leadbolt); // the cached module is shown
        GameHost.idle();
        // The first show used the only cached module, so this show fails while showing.
        List<String> calls = show(leadbolt); // nothing cached is left, so it fails while showing
        GameHost.idle();
        assertEquals(Arrays.asList("show failed"), calls);
    }

    @Test
    public void anIronSourceRewardThatComesAfterTheCloseIsPaid() throws Exception {
        setUpWaterfall(new O7AdInfo(null, true));
        SupersonicRewardedAdapter ironSource = adapter(new SupersonicRewardedAdapter(activity, "supersonic", O7AdType.REWARDED),
                "{\"appId\":\"a\"}");
        // The adapter is set up directly, with no fetch before the show.
        ironSource.setup(activity);
        List<String> calls = show(ironSource); // the stand-in's video rewarded, then closed
        GameHost.idle();
        // The close comes before its reward: it is first reported unrewarded, then the late reward
        // is reported as a third, rewarded close.
        ironSource.onRewardedVideoAdClosed(); // the next video's close, before its reward
        ironSource.onRewardedVideoAdRewarded(null);
        GameHost.idle();
        assertEquals(Arrays.asList("closed, rewarded true", "closed, rewarded false", "closed, rewarded true"), calls);
    }
}
