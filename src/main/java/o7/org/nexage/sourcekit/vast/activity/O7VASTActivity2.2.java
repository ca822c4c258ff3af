package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import java.util.concurrent.TimeUnit;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener {

    public static boolean isInDebugMode;
    public static boolean showAds;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private int videosPlayed;
    private int nextAd;
    private boolean isPlayingAd;
    private long tmNextAd;
    private boolean clickDisabled;

    private static O7VASTActivity2.VGData vgData;

    private VASTModel vastModel;
    private VastProvider currVast;
    private VastMediaPlayer mediaPlayer;

    private RelativeLayout rootLayout;
    private RelativeLayout header;
    private ToolBarLayout toolBar;
    private RelativeLayout videoContainer;
    private ClickZone clickZone;
    private CallToAction callToAction;
    private O7ProgressBar progressBar;
    private Label label;
    private RelContainer videoList;
    private SeekBar seekBar;
    private AdInfoLayout nextVideoCountdown;
    private ImageButton enterFullScreenButton;
    private ImageButton exitFullScreenButton;
    private TextView duration;

    private boolean isFullScreen;
    private boolean isLandscape;
    private boolean isPaused;

    private int progressBarShown;

    private boolean seekInProgress;
    private SurfaceView surfaceView;


    private class DefPadImageButton extends ImageButton {
        DefPadImageButton() {
            super(O7VASTActivity2.this);
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(lp);
        }
    }

    private void createCCBtn() {
        ccBtn = new DefPadImageButton() {
            {
                Drawable subsImg = getResources().getDrawable(R.drawable.vg010_subtitles);
                ((BitmapDrawable) subsImg).setFilterBitmap(true);
                setImageDrawable(subsImg);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.LEFT_OF, 1226);
                setLayoutParams(lp);
                setId(1232);
                setScaleType(ImageView.ScaleType.CENTER_CROP);
                setBackgroundColor(Color.TRANSPARENT);

                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolBar.showCCSelector();
                    }
                });
            }

            // The button is kept square, with its side equal to the toolbar height.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.width = h;
                layoutParams.height = h;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        toolBar.addView(ccBtn);
    }

    private long getAdEndCardDurationSeconds() {
        // The end card is shown only when the current provider's player does not close on
        // completion. Otherwise its duration is 0.
        return currVast != null && !currVast.getPlayer().closeUponCompletion() ? vgData.settings.adEndCardDurationSeconds : 0;
    }

    private boolean disableVGOnAds() {
        return !vgData.settings.enableVideosWhilePlayingAd;
    }

    private void createNextVideoCountdown() {
        nextVideoCountdown = new AdInfoLayout();
    }

    private SurfaceHolder surfaceHolder;

    private DefPadImageButton ccBtn;


    private void videoClicked() {
        // Clicks are ignored while disabled or when the model has no click data.
        if (clickDisabled || vastModel == null || vastModel.getVideoClicks() == null) {
            return;
        }

        String clickThrough = vastModel.getVideoClicks().getClickThrough();
        try {
            Uri uri = Uri.parse(clickThrough);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // The click goes ahead only if some activity can open the click-through URI. The next
            // video is queued before leaving, and nextAlreadyPlayed marks that it was already
            // started.
            final ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER);

            if (resolveInfo != null) {
                reportClick();

                playNext();

                mediaPlayer.nextAlreadyPlayed = true;
                startActivity(intent);
            }

        } catch (Exception e) {
        }
    }


    private void createCallToAction() {
        callToAction = new CallToAction();
        videoContainer.addView(callToAction);
    }

    private void createVideoClickZone() {
        clickZone = new ClickZone();

        videoContainer.addView(clickZone);
    }

    /**
     * Setting the counter to 1 and then hiding brings it to 0 and hides the bar, however many
     * shows were outstanding.
     */
    private void resetProgressBar() {
        progressBarShown = 1;
        hideProgressBar();
    }

    /**
     * progressBarShown is a nesting counter. Only the call that raises it to 1 shows the bar.
     * Later nested calls only darken it, and only when an overlay is requested.
     */
    private void showProgressBar(final boolean overlay) {
        progressBarShown++;
        Logger.debug("==950==", "show !info = " + progressBarShown);
        if (progressBarShown > 1) {
            if (overlay) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        progressBar.darken();
                    }
                });
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    progressBar.show(overlay);
                }
            });
        }
    }

    /**
     * The bar is hidden only once every show has been matched by a hide. The counter can drop
     * below zero, and extra hides then just post another hide.
     */
    private void hideProgressBar() {
        progressBarShown--;
        Logger.debug("==950==", "hide !info = " + progressBarShown);
        if (progressBarShown <= 0) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    progressBar.hide();
                }
            });
        }
    }

    private void setupLayout() {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int wrk_w = dm.widthPixels;
        int wrk_h = dm.heightPixels;

        if (isTablet() && isLandscape && !isFullScreen) {
            // Use two thirds of the screen on a tablet in landscape
            wrk_w = (int) (wrk_w * 0.66f);
            wrk_h = (int) (wrk_h * 0.66f);
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();

        // The container keeps a 16:9 box that fits the working area. 1920x1080 (ratio 1.78) gives
        // 1920x1080. Portrait 1080x1920 gives 1080x607. A tablet at 2560x1600 scaled by 0.66 is
        // 1689x1056 (ratio 1.6), which gives 1689x950.
        final float aspectRatio_16_9 = 16 / (float) 9;
        final float aspectRatio = (float) wrk_w / (float) wrk_h;
        if (aspectRatio >= aspectRatio_16_9) {
            layoutParams.height = wrk_h;
            layoutParams.width = (int) (aspectRatio_16_9 * wrk_h);
        } else {
            layoutParams.width = wrk_w;
            layoutParams.height = (int) (layoutParams.width / aspectRatio_16_9);
        }

        if (isFullScreen) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }

        videoContainer.setLayoutParams(layoutParams);
    }

    private long lastOrientationChangeRequestTimestamp;

    private void setupOrientation() {
        lastOrientationChangeRequestTimestamp = 0;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int wrk_w = dm.widthPixels;
        int wrk_h = dm.heightPixels;
        // Width greater than height counts as landscape. Portrait leaves landscape only when full
        // screen is not forced, so forced full screen survives a portrait configuration.
        if (wrk_w > wrk_h) {
            enterLandscape();
        } else {
            if (!isForcedFullScreen) {
                leaveLandscape();
            }
        }
        setupLayout();
        setupSurfaceViewGeom();
    }


    private void enterFullScreen() {
        if (!isFullScreen) {
            isFullScreen = true;
            header.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            videoList.setVisibility(View.GONE);
            nextVideoCountdown.positionAtBottomOfVC();

            reportEnterFullScreen();
        }
    }

    private void leaveFullScreen() {
        if (isFullScreen) {
            isFullScreen = false;
            header.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.VISIBLE);
            Logger.debug("==950==", "+ visible");
            nextVideoCountdown.positionUnderVC();
        }
    }

    private void enterLandscape() {
        reportEnterLandscape();
        // Phones, and any device with forced full screen, go full screen in landscape. Tablets
        // instead keep the normal layout, with the list placed to the right of the video.
        if (!isTablet() || isForcedFullScreen) {
            enterFullScreen();
        }

        if (isTablet() && !isForcedFullScreen) {
            leaveFullScreen();
        }

        isLandscape = true;

        if (isTablet() && !isForcedFullScreen) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoList.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, 1225);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 1223);
            videoList.setLayoutParams(layoutParams);
            rootLayout.requestLayout();
        }
    }

    private void leaveLandscape() {
        if (isLandscape) {
            reportLeaveLandscape();

            isLandscape = false;
            leaveFullScreen();

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoList.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.BELOW, 1224);
            videoList.setLayoutParams(layoutParams);
            rootLayout.requestLayout();
        }
    }

    private void setupSurfaceViewGeom() {
        if (mediaPlayer == null) {
            return;
        }
        int vw = mediaPlayer.getVideoWidth();
        if (vw == 0) {
            return;
        }
        int vh = mediaPlayer.getVideoHeight();
        if (vh == 0) {
            return;
        }

        // Letterbox the video inside the container by shrinking the side that overflows. A 640x480
        // video (1.33) in a 1920x1080 container (1.78) gives 1440x1080. A zero video dimension
        // returns early, which avoids dividing by zero.
        float videoAspectRatio = vw * 1.0f / vh;

        int sw = videoContainer.getLayoutParams().width;
        int sh = videoContainer.getLayoutParams().height;
        float surfaceAspectRatio = sw * 1.0f / sh;

        Logger.debug("==950==", "setupSurfaceViewGeom");

        Logger.debug("==950==", "vw = " + vw);
        Logger.debug("==950==", "vh = " + vh);
        Logger.debug("==950==", "sw = " + sw);
        Logger.debug("==950==", "sh = " + sh);
        if (videoAspectRatio > surfaceAspectRatio) {
            sh = (int) (sw / videoAspectRatio);
        } else {
            sw = (int) (sh * videoAspectRatio);
        }
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = sw;
        layoutParams.height = sh;
        surfaceView.setLayoutParams(layoutParams);

        // The holder buffer is pinned to the same size as the view so the surface matches the
        // computed geometry.
        surfaceHolder.setFixedSize(sw, sh);
        Logger.debug("==950==", "w = " + sw);
        Logger.debug("==950==", "h = " + sh);
    }


    private boolean isForcedFullScreen;
    private int lastOrientation;

    private void toggleFullScreen() {
        // A nonzero timestamp marks a toggle whose layout pass is still pending.
        lastOrientationChangeRequestTimestamp = System.currentTimeMillis();

        if (isForcedFullScreen) {
            isForcedFullScreen = false;

            enterFullScreenButton.setVisibility(View.VISIBLE);
            exitFullScreenButton.setVisibility(View.GONE);

            // The orientation is first locked to the one saved when full screen was forced, then
            // released to the sensor. This returns the screen toward its earlier orientation
            // before the sensor takes over again.
            setRequestedOrientation( lastOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // setupOrientation resets the timestamp to 0. This posted call therefore runs only if
            // no other setupOrientation has happened since the toggle.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    Logger.debug("==950==", "Leaving full screen.");

                    if (lastOrientationChangeRequestTimestamp != 0) {
                        setupOrientation();
                    }
                }
            });
        } else {
            // Remember the current orientation so that leaving forced full screen can return to
            // it.
            lastOrientation = getResources().getConfiguration().orientation;
            isForcedFullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            enterFullScreenButton.setVisibility(View.GONE);
            exitFullScreenButton.setVisibility(View.VISIBLE);

            mainHandler.post(new Runnable() {
                @Override public void run() {
                    Logger.debug("==950==", "Entering full screen.");

                    if (lastOrientationChangeRequestTimestamp != 0) {
                        setupOrientation();
                    }
                }
            });
        }
    }


    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton replayButton;

    void enablePlayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                replayButton.setVisibility(View.GONE);
                callToAction.hide();
                toolBar.enable();
            }
        });
    }

    void enablePauseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                replayButton.setVisibility(View.GONE);
                callToAction.hide();
                toolBar.enable();
                clickZone.hidePlayButton();
            }
        });
    }

    void enableReplayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolBar.hideCCSelector();

                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                replayButton.setVisibility(View.VISIBLE);
                callToAction.show();
                toolBar.disable();
            }
        });
    }

    /**
     * Providers that disable the UI cannot be paused from here.
     */
    private void pausePlayback() {
        Logger.debug("==344==", "pausePlayback");
        if (currVast != null && currVast.disableUI()) {
            Logger.debug("==344==", "pausePlayback disabled");
        } else {
            enablePlayButton();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isPaused = true;
            }
        }
    }

    /**
     * Nothing is resumed while the provider uses its own player.
     */
    private void resumePlayback() {
        Logger.debug("==344==", "resumePlayback");
        if (currVast != null && currVast.usingOwnPlayer()) {
            Logger.debug("==344==", "This media player no longer valid, not resuming.");
        } else {
            enablePauseButton();
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                duration.setText(formatInterval(mediaPlayer.getDuration()));

                showVideoControls();
                isPaused = false;
            }
        }
    }

    /**
     * Any remainder above 1 ms rounds up to the next whole second. For example, 61500 ms becomes
     * 62500 ms and shows "01:02". Negative input shows "00:00". From one hour up, the hour field
     * is added, so 3600000 ms shows "1:00:00".
     */
    private static String formatInterval(long l) {
        if (l % 1000 > 1) {
            l += 1000;      // round up
        }

        if( l < 0 ) {
            l = 0;
        }

        final long hr = TimeUnit.MILLISECONDS.toHours(l);
        final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return hr > 0 ? String.format("%d:%02d:%02d", hr, min, sec) : String.format("%02d:%02d", min, sec);
    }



    private void createMediaPlayer() {
        // A player is created only when none exists and the surface is valid, because setDisplay
        // needs that surface.
        if (mediaPlayer == null && surfaceHolder.getSurface().isValid()) {
            Logger.debug("==950==", "createMediaPlayer");

            mediaPlayer = new VastMediaPlayer() {};
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    /**
     * Watchdog and playback are stopped, and listeners detached, before release. This keeps
     * callbacks from reaching the activity from a released player.
     */
    private void destroyMediaPlayer() {
        if (mediaPlayer != null) {
            Logger.debug("==950==", "destroyMediaPlayer");
            stopWatchDog(mediaPlayer);

            stopPlaying();
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.release();
            mediaPlayer.finish();
            mediaPlayer = null;
        }
    }




    private boolean previousFullScreenState;

    /**
     * When settings force ads to full screen, the state before the ad is saved so
     * popFullScreenState can undo only a change made here. Clicks stay disabled until
     * enableClickMaybe turns them back on.
     */
    private void pushFullScreenState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ads may be forced to full screen by settings
                Logger.debug("==1655==", "pushFullScreenState");
                if (vgData.settings.forceAdsToFullScreen) {
                    previousFullScreenState = isForcedFullScreen;
                    if (!isForcedFullScreen) {
                        toggleFullScreen();
                    }
                }

                // Disable click on the ad for now
                isPlayingAd = true;
                clickDisabled = true;
            }
        });
    }

    private void popFullScreenState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Restore the full screen state from before the ad
                Logger.debug("==1655==", "popFullScreenState");
                // Toggle back only if full screen was not already forced before the ad started.
                if (vgData.settings.forceAdsToFullScreen) {
                    if (!previousFullScreenState) {
                        toggleFullScreen();
                    }
                }

                isPlayingAd = false;
            }
        });
    }


    private void startPlaying() {
        if (currVast != null && currVast.usingOwnPlayer()) {
            Logger.debug("==344==", "This media player no longer valid, not starting.");
        } else {
            // Report ENTER to full screen!
            if (isFullScreen) {
                reportEnterFullScreen();
            }

            // The seek bar range is the media duration in milliseconds, and the bar starts from
            // zero on each start.
            seekBar.setMax(mediaPlayer.getDuration());
            setSeekBarProgress(0);
            seekBar.setSecondaryProgress(0);

            startProgressBarTimer();
            seekInProgress = false;

            boolean wasResumed = false;
            // A positive saved position means playback resumes rather than starts. Resumed starts
            // report no impression and do not count as another played video.
            if (currVast.currentPos > 0) {
                wasResumed = true;
                seekTo(currVast.currentPos);
            }

            resumePlayback();
            toolBar.enableTimer();
            // replay is post-incremented, so only the first start of this provider counts as new.
            // An impression is reported only then, and only when not resuming from a saved
            // position.
            boolean isSameRepeatingVideo = currVast.replay++ == 0;
            if (isSameRepeatingVideo && !wasResumed) {
                reportImpression();
            }
            if (!wasResumed) {
                incVideosPlayed();
            }

            if (currVast.item == null || currVast.item.subtitles == null) {
                toolBar.disableCCBtn();
            } else {
                toolBar.enableCCBtn();
            }

            currVast.onPlay();
        }
    }

    /**
     * Providers that disable the UI are not counted as played videos.
     */
    private void incVideosPlayed() {
        synchronized (this) {
            if (!currVast.disableUI()) {
                videosPlayed++;

                Logger.debug("==948==", "videosPlayed = " + videosPlayed);

                if (currVast.item.isPaidVideo) {
                    incNextAd(1);
                }
            }
        }
    }

    /**
     * The next ad is due numVideosBetweenAds videos from now and not before the timeout, which is
     * given in seconds. With 5 played and 3 between, the next ad is due at 8.
     */
    private void incAdsCompleted() {
        synchronized (this) {
            nextAd = vgData.settings.numVideosBetweenAds + videosPlayed;
            tmNextAd = System.currentTimeMillis() + vgData.settings.timeOutBetweenAds * 1000;

            Logger.debug("==948==", "nextAd                = " + nextAd);
            Logger.debug("==948==", "  numVideosBetweenAds = " + vgData.settings.numVideosBetweenAds);
        }
    }

    /**
     * An ad is allowed once skipOnStart videos have played and the provider has an item. Debug
     * mode then allows it at once. Otherwise all of these must hold: ads are on, the timeout has
     * passed, the item is not paid, and enough videos have played.
     */
    private boolean canShowAd(VastProvider vp) {
        Logger.debug("==948==", "canShowAd skipOnStart?");
        if (videosPlayed >= vgData.settings.skipOnStart) {
            Logger.debug("==948==", "No, null check?");
            if (vp != null && vp.item != null) {
                Logger.debug("==948==", "No, debug mode?");
                if (isInDebugMode) {
                    return true;
                }
                Logger.debug("==948==", "Nope, let's consider constraints.");
                synchronized (this) {
                    Logger.debug("==948==", "videosPlayed = " + videosPlayed);
                    Logger.debug("==948==", "nextAd = " + nextAd);
                    Logger.debug("==948==", "tmNextAd = " + tmNextAd);
                    Logger.debug("==948==", "isPaidVideo = " + vp.item.isPaidVideo);
                    Logger.debug("==948==", "!showAds?");
                    if (showAds) {
                        long now = System.currentTimeMillis();
                        Logger.debug("==948==", "Nope, now < tmNextAd?");
                        if (now >= tmNextAd) {
                            Logger.debug("==948==", "Nope, vp.item.isPaidVideo?");
                            if (!vp.item.isPaidVideo) {
                                Logger.debug("==948==", "Nope, videosPlayed < nextAd?");
                                if (videosPlayed >= nextAd) {
                                    Logger.debug("==948==", "Nope, we're good!");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This only ever raises nextAd. A paid video pushes the next ad at least one video later.
     */
    private void incNextAd(int delta) {
        synchronized (this) {
            if (videosPlayed + delta > nextAd) {
                nextAd = videosPlayed + delta;
            }
        }
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            stopProgressBarTimer();
        }
    }


    /**
     * Clicks are re-enabled only for a provider that disables the UI, and only once playback
     * reaches the configured percentage.
     */
    private void enableClickMaybe(int percentage) {
        if (clickDisabled && currVast.disableUI() && percentage >= vgData.settings.percentageToEnableClick) {
            clickDisabled = false;
        }
    }


}
