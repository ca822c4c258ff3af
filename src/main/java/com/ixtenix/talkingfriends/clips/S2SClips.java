/*
 * Loads server-to-server ad clips, each either a VAST video or an MRAID interstitial, queues them,
 * and later plays them. loadClip fetches a template script, runs it through S2SProtocol.execJS
 * with a JavaScript bridge, and blocks on a lock and condition until the bridge stores a clip,
 * reports failure or the time budget runs out. Each loaded clip is an InstanceData kept in the
 * clips queue, which is guarded by synchronizing on the queue itself. showClip takes the oldest
 * clip and either shows it as an MRAID dialog through O7MraidInterstitial or starts a player
 * activity. That activity finds the clip through the Comm instance mapping keyed by the clip's
 * hashCode string. Trackers, rewards, end cards and native features reach the clip through bridge
 * callbacks, which may run on threads other than the one waiting in loadClip.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.EventLogger;
import com.ixtenix.talkingfriends.ad.S2SAdProvider;
import com.ixtenix.talkingfriends.ad.S2SProtocol;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.ad.video.Comm;
import com.ixtenix.talkingfriends.ad.video.O7VideoAdActivity;
import com.ixtenix.talkingfriends.ad.video.O7VpaidAdActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.VideoType;
import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;
import o7.org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;
import o7.org.nexage.sourcekit.util.VASTLog;
import o7.org.nexage.sourcekit.vast.VASTPlayer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Clip provider whose clips are produced by script. loadClip is synchronous and must not run on a
 * thread that the bridge callbacks or the qhandler queue need, because they signal the waiting
 * thread.
 */
public class S2SClips extends ClipProvider implements S2SProtocol.JSCallback {
    private static final String TAG = S2SClips.class.getName();
    private String adProvider;
    private String params;
    private String version;
    /**
     * Upper bound in seconds on how long willPlay blocks for a volatile (VPAID) clip to start.
     * Default 5; setVolatileWaitSeconds replaces it.
     */
    private long volatileWaitSeconds = 5L;
    /**
     * Returned to scripts through isRewarded; it also selects the ad type that is passed to the
     * end-card browser.
     */
    private boolean isRewarded = true;
    /**
     * FIFO of loaded clips; every access synchronizes on this object, and clips are removed only
     * by fetchClip and cleanUp.
     */
    private Queue<LocalCommIF> clips = new LinkedList<>();
    /**
     * Optional; every logging helper checks it for null, so events are dropped silently until
     * setEventLogger is called.
     */
    private EventLogger evLog;

    /**
     * Stays null if the constructor fails to build it; loadClip passes it on to getTemplateContent
     * as is.
     */
    private S2STemplate template;
    /**
     * Starts with setup 0. A script can change it through setVideoType, and vastReady consults it
     * through vpaidRestricted.
     */
    private VideoType videoType;
    /**
     * With nRedirect counted from 0, imitateClick issues at most 11 requests (depths 0 through 10)
     * per click.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Only stores the settings and prepares the template; no network or bridge work starts until
     * loadClip.
     */
    public S2SClips(String adProvider, String version, String params) {
        this.adProvider = adProvider;
        this.params = params;
        this.version = version;

        // Turns on verbose VAST logging process-wide while the ad manager is in debug mode.
        if (getAdManager().isInDebugMode()) {
            VASTLog.setLoggingLevel(VASTLog.LOG_LEVEL.verbose);
        }

        // initialize template now
        try {
            // An IOException is only logged, so the provider is still built and later loads fail
            // at the template stage.
            template = S2STemplate.makeS2STemplate("clip", adProvider, version);
        } catch (IOException e) {
            Logger.error(TAG, "" + e, e);
        }

        // Setup 0 is also the value that setVideoType falls back to for unknown codes.
        videoType = new VideoType(0);

    }

    /**
     * Returns this so the call can be chained with setEventLogger after construction.
     */
    public S2SClips setVolatileWaitSeconds(long volatileWaitSeconds) {
        this.volatileWaitSeconds = volatileWaitSeconds;
        return this;
    }

    /**
     * Takes effect for clips already queued, since InstanceData reads this field on each call
     * instead of copying it.
     */
    public void setIsRewarded(boolean isRewarded) {
        this.isRewarded = isRewarded;
    }

    /**
     * Every call resolves the current activity anew through the ad manager callback, so the value
     * is never cached here.
     */
    private Activity getContext() {
        return AdManager.getAdManagerCallback().getActivity();
    }

    String getParams() {
        return params;
    }

    String getVersion() {
        return version;
    }

    /**
     * For example, provider "abc" gives "S2SClips-abc".
     */
    @Override
    public String getProviderID() {
        return "S2SClips-" + adProvider;
    }

    /**
     * Reuses the call provider ID, so "abc" yields "s2s:abc" here as well.
     */
    @Override
    public String getIAPUID() {
        return getO7CallProviderID();
    }

    /**
     * Holds the interstitial load wait read by getLoadWaitTime. The 5-second default applies when
     * nothing overwrites it.
     */
    private static class S2SParams implements NonObfuscatable {
        public Ad ad = new Ad();
        public static class Ad implements NonObfuscatable {
            public long s2sWebViewLoadWaitTimeSeconds = 5;
        }
    }

    @Override
    public String getO7CallProviderID() {
        return "s2s:" + adProvider;
    }

    /**
     * Answers under the queue lock so it agrees with concurrent storeClip and fetchClip calls.
     */
    @Override
    public boolean haveClip() {
        synchronized (clips) {
            Logger.debug("==1600==", "? clips = " + clips);
            return !clips.isEmpty();
        }
    }

    /**
     * Looks at the head of the queue without removing it; an empty queue counts as not volatile.
     */
    @Override
    public boolean isVolatile() {
        LocalCommIF clip = peekClip();

        return clip == null ? false : clip.isVolatile();
    }

    /**
     * Consumes one clip per call. A later call shows the next queued clip, or returns false once
     * the queue is empty.
     */
    @Override
    public boolean showClip() {
        LocalCommIF clip = fetchClip();

        if (clip == null) {
            return false;
        } else if (clip.showAsInterstitial()) {
            return true;
        } else {
            // Start time used only for the elapsed milliseconds logged when a volatile clip fails
            // to start.
            long ts = System.currentTimeMillis();
            Logger.debug("==888==", "showClip 020");
            Intent intent = new Intent(getContext(), clip.getPlayerClass());
            // The hashCode string is the same key that Comm.addInstanceMapping registered and that
            // cleanUp later removes, so the activity can find this clip.
            intent.putExtra("adInstance", "" + clip.hashCode());

            getContext().startActivity(intent);

            // For a volatile clip this blocks for up to volatileWaitSeconds after the activity has
            // been started, waiting for adStarted or another signal.
            boolean ret = clip.willPlay();
            if (ret) {
                preloadVideoDelayed(clip.isVolatile());
            } else if (clip.isVolatile() && clipManager != null) {
                clipManager.log("vpaid-failed", getGridName(), getPosition(), System.currentTimeMillis() - ts);
            }
            Logger.debug("==888==", "showClip 040");
            return ret;
        }
    }

