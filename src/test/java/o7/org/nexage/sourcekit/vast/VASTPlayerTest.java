/*
 * Tests drive VASTPlayer directly with VAST text built in the test, and serve any document it must
 * follow from a local server over a temp folder. load builds a new player whose listener writes
 * the outcome into a one-slot array, starts loading and spins the main looper until an outcome
 * arrives. It returns 0 for ready or the error code, and hands the player back through another
 * one-slot array so the test can read its VASTModel. Fetched documents and fired trackers are
 * checked in the server's request log.
 */
package o7.org.nexage.sourcekit.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import o7.org.nexage.sourcekit.VideoType;
import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;
import com.soltavia.swampattack.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VAST ad as the video ads load it: a document from the backend, read, followed and tracked. */
@RunWith(RobolectricTestRunner.class)
public class VASTPlayerTest {

    /**
     * Its root is the server's folder, so serve() writes straight into what the server answers
     * from.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private BackendServer backend;
    private String base;

    @Before
    public void startBackend() throws Exception {
        // A new server per test on a free port, so base differs each time and every document
        // naming it is built after this runs.
        backend = BackendServer.start(dir.getRoot());
        base = backend.getBaseUrl();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void serve(String path, String body) throws Exception {
        GameHost.write(dir.getRoot(), path, body);
    }

    /**
     * Wraps the body in an XML declaration, a VAST 2.0 root and one Ad with id 1.
     */
    private static String vast(String adBody) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"><Ad id=\"1\">" + adBody + "</Ad></VAST>";
    }

    /**
     * Every tracker URL points back to this server under /track/ with an inline- prefix, so the
     * request log shows which ones fired; AdParameters holds {"a":1}, read back in the VPAID test.
     */
    private String inline(String mediaFiles) {
        return vast("<InLine><AdSystem>test</AdSystem><AdTitle>ad</AdTitle>"
                + "<Error><![CDATA[" + base + "/track/inline-error]]></Error>"
                + "<Impression><![CDATA[" + base + "/track/inline-impression]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                + "<AdParameters><![CDATA[{\"a\":1}]]></AdParameters>"
                + "<TrackingEvents><Tracking event=\"start\">" + base + "/track/inline-start</Tracking>"
                + "<Tracking event=\"complete\">" + base + "/track/inline-complete</Tracking>"
                + "<Tracking event=\"acceptInvitation\">" + base + "/track/unknown</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://advertiser.example/landing</ClickThrough>"
                + "<ClickTracking>" + base + "/track/inline-click</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine>");
    }

    /**
     * Its trackers use a wrapper- prefix so the first test can check that they come before the
     * inline ad's in the merged lists.
     */
    private String wrapper(String tagUri) {
        return vast("<Wrapper><AdSystem>test</AdSystem><VASTAdTagURI><![CDATA[" + tagUri + "]]></VASTAdTagURI>"
                + "<Error>" + base + "/track/wrapper-error</Error>"
                + "<Impression>" + base + "/track/wrapper-impression</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + base + "/track/wrapper-start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickTracking>" + base + "/track/wrapper-click</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></Wrapper>");
    }

    /**
     * 640 by 360, giving the expected ratio 640/360 ≈ 1.778 when this file is picked.
     */
    private static final String MP4 = "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
            + "http://cdn.example/ad.mp4</MediaFile>";
    private static final String VPAID = "<MediaFile delivery=\"progressive\" type=\"application/javascript\" apiFramework=\"VPAID\""
            + " width=\"320\" height=\"480\">http://cdn.example/vpaid.js</MediaFile>";
    /**
     * A type the tests expect never to be picked.
     */
    private static final String FLV = "<MediaFile delivery=\"progressive\" type=\"video/x-flv\">http://cdn.example/ad.flv</MediaFile>";

    /** Loads the document as the ad code does and waits for the player's answer: 0 ready, else the error. */
    private int load(VASTPlayer[] holder, String xml, VideoType videoType) throws Exception {
        // -1 means no answer yet; 0 is ready; any other value is the error the listener received.
        final int[] result = {-1};
        VASTPlayer player = new VASTPlayer(RuntimeEnvironment.getApplication(), new VASTPlayer.VASTPlayerListener() {
            @Override
            public void vastReady() {
                result[0] = 0;
            }

            @Override
            public void vastError(int error) {
                result[0] = error;
            }

            @Override
            public void vastClick() {
            }

            @Override
            public void vastComplete() {
            }

            @Override
            public void vastDismiss() {
            }
        }, videoType);
        // Set before loading so the test can read the player's model even when loading fails.
        holder[0] = player;
        player.loadVideoWithData(xml);
        // At most 1000 rounds of idling the main looper and sleeping 10 ms; idling runs the
        // listener calls posted there. If nothing answers, -1 comes back and the caller's assert
        // fails.
        for (int i = 0; i < 1000 && result[0] == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    /**
     * Polls up to 500 times, 10 ms apart. The path includes its leading slash and is matched as a
     * prefix, so "/vast/inline.xml?cb=1" also checks the query.
     */
    private void awaitRequest(String path) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (String r : backend.getRequests()) {
                if (r.startsWith("GET " + path)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        // The message lists every request so far, to show what was fetched instead.
        throw new AssertionError(path + " not requested; requests: " + backend.getRequests());
    }

    @Test
    public void wrapperFromBackendLeadsToThePlayableAdAndItsTrackersFire() throws Exception {
        // VPAID is listed before MP4; with no video type the MP4 is still expected to be picked.
        serve("vast/inline.xml", inline(VPAID + MP4));
        VASTPlayer[] player = new VASTPlayer[1];

        // The query ?cb=1 does not stop the file from being served, because the server looks files
        // up by path only.
        assertEquals(0, load(player, wrapper(base + "/vast/inline.xml?cb=1"), null));

        VASTModel model = player[0].getVastModel();
        assertEquals("http://cdn.example/ad.mp4", model.getPickedMediaFileURL());
        assertFalse(model.isVpaid());
        // The ratio comes from the picked MP4's width and height.
        assertEquals(640f / 360f, model.getRatio(), 0.001f);
        assertEquals("http://advertiser.example/landing", model.getVideoClicks().getClickThrough());
        // the wrapper's URLs are fired with the ad's, its own first
        assertEquals(Arrays.asList(base + "/track/wrapper-impression", base + "/track/inline-impression"),
                model.getImpressions());
        assertEquals(Arrays.asList(base + "/track/wrapper-start", base + "/track/inline-start"),
                model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
        // Only the inline ad has a complete tracker, so the wrapper adds nothing here.
        assertEquals(Arrays.asList(base + "/track/inline-complete"),
                model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete));
        assertEquals(Arrays.asList(base + "/track/wrapper-click", base + "/track/inline-click"),
                model.getVideoClicks().getClickTracking());

        // The test fires the impressions itself to check that each URL reaches the server.
        for (String url : model.getImpressions()) {
            HttpTools.httpGetURL(url);
        }
        awaitRequest("/track/wrapper-impression");
        awaitRequest("/track/inline-impression");
        // The wrapper's target was fetched with its query kept.
        awaitRequest("/vast/inline.xml?cb=1");
    }

    @Test
    public void videoTypeChoosesBetweenVideoAndVpaid() throws Exception {
        VASTPlayer[] player = new VASTPlayer[1];

        // With VideoType(0) the MP4 is picked over the FLV and the VPAID file.
        assertEquals(0, load(player, inline(FLV + VPAID + MP4), new VideoType(0)));
        assertEquals("http://cdn.example/ad.mp4", player[0].getVastModel().getPickedMediaFileURL());

        // With VideoType(2) the VPAID file is picked even though the MP4 is listed first.
        assertEquals(0, load(player, inline(MP4 + VPAID), new VideoType(2)));
        assertTrue(player[0].getVastModel().isVpaid());
        assertEquals("http://cdn.example/vpaid.js", player[0].getVastModel().getPickedMediaFileURL());
        // The AdParameters CDATA comes back as its raw text.
        assertEquals("{\"a\":1}", player[0].getVastModel().getAdParameters());

        // a VPAID-only ad still plays where VPAID is allowed, not where it is restricted
        assertEquals(0, load(player, inline(VPAID), null));
        assertTrue(player[0].getVastModel().isVpaid());
        // Each load builds a new player, so the holder now points at the one that failed.
        assertEquals(VASTPlayer.ERROR_NO_MEDIA_FILE, load(player, inline(VPAID), new VideoType(1)));
    }

    @Test
    public void adWithoutPlayableMediaFailsAndFiresItsErrorUrl() throws Exception {
        VASTPlayer[] player = new VASTPlayer[1];

        // With only an FLV file there is nothing to play.
        assertEquals(VASTPlayer.ERROR_NO_MEDIA_FILE, load(player, inline(FLV), null));

        // On this error the player keeps no model.
        assertEquals(null, player[0].getVastModel());
        awaitRequest("/track/inline-error");
    }

    @Test
    public void brokenDocumentsAndWrappersFail() throws Exception {
        VASTPlayer[] player = new VASTPlayer[1];

        // Truncated XML, plain text and well-formed HTML without VAST all give ERROR_XML_PARSE.
        assertEquals(VASTPlayer.ERROR_XML_PARSE, load(player, "<VAST><Ad><InLine>", null));
        assertEquals(VASTPlayer.ERROR_XML_PARSE, load(player, "not xml at all", null));
        assertEquals(VASTPlayer.ERROR_XML_PARSE, load(player, "<html><body>no ad</body></html>", null));

        // a wrapper whose ad is missing on the server
        assertEquals(VASTPlayer.ERROR_NO_NETWORK, load(player, wrapper(base + "/vast/missing.xml"), null));
        awaitRequest("/track/wrapper-error");

        // a wrapper whose target is broken XML
        serve("vast/broken.xml", "<VAST><Ad>");
        // A fetched target that does not parse fails the same way as a top-level document.
        assertEquals(VASTPlayer.ERROR_XML_PARSE, load(player, wrapper(base + "/vast/broken.xml"), null));

        // wrappers leading to themselves stop at the limit
        serve("vast/loop.xml", wrapper(base + "/vast/loop.xml"));
        assertEquals(VASTPlayer.ERROR_WRAPPER_LIMIT, load(player, wrapper(base + "/vast/loop.xml"), null));
        List<String> requests = backend.getRequests();
        // The count is only valid because no earlier load in this test asked for loop.xml; the
        // request log holds every request since startBackend.
        int fetched = 0;
        for (String r : requests) {
            if (r.startsWith("GET /vast/loop.xml")) {
                fetched++;
            }
        }
        // The first wrapper comes from the text passed in, and after that the server sees exactly
        // MAX_WRAPPERS fetches before the player stops.
        assertEquals(VASTPlayer.MAX_WRAPPERS, fetched);
    }
}
