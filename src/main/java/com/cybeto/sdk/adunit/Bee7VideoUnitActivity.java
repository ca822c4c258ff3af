/*
 * Plays one video ad for an ad unit's current app offer, then fades to an end screen showing the
 * offer's icon, name, star rating, blurred creative and download button. onCreate reads the ad
 * unit id from the intent, takes the offer, configs and listener from AdUnitManager and builds the
 * views. The player is created lazily on the first focus gain, and its callbacks drive the
 * progress bar, the timed download and close buttons, the buffering timeouts and the switch to the
 * end screen. Boolean fields shared by lifecycle methods, player callbacks, handler runnables and
 * animation listeners keep that state, all on the main thread except the icon loader. Lifecycle
 * events, clicks, mute, replay, errors and closes are all reported to the listener.
 */
package com.cybeto.sdk.adunit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybeto.sdk.adunit.exoplayer.ExoVideoPlayer;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.assets.AssetsManager;
import com.cybeto.sdk.common.assets.AssetsManagerSetBitmapTask;
import com.cybeto.sdk.common.util.IconDrawableHelper;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Activity that shows Bee7 Video unit.
 */
public class Bee7VideoUnitActivity extends Activity implements NonObfuscatable {

    /**
     * Listener the activity reports to; the activity uses the object returned by
     * AdUnitManager.getInstance(). Progress arguments come from the player's getProgress(), or 0
     * when no player exists yet.
     */
    public interface Bee7VideoUnitInterface {
        /**
         * Sent from onPause with the player's progress at that moment, or 0 before the player is
         * created.
         */
        void onPause(int progress,
                     String adUnitId, AppOfferWithResult offer);

        void onResume(String adUnitId);

        void onVideoStart(String adUnitId, AppOfferWithResult offer);

        void onDestroy(String adUnitId);

        void onClose(String adUnitId,
                     AppOfferWithResult offer, int progress);

        /**
         * The progress passed here is the last positive progress that onProgress saw, not a fresh
         * read from the player.
         */
        void onError(final String exception, boolean isVideoDisabled,
                     String adUnitId, AppOfferWithResult offer, int progress);

        /**
         * videoPlayed is either the time the player reports in its own end callback or the
         * player's current progress when the activity detects or forces the end itself.
         */
        void onVideoEnd(int videoPlayed, boolean error, String adUnitId, AppOfferWithResult offer);

        /**
         * Sent each time the in-video download button starts fading in, with the configured number
         * of seconds that had to pass.
         */
        void onVideoClickEnabled(String adUnitId, AppOfferWithResult offer, int downloadBtnSecs);

        /**
         * The callable only dismisses the redirect spinner; the listener is expected to call it
         * once the redirect has been handled.
         */
        void onEndScreenClick(String adUnitId, AppOfferWithResult offer,
                              Callable<Void> callable);

        /**
         * Same contract as onEndScreenClick, but for the download button shown over the playing
         * video.
         */
        void onVideoScreenClick(String adUnitId, AppOfferWithResult offer,
                              Callable<Void> callable);

        /**
         * isMute is true when the mute icon switches to its sound-off image, including the case
         * where no player exists yet.
         */
        void onVideoMute(boolean isMute, String adUnitId, AppOfferWithResult offer);

        void onVideoReplay(String adUnitId, AppOfferWithResult offer);
    }

    /**
     * Subfolder of the app cache dir holding downloaded icon bytes, one file per icon URL, named
     * by IconDrawableHelper.md5 of the URL text.
     */
    private static final String CACHE_LOCAL_DIR = ".Bee7PublisherImgCache";

    private final String TAG = Bee7VideoUnitActivity.class.getSimpleName();

    /**
     * Views below are looked up by resource name in settupContentLayout through getIdentifier; a
     * resource missing from the host app makes the lookup return null. They stay null if onCreate
     * finishes early for a missing offer.
     */
    private RelativeLayout videoLayout;
    private RelativeLayout endLayout;
    private FrameLayout videoFrame;
    private ImageView offerIcon;
    private ImageView videoMute;
    private ImageView backgroundImage;
    private LinearLayout downloadButton;
    private LinearLayout videoDownload;
    private LinearLayout videoUnitPopup;
    private ProgressBar progressBar;

    private View closeIcon;
    private View videoCloseIcon;
    private View videoProgressBar;

    /**
     * Durations in milliseconds: the short one fades the video frame, the medium one fades buttons
     * and layouts, and the long one drives the switch to the end screen.
     */
    private final long ANIMATION_DURATION_SHORT = 200;
    private final long ANIMATION_DURATION_MEDIUM = 350;
    private final long ANIMATION_DURATION_LONG = 550;
    /**
     * 550 + 300 = 850 ms wait before the end screen fades in after the video ends normally.
     */
    private final long ANIMATION_AFTER_VIDEO_END = ANIMATION_DURATION_LONG + 300;

    /**
     * Starts true because the activity opens on the video screen; cleared when the video layout
     * starts fading out and set again when showVideoLayout fades it back in. Focus handling, the
     * timeout runnables and onDestroy all check it.
     */
    private boolean videoShown = true;
    /**
     * Set when the end layout starts fading in; lets the back button close the activity.
     */
    private boolean endScreenShown = false;
    /**
     * Set once a close has been reported through the close icons or back, so onDestroy does not
     * report it a second time.
     */
    private boolean onCloseAlreadyCalled = false;
    /**
     * Set when an end has been reported from focus handling or the player callback, so onDestroy
     * skips its own onVideoEnd report.
     */
    private boolean onVideoEndAlreadyCalled = false;
    /**
     * Set after an end-screen click and cleared on replay; onResume uses it to decide whether to
     * jump straight to the end screen.
     */
    private boolean onClickWasTriggered = false;
    /**
     * Makes hideVideoShowEnd act only once per video showing; showVideoLayout resets it so a
     * replay can end again.
     */
    private boolean videoHideAllreadyCalled = false;
    /**
     * Once true, onProgress stops showing or hiding the download and close buttons, which
     * showVideoLayout(true) has already made visible.
     */
    private boolean videoReplay = false;
    /**
     * True while buffer-timeout runnables are pending, so they are not posted twice; it also
     * pauses the progress-based close-button logic.
     */
    private boolean timeoutDetector = false;
    /**
     * Set by the first timeout runnable so onProgress keeps the video close icon visible from then
     * on.
     */
    private boolean showVideoClose = false;