    /**
     * Appends at the tail, so clips are shown in the order their loads finished.
     */
    private void storeClip(LocalCommIF ci) {
        synchronized (clips) {
            clips.offer(ci);
            Logger.debug("==1600==", "+ clips = " + clips);
        }
    }

    /**
     * Refreshes the inherited timestamp and payload under the lock before removing the head. The
     * clip then reads these values back through getTimestamp and getPayload.
     */
    private LocalCommIF fetchClip() {
        synchronized (clips) {
            setTimestampAndPayload();
            LocalCommIF ci = clips.poll();
            Logger.debug("==1600==", "- clips = " + clips);

            return ci;
        }
    }

    /**
     * Non-destructive; used by isVolatile.
     */
    private LocalCommIF peekClip() {
        synchronized (clips) {
            return clips.peek();
        }
    }

    /**
     * Drains the whole queue under its lock, releasing each clip's bridge mapping and pin so none
     * stays registered.
     */
    @Override
    public void cleanUp() {
        Logger.debug("==1600==", "cleanUp for " + adProvider);

        synchronized (clips) {
            for (LocalCommIF ci; (ci = clips.poll()) != null; ) {
                Logger.debug("==1600==", "cleaning, clip = " + ci);
                // Unregisters the clip from Comm and unpins its JavaScript interface.
                ci.cleanUpJSInterface();
            }
        }
    }

    /**
     * Starts a fresh redirect chain with depth 0 and an empty set of visited URLs.
     */
    private static void imitateClick(String url, String userAgent) {
        imitateClick(url, 0, userAgent, new HashSet<String>());
    }

