/*
 * Android activity, extending LoaderActivity, that is the Java side of the game's libO7 bridge.
 * onCreate builds the parts in a fixed order: funnetworks' reporting, tracker and grid manager
 * first, then the interstitial manager, news plugin and ClipsHost that take them, then the sign-in
 * service. Each lifecycle method hands the event on to those parts and to EventBus listeners.
 * Methods that touch views post to the UI thread, blocking ones start their own thread, and
 * answers go back through libO7's native methods.
 */
package com.soltavia.swampattack;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.exceptions.ANRWatchDog;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.exceptions.OnTopExceptionCallback;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppDialog;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.promo.news.NewsPlugin;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.soltavia.swampattack.ads.SAAdManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The game's activity on the Marmalade loader: it sets up the app's parts, hands them the
 * lifecycle, and carries out each call that libO7 gets from the native game.
 */
public class MainActivity extends LoaderActivity {

    private static final String TAG = "MainActivity";

    /**
     * Static reference used by getInstance for the static and native-facing calls.
     */
    private static MainActivity instance;

    /** The process's ANR watchdog, one however often the activity is created. */
    private static ANRWatchDog anrWatchDog;

    public PlayServices playServices;

    // funnetworks: its grid, analytics, push and crash reporting.
    private GridManager gridManager;
    private DefaultEventLogger eventTracker;
    private PushNotifications pushNotifications;
    private TopExceptionHandler topExceptionHandler;
    /**
     * A generated view id, given both to GridManager and to the grid button, so both name the same
     * view.
     */
    private int gridButtonId;
    private ImageView gridButton;
    private Dialog gridDialog;

    // Ads: the O7 ads library and the game's interstitial rules.
    private SAAdManager adManager;

    public bee7_wrapper bee7 = new bee7_wrapper();

    // news: the promo news plugin, and whether its (auto) news is ready to show.
    private NewsPlugin newsPlugin;
    /**
     * Last value from onAutoNewsReady, returned by isNewsPending.
     */
    private boolean newsReady;

    // talkingfriends: the rewarded clips.
    private ClipsHost clipsHost;

    public static MainActivity getInstance() {
        return instance;
    }

    /** The process ends (in an emulated one, as on a host): its ANR watchdog ends with it. */
    public static void stopANRWatchDog() {
        // Interrupted and then cleared, so a later setUpFunNetworks starts a fresh watchdog.
        if (anrWatchDog != null) {
            anrWatchDog.interrupt();
            anrWatchDog = null;
        }
    }

