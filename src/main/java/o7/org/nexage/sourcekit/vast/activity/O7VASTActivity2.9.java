package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.ad.video.instream.ima.VideoPlayerController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.annotate.JsonProperty;

public class O7VASTActivity2 extends Activity
    implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
            SeekBar.OnSeekBarChangeListener {

    private static S2SVideoManager adManager;

    private static O7VASTActivity2.VGData vgData;
    public static boolean isInDebugMode;

    private RelativeLayout videoContainer;
    private VastMediaPlayer mediaPlayer;
    
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Map<String,InstreamAd> adProviders = new HashMap<String,InstreamAd>();

    private VastProvider availableAd;
    private DetectFG fgCheck = new DetectFG();

    /**
     * Runs after delayBeforeFetchingNextAdSeconds on the main thread; with the default of 5 the
     * delay is 5 * 1000 = 5000 ms.
     */
    private class AdHandler {
        private HandlerThread handlerThread = new HandlerThread("AdHandlerThread");
        private Handler handler;
        private int running;

        AdHandler() {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        void fetchAd() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The running counter lets only one fetch run at a time; a delayed request
                    // that fires while another fetch is still in progress is dropped, not queued.
                    synchronized (AdHandler.this) {
                        if (running > 0) return;
                        ++running;
                    }
                    // The provider fetch blocks, so it runs on the ad handler thread and not on
                    // the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug("==344==", "Fetching an ad.");
                                List<String> adProvidersList = adManager.getAdProvidersList();
                                Logger.debug("==344==", "adProvidersList = "+adProvidersList);
                                // Providers are tried in the order the list gives, and the first
                                // one whose fetchAd returns true ends the loop. Names are
                                // lowercased with Locale.US, so keys in adProviders must be
                                // lowercase to match.
                                for (String adProviderName : adProvidersList) {
                                    if (adProviderName != null) {
                                        InstreamAd adProvider = adProviders.get(adProviderName.toLowerCase(Locale.US));
                                        if (adProvider != null && adProvider.fetchAd())
                                            return;
                                    }
                                }
                            } finally {
                                // This runs on every exit, including the early return and
                                // exceptions, so the next delayed fetch is not blocked forever.
                                synchronized (AdHandler.this) {
                                    --running;
                                }
                            }
                        }
                    });
                }
            }, vgData.settings.delayBeforeFetchingNextAdSeconds*1000);
        }
    }

    /**
     * Base class for providers that fetch on a worker thread and wait for callbacks that arrive on
     * the main thread.
     */
    private abstract class BaseInstreamProvider {
        protected Lock lock = new ReentrantLock();
        protected Condition cond = lock.newCondition();
        private boolean adLoaded;

        // Blocks until the ad is loaded, fails or the refresh timeout passes.
        void loadAd(final Runnable startCallback) {
            Logger.debug("==344==", "loadAd");

            class AdLoadState {
                boolean alreadyHaveAd;
            }
            final AdLoadState adState = new AdLoadState();

            // Check if we already have an ad available.
            synchronized (adState) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // availableAd is only read and written on the main thread, so the check is
                        // posted there instead of being read directly.
                        if (availableAd != null) {
                            adState.alreadyHaveAd = true;
                        }
                        synchronized (adState) {
                            adState.notify();
                        }
                    }
                });
                try {
                    adState.wait();
                } catch (InterruptedException e) {}
            }

            if (adState.alreadyHaveAd) {
                Logger.debug("==344==", "Already have an ad.");
                return;
            }

            // This is cleared on every new fetch, so haveAd reports only the outcome of this
            // attempt.
            adLoaded = false;
            lock.lock();
            try {
                // When the app is in the background, no fetch is started and haveAd stays false.
                if (!fgCheck.isAppRunning()) {
                    Logger.debug("==344==", "Not fetching an ad, app in bg.");
                    return;
                }
                // The start callback is posted while the lock is held. A signal from the main
                // thread needs the same lock, which await releases, so a fast load still wakes
                // this wait.
                mainHandler.post(startCallback);
                try {
                    // Returns on a load signal, an error signal, the AD_REFRESH_TIMEOUT or an
                    // interrupt. The caller tells these apart only through haveAd.
                    cond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {}
            } finally {
                lock.unlock();
            }
        }

        void signalAdLoaded() {
            Logger.debug("==344==", "signalAdLoaded");
            lock.lock();
            try {
                adLoaded = true;
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Wakes the waiting loader without setting adLoaded, so fetchAd reports failure at once
         * instead of waiting for the timeout.
         */
        void signalAdError() {
            Logger.debug("==344==", "signalAdError");
            lock.lock();
            try {
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Read by the worker thread after await returns, after the write made under the same lock.
         */
        boolean haveAd() {
            return adLoaded;
        }
    }

    private interface InstreamAd {

        boolean fetchAd();
        void startAd(Runnable startCallback);
        boolean usingOwnPlayer();

        void onCompletion();
        void onPlay();
        void onError();
        void onPause();
        void onResume();

        void stopPlaying();
        boolean canSkip();

        String getUrl();

        void adError();

        InstreamAd getProvider();
    }

    /**
     * Provider that plays through VideoPlayerController and forwards player events to the
     * callbacks registered by the IMA SDK.
     */
    private class AdxInstreamProvider extends BaseInstreamProvider implements InstreamAd, VideoPlayerController.O7VideoAdPlayer {
        private Runnable startCallback;
        private VideoPlayerController vpc;
        private String url;
        final private List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks =
                new ArrayList<>(1);

        private boolean isPlaying;

        AdxInstreamProvider() {
            super();
        }

        @Override
        public AdxInstreamProvider getProvider() {
            return this;
        }

        /**
         * Returns false at once when no pre-roll URL is configured, unless debug mode is on.
         * Otherwise it blocks in loadAd and reports whether an ad arrived.
         */
        @Override
        public boolean fetchAd() {
            String prerollUrl = AdParams.AdMob.prerollVideoUrl;
            if (prerollUrl == null && !isInDebugMode) {
                return false;
            }

            loadAd(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, posted by loadAd, because it builds a controller
                    // that works with videoContainer.
                    fetchAd010();
                }
            });

            return haveAd();
        }

        private void fetchAd010() {
            // Progress stays not ready until onPlay runs for this ad.
            isPlaying = false;

            if (AdParams.AdMob.prerollVideoUrl == null) {
                showMsg("Adx pre-roll URL missing.");
            }
            // Debug mode always uses the test URL, even when a real pre-roll URL is set.
            vpc = new VideoPlayerController(O7VASTActivity2.this, this, videoContainer,
                    isInDebugMode ? AdParams.AdMob.testPrerollVideoUrl : AdParams.AdMob.prerollVideoUrl);
            vpc.play();
        }

        @Override
        public void startAd(Runnable startCallback) {
            this.startCallback = startCallback;
            // The callback stored here is the one loadAd(String) posts once the ad URL is known.
            vpc.initAdsManager();
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void onCompletion() {
            Logger.debug("==344==", "onCompletion");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onEnded();
            }
        }

        @Override
        public void onPlay() {
            Logger.debug("==344==", "onPlay");
            isPlaying = true;
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPlay();
            }
        }

        @Override
        public void onError() {
            Logger.debug("==344==", "onError");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onError();
            }
        }

        @Override
        public void onPause() {
            Logger.debug("==344==", "onPause");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPause();
            }
        }

        @Override
        public void onResume() {
            Logger.debug("==344==", "onResume");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onResume();
            }
        }

        @Override
        public boolean usingOwnPlayer() {
            return false;
        }

        @Override
        public boolean canSkip() {
            Logger.debug("==344==", "canSkip");
            return vpc.isSkippable();
        }

        @Override
        public void stopPlaying() {
            Logger.debug("==344==", "stopPlaying");
            vpc.quit();
        }

        @Override
        public void adError() {
            Logger.debug("==344==", "adError");
            signalAdError();
        }

        @Override
        public void playAd() {
            Logger.debug("==344==", "playAd");
        }

        @Override
        public void loadAd(String url) {
            Logger.debug("==344==", "loadAd = "+url);

            // The URL is kept for getUrl before the start callback runs.
            this.url = url;
            mainHandler.post(startCallback);
        }

        @Override
        public void stopAd() {
            Logger.debug("==344==", "stopAd");
        }

        @Override
        public void pauseAd() {
            Logger.debug("==344==", "pauseAd");
        }

        @Override
        public void resumeAd() {
            Logger.debug("==344==", "resumeAd");
        }

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            Logger.debug("==344==", "addCallback");
            mAdCallbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            Logger.debug("==344==", "removeCallback");
            mAdCallbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            Logger.debug("==344==", "getAdProgress");
            // Reports not ready until playback has started and while no media player exists. After
            // that it reports the player's position and duration.
            if (!isPlaying)
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            else
            return mediaPlayer == null
                    ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                    : new VideoProgressUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }

        @Override
        public void adLoaded() {
            Logger.debug("==344==", "adLoaded");
            // availableAd is set on the main thread and then the waiting loader is signalled, so
            // loadAd sees an available ad on its next check.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    O7VASTActivity2.this.availableAd = new InstreamVastProvider(System.currentTimeMillis(), AdxInstreamProvider.this);
                    signalAdLoaded();
                }
            });
        }

        @Override
        public void pauseContent() {
            Logger.debug("==344==", "pauseContent");
        }

        @Override
        public void resumeContent() {
            Logger.debug("==344==", "resumeContent");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing availableAd lets the next loadAd fetch a new ad instead of
                    // returning early. Playback continues only while the app is in the foreground.
                    O7VASTActivity2.this.availableAd = null;
                    incAdsCompleted();
                    if (fgCheck.isAppRunning()) {
                        playNext();
                    }
                }
            });
        }

        @Override
        public void allAdsCompleted() {
            Logger.debug("==344==", "allAdsCompleted");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void adStarted() {
            Logger.debug("==344==", "adStarted");
        }
    }

    private static class Video {}

    public static class VGData implements NonObfuscatable {
        public O7VASTActivity2.VGData.Settings settings = new O7VASTActivity2.VGData.Settings();
        public Video videoCharts;
        public boolean v2Fallback;
        public boolean forceVG;
        public boolean useAndroid6SeekBarFix = true;

        /**
         * Defaults apply when the settings JSON does not contain a field. Fields marked with
         * JsonProperty are read from the short keys shown.
         */
        public static class Settings implements NonObfuscatable {
            public int numVideosBetweenAds;
            public int timeOutBeforeFirstAd;
            public int timeOutBetweenAds;

            public long adResumeValidSeconds = 30;
            public boolean enableVideosWhilePlayingAd = true;

            public long watchDogLimitSeconds = 15;
            public long vastDownloadLimitSeconds = 5;
            public int tabletMinDP = 800;
            public long autoPlayDelaySeconds = 5;
            public long toolBarHideDelaySeconds = 3;
            public long vastValidSeconds = 300;
            public long maxAdDurationSeconds = 30;
            public boolean loadAdOnCTA = true;
            public long galleryChoiceWaitTimeSeconds = 5;
            public long waitForAdSeconds = 5;
            public boolean precacheVideos = false;

            @JsonProperty("aECDS")
            public long adEndCardDurationSeconds = 2;

            @JsonProperty("uIM")
            public boolean useImmersiveMode = true;

            @JsonProperty("fATFS")
            public boolean forceAdsToFullScreen = true;

            @JsonProperty("pTEC")
            public int percentageToEnableClick = 75;

            @JsonProperty("sP")
            public boolean smartPrecache = true;

            @JsonProperty("sOS")
            public int skipOnStart = 0;

            /**
             * Used by AdHandler.fetchAd as the delay before each fetch, in seconds.
             */
            @JsonProperty("dBFNAS")
            public int delayBeforeFetchingNextAdSeconds = 5;
        }

        public static class Video implements NonObfuscatable {
            public List<O7VASTActivity2.VGData.Item> videos;
        }

        public static class Item implements NonObfuscatable {
            public String title;
            public String description;
            public String campaignId;
            public String thumbnailUrl;
            public int duration;
            public String promoUrl;
            public boolean isPaidVideo;
            public String promoText;
            public String vimeoFallbackUrl;
            public String videoType;
            public Map<String, String> subtitles;
        }
    }

    public static class JSONResponse implements NonObfuscatable {
        public O7VASTActivity2.JSONResponse.Ad ad = new O7VASTActivity2.JSONResponse.Ad();

        public static class Ad implements NonObfuscatable {
            public O7VASTActivity2.JSONResponse.Ad.Vast vast = new O7VASTActivity2.JSONResponse.Ad.Vast();

            public static class Vast implements NonObfuscatable {
                public int maxWaitTimePerProviderSeconds = 5;
            }
        }
    }
}