    /**
     * Null until the first focus gain while a prequal config exists; this is why so many paths
     * check it before use.
     */
    private VideoPlayerInterface videoPlayerInterface;

    /**
     * Wraps the offer with the unit type, layout type, position and click origin that travel to
     * the listener.
     */
    private AppOfferWithResult offer;

    /**
     * Created in settupContentLayout; shown while a click is being redirected and dismissed by the
     * listener's callable, by onResume or by the final timeout.
     */
    private DialogSpinnerRedirect dialogSpinnerRedirect;

    /**
     * Replaced in onCreate by the intent extra, which is null if the extra is absent.
     */
    private String adUnitId = "";
    private GameWallConfiguration.VideoPrequalGlobalConfig videoPrequalGlobalConfig;

    private Bee7VideoUnitInterface bee7VideoUnitInterface;
    private PublisherConfiguration.VideoAdUnitConfig adUnitConfig;

    /**
     * Last positive progress from the player, kept so onError can report how far playback got.
     */
    private int progressOfVideoAlreadyPlayed = 0;

    /**
     * Created with the activity on the main thread; it holds only the buffer-timeout runnables, so
     * removeCallbacksAndMessages(null) cancels both timers at once.
     */
    Handler bufferHandler = new Handler();

    /**
     * The window display mode is set before super.onCreate and setContentView. When there is no
     * offer the activity finishes after setting the content view, and settupContentLayout is
     * skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate()");
        if (getIntent() != null) {
            adUnitId = getIntent().getStringExtra("adUnitId");
        }

        // The current offer for this ad unit is wrapped and tagged as a video offer with a fixed
        // landscape-left layout type and position (0, 0).
        offer = new AppOfferWithResultImpl(AdUnitManager.getInstance().getCurrentAppOffer(adUnitId));
        offer.setVideoOffered(true);
        offer.setUnitType(GameWallConfiguration.UnitType.OFFER_VIDEO);
        offer.setLayoutType(GameWallConfiguration.LayoutType.LANDSCAPE_LEFT);
        offer.setGameWallPosition(new Pair<Integer, Integer>(0, 0));
        videoPrequalGlobalConfig = AdUnitManager.getInstance().getVideoPrequalGlobalConfig();
        // AdUnitManager's instance serves as the listener for every callback the activity sends.
        bee7VideoUnitInterface = AdUnitManager.getInstance();
        adUnitConfig = AdUnitManager.getInstance().getVideoAdUnitConfig(adUnitId);

        // Applied here and again in onResume, because the system can bring the bars back while the
        // activity is away.
        setupMainWindowDisplayMode();

        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("bee7_video_unit_layout", "layout", this.getPackageName()));

        if (offer.getAppOffer() == null) {
            Logger.debug(TAG, "Failed to get current app offer");
            finish();
        } else {
            settupContentLayout();
        }
    }


    /**
     * Re-applies full screen, clears a leftover redirect spinner and restarts focus handling. If
     * the user returns from an end-screen click while the spinner is still up, playback stops and
     * the end screen appears at once.
     */
    @Override
    protected void onResume() {
        setupMainWindowDisplayMode();
        super.onResume();

        Logger.debug(TAG, "onResume()");

        if (onClickWasTriggered && dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
            if (videoPlayerInterface != null) {
                videoPlayerInterface.stopVideo();
            }
            // false skips the 850 ms wait, so the end screen appears immediately.
            if (videoShown) {
                hideVideoShowEnd(false);
            }
        }
        // Covers the case with no recorded click; after the first branch the spinner is already
        // dismissed.
        if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
        }

