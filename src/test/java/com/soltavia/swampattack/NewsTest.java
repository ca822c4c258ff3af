package com.soltavia.swampattack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import backend.BackendServer;

/**
 * News from the started app through libO7: news data in the grid the backend stand-in serves,
 * its images loaded and cached, the news shown, clicked and closed; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static final String GRID_PATH = "rest/talkingFriends/v3/Android";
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

    /**
     * The backend stand-in with the grid holding the given news ("pc") and two images, the app's
     * stored URLs pointed at it; the user has had a session before (news waits for a later one).
     */
    private void backend(String news) throws Exception {
        dir = tmp.newFolder();
        backend = BackendServer.start(dir);
        String base = backend.getBaseUrl();
        write(GRID_PATH, ("{\"grid\":{\"timestamp\":1},\"gts\":1000,"
                + "\"activeEventGroups\":[\"promo-main\",\"promo-creative\",\"promo-data\",\"promo-parse\"]"
                + (news == null ? "" : ",\"pc\":" + news) + "}").replace("BASE", base));
        write(EVENTS_PATH, "ok");
        Files.write(new File(dir, "news1.png").toPath(), png(30, 40));
        Files.write(new File(dir, "news2.png").toPath(), png(20, 50));
        Context context = RuntimeEnvironment.getApplication();
        FunNetworks.setBaseUrl(context, base);
        FunNetworks.setHplList(context, base);
        FunNetworks.setVC(context, Util.getVersionCode(context));
        FunNetworks.setGridURLPrefix(base + "/" + GRID_PATH);
        context.getSharedPreferences("prefsEventTrackerKey", 0).edit().putInt("prefsSessionIdKey", 1).commit();
    }

    private void write(String path, String content) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String creative(String id, String image, String more) {
        return "{\"id\":\"" + id + "\",\"ts\":2000,\"bIU\":\"BASE/" + image + "\",\"cU\":\"BASE/click-" + id
                + "\",\"iU\":\"BASE/impression-" + id + "\"" + more + "}";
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

    private boolean requested(String path, String text) {
        for (String request : backend.getRequests()) {
            if (request.contains(" /" + path) && request.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the events sent so far hold all the texts; the game's call sends the queue first. */
    private boolean eventsSent(String... texts) throws Exception {
        call("libO7_BQEvent \"flush\" \"game\" \"\" true false");
        GameHost.sleep(100);
        for (String text : texts) {
            if (!requested(EVENTS_PATH, text)) {
                return false;
            }
        }
        return true;
    }

    private static boolean called(String callback) {
        return LoaderAPI.getCallbacks().contains(callback);
    }

    private Object call(String line) throws Exception {
        return GameHost.call(lib, line);
    }

    private static File cacheDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "promocreatives");
    }

    // ---------------------------------------------------------------- the job through libO7

    @Test
    public void newsIsPreparedShownClickedAndClosed() throws Exception {
        String play = Base64.getEncoder().encodeToString("Play".getBytes(StandardCharsets.UTF_8));
        backend("{\"nC\":{\"pS\":\"all\",\"cs\":[" + creative("c1", "news1.png", ",\"bT\":\"" + play + "\",\"bTy\":\"green\"")
                + "," + creative("c2", "news2.png", "") + "]}}");
        GameHost.startApp().visible();
        waitFor(() -> (Integer) call("libO7_isNewsReady") == 1);

        // both images were downloaded into the cache
        File[] cached = cacheDir().listFiles();
        assertEquals(2, cached.length);
        assertTrue(requested("news1.png", "GET") && requested("news2.png", "GET"));

        call("libO7_ShowNews false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        MainActivity main = MainActivity.getInstance();
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_PauseApp + ")"));
        assertEquals(0, call("libO7_isNewsReady"));
        View pager = main.findViewById(R.id.news_view_pager);
        assertNotNull(pager);
        NewsViewPager viewPager = (NewsViewPager) pager.findViewById(R.id.view_pager_news);
        assertEquals(2 * 500, viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.image_close).getVisibility());

        // the page shown has the first creative's image and its button, and counts an impression
        View page = viewPager.getChildAt(0);
        waitFor(() -> ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        Button button = (Button) viewPager.findViewById(R.id.button_play);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Play", button.getText().toString());
        waitFor(() -> requested("impression-c1", "GET"));

        // a tap on the page opens the creative's click URL
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(backend.getBaseUrl() + "/click-c1", opened.getDataString());

        // closing takes the pager off and gives the game back
        pager.findViewById(R.id.image_close).performClick();
        GameHost.idle();
        assertNull(main.findViewById(R.id.news_view_pager));
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));

        // the events reported reach the backend
        waitFor(() -> eventsSent("creative-show", "creative-click", "\"close\""));
    }

    // ---------------------------------------------------------------- error paths

    @Test
    public void anImageThatFailsToLoadShowsTheDefaultCreative() throws Exception {
        backend("{\"nC\":{\"pS\":\"all\",\"cs\":[" + creative("c1", "missing.png", ",\"bT\":\"UGxheQ==\"") + "]}}");
        GameHost.startApp().visible();
        waitFor(() -> (Integer) call("libO7_isNewsReady") == 1);
        assertNull(cacheDir().listFiles());

        call("libO7_ShowNews false");
        MainActivity main = MainActivity.getInstance();
        NewsViewPager viewPager = (NewsViewPager) main.findViewById(R.id.view_pager_news);
        waitFor(() -> ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewPager.findViewById(R.id.image_creative)).getDrawable()).getBitmap();
        assertEquals(90, shown.getWidth());
        assertEquals(View.GONE, viewPager.findViewById(R.id.button_play).getVisibility());

        // back closes the news
        main.onBackPressed();
        GameHost.idle();
        assertNull(main.findViewById(R.id.news_view_pager));
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
        waitFor(() -> eventsSent("creative-image-download-error", "creative-texture-error"));
    }

    @Test
    public void missingNewsDataIsReportedAndNothingIsReady() throws Exception {
        backend("{}");
        GameHost.startApp();
        waitFor(() -> eventsSent("data-missing"));
        assertEquals(0, call("libO7_isNewsReady"));
        call("libO7_ShowNews false");
        assertTrue(called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_RestoreApp + ")"));
    }

    @Test
    public void brokenNewsDataIsReportedAndNothingIsReady() throws Exception {
        backend("{\"nC\":{\"cs\":[{\"id\":\"no-image\",\"ts\":1,\"cU\":\"BASE/c\"}]}}");
        GameHost.startApp();
        waitFor(() -> eventsSent("parse-error-creative", "\"parse-error\""));
        assertEquals(0, call("libO7_isNewsReady"));
    }
}
