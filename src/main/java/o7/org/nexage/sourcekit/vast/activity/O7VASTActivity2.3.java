package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Main activity for displaying ads.
*/
public class O7VASTActivity2 extends Activity implements
                                                 SurfaceHolder.Callback,
                                                 MediaPlayer.OnCompletionListener,
                                                 MediaPlayer.OnErrorListener,
                                                 MediaPlayer.OnPreparedListener,
                                                 MediaPlayer.OnVideoSizeChangedListener,
                                                 MediaPlayer.OnBufferingUpdateListener,
                                                 MediaPlayer.OnSeekCompleteListener,
                                                 MediaPlayer.OnInfoListener,
                                                 SeekBar.OnSeekBarChangeListener {

    private static S2SVideoManager adManager;
    private static AdQManager adQManager;

    public static boolean isInDebugMode = false;

    private static JSONResponse jsonResponse;

    private static VGData vgData = null;

    private static ExecutorService vgDataPool = Executors.newFixedThreadPool(1);

    private VastProvider availableAd;
    private CallToAction callToAction;
    private CCManager ccManager;
    private BitmapDrawable currSeekBarThumb;
    private VastProvider currVast;
    private TextView current;
    private TextView duration;
    private boolean isTrackingTouch;
    private Label label;
    private int lastSeek;
    private ListView listView;
    private VastMediaPlayer mediaPlayer;
    private AdInfoLayout nextVideoCountdown;
    private VastProvider pendingVast;
    private List<VastProvider> playList;
    private ScheduledFuture progressBarTimer;
    private SeekBar seekBar;
    private BitmapDrawable seekBarProgressBtn;
    private BitmapDrawable seekBarProgressPressedBtn;
    private boolean seekInProgress;
    private SubtitleFrame subFrame;
    private ScheduledThreadPoolExecutor timer;
    private ToolBarLayout toolBar;
    private VASTModel vastModel;
    private RelativeLayout videoContainer;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<String> emptySubtitle = new ArrayList<>();
    private LinkedList<VastProvider> playQ = new LinkedList<>();

    private void checkQuartiles(int currentPos) {
        if (mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            // A zero duration happens before the length is known and would make the division below
            // throw.
            if (duration != 0) {
                // Integer percentage of the way through; e.g. 3,100 ms into a 12,400 ms video
                // gives 310000 / 12400 = 25. Large positions multiplied by 100 must still fit in
                // an int.
                int percentage = currentPos * 100 / duration;
                enableClickMaybe(percentage);
                // Quartile n is due once the percentage reaches n * 25, so 0 fires at the start
                // and 4 fires at 100%. Each quartile is reported at most once because the counter
                // then moves past it, and values above 4 only fall through to the default.
                if (percentage >= currVast.quartile * 25) {
                    switch (currVast.quartile) {
                        case 0:
                            reportStart();
                            break;
                        case 1:
                            reportFirstQuartile();
                            break;
                        case 2:
                            reportSecondQuartile();
                            break;
                        case 3:
                            reportThirdQuartile();
                            break;
                        case 4:
                            reportCompletion();
                            break;
                        default:
                            break;
                    }
                    Logger.debug("==990==", "quartile = " + currVast.quartile);
                    currVast.quartile++;
                }
            }
        }
    }

    private void startProgressBarTimer() {
        progressBarTimer = timer.scheduleAtFixedRate(new Runnable() {
            // With ticks every 250 ms, 20 points cover about five seconds of playback.
            private static final int MAX_VIDEO_TRACKING_POINTS = 20;
            private int step;
            // This captures the player that exists when the timer starts. If the player is later
            // replaced, this task keeps checking the old one.
            VastMediaPlayer mp = O7VASTActivity2.this.mediaPlayer;
            private LinkedList<Integer> videoProgressTracker = new LinkedList<>();

            @Override
            public void run() {
                // The scheduled task runs on the executor thread, but the views and player state
                // are only touched on the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mp != null && !mp.isFinished()) {
                                if (mp.isPlaying() && currVast != null) {
                                    currVast.currentPos = mp.getCurrentPosition();
                                    setSeekBarProgress(currVast.currentPos);
                                }
                                // Stall detection, quartile checks and the connectivity check are
                                // paused while the user drags the thumb or a seek target is
                                // queued, so user seeks are not taken for stalls.
                                if (!isTrackingTouch && lastSeek == 0) {
                                    if (mp.clearVideoTrackingPoints()) {
                                        videoProgressTracker.clear();
                                    }
                                    if (currVast != null) {
                                        mp.hideProgressBarMaybe(currVast.currentPos);
                                    }
                                    if (mp.isPlaying() && currVast != null) {
                                        checkQuartiles(currVast.currentPos);
                                        Logger.debug("==993==",
                                                "videoProgressTracker = " + String.valueOf(videoProgressTracker));
                                        // The position hasn't moved over the whole tracking window: the video is stuck.
                                        if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS) {
                                            // This is a sliding window. The oldest point is
                                            // dropped each tick once the window is full, and it is
                                            // compared with the newest point. If they are equal,
                                            // the position has not moved for the whole window.
                                            int firstPosition = videoProgressTracker.removeFirst();
                                            int lastPosition = videoProgressTracker.getLast();
                                            if (lastPosition == firstPosition) {
                                                playNext();
                                                return;
                                            }
                                        }
                                        Logger.debug("==993==", "isBufferingOrSeeking = " + mp.isBufferingOrSeeking());
                                        // Buffering or seeking legitimately holds the position
                                        // still, so the window is restarted instead of counting
                                        // toward a stall.
                                        if (mp.isBufferingOrSeeking()) {
                                            videoProgressTracker.clear();
                                        } else {
                                            videoProgressTracker.addLast(currVast.currentPos);
                                        }
                                    }
                                    // Every 12 ticks (3 seconds)
                                    if (++step % 12 == 0) {
                                        checkNetConn();
                                        loadAdMaybe();
                                    }
                                }
                            }
                        } catch (IllegalStateException e) {
                            Logger.debug("==950==", "" + e, e);
                        }
                    }
                });
            }
        }, 0L, 250L, TimeUnit.MILLISECONDS);
    }

    private void stopProgressBarTimer() {
        if (progressBarTimer != null) {
            // Passing false lets a tick that is already running finish. Its main-thread post can
            // still run once after the cancel.
            progressBarTimer.cancel(false);
        }
    }

    private void checkNetConn() {
        Logger.debug("==944==", "checkNetConn");
        if (!isLinkOK()) {
            finishWithNoConnection();
        }
    }

    private void loadAdMaybe() {
        Logger.debug("==944==", "loadAdMaybe");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("==950==", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.debug("==950==", "surfaceChanged");
        Logger.debug("==950==", "w = " + width);
        Logger.debug("==950==", "h = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.debug("==950==", "surfaceDestroyed");
        destroyMediaPlayer();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        Logger.debug("==950==", "onCompletion");
        // The final position is set to the full duration so that the completion quartile, the seek
        // bar and the countdown all reach the end even if the last tick missed it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int duration = mediaPlayer.getDuration();
                setSeekBarProgress(duration);
                checkQuartiles(duration);
                currVast.onCompletion();
            }
        });
        // This runs right away on the calling thread, so it may run before the posted completion
        // work above.
        callToAction();
    }

    private void callToAction() {
        if (!currVast.disableUI()) {
            enableReplayButton();
            toolBar.show(false);
        }
    }

    private void setSeekBarProgress(int l) {
        if (mediaPlayer != null) {
            if (!isTrackingTouch) {
                // While the user drags, the thumb follows the finger. The time label and subtitles
                // still follow playback.
                seekBar.setProgress(l);
            }
            current.setText(formatInterval(l));
            // This shows the time left; e.g. a 60,000 ms duration at 15,000 ms shows 45,000 ms.
            nextVideoCountdown.setTime(mediaPlayer.getDuration() - l);
            setSubtitle(l);
        }
    }

    private void createSubtitles() {
        subFrame = new SubtitleFrame();
        videoContainer.addView(subFrame);
    }

    private void setSubtitle(int pos) {
        Logger.debug("==963==", "pos = " + pos);
        if (currVast.subtitles != null) {
            CCManager.SubtitleElt selected = null;
            // Subtitles are in time order
            for (CCManager.SubtitleElt subtitle : currVast.subtitles) {
                // The loop relies on time order. The first entry starting after pos ends the
                // search, so the first entry with tmStart <= pos < tmEnd is shown, and no match
                // shows the empty list.
                if (subtitle.tmStart > pos) {
                    break;
                }
                if (subtitle.tmEnd > pos) {
                    selected = subtitle;
                    break;
                }
            }
            displaySubtitle(selected == null ? emptySubtitle : selected.text);
        }
    }

    private void displaySubtitle(List<String> text) {
        // This compares references on purpose. The shared empty list and each subtitle's own list
        // are stable objects, so the frame is only updated when the chosen entry changes.
        if (currVast.currSubtitle != text) {
            Logger.debug("==963==", "text = " + text);
            currVast.currSubtitle = text;
            subFrame.setText(text);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.debug("==950==", "onError");
        Logger.debug("==950==", "what = " + what);
        Logger.debug("==950==", "extra = " + extra);
        Logger.debug("==950==", "errorCount = " + ((VastMediaPlayer) mediaPlayer).errorCount);
        // Callbacks from a player that has since been replaced are swallowed so they cannot skip
        // the current video.
        if (mediaPlayer != this.mediaPlayer) {
            Logger.debug("==950==", "onError for a previous MediaPlayer, ignoring.");
        } else if (!currVast.disableUI() && what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                && extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            resume();
        } else {
            VastMediaPlayer vastPlayer = (VastMediaPlayer) mediaPlayer;
            // Only the first error of a player is handled
            if (vastPlayer.errorCount++ <= 0) {
                currVast.onError();
                reportError();
                reportErrorToGA("media player error while playing "
                        + (currVast.disableUI() ? "an ad"
                        : currVast.item != null && currVast.item.title != null ? currVast.item.title
                        : "an unknown video"));
                playNext();
            }
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Logger.debug("==950==", "onVideoSizeChanged");
        Logger.debug("==950==", "w = " + width);
        Logger.debug("==950==", "h = " + height);
        setupSurfaceViewGeom();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.debug("==950==", "onPrepared");
        // Preparation finished, so the watchdog for this player must stop before playback starts.
        stopWatchDog((VastMediaPlayer) mediaPlayer);
        ((VastMediaPlayer) mediaPlayer).isPrepared = true;
        startPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Buffer percent is turned into milliseconds to match the seek bar scale; e.g. 40% of
        // 50,000 ms gives 20,000.
        seekBar.setSecondaryProgress((int) (percent / 100.0F * mediaPlayer.getDuration()));
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Logger.debug("==950==", "onSeekComplete");
        ((VastMediaPlayer) mediaPlayer).decSeekCnt();
        seekDone();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.debug("==950==", "onInfo");
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Logger.debug("==950==", "+ buffering");
                // The buffering flag guards against repeated start or end events, so the progress
                // indicator is shown or hidden only once for each transition.
                if (!((VastMediaPlayer) mediaPlayer).isBuffering()) {
                    ((VastMediaPlayer) mediaPlayer).setBuffering(true);
                    showProgressBar(false);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Logger.debug("==950==", "- buffering");
                if (((VastMediaPlayer) mediaPlayer).isBuffering()) {
                    ((VastMediaPlayer) mediaPlayer).setBuffering(false);
                    hideProgressBar();
                }
                break;
            default:
                break;
        }
        // Returning false leaves other info events unhandled.
        return false;
    }

    private void startWatchDog(VastMediaPlayer mediaPlayer) {
        mediaPlayer.startWatchDog();
    }

    private void stopWatchDog(VastMediaPlayer mediaPlayer) {
        mediaPlayer.stopWatchDog();
    }

    private void seekTo(int pos) {
        VastMediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            // A target of 0 is changed to 1 because lastSeek == 0 means "no seek queued". Seeking
            // to the very start still works.
            if (pos == 0) {
                pos = 1;
            }
            setSeekBarProgress(pos);
            // Only one seek is in flight at a time. Later targets overwrite lastSeek, so only the
            // newest is applied after onSeekComplete.
            if (seekInProgress) {
                // Remember the latest target; it is sought once the current seek is done
                lastSeek = pos;
            } else {
                Logger.debug("==950==", "seekTo = " + pos);
                lastSeek = 0;
                seekInProgress = true;
                showProgressBar(false);
                mediaPlayer.incSeekCnt();
                mediaPlayer.seekTo(pos);
            }
        }
    }

    private void seekDone() {
        hideProgressBar();
        seekInProgress = false;
        // A queued target is held back while the finger is down. onStopTrackingTouch applies it on
        // release.
        if (!isTrackingTouch && lastSeek != 0) {
            seekTo(lastSeek);
        }
        Logger.debug("==950==", "seekDone");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = true;
        seekBar.setThumb(currSeekBarThumb = seekBarProgressPressedBtn);
        toolBar.disableTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.setThumb(currSeekBarThumb = seekBarProgressBtn);
        isTrackingTouch = false;
        if (lastSeek != 0) {
            seekTo(lastSeek);
        }
        toolBar.enableTimer();
    }

    private void resume() {
        play();
    }

    private void hideVideoControls() {
        toolBar.hide();
        nextVideoCountdown.hide();
    }

    private void showVideoControls() {
        if (currVast.disableUI()) {
            nextVideoCountdown.show();
        } else {
            toolBar.show();
        }
    }

    private void playQEntry() {
        Logger.debug("==950==", "playQ to play = " + playQ);
        if (!playQ.isEmpty()) {
            // If the ad is already being prepared, it must not start again.
            if (pendingVast != null && pendingVast == availableAd) {
                Logger.debug("==344==", "Not restarting the current ad!");
            } else {
                final VastProvider vp;
                // An available ad is played before a video that starts from the beginning
                if (availableAd != null && playQ.peek().currentPos == 0 && canShowAd(playQ.peek())) {
                    vp = availableAd;
                    disableUI();
                } else {
                    vp = playQ.removeFirst();
                    enableUI();
                    fetchNextAd();
                }
                pendingVast = vp;
                Logger.debug("==344==", "playQEntry considering " + vp);
                enablePauseButton();
                showProgressBar(true);
                hideVideoControls();
                MediaPlayer mp = mediaPlayer;
                try {
                    if (mp != null && mp.isPlaying()) {
                        mp.pause();
                    }
                    // The player is set up only after the provider's own start step completes.
                    vp.onStart(new Runnable() {
                        @Override
                        public void run() {
                            vp.setupVastPlayer(O7VASTActivity2.this);
                        }
                    });
                } catch (Exception e) {
                    Logger.debug("==950==", "" + e, e);
                }
            }
        }
    }

    private void play() {
        play(false);
    }

    private void playOnClick() {
        if (currVast == null || currVast.canSkip()) {
            play(true);
        }
    }

    private boolean isStillValid(VastProvider vp) {
        // The resume window is in seconds and is compared with milliseconds since the video
        // stopped; e.g. 30 s allows up to 29,999 ms.
        return System.currentTimeMillis() - vp.tmStopped < vgData.settings.adResumeValidSeconds * 1000L;
    }

    private boolean canSwitch() {
        // No new video is started while a different one is still being prepared.
        return pendingVast == null || pendingVast == currVast;
    }

    private void play(boolean isClick) {
        Logger.debug("==950==", "play");
        if (canSwitch()) {
            disableVideoList();
            showProgressBar(false);
            try {
                Logger.debug("==950==", "+ playQ on add = " + playQ);
                int currPos = listView.getCheckedItemPosition();
                Logger.debug("==950==", "currPos = " + currPos);
                VastProvider vp = playList.get(currPos);
                if (isClick) {
                    // Clicking on the video that is playing or already queued does nothing
                    if (vp == currVast) {
                        return;
                    }
                    for (VastProvider qvp : playQ) {
                        if (qvp == vp) {
                            return;
                        }
                    }
                }
                // The queue holds at most the chosen video, or one UI-less entry plus it.
                // Duplicates are never added.
                if ((playQ.isEmpty() || playQ.size() == 1 && playQ.get(0).disableUI()) && !playQ.contains(vp)) {
                    playQ.add(vp);
                }
                Logger.debug("==344==", "playQ = " + playQ);
                label.setText(vp.item.title);
                if (vp.currentPos == 0) {
                    reportVideoStart(vp);
                }
                playQEntry();
                Logger.debug("==950==", "- playQ on add = " + playQ);
            } finally {
                hideProgressBar();
                // The video list stays disabled while an entry that hides the UI is pending.
                if (!pendingVast.disableUI()) {
                    enableVideoList();
                }
            }
        }
    }

    private String getNextTitle() {
        int nextPos = listView.getCheckedItemPosition() + 1;
        // The list wraps from the last entry back to the first.
        if (nextPos >= playList.size()) {
            nextPos = 0;
        }
        return playList.get(nextPos).item.title;
    }

    private VastProvider getNextVastProvider() {
        int nextPos = listView.getCheckedItemPosition() + 1;
        if (nextPos >= playList.size()) {
            nextPos = 0;
        }
        return playList.get(nextPos);
    }

    private boolean isLinkOK() {
        return Connectivity.isConnectedFast(this);
    }

    private void finishWithNoConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(O7VASTActivity2.this)
                        .setMessage(getResources().getString(R.string.no_internet_connection))
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    private void playNext() {
        if (!isLinkOK()) {
            finishWithNoConnection();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A queued entry takes priority over moving down the list.
                    if (!playQ.isEmpty()) {
                        play();
                    } else {
                        // Move on to the next video in the list, wrapping around
                        int nextPos = listView.getCheckedItemPosition() + 1;
                        if (nextPos >= playList.size()) {
                            nextPos = 0;
                        }
                        listView.setItemChecked(nextPos, true);
                        listView.smoothScrollToPosition(nextPos);
                        play();
                    }
                }
            });
        }
    }

    public static boolean isValid() {
        boolean valid = false;
        Logger.debug("==921==", "isValid?");
        if (vgData == null) {
            Logger.debug("==921==", "nope, vgData == null");
        } else if (vgData.settings == null) {
            Logger.debug("==921==", "nope, vgData.settings == null");
        } else if (vgData.videoCharts == null) {
            Logger.debug("==921==", "nope, vgData.videoCharts == null");
        } else if (vgData.videoCharts.videos == null) {
            Logger.debug("==921==", "nope, vgData.videoCharts.videos == null");
        } else if (vgData.videoCharts.videos.isEmpty()) {
            Logger.debug("==921==", "nope, vgData.videoCharts.videos.isEmpty == true");
        } else {
            valid = true;
        }
        return valid;
    }

    public static boolean havePaidAd() {
        // Callers must check isValid() first, since this reads the first video without any checks.
        return vgData.videoCharts.videos.get(0).isPaidVideo;
    }

    public static boolean fetchAd() {
        if (adQManager == null) {
            throw new IllegalStateException("AdQManager wasn't initialised.");
        }
        if (jsonResponse == null) {
            throw new IllegalStateException("Grid response invalid.");
        }
        if (adManager == null) {
            throw new IllegalStateException("AdManager wasn't initialised.");
        }
        // The wait setting is in seconds.
        return adQManager.fetchAd(vgData.settings.galleryChoiceWaitTimeSeconds);
    }

    private static boolean precacheAds() {
        return (vgData.settings.precacheVideos || isInDebugMode) && !vgData.settings.smartPrecache;
    }

    public static void precacheAd() {
        // This runs on a single-thread pool, so precache requests are handled one at a time, in
        // order.
        vgDataPool.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==921==", "+ precacheAd");
                if (precacheAds()) {
                    fetchAd();
                }
                Logger.debug("==921==", "- precacheAd");
            }
        });
    }

    public static boolean forceNewVG() {
        return vgData.forceVG || isInDebugMode;
    }

    public static boolean forceOldVG() {
        return vgData.v2Fallback;
    }

    private void prepareVideo(VastProvider vp) {
        // The previous video is rewound when it is switched away from.
        if (currVast != null && currVast != vp) {
            currVast.stopPlaying();
            currVast.currentPos = 0;
        }
        // Providers with their own player skip the MediaPlayer setup entirely.
        if (vp.usingOwnPlayer()) {
            currVast = vp;
            pendingVast = currVast;
        } else {
            vastModel = vp.getPlayer().getVastModel();
            String url = vastModel.getPickedMediaFileURL();
            try {
                // A fresh MediaPlayer is made for each video. Errors from the old one are then
                // filtered by the identity check in onError.
                destroyMediaPlayer();
                createMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.setDataSource(url);
                    startWatchDog(mediaPlayer);
                    currVast = vp;
                    pendingVast = currVast;
                    Logger.debug("==344==", "currVast = " + currVast);
                    currVast.subtitles = null;
                    if (toolBar.ccList != null) {
                        toolBar.ccList.reset();
                    }
                    if (currVast.disableUI()) {
                        ccManager.disableSubtitles(currVast);
                    } else {
                        ccManager.getPreferredSubtitles(currVast);
                    }
                    currVast.initStats();
                    // Preparation is asynchronous. Playback starts in onPrepared.
                    mediaPlayer.prepareAsync();
                }
            } catch (IOException e) {
            }
        }
    }

    private VastProvider makeTemplate(final VGData.Item videoItem) {
        VastProvider vp = new ResourceVastProvider(R.raw.template, false) {
            {
                item = videoItem;
            }

            @Override
            String getVastAsString() {
                // The placeholder VIDEOURL in the raw template is replaced with the item's
                // fallback URL.
                return super.getVastAsString().replace("VIDEOURL", item.vimeoFallbackUrl);
            }
        };
        return vp;
    }
}