    /**
     * Issues a GET and follows 3xx Location headers recursively. All failures are logged and
     * swallowed, and nothing is returned.
     */
    private static void imitateClick(String urlString, int nRedirect, String userAgent, Set<String> urlsVisited) {
        // Stops on null, at depth past MAX_REDIRECTS, or on a URL seen before; Set.add returning
        // false breaks redirect loops such as A to B to A.
        if (nRedirect > MAX_REDIRECTS || urlString == null || !urlsVisited.add(urlString)) {
            return;
        }

        // Curly braces are not legal URI characters and would make the HttpGet constructor throw,
        // so they are percent-encoded first.
        String u = urlString.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams httpParams = httpClient.getParams();
            // The user agent of the showing web view is passed in so that the request looks like
            // the one the ad content made.
            httpParams.setParameter("http.protocol.handle-redirects", true);
            if (userAgent != null) {
                httpParams.setParameter("http.useragent", userAgent);
                Logger.debug("==800==", "Setting user agent to " + userAgent);
            }

            Logger.debug("==800==", "fetch url = " + u);
            Logger.debug("==800==", "fetch nRedirect = " + nRedirect);

            HttpUriRequest httpGet = new HttpGet(u);
            httpGet.setHeader("Accept-Encoding", "gzip");

            final HttpResponse httpResponse = httpClient.execute(httpGet);

            StatusLine statusLine = httpResponse.getStatusLine();

            Logger.debug("==800==", "statusLine = " + statusLine);
            
            // Only status codes 300 to 399 are followed; any other status ends the chain without
            // reading the body.
            if (statusLine.getStatusCode() >= 300 && statusLine.getStatusCode() < 400) {
                Header locationHeader = httpResponse.getFirstHeader("Location");
                if (locationHeader != null) {
                    String urlLocation = locationHeader.getValue();
                    if (urlLocation != null) {
                        // Shares the visited set, so a Location pointing back to an earlier URL
                        // stops the chain at the next call.
                        imitateClick(urlLocation, nRedirect + 1, userAgent, urlsVisited);                        
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("==800==", "" + e, e);
        } finally {
            // Each hop builds its own client and shuts it down here, so no connections are kept
            // between redirects.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns true at once if a clip is already queued. Otherwise it spends at most timeout
     * milliseconds fetching the template and waiting for the script to deliver a clip.
     */
    @Override
    public boolean loadClip() {
        Logger.debug("==800==", "loadClip");

        // A queued clip is not consumed here, so repeated calls keep returning true until showClip
        // takes it.
        if (haveClip()) {
            return true;
        }

        final long started = System.currentTimeMillis();
        // A zero or negative timeout is replaced by the shared S2S default and kept for later
        // calls.
        if (timeout <= 0) {
            timeout = BaseClipManager.S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS;
        }
        // Template fetching counts against the same budget; a null result means no setup script,
        // so the load fails.
        String setup = S2SVideoManager.getTemplateContent(timeout, template);
        if (setup == null) {
            return false;
        }

        // Remaining budget for the script phase; for example a 10000 ms timeout with a 3000 ms
        // fetch leaves 7000 ms.
        long tmLeft = timeout - (System.currentTimeMillis() - started);
        Logger.debug("==800==", "tmLeft = " + tmLeft);
        if (tmLeft <= 0) {
            return false;
        }

        // Mutable holder so that the callbacks can report success to this method; only vastReady
        // and loadInterstitial set it.
        class LoadFlag {
            boolean loaded;
        }

        final LoadFlag loadFlag = new LoadFlag();

        // A fresh lock and condition per load, so concurrent loads never wake each other.
        Lock lock = new ReentrantLock();
        Condition cond = lock.newCondition();

        // Held from before execJS until the await releases it, so a callback that locks in order
        // to signal cannot do so before this thread is waiting.
        lock.lock();

        try {
            // The anonymous interface is both the JavaScript bridge and the owner of the clip; its
            // fields hold trackers and settings that scripts push before loading.
            S2SProtocol.execJS(getContext(), setup, new S2SProtocol.JSInterface(this) {
                {
                    // Pins the interface as soon as it is built; the inner cleanUp unpins it on
                    // failure, destroy or provider cleanUp.
                    S2SProtocol.pinJSInterface(this);
                }

                // Per-clip state shared with the player activity through Comm. Its lock and
                // condition wake willPlay, separately from the load lock.
                class InstanceData implements LocalCommIF {
                    private VASTPlayer player;
                    /**
                     * Video by default; vastReady may switch it to the VPAID activity, and
                     * loadInterstitial sets it to null for MRAID content.
                     */
                    private Class playerClass = O7VideoAdActivity.class;
                    private String adParams, mediaFile, content,clickUrl;
                    private float ratio;
                    private int skippableAfterSeconds, fingerprint;
                    private boolean isVolatile, willPlay, closeUponCompletion;
                    /**
                     * Separate from the load lock, so the wait in showClip and the wait in
                     * loadClip never interfere.
                     */
                    private Lock waitForVolatileVideoLock = new ReentrantLock();
                    private Condition waitForVolatileVideoCond = waitForVolatileVideoLock.newCondition();
                    /**
                     * Guards issueInterstitialReward so that cancel and hide, which both fire it,
                     * reward at most once.
                     */
                    boolean interstitialRewardIssued = false;

                    public void setFingerprint(int fp) {
                        fingerprint = fp;
                    }

                    /**
                     * Resolves to the enclosing interface's cleanUp, which removes the Comm
                     * mapping and unpins the bridge.
                     */
                    @Override
                    public void cleanUpJSInterface() {
                        cleanUp();
                    }

                    /**
                     * Wakes willPlay early without setting willPlay, so it returns false without
                     * waiting out the full timeout.
                     */
                    @Override
                    public void wontPlay() {
                        waitForVolatileVideoLock.lock();
                        try {
                            waitForVolatileVideoCond.signal();
                        } finally {
                            waitForVolatileVideoLock.unlock();
                        }
                    }

                    /**
                     * Also releases a pending willPlay wait before passing the closing routine to
                     * the end card, if one was shown.
                     */
                    @Override
                    public void runDelayedClosingRoutine() {

                        waitForVolatileVideoLock.lock();
                        try {
                            waitForVolatileVideoCond.signal();
                        } finally {
                            waitForVolatileVideoLock.unlock();
                        }

                        // Only set once showEndCard has built its interstitial; before that only
                        // the wait is released.
                        if (endCardInterstitial != null) {
                            endCardInterstitial.runDelayedClosingRoutine();
                        }
                    }

                    @Override
                    public int getFingerprint() {
                        return fingerprint;
                    }

                    /**
                     * Read live from the ad manager, so a change applies to clips already queued.
                     */
                    @Override
                    public boolean getUseExtendedBarcode() {
                        return S2SClips.this.getAdManager().getUseExtendedBarcode();
                    }

                    /**
                     * These delegate to the provider, so every clip of this provider reports the
                     * values set by the latest fetchClip.
                     */
                    @Override
                    public long getTimestamp() {
                        return S2SClips.this.getTimestamp();
                    }

                    @Override
                    public int getPayload() {
                        return S2SClips.this.getPayload();
                    }

                    /**
                     * Read live from the outer field rather than captured when the clip loaded.
                     */
                    @Override
                    public boolean isRewarded() {
                        return S2SClips.this.isRewarded;
                    }

                    @Override
                    public VASTPlayer getVastPlayer() {
                        return player;
                    }

                    @Override
                    public void execJS(String js) {
                        Logger.debug("==1250==", "execJS = " + js);
                        Logger.debug("==1250==", "jsInterface = " + this);
                        exec(js);
                    }

                    /**
                     * Set by the activity through registerTarget; the bridge's button, click and
                     * close calls all go through it.
                     */
                    private Comm.O7VideoAdActivityInterface target;

                    @Override
                    public void registerTarget(Comm.O7VideoAdActivityInterface target) {
                        this.target = target;
                    }

                    @Override
                    public boolean closeUponCompletion() {
                        return this.closeUponCompletion;
                    }

                    @Override
                    public String getClickUrl() {
                        return this.clickUrl;
                    }

                    @Override
                    public Class getPlayerClass() {
                        return playerClass;
                    }

                    @Override
                    public String getAdParams() {
                        return adParams;
                    }

                    @Override
                    public String getMediaFile() {
                        return mediaFile;
                    }

                    @Override
                    public float getRatio() {
                        return ratio;
                    }

                    @Override
                    public int getSkippableAfterSeconds() {
                        return skippableAfterSeconds;
                    }

                    @Override
                    public boolean isVolatile() {
                        return isVolatile;
                    }

                    /**
                     * Non-volatile clips are assumed to play. Volatile ones block up to
                     * volatileWaitSeconds; for example with 5 seconds, adStarted after 2 seconds
                     * returns true, while silence for 5 seconds closes the target and returns
                     * false.
                     */
                    @Override
                    public boolean willPlay() {
                        // Plain VAST videos return at once, which is why showClip only waits for
                        // VPAID clips.
                        if (!isVolatile) {
                            Logger.debug("==1234==", "!isVolatile, willPlay = true");
                            return true;
                        }

                        waitForVolatileVideoLock.lock();
                        try {
                            // await returns false only on timeout; a signal from adStarted,
                            // wontPlay or runDelayedClosingRoutine returns true, and the result is
                            // still read from willPlay.
                            if (!waitForVolatileVideoCond.await(volatileWaitSeconds, TimeUnit.SECONDS)) {
                                // A volatile ad that never reported a start is closed here, before
                                // showClip logs the failure.
                                comm.target.close();
                            }
                        } catch (InterruptedException ignored) {
                        } finally {
                            waitForVolatileVideoLock.unlock();
                        }

                        Logger.debug("==1234==", "isVolatile, willPlay = " + willPlay);
                        return willPlay;
                    }

                    /**
                     * The flag is set before signaling, so the woken willPlay always sees true.
                     */
                    @Override
                    public void adStarted() {
                        willPlay = true;
                        waitForVolatileVideoLock.lock();
                        try {
                            waitForVolatileVideoCond.signal();
                        } finally {
                            waitForVolatileVideoLock.unlock();
                        }
                    }

                    /**
                     * Both cancel and hide paths call this; only the first call reaches
                     * issueReward.
                     */
                    private void issueInterstitialReward() {
                        if (!interstitialRewardIssued) {
                            interstitialRewardIssued = true;
                            issueReward();
                        }
                    }

                    /**
                     * Returns false for video clips so showClip starts a player activity. For
                     * MRAID clips it opens the dialog on the main thread and reports the clip as
                     * handled.
                     */
                    @Override
                    public boolean showAsInterstitial() {
                        if (playerClass != null) {
                            return false;
                        }

                        new O7MraidInterstitial(new O7MraidInterstitial.DefaultCallback() {
                            // Screens at least 768 wide get 768x1024, narrower ones 320x480. For
                            // example width 800 gives 768x1024 and width 500 gives 320x480, each
                            // scaled by getDPI below.
                            private int w = (getScreenWidth() >= 768 ? 768 : 320);
                            private int h = (w == 768 ? 1024 : 480);

                            @Override
                            public Context getContext() {
                                return S2SClips.this.getContext();
                            }

                            // A cancelled load still rewards, the same way hiding the dialog does.
                            @Override
                            public void loadCancelled() {
                                issueInterstitialReward();
                            }

                            @Override
                            public void adHidden() {
                                issueInterstitialReward();
                            }

                            // Impression trackers come from setImpressionTrackers on the bridge
                            // and are sent with the bridge's user agent.
                            @Override
                            public void adShown() {
                                S2SAdProvider.fireImpressionTrackers(interstitialImpressionTrackers, userAgent);
                            }

                            // Runs just before the built-in browser opens, copying this clip's
                            // identifiers into the feature provider.
                            @Override
                            public void setupBrowser(O7MraidInterstitial.O7MRAIDNativeFeatureProvider featureProvider) {
                                featureProvider.setFingerprint(getFingerprint());
                                featureProvider.setTimestamp(getTimestamp());
                                featureProvider.setPayload(getPayload());
                                featureProvider.setUseExtendedBarcode(getUseExtendedBarcode());
                                // Fixed type for MRAID clips, matching getInterstitialType below.
                                featureProvider.setAdType(3);

                                featureProvider.setDebugMode(S2SClips.this.getAdManager().isInDebugMode());
                            }

                            // Sends the click trackers and logs the click; the browser itself is
                            // opened by the feature provider.
                            @Override
                            public void openBrowser() {
                                S2SAdProvider.fireClickTrackers(interstitialClickTrackers, userAgent);

                                logClickedEvent();
                            }

                            @Override
                            public int getPayload() {
                                return InstanceData.this.getPayload();
                            }

                            @Override
                            public long getTimestamp() {
                                return InstanceData.this.getTimestamp();
                            }

                            @Override
                            public int getFingerprint() {
                                return InstanceData.this.getFingerprint();
                            }

                            @Override
                            public int getInterstitialType() {
                                return 3;
                            }

                            // Converts the chosen size to pixels; for example 320 at a DPI of 2.0
                            // gives 640.
                            @Override
                            public int getWidth() {
                                return (int)(w * getDPI());
                            }

                            @Override
                            public int getHeight() {
                                return (int)(h * getDPI());
                            }

                            @Override
                            public String getBaseUrl() {
                                return baseUrl;
                            }

                            @Override
                            public String getContent() {
                                return content;
                            }

                            @Override
                            public String getClickUrl() {
                                return InstanceData.this.getClickUrl();
                            }

                            @Override
                            public int getShowInterstitialCloseDelayedSeconds() {
                                return showInterstitialCloseDelayedSeconds;
                            }

                            @Override
                            public boolean getIsVideo() {
                                return isVideo;
                            }
                        }, S2SClips.this.getAdManager().isInDebugMode()).showAd();

                        return true;
                    }
                }

                // Created during field initialization of the bridge, before the mapping below
                // registers it.
                InstanceData comm = new InstanceData();

                // Set by the script and passed to the MRAID dialogs as the base URL for their
                // content.
                private String baseUrl;
                private int showInterstitialCloseDelayedSeconds;
                private String[] interstitialImpressionTrackers;
                private String[] interstitialClickTrackers;
                private String[] endCardClickTrackers;
                private String[] endCardImpressionTrackers;

                {
                    // The mapping must exist before the player activity starts, since showClip
                    // passes only the hashCode key.
                    Comm.addInstanceMapping(comm);
                }

                // Read when the posted loadAd task runs, so markAsNonVideo must be called before
                // then to take the interstitial path.
                private boolean isVideo = true;

                // Parses VAST data in a VASTPlayer; its listener stores the clip and wakes
                // loadClip, on success or on error.
                private void loadActualAd(String unpackedHtml) {
                    Logger.debug("==1250==", "loadActualAd = " + unpackedHtml);
                    // The player is kept on the clip, and later getVastPlayer and the end-card ad
                    // type read it.
                    comm.player = new VASTPlayer(S2SClips.this.getContext(),
                            new VASTPlayer.VASTPlayerListener() {
                                @Override
                                public void vastReady() {
                                    Logger.debug("==1250==", "vastReady");
                                    loadFlag.loaded = true;

                                    Logger.debug("==800==", "IsVpaid " + comm.player.getVastModel().isVpaid());
                                    // VPAID is only honored when the video type allows it;
                                    // otherwise the clip stays a plain, non-volatile video.
                                    if (comm.player.getVastModel().isVpaid() && !S2SClips.this.videoType.vpaidRestricted()) {
                                        comm.playerClass = O7VpaidAdActivity.class;
                                        comm.adParams = comm.player.getVastModel().getAdParameters();
                                        // Missing ad parameters become an empty JSON object so the
                                        // VPAID activity always gets a value.
                                        if (comm.adParams == null) {
                                            comm.adParams = "{ }";
                                        }
                                        // Newlines are stripped so the parameter string stays on a
                                        // single line.
                                        comm.adParams = comm.adParams.replaceAll("\n", "");
                                        comm.mediaFile = comm.player.getVastModel().getPickedMediaFileURL();
                                        comm.ratio = comm.player.getVastModel().getRatio();

                                        // Volatile clips make showClip wait in willPlay and, on
                                        // success, call preloadVideoDelayed with true.
                                        comm.isVolatile = true;

                                        Logger.debug("==1250==", "adParams = " + comm.adParams);
                                        Logger.debug("==1250==", "mediaFile = " + comm.mediaFile);
                                    }

                                    // Queued before signaling, so a woken loadClip finds the clip
                                    // via haveClip.
                                    storeClip(comm);

                                    // Signals under the load lock; loadClip then returns true
                                    // because loaded was set above.
                                    lock.lock();
                                    try {
                                        cond.signal();
                                    } finally {
                                        lock.unlock();
                                    }
                                }

                                // Wakes loadClip without setting loaded, so it returns false and
                                // no clip is queued.
                                @Override
                                public void vastError(int error) {
                                    Logger.debug("==1250==", "vastError = " + error);
                                    // Releases the Comm mapping and the bridge pin for a load that
                                    // produced nothing.
                                    cleanUp();

                                    lock.lock();
                                    try {
                                        cond.signal();
                                    } finally {
                                        lock.unlock();
                                    }
                                }

                                @Override
                                public void vastDismiss() {
                                }

                                @Override
                                public void vastComplete() {
                                }

                                @Override
                                public void vastClick() {
                                }
                            }, S2SClips.this.videoType);

                    comm.player.loadVideoWithData(unpackedHtml);
                }

                // Accepts the markup only if MRAIDHtmlProcessor returns a result for it; either
                // way it wakes loadClip.
                private void loadInterstitial(String unpackedHtml) {
                    Logger.debug("==1250==", "loadInterstitial = " + unpackedHtml);
                    // A null result means the markup was rejected, so nothing is stored and
                    // loadClip returns false.
                    if (MRAIDHtmlProcessor.processRawHtml(unpackedHtml) != null) {
                        // Null playerClass is what makes showAsInterstitial take the MRAID path.
                        comm.playerClass = null;
                        comm.content = unpackedHtml;
                        storeClip(comm);
                        loadFlag.loaded = true;
                    } else {
                        cleanUp();
                    }

                    // Signals on both branches, so loadClip never waits out its timeout for an
                    // interstitial.
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }

                // Called by the script. The work is posted to qhandler, so parsing runs off the
                // bridge's calling thread.
                @Override
                @JavascriptInterface
                public void loadAd(String unpackedHtml) {
                    // The unpacked markup is captured; isVideo is read only when the task runs.
                    qhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isVideo) {
                                loadActualAd(unpackedHtml);
                            } else {
                                loadInterstitial(unpackedHtml);
                            }
                        }
                    });
                }

                // Same path as loadAd; VPAID versus plain VAST is decided later from the parsed
                // VAST model.
                @JavascriptInterface
                public void loadVpaidAd(String unpackedHtml) {
                    loadAd(unpackedHtml);
                }

                // Set by fail; finish skips reward and close logging when it is true.
                private boolean failed;

                // Wakes loadClip with loaded still false, so the load returns false.
                @Override
                @JavascriptInterface
                public void fail() {
                    failed = true;
                    lock.lock();
                    try {
                        cond.signal();
                    } finally {
                        lock.unlock();
                    }
                }

                @Override
                @JavascriptInterface
                public String getParams() {
                    return S2SClips.this.getParams();
                }

                // Grants the reward through the provider and counts it, so finish does not grant
                // again.
                @JavascriptInterface
                public void issueReward() {
                    S2SClips.this.videoCompleted();
                    nRewardCalls++;
                }

                // These forward to the target the activity registered; they assume registerTarget
                // has already been called.
                @JavascriptInterface
                public void enableCloseButton() {
                    comm.target.enableCloseButton();
                }

                // Stored on the clip and read by the player through getSkippableAfterSeconds.
                @JavascriptInterface
                public void setSkippableAfterSeconds(int secs) {
                    comm.skippableAfterSeconds = secs;
                }

                @JavascriptInterface
                public void enableReplayButton() {
                    comm.target.enableReplayButton();
                }

                @JavascriptInterface
                public void disableReplayButton() {
                    comm.target.disableReplayButton();
                }

                @JavascriptInterface
                public void enableClick() {
                    comm.target.enableClick();
                }

                // Uses the same hashCode string that showClip passes as the adInstance extra.
                private void cleanUp() {
                    Comm.removeInstanceMapping("" + comm.hashCode());
                    S2SProtocol.unpinJSInterface(this);
                }

                // Parent teardown runs first, then this clip's mapping and pin are released.
                @Override
                protected void destroy() {
                    super.destroy();
                    cleanUp();
                }

                @Override
                @JavascriptInterface
                public void setFingerPrint(int fp) {
                    Logger.debug("==800==", "setFingerPrint = " + fp);

                    comm.setFingerprint(fp);
                }

                // Builds the grid URL from the FunNetworks base URL for the current activity.
                @JavascriptInterface
                public String getO7Url() {
                    return FunNetworks.getGridUrl(0L, 0L, FunNetworks.getBaseUrl(S2SClips.this.getContext()), S2SClips.this.getContext(), false, false, null);
                }

                @JavascriptInterface
                public void enableMuteButton() {
                    comm.target.enableMuteButton();
                }

                @JavascriptInterface
                public void disableMuteButton() {
                    comm.target.disableMuteButton();
                }

                @JavascriptInterface
                public void close() {
                    comm.target.close();
                }

                // Looks a resource up by name with getIdentifier, which yields 0 when nothing
                // matches, and returns it as text.
                @JavascriptInterface
                public String loadFromResource(String name, String type) {
                    // The script's type string is passed as the third getIdentifier argument.
                    int id = S2SClips.this.getContext().getResources().getIdentifier(name, null, type);
                    return getResourceAsString(id);
                }

                // Decodes standard Base64 and reads the bytes as UTF-8 text.
                @JavascriptInterface
                public String decodeBase64(String base64Data) throws UnsupportedEncodingException {
                    return new String(Base64.decode(base64Data, Base64.DEFAULT), "UTF-8");
                }

                // Reads a raw resource line by line. Line breaks are dropped, so "a\nb" comes back
                // as "ab"; read errors are logged and the text read so far is returned.
                private String getResourceAsString(final int rawResourceId) {
                    StringBuilder builder = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(S2SClips.this.getContext().getResources().openRawResource(rawResourceId)));
                    try {
                        String line;

                        // readLine strips each terminator and nothing re-adds it.
                        while ((line = in.readLine()) != null)
                            builder.append(line);
                    } catch (IOException e) {
                        Logger.error("==100==", "" + e, e);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Logger.error("==100==", "" + e, e);
                        }
                    }

                    return builder.toString();
                }

                // Codes 0, 1 and 2 are passed through unchanged; any other value is stored as 0.
                @JavascriptInterface
                public void setVideoType(int videoTypeSetup) {
                    switch (videoTypeSetup) {
                        case 0:
                            S2SClips.this.videoType.setVideoTypeSetup(0);
                            break;
                        case 1:
                            S2SClips.this.videoType.setVideoTypeSetup(1);
                            break;
                        case 2:
                            S2SClips.this.videoType.setVideoTypeSetup(2);
                            break;
                        // For example, 7 or -1 becomes setup 0.
                        default:
                            S2SClips.this.videoType.setVideoTypeSetup(0);
                            break;
                    }
                }

                // Counts rewards granted by issueReward, and finish adds one more; only the first
                // increment in finish can trigger its fallback reward.
                private int nRewardCalls;

                // Unless the load failed, completes the video once if the script never called
                // issueReward, then logs the close.
                @Override
                @JavascriptInterface
                public void finish() {
                    super.finish();

                    if (!failed) {
                        // Post-increment: with no prior issueReward, 0 triggers videoCompleted(0,
                        // false); after one issueReward the count is 1 and nothing more is
                        // granted.
                        if (nRewardCalls++ == 0) {
                            videoCompleted(0, false);
                        }
                        // Logged for every finish that did not follow fail.
                        logClosedEvent();
                    }
                }

                // Read by the player activity through closeUponCompletion.
                @JavascriptInterface
                public void setCloseUponCompletion(boolean closeUponCompletion) {
                    comm.closeUponCompletion = closeUponCompletion;
                }

                // Set by the instance initializer of the end-card dialog so
                // runDelayedClosingRoutine can reach it.
                private O7MraidInterstitial endCardInterstitial;

                // Shows end-card markup over the player, scaled to fit the screen while keeping
                // the given aspect ratio.
                @JavascriptInterface
                public void showEndCard(final String endCard, final String endCardWidth, final String endCardHeight) {
                    Logger.debug("==800==", "showEndCard = " + endCard);

                    new O7MraidInterstitial(new O7MraidInterstitial.DefaultCallback() {
                        private float width, height;
                        {
                            // Fits the card inside the screen. For example 300x250 on a 320x480
                            // screen gives ratios 1.067 and 1.92; the smaller one wins, giving
                            // 320x266.7.
                            try {
                                int w = Integer.parseInt(endCardWidth);
                                int h = Integer.parseInt(endCardHeight);

                                Logger.debug("==800==", "w = " + w);
                                Logger.debug("==800==", "h = " + h);

                                // A zero or negative size leaves width and height at 0, so the
                                // dialog keeps its own size because showAd only sets sizes above
                                // 0.
                                if (w > 0 && h > 0) {
                                    float rw = getScreenWidth() / (float) w;
                                    float rh = getScreenHeight() / (float) h;

                                    // The smaller ratio keeps both sides on screen.
                                    float r = rw < rh ? rw : rh;

                                    width = w * r;
                                    height = h * r;
                                }
                            } catch (Throwable thr) {
                                // A number that cannot be parsed is only logged; the card is still
                                // shown, unscaled.
                                Logger.error("==800==", "" + thr, thr);
                            }
                        }

                        // Uses the player's context so the card opens over the playing ad.
                        @Override
                        public Context getContext() {
                            return comm.target.getContext();
                        }

                        // Either cancelling or hiding the card closes the player.
                        @Override
                        public void loadCancelled() {
                            comm.target.close();
                        }

                        @Override
                        public void adHidden() {
                            comm.target.close();
                        }

                        // Blanks the player under the card before sending the end-card impression
                        // trackers.
                        @Override
                        public void adShown() {
                            comm.target.makeBlank();

                            S2SAdProvider.fireImpressionTrackers(endCardImpressionTrackers, userAgent);
                        }

                        // Copies this clip's identifiers into the provider before the built-in
                        // browser opens.
                        @Override
                        public void setupBrowser(O7MraidInterstitial.O7MRAIDNativeFeatureProvider featureProvider) {
                            featureProvider.setFingerprint(getFingerprint());
                            featureProvider.setTimestamp(getTimestamp());
                            featureProvider.setPayload(getPayload());
                            featureProvider.setUseExtendedBarcode(comm.getUseExtendedBarcode());
                            featureProvider.setDebugMode(S2SClips.this.getAdManager().isInDebugMode());

                            // Reads the VAST model from comm.player, which loadActualAd set.
                            boolean isVpaid = comm.player.getVastModel().isVpaid();
                            boolean isRewarded = comm.isRewarded();
                            // The ad type depends on VPAID and rewarded: non-VPAID gives 3 when
                            // rewarded, 2 otherwise; VPAID gives 5 when rewarded, 4 otherwise.
                            if (!isVpaid) {
                                if (isRewarded) {
                                    featureProvider.setAdType(3);
                                } else {
                                    featureProvider.setAdType(2);
                                }
                            } else {
                                if (isRewarded) {
                                    featureProvider.setAdType(5);
                                } else {
                                    featureProvider.setAdType(4);
                                }
                            }
                        }

                        // End-card clicks use their own tracker list, separate from the
                        // interstitial click trackers.
                        @Override
                        public void openBrowser() {
                            S2SAdProvider.fireClickTrackers(endCardClickTrackers, userAgent);
                            logClickedEvent();
                        }

                        @Override
                        public int getPayload() {
                            return comm.getPayload();
                        }

                        @Override
                        public long getTimestamp() {
                            return comm.getTimestamp();
                        }

                        @Override
                        public int getFingerprint() {
                            return comm.getFingerprint();
                        }

                        @Override
                        public int getInterstitialType() {
                            return 3;
                        }

                        // Scaled size times DPI; a card that was not scaled stays 0 and is not
                        // resized.
                        @Override
                        public int getWidth() {
                            return (int)(width * getDPI());
                        }

                        @Override
                        public int getHeight() {
                            return (int)(height * getDPI());
                        }

                        @Override
                        public String getBaseUrl() {
                            return baseUrl;
                        }

                        @Override
                        public String getContent() {
                            return endCard;
                        }

                        // The end card is drawn on black, unlike interstitials, which keep the
                        // default callback's no-op.
                        @Override
                        public void setRootColour(MRAIDInterstitial ad) {
                            ad.setRootColour(Color.BLACK);
                        }

                        // Enabled so that runDelayedClosingRoutine on the clip has an effect on
                        // this dialog.
                        @Override
                        public boolean getEnableDelayedClosing() {
                            return true;
                        }

                        @Override
                        public String getClickUrl() {
                            return comm.getClickUrl();
                        }

                        @Override
                        public int getShowInterstitialCloseDelayedSeconds() {
                            return showInterstitialCloseDelayedSeconds;
                        }

                        @Override
                        public boolean getIsVideo() {
                            return isVideo;
                        }

                    }, S2SClips.this.getAdManager().isInDebugMode()) {
                        {
                            // Runs during construction, before showAd, so the field is set by the
                            // time the dialog exists.
                            endCardInterstitial = this;
                        }
                    }.showAd();
                }

                // No-op without an event logger; used by both dialog click paths and by the
                // script's click.
                private void logClickedEvent() {
                    if (evLog != null) {
                        evLog.logClickedEvent();
                    }
                }

                private void logClosedEvent() {
                    if (evLog != null) {
                        evLog.logClosedEvent();
                    }
                }

                // Logs a click reported by the script; no trackers are sent from here.
                @JavascriptInterface
                public void click() {
                    logClickedEvent();
                }

                // A non-null click URL makes the feature provider ping the opened URL in the
                // background and then open this URL instead.
                @JavascriptInterface
                public void setClickUrl(final String clickUrl) {
                    comm.clickUrl = clickUrl;
                    Logger.debug("==800==", "setClickUrl = " + clickUrl);
                }

                @JavascriptInterface
                public boolean isRewarded() {
                    return S2SClips.this.isRewarded;
                }

                @JavascriptInterface
                public String getName() {
                    return S2SClips.this.adProvider;
                }

                // Joins the provider's timestamp and payload with an underscore, for example
                // "123_45".
                @Override
                @JavascriptInterface
                public String getTimestampAndPayload() {
                    return S2SClips.this.getTimestamp() + "_" + S2SClips.this.getPayload();
                }

                // Logged as a list, or as "null" when the script passes no array.
                @JavascriptInterface
                public void setEndCardClickTrackers(final String[] trackers) {
                    Logger.debug("==800==", "setEndCardClickTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
                    this.endCardClickTrackers = trackers;
                }

                @JavascriptInterface
                public void setEndCardImpressionTrackers(final String[] trackers) {
                    Logger.debug("==800==", "setEndCardImpressionTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
                    this.endCardImpressionTrackers = trackers;
                }

                // Shared by both dialog kinds built from this bridge.
                @Override
                @JavascriptInterface
                public void setBaseUrl(String baseUrl) {
                    this.baseUrl = baseUrl;
                }

                // Events include the provider's grid name and position; both methods are no-ops
                // without a logger.
                @Override
                @JavascriptInterface
                public void logEvent(String event) {
                    if (evLog != null) {
                        evLog.logEvent(event, getGridName(), getPosition());
                    }
                }

                @Override
                @JavascriptInterface
                public void logEventData(String event, String data) {
                    if (evLog != null) {
                        evLog.logEvent(event, getGridName(), getPosition(), data);
                    }
                }

                // Must be called before the loadAd task runs, which then takes the interstitial
                // path.
                @JavascriptInterface
                public void markAsNonVideo() {
                    isVideo = false;
                }

                // Used by the MRAID interstitial dialog, not by end cards.
                @Override
                @JavascriptInterface
                public void setClickTrackers(final String[] trackers) {
                    Logger.debug("==800==", "setClickTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
                    this.interstitialClickTrackers = trackers;
                }

                @Override
                @JavascriptInterface
                public void setImpressionTrackers(final String[] trackers) {
                    Logger.debug("==800==", "setImpressionTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
                    this.interstitialImpressionTrackers = trackers;
                }

                // Passed to MRAIDInterstitial as its delay setting for showing the close control.
                @JavascriptInterface
                public void setShowInterstitialCloseDelayedSeconds(int showInterstitialCloseDelayedSeconds) {
                    this.showInterstitialCloseDelayedSeconds = showInterstitialCloseDelayedSeconds;
                }
            });

            // Releases the lock while waiting for the remaining budget; false means no callback
            // signaled in time.
            if (!cond.await(tmLeft, TimeUnit.MILLISECONDS)) {
                return false;
            }

            // A signal from fail or vastError, or from a rejected interstitial, arrives without
            // loaded, so the load still fails.
            if (!loadFlag.loaded) {
                return false;
            }
        } catch (InterruptedException e) {
            // Interruption counts as a failed load.
            return false;
        } finally {
            // Runs on every exit, including the early returns above, so the lock is never left
            // held.
            lock.unlock();
        }

        return true;
    }

    /**
     * Both size getters always throw, so callers must not ask a clip provider for its ad size.
     */
    @Override
    public int getAdWidth() {
        throw new RuntimeException("Not applicable to clips.");
    }

    @Override
    public int getAdHeight() {
        throw new RuntimeException("Not applicable to clips.");
    }

    /**
     * Screen size in the units that getDPI converts to pixels in the dialog size getters.
     */
    @Override
    public int getScreenWidth() {
        return getAdManager().getScreenWidthLP();
    }

    @Override
    public int getScreenHeight() {
        return getAdManager().getScreenHeightLP();
    }

    @Override
    public float getDPI() {
        return getAdManager().getDPI();
    }

    /**
     * Returns this for chaining with setVolatileWaitSeconds.
     */
    public S2SClips setEventLogger(EventLogger evLog) {
        this.evLog = evLog;

        return this;
    }

    /**
     * An empty subclass, so the grid parameters keep their defaults.
     */
    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {};
    }

    /**
     * Contract between a queued clip and its player activity, reached through the Comm mapping.
     */
    public interface LocalCommIF extends Comm.CommIF {
        void adStarted();
        void wontPlay();
        boolean willPlay();

        String getAdParams();
        String getMediaFile();
        float getRatio();
        int getSkippableAfterSeconds();
        boolean isVolatile();
        boolean showAsInterstitial();
        Class getPlayerClass();

        @Override
        int getFingerprint();
        @Override
        int getPayload();
        @Override
        long getTimestamp();

        /**
         * Called by the provider's cleanUp for every clip still queued.
         */
        void cleanUpJSInterface();

        /**
         * Also wakes a pending willPlay, as wontPlay and adStarted do.
         */
        void runDelayedClosingRoutine();
    }

    /**
     * Wraps an MRAIDInterstitial. showAd builds it on the main thread from the callback's data and
     * cancels the load once the configured wait has passed.
     */
    public static class O7MraidInterstitial {
        private Callback callback;
        private boolean isDebugMode;
        private MRAIDInterstitial mraidInterstitial;

        /**
         * Supplies content, size, identifiers and event hooks; DefaultCallback lets callers
         * override only what they need.
         */
        public static interface Callback {
            public Context getContext();
            public void loadCancelled();

            public void adHidden();
            public void adShown();
            public void setupBrowser(O7MRAIDNativeFeatureProvider featureProvider);

            public void openBrowser();
            int getPayload();
            long getTimestamp();
            int getFingerprint();
            int getInterstitialType();
            int getWidth();
            int getHeight();
            String getBaseUrl();
            String getContent();
            void setRootColour(MRAIDInterstitial ad);
            boolean getEnableDelayedClosing();
            String getClickUrl();
            int getShowInterstitialCloseDelayedSeconds();
            boolean getIsVideo();
        }

        /**
         * Neutral defaults: a size of 0 keeps the dialog's own size, delayed closing is off, and
         * the content counts as video.
         */
        public static class DefaultCallback implements Callback {
            public Context getContext(){ return null; }
            public void loadCancelled(){}
            public void adHidden(){}
            public void adShown(){}
            public void setupBrowser(O7MRAIDNativeFeatureProvider featureProvider){}
            public void openBrowser(){}
            public int getPayload() { return 0; }
            public long getTimestamp() { return 0; }
            public int getFingerprint() { return 0; }
            public int getInterstitialType() { return 0; }
            public int getWidth() { return 0; }
            public int getHeight() { return 0; }
            public String getBaseUrl() { return null; }
            public String getContent() { return null; }
            public void setRootColour(MRAIDInterstitial ad){}
            public boolean getEnableDelayedClosing() { return false; }
            public String getClickUrl(){ return null; }
            public int getShowInterstitialCloseDelayedSeconds() { return 0; };
            /**
             * True here means the MRAIDInterstitial receives false for its non-video argument.
             */
            public boolean getIsVideo() { return true; }
        }

        /**
         * Only stores its arguments; nothing is created until showAd.
         */
        public O7MraidInterstitial(Callback callback, boolean isInDebugMode) {
            this.callback = callback;
            this.isDebugMode = isInDebugMode;
        }

        private Context getContext() {
            return callback.getContext();
        }

        private String baseUrl, content;

        /**
         * Builds the Listener on the calling thread, posts dialog creation to the main thread,
         * then starts the cancel timer.
         */
        public void showAd() {
            final Listener listener = new Listener();

            // mraidInterstitial is only assigned inside this task, so it is null until the main
            // thread runs it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitial = new MRAIDInterstitial(getContext(),
                            callback.getBaseUrl(),
                            callback.getContent(),
                            S2SAdProvider.SUPPORTED_NATIVE_FEATURES,
                            listener, listener, listener,
                            callback.getShowInterstitialCloseDelayedSeconds(),
                            !callback.getIsVideo(),
                            isDebugMode);

                    // Chooses the extended barcode with type, payload and timestamp, or the short
                    // one with the fingerprint alone, following the ad manager setting.
                    LinearLayout ll = (AdManager.getAdManagerCallback().getAdManager().getUseExtendedBarcode() ?
                            AdBarcodePainter.setupExtendedBarCode(getContext(), callback.getFingerprint(), callback.getInterstitialType(), callback.getPayload(), callback.getTimestamp()) :
                            AdBarcodePainter.setupShortBarCode(getContext(), callback.getFingerprint()));

                    mraidInterstitial.setBarCodeLayout(ll);

                    // Only callbacks that opt in get delayed closing; the end card does, the
                    // interstitial does not.
                    if (callback.getEnableDelayedClosing()) {
                        mraidInterstitial.enableDelayedClosing();
                    }

                    callback.setRootColour(mraidInterstitial);

                    // Both sides must be positive; otherwise the dialog keeps its own size.
                    if (callback.getWidth() > 0 && callback.getHeight() > 0) {
                        mraidInterstitial.setWidth(callback.getWidth());
                        mraidInterstitial.setHeight(callback.getHeight());
                    }
                    // Called last, after layout, colour and size are set.
                    mraidInterstitial.setupDlg();
                }

            });

            // The timer is started right after posting, so the wait counts from showAd and not
            // from dialog creation.
            startProgressBarTimer();
        }

        /**
         * After the load wait, calls cancelLoad on the dialog if it has been built by then.
         */
        private void startProgressBarTimer() {
            long loadWaitTime = getLoadWaitTime();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped if creation has not yet run on the main thread.
                    if (mraidInterstitial != null) {
                        mraidInterstitial.cancelLoad();
                    }
                }
            }, loadWaitTime);
        }

        /**
         * Returns the wait in milliseconds; with the 5-second default that is 5000.
         */
        private long getLoadWaitTime() {
            Context ctx = getContext();
            S2SParams S2SParams = new S2SParams();
            try {
                // Lets stored data for jsonResponse overwrite the default; on IOException the
                // default stays.
                Util.JSONToExistingObj(ctx, "jsonResponse", S2SParams);
            } catch (IOException ignored) {
            }

            // Seconds to milliseconds, for example 5 becomes 5000.
            return S2SParams.ad.s2sWebViewLoadWaitTimeSeconds * 1000;
        }

        /**
         * No-op until the dialog has been built on the main thread.
         */
        public void runDelayedClosingRoutine() {
            if (mraidInterstitial != null) {
                mraidInterstitial.runDelayedClosingRoutine();
            }
        }

        /**
         * Receives both the dialog events and the native feature requests and routes them to the
         * callback or the feature provider.
         */
        private class Listener implements MRAIDInterstitialListener, MRAIDNativeFeatureListener {
            /**
             * Once set, it stops a late mraidInterstitialLoaded from showing the dialog.
             */
            private boolean loadCancelled;
            /**
             * Built when the Listener is created in showAd, using the callback's context and the
             * supported feature list.
             */
            MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(getContext(), new ArrayList<>(Arrays.asList(S2SAdProvider.SUPPORTED_NATIVE_FEATURES)));
            O7MRAIDNativeFeatureProvider nativeFeatureProvider = new O7MRAIDNativeFeatureProvider(getContext(), nativeFeatureManager) {
                // Opens a click. When a click URL is set, it pings the given URL in the background
                // and opens the click URL in its place.
                @Override
                public void openBrowser(String url) {
                    Logger.debug("==800==", "callback.getClickUrl() = " + callback.getClickUrl());

                    // The background ping only happens when the ad has set a click URL.
                    if (callback.getClickUrl() != null) {
                        final String u = url;

                        new Thread() {
                            @Override
                            public void run() {
                                // Runs off the calling thread because imitateClick does blocking
                                // network I/O and may follow up to 10 redirects.
                                imitateClick(u, mraidInterstitial.getUserAgent());
                            }
                        }.start();
                    }

                    // The built-in browser first gets the clip's identifiers through setupBrowser;
                    // otherwise an external ACTION_VIEW intent is sent.
                    if (S2SAdProvider.useBuiltInBrowser()) {
                        callback.setupBrowser(this);

                        // a click url set by the ad takes precedence over the supplied url
                        super.openBrowser(callback.getClickUrl() != null ? callback.getClickUrl() : url);
                    } else {
                        // Any failure to start the external viewer is ignored.
                        try {
                            O7MraidInterstitial.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.getClickUrl() != null ? callback.getClickUrl() : url)));
                        } catch (Throwable ignored) {}
                    }
                }
            };

            /**
             * Records the cancel before telling the callback, which rewards or closes depending on
             * the dialog kind.
             */
            @Override
            public void loadCancelled() {
                Logger.debug("==800==", "loadCancelled");
                loadCancelled = true;

                callback.loadCancelled();
            }

            /**
             * Pairs with mraidInterstitialShow: the menu-disable count is decremented and the app
             * resumed before the callback runs.
             */
            @Override
            public void mraidInterstitialHide(MRAIDInterstitial ad) {
                Logger.debug("==800==", "mraidInterstitialHide");
                BaseAdManager.AdManagerCallback adManagerCallback = AdManager.getAdManagerCallback();
                adManagerCallback.decMenuDisabled();
                adManagerCallback.softResume();

                callback.adHidden();
            }

            /**
             * Disables the menu and pauses the app while the dialog is visible, then fires the
             * impression hook.
             */
            @Override
            public void mraidInterstitialShow(MRAIDInterstitial ad) {
                Logger.debug("==800==", "mraidInterstitialShow");
                BaseAdManager.AdManagerCallback adManagerCallback = AdManager.getAdManagerCallback();
                adManagerCallback.incMenuDisabled();
                adManagerCallback.softPause();

                callback.adShown();
            }

            /**
             * Shows the dialog only if the load was not cancelled first.
             */
            @Override
            public void mraidInterstitialLoaded(final MRAIDInterstitial ad, String url) {
                Logger.debug("==800==", "mraidInterstitialLoaded = " + url);

                if (!loadCancelled) {
                    ad.show();
                }
            }

            @Override
            public void mraidNativeFeatureCallTel(String url) {
                Logger.debug("==800==", "mraidNativeFeatureCallTel " + url);
                nativeFeatureProvider.callTel(url);
            }

            @Override
            public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
                Logger.debug("==800==", "mraidNativeFeatureCreateCalendarEvent " + eventJSON);
                nativeFeatureProvider.createCalendarEvent(eventJSON);
            }

            @Override
            public void mraidNativeFeaturePlayVideo(String url) {
                Logger.debug("==800==", "mraidNativeFeaturePlayVideo " + url);
                nativeFeatureProvider.playVideo(url);
            }

            /**
             * Order matters: trackers and click logging run first, then the browser opens, then
             * the dialog is hidden, which triggers mraidInterstitialHide.
             */
            @Override
            public void mraidNativeFeatureOpenBrowser(String url) {
                Logger.debug("==800==", "mraidNativeFeatureOpenBrowser " + url);

                callback.openBrowser();
                nativeFeatureProvider.openBrowser(url);
                mraidInterstitial.hide();
            }

            @Override
            public void mraidNativeFeatureStorePicture(String url) {
                Logger.debug("==800==", "mraidNativeFeatureStorePicture " + url);
                nativeFeatureProvider.storePicture(url);
            }

            @Override
            public void mraidNativeFeatureSendSms(String url) {
                Logger.debug("==800==", "mraidNativeFeatureSendSms " + url);
                nativeFeatureProvider.sendSms(url);
            }
        }

        /**
         * Exposes setters for the inherited fingerprint, ad type, timestamp, payload, barcode and
         * debug fields, so setupBrowser can fill them before a browser opens.
         */
        public static class O7MRAIDNativeFeatureProvider extends MRAIDNativeFeatureProvider {
            public O7MRAIDNativeFeatureProvider(Context ctx, MRAIDNativeFeatureManager nativeFeatureManager) {
                super(ctx, nativeFeatureManager);
            }

            /**
             * Accepts a long, although callers pass the int fingerprint.
             */
            public void setFingerprint(long s) {
                fingerPrint = s;
            }

            public void setAdType(int s) {
                adType = s;
            }

            public void setTimestamp(long s) {
                timestamp = s;
            }

            public void setPayload(int payload) {
                this.payload = payload;
            }

            public void setUseExtendedBarcode(boolean useExtendedBarcode) {
                this.useExtendedBarcode = useExtendedBarcode;
            }

            public void setDebugMode(boolean debugMode) {
                isInDebugMode = debugMode;
            }

        }

    }

}
