/*
 * Plays one video ad full screen and reports its progress. onCreate registers the activity with
 * Comm under the "adInstance" intent extra, builds the view tree on a RelativeLayout and fires the
 * impression. The player is built only once resume, window focus and surface creation have all
 * arrived, and it is torn down as soon as any of them is lost. A tick every 250 ms, run on the
 * main thread, reads the player position to drive the countdown, quartile tracking, stall
 * detection and lastValidPos, so a rebuilt player resumes where the last one stopped. Each
 * tracking event fires the VAST model's URLs for that event and then passes a script call to
 * Comm.execJS, and Comm calls back through the interface methods, which post their view changes to
 * the main thread.
 */
package com.ixtenix.talkingfriends.ad.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixtenix.ads.R;
import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.clips.S2SClips;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VideoAdActivity extends Activity implements SurfaceHolder.Callback, Comm.O7VideoAdActivityInterface {
    
    /**
     * Divisor for every overlay control's side: each control is a square whose side is the smaller
     * root dimension divided by this, e.g. 1080 / 12 = 90 px on a 1080x1920 screen.
     */
    private static final float BTN_RATIO = 12.0f;
    
    private RelativeLayout rootLayout;
    private SurfaceView surfaceView;
    /**
     * Start signals minus stop signals, from onResume, focus changes and surface callbacks; the
     * player exists only while this is 3.
     */
    private int resumed;
    private ImageButton closeButton;
    private ImageButton replayButton;
    private CounterCircle counterCircle;
    private ProgressBar progressBar;
    /**
     * Set only through enableClick; until then taps on the root layout do nothing.
     */
    private boolean clickEnabled;
    /**
     * Index of the next event checkQuartiles fires: 0 start, 1 to 3 quartiles, 4 complete. It only
     * grows and is never reset, so each case fires at most once per activity, replays included.
     */
    private int quartile;
    private MuteButton muteButton;
    /**
     * Orientation at launch; both the initial lock and the flip in setupSurfaceViewGeom are chosen
     * relative to it.
     */
    int startupOrientation;
    /**
     * Last surface size applied, starting at 0; lets setupSurfaceViewGeom skip layout passes whose
     * result is unchanged.
     */
    private int prevSurfaceWidth;
    private int prevSurfaceHeight;
    
    /**
     * Every UI change requested from the interface methods or the tick is posted here so it runs
     * on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Key for every Comm lookup and script call; it stays null when onCreate finishes early, which
     * onDestroy checks.
     */
    private String hash;
    private O7MediaPlayer mediaPlayer;
    /**
     * Runs the progress tick; created first in onCreate and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor timer;
    private ScheduledFuture progressBarTimer;
    /**
     * Playback position in ms that a newly built player seeks to in playVideo. Each playing tick
     * updates it, completion sets it to the duration and replay sets it to 0.
     */
    private int lastValidPos;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Logger.debug("==1610==", "onCreate = " + savedInstanceState);
        
        // A restored instance is not rebuilt: it finishes, leaving hash null so onDestroy skips
        // its cleanup.
        if (savedInstanceState != null) {
            
            finish();
        }
        else {
            startupOrientation = getResources().getConfiguration().orientation;
            // Locks to the sensor variant of the launch orientation, so the device can flip within
            // portrait or within landscape but cannot switch between them until
            // setupSurfaceViewGeom asks for it.
            setRequestedOrientation((startupOrientation == Configuration.ORIENTATION_PORTRAIT) ? 
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            
            hash = getIntent().getStringExtra("adInstance");
            
            Logger.debug("==1610==", "hash = " + hash);
            
            Comm.registerTarget(hash, this);
            
            // The executor must exist before any tick is scheduled, and the root layout before any
            // view is added to it. Later children of a RelativeLayout draw over earlier ones, and
            // the impression fires only once all views exist.
            createTimers();
            createRootLayout();
            createSurface();
            createCloseButton();
            createReplayButton();
            createMuteButton();
            createCounterCircle();
            createProgressBar();
            reportImpression();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Logger.debug("==1610==", "onDestroy");
        Logger.debug("==1610==", "hash = " + hash);
        
        if (hash != null) {
            // Shutting the executor keeps new ticks from starting after the activity is gone.
            destroyTimers();
            // Tells Comm about the finish, then queues the closing routine; the callback casts the
            // object Comm hands it to S2SClips.LocalCommIF.
            Comm.execJS(hash, "finish();");

            Comm.submitCallAsync(hash, new Comm.CommRunnable() {
                
                @Override
                public void run(Comm.CommIF comm) {
                    ((S2SClips.LocalCommIF)comm).runDelayedClosingRoutine();
                }
            });
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Immersive mode is reapplied on every resume, before the start signal is counted.
        Util.enableImmersiveMode(this);

        resume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Counterpart of onResume: it lowers the start count and destroys the player if it was
        // running.
        pause();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Focus gain and loss count as start and stop signals, so losing focus while still resumed
        // also tears the player down.
        if (hasFocus) {
            resume();
        }
        else {
            pause();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back works only once the close button is visible; before that the press is swallowed.
        // When it is accepted, close tracking fires first.
        if (closeButton.isShown()) {
            reportClose();
            super.onBackPressed();
        }
    }
    
    
    /**
     * Fits the surface inside the root layout at the video's aspect ratio, or flips the requested
     * orientation when video and screen disagree. Runs on each changed layout and each video size
     * change, and returns early until a live player reports a non-zero size.
     */
    private void setupSurfaceViewGeom() {
        if (mediaPlayer == null || mediaPlayer.destroyed) {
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
            
        float videoRatio =  vw * 1.0f / vh;
        
        int sw = rootLayout.getWidth();
        int sh = rootLayout.getHeight();
        float ratio = sw * 1.0f / sh;
        
        Logger.debug("==1250==", "setupSurfaceViewGeom");
        Logger.debug("==1250==", "vw = " + vw);
        Logger.debug("==1250==", "vh = " + vh);
        Logger.debug("==1250==", "sw = " + sw);
        Logger.debug("==1250==", "sh = " + sh);
        
        int w;
        int h;
        
        // Letterbox fit, where the limiting side fills the screen. E.g. a 1280x720 video (ratio
        // 1.78) on a 1080x1920 screen (ratio 0.56) gives w = 1080 and h = 1080 / 1.78 = 607.
        if (videoRatio > ratio) {
            w = sw;
            h = (int)(sw / videoRatio);
        }
        else {
            h = sh;
            w = (int)(sh * videoRatio);
        }
        
        // With an unchanged result nothing is redone, and fullscreen is not reported again.
        if (w == prevSurfaceWidth && h == prevSurfaceHeight) {
            Logger.debug("==1250==", "No need to change surface geom");
            
            return;
        }
        
        // The product is negative when one ratio is above 1 and the other below, i.e. video and
        // screen face opposite ways, as in the example above (-0.44 x 0.78). The request flips
        // away from the launch orientation, and the size is not stored, so the layout pass after
        // the rotation recomputes it.
        if ((ratio - 1.0f) * (videoRatio - 1.0f) < 0) {
            setRequestedOrientation((startupOrientation == Configuration.ORIENTATION_PORTRAIT) ? 
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Logger.debug("==1250==", "Changing orientation to landscape.");
        }
        else {
            prevSurfaceWidth = w;
            prevSurfaceHeight = h;
            
            // A product of exactly 0, from a square screen or video, resizes the surface without
            // reporting fullscreen.
            if ((ratio - 1.0f) * (videoRatio - 1.0f) > 0) {
                Logger.debug("==1250==", "Video and screen both have the same orientation.");
                
                reportEnterFullScreen();
            }
            
            LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
            lp.width = w;
            lp.height = h;
            // Centres the fitted view; setFixedSize then gives the surface buffer the same size as
            // the view.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(lp);
            surfaceView.getHolder().setFixedSize(w, h);
            
            Logger.debug("==1250==", "w = " + w);
            Logger.debug("==1250==", "h = " + h);
        }
    }
    
    private void createRootLayout() {
        // Subclassed so that each layout pass that changed the bounds, including one after a
        // rotation, refits the surface.
        rootLayout = new RelativeLayout(this) {

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                
                if (changed) {
                    Logger.debug("==1250==", "onLayout");
                    setupSurfaceViewGeom();
                }
            }
        };
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp);
        
        setContentView(rootLayout);
        
        rootLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Logger.debug("==1250==", "onClick");
                // Taps before enableClick are ignored; taps on the child buttons go to those
                // buttons instead.
                if (clickEnabled) {
                    clicked();
                }
            }
        });
    }
    
    private void createSurface() {
        surfaceView = new SurfaceView(this);
        
        // Starts at 1x1; setupSurfaceViewGeom resizes it once the video size is known.
        LayoutParams lp = new LayoutParams(1, 1);
        surfaceView.setLayoutParams(lp);
        SurfaceHolder holder = surfaceView.getHolder();
        // The surface callbacks feed resume and pause, so the player is only built while a surface
        // exists.
        holder.addCallback(this);
        // Push buffers are the surface type MediaPlayer output needs on old platform versions;
        // newer ones set it on their own.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        rootLayout.addView(surfaceView);
    }
    
    private void createCloseButton() {
        closeButton = new ImageButton(this) {
            
            private int size;
            
            {
                // MATCH_PARENT only makes onMeasure receive the parent's full size; the button
                // itself is then forced to a square.
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                setLayoutParams(lp);
                setScaleType(ImageView.ScaleType.FIT_XY);
                setPadding(0, 0, 0, 0);
            }
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The size comes from the first measure only and is kept afterwards, even if the
                // parent later changes size, as after a rotation.
                if (size == 0) {
                    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                    size = (int)(Math.min(parentWidth, parentHeight) / BTN_RATIO);

                    Logger.debug("==1250==", "parentWidth = " + parentWidth);
                    Logger.debug("==1250==", "parentHeight = " + parentHeight);
                    Logger.debug("==1250==", "size = " + size);
                }
                
                super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            }
        };

        final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        
        closeButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                
                // Events whose first pointer is not pointer 0 are consumed, so only a
                // single-finger press tints or clicks the button.
                if (e.getPointerId(0) != 0) {
                    return true;
                }
                
                // Tints gray while pressed and returns false, so normal click handling still runs.
                switch (e.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        view.setColorFilter(pressedColorFilter);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        view.setColorFilter(null);
                        break;
                    }
                }
                
                return false;
            }
        });
        
        Drawable d = getResources().getDrawable(R.drawable.o7clips_btn_close);
        closeButton.setImageDrawable(d);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setVisibility(View.VISIBLE);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Close tracking fires before the activity finishes.
                reportClose();
                finish();
            }
        });
        
        // The button starts hidden. The hide is posted, so it takes effect on the next main-thread
        // turn, and enableCloseButton fades the button in later.
        disableCloseButton();
        
        rootLayout.addView(closeButton);
    }
    
    private void createReplayButton() {
        // Uses the same square sizing, press tint and hidden start as the close button, but sits
        // on the left and runs replay.
        replayButton = new ImageButton(this) {
            
            private int size;
            
            {
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                setLayoutParams(lp);
                setScaleType(ImageView.ScaleType.FIT_XY);
                setPadding(0, 0, 0, 0);
            }
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (size == 0) {
                    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                    size = (int)(Math.min(parentWidth, parentHeight) / BTN_RATIO);

                    Logger.debug("==1250==", "parentWidth = " + parentWidth);
                    Logger.debug("==1250==", "parentHeight = " + parentHeight);
                    Logger.debug("==1250==", "size = " + size);
                }
                
                super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            }
        };
        
        final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        
        replayButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                
                if (e.getPointerId(0) != 0) {
                    return true;
                }
                
                switch (e.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageView view = (ImageView) v;
                        view.setColorFilter(pressedColorFilter);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        view.setColorFilter(null);
                        break;
                    }
                }
                
                return false;
            }
        });
        
        Drawable d = getResources().getDrawable(R.drawable.o7clips_btn_reload);
        replayButton.setImageDrawable(d);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setVisibility(View.VISIBLE);

        replayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replay();
            }
        });

        disableReplayButton();

        rootLayout.addView(replayButton);
    }
    
    private void createMuteButton() {
        muteButton = new MuteButton();
        // MuteButton places itself bottom left and is shown from the start.
        rootLayout.addView(muteButton);
    }
    
    /**
     * Posted so that Comm can call it from any thread; the other interface toggles below work the
     * same way.
     */
    @Override
    public void enableMuteButton() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                muteButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void disableMuteButton() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                muteButton.setVisibility(View.GONE);
            }
        });
    }
    
    private void createCounterCircle() {
        // Shows the remaining time in the bottom-right corner.
        counterCircle = new CounterCircle();        
        rootLayout.addView(counterCircle);
    }

    /**
     * Only notifies the script side that playback ended; the player is not touched.
     */
    private void stop() {
        Logger.debug("==1250==", "stop");
        Comm.execJS(hash, "playerStopped();");
    }
    
    /**
     * Restarts the current player from the beginning: lastValidPos = 0 makes playVideo skip the
     * seek, and start on a completed MediaPlayer plays from the start again. quartile is not
     * reset, so tracking is not repeated.
     */
    private void replay() {
        Logger.debug("==1250==", "reportPrepare");
        Comm.execJS(hash, "replay();");
        lastValidPos = 0;
        playVideo();
    }
        
    @Override
    public void enableCloseButton() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Fades the button in over 1 s; visibility is set when the animation starts so the
                // fade can be seen.
                final AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(1000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                closeButton.startAnimation(anim);
            }
        });
    }

    public void disableCloseButton() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Posted like the others, so a hide requested right after creation still runs
                // after the button has been added to the layout.
                closeButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void enableReplayButton() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                replayButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void disableReplayButton() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                replayButton.setVisibility(View.GONE);
            }
        });
    }
    
    @Override
    public void enableClick() {
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Set on the main thread, where the root click listener reads it.
                clickEnabled = true;
            }
        });
    }
    
    private void createTimers() {
        // Core pool of 10 threads; within this class only the progress tick is scheduled on it.
        timer = new ScheduledThreadPoolExecutor(10);
    }
    
    private void destroyTimers() {
        // shutdown admits no new tasks and, under the executor's default policy, stops periodic
        // tasks from running again.
        timer.shutdown();
    }
    
    private void createProgressBar() {
        // Spinner centred over the surface; resume shows it again and the first tick that sees
        // playback hides it.
        progressBar = new ProgressBar(this);
        
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(lp);
        
        rootLayout.addView(progressBar);
    }
    
    private void startProgressBarTimer() {
        
        // Cancels any earlier tick before scheduling, so only one tick task is scheduled at a
        // time.
        stopProgressBarTimer();
        // Runs at once and then every 250 ms on the executor; each run posts its work to the main
        // thread, where views and the player are used.
        progressBarTimer = timer.scheduleAtFixedRate(new Runnable() {
            
            // 20 samples taken 250 ms apart span 19 intervals, so a stall is declared after about
            // 4.75 s without progress.
            private static final int MAX_VIDEO_TRACKING_POINTS = 20;
            
            // Captures the player that is current when the timer starts; a player built later gets
            // its own timer from playVideo.
            O7MediaPlayer mp = mediaPlayer;           
            private LinkedList<Integer> videoProgressTracker = new LinkedList<Integer>();
            
            @Override
            public void run() {
                
                mainHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {

                        try {
                            if (mp != null) {
                                // The player raises this flag after a seek completes or buffering
                                // ends, and the history starts over so those pauses are not taken
                                // as a stall.
                                if (mp.clearVideoTrackingPoints()) {
                                    videoProgressTracker.clear();
                                }
                                
                                if (mp.o7IsPlaying()) {
    
                                    int pos = mp.o7GetCurrentPosition();
                                    
                                    Logger.debug("==993==", "videoProgressTracker = " + videoProgressTracker);
    
                                    // Playback reports as running but the position has not moved: close the ad
                                    if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS) {
    
                                        // With the window full, the oldest sample is dropped and
                                        // compared with the newest. E.g. 12000 at both ends means
                                        // no movement across the window, so the ad reports close
                                        // and finishes.
                                        int first = videoProgressTracker.removeFirst();
                                        int prev = videoProgressTracker.getLast();
                                        if (prev == first) {
                                            reportClose();
                                            finish();
                                            
                                            return;
                                        }
                                    }
    
                                    Logger.debug("==993==", "isBufferingOrSeeking = " + mp.isBufferingOrSeeking());

                                    // Samples are collected only during steady playback; a
                                    // buffering or seeking state empties the history instead.
                                    if (mp.isBufferingOrSeeking()) {
                                        videoProgressTracker.clear();
                                    }
                                    else {
                                        videoProgressTracker.addLast(pos);
                                    }
    
                                    // Remaining time for the counter, clamped at 0 in setCounter.
                                    // E.g. duration 30000 and pos 12400 leave 17600 ms, shown as
                                    // "17".
                                    int remaining = mp.o7GetDuration() - pos;
                                    setCounter(remaining);
    
                                    if (progressBar.isShown()) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    
                                    checkQuartiles(mp, pos);
                                    
                                    // Saved only after a tick that saw playback, so a rebuilt
                                    // player resumes from the last position actually played.
                                    lastValidPos = pos;
                                }
                            }
                        }
                        catch (IllegalStateException e) {
                            // An IllegalStateException from a player call skips this tick instead
                            // of ending the activity.
                            Logger.debug("==950==", "" + e, e);
                        }
                    }
                });
            }
        }, 0, 250, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Every report method follows one pattern: it looks up its VAST event's URLs, fires them with
     * fireUrls, then passes the matching script call to Comm.execJS. Start fires creativeView URLs
     * before the start URLs.
     */
    private void reportStart() {
        Logger.debug("==1250==", "reportStart");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> creativeViewUrls = vastModel.getTrackingUrls().get(
                TRACKING_EVENTS_TYPE.creativeView);
        
        fireUrls(creativeViewUrls);
        
        List<String> startUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start);
        
        fireUrls(startUrls);

        Comm.execJS(hash, "start();");
    }
    
    private void reportFirstQuartile() {
        Logger.debug("==1250==", "reportFirstQuartile");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> quartileUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.firstQuartile);
        
        fireUrls(quartileUrls);

        Comm.execJS(hash, "firstQuartile();");
    }
 
    /**
     * The 50 % event is named midpoint in VAST, while the script side receives secondQuartile.
     */
    private void reportSecondQuartile() {
        Logger.debug("==1250==", "reportSecondQuartile");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> quartileUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.midpoint);
        
        fireUrls(quartileUrls);

        Comm.execJS(hash, "secondQuartile();");
    }
 
    private void reportThirdQuartile() {
        Logger.debug("==1250==", "reportThirdQuartile");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> quartileUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.thirdQuartile);
        
        fireUrls(quartileUrls);

        Comm.execJS(hash, "thirdQuartile();");
    }
    
    /**
     * Reached through checkQuartiles once progress hits 100 %, usually from onCompletion.
     */
    private void reportCompletion() {
        Logger.debug("==1250==", "reportCompletion");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> quartileUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete);
        
        fireUrls(quartileUrls);

        Comm.execJS(hash, "completed();");
    }
    
    private void reportPause() {
        Logger.debug("==1250==", "reportPause");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> pauseUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.pause);
        
        fireUrls(pauseUrls);

        Comm.execJS(hash, "pause();");
    }
    
    private void reportResume() {
        Logger.debug("==1250==", "reportResume");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> resumeUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.resume);
        
        fireUrls(resumeUrls);

        Comm.execJS(hash, "resume();");
    }
    
    /**
     * Can fire again whenever the fitted size changes while video and screen share an orientation.
     */
    private void reportEnterFullScreen() {
        Logger.debug("==1250==", "reportEnterFullScreen");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> fullscreenUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.fullscreen);
        
        fireUrls(fullscreenUrls);
        
        Comm.execJS(hash, "fullScreen();");
    }
    
    /**
     * Reached from the close button, an accepted back press, a stall, close on completion and the
     * close interface call.
     */
    private void reportClose() {
        Logger.debug("==1250==", "reportClose");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> closeUrls = vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.close);
        fireUrls(closeUrls);
        
        Comm.execJS(hash, "close();");
    }
    
    /**
     * Uses the model's impression list rather than the tracking-event map.
     */
    private void reportImpression() {
        Logger.debug("==1250==", "reportImpression");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> impressionUrls = vastModel.getImpressions();
        fireUrls(impressionUrls);
        
        Comm.execJS(hash, "impression();");
    }
    
    /**
     * Fires the model's error URL list; called when the data source fails and from onError.
     */
    private void reportError() {
        Logger.debug("==1250==", "reportError");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> snakeCaseUrls = vastModel.getErrorUrl();
        fireUrls(snakeCaseUrls);
        
        Comm.execJS(hash, "error();");
    }
    
    /**
     * Fires click-tracking URLs only; the click-through itself is opened in clicked.
     */
    private void reportClick() {
        Logger.debug("==1250==", "reportClick");
        VASTModel vastModel = Comm.getVastModel(hash);

        List<String> clickThroughUrls = vastModel.getVideoClicks().getClickTracking();
        fireUrls(clickThroughUrls);
        
        Comm.execJS(hash, "click();");
    }
    
    /**
     * A null list, as Map.get returns for an event with no URLs, is skipped. Otherwise each URL
     * gets one HttpTools.httpGetURL call, in list order.
     */
    public static void fireUrls(List<String> urls) {
        
        if (urls != null) {
            
            for (String url2fire : urls) {
                Logger.debug("==1234==", "firing url = " + url2fire);
                
                HttpTools.httpGetURL(url2fire);
            }
        }
    }
    
    /**
     * Fires at most one event per call, the one at index quartile, once integer progress reaches
     * quartile * 25 %. E.g. duration 20000 and pos 5200 give progress 520000 / 20000 = 26, so with
     * quartile 1 the first quartile fires and quartile becomes 2. A jump past several marks fires
     * them on successive ticks.
     */
    private void checkQuartiles(MediaPlayer mp, int pos) {
        
        final int duration = ((O7MediaPlayer)mp).o7GetDuration();
        
        // A duration of 0 means it could not be read; nothing fires.
        if (duration != 0) {
            final int progress = pos * 100 / duration;
            
            if (progress >= quartile * 25) {
                
                switch (quartile) {
                    case 0: {
                        reportStart();
                        
                        break;
                    }
                    case 1: {
                        reportFirstQuartile();
                        
                        break;
                    }
                    case 2: {
                        reportSecondQuartile();
                        
                        break;
                    }
                    case 3: {
                        reportThirdQuartile();
                        
                        break;
                    }
                    case 4: {
                        reportCompletion();
                        
                        break;
                    }
                }
                Logger.debug("==990==", "quartile = " + quartile);
                quartile++;
            }
        }
    }
    
    private void stopProgressBarTimer() {
        
        if (progressBarTimer != null) {
            // cancel(false) does not interrupt a tick already running, and work it already posted
            // still reaches the main thread.
            progressBarTimer.cancel(false);
        }
    }
    
    private void setCounter(int remaining) {
        
        // Negative remaining time, e.g. a position read past the cached duration, is shown as
        // zero.
        remaining = remaining < 0 ? 0 : remaining;
        counterCircle.setText("" + formatInterval(remaining));
    }
    
    /**
     * Leading zero units are dropped: 3725000 ms gives "01:02:05", 65000 gives "01:05", and 9500
     * gives "09" because seconds are truncated.
     */
    private static String formatInterval(long l){
        final long hr = TimeUnit.MILLISECONDS.toHours(l);
        final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));

        return (hr > 0L) ? String.format("%02d:%02d:%02d", hr, min, sec) : ((min > 0L) ? String.format("%02d:%02d", min, sec) : String.format("%02d", sec));
    }
    
    /**
     * Square with a circle image behind the remaining time, sized the same way as the buttons.
     */
    private class CounterCircle extends RelativeLayout {
        
        private int size;
        private TextView remaining;
        
        CounterCircle() {
            super(O7VideoAdActivity.this);
            
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(lp);
            setBackgroundColor(Color.TRANSPARENT);
            setVisibility(View.VISIBLE);
            
            setupBgnd();
            setupCounter();
        }
        
        private void setupBgnd() {
            ImageView iv = new ImageView(O7VideoAdActivity.this);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable d = getResources().getDrawable(R.drawable.o7clips_counter_circle);
            iv.setImageDrawable(d);
            addView(iv);
        }
        
        private void setupCounter() {
            remaining = new TextView(O7VideoAdActivity.this);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            remaining.setLayoutParams(lp);
            remaining.setTextColor(Color.WHITE);
            remaining.setTypeface(Typeface.MONOSPACE);
            addView(remaining);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (size == 0) {
                int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                size = (int)(Math.min(parentWidth, parentHeight) / BTN_RATIO);
                
                Logger.debug("==1250==", "parentWidth = " + parentWidth);
                Logger.debug("==1250==", "parentHeight = " + parentHeight);
                Logger.debug("==1250==", "size = " + size);
                
                // Seeds "00" on the first measure, so the text size is set as soon as the square
                // size is known.
                setText("00");
            }
            
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }

        void setText(String text) {
            final int l = text.length();
            // The text shrinks as the string grows. Two characters use size / 2.5, e.g. 36 px at
            // size 90; "01:05" uses size / 4.5 = 20 px; "01:00:00" uses size / 6.5.
            remaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / (2 + (l - 2) * 2f / 3 + 0.5f));
            remaining.setText(text);
        }
    }
    
    private void createMediaPlayer() {
        // A fresh player is built on every start cycle, and its constructor attaches its
        // listeners.
        mediaPlayer = new O7MediaPlayer();
    }
    
    // The player is set up only when resume, window focus and surface creation have all happened
    private void resume() {
        
        // Pre-increment, so whichever signal comes third, in any order, reaches 3: e.g. onResume
        // gives 1, surfaceCreated 2, focus gain 3.
        if ((++resumed) == 3) {
            progressBar.setVisibility(View.VISIBLE);
            createMediaPlayer();
            // The display is attached before preparing, and setupMute applies the button's current
            // mute state to the new player.
            mediaPlayer.setDisplay(surfaceView.getHolder());
            prepareVideo();
            muteButton.setupMute();
        }
    }
    
    private void pause() {
        
        // Post-decrement compares the old value, so only the first stop signal after reaching 3
        // tears down; later ones just lower the count. E.g. losing focus takes 3 to 2 and destroys
        // the player; regaining it returns to 3 and builds a new one that seeks to lastValidPos.
        if ((resumed--) == 3) {            
            destroyMediaPlayer();
            disableReplayButton();
        }
    }

    private void destroyMediaPlayer() {
        // Ticks are stopped before the player is stopped and released.
        stopProgressBarTimer();
        
        if (mediaPlayer.o7IsPlaying()) {
            mediaPlayer.o7Stop();
        }
        
        mediaPlayer.destroy();
    }
    
    /**
     * Called from onPrepared and replay. seekTo ignores 0, so a first play starts at the beginning
     * without marking a seek.
     */
    private void playVideo() {
        startProgressBarTimer();
        mediaPlayer.seekTo(lastValidPos);
        mediaPlayer.start();
        Comm.execJS(hash, "playerStarted();");
    }
    
    private void prepareVideo() {
        
        try {
            // Asynchronous: onPrepared runs playVideo when ready, and errors during preparation
            // arrive in onError.
            String uri = Comm.getMediaUrl(hash);
            
            Logger.debug("==1250==", "media url = " + uri);

            mediaPlayer.setDataSource(uri);
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            // A data source error is reported through the error tracking links, and the ad is
            // closed.
            Logger.debug("==1250==", "" + e, e);
            // Error URLs fire before the activity finishes.
            reportError();
            finish();
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("==1250==", "surfaceCreated");
        resume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Only logged; sizing is driven by layout passes and onVideoSizeChanged instead.
        Logger.debug("==1250==", "surfaceChanged");
        Logger.debug("==1250==", "w = " + w);
        Logger.debug("==1250==", "h = " + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("==1250==", "surfaceDestroyed");
        // Third stop signal, paired with surfaceCreated.
        pause();
    }
    
    /**
     * Opens the VAST click-through with ACTION_VIEW only if some activity resolves it, then fires
     * click tracking and finishes. If nothing resolves, or any exception is thrown, the ad stays
     * open and no click is reported.
     */
    private void clicked() {
        VASTModel vastModel = Comm.getVastModel(hash);

        String clickThroughUrl = vastModel.getVideoClicks().getClickThrough();
        try {
            Uri uri = Uri.parse(clickThroughUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ResolveInfo resolveActivity = getPackageManager().resolveActivity(intent, 32);
            if(resolveActivity != null) {
                reportClick();
                startActivity(intent);
                finish();
            }
        }
        catch (Exception e) {
        }
    }
    
    /**
     * MediaPlayer that is its own listener for every callback it uses and keeps the seeking and
     * buffering state the stall check reads. Its o7 methods catch IllegalStateException and return
     * false or 0 instead.
     */
    private class O7MediaPlayer extends MediaPlayer implements 
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {

        /**
         * Set by destroy; setupSurfaceViewGeom does not query a destroyed player.
         */
        boolean destroyed;
        
        boolean isPrepared;

        /**
         * Seeks still outstanding: seekTo raises it and onSeekComplete lowers it.
         */
        private int seeking;

        /**
         * One-shot flag, read and cleared by clearVideoTrackingPoints from the tick.
         */
        private boolean clearVideoTrackingPoints;

        private boolean buffering;

        /**
         * First positive duration read, cached; 0 until one is read.
         */
        private int duration;

        O7MediaPlayer() {
            init();
        }
        
        void init() {
            setOnCompletionListener(this);
            setOnErrorListener(this);
            setOnPreparedListener(this);
            setOnVideoSizeChangedListener(this);
            setOnBufferingUpdateListener(this);
            setOnSeekCompleteListener(this);
            setOnInfoListener(this);
            setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Builds the optional fingerprint barcode, an activity method, each time a player is
            // constructed.
            setFingerprintBarcode();
        }
        
        /**
         * Listeners are removed before release, so no callback reaches the activity from a
         * released player.
         */
        void destroy() {
            setOnCompletionListener(null);
            setOnErrorListener(null);
            setOnPreparedListener(null);
            setOnVideoSizeChangedListener(null);
            setOnBufferingUpdateListener(null);
            setOnSeekCompleteListener(null);
            setOnInfoListener(null);
            release();
            
            destroyed = true;
        }

        boolean isPrepared() {
            return isPrepared;
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            Logger.debug("==1250==", "onCompletion");
            
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Uses the duration as the final position so completion reaches 100 % and
                    // fires the complete event if it has not fired yet.
                    final int pos = ((O7MediaPlayer)mp).o7GetDuration();
                    lastValidPos = pos;
                    checkQuartiles(mp, pos);
                    O7VideoAdActivity.this.stop();
                    
                    // Whether the ad closes on completion is set per ad through Comm; otherwise it
                    // stays open.
                    if (closeUponCompletion()) {
                        reportClose();
                        finish();
                    }
                }
            });
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug("==1250==", "onError");
            Logger.debug("==1250==", "what = " + what);
            Logger.debug("==1250==", "extra = " + extra);
            
            reportError();
            finish();
            
            // Returning false also makes MediaPlayer call onCompletion, as the platform documents.
            return false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
            Logger.debug("==1250==", "onVideoSizeChanged");
            
            // Covers a video size that becomes known only after preparation; the geometry code
            // returns early until then.
            setupSurfaceViewGeom();
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            Logger.debug("==1250==", "onPrepared");
            isPrepared = true;
            // Playback starts as soon as preparation ends.
            playVideo();
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Logger.debug("==1250==", "onBufferingUpdate = " + percent);
        }
        
        private void incSeekCnt() {
            seeking++;
        }
        
        private void decSeekCnt() {
            seeking--;
            // A finished seek also asks the tick to restart its stall history.
            clearVideoTrackingPoints = true;
        }
        
        private boolean isSeeking() {
            return seeking > 0;
        }

        private void setBuffering(boolean buffering) {
            this.buffering = buffering;
            
            // The end of a buffering phase likewise restarts the history.
            if (buffering == false) {
                clearVideoTrackingPoints = true;
            }
        }
        
        private boolean isBuffering() {
            return buffering;
        }
        
        private boolean isBufferingOrSeeking() {
            return isSeeking() || isBuffering();
        }
        
        
        /**
         * Read and clear: each raised flag yields one true, so two seeks finishing between ticks
         * still yield a single true.
         */
        private boolean clearVideoTrackingPoints() {
            boolean wasSet = false;
            if (clearVideoTrackingPoints) {
                wasSet = true;
                clearVideoTrackingPoints = false;
            }
            
            return wasSet;
        }
        
        @Override
        public void seekTo(int msec) {
            Logger.debug("==1250==", "seekTo = " + msec);
            
            // Seeks to 0 are skipped entirely, so they never raise the counter that onSeekComplete
            // would have to lower.
            if (msec != 0) {
                incSeekCnt();
                super.seekTo(msec);
            }
        }
        
        @Override
        public void onSeekComplete(final MediaPlayer mp) {
            Logger.debug("==1250==", "onSeekComplete");
            decSeekCnt();
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.debug("==1250==", "onInfo");
            
            // Only buffering start and end are tracked; other info codes change nothing.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    Logger.debug("==1250==", "+ buffering");
                    setBuffering(true);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    Logger.debug("==1250==", "- buffering");
                    setBuffering(false);
                    break;
                }
            }
            return false;
        }
        
        public int o7GetDuration() {
            int res;
            
            // Caches the first positive value; a failed read returns 0 and is tried again on the
            // next call.
            if (duration > 0) {
                res = duration;
            }
            else {
                try {
                    res = super.getDuration();
                    duration = res;
                }
                catch (IllegalStateException e) {
                    Logger.debug("==1250==", "" + e, e);
                    res = 0;
                }
            }
            
            return res;
        }
        
        public boolean o7IsPlaying() {
            boolean res;
            try {
                // Returns false instead of throwing when the player's state does not allow the
                // query.
                res = super.isPlaying();
            }
            catch (IllegalStateException e) {
                Logger.debug("==1250==", "" + e, e);
                res = false;
            }
                
            return res;
        }
        
        public void o7Stop() {
            try {
                super.stop();
            }
            catch (IllegalStateException e) {
                Logger.debug("==1250==", "" + e, e);
            }
        }
        
        /**
         * Returns 0 instead of throwing when the player's state does not allow the query.
         */
        public int o7GetCurrentPosition() {
            int res;
            try {
                res = super.getCurrentPosition();
            }
            catch (IllegalStateException e) {
                Logger.debug("==1250==", "" + e, e);
                res = 0;
            }
            
            return res;
        }
    }
    
    /**
     * Bottom-left toggle that keeps the mute state itself, so the state survives player rebuilds.
     */
    private class MuteButton extends ImageButton {

        private int size;
        
        private boolean mute;
        
        MuteButton() {
            super(O7VideoAdActivity.this);
            
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(lp);
            setScaleType(ImageView.ScaleType.FIT_XY);
            setPadding(0, 0, 0, 0);
            drawButton();
            setBackgroundColor(Color.TRANSPARENT);
            setVisibility(View.VISIBLE);
            
            setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Flips the state, applies it to the current player and swaps the icon.
                    mute = !mute;
                    setupMute();
                    drawButton();
                }
            });
            
            final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            
            setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    
                    if (e.getPointerId(0) != 0) {
                        return true;
                    }
                    
                    switch (e.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            ImageView view = (ImageView) v;
                            view.setColorFilter(pressedColorFilter);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_CANCEL: {
                            ImageView view = (ImageView) v;
                            view.setColorFilter(null);
                            break;
                        }
                    }
                    
                    return false;
                }
            });
        }
        
        private void drawButton() {
            Drawable d = getResources().getDrawable(mute ? R.drawable.o7clips_btn_sound_off : R.drawable.o7clips_btn_sound_on);
            setImageDrawable(d);
        }
        
        void setupMute() {
            // Volume 0 on both channels mutes; 1 restores full volume.
            if (mute) {
                mediaPlayer.setVolume(0f, 0f);
            }
            else {
                mediaPlayer.setVolume(1f, 1f);
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (size == 0) {
                int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Same one-time square sizing as the other controls.
                size = (int)(Math.min(parentWidth, parentHeight) / BTN_RATIO);
                
                Logger.debug("==1250==", "parentWidth = " + parentWidth);
                Logger.debug("==1250==", "parentHeight = " + parentHeight);
                Logger.debug("==1250==", "size = " + size);
            }
            
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
    }
    
    private boolean closeUponCompletion() {
        return Comm.closeUponCompletion(hash);
    }
    
    private String getClickUrl() {
        return Comm.getClickUrl(hash);
    }
    
    private static final int PLAY_STATE = 3;

    /**
     * Entry point for a close started by Comm; unlike the toggles it is not posted to the main
     * thread.
     */
    @Override
    public void close() {
        reportClose();
        finish();
    }
    
    /**
     * For a non-zero fingerprint, adds a 2 px black strip at the top of the root layout holding a
     * barcode; 0 adds nothing.
     */
    private void setFingerprintBarcode() {
        int fingerPrint = Comm.getFingerprint(hash);
        
        Logger.debug("==fingerprint==", "fingerPrint = " + fingerPrint);
        
        if (fingerPrint != 0) {
            RelativeLayout barCodeContainer = new RelativeLayout(this);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            barCodeContainer.setLayoutParams(lp);
            barCodeContainer.setBackgroundColor(Color.BLACK);
            
            boolean useExtendedBarcode = Comm.getUseExtendedBarcode(hash);
            Logger.debug("==800==", "O7VideoADActivity useExtendedBarcode = " + useExtendedBarcode);
            
            // The extended form gets 3 for rewarded ads and 2 otherwise, plus the payload and
            // timestamp; the short form gets only the fingerprint.
            View barCode = useExtendedBarcode ? 
                    AdBarcodePainter.setupExtendedBarCode(this, fingerPrint, 
                            Comm.isRewarded(hash) ? 3 : 2,
                                    Comm.getPayload(hash), Comm.getTimestamp(hash)) : 
                                    AdBarcodePainter.setupShortBarCode(this, fingerPrint);
            barCodeContainer.addView(barCode);
            rootLayout.addView(barCodeContainer);
        }
    }

    @Override
    public Context getContext() {
        // Lets Comm use the activity as a Context.
        return this;
    }

    @Override
    public void makeBlank() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Hides the whole view tree, surface and controls alike, while the activity stays
                // open.
                rootLayout.setVisibility(View.GONE);
            }
        });
    }
}
