/*
 * Tests the game's services under Robolectric, first as jobs through libO7 calls against a
 * BackendServer, then as the rules behind them. backend() starts the server over a fresh temporary
 * folder and points the app at it. startWithGrid writes the grid only after the server runs,
 * because the BASE placeholder needs its base URL. The later tests build AgeGateInfo,
 * BigQueryTracker and BigQueryWorker directly. The crash and ANR tests read the log under
 * TopExceptionHandler's tag. The backend is stopped after every test.
 */
package com.soltavia.swampattack;

import static com.soltavia.swampattack.GameHost.called;
import static com.soltavia.swampattack.GameHost.requested;
import static com.soltavia.swampattack.GameHost.tap;
import static com.soltavia.swampattack.GameHost.waitFor;
import static com.soltavia.swampattack.GameHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryWorker;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.dialog.O7CommonOkAlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialog;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppNowDialog;
import com.ixtenix.funnetworks.ui.EulaDialog;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * The jobs of com.ixtenix.funnetworks, each from the started app through libO7 (grid and events
 * against the backend stand-in with the data the test gives), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FunNetworksTest {

    /**
     * The grid file's path under the backend folder; a missing file means the app's grid request
     * finds nothing.
     */
    private static final String GRID_PATH = "rest/talkingFriends/v3/Android";
    /**
     * The events endpoint; until "ok" is written there, the app's event posts are refused.
     */
    private static final String EVENTS_PATH = "rest/data/1/events";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private File dir;
    private final libO7 lib = new libO7();

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** The backend stand-in, and the app's stored base URLs and grid prefix pointed at it. */
    private void backend(String grid) throws Exception {
        // A null grid writes no grid file, for the tests that write their own later or want none.
        dir = tmp.newFolder();
        if (grid != null) {
            write(dir, GRID_PATH, grid);
        }
        backend = BackendServer.start(dir);
        GameHost.pointAt(backend);
    }

    /** Grid data; BASE stands for the backend's base URL, known once it runs. */
    private static String grid(String more) {
        // more is added inside the top-level object, so it must start with a comma. With "aGL" at
        // 16, the age tests show age 16 failing and age 17 passing.
        return "{\"grid\":{\"fullScreenNewsHtmlUrl\":\"BASE/grid.html\",\"buttons\":[\"BASE/button60.png\"],"
                + "\"timestamp\":1},"
                + "\"reportingId\":\"r1\",\"activeEventGroups\":[\"gc\",\"game\"],\"pC\":{\"aGL\":16}" + more + "}";
    }

    /**
     * Starts without a grid so that the base URL is known, then writes the grid with BASE
     * replaced.
     */
    private void startWithGrid(String grid) throws Exception {
        backend(null);
        write(dir, GRID_PATH, grid.replace("BASE", backend.getBaseUrl()));
        // A real 4×4 PNG is served, so the grid button has an image to decode and show.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(dir, "button60.png"));
        GameHost.startApp();
        // The grid's file comes first; its settings are stored, and read by the tracker, after it.
        waitFor(() -> Util.haveData(MainActivity.getInstance(), "jsonResponse")
                && GridManager.getBigQueryTracker().isGroupActive("game"));
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    // ---------------------------------------------------------------- jobs through libO7

    @Test
    public void gridIsDownloadedShownAndItsButtonAdded() throws Exception {
        startWithGrid(grid(""));
        // The game is told the grid is available once it has been downloaded.
        waitFor(() -> called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_GridIsAvailable + ")"));
        assertEquals(1, call("libO7_isGridAvailable"));

        // Adds the grid button at x 10 and y 20.
        call("libO7_AddGridButton 10 20");
        // A grid check that started before the button's image came may report the grid first.
        waitFor(() -> called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_GridButtonLoaded + ")"));
        ViewGroup content = (ViewGroup) MainActivity.getInstance().findViewById(android.R.id.content);
        // The newest child of the content view is the button just added.
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button instanceof ImageView && ((ImageView) button).getDrawable() != null);
        assertEquals(10f, button.getX(), 0f);

        call("libO7_ShowGridView");
        // Showing the grid pauses the game and shows a dialog holding a WebView.
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PauseApp + ")"));
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_ShowGridView + ")"));
        Dialog shown = ShadowDialog.getLatestDialog();
        View page = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(page instanceof WebView);
        // Closing the dialog restores the game after the main thread idles.
        shown.dismiss();
        GameHost.idle();
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
        call("libO7_RemoveGridButton");
        // Removing the button takes it out of the content view.
        assertEquals(-1, content.indexOfChild(button));
    }

    @Test
    public void eventsOfTheGameReachTheBackend() throws Exception {
        startWithGrid(grid(""));
        // The events endpoint starts accepting posts only once the app is running.
        write(dir, EVENTS_PATH, "ok");
        call("libO7_BQEvent \"level-won\" \"game\" \"swamp|x|3\" true false");
        call("libO7_AdjustEvent \"tok42\"");
        call("libO7_ReportPurchase 1990 \"EUR\"");
        // The Adjust and purchase events are awaited only after a later "flush" event has been
        // sent.
        waitFor(() -> requested(backend, EVENTS_PATH, "level-won") && requested(backend, EVENTS_PATH, "swamp"));
        call("libO7_BQEvent \"flush\" \"game\" \"\" true false");
        waitFor(() -> requested(backend, EVENTS_PATH, "tok42") && requested(backend, EVENTS_PATH, "EUR"));
    }

    @Test
    public void ageAndGenderGate() throws Exception {
        startWithGrid(grid(""));
        assertEquals(1, call("libO7_isMustShowAgeGateSet"));
        assertEquals(0, call("libO7_didUserPassAgeGate"));
        // Age 20 passes, clears the age gate, stores this year minus 20 as the birth year, and
        // makes the gender gate due.
        call("libO7_AgeSelected 20");
        GameHost.idle();
        assertEquals(1, call("libO7_didUserPassAgeGate"));
        assertEquals(0, call("libO7_isMustShowAgeGateSet"));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 20, call("libO7_GetUserBirthYear"));
        assertEquals(1, call("libO7_isMustShowGenderGateSet"));
        call("libO7_GenderSelected 2");
        assertEquals(2, call("libO7_GetUserGender"));
    }

    @Test
    public void countryOverrideAndPlayerAttributes() throws Exception {
        // The "ext" values come back as the game's callbacks. rewardedAdsTimeFrameInSec 10800
        // reaches the game as 3, which is 10800 / 3600, beside maxRewardedAds 4.
        startWithGrid(grid(",\"ext\":{\"bMD\":3,\"mSFM\":7,"
                + "\"maxProfilePicturesForExpLogin\":4,\"profilePictureRetrieveDelay\":5,\"bb15ShareDialogRequestDelayInMinutes\":6,"
                + "\"specialOffers\":[{\"id\":\"pack1\",\"price\":299},{\"id\":\"pack2\",\"price\":499}],"
                + "\"iD\":false,\"iUE\":true,\"lRC\":\"2\",\"maxRewardedAds\":4,\"rewardedAdsTimeFrameInSec\":10800}"));
        assertEquals(1, call("libO7_IsCountryCodeOverrideEnabled"));
        // The override returns 1 when accepted, and "DE" then appears in both the country callback
        // and the player data.
        assertEquals(1, call("libO7_SetCountryCodeOverride \"DE\""));
        assertEquals(1, call("libO7_UpdateCountryCodeOverride"));
        assertTrue(called("native_libO7_CountryCodeOverride_SendCountryToApp(\"DE\")"));
        call("libO7_MP_UpdatePlayerData");
        assertTrue(called("native_libO7_MP_SendPlayerCountryCodeToApp(\"DE\")"));
        call("libO7_MP_UpdateExtAttributes");
        assertTrue(called("native_libO7_MP_SendExtAttributesToApp(3, 7)"));
        call("libO7_CD_UpdateExtAttributes");
        assertTrue(called("native_libO7_CD_SendExtAttributesToApp(4, 5, 6)"));
        call("libO7_UpdateSpecialOffers");
        assertTrue(called("native_libO7_SendSpecialOfferToApp(\"pack1\", 299)"));
        assertTrue(called("native_libO7_SendSpecialOfferToApp(\"pack2\", 499)"));
        assertEquals(1, call("libO7_isUpSellEnabled"));
        assertEquals(0, call("libO7_isIAPEnabled"));
        assertEquals(2, call("libO7_ABTestGroup"));
        call("libO7_UpdateRewardedVideoAdsData");
        assertTrue(called("native_libO7_SendRewardedClipsDataToApp(4, 3)"));
    }

    @Test
    public void purchasesAdSettingsAndProfile() throws Exception {
        startWithGrid(grid(""));
        call("libO7_SetDidUserBuyAnything true");
        // Reporting a purchase sets the flag that getIapu reads.
        assertTrue(FunNetworks.getIapu());
        assertEquals(0, call("libO7_AreInterestBasedAdsDisabled"));
        call("libO7_SetInterestBasedAdsDisabled true");
        assertEquals(1, call("libO7_AreInterestBasedAdsDisabled"));
        // Saving the profile returns 1 and posts the body to the profile save path.
        assertEquals(1, call("libO7_SaveProfileBE \"{\\\"coins\\\":12}\" \"save\""));
        waitFor(() -> requested(backend, "rest/talkingFriends/v1/profile/save", "\"coins\":12"));
    }

    /** Checks a purchase and returns all that was sent to the backend once its events have gone. */
    private String sentAfterAPurchaseCheck() throws Exception {
        // The same purchase data is used for every check, so the reports can be counted.
        call("libO7_VerifyIAP \"u1\" \"item1\" \"token1\" \"EUR\" 4990");
        // Events go out in order, so every copy of the two has gone once a later event has.
        call("libO7_BQEvent \"flush\" \"game\" \"\" true false");
        waitFor(() -> requested(backend, EVENTS_PATH, "flush"));
        // The result is all recorded requests joined by newlines, for counting event ids.
        return String.join("\n", backend.getRequests());
    }

    @Test
    public void aPurchaseCheckIsReportedOnce() throws Exception {
        startWithGrid(grid(""));
        write(dir, EVENTS_PATH, "ok");
        String sent = sentAfterAPurchaseCheck();
        // The split leaves one piece more than there are matches, so one receipt event gives two
        // pieces and 2 - 1 = 1.
        assertEquals(1, sent.split("\"eid\":\"receipt\"").length - 1);
        assertEquals(1, sent.split("\"eid\":\"verification\"").length - 1);
    }

    @Test
    public void aPurchaseCheckAfterTheGameIsRestartedIsReportedOnce() throws Exception {
        startWithGrid(grid(""));
        write(dir, EVENTS_PATH, "ok");
        // The game restarts before the purchase check, which must still report one verification.
        call("restart");
        String sent = sentAfterAPurchaseCheck();
        assertEquals(1, sent.split("\"eid\":\"verification\"").length - 1);
    }

    @Test
    public void aFormPostToAJspPageIsSent() throws Exception {
        backend(null);
        write(dir, "form.jsp", "ok");
        // A form posted to a .jsp path is sent as a POST, and the text of the answer is returned.
        assertEquals("ok", RESTClient.getString(backend.getBaseUrl() + "/form.jsp", "a=1"));
        assertTrue(requested(backend, "form.jsp", "POST"));
    }

    @Test
    public void rateThisAppShowsItsDialog() throws Exception {
        // The rate dialog is given a store link through the grid.
        startWithGrid(grid(",\"rateAppUrl\":\"market://details?id=x\""));
        call("libO7_RateThisApp");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you like this game?",
                ((TextView) dialog.findViewById(com.ixtenix.funnetworks.R.id.rateDialogTitle)).getText().toString());
    }

    @Test
    public void pushIsOfferedSubscribedAndAPushReachesTheGame() throws Exception {
        // The "pnp" grid value lets a push token bring up the notifications dialog.
        startWithGrid(grid(",\"pnp\":\"p\""));
        assertEquals(0, call("libO7_isSubscribedToPushNotifications"));
        call("libO7_PushNotificationToken \"t\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notifications", ((TextView) dialog.findViewById(com.ixtenix.funnetworks.R.id.o7DialogTitle))
                .getText().toString());
        View allow = dialog.findViewById(com.ixtenix.funnetworks.R.id.o7DialogButtonNeutral);
        // The neutral button approves; the game is told, and the subscription is on.
        tap(allow);
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PushNotificationsApproved + ")"));
        assertEquals(1, call("libO7_isSubscribedToPushNotifications"));

        // An intent marked with PUSH_EXTRA hands its notification_action to the game with false as
        // the second argument.
        MainActivity.getInstance().onNewIntent(new android.content.Intent()
                .putExtra(MainActivity.PUSH_EXTRA, true).putExtra("notification_action", "open-shop"));
        assertTrue(called("native_libO7_OnPushNotification(\"open-shop\", false)"));

        call("libO7_EnablePushNotifications false");
        assertEquals(0, call("libO7_isSubscribedToPushNotifications"));
    }

    @Test
    public void localNotificationsAreSetAndErased() throws Exception {
        startWithGrid(grid(""));
        AlarmManager alarms = (AlarmManager) MainActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
        // A notification due in 60000 ms is scheduled as one alarm, and erasing all of them
        // removes it.
        call("libO7_CreateNotification \"n1\" \"Come back!\" 60000");
        assertEquals(1, org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().size());
        call("libO7_EraseAllNotifications");
        assertEquals(0, org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void dialogsShowWithTheirLayoutsAndStrings() throws Exception {
        startWithGrid(grid(",\"rateAppUrl\":\"market://details?id=x\""));
        Activity activity = MainActivity.getInstance();

        O7CommonOkAlertDialog ok = new O7CommonOkAlertDialog(activity, null, false);
        ok.getAlertDialogView().setTitle("Title");
        ok.show();
        assertTrue(ok.isShowing());
        // The OK dialog's only button reads "OK".
        assertEquals("OK", ((TextView) ok.findViewById(com.ixtenix.funnetworks.R.id.o7DialogButtonNeutral))
                .getText().toString());
        ok.dismiss();

        O7ParentalGateDialog gate = new O7ParentalGateDialog(activity);
        gate.show();
        assertTrue(gate.isShowing());
        String word = ((TextView) gate.findViewById(com.ixtenix.funnetworks.R.id.o7DialogParentNumberShowFirst))
                .getText().toString();
        // The parental gate shows its first number as a word from zero to five.
        assertTrue(java.util.Arrays.asList("zero", "one", "two", "three", "four", "five").contains(word));
        tap(gate.findViewById(com.ixtenix.funnetworks.R.id.O7DialogParentalButton1));
        gate.dismiss();
        // Showing the gate again leaves its input empty, and its close button closes it.
        gate.show(); // the same gate again, with no input yet: its close button closes it
        assertEquals("", ((TextView) gate.findViewById(com.ixtenix.funnetworks.R.id.o7DialogParentNumberInputFirst))
                .getText().toString());
        tap(gate.findViewById(com.ixtenix.funnetworks.R.id.o7DialogButtonClose));
        assertFalse(gate.isShowing());

        RateThisAppNowDialog rateNow = new RateThisAppNowDialog(activity, "Thanks!");
        rateNow.show();
        assertTrue(rateNow.isShowing());
        // Upper-casing makes the check blind to the case of the button label.
        assertEquals("RATE IT NOW", ((TextView) rateNow.findViewById(com.ixtenix.funnetworks.R.id.rateItNowButton))
                .getText().toString().toUpperCase());
        rateNow.dismiss();

        EulaDialog.showEulaMain(activity);
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
    }

    @Test
    public void rateItNowWithNoAppForTheStoreLinkClosesTheDialog() throws Exception {
        startWithGrid(grid(",\"rateAppUrl\":\"market://details?id=x\""));
        // Starting an activity that nothing can handle now throws, as happens with this store link
        // on a device without the store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RateThisAppNowDialog rateNow = new RateThisAppNowDialog(MainActivity.getInstance(), "Thanks!");
        rateNow.show();
        View rate = rateNow.findViewById(com.ixtenix.funnetworks.R.id.rateItNowButton);
        tap(rate);
        // Even when the store link cannot be opened, the dialog still closes.
        assertFalse(rateNow.isShowing());
    }

    // ---------------------------------------------------------------- rules

    /** The grid's age limit decides; without it the answer waits; a failure forgets the user. */
    @Test
    public void ageGateRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BigQueryTracker tracker = new BigQueryTracker(context);
        tracker.init();
        AgeGateInfo gate = new AgeGateInfo(context);
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Before any grid is stored, the age is kept but the outcome waits for the grid's limit.
        gate.setUserBirthYear(context, tracker, year - 20);
        assertEquals(AgeGateState.AGE_GATE_GRID_LIMIT_PENDING, gate.getAgeGateState());

        // Stores a grid response with "aGL" 16 for the gate to read.
        Util.storeData(context, "jsonResponse", "{\"pC\":{\"aGL\":16},\"other\":1}");
        gate.setUserGender(1);
        // With "aGL" 16, age 16 fails: the birth year and the gender just set are reset to 0, and
        // no gender gate is due.
        gate.setUserBirthYear(context, tracker, year - 16);
        assertEquals(AgeGateState.AGE_GATE_FAILED, gate.getAgeGateState());
        assertEquals(0, gate.getAgeGateYearOfBirth());
        assertEquals(0, gate.getAgeGateUserGender().getValue());
        assertFalse(gate.mustShowGenderGate());

        // Age 17 passes, keeps its birth year, and the age gate is no longer due.
        gate.setUserBirthYear(context, tracker, year - 17);
        assertTrue(gate.getAgeGatePassed());
        assertEquals(year - 17, gate.getAgeGateYearOfBirth());
        assertEquals(0, AgeGateInfo.mustShowAgeGate(context));
    }

    /** Events stay stored while the backend refuses them and go out, once, when it accepts. */
    @Test
    public void eventQueueKeepsEventsWhenSendingFails() throws Exception {
        // No events file is written at first, so the backend refuses the events sent.
        backend(null);
        Context context = RuntimeEnvironment.getApplication();
        Util.saveUID(context, "user-1");
        BigQueryWorker worker = new BigQueryWorker(context);
        BigQueryTracker tracker = new BigQueryTracker(context, worker);
        tracker.init();
        tracker.onGridLoad();
        tracker.addEvent(new BigQueryEvent.Builder("game", "kept").build(context), true);
        // Waits until the event is stored in the worker's database, before anything is sent.
        waitFor(() -> count(worker) == 1);

        // A refused send leaves the stored event in place; the 500 ms wait shows it is not removed
        // later either.
        tracker.sendEventsToBackend(true, true);
        waitFor(() -> requested(backend, EVENTS_PATH, "kept"));
        GameHost.sleep(500);
        assertEquals(1, count(worker));

        // Once the backend accepts, the event is sent and removed, and the third send has nothing
        // to send.
        write(dir, EVENTS_PATH, "ok");
        tracker.sendEventsToBackend(true, true);
        waitFor(() -> count(worker) == 0);
        tracker.sendEventsToBackend(true, true);
        GameHost.sleep(300);
        long sent = backend.getRequests().stream().filter(r -> r.contains("kept")).count();
        // "kept" shows up in two requests: the refused one and the accepted one.
        assertEquals(2, sent);
    }

    /**
     * Counts all rows of the event table inside a database transaction.
     */
    private static long count(BigQueryWorker worker) {
        return worker.getDatabase().executeInTransaction(new DatabaseExecuteCallback<Long>() {
            @Override
            public Long doInDatabase(SQLiteDatabase db) {
                return worker.getDatabase().getBigQueryEventTable().countAll(db);
            }
        });
    }

    /**
     * No grid (404) or a broken one: the app runs on, tells the game nothing, keeps the last grid;
     * the error goes to the crash reports as a non-fatal one, beside which the ANR watchdog runs.
     */
    @Test
    public void missingOrBrokenGrid() throws Exception {
        backend(null);
        GameHost.startApp();
        // The app still requests the grid when there is none to serve.
        waitFor(() -> requested(backend, GRID_PATH, ""));
        waitFor(() -> logged("#sendStackTrace reportType: non_fatal"));
        // The ANR watchdog thread runs next to the crash reporting.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("O7-ANR-Checker")));
        GameHost.sleep(300);
        assertEquals(0, call("libO7_isGridAvailable"));
        assertFalse(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_GridIsAvailable + ")"));
        // Nothing is stored as the grid response, and the game is never told a grid is available.
        assertFalse(Util.haveData(MainActivity.getInstance(), "jsonResponse"));

        // Now a good grid is served and stored, to be kept through the broken one below.
        write(dir, GRID_PATH, grid("").replace("BASE", backend.getBaseUrl()));
        GameHost.startApp();
        waitFor(() -> Util.haveData(MainActivity.getInstance(), "jsonResponse"));
        String good = Util.retrieveData(MainActivity.getInstance(), "jsonResponse");

        write(dir, GRID_PATH, "{\"grid\": [broken");
        int before = backend.getRequests().size();
        // Resetting lastGridDownload to 0 makes the next start download the grid again, which the
        // request count confirms.
        MainActivity.getInstance().getSharedPreferences("prefs", 0).edit().putLong("lastGridDownload", 0).commit();
        GameHost.startApp();
        waitFor(() -> backend.getRequests().size() > before);
        GameHost.sleep(500);
        // The broken grid leaves the stored response as it was, and a grid is still reported as
        // available.
        assertEquals(good, Util.retrieveData(MainActivity.getInstance(), "jsonResponse"));
        assertEquals(1, call("libO7_isGridAvailable"));
    }

    /**
     * A main thread held past the watchdog's interval is reported as an ANR, and the app is not
     * handed on to the default handler as after a crash.
     */
    @Test
    public void aHeldMainThreadIsReportedAsAnAnr() throws Exception {
        backend(null);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Anything handed on to the default handler is collected here; the old handler is put back
        // in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            GameHost.startApp();
            // Not waitFor, which keeps the main thread running: here it is held.
            long end = System.currentTimeMillis() + 15000;
            // Thread.sleep holds the test's own main thread, unlike waitFor, so the watchdog sees
            // it blocked for up to 15 s.
            while (!logged("#sendStackTrace reportType: anr") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(logged("#sendStackTrace reportType: anr"));
            // The ANR is reported without the app being handed on to the default handler.
            assertTrue(handedOn.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static boolean logged(String start) {
        // True if any log under TopExceptionHandler.TAG starts with the text.
        return ShadowLog.getLogsForTag(TopExceptionHandler.TAG).stream().anyMatch(log -> log.msg.startsWith(start));
    }
}