    /**
     * The game is paused while a screen of ours covers it (the game wall, an ad).
     */
    public static void pauseApp() {
        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_PauseApp);
    }

    public static void resumeApp() {
        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_RestoreApp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so getInstance already answers while the loader starts.
        instance = this;
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // Must come first: it creates eventTracker and gridManager, which the next lines use.
        setUpFunNetworks();
        adManager = new SAAdManager(this, eventTracker);
        newsPlugin = new NewsPlugin(this);
        newsPlugin.initNews(newsController, eventTracker.getBQTracker());
        clipsHost = new ClipsHost(this, gridManager);
        clipsHost.getAdManager().setEventTracker(eventTracker);
        // From here on, every grid download sets up the clip providers through ClipsHost.
        gridManager.setAdProvidersCallback(clipsHost);
        // The debug buttons, in debug mode only: an interstitial, the settings screen, a clip.
        AdsPreferenceUtil.showDebugBtns(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                O7Ads.getInterstitials().show(MainActivity.this);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen gets the purchase flag and answers under
                // Preferences.RC_ACTIVITY through onActivityResult, which forwards it to the bus.
                startActivityForResult(new Intent(MainActivity.this, Preferences.class)
                        .putExtra(Preferences.KEY_PURCHASE, FunNetworks.getIapu()), Preferences.RC_ACTIVITY);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClip();
            }
        }, clipsHost);
        // The store the app is built for gives the sign-in service: Play games on Google Play,
        // GameCircle on Amazon.
        if ("googleplay".equals(AppConfig.STORE_GROUP)) {
            playServices = new PlayServices_Google();
        } else if ("amazon".equals(AppConfig.STORE_GROUP)) {
            playServices = new PlayServices_Amazon();
        }
        // Other store groups get no sign-in service, and every later playServices call is guarded
        // against null.
        if (playServices != null) {
            playServices.onCreate(this);
        }
        // Added here and removed in onDestroy.
        EventBus.getInstance().addListener(CommonEvents.AGEGATE_STATE_CHANGED, ageGateListener);
        // Fired after every part exists, so its listeners find them set up.
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_CREATE);
        // A push that launched the activity is handled here; later ones arrive through
        // onNewIntent.
        onPushNotificationIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventTracker.startSession();
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_START);
        if (playServices != null) {
            playServices.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push flag comes from the current intent, which onNewIntent replaces, so a resume
        // after a push-opened start checks the grid with true.
        gridManager.gridCheck(getIntent().getBooleanExtra(PUSH_EXTRA, false));
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_RESUME);
        adManager.onResume();
        newsPlugin.onAppResume();
        bee7.onResume();
        clipsHost.getClipManager().onResume();
        if (playServices != null) {
            playServices.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The bus, the parts and the sign-in service are paused before super.onPause, the reverse
        // of onResume, where super runs first.
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_PAUSE);
        adManager.onPause();
        // isFinishing tells the news plugin whether the activity is going away for good.
        newsPlugin.onAppPause(isFinishing());
        bee7.onPause();
        clipsHost.getClipManager().onPause();
        if (playServices != null) {
            playServices.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_STOP);
        // Closes the analytics session opened in onStart.
        eventTracker.endSession();
        if (playServices != null) {
            playServices.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_DESTROY);
        EventBus.getInstance().removeListener(CommonEvents.AGEGATE_STATE_CHANGED, ageGateListener);
        bee7.onDestroy();
        if (playServices != null) {
            playServices.onDestroy();
        }
        super.onDestroy();
        // Only clears the reference if it still points here, so an older activity's onDestroy does
        // not undo a newer one's onCreate.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (playServices != null) {
            playServices.onActivityResult(requestCode, resultCode, data);
        }
        // Sent after the sign-in service has seen the result, with the three arguments wrapped in
        // ActivityResult.
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME,
                new ActivityResult(requestCode, resultCode, data));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which onResume reads for the push flag.
        setIntent(intent);
        EventBus.getInstance().fireEvent(CommonEvents.MAIN_ACTIVITY_ON_NEW_INTENT, intent);
        onPushNotificationIntent(intent);
        bee7.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The back press goes first to the news plugin, then to an ad through ClipsHost, and the
        // first taker ends it. Otherwise bee7's answer decides: true lets the activity's default
        // back handling run.
        if (newsPlugin.onBackPressed()) {
            return;
        }
        if (clipsHost.onBackPressed()) {
            return;
        }
        if (bee7.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bee7.onConfigurationChanged();
    }

    /**
     * funnetworks' start: crash, non-fatal and ANR reporting, the backend's settings (the grid URL
     * prefix unless one is set already, the user id), BigQuery analytics, the age gate, the grid
     * and push.
     */
    private void setUpFunNetworks() {
        topExceptionHandler = new TopExceptionHandler(new OnTopExceptionCallback() {
            @Override
            public void safelyCloseAndFinish() {
                finish();
            }
        }, this);
        NonFatalReporting.setTopExceptionHandler(topExceptionHandler);
        NonFatalReporting.setContext(this);
        // One watchdog per process: the static field outlives a recreated activity, so only the
        // first onCreate starts one.
        if (anrWatchDog == null) {
            anrWatchDog = new ANRWatchDog();
            anrWatchDog.start();
        }
        topExceptionHandler.checkAndShowStackTrace(this);

        FunNetworks.setPackageName(getPackageName());
        FunNetworks.setVersion(Util.getVersionName(this));
        if (FunNetworks.getGridURLPrefix() == null) {
            FunNetworks.setGridURLPrefix(FunNetworks.GRID_URL_PREFIX_V2);
        }
        FunNetworks.loadUid(this);

        eventTracker = new DefaultEventLogger(this, new BigQueryTracker(this));
        GridManager.setBigQueryTracker(eventTracker.getBQTracker());
        AgeGateUtil.setEventTracker(eventTracker);

        // View.generateViewId gives an id that does not clash with the ids of the app's layouts.
        gridButtonId = View.generateViewId();
        gridManager = new GridManager(this, gridButtonId, System.currentTimeMillis());
        // Each grid-ready call tells the interstitial manager and the news plugin, then the game.
        // GridButtonLoaded is sent only when a button was already added and the grid allows it,
        // and GridIsAvailable only with a grid URL and a network. The callback uses adManager and
        // newsPlugin, which onCreate assigns only after this method returns.
        gridManager.setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
            @Override
            public void onGridReady() {
                adManager.onGridReady();
                newsPlugin.onGridReady();
                if (gridButton != null && gridManager.getGridSetup().isCanShowGridButton()) {
                    libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_GridButtonLoaded);
                }
                if (isGridAvailable()) {
                    libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_GridIsAvailable);
                }
            }
        });

        pushNotifications = new PushNotifications(this);
        pushNotifications.countAppStarts();
    }


    public void showToast(final String msg) {
        // Posted to the UI thread, so the game may call it from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------- libO7: start

    public void initO7(boolean hasPlayerBoughtAnything, boolean pushNotificationsEnabled) {
        Logger.debug(TAG, "initO7 bought=" + hasPlayerBoughtAnything + " push=" + pushNotificationsEnabled);
        // Only the purchase flag is used; the push setting is just logged.
        setDidUserBuyAnything(hasPlayerBoughtAnything);
    }

    // ---------------------------------------------------------------- age and gender gate
    // The game gives the age; the gate keeps the year of birth.

    /** A player who passes the gate gets the sign-in service, set up as at the start. */
    private final EventListener ageGateListener = new EventListener() {
        @Override
        public void onEvent(int eventId, Object passed) {
            // The event data is unboxed as a Boolean, so it must be a non-null Boolean. true after
            // a pass sets up the sign-in service again.
            if ((Boolean) passed && playServices != null) {
                playServices.onCreate(MainActivity.this);
            }
        }
    };

    public void genderSelected(int gender) {
        gridManager.getAgeGateInfo().setUserGender(gender);
    }

    public void ageSelected(int age) {
        // This calendar year minus the age, e.g. age 20 gives the year twenty years back; the
        // birthday within the year is not asked, so the result may be a year late.
        int yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - age;
        gridManager.getAgeGateInfo().setUserBirthYear(this, eventTracker.getBQTracker(), yearOfBirth);
    }

    public boolean mustShowAgeGate() {
        // mustShowAgeGate returns a number, and any non-zero one means show.
        return AgeGateInfo.mustShowAgeGate(this) != 0;
    }

    public boolean mustShowGenderGate() {
        return gridManager.getAgeGateInfo().mustShowGenderGate();
    }

    public boolean didUserPassAgeGate() {
        return gridManager.getAgeGateInfo().getAgeGatePassed();
    }

    public int getUserBirthYear() {
        AgeGateInfo ageGateInfo = gridManager.getAgeGateInfo();
        // -1 until the gate is passed, so the game never gets an unconfirmed year.
        return ageGateInfo.getAgeGatePassed() ? ageGateInfo.getAgeGateYearOfBirth() : -1;
    }

    public int getUserGender() {
        return gridManager.getAgeGateInfo().getAgeGateUserGender().getValue();
    }

    // ---------------------------------------------------------------- country code override
    // The override is the user's choice of country; the game is told when it changes.

    public int setCountryCodeOverride(String args) {
        CountryManager.setCountryCode(this, args);
        // The chosen code is stored, announced as an event and used for a fresh grid check; the
        // result is 1 every time.
        CountryManager.sendEvent(args, true, this);
        gridManager.gridCheck(true);
        return 1;
    }

    public int isCountryCodeOverrideEnabled() {
        return CountryManager.isCountryCodeOverrideEnabled(this) ? 1 : 0;
    }

    public int updateCountryCodeOverride() {
        if (!CountryManager.isCountryCodeOverrideEnabled(this)) {
            return 0;
        }
        // Only with the override on does the game get the stored country code; 0 tells it there is
        // none.
        libO7.native_libO7_CountryCodeOverride_SendCountryToApp(CountryManager.getCountryCode(this));
        return 1;
    }

    // ---------------------------------------------------------------- analytics
    // Flurry events go to Analytics, the rest to BigQuery through the event tracker.

    public void setPage(String page) {
        // Logged as a Page event, then passed to the interstitial manager, whose rules depend on
        // page changes.
        Analytics.logEvent("Page", "page", page);
        adManager.setPage(page);
    }

    public void flurryEvent(String eventId, String[] params) {
        // The cast makes the array itself the varargs list rather than a single argument.
        Analytics.logEvent(eventId, (Object[]) params);
    }

    /**
     * params are the event's p1 to p5 in order (p3 and p4 numbers); onDemand adds the event
     * whatever the grid's active groups are.
     */
    public void sendBQEvent(String eventId, String groupId, String[] params, boolean sendNow, boolean onDemand) {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder(groupId, eventId);
        // At most five parameters are read, and null or empty ones leave their slot unset. p3 and
        // p4 go through Long.valueOf, so they must be decimal integers. Params {"a", "", "12"} set
        // p1=a and p3=12 and leave p2 empty.
        for (int i = 0; i < params.length && i < 5; i++) {
            String p = params[i];
            if (p == null || p.isEmpty()) {
                continue;
            }
            switch (i) {
                case 0: builder.setP1(p); break;
                case 1: builder.setP2(p); break;
                case 2: builder.setP3(Long.valueOf(p)); break;
                case 3: builder.setP4(Long.valueOf(p)); break;
                default: builder.setP5(p); break;
            }
        }
        BigQueryTracker tracker = eventTracker.getBQTracker();
        // onDemand goes to the tracker with the event; sendNow then asks the tracker to send to
        // the backend at once.
        tracker.addEvent(builder.build(this), onDemand);
        if (sendNow) {
            tracker.sendEventsToBackend(true);
        }
    }

    public void adjustEvent(String eventToken) {
        // Logged as the tracker's eventAdjust event with the token as p1.
        eventTracker.logEvent(EventTrackerCommonEvents.eventAdjust, "p1", eventToken);
    }

    public void reportPuchase(float price, String currency) {
        // The price is sent as its decimal string, e.g. 0.99f becomes "0.99", with the currency as
        // p2.
        eventTracker.logEvent(EventTrackerCommonEvents.eventIap, "p1", String.valueOf(price), "p2", currency);
    }

    // ---------------------------------------------------------------- backend profile
    // The profile goes to the app's backend in the background; 1 tells that it was sent off.

    public int saveProfileBE(final String profileJson, final String mode) {
        final String url = FunNetworks.getAppBaseUrl(this) + "/rest/talkingFriends/v1/profile/" + mode
                + "/" + RESTClient.getCommonQueryParams(this, getPackageName());
        // Only the POST runs on the new thread; a failure there is logged as a warning and never
        // reaches the game.
        new Thread("saveProfileBE") {
            @Override
            public void run() {
                try {
                    RESTClient.getString(url, profileJson, RESTClient.RequestType.POST, FunNetworks.getUserAgent());
                } catch (Exception e) {
                    Logger.warning(TAG, "Profile not saved: " + e);
                }
            }
        }.start();
        return 1;
    }

    // ---------------------------------------------------------------- purchases and offers
    // The switches and offers come with the grid's "ext" part, read where GridManager stores them.

    public void setDidUserBuyAnything(boolean didUserBuyAnything) {
        // The flag is set both in funnetworks and in the bee7 wrapper.
        FunNetworks.setIapu(didUserBuyAnything);
        bee7.setDidUserBuyAnything(didUserBuyAnything);
    }

    /**
     * The receipt is reported; with no store service to check it, the purchase counts as not
     * verified.
     */
    public void verifyIAP(String userId, String itemId, String purchaseToken, String currency, int priceInMillis) {
        // Two events, receipt first and then the result, delivered to the bus's listeners on this
        // thread. The Pair holds the item id and the purchase token.
        EventBus.getInstance().fireEvent(CommonEvents.BILLING_RECEIPT_DATA,
                new android.util.Pair<String, String>(itemId, purchaseToken));
        EventBus.getInstance().fireEvent(CommonEvents.BILLING_VERIFY_IAP_RESULT, Boolean.FALSE);
    }

    public boolean isIAPEnabled() {
        // Defaults when the grid stored nothing: IAP on, upsell off.
        return gridPrefs().getBoolean(GridManager.SWAMPATTACK_IAPENABLED, true);
    }

    public boolean isUpSellEnabled() {
        return gridPrefs().getBoolean(GridManager.SWAMPATTACK_UPSELL, false);
    }

    /** The game's offers are cleared, then each offer of the grid is sent with its price. */
    public void updateSpecialOffers() {
        // Cleared first even when the grid has no offers, so the game drops offers that are no
        // longer listed.
        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_SpecialOffersClear);
        String offers = gridPrefs().getString(GridManager.SWAMPATTACK_SPECIAL_OFFERS, null);
        if (offers == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(offers);
            for (int i = 0; i < array.length(); i++) {
                JSONObject offer = array.getJSONObject(i);
                // A missing price is sent as 0. A missing id throws and ends the loop, so
                // SpecialOffersAdd is sent only when every offer has an id; offers already sent
                // stay.
                libO7.native_libO7_SendSpecialOfferToApp(offer.getString("id"), offer.optInt("price"));
            }
            libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_SpecialOffersAdd);
        } catch (Exception e) {
            Logger.warning(TAG, "Bad special offers: " + e);
        }
    }

    /** The grid's A/B test group: its number, 0 for the normal group. */
    public int ABTestGroup() {
        return gridInt(GridManager.SWAMPATTACK_ABTESTGROUP);
    }

    private SharedPreferences gridPrefs() {
        // The preferences file GridManager writes the grid's values to.
        return getSharedPreferences(GridManager.PREFS, MODE_PRIVATE);
    }

    /** A number of the grid that GridManager stores as a string; 0 without one. */
    private int gridInt(String key) {
        try {
            // A missing key reads as "0", and a value that is not an integer, like "2.5", also
            // gives 0.
            return Integer.parseInt(gridPrefs().getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject gridExt() {
        String ext = GridManager.getExtJsonString(this);
        try {
            // A missing or unparsable ext part gives an empty object, so optInt callers get 0 for
            // every key.
            return ext == null ? new JSONObject() : new JSONObject(ext);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // ---------------------------------------------------------------- ad settings
    // Interest-based ads follow the user's ad tracking setting.

    public void setInterestBasedAdsDisabled(boolean disabled) {
        // Both settings are kept in step: the tracking status is the inverse of the disabled flag.
        AgeGateInfo.setAdTrackingEnabledStatus(!disabled, this);
        FunNetworks.setiBAD(disabled);
    }

    public boolean areInterestBasedAdsDisabled() {
        return !AgeGateInfo.getAdTrackingEnabledStatus(this);
    }

    // ---------------------------------------------------------------- interstitial ads
    // SAAdManager: the interstitial is shown if one is loaded and the page change and the time
    // since the last one allow it.

    public void showInterstitial() {
        adManager.showInterstitial();
    }

    public boolean isInterstitialPending() {
        return adManager.isInterstitialReady();
    }

    // ---------------------------------------------------------------- rewarded video
    // talkingfriends' clip manager runs the grid's clip providers (ClipsHost); the ready clip is
    // reported through native_libO7_RewardedVideoAdReady, the watched one through
    // native_libO7_OnVideoRewardedAdShown.

    public int haveClip() {
        // Reported to the game as 1 or 0.
        return clipsHost.getClipManager().haveClip() ? 1 : 0;
    }

    public void loadClip() {
        clipsHost.getClipManager().loadClip();
    }

    /** Showing waits for the clip manager's thread, so it runs off the game's thread. */
    public void showClip() {
        new Thread("showClip") {
            @Override
            public void run() {
                // A false from showClip is reported at once as a failed view, with "no clip" in
                // place of a provider id. A true leaves the report to the clip's callbacks through
                // ClipsHost.clipCompleted.
                if (!clipsHost.getClipManager().showClip()) {
                    libO7.native_libO7_OnVideoRewardedAdShown(false, "no clip");
                }
            }
        }.start();
    }

    /** The grid's limit of rewarded clips: how many within how many hours (the grid gives seconds). */
    public void updateRewardedClipsData() {
        // Integer division truncates: 7200 s gives 2 hours, 5400 s gives 1, and anything under
        // 3600 s gives 0.
        libO7.native_libO7_SendRewardedClipsDataToApp(gridInt(GridManager.SWAMPATTACK_MAX_REWARDED_ADS),
                gridInt(GridManager.SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC) / 3600);
    }

    // ---------------------------------------------------------------- news
    // The promo news plugin: news from the grid ("pc"), shown over the game, which is paused
    // meanwhile.

    /** What the news plugin tells: auto news ready or not, and its closing. */
    private final OnNewsPluginController newsController = new OnNewsPluginController() {
        @Override
        public void onNewsClosed(boolean isAd) {
            // Resumes the game for every close, ad or not, matching the pause in showNews.
            resumeApp();
        }

        @Override
        public void onAutoNewsPending(boolean pending) {
            Logger.debug(TAG, "news pending: " + pending);
        }

        @Override
        public void onAutoNewsReady(boolean ready) {
            // The only state kept from the plugin; isNewsPending reports it to the game.
            newsReady = ready;
        }

        @Override
        public void onManualNewsBtnUpdate(String buttonType, String state) {
        }

        @Override
        public void onManualNewsReady(String buttonType) {
        }
    };

    public void showNews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The game is paused before the news opens, and onNewsClosed resumes it.
                pauseApp();
                newsPlugin.openAutoNews();
            }
        });
    }

    public boolean isNewsPending() {
        return newsReady;
    }

    // ---------------------------------------------------------------- grid
    // The grid is the page the grid data names; its button is an image over the game.

    public boolean isGridAvailable() {
        // Needs both a stored grid page URL and a network connection.
        return GridManager.getGridHtmlUrl(this) != null && Util.isOnline(this);
    }

    /** Shows the grid page full screen; the game is paused meanwhile. */
    public void showGrid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = GridManager.getGridHtmlUrl(MainActivity.this);
                // With no URL, or a grid dialog already open, nothing happens, so repeated calls
                // still open one dialog.
                if (url == null || gridDialog != null) {
                    return;
                }
                WebView webView = new WebView(MainActivity.this);
                webView.loadUrl(url);
                gridDialog = new ImmersiveDialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                gridDialog.setContentView(webView);
                gridDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field lets the next showGrid open a new dialog; the game
                        // resumes here for every way the dialog closes.
                        gridDialog = null;
                        resumeApp();
                    }
                });
                // The game is paused and told before the dialog appears.
                pauseApp();
                libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_ShowGridView);
                gridDialog.show();
            }
        });
    }

    /** Puts the grid button at (x, y) of the screen; touching it shows the grid. */
    public void addGridButton(final int x, final int y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is made once and afterwards only moved, re-imaged and shown, so
                // repeated calls do not stack views.
                if (gridButton == null) {
                    gridButton = new ImageView(MainActivity.this);
                    gridButton.setId(gridButtonId);
                    // The grid opens on release of the touch, after the base listener's own
                    // handling.
                    gridButton.setOnTouchListener(new ButtonOnActionTouchListener() {
                        @Override
                        public void onRelease(View v, MotionEvent event) {
                            super.onRelease(v, event);
                            showGrid();
                        }
                    });
                    addContentView(gridButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                gridButton.setX(x);
                gridButton.setY(y);
                gridButton.setImageDrawable(gridManager.getGridSetup().getGridButtonDrawable());
                gridButton.setVisibility(View.VISIBLE);
                if (gridManager.getGridSetup().isCanShowGridButton()) {
                    // Same test as in the grid-ready callback, so the game hears of the button
                    // whether the button or the grid comes first.
                    libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_GridButtonLoaded);
                }
            }
        });
    }

    public void removeGridButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is removed from its parent and the field cleared, so a later
                // addGridButton builds a new one.
                if (gridButton != null) {
                    ((ViewGroup) gridButton.getParent()).removeView(gridButton);
                    gridButton = null;
                }
            }
        });
    }

    public void showRate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RateThisAppDialog(MainActivity.this, getString(com.ixtenix.funnetworks.R.string.rate_good_text)).show();
            }
        });
    }

    // ---------------------------------------------------------------- push notifications
    // A push that opened the app carries PUSH_EXTRA and its action; the game gets the action.

    static final String PUSH_EXTRA = "gotNotification";

    /** Asks to subscribe when the grid allows asking; else renews the registration. */
    public void registerPush() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only onYes reaches the game; a refusal or a cancel is silent.
                Dialog dialog = pushNotifications.checkSubscribeToPushNotifications(new YesNoDialogCallback() {
                    @Override
                    public void onYes() {
                        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_PushNotificationsApproved);
                    }

                    @Override
                    public void onNo() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                if (dialog != null) {
                    dialog.show();
                } else {
                    pushNotifications.reRegister();
                }
            }
        });
    }

    public void enablePushNotifications(boolean enable) {
        // Written under the "notifications" key of the package's default preferences file with
        // commit, which writes before the registration change below.
        getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit()
                .putBoolean("notifications", enable).commit();
        // Turning it on refreshes the registration time, and turning it off unregisters the device
        // from push.
        if (enable) {
            pushNotifications.updateNotificationRegistrationTs();
        } else {
            PushHandler.unregister(this);
        }
    }

    public boolean isSubscribedToPushNotifications(Context context) {
        return FunNetworks.getIsSubscribedToPush(context);
    }

    private void onPushNotificationIntent(Intent intent) {
        // Only intents whose push extra is true count, and a null intent is ignored.
        if (intent == null || !intent.getBooleanExtra(PUSH_EXTRA, false)) {
            return;
        }
        libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_PushNotificationsReceived);
        // getStringExtra gives null when the push carried no action.
        libO7.native_libO7_OnPushNotification(intent.getStringExtra("notification_action"), false);
    }

    // ---------------------------------------------------------------- local notifications
    // Each notification is an alarm that NotificationReceiver turns into a notification.

    private static final String NOTIFICATION_IDS = "localNotificationIds";

    public void createNotification(String id, String message, long when) {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes when as wall-clock milliseconds and wakes the device. The id is what
        // eraseNotifications later rebuilds the PendingIntent from.
        alarms.set(AlarmManager.RTC_WAKEUP, when, NotificationReceiver.pendingIntent(this, id, message));
        SharedPreferences prefs = getSharedPreferences(FunNetworks.SHARED_PREFERENCES, 0);
        // The stored set is copied before adding, as the set from getStringSet must not be changed
        // in place; a repeated id is stored once.
        Set<String> ids = new HashSet<>(prefs.getStringSet(NOTIFICATION_IDS, new HashSet<String>()));
        ids.add(id);
        prefs.edit().putStringSet(NOTIFICATION_IDS, ids).commit();
    }

    public void eraseNotifications() {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = getSharedPreferences(FunNetworks.SHARED_PREFERENCES, 0);
        // Each stored id's alarm is cancelled with a PendingIntent built for the same id and no
        // message.
        for (String id : prefs.getStringSet(NOTIFICATION_IDS, new HashSet<String>())) {
            alarms.cancel(NotificationReceiver.pendingIntent(this, id, null));
        }
        // The id list is dropped, and notifications already shown are cleared too.
        prefs.edit().remove(NOTIFICATION_IDS).commit();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    // ---------------------------------------------------------------- multiplayer and content attributes
    // The attributes come from the grid's "ext" part: the multiplayer ones where GridManager stores
    // them, the content ones under the names of the game's values.

    public void updateMPExtAttributes() {
        // Missing or non-integer values reach the game as 0.
        libO7.native_libO7_MP_SendExtAttributesToApp(gridInt(GridManager.SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY),
                gridInt(GridManager.SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER));
    }

    public void updatePlayerData() {
        // Country code and device id are read fresh on each call.
        libO7.native_libO7_MP_SendPlayerCountryCodeToApp(Util.getCountryCode(this));
        libO7.native_libO7_MP_SendPlayerUdidToApp(Util.getUID(this));
    }

    public void updateCDExtAttributes() {
        JSONObject ext = gridExt();
        // A key absent from ext, or an ext that fails to parse, gives 0 for that value.
        libO7.native_libO7_CD_SendExtAttributesToApp(ext.optInt("maxProfilePicturesForExpLogin"),
                ext.optInt("profilePictureRetrieveDelay"), ext.optInt("bb15ShareDialogRequestDelayInMinutes"));
    }
}
