/*
 * Runs the news feature end to end through libO7 calls against a local BackendServer, then tests
 * the image handler pool and the JSON parsers on their own. Each end-to-end test calls backend()
 * before it starts the app, because the app reads the grid and the stored session as it starts.
 * backend() writes the grid, the events reply and two PNGs into a temporary folder, points
 * GameHost at the server and marks an earlier session. Assertions read the app's views, the
 * activities it started, the native calls GameHost recorded and the requests the server logged;
 * stopBackend shuts the server after each test.
 */
package com.soltavia.swampattack;

import static com.soltavia.swampattack.GameHost.called;
import static com.soltavia.swampattack.GameHost.requested;
import static com.soltavia.swampattack.GameHost.tap;
import static com.soltavia.swampattack.GameHost.waitFor;
import static com.soltavia.swampattack.GameHost.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixtenix.funnetworks.promo.creative.PromoCreativeImagePosition;
import com.ixtenix.funnetworks.promo.news.NewsButtonType;
import com.ixtenix.funnetworks.promo.news.NewsPrecacheStrategy;
import com.ixtenix.funnetworks.promo.news.OnCreativeDataParser;
import com.ixtenix.funnetworks.promo.news.OnNewsDataParser;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsShowPolicy;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.movingeye.swampattack.Main;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageCachePool;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * News from the started app through libO7: news data in the grid the backend stand-in serves,
 * its images loaded and cached, the news shown, clicked and closed; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Paths under the served folder: the grid JSON the app fetches and the endpoint that takes
     * event batches; both are also matched against the server's request log.
     */
    private static final String GRID_PATH = "rest/talkingFriends/v3/Android";
    private static final String EVENTS_PATH = "rest/data/1/events";

    /**
     * A new folder for each test holds the files the server serves; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer backend;
    private File dir;
    /**
     * Every game-side call in a test goes through this one instance.
     */
    private final libO7 lib = new libO7();

    @After
    public void stopBackend() {
        // The field is still null when a test does not use the server, or fails before backend()
        // starts it.
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * The backend stand-in with the grid holding the given news ("pc") and two images, the app's
     * stored URLs pointed at it; the user has had a session before (news waits for a later one).
     */
    private void backend(String news) throws Exception {
        // Files written under this folder are served at their relative path.
        dir = tmp.newFolder();
        backend = BackendServer.start(dir);
        String base = backend.getBaseUrl();
        // The grid carries a timestamp, gts and the four promo event groups under which news
        // events are reported. The "pc" key is added only when news is not null, and every "BASE"
        // in the creatives becomes the server's base URL, so image, click and impression requests
        // all reach this server.
        write(dir, GRID_PATH, ("{\"grid\":{\"timestamp\":1},\"gts\":1000,"
                + "\"activeEventGroups\":[\"promo-main\",\"promo-creative\",\"promo-data\",\"promo-parse\"]"
                + (news == null ? "" : ",\"pc\":" + news) + "}").replace("BASE", base));
        // The events endpoint answers "ok", so flushed batches get a reply.
        write(dir, EVENTS_PATH, "ok");
        // The two images have different sizes, 30x40 and 20x50, so the width of a shown bitmap
        // tells which creative it came from.
        Files.write(new File(dir, "news1.png").toPath(), png(30, 40));
        Files.write(new File(dir, "news2.png").toPath(), png(20, 50));
        GameHost.pointAt(backend);
        Context context = RuntimeEnvironment.getApplication();
        // With a session id of 1 already stored, this run counts as a later session; without it,
        // news would not become ready.
        context.getSharedPreferences("prefsEventTrackerKey", 0).edit().putInt("prefsSessionIdKey", 1).commit();
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes with ImageIO.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Builds one creative's JSON with ts 2000, image URL BASE/image, click URL BASE/click-id and
     * impression URL BASE/impression-id. more is raw JSON put before the closing brace, so it must
     * start with a comma when it is not empty; for example, creative("c1", "news1.png", "") clicks
     * through to BASE/click-c1.
     */
    private static String creative(String id, String image, String more) {
        return "{\"id\":\"" + id + "\",\"ts\":2000,\"bIU\":\"BASE/" + image + "\",\"cU\":\"BASE/click-" + id
                + "\",\"iU\":\"BASE/impression-" + id + "\"" + more + "}";
    }

    /** Whether the events sent so far hold all the texts; the game's call sends the queue first. */
    private boolean eventsSent(String... texts) throws Exception {
        // The flush call sends the queued events before the server log is read.
        call("libO7_BQEvent \"flush\" \"game\" \"\" true false");
        // A short wait lets the post reach the server; the method returns false at the first text
        // not found, so waitFor tries again.
        GameHost.sleep(100);
        for (String text : texts) {
            if (!requested(backend, EVENTS_PATH, text)) {
                return false;
            }
        }
        return true;
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    /**
     * The folder under the app's files dir where creative images are cached; tests count its files
     * and put files there.
     */
    private static File cacheDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "promocreatives");
    }

    // ---------------------------------------------------------------- the job through libO7

    @Test
    public void newsIsPreparedShownClickedAndClosed() throws Exception {
        // Button text travels base64-encoded; the button must show the decoded "Play".
        String play = Base64.getEncoder().encodeToString("Play".getBytes(StandardCharsets.UTF_8));
        // With pS "all" and two creatives, the first has a button text and the green type and the
        // second has neither.
        backend("{\"nC\":{\"pS\":\"all\",\"cs\":[" + creative("c1", "news1.png", ",\"bT\":\"" + play + "\",\"bTy\":\"green\"")
                + "," + creative("c2", "news2.png", "") + "]}}");
        ActivityController<Main> app = GameHost.startApp().visible();
        // libO7_isNewsReady turns to 1 here only after the prepared images are in.
        waitFor(() -> (Integer) call("libO7_isNewsReady") == 1);

        // both images were downloaded into the cache
        File[] cached = cacheDir().listFiles();
        // One cached file for each creative image.
        assertEquals(2, cached.length);
        assertTrue(requested(backend, "news1.png", "GET") && requested(backend, "news2.png", "GET"));

        call("libO7_ShowNews false");
        // Advances the main looper's clock by 1.1 s so the posted work that shows the news runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        MainActivity main = MainActivity.getInstance();
        // Showing news pauses the game, and the ready flag drops to 0 once the prepared news is in
        // use.
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PauseApp + ")"));
        assertEquals(0, call("libO7_isNewsReady"));
        View pager = main.findViewById(R.id.news_view_pager);
        assertNotNull(pager);
        NewsViewPager viewPager = (NewsViewPager) pager.findViewById(R.id.view_pager_news);
        // The adapter holds 500 pages per creative, so 1000 here. The right arrow then lands on
        // 501, which shows the second creative.
        assertEquals(2 * 500, viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.image_close).getVisibility());

        // the page shown has the first creative's image and its button, and counts an impression
        waitFor(() -> ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable()).getBitmap();
        // Width 30 is news1.png, so the first page is creative c1.
        assertEquals(30, shown.getWidth());
        Button button = (Button) viewPager.findViewById(R.id.button_play);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Play", button.getText().toString());
        waitFor(() -> requested(backend, "impression-c1", "GET"));

        // the right arrow turns to the next creative's page
        pager.findViewById(R.id.image_arrow_right).performClick();
        // Three seconds of clock let the page change settle before the current item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(501, viewPager.getCurrentItem());
        waitFor(() -> requested(backend, "impression-c2", "GET"));

        // a tap on that page opens the creative's click URL; the app's pause then closes the news
        // and gives the game back
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            Bitmap image = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.image_creative)).getDrawable()).getBitmap();
            if (image.getWidth() == 20) {
                tap(page);
                break;
            }
        }
        // The tap starts an activity whose data is the creative's click URL.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(backend.getBaseUrl() + "/click-c2", opened.getDataString());
        // Pausing the app after the click closes the news (closing on click is the default) and
        // sends RestoreApp.
        app.pause();
        assertNull(main.findViewById(R.id.news_view_pager));
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
        app.resume();

        // the events reported reach the backend
        waitFor(() -> eventsSent("creative-show", "creative-click", "\"close\""));
    }

    // ---------------------------------------------------------------- error paths

    @Test
    public void anImageThatFailsToLoadShowsTheDefaultCreative() throws Exception {
        // missing.png is not on the server, so the only image download fails.
        backend("{\"nC\":{\"pS\":\"all\",\"cs\":[" + creative("c1", "missing.png", ",\"bT\":\"UGxheQ==\"") + "]}}");
        GameHost.startApp().visible();
        // News still becomes ready when its image fails.
        waitFor(() -> (Integer) call("libO7_isNewsReady") == 1);
        // listFiles returns null because the cache folder was never created.
        assertNull(cacheDir().listFiles());

        call("libO7_ShowNews false");
        MainActivity main = MainActivity.getInstance();
        NewsViewPager viewPager = (NewsViewPager) main.findViewById(R.id.view_pager_news);
        waitFor(() -> ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable()).getBitmap();
        // Width 90 matches neither served image; it is the default creative, which hides the play
        // button even though bT is set.
        assertEquals(90, shown.getWidth());
        assertEquals(View.GONE, viewPager.findViewById(R.id.button_play).getVisibility());

        // the close button takes the news off
        main.findViewById(R.id.image_close).performClick();
        // Idling runs the close work the click posted.
        GameHost.idle();
        assertNull(main.findViewById(R.id.news_view_pager));
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
        waitFor(() -> eventsSent("creative-image-download-error", "creative-texture-error"));
    }

    @Test
    public void newsThatAsksToStayAfterAClickStaysUntilBack() throws Exception {
        // cOCD true asks the news to stay open after a click.
        backend("{\"nC\":{\"cOCD\":true,\"cs\":[" + creative("c1", "news1.png", "") + "]}}");
        ActivityController<Main> app = GameHost.startApp().visible();
        waitFor(() -> (Integer) call("libO7_isNewsReady") == 1);
        call("libO7_ShowNews false");
        MainActivity main = MainActivity.getInstance();
        NewsViewPager viewPager = (NewsViewPager) main.findViewById(R.id.view_pager_news);
        waitFor(() -> ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable() != null);
        tap(viewPager.getChildAt(0));
        assertEquals(backend.getBaseUrl() + "/click-c1", shadowOf(main).getNextStartedActivity().getDataString());
        // A pause and resume after the click leave the news on screen, unlike the default case.
        app.pause().resume();
        assertNotNull(main.findViewById(R.id.news_view_pager));

        // The back command closes the news and gives the game back, but the activity is not
        // finishing, so back did not leave the app.
        call("back");
        assertNull(main.findViewById(R.id.news_view_pager));
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
        assertTrue(MainActivity.getInstance() == main && !main.isFinishing());
    }

    @Test
    public void anAppUpdateClearsTheCachedNewsAsTheAppStarts() throws Exception {
        // Here the grid holds no news.
        backend(null);
        // The earlier version of the app stored its version code and left news images cached.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putInt("NewsGridDataProxy.App.LastVersion", 0).commit();
        // A leftover file in the image cache.
        write(cacheDir(), "old.png", "old");
        GameHost.startApp();
        // The cache is cleared before startApp returns, not later in the background.
        assertFalse(new File(cacheDir(), "old.png").exists());
        // Nothing is ready, because the grid has no news.
        assertEquals(0, call("libO7_isNewsReady"));
    }


    @Test
    public void missingNewsDataIsReportedAndNothingIsReady() throws Exception {
        // The grid's "pc" is an empty object, with no nC.
        backend("{}");
        GameHost.startApp();
        waitFor(() -> eventsSent("data-missing"));
        assertEquals(0, call("libO7_isNewsReady"));
        // Showing news when none is ready restores the game at once, so the game is not left
        // paused.
        call("libO7_ShowNews false");
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
    }

    @Test
    public void brokenNewsDataIsReportedAndNothingIsReady() throws Exception {
        // This creative has no bIU image URL. It is the only creative, so both the creative and
        // the news fail to parse, and each error is reported.
        backend("{\"nC\":{\"cs\":[{\"id\":\"no-image\",\"ts\":1,\"cU\":\"BASE/c\"}]}}");
        GameHost.startApp();
        waitFor(() -> eventsSent("parse-error-creative", "\"parse-error\""));
        assertEquals(0, call("libO7_isNewsReady"));
    }

    @Test
    public void imagesAreCachedAndSharedByUrl() throws Exception {
        backend(null);
        String url = backend.getBaseUrl() + "/news1.png";
        String cache = tmp.newFolder().getPath();
        // The pool is given its own cache pool; the cache folder is passed in with each URL.
        PromoCreativeImageHandlerPool pool = imagePool();
        PromoCreativeImageHandler handler = pool.getOrCreate(url, cache);
        // The same URL and cache folder give back the same handler.
        assertTrue(handler == pool.getOrCreate(url, cache));
        assertEquals("start finish", prepare(handler));
        assertArrayEquals(Files.readAllBytes(new File(dir, "news1.png").toPath()), handler.getImageData());
        // Preparing a handler again after it has finished, without force, is cancelled and nothing
        // is loaded again.
        assertEquals("start cancel", prepare(handler));

        // after a restart the image comes from the cache, not the backend
        PromoCreativeImageHandler again = imagePool().getOrCreate(url, cache);
        assertEquals("start finish", prepare(again));
        assertArrayEquals(handler.getImageData(), again.getImageData());
        int downloads = 0;
        for (String request : backend.getRequests()) {
            downloads += request.contains("GET /news1.png") ? 1 : 0;
        }
        // The backend log shows a single GET of news1.png over both pools, so the second prepare
        // read the disk cache.
        assertEquals(1, downloads);

        // one that can't be had is done, not ready, and may be tried again when forced
        PromoCreativeImageHandler missing = pool.getOrCreate(backend.getBaseUrl() + "/missing.png", cache);
        // A failed download ends in onError. The handler then counts as done, has no data, and
        // refuses to prepare again unless forced.
        assertEquals("start error", prepare(missing));
        assertTrue(missing.isDone() && !missing.isReady() && missing.getImageData() == null);
        assertTrue(!missing.canPrepare(false) && missing.canPrepare(true));
    }

    /**
     * A new pool holds no handlers yet.
     */
    private static PromoCreativeImageHandlerPool imagePool() {
        PromoCreativeImageHandlerPool pool = new PromoCreativeImageHandlerPool();
        pool.setCachePool(new PromoCreativeImageCachePool());
        return pool;
    }

    /** Prepares and tells the calls it got. */
    private static String prepare(final PromoCreativeImageHandler handler) throws Exception {
        final StringBuilder result = new StringBuilder();
        final CountDownLatch end = new CountDownLatch(1);
        handler.prepareAsync(new TaskFeedback<byte[]>() {
            @Override
            public void onStart() {
                result.append("start ");
            }

            @Override
            public void onCancel() {
                result.append("cancel");
                end.countDown();
            }

            @Override
            public void onFinish(byte[] data) {
                result.append("finish");
                end.countDown();
            }

            @Override
            public void onError(Exception e) {
                result.append("error");
                end.countDown();
            }
        }, false);
        // Fails the test if no ending callback arrives within 10 s.
        assertTrue(end.await(10, TimeUnit.SECONDS));
        return result.toString();
    }

    // ---------------------------------------------------------------- parsing rules

    @Test
    public void newsDataIsParsedByItsRules() throws Exception {
        // One callback object gets both the creative and the news parse errors, so errors keeps
        // them in the order they happened.
        final List<String> errors = new ArrayList<>();
        OnCreativeAndNewsParseErrors callback = new OnCreativeAndNewsParseErrors(errors);
        AutoNewsCreativeDataParser creativeParser = new AutoNewsCreativeDataParser();
        creativeParser.addCreativeDataParserCallback(callback);
        AutoNewsDataParser parser = new AutoNewsDataParser();
        parser.setCreativeDataParser(creativeParser);
        parser.addNewsDataParserCallback(callback);

        // defaults: 2 at a time, first then all, swiping and closing on click on
        NewsData news = parser.parseData(new JSONObject("{\"cs\":" + creative("a", "a.png", "").replace("BASE", "http://h") + "}"));
        assertEquals(2, news.getMaxConcurrentPrepare());
        assertEquals(NewsPrecacheStrategy.FIRST_THEN_ALL, news.getPrecacheStrategy());
        assertTrue(news.isSwipingEnabled() && news.isShouldCloseOnClick());
        // A creative without bT, bTy or bIP has the LILA button, no text and its image at the TOP.
        NewsCreativeData a = (NewsCreativeData) news.getCreatives().get(0);
        assertEquals(NewsButtonType.LILA, a.getButtonType());
        assertNull(a.getButtonText());
        assertEquals(PromoCreativeImagePosition.TOP, a.getBackgroundImagePosition());

        // given values; a creative without a click URL is left out, the others keep their places
        news = parser.parseData(new JSONObject(("{\"mCP\":3,\"pS\":\"first\",\"sD\":true,\"cOCD\":true,\"cs\":["
                + creative("a", "a.png", ",\"bT\":\"UGxheQ==\",\"bTy\":\"bluewhite\",\"bIP\":\"bottom\"") + ","
                + "{\"id\":\"b\",\"ts\":1,\"bIU\":\"BASE/b.png\"}," + creative("c", "c.png", "") + "]}").replace("BASE", "http://h")));
        assertEquals(3, news.getMaxConcurrentPrepare());
        assertEquals(NewsPrecacheStrategy.FIRST, news.getPrecacheStrategy());
        assertTrue(!news.isSwipingEnabled() && !news.isShouldCloseOnClick());
        assertEquals(2, news.getCreatives().size());
        a = (NewsCreativeData) news.getCreatives().get(0);
        assertEquals("Play", a.getButtonText());
        assertEquals(NewsButtonType.BLUE_WHITE, a.getButtonType());
        assertEquals(PromoCreativeImagePosition.BOTTOM, a.getBackgroundImagePosition());
        // A creative's position is its 1-based place in the input list, so after b is dropped, a
        // keeps 1 and c keeps 3.
        assertEquals(1, a.getPosition());
        assertEquals(3, news.getCreatives().get(1).getPosition());
        // Dropping b recorded one creative error and no news error, because two creatives
        // remained.
        assertEquals("[creative]", errors.toString());

        // no valid creative at all: no news, the parse error is told
        assertNull(parser.parseData(new JSONObject("{\"cs\":[{\"id\":\"b\"}]}")));
        assertNull(parser.parseData(new JSONObject("{}")));
        // The lone creative without data adds a creative error and a news error, and "{}" adds a
        // news error only; with the earlier entry, that gives this order.
        assertEquals("[creative, creative, news, news]", errors.toString());

        // manual news: show and placement policies
        ManualNewsDataParser manualParser = new ManualNewsDataParser();
        manualParser.setCreativeDataParser(new ManualNewsCreativeDataParser());
        // sP "roll-right" gives ROLL_RIGHT, and a single pP string becomes a one-element list.
        ManualNewsData manual = (ManualNewsData) manualParser.parseData(new JSONObject(("{\"sP\":\"roll-right\",\"pP\":\"default\",\"cs\":["
                + creative("m", "m.png", ",\"btIU\":\"BASE/btn.png\"") + "]}").replace("BASE", "http://h")));
        assertEquals(ManualNewsShowPolicy.ROLL_RIGHT, manual.getShowPolicy());
        assertEquals(Collections.singletonList(ManualNewsPlacementPolicy.DEFAULT), manual.getPlacementPolicy());
        // Without sP the policy is NONE; a pP array with an unknown value gives an empty list.
        manual = (ManualNewsData) manualParser.parseData(new JSONObject(("{\"pP\":[\"elsewhere\"],\"cs\":["
                + creative("m", "m.png", ",\"btIU\":\"BASE/btn.png\"") + "]}").replace("BASE", "http://h")));
        assertEquals(ManualNewsShowPolicy.NONE, manual.getShowPolicy());
        assertTrue(manual.getPlacementPolicy().isEmpty());
        // a manual creative needs its button image
        assertNull(manualParser.parseData(new JSONObject(creativesOf(creative("m", "m.png", "")).replace("BASE", "http://h"))));
    }

    /**
     * Wraps one creative's JSON in a "cs" array.
     */
    private static String creativesOf(String creative) {
        return "{\"cs\":[" + creative + "]}";
    }

    /** Notes each parse error by kind. */
    private static class OnCreativeAndNewsParseErrors implements OnCreativeDataParser, OnNewsDataParser {
        private final List<String> errors;

        OnCreativeAndNewsParseErrors(List<String> errors) {
            this.errors = errors;
        }

        @Override
        public void onCreativeParseError(JSONObject creative, Exception ex) {
            errors.add("creative");
        }

        @Override
        public void onButtonTextParseError(JSONObject button, Exception ex) {
            errors.add("button text");
        }

        @Override
        public void onNewsParseError(JSONObject newsJson, Exception ex) {
            errors.add("news");
        }
    }
}