        // Keeps the screen awake while the activity is in front; onPause clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onResume(adUnitId);
        }

        // Lets the next focus gain resume or create the player.
        ignoreFocusChange = false;
    }

    /**
     * Reports progress to the listener first. On API 11 and above it then pauses the player
     * through pauseVideo(false) and blocks focus handling until onResume or a layout change on the
     * video frame clears the block.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause()");

        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onPause((videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0),
                    adUnitId, offer);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            // Returns early without pausing if focus was already recorded as lost.
            pauseVideo(false);
            ignoreFocusChange = true;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop()");
    }

    /**
     * Closes out the reports in a fixed order: end if still on the video, close if not yet
     * reported, then destroy, and only after that releases the player and the spinner.
     */
    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy()");
        // Reports an end, with error false, only when the video screen is still up and no end was
        // reported yet, using the current player progress.
        if (videoShown) {
            if (!onVideoEndAlreadyCalled) {
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoEnd(videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0,
                            false, adUnitId, offer);
                }
            }
        }

        if (!onCloseAlreadyCalled) {
            if (bee7VideoUnitInterface != null) {
                bee7VideoUnitInterface.onClose(adUnitId, offer,
                        (videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0));
            }
        }

        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onDestroy(adUnitId);
        }

        // The player is released after the listener has been told, so the progress reads above
        // still see a live player.
        if (videoPlayerInterface != null) {
            videoPlayerInterface.onDestroy();
        }

        if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Back does nothing while the video plays and the video close icon is hidden. Otherwise it
     * reports the close and lets the default behaviour finish the activity. The flag is set only
     * when a listener exists.
     */
    @Override
    public void onBackPressed() {
        if (endScreenShown || (videoCloseIcon != null && videoCloseIcon.getVisibility() == View.VISIBLE)) {
            if (bee7VideoUnitInterface != null) {
                bee7VideoUnitInterface.onClose(adUnitId, offer,
                        (videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0));
                onCloseAlreadyCalled = true;
            }
            super.onBackPressed();
        }
    }

    /**
     * Last focus state acted on; it starts false so the first focus gain is handled.
     */
    private boolean focus = false;
    /**
     * Set in onPause and cleared by onResume or a layout change, so focus events in between are
     * ignored.
     */
    private boolean ignoreFocusChange = false;

    /**
     * Handles both gaining and losing focus and acts only when the state changes and is not
     * blocked. On a gain with the video shown it either ends a video that finished meanwhile,
     * resumes and arms the buffer timeout, or creates the player when none exists yet. On a loss
     * it pauses the player.
     */
    void pauseVideo(boolean hasFocus) {
        if (hasFocus == focus) {
            return;
        }

        if (ignoreFocusChange) {
            return;
        }

        focus = hasFocus;
        if (hasFocus) {
            if (videoShown) {
                if (videoPlayerInterface != null) {
                    // A video that finished while the window lacked focus is reported and switched
                    // to the end screen after the usual delay.
                    if (videoPlayerInterface.isFinishedPlaying()) {
                        Logger.debug(TAG, "isFinishedPlaying");
                        if (bee7VideoUnitInterface != null) {
                            bee7VideoUnitInterface.onVideoEnd(videoPlayerInterface.getProgress(),
                                    false, adUnitId, offer);
                            onVideoEndAlreadyCalled = true;
                        }
                        hideVideoShowEnd(true);
                    } else {
                        Logger.debug(TAG, "videoPlayerInterface onResume");
                        videoPlayerInterface.onResume();
                        if (!timeoutDetector) {
                            postVideoBufferTimeout();
                        }
                    }
                } else if (videoPrequalGlobalConfig != null) {
                    Logger.debug(TAG, "videoPlayerInterface onResume 2");
                    videoPlayerInterface = createExoVideoPlayer();
                    videoPlayerInterface.onResume();
                    // false hides the download and close buttons so onProgress can fade them in
                    // later, and fades the video layout in.
                    showVideoLayout(false);
                    if (!timeoutDetector) {
                        postVideoBufferTimeout();
                    }
                }
            }
        } else {
            if (videoPlayerInterface != null) {
                Logger.debug(TAG, "videoPlayerInterface onPause");
                videoPlayerInterface.onPause();
            }
        }
    }

    /**
     * Every focus change goes through pauseVideo, which ignores repeats and changes made while
     * blocked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug(TAG, "onWindowFocusChanged: " + hasFocus);
        pauseVideo(hasFocus);
    }

    /**
     * Builds the player for the offer's video URL, muted when the ad unit config says so (unmuted
     * without a config). The listener maps player events onto views, timers and listener reports.
     * The literal arguments are passed as they are.
     */
    private VideoPlayerInterface createExoVideoPlayer() {
        return new ExoVideoPlayer(this,
                offer.getAppOffer().getVideoUrl(),
                0,
                (adUnitConfig != null ? adUnitConfig.isMuteOn() : false),
                false,
                false,
                new VideoCallbackListener() {
                    // Cached on the first progress tick; the parent width is re-read on every tick
                    // until it measures nonzero.
                    ViewGroup.LayoutParams progressParams;
                    float parentWidth = 0;

                    @Override
                    @TargetApi(11)
                    public ViewGroup onSurfaceView(TextureView aVideoSurface) {
                        // Replaces the frame's content with the player's surface. The video layout
                        // is made transparent so that showVideoLayout, which animates only at
                        // alpha 0 or below, fades it in.
                        Logger.debug(TAG, "onSurfaceView");
                        videoFrame.removeAllViews();
                        videoFrame.addView(aVideoSurface);
                        videoLayout.setAlpha(0f);
                        return videoFrame;
                    }

                    // Reports the error with the last positive progress and switches to the end
                    // screen without delay.
                    @Override
                    public void onError(String description, boolean isVideoDisabled) {
                        Logger.debug(TAG, "onError " + description);

                        if (bee7VideoUnitInterface != null) {
                            bee7VideoUnitInterface.onError(description, isVideoDisabled,
                                    adUnitId, offer, progressOfVideoAlreadyPlayed);
                        }

                        hideVideoShowEnd(false);
                    }

                    // Normal end: reports the player's played time and error flag, then shows the
                    // end screen after 850 ms.
                    @Override
                    public void onVideoEnd(int timePlayed, boolean playerError) {
                        Logger.debug(TAG, "onVideoEnd " + timePlayed + ", error " + playerError);
                        if (bee7VideoUnitInterface != null) {
                            bee7VideoUnitInterface.onVideoEnd(timePlayed, playerError,
                                    adUnitId, offer);
                            onVideoEndAlreadyCalled = true;
                        }
                        hideVideoShowEnd(true);
                    }

                    // Fades the video frame in over 200 ms and cancels the buffer timeouts, since
                    // playback has begun.
                    @Override
                    public void onVideoStart() {
                        Logger.debug(TAG, "onVideoStart");
                        if (bee7VideoUnitInterface != null) {
                            bee7VideoUnitInterface.onVideoStart(adUnitId, offer);
                        }
                        showVideoFrame(true);
                        removeVideoBufferTimeout();
                    }

                    // Shows the spinner and arms the timeouts when buffering starts. When it
                    // stops, the timers are cancelled and the flag is cleared, so a later stall
                    // gets fresh full-length timers.
                    @Override
                    public void onBuffer(boolean isBuffering) {
                        Logger.debug(TAG, "onBuffer " + isBuffering);
                        if (isBuffering) {
                            progressBar.setVisibility(View.VISIBLE);
                            if (!timeoutDetector) {
                                postVideoBufferTimeout();
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            removeVideoBufferTimeout();
                        }
                    }

                    @Override
                    public void onTimeToEndUpdate(long remaining) {

                    }

                    // progress and total share one unit; they are compared with seconds × 1000, so
                    // they are milliseconds. Button visibility is skipped on replay or without
                    // config; the progress bar always updates.
                    @Override
                    public void onProgress(long progress, long total) {
                        //Show videoDownload if enough time is passed
                        if (!videoReplay && adUnitConfig != null) {
                            // With downloadBtnSecs 5 the button appears once progress reaches
                            // 5000. A value of 0 or less takes the else branch and keeps it
                            // hidden.
                            if (adUnitConfig.getDownloadBtnSecs() > 0
                                    && progress >= adUnitConfig.getDownloadBtnSecs() * 1000) {
                                // The GONE check makes the fade start once. INVISIBLE holds the
                                // view while the alpha animation runs, and VISIBLE is set when it
                                // ends.
                                if (videoDownload.getVisibility() == View.GONE) {
                                    videoDownload.setVisibility(View.INVISIBLE);
                                    Animation videoViewShowAnim = createAlphaShow(videoDownload);
                                    videoViewShowAnim.setDuration(ANIMATION_DURATION_MEDIUM);
                                    videoViewShowAnim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            videoDownload.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    videoDownload.startAnimation(videoViewShowAnim);

                                    if (bee7VideoUnitInterface != null) {
                                        bee7VideoUnitInterface.onVideoClickEnabled(adUnitId, offer, adUnitConfig.getDownloadBtnSecs());
                                    }
                                }


                            } else {
                                if (videoDownload.getVisibility() != View.GONE) {
                                    videoDownload.setVisibility(View.GONE);
                                }
                            }

                            // Skipped while the buffer timeout is armed, so during a stall only
                            // the timeout runnable can reveal the close icon.
                            if (!timeoutDetector) {
                                // Show video close button if specified time has passed or if manually enabled
                                if ((adUnitConfig.getCloseBtnSecs() > 0 && progress >= adUnitConfig.getCloseBtnSecs() * 1000)
                                        || showVideoClose) {
                                    if (videoCloseIcon.getVisibility() == View.GONE) {
                                        videoCloseIcon.setVisibility(View.INVISIBLE);
                                        Animation videoViewShowAnim = createAlphaShow(videoCloseIcon);
                                        videoViewShowAnim.setDuration(ANIMATION_DURATION_MEDIUM);
                                        videoViewShowAnim.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                videoCloseIcon.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                        videoCloseIcon.startAnimation(videoViewShowAnim);
                                    }
                                } else {
                                    if (videoCloseIcon.getVisibility() != View.GONE) {
                                        videoCloseIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        // The parent width is 0 until layout has run, hence the retry on each
                        // tick.
                        if (parentWidth == 0) {
                            parentWidth = ((LinearLayout) videoProgressBar.getParent()).getWidth();
                        }
                        if (progressParams == null) {
                            progressParams = videoProgressBar.getLayoutParams();
                        }
                        if (videoPlayerInterface.getProgress() > 0) {
                            progressOfVideoAlreadyPlayed = videoPlayerInterface.getProgress();
                        }
                        // Bar width = parentWidth / total × progress. For example 1000 px, total
                        // 30000 and progress 15000 give 500 px; the int cast below truncates
                        // fractions.
                        float auxProgress = (parentWidth / (float) total);
                        float finalProgress = auxProgress * progress;

                        progressParams.width = (int) finalProgress;

                        videoProgressBar.setLayoutParams(progressParams);
                    }
                },
                videoPrequalGlobalConfig,
                new ExoVideoPlayer.GameWallCallback() {
                    @Override
                    public void refreshGameWall() {
                        Logger.debug(TAG, "refreshGameWall");
                    }
                });
    }

    /**
     * Posts two timers: one reveals the close icon after closeButtonAfterSecs seconds, and the
     * other stops playback and shows the end screen after that time multiplied by the factor. For
     * example 5 s and factor 2 give 5000 ms and 10000 ms. Without config nothing is posted and the
     * flag stays false.
     */
    private void postVideoBufferTimeout() {
        if (adUnitConfig == null) {
            return;
        }
        timeoutDetector = true;

        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only while the video screen is still up; setting showVideoClose stops
                // onProgress from hiding the icon again.
                if (videoShown) {
                    showVideoClose = true;

                    if (videoCloseIcon.getVisibility() == View.GONE) {
                        videoCloseIcon.setVisibility(View.INVISIBLE);
                        Animation videoViewShowAnim = createAlphaShow(videoCloseIcon);
                        videoViewShowAnim.setDuration(ANIMATION_DURATION_MEDIUM);
                        videoViewShowAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                videoCloseIcon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        videoCloseIcon.startAnimation(videoViewShowAnim);
                    }
                }
            }
        }, adUnitConfig.getCloseButtonAfterSecs() * 1000);

        // Final timeout: dismisses any spinner, stops the player and switches to the end screen
        // without the 850 ms wait.
        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                    dialogSpinnerRedirect.dismiss();
                }
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.stopVideo();
                }
                if (videoShown) {
                    hideVideoShowEnd(false);
                }
            }
        }, (long) (adUnitConfig.getCloseButtonAfterSecs() * adUnitConfig.getCloseButtonAfterSecsFactor() * 1000));

    }

    /**
     * Clears the flag and every pending runnable on bufferHandler, which cancels both timers
     * together.
     */
    private void removeVideoBufferTimeout() {
        timeoutDetector = false;
        bufferHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs once from onCreate with a non-null offer. It caches views by resource name, sets their
     * initial state and colours, sizes the video frame to 16:9 after measuring, requests the
     * blurred background, builds the rating stars, wires every click listener and starts the icon
     * load.
     */
    @TargetApi(11)
    private void settupContentLayout() {
        videoLayout = (RelativeLayout) findViewById(getResources().getIdentifier("bee7_video_unit_video_layout", "id", this.getPackageName()));
        videoFrame = (FrameLayout) findViewById(getResources().getIdentifier("bee7_video_unit_video_frame", "id", this.getPackageName()));
        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("bee7_video_unit_progress_bar", "id", this.getPackageName()));
        videoMute = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_video_mute", "id", this.getPackageName()));
        endLayout = (RelativeLayout) findViewById(getResources().getIdentifier("bee7_video_unit_end_layout", "id", this.getPackageName()));
        offerIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_icon", "id", this.getPackageName()));
        TextView offerName = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_name", "id", this.getPackageName()));
        View replayIcon = findViewById(getResources().getIdentifier("bee7_video_unit_replay_icon", "id", this.getPackageName()));
        closeIcon = findViewById(getResources().getIdentifier("bee7_video_unit_close_icon", "id", this.getPackageName()));
        videoCloseIcon = findViewById(getResources().getIdentifier("bee7_video_unit_video_close_icon", "id", this.getPackageName()));
        ImageView logo = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_trademark_icon", "id", this.getPackageName()));
        LinearLayout ratingLayout = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_offer_rating_layout", "id", this.getPackageName()));
        downloadButton = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button", "id", this.getPackageName()));
        backgroundImage = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_end_layout_background", "id", this.getPackageName()));
        videoProgressBar = findViewById(getResources().getIdentifier("bee7_video_unit_video_progress_bar", "id", this.getPackageName()));
        videoDownload = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_video_download", "id", this.getPackageName()));
        videoUnitPopup = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_popup", "id", this.getPackageName()));
        // The frame starts fully transparent so showVideoFrame fades it in when playback starts.
        videoMute.setAlpha(0.7f);

        videoFrame.setAlpha(0f);

        // The initial icon follows the config's mute flag; without a config it shows sound-on,
        // matching the unmuted player.
        if (adUnitConfig != null && adUnitConfig.isMuteOn()) {
            videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_off_2", "drawable", this.getPackageName())));
        } else {
            videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_on_2", "drawable", this.getPackageName())));
        }

        offerName.setText(offer.getAppOffer().getLocalizedName());
        // SRC_ATOP paints the logo white while keeping its shape.
        logo.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        // Hidden when the locale is zh_CN; INVISIBLE keeps its space in the layout.
        if (shouldHideFooter()) {
            logo.setVisibility(View.INVISIBLE);
        }

        setDownloadButtonBg(adUnitConfig);

        // Sizes are known only after measuring, so the listener removes itself and runs for a
        // single frame.
        videoLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        videoLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Fits a 16:9 frame inside the layout. 1280×800 gives 1280×720; 1280×600
                        // gives height 720, which exceeds 600, so the frame becomes 1066×600.
                        int height = (int) (videoLayout.getWidth() / 16f * 9f);
                        int width = videoLayout.getWidth();

                        if(height > videoLayout.getHeight()){
                            height = videoLayout.getHeight();
                            width = (int) (height / 9f * 16f);
                        }

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        // -1 is RelativeLayout.TRUE, so the frame is centred in the layout.
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        videoFrame.setLayoutParams(params);
                        // The creative URL is loaded as the end-screen background at the layout's
                        // size through the blur task, with the numeric arguments passed as they
                        // are. A malformed URL or any failure leaves the background as laid out.
                        try{
                            URL cUrl = new URL(offer.getAppOffer().getCreativeUrl());
                            AssetsManagerSetBitmapTask task = new AssetsManagerSetBitmapTask(cUrl, Bee7VideoUnitActivity.this) {
                                @Override
                                public void bitmapLoadedPost(Bitmap bitmap) {
                                    if (bitmap != null && backgroundImage != null) {
                                        backgroundImage.setImageBitmap(bitmap);
                                    }
                                }
                            };
                            task.setParams(offer.getAppOffer());
                            AssetsManager.getInstance().runBlurryEndScreenTask(task, videoLayout.getWidth(), videoLayout.getHeight(), 0.7f, 3);
                        }catch (Exception e){

                        }
                        // Returning false cancels this draw pass so the next one uses the new
                        // frame size.
                        return false;
                    }
                });

        // These callbacks also drive pauseVideo on every layout pass, which can create the player
        // before any focus callback arrives.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayoutCallbacks(videoFrame);
        }

        double rating = offer.getAppOffer().getUserRating();

        // Stars show only when the rating reaches the config's minimum. Without config the minimum
        // is 100.0, so the row is hidden unless the rating is at least 100.
        if (rating >= (adUnitConfig != null ? adUnitConfig.getRatingsMin() : 100.0)) {
            int ratingInt = (int) rating;
            double ratingFraction = rating - ratingInt;

            // Always five stars. For a rating of 3.5 that is full, full, full, half, empty; for
            // 4.0 it is four full and one empty.
            for (int i = 0; i < 5; i++) {

                ImageView starimage = new ImageView(this);

                if (i < ratingInt) {
                    starimage.setImageDrawable(getResources().getDrawable(
                            getResources().getIdentifier("bee7_video_unit_star_full", "drawable", Bee7VideoUnitActivity.this.getPackageName())));
                } else if ((i == ratingInt) && (ratingFraction > 0)) {
                    starimage.setImageDrawable(getResources().getDrawable(
                            getResources().getIdentifier("bee7_video_unit_star_half", "drawable", Bee7VideoUnitActivity.this.getPackageName())));
                } else {
                    starimage.setImageDrawable(getResources().getDrawable(
                            getResources().getIdentifier("bee7_video_unit_star_empty", "drawable", Bee7VideoUnitActivity.this.getPackageName())));
                }

                // Each star is square at the rating icon size, with the spacing dimension as its
                // right margin.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(
                                getResources().getIdentifier("bee7_video_unit_rating_icon_size", "dimen", this.getPackageName())),
                        getResources().getDimensionPixelSize(
                                getResources().getIdentifier("bee7_video_unit_rating_icon_size", "dimen", this.getPackageName()))
                );

                lp.rightMargin = getResources().getDimensionPixelSize(
                        getResources().getIdentifier("bee7_video_unit_rating_spacing", "dimen", this.getPackageName()));

                starimage.setLayoutParams(lp);

                ratingLayout.addView(starimage);
            }
        } else {
            // INVISIBLE keeps the row's space so the rest of the end screen does not shift.
            ratingLayout.setVisibility(View.INVISIBLE);
        }

        dialogSpinnerRedirect = new DialogSpinnerRedirect(this, true);

        // When toggleSound(false) returns true the icon shows sound-on and the listener hears
        // unmuted. Otherwise, including when no player exists, it shows sound-off and reports
        // muted.
        videoMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPlayerInterface != null && videoPlayerInterface.toggleSound(false)) {
                    Logger.debug(TAG, "toggleSound false");
                    videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_on_2", "drawable", Bee7VideoUnitActivity.this.getPackageName())));
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoMute(false, adUnitId, offer);
                    }
                } else {
                    Logger.debug(TAG, "toggleSound true");
                    videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_off_2", "drawable", Bee7VideoUnitActivity.this.getPackageName())));
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoMute(true, adUnitId, offer);
                    }
                }
            }
        });

        // Restarts playback and clears the click flag so onResume will not force the end screen.
        // It sets videoReplay so onProgress leaves the buttons alone, and shows them immediately
        // while cross-fading the end screen out.
        replayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.replayVideo();
                }

                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoReplay(adUnitId, offer);
                }

                onClickWasTriggered = false;
                videoReplay = true;
                showVideoLayout(videoReplay);
            }
        });

        // Reports the close once and finishes; the flag keeps onDestroy from repeating the report.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onClose(adUnitId, offer,
                            (videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0));
                    onCloseAlreadyCalled = true;
                }

                finish();
            }
        });

        // Each end-screen view records its own click origin before the shared click path; the name
        // and the rating row both use DIALOG_OFFER_TEXT.
        offerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Offer name click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_TEXT);
                onEndScreenClick();
            }
        });

        ratingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Ratings click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_TEXT);
                onEndScreenClick();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Download button click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
                onEndScreenClick();
            }
        });

        offerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Offer icon click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_ICON);
                onEndScreenClick();
            }
        });

        // Clicking the popup area uses the image-button origin.
        videoUnitPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "End layout click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_IMG_BTN);
                onEndScreenClick();
            }
        });

        // Same close path as the end-screen close icon, available during playback once the icon is
        // shown.
        videoCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onClose(adUnitId, offer,
                            (videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0));
                    onCloseAlreadyCalled = true;
                }

                finish();

            }
        });

        // Uses the in-video path, which pauses the video instead of marking an end-screen click.
        videoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "video download click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
                clickOnVideoDownload();
            }
        });
        setAppOfferIcon();
    }

    /**
     * Without config or UI parameters the layout's default backgrounds stay. Otherwise each button
     * gets its own top-to-bottom gradient drawable with the same stroke and corners, because a
     * Drawable keeps a single set of bounds. Sizes given in dp become pixels, e.g. 8 dp at density
     * 2 gives 16 px.
     */
    private void setDownloadButtonBg(PublisherConfiguration.VideoAdUnitConfig config) {

        if (config != null && config.getDownloadButtonUiParameters() != null) {

            Logger.debug(TAG, "setDownloadButtonBg");
            PublisherConfiguration.VideoAdUnitConfig.DownloadButtonUiParameters downloadButtonUiParameters
                    = config.getDownloadButtonUiParameters();

            int[] colors = {downloadButtonUiParameters.getStartColor(), downloadButtonUiParameters.getEndColor()};
            float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    downloadButtonUiParameters.getCornerRadius(), getResources().getDisplayMetrics());

            GradientDrawable bgOfDownload = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            bgOfDownload.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, downloadButtonUiParameters.getStrokeWidth(), getResources().getDisplayMetrics())
                    , downloadButtonUiParameters.getStrokeColor());
            bgOfDownload.setCornerRadius(cornerRadius);

            int[] colors2 = {downloadButtonUiParameters.getStartColor(), downloadButtonUiParameters.getEndColor()};
            GradientDrawable bgOfDownload2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
            bgOfDownload2.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, downloadButtonUiParameters.getStrokeWidth(), getResources().getDisplayMetrics())
                    , downloadButtonUiParameters.getStrokeColor());
            bgOfDownload2.setCornerRadius(cornerRadius);

            // setBackground exists from API 16; older versions use the equivalent
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                downloadButton.setBackground(bgOfDownload);
                videoDownload.setBackground(bgOfDownload2);
            } else {
                downloadButton.setBackgroundDrawable(bgOfDownload);
                videoDownload.setBackgroundDrawable(bgOfDownload2);
            }


            // The overlay colour tints the icon and text of both download buttons alike.
            ImageView videoDownloadIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_video_download_icon", "id", this.getPackageName()));
            ImageView endScreenDownloadIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button_icon", "id", this.getPackageName()));
            videoDownloadIcon.setColorFilter(downloadButtonUiParameters.getOverlayColor());
            endScreenDownloadIcon.setColorFilter(downloadButtonUiParameters.getOverlayColor());

            TextView videoDownloadText = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_video_download_text", "id", this.getPackageName()));
            TextView endScreenDownloadText = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button_text", "id", this.getPackageName()));
            videoDownloadText.setTextColor(downloadButtonUiParameters.getOverlayColor());
            endScreenDownloadText.setTextColor(downloadButtonUiParameters.getOverlayColor());
        }
    }

    /**
     * Acts only when both the listener and the player exist. It shows the spinner, pauses the
     * player and passes a callable that dismisses the spinner. The click flag is not set, so on
     * return onResume only clears the spinner and focus handling can resume the video.
     */
    private void clickOnVideoDownload() {
        if (bee7VideoUnitInterface != null && videoPlayerInterface != null) {
            Logger.debug(TAG, "bee7VideoUnitInterface clickOnVideoDownload");

            if (dialogSpinnerRedirect != null) {
                Logger.debug(TAG, "dialogSpinnerRedirect show()");
                dialogSpinnerRedirect.show();
            }

            if (videoPlayerInterface != null) {
                videoPlayerInterface.onPause();
            }

            bee7VideoUnitInterface.onVideoScreenClick(adUnitId, offer, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                        dialogSpinnerRedirect.dismiss();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * A layout change on the frame lifts the focus block set in onPause. Each global layout pass
     * feeds the window's current focus to pauseVideo, which ignores unchanged values.
     */
    @TargetApi(11)
    private void setLayoutCallbacks(View aVideoSurface) {
        aVideoSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ignoreFocusChange = false;
            }
        });

        aVideoSurface.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pauseVideo(getWindow().getDecorView().hasWindowFocus());
            }
        });
    }

    /**
     * Loads the large icon on a new thread and posts the result to the main thread. Without a URL
     * the default icon is used. Otherwise the disk cache is tried, then a download that is stored
     * and decoded. Any path that yields no bitmap falls back to the default icon.
     */
    private void setAppOfferIcon() {
        if (offerIcon == null) {
            throw new IllegalStateException("GameWallUnit icon view or spinner view must not be null!");
        }

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density as dpi for decoding: density 2.0 gives 320 and 1.5 gives 240.
        final int activityDensityDpi = (int) (metrics.density * 160f);

        final Handler mainHandler = new Handler(getMainLooper());

        (new Thread(new Runnable() {
            @Override
            public void run() {
                final AppOffer.IconUrlSize iconUrlSize = AppOffer.IconUrlSize.LARGE;

                final URL iconUrl = offer.getAppOffer().getIconUrl(iconUrlSize);

                if (iconUrl == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offer.getAppOffer().getDefaultIconBitmap(Bee7VideoUnitActivity.this, iconUrlSize, new AppOfferDefaultIconListener() {
                                @Override
                                public void onDefaultIcon(Bitmap icon) {
                                    offerIcon.setImageBitmap(icon);
                                }
                            });
                        }
                    });
                } else {
                    // The cache file name is the md5 helper's result for the URL text, so each URL
                    // maps to one file.
                    File cacheDir = new File(Bee7VideoUnitActivity.this.getCacheDir(), CACHE_LOCAL_DIR);
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    File thumbFile = new File(cacheDir, IconDrawableHelper.md5(iconUrl.toString()));

                    byte[] data = IconDrawableHelper.readFromDisk(thumbFile);
                    if (data != null) {
                        try {
                            final Bitmap bitmap = IconDrawableHelper.makeBitmap(data, activityDensityDpi, Bee7VideoUnitActivity.this);
                            // A cached file that decodes to null is deleted so it is not reused.
                            if (bitmap != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        offerIcon.setImageBitmap(bitmap);
                                    }
                                });
                                return;
                            } else {
                                IconDrawableHelper.deleteFromDisk(cacheDir, iconUrl);
                            }
                        } catch (OutOfMemoryError outOfMemoryError) {
                            Logger.debug(TAG, outOfMemoryError, "Failed to get bitmap ", iconUrl);
                        } catch (Throwable t) {
                            Logger.debug(TAG, t, "Failed to get bitmap ", iconUrl);
                            IconDrawableHelper.deleteFromDisk(cacheDir, iconUrl);
                        }
                    }

                    Logger.debug(TAG, "Downloading icon started: ", iconUrl);
                    data = IconDrawableHelper.download(iconUrl);
                    if (data != null) {
                        // The bytes are stored before decoding; if decoding gives null, control
                        // reaches the default icon below.
                        IconDrawableHelper.storeToDisk(cacheDir, data, iconUrl);
                        final Bitmap bitmap = IconDrawableHelper.makeBitmap(data, activityDensityDpi, Bee7VideoUnitActivity.this);
                        if (bitmap != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offerIcon.setImageBitmap(bitmap);
                                }
                            });
                            return;
                        }
                    } else {
                        Logger.debug(TAG, "Can't get icon ", iconUrl);
                    }
                    // Reached when the download returns nothing or its bytes do not decode.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            offer.getAppOffer().getDefaultIconBitmap(Bee7VideoUnitActivity.this, iconUrlSize, new AppOfferDefaultIconListener() {
                                @Override
                                public void onDefaultIcon(Bitmap icon) {
                                    offerIcon.setImageBitmap(icon);
                                }
                            });
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Acts only with a listener. It shows the spinner and passes a callable that dismisses it,
     * then sets onClickWasTriggered so a return with the spinner still showing makes onResume stop
     * the video and show the end screen.
     */
    private void onEndScreenClick() {
        if (bee7VideoUnitInterface != null) {
            if (dialogSpinnerRedirect != null) {
                Logger.debug(TAG, "dialogSpinnerRedirect show()");
                dialogSpinnerRedirect.show();
            }

            bee7VideoUnitInterface.onEndScreenClick(adUnitId, offer, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    Logger.debug(TAG, "bee7VideoUnitInterface onEndScreenClick callable");
                    if (dialogSpinnerRedirect != null) {
                        dialogSpinnerRedirect.dismiss();
                        Logger.debug(TAG, "dialogSpinnerRedirect hide()");
                    }
                    return null;
                }
            });
            onClickWasTriggered = true;
        }
    }

    /**
     * Resets the once-only guard so the next end can switch screens again. The video layout fades
     * in only if it is transparent, and videoShown is set when that fade starts. The end layout
     * fades out only if it is visible and not transparent, and becomes GONE at the end.
     */
    @TargetApi(11)
    private void showVideoLayout(boolean replay) {

        videoHideAllreadyCalled = false;

        // On replay the buttons appear at once because onProgress no longer manages them;
        // otherwise they start hidden.
        if (replay) {
            videoDownload.setVisibility(View.VISIBLE);
            videoCloseIcon.setVisibility(View.VISIBLE);
        } else {
            videoDownload.setVisibility(View.GONE);
            videoCloseIcon.setVisibility(View.GONE);
        }

        Logger.debug(TAG, "showVideoLayout()");
        if (videoLayout != null && videoLayout.getAlpha() <= 0) {

            Animation videoViewShowAnim = createAlphaShow(videoLayout);
            videoViewShowAnim.setDuration(ANIMATION_DURATION_MEDIUM);
            videoViewShowAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (videoLayout != null) {
                        videoLayout.setAlpha(0);
                        videoLayout.setVisibility(View.VISIBLE);
                    }
                    videoShown = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            videoLayout.startAnimation(videoViewShowAnim);

        }

        if (endLayout != null && endLayout.getAlpha() > 0 && endLayout.getVisibility() == View.VISIBLE) {

            Animation endLayoutHideAnim = createAlphaHide(endLayout);
            endLayoutHideAnim.setDuration(ANIMATION_DURATION_MEDIUM);
            endLayoutHideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    endScreenShown = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (endLayout != null) {
                        endLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            endLayout.startAnimation(endLayoutHideAnim);
        }

    }

    /**
     * The alpha checks make repeated calls no-ops: a fade-in starts only from alpha 0 or below,
     * and a fade-out only from above 0.
     */
    @TargetApi(11)
    private void showVideoFrame(boolean show) {

        if (show) {
            if (videoFrame != null && videoFrame.getAlpha() <= 0) {

                Animation videoFrameShowAnim = createAlphaShow(videoFrame);
                videoFrameShowAnim.setDuration(ANIMATION_DURATION_SHORT);
                videoFrameShowAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (videoFrame != null) {
                            videoFrame.setAlpha(0);
                            videoFrame.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                videoFrame.startAnimation(videoFrameShowAnim);
            }
        } else {
            if (videoFrame != null && videoFrame.getAlpha() > 0) {

                Animation videoFrameHideAnim = createAlphaHide(videoFrame);
                videoFrameHideAnim.setDuration(ANIMATION_DURATION_SHORT);
                videoFrameHideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (videoFrame != null) {
                            videoFrame.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                videoFrame.startAnimation(videoFrameHideAnim);
            }
        }

    }

    /**
     * Runs once per video showing. It cancels both buffer timers, then after 0 or 850 ms
     * cross-fades the end layout in and the video layout out over 550 ms each.
     */
    @TargetApi(11)
    private void hideVideoShowEnd(boolean enableDelay) {
        if (!videoHideAllreadyCalled) {

            videoHideAllreadyCalled = true;
            timeoutDetector = false;
            bufferHandler.removeCallbacksAndMessages(null);

            Logger.debug(TAG, "hideVideoShowEnd(), enableDelay " + enableDelay);
            long delay = enableDelay ? ANIMATION_AFTER_VIDEO_END : 0;

            // A separate handler, so removeVideoBufferTimeout cannot cancel a pending switch.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE first, then VISIBLE at alpha 0 when the animation starts, so the
                    // end screen never flashes at full opacity.
                    endLayout.setVisibility(View.INVISIBLE);
                    Animation endLayoutShowAnim = createAlphaShow(endLayout);
                    endLayoutShowAnim.setDuration(ANIMATION_DURATION_LONG);
                    endLayoutShowAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (endLayout != null) {
                                endLayout.setVisibility(View.VISIBLE);
                                endLayout.setAlpha(0);
                            }
                            // Set when the fade starts, so back works while the end screen is
                            // still appearing.
                            endScreenShown = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The frame is hidden only after the end screen fully covers it.
                            showVideoFrame(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    endLayout.startAnimation(endLayoutShowAnim);

                    Animation videoViewHideAnim = createAlphaHide(videoLayout);
                    videoViewHideAnim.setDuration(ANIMATION_DURATION_LONG);
                    videoViewHideAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Cleared at fade start so timeout runnables, focus gains and
                            // onDestroy treat the video as gone.
                            videoShown = false;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (videoLayout != null) {
                                videoLayout.setVisibility(View.GONE);
                                // The bar width is reset to 0 with full height so a replay starts
                                // from an empty bar.
                                videoProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
                            }
                            // Only a request; the VM may skip collection.
                            System.gc();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    videoLayout.startAnimation(videoViewHideAnim);
                }
            }, delay);
        }
    }


    /**
     * Animates the view's real alpha, so the final value stays after the animation ends, which the
     * alpha checks in the show methods rely on.
     */
    public Animation createAlphaHide(View view) {
        return new AlphaTransformAnimation(view, 1.0f, 0.0f);
    }

    public Animation createAlphaShow(View view) {
        return new AlphaTransformAnimation(view, 0.0f, 1.0f);
    }

    /**
     * Applies the full-screen flags and re-applies them on every system UI visibility change, such
     * as bars revealed by a swipe. Calls from onCreate and onResume replace the previous listener.
     */
    @TargetApi(11)
    private void setupMainWindowDisplayMode() {
        View decorView = setSystemUiVisibilityMode();

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Re-apply the display mode whenever the system UI visibility changes
                Bee7VideoUnitActivity.this.setSystemUiVisibilityMode();
            }
        });
    }

    /**
     * Returns the decor view so the caller can attach its listener; below API 14 no flags are set.
     */
    private View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= 19) {
            // Sticky immersive full screen; only available on KitKat and newer.
            int newUiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(newUiOptions);
        } else if (Build.VERSION.SDK_INT >= 14) {
            // Low profile mode before KitKat.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        return decorView;
    }

    /**
     * Joins language and country with an underscore and compares without case, so "zh" and "CN"
     * give true. Any exception gives false.
     */
    private boolean shouldHideFooter() {
        boolean isChinaLocale = false;

        try {
            String languageCode = Utils.getLanguageCode();
            String countryCode = Utils.getCountryCode();
            String locale = languageCode + "_" + countryCode;
            isChinaLocale = "zh_CN".equalsIgnoreCase(locale);
        } catch (Exception ignore) {
        }

        return isChinaLocale;
    }

    /**
     * Sets the view's alpha directly on each frame, linearly between the two values; the
     * Transformation itself is left unchanged. Going from 0 to 1, time 0.4 gives alpha 0.4; going
     * from 1 to 0, time 0.25 gives 0.75. A time above 1 is mapped to 0, which yields the start
     * alpha.
     */
    @TargetApi(11)
    public static class AlphaTransformAnimation extends Animation {

        private View view;
        private float fromAlpha;
        private float toAlpha;

        public AlphaTransformAnimation(View view, float fromAlpha, float toAlpha) {
            this.view = view;
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime > 1.0f) {
                interpolatedTime = 0.0f;
            }
            float newAlpha = fromAlpha + ((toAlpha - fromAlpha) * interpolatedTime);
            view.setAlpha(newAlpha);
        }
    }
}
