/*
 * Plays a scrollable gallery of videos in a full activity and mixes pre-roll ads in between them.
 * The video list and its settings come from static JSON-loaded data that initVG reads before the
 * activity starts. onCreate builds every view in code and fills the playlist from that data.
 * Playback begins once DetectFG sees the window both resumed and focused: play() queues the
 * checked item in playQ, playQEntry picks it or a ready ad, the provider's setupVastPlayer leads
 * to prepareVideo, and onPrepared calls startPlaying on a fresh MediaPlayer drawn on the
 * SurfaceView. A 250 ms timer then drives the seek bar, subtitles, VAST quartile tracking, stall
 * detection and connectivity checks. On completion a call-to-action overlay counts down to
 * playNext. Shared state (currVast, pendingVast, playQ, mediaPlayer, the ad pacing counters) is
 * mostly changed on the main thread through mainHandler posts or runOnUiThread.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import java.util.List;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import java.util.concurrent.TimeUnit;
import o7.org.nexage.sourcekit.vast.model.VASTModel;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import android.os.HandlerThread;
import android.text.TextUtils;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.ad.AdManager;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import org.springframework.util.FileCopyUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.ixtenix.funnetworks.util.Util;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import o7.org.nexage.sourcekit.vast.VASTPlayer;
import android.widget.Button;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.widget.ArrayAdapter;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Toast;
import java.util.Timer;
import java.util.TimerTask;
import android.graphics.BitmapFactory;
import android.widget.Checkable;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.video.instream.ima.VideoPlayerController;
import java.util.Locale;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Implements the surface, player and seek-bar listener interfaces itself, so the one activity
 * instance is registered as every listener and each callback works on the fields below; a callback
 * carries the player it came from, which onError uses to ignore a player that has been replaced.
 */
public class O7VASTActivity2 extends Activity
        implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so it is shared by every instance and read by the static helpers; initVG sets it,
     * and most methods read vgData.settings without a null check, so initVG has to succeed before
     * this activity is started.
     */
    private static VGData vgData;
    /**
     * A blank view stacked over the seek bar in the same frame; while visible its empty click
     * listener swallows taps, which is how ToolBarLayout.disable freezes seeking once a video has
     * ended.
     */
    private View disabledSeekBar;
    private TextView current;
    private TextView duration;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton replayButton;
    private ImageButton pauseButton;
    private ImageButton enterFullScreenButton;
    private ImageButton exitFullScreenButton;
    private ImageButton closeButton;
    /**
     * True while the user drags the thumb; it stops the timer from moving the bar, holds back
     * deferred seeks and pauses quartile and stall tracking until the drag ends.
     */
    private boolean isTrackingTouch = false;
    /**
     * The thumb currently set on the bar; it points at one of the two scaled bitmaps below, picked
     * by isTrackingTouch.
     */
    private BitmapDrawable currSeekBarThumb;
    private BitmapDrawable seekBarProgressBtn;
    private BitmapDrawable seekBarProgressPressedBtn;
    /**
     * The spinner whose visibility is reference-counted through progressBarShown by
     * showProgressBar and hideProgressBar.
     */
    private O7ProgressBar progressBar;
    private RelativeLayout header;
    /**
     * One provider per gallery item; the index matches the ListView position, so
     * playList.get(listView.getCheckedItemPosition()) is the selected video.
     */
    private List<VastProvider> playList;
    private VideoListAdapter videoListAdapter;
    /**
     * The provider whose media is loaded in the current MediaPlayer; set by prepareVideo and read
     * by nearly every playback and UI method.
     */
    private VastProvider currVast;
    private ClickZone clickZone;
    private RelativeLayout videoContainer;
    private ToolBarLayout toolBar;
    /**
     * Counter for hidePlayPauseBtn and showPlayPauseBtn: a hide at 0 hides the frame and leaves
     * -1, and the matching show brings it back to 0 and makes it visible again.
     */
    private int playPauseButtonsShown;
    /**
     * Recreated for each video in prepareVideo and released in destroyMediaPlayer; it stays null
     * while there is no valid surface to draw on.
     */
    private VastMediaPlayer mediaPlayer;

    /**
     * Adds one placeholder string per playlist entry; VideoListAdapter.getView ignores the string
     * and reads playList at the same position, so only the count of entries matters.
     */
    private void populateList() {
        for (int i = 0; i < playList.size(); ++i) {
            videoListAdapter.add("video " + i);
        }
    }

    /**
     * Builds a square close button on the right of the header whose icon size, right margin and
     * vertical shift all scale with the header height taken from string resources.
     */
    private void createCloseButton() {
        // Fraction of the header height that the icon fills; the rest is split as padding on all
        // four sides in onMeasure.
        final float CLOSE_BTN_SIZE_PERCENT = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_size_frac));

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Captured by the onMeasure below, which rewrites rightMargin on each measure; the new
        // margin takes effect on the next layout pass.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton = new ImageButton(this) {

            private float topMargin;

            // Right and top offsets expressed in pixels of the drawable's own bitmap; onMeasure
            // converts them to screen pixels with the rw and rh scale factors.
            private float dr = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_right_margin_dp));
            private float dt = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_top_margin_dp));
            private boolean useCorrections = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_close_btn_use_corrections));

            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                // Example: header height 50 px with a fraction of 0.6 gives pad = (int)(50 * 0.4 /
                // 2) = 10 px on each side, leaving 30 px for the icon.
                int pad = (int) (optimalH * (1 - CLOSE_BTN_SIZE_PERCENT) / 2.f);
                setPadding(pad, pad, pad, pad);

                if (useCorrections) {
                    Drawable d = getDrawable();
                    int w = d.getIntrinsicWidth();
                    int h = d.getIntrinsicHeight();

                    // Drawn size used to scale the offsets; with a 50 px header and 10 px pad this
                    // is 40 px.
                    int dpx = optimalH - pad;

                    // Ratios from the drawable's intrinsic size to the drawn size; an 80 px wide
                    // icon drawn at 40 px gives rw = 0.5.
                    float rw = (float) dpx / (float) w;
                    float rh = (float) dpx / (float) h;

                    // The negative pad lets the transparent padding hang past the header's right
                    // edge, then the scaled offset is added; with pad 10, dr 20 and rw 0.5 the
                    // margin is -10 + 10 = 0.
                    params.rightMargin = (int) (-pad + dr * rw);
                    // Kept as a field and applied as a canvas shift in onDraw, so the icon moves
                    // down without changing the button's layout box.
                    topMargin = dt * rh;
                }

                // Both specs use the height, so the button is square whatever width the header
                // offers.
                optimalW = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);
                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(optimalW, optimalH);
            }

            // Translating the canvas moves only the drawn icon; the touch area stays where layout
            // placed it.
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(0, topMargin);
                super.onDraw(canvas);
                canvas.restore();

            }
        };

        final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.GRAY,
                PorterDuff.Mode.MULTIPLY);

        // Tints the icon gray while pressed and clears the tint on release or cancel; returning
        // false lets the normal click handling still run.
        closeButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, android.view.MotionEvent event) {

                // Events whose first pointer is not id 0 are consumed here, so they neither change
                // the tint nor reach the click handling.
                if (event.getPointerId(0) != 0) {
                    return true;
                }
                final int action = event.getAction();
                final int actionCode = action & MotionEvent.ACTION_MASK;
                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.debug("==933==", "down");
                        ((ImageView) v).setColorFilter(pressedColorFilter);
                        break;
                    case MotionEvent.ACTION_UP:
                        Logger.debug("==933==", "up");
                        ((ImageView) v).setColorFilter(null);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // A second finger landing clears the tint the same way a cancel does.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Logger.debug("==933==", "cancel");
                        ((ImageView) v).setColorFilter(null);
                        break;
                }
                return false;
            }
        });

        Drawable d = getResources().getDrawable(R.drawable.vg010_close);

        closeButton.setImageDrawable(d);
        closeButton.setLayoutParams(params);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setVisibility(View.VISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing is allowed with no provider or when the provider allows skipping; for
                // instream ads canSkip asks the ad controller, so taps during an unskippable ad do
                // nothing.
                if (currVast == null || currVast.canSkip()) {
                    // Fires the VAST close URLs first; fireUrls sends them only when the current
                    // provider is an ad.
                    reportClose();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        header.addView(closeButton);
    }

    /**
     * Builds the header title whose font size, vertical shift, shadow and typeface all come from
     * resources and follow the header height.
     */
    private void createHeaderText() {
        final float HEADER_FONT_SIZE_PERCENT = Float.parseFloat(getResources().getString(R.string.vg010_header_font_size_frac));

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final boolean shouldCenterHorizontal = Boolean.parseBoolean(getResources().getString(
                R.string.vg010_header_text_centered));

        // The resource flag chooses between centering the text and aligning it to the left with
        // the 15 dp margin set in onMeasure.
        params.addRule(shouldCenterHorizontal ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView text = new TextView(this) {

            private float dyFrac;

            {
                setGravity((shouldCenterHorizontal ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
                // Fraction of the view height by which onDraw shifts the text downwards.
                dyFrac = Float.parseFloat(getResources().getString(R.string.vg010_header_font_dy));
            }

            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                // Text size in pixels follows the measured height; a 50 px header with a fraction
                // of 0.5 gives 25 px text.
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (optimalH * HEADER_FONT_SIZE_PERCENT));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                if (!shouldCenterHorizontal) {
                    // In left-aligned mode the 15 dp margin is written into the layout params
                    // during measure and applies on the next layout pass.
                    params.leftMargin = (int) (15 * displayMetrics.density);
                }

                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, optimalH);

                // The shadow has a 2 dp blur and a 1 dp downward offset, in the color named by the
                // resource.
                if (Boolean.parseBoolean(getResources().getString(R.string.vg010_header_use_text_shadow))) {
                    final float dpShadowValue = 1 * displayMetrics.density;
                    setShadowLayer(2 * dpShadowValue, 0, dpShadowValue, Color.parseColor(getResources().getString(
                            R.string.vg010_header_text_shadow_color)));
                }
            }

            protected void onDraw(Canvas canvas) {
                canvas.save();
                // Example: a 50 px tall view with dyFrac 0.05 draws its text 2.5 px lower.
                float dy = getHeight() * dyFrac;
                canvas.translate(0, dy);
                super.onDraw(canvas);
                canvas.restore();

            }
        };
        text.setLayoutParams(params);
        text.setText(getResources().getString(R.string.VIDEOS));
        if (Boolean.parseBoolean(getResources().getString(R.string.vg010_header_font_is_bold))) {
            text.setTypeface(null, Typeface.BOLD);
        }
        // A missing or unreadable font asset throws inside createFromAsset; the exception is
        // ignored and the default or bold typeface stays.
        try {
            String fontFile = getResources().getString(R.string.vg010_header_font_file);
            if (fontFile != null && !fontFile.isEmpty()) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), fontFile);
                text.setTypeface(typeface);
            }
        } catch (Exception e) {

        }

        text.setTextColor(getResources().getColor(R.color.vg010_header_text_colour));
        header.addView(text);
    }

    /**
     * Builds the bottom bar of video controls; its children lay themselves out with RelativeLayout
     * rules naming sibling ids (1226, 1227, 1228, 1230, 1232), so all of them have to be children
     * of this same tool bar.
     */
    private void createToolBar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        toolBar = new ToolBarLayout();
        // Turns on auto-hide; without it enableTimer cancels the old timer but schedules nothing.
        toolBar.initTimer();

        toolBar.setLayoutParams(params);
        videoContainer.addView(toolBar);

        createFullScreenButtons();

        createPlayPauseButtons();

        createSeekBar();
        createProgressBar();
        createCounters();
        createCCBtn();
    }

    /**
     * Wraps the spinner in a full-size RelativeLayout so show and darken can color the whole video
     * area behind it, not only the spinner.
     */
    private void createProgressBar() {
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(params);

        progressBar = new O7ProgressBar();

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar.setLayoutParams(params1);
        rl.addView(progressBar);

        videoContainer.addView(rl);

        // Starts hidden; hide posts to the UI thread, so the wrapper disappears on the next
        // main-loop pass.
        progressBar.hide();
    }

    /**
     * Each method posts to the UI thread, so it can be called from any thread; each acts on the
     * parent wrapper rather than on the spinner itself.
     */
    private class O7ProgressBar extends ProgressBar {

        O7ProgressBar() {
            super(O7VASTActivity2.this);
        }

        /**
         * Makes the overlay dark without touching its visibility; showProgressBar uses it when a
         * later request wants an overlay over a spinner already showing.
         */
        void darken() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((View) getParent()).setBackgroundColor(0xdd000000);
                }
            });
        }

        /**
         * Shows the wrapper with a dark backdrop when darken is true, or with a transparent one so
         * only the spinner covers the video.
         */
        void show(final boolean darken) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    View parent = (View) getParent();
                    parent.setVisibility(View.VISIBLE);
                    if (darken) {
                        parent.setBackgroundColor(0xdd000000);
                    } else {
                        parent.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
        }

        void hide() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((View) getParent()).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Image button with a 10 dp inset that fills its parent; the square frames that hold these
     * buttons decide their actual size.
     */
    private class DefPadImageButton extends ImageButton {
        DefPadImageButton() {
            super(O7VASTActivity2.this);
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            setLayoutParams(params);
        }
    }

    /**
     * Builds the square frame at the right end of the tool bar that stacks the enter and exit
     * full-screen buttons; toggleFullScreen keeps exactly one of them visible.
     */
    private void createFullScreenButtons() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        FrameLayout fl = new FrameLayout(this) {
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                // Width and height are both set to the offered height so the frame stays square;
                // the params change applies on the next layout pass.
                params.width = params.height = optimalH;

                optimalW = MeasureSpec.makeMeasureSpec(optimalW, MeasureSpec.EXACTLY);
                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(optimalW, optimalH);

            }

        };
        fl.setLayoutParams(params);
        // The CC button and the duration counter refer to this id in LEFT_OF rules.
        fl.setId(1226);

        enterFullScreenButton = new DefPadImageButton();

        Drawable d = getResources().getDrawable(R.drawable.vg010_fullscreen);
        ((BitmapDrawable) d).setFilterBitmap(true);
        enterFullScreenButton.setImageDrawable(d);
        enterFullScreenButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        enterFullScreenButton.setBackgroundColor(Color.TRANSPARENT);

        enterFullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each control tap restarts the auto-hide timer so the bar stays up for the full
                // delay after the last interaction.
                toggleFullScreen();
                toolBar.enableTimer();
            }
        });
        fl.addView(enterFullScreenButton);

        exitFullScreenButton = new DefPadImageButton();

        d = getResources().getDrawable(R.drawable.vg010_exitfullscreen);
        ((BitmapDrawable) d).setFilterBitmap(true);
        exitFullScreenButton.setImageDrawable(d);
        exitFullScreenButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        exitFullScreenButton.setBackgroundColor(Color.TRANSPARENT);
        exitFullScreenButton.setVisibility(View.GONE);

        exitFullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFullScreen();
                toolBar.enableTimer();
            }
        });
        fl.addView(exitFullScreenButton);

        toolBar.addView(fl);
    }

    /**
     * Post-decrement: the frame is hidden only when the counter was 0 before this call.
     */
    private void hidePlayPauseBtn() {
        if (playPauseButtonsShown-- == 0) {
            ((View) playButton.getParent()).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pre-increment: the frame reappears only when the counter comes back to 0.
     */
    private void showPlayPauseBtn() {
        if (++playPauseButtonsShown == 0) {
            ((View) playButton.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the square frame at the left of the tool bar that stacks play, pause and replay;
     * enablePlayButton, enablePauseButton and enableReplayButton choose which one is visible.
     */
    private void createPlayPauseButtons() {

        FrameLayout fl = new FrameLayout(this) {

            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.width = params.height = optimalH;

                optimalW = MeasureSpec.makeMeasureSpec(optimalW, MeasureSpec.EXACTLY);
                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(optimalW, optimalH);
            }
        };

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        fl.setLayoutParams(params);
        fl.setId(1227);

        playButton = new DefPadImageButton();

        Drawable d = getResources().getDrawable(R.drawable.vg010_play);
        ((BitmapDrawable) d).setFilterBitmap(true);
        playButton.setImageDrawable(d);
        playButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resumes the player, fires the VAST resume URLs when an ad is current, and
                // restarts the auto-hide timer.
                resumePlayback();
                reportResume();
                toolBar.enableTimer();
            }
        });

        fl.addView(playButton);

        pauseButton = new DefPadImageButton();
        d = getResources().getDrawable(R.drawable.vg010_pause);
        ((BitmapDrawable) d).setFilterBitmap(true);
        pauseButton.setImageDrawable(d);
        pauseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delegates to the click zone, whose handler pauses when the bar is shown and the
                // video is playing, so pausing goes through one path that also shows the center
                // play button and fires the pause URLs.
                clickZone.performClick();
                toolBar.enableTimer();
            }
        });

        fl.addView(pauseButton);

        replayButton = new DefPadImageButton();

        d = getResources().getDrawable(R.drawable.vg010_reload);
        ((BitmapDrawable) d).setFilterBitmap(true);
        replayButton.setImageDrawable(d);
        replayButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setVisibility(View.GONE);
        replayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replay();
                toolBar.enableTimer();
            }
        });
        fl.addView(replayButton);

        toolBar.addView(fl);
    }

    /**
     * Resets the quartile state so tracking fires again, seeks to the start (seekTo turns 0 into
     * 1), restarts playback and re-allows the CC selector that CallToAction.show turned off.
     */
    private void replay() {
        currVast.initStatsOnReplay();
        seekTo(0);
        resumePlayback();
        mediaPlayer.ccAllowed = true;
        toolBar.enableTimer();
    }

    /**
     * Puts the seek bar in a frame that stretches between the current-time counter (1230) and the
     * duration counter (1228), centered vertically in the tool bar.
     */
    private void createSeekBar() {
        FrameLayout fl = new FrameLayout(this) {
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.height = optimalH;

                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, optimalH);

            }

        };
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.LEFT_OF, 1228);
        params.addRule(RelativeLayout.RIGHT_OF, 1230);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        fl.setLayoutParams(params);

        seekBar = new SeekBar(this) {

            // Rebuilds the thumbs after each layout so they match the bar's height;
            // createSeekBarButtons returns early when the size is unchanged.
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                createSeekBarButtons(bottom - top);
            }

        };
        seekBar.setId(1229);

        seekBar.setOnSeekBarChangeListener(this);

        fl.addView(seekBar);

        // Added after the seek bar in the same frame, so when made visible it covers the bar and
        // its empty click listener consumes taps.
        disabledSeekBar = new View(this) {

            {
                setVisibility(View.GONE);
                setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        };

        fl.addView(disabledSeekBar);

        toolBar.addView(fl);

        // Must run after the seek bar exists, because it sets that bar's progress drawable.
        createSeekBarDrawable();
    }

    /**
     * Scales the normal and pressed thumb bitmaps to a radius-by-radius square, where radius is
     * the bar's laid-out height, and pads the bar by half of it so the thumb is not clipped at
     * either end; a 40 px bar gets 40x40 thumbs and 20 px side padding.
     */
    private void createSeekBarButtons(int radius) {
        // Skips the rescale when the shown thumb already has this width, so repeated layout passes
        // do not allocate new bitmaps.
        if ((currSeekBarThumb == null || currSeekBarThumb.getBitmap().getWidth() != radius)) {

            Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress)).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, radius, radius, true);
            seekBarProgressBtn = new BitmapDrawable(getResources(), bitmapResized);

            // Keeps whichever thumb matches the current drag state, so a relayout during a drag
            // does not swap the pressed thumb back.
            if (!isTrackingTouch) {
                currSeekBarThumb = seekBarProgressBtn;
            }

            b = ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress_press)).getBitmap();
            bitmapResized = Bitmap.createScaledBitmap(b, radius, radius, true);
            seekBarProgressPressedBtn = new BitmapDrawable(getResources(), bitmapResized);

            if (isTrackingTouch) {
                currSeekBarThumb = seekBarProgressPressedBtn;
            }

            // Padding is set before the thumb so the thumb is placed inside the new bounds.
            seekBar.setPadding(radius / 2, 0, radius / 2, 0);
            seekBar.setThumb(currSeekBarThumb);
        }

    }

    /**
     * Builds a three-layer progress drawable: a dark background, a lighter layer for buffered
     * (secondary) progress and a red layer for played progress, each clip layer revealed from the
     * left by the level the SeekBar sets.
     */
    private void createSeekBarDrawable() {

        int padbg = (int) (5 * getResources().getDisplayMetrics().density);
        // The background is inset 5 dp at top and bottom; the two progress layers use the same
        // inset, except on API 23 and above with the vgData flag set, where they are drawn without
        // one.
        int padpb = Build.VERSION.SDK_INT >= 23 && vgData.useAndroid6SeekBarFix ? 0 : padbg;

        LayerDrawable ld = new LayerDrawable(new Drawable[]{new InsetDrawable(new ColorDrawable(
                0xFF171717), 0, padbg, 0, padbg), new ClipDrawable(new InsetDrawable(
        new ColorDrawable(0xFF5A5A5A), 0, padpb, 0, padpb), Gravity.LEFT,
                ClipDrawable.HORIZONTAL), new ClipDrawable(new InsetDrawable(
        new ColorDrawable(0xFFDD1001), 0, padpb, 0, padpb), Gravity.LEFT,
                ClipDrawable.HORIZONTAL)});

        // The SeekBar finds its layers by these ids; without them it could not set the progress
        // levels on the right layers.
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.secondaryProgress);
        ld.setId(2, android.R.id.progress);

        seekBar.setProgressDrawable(ld);
    }

    /**
     * Adds the duration counter (id 1228) left of the CC button and the current-time counter (id
     * 1230) right of the play frame; the seek bar is anchored between these two ids.
     */
    private void createCounters() {
        duration = new CounterTextView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.LEFT_OF, 1232);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        duration.setLayoutParams(params);
        duration.setId(1228);

        toolBar.addView(duration);

        current = new CounterTextView(this);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.addRule(RelativeLayout.RIGHT_OF, 1227);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);

        current.setLayoutParams(params1);
        current.setId(1230);

        toolBar.addView(current);
    }

    /**
     * Single-line centered counter whose text size and width are both derived from the height it
     * is given.
     */
    private class CounterTextView extends TextView {

        public CounterTextView(Context ctx) {
            super(ctx);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            setTextColor(Color.WHITE);
            setPadding(0, 0, 0, 0);
            setMinLines(1);
            setMaxLines(1);

        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int optimalH = MeasureSpec.getSize(heightMeasureSpec);
            // Example: a 44 px height gives f = 20, a text size of 18 px and an exact width of 50
            // px.
            float f = (float) optimalH / 2.2f;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (f * 0.9f));

            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (f * 2.5f), MeasureSpec.EXACTLY), heightMeasureSpec);

        }
    }
    /**
     * Static switch that skips ad pacing in canShowAd, turns on ad precaching, makes forceNewVG
     * true and selects the test pre-roll URL.
     */
    public static boolean isInDebugMode;
    /**
     * Static default that onCreate replaces with the "showAds" intent extra; when false, paid
     * items are left out of the playlist and canShowAd refuses every ad.
     */
    public static boolean showAds;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Count of content videos started from the beginning; guarded, like nextAd and tmNextAd, by
     * synchronized(this) because ad pacing reads them together.
     */
    private int videosPlayed;
    /**
     * Value videosPlayed must reach before the next ad may play; raised by incNextAd and reset by
     * incAdsCompleted.
     */
    private int nextAd;
    /**
     * Set while an ad has pushed the full-screen state, so enableUI pops it back only once.
     */
    private boolean isPlayingAd;
    /**
     * Earliest wall-clock time in milliseconds at which the next ad may play.
     */
    private long tmNextAd;
    /**
     * Blocks the ad click-through until enableClickMaybe sees enough of the ad played.
     */
    private boolean clickDisabled;
    /**
     * Model of the current video's VAST player; the source of tracking URLs, impressions, error
     * URLs and the click-through target.
     */
    private VASTModel vastModel;
    private RelativeLayout rootLayout;
    private CallToAction callToAction;
    private Label label;
    /**
     * Container for the video ListView whose cover can block taps while an ad plays or while a
     * video is being switched.
     */
    private RelContainer videoList;
    private AdInfoLayout nextVideoCountdown;
    private boolean isFullScreen;
    private boolean isLandscape;
    private boolean isPaused;
    /**
     * Reference count of outstanding spinner requests; the spinner is shown while it is positive.
     */
    private int progressBarShown;
    /**
     * True from the moment a seek is issued until onSeekComplete; later targets are parked in
     * lastSeek meanwhile.
     */
    private boolean seekInProgress;
    private SurfaceView surfaceView;

    /**
     * Builds the subtitles button (id 1232) left of the full-screen frame; tapping it opens the
     * language selector built in ToolBarLayout.showCCSelector.
     */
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

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // Width is set to the height so the button is square; the params change applies on
                // the next layout pass.
                layoutParams.width = h;
                layoutParams.height = h;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        toolBar.addView(ccBtn);
    }

    /**
     * Seconds added to the "next video" countdown: the end-card duration from settings when the
     * current player does not close upon completion, otherwise 0, and 0 with no provider.
     */
    private long getAdEndCardDurationSeconds() {
        return currVast != null && !currVast.getPlayer().closeUponCompletion() ? vgData.settings.adEndCardDurationSeconds : 0;
    }

    /**
     * True when the settings say videos may not be used while an ad plays; this chooses a dark
     * cover over the list and the countdown's position under the video.
     */
    private boolean disableVGOnAds() {
        return !vgData.settings.enableVideosWhilePlayingAd;
    }

    private void createNextVideoCountdown() {
        nextVideoCountdown = new AdInfoLayout();
    }
    private SurfaceHolder surfaceHolder;
    private DefPadImageButton ccBtn;

    /**
     * Opens the ad's click-through URL in another app, skipping when clicks are still disabled or
     * the model has no click data; if no activity can handle the URL nothing happens, with no
     * click report and no skip.
     */
    private void videoClicked() {
        if (clickDisabled || vastModel == null || vastModel.getVideoClicks() == null) {
            return;
        }

        String clickThrough = vastModel.getVideoClicks().getClickThrough();
        try {
            Uri uri = Uri.parse(clickThrough);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // resolveActivity returns null when no installed activity matches the intent, which is
            // the case checked below.
            final ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER);

            if (resolveInfo != null) {
                // Click tracking is fired before leaving; fireUrls sends it only while an ad is
                // current.
                reportClick();

                // playNext posts its work to the main handler, so the next video is queued now but
                // only starts after startActivity below has run.
                playNext();

                // Marks the current player before the activity leaves the foreground.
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
     * Forces the count to 1 and hides once, bringing it to 0 and hiding the spinner however many
     * requests were outstanding; VastMediaPlayer calls this when the position first moves past 0.
     */
    private void resetProgressBar() {
        progressBarShown = 1;
        hideProgressBar();
    }

    /**
     * Increments the count; the first request shows the spinner, with a dark backdrop if overlay
     * is true, while later ones only darken it when they ask for an overlay and never lighten it;
     * a seek without overlay followed by playQEntry with overlay leaves the count at 2 and the
     * backdrop dark.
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
     * Decrements the count and hides the spinner once it drops to 0 or below; every
     * showProgressBar call needs a matching hide to keep the count balanced.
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

    /**
     * Sizes the video container to the largest 16:9 box that fits the working area: on a 1920x1080
     * screen the ratio is exactly 16:9, giving 1920x1080, while a 1080x1920 portrait screen gets
     * 1080x607.
     */
    private void setupLayout() {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int wrk_w = dm.widthPixels;
        int wrk_h = dm.heightPixels;

        // A windowed tablet in landscape works in two thirds of the screen: 2560x1600 becomes
        // 1689x1056, whose ratio 1.6 is below 16:9, so the box is 1689x950.
        if (isTablet() && isLandscape && !isFullScreen) {
            // Use two thirds of the screen on a tablet in landscape
            wrk_w = (int) (wrk_w * 0.66f);
            wrk_h = (int) (wrk_h * 0.66f);
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();

        final float aspectRatio_16_9 = 16 / (float) 9;
        final float aspectRatio = (float) wrk_w / (float) wrk_h;
        if (aspectRatio >= aspectRatio_16_9) {
            layoutParams.height = wrk_h;
            layoutParams.width = (int) (aspectRatio_16_9 * wrk_h);
        } else {
            layoutParams.width = wrk_w;
            layoutParams.height = (int) (layoutParams.width / aspectRatio_16_9);
        }

        // Centered only in full screen; otherwise the rule is removed (a value of 0 clears it) and
        // the BELOW rule from onCreate keeps the video under the header.
        if (isFullScreen) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }

        videoContainer.setLayoutParams(layoutParams);
    }
    /**
     * Nonzero while a toggleFullScreen post is pending; setupOrientation zeroes it, so if
     * onConfigurationChanged has already run setupOrientation the pending post sees 0 and does not
     * run it a second time.
     */
    private long lastOrientationChangeRequestTimestamp;

    /**
     * Decides landscape from the current display size rather than the configuration, then re-sizes
     * the container and the surface; a portrait size while full screen is forced does not leave
     * the landscape state.
     */
    private void setupOrientation() {
        lastOrientationChangeRequestTimestamp = 0;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int wrk_w = dm.widthPixels;
        int wrk_h = dm.heightPixels;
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

    /**
     * Hides the header, title label and list and moves the countdown onto the bottom of the video;
     * it does nothing if already full screen, so the fullscreen tracking fires once per entry.
     */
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

    /**
     * Brings back the header, label and list and puts the countdown back in its normal place; it
     * does nothing when not full screen.
     */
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

    /**
     * Phones, and tablets with full screen forced, go full screen; other tablets stay windowed
     * with the list moved right of the video and under the header. The two conditions are
     * complementary, so exactly one of enterFullScreen and leaveFullScreen runs.
     */
    private void enterLandscape() {
        reportEnterLandscape();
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

    /**
     * Acts only when currently landscape: it leaves full screen and puts the list back under the
     * title label.
     */
    private void leaveLandscape() {
        if (isLandscape) {
            reportLeaveLandscape();

            isLandscape = false;
            leaveFullScreen();

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoList.getLayoutParams();
            // Clearing RIGHT_OF with 0 removes the tablet-landscape rule before BELOW anchors the
            // list to the label.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.BELOW, 1224);
            videoList.setLayoutParams(layoutParams);
            rootLayout.requestLayout();
        }
    }

    /**
     * Letterboxes the video inside the container by matching the surface to the video's aspect
     * ratio; it returns while the size is still unknown (0 before prepare) and runs again from
     * onVideoSizeChanged.
     */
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

        float videoAspectRatio = vw * 1.0f / vh;

        // Reads the sizes setupLayout put in the layout params rather than measured sizes, so it
        // gives correct numbers before a layout pass has happened.
        int sw = videoContainer.getLayoutParams().width;
        int sh = videoContainer.getLayoutParams().height;
        float surfaceAspectRatio = sw * 1.0f / sh;

        Logger.debug("==950==", "setupSurfaceViewGeom");

        Logger.debug("==950==", "vw = " + vw);
        Logger.debug("==950==", "vh = " + vh);
        Logger.debug("==950==", "sw = " + sw);
        Logger.debug("==950==", "sh = " + sh);
        // Example: a 640x480 video (ratio 1.33) in a 1920x1080 container (ratio 1.78) is narrower,
        // so the height stays 1080 and the width becomes 1440.
        if (videoAspectRatio > surfaceAspectRatio) {
            sh = (int) (sw / videoAspectRatio);
        } else {
            sw = (int) (sh * videoAspectRatio);
        }
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = sw;
        layoutParams.height = sh;
        surfaceView.setLayoutParams(layoutParams);

        // Fixes the surface buffer to the view size so the video frames are scaled to exactly the
        // letterboxed area.
        surfaceHolder.setFixedSize(sw, sh);
        Logger.debug("==950==", "w = " + sw);
        Logger.debug("==950==", "h = " + sh);
    }
    /**
     * Set while the full-screen button or an ad has locked the activity to sensor landscape.
     */
    private boolean isForcedFullScreen;
    /**
     * Orientation saved on entering forced full screen, requested again on leaving it.
     */
    private int lastOrientation;

    /**
     * Flips forced full screen, swaps the two buttons, requests the new orientation and posts a
     * setupOrientation that runs unless onConfigurationChanged has already handled it.
     */
    private void toggleFullScreen() {
        lastOrientationChangeRequestTimestamp = System.currentTimeMillis();

        if (isForcedFullScreen) {
            isForcedFullScreen = false;

            enterFullScreenButton.setVisibility(View.VISIBLE);
            exitFullScreenButton.setVisibility(View.GONE);

            // On leaving, the saved orientation is requested first and then SENSOR, so the screen
            // first goes back to how it was and then rotates freely again.
            setRequestedOrientation( lastOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            mainHandler.post(new Runnable() {
                @Override public void run() {
                    Logger.debug("==950==", "Leaving full screen.");

                    if (lastOrientationChangeRequestTimestamp != 0) {
                        setupOrientation();
                    }
                }
            });
        } else {
            lastOrientation = getResources().getConfiguration().orientation;
            isForcedFullScreen = true;
            // SENSOR_LANDSCAPE keeps landscape while still allowing either landscape direction.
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

    /**
     * Paused state: play visible, pause and replay hidden, call-to-action overlay hidden, seek bar
     * usable again.
     */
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

    /**
     * Playing state: pause visible and the click zone's center play button hidden as well.
     */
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

    /**
     * Ended state: closes the CC selector, shows replay and the call-to-action overlay and covers
     * the seek bar so it cannot be dragged.
     */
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
     * While the current provider disables the UI (an ad), neither the buttons nor the player
     * change; isPaused is set only if the player was actually playing.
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
     * Does nothing for providers that play in their own player; otherwise shows the pause button
     * and, if the player is idle, starts it, refreshes the duration label and shows the controls.
     */
    private void resumePlayback() {
        Logger.debug("==344==", "resumePlayback");
        if (currVast != null && currVast.usingOwnPlayer()) {
            Logger.debug("==344==", "This media player no longer valid, not resuming.");
        } else {
            enablePauseButton();
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                // getDuration returns 0 until the player is prepared, so the label shows "00:00"
                // before that.
                duration.setText(formatInterval(mediaPlayer.getDuration()));

                showVideoControls();
                isPaused = false;
            }
        }
    }

    /**
     * Formats milliseconds as "mm:ss", or "h:mm:ss" from one hour up.
     */
    private static String formatInterval(long l) {
        // Any remainder above 1 ms rounds up to the next second: 61500 becomes 62500 and prints
        // "01:02", while 3725000 has no remainder and prints "1:02:05".
        if (l % 1000 > 1) {
            l += 1000;      // round up
        }

        // A negative remainder is not above 1, so a negative input skips rounding and is clamped
        // here, printing "00:00".
        if( l < 0 ) {
            l = 0;
        }

        final long hr = TimeUnit.MILLISECONDS.toHours(l);
        final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return hr > 0 ? String.format("%d:%02d:%02d", hr, min, sec) : String.format("%02d:%02d", min, sec);
    }

    /**
     * Creates a player only when none exists and the surface is valid; otherwise mediaPlayer stays
     * null and prepareVideo loads nothing until surfaceCreated calls it again.
     */
    private void createMediaPlayer() {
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
            // STREAM_MUSIC makes the media volume keys control the video sound.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    /**
     * Tears down the player in a set order: the watchdog stops first so it cannot abort a player
     * being removed, then playback and the progress timer stop, listeners are detached so late
     * callbacks do not reach the activity, and the player is released.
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
            // Marks the object so timer tasks that captured it stop touching it after release.
            mediaPlayer.finish();
            mediaPlayer = null;
        }
    }
    private boolean previousFullScreenState;

    /**
     * Before an ad: when settings force ads to full screen, remembers whether full screen was
     * already forced and forces it if not; in every case it marks an ad as playing and disables
     * clicks until enableClickMaybe.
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

    /**
     * After an ad: leaves the forced full screen only if it was not forced before the ad, then
     * clears the ad flag.
     */
    private void popFullScreenState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Restore the full screen state from before the ad
                Logger.debug("==1655==", "popFullScreenState");
                if (vgData.settings.forceAdsToFullScreen) {
                    if (!previousFullScreenState) {
                        toggleFullScreen();
                    }
                }

                isPlayingAd = false;
            }
        });
    }

    /**
     * Runs from onPrepared: it sizes the seek bar to the duration, starts the 250 ms tick,
     * continues from a saved position or from 0, starts playback and fires the impression and
     * counts the video only for a fresh start from the beginning.
     */
    private void startPlaying() {
        if (currVast != null && currVast.usingOwnPlayer()) {
            Logger.debug("==344==", "This media player no longer valid, not starting.");
        } else {
            // Report ENTER to full screen!
            if (isFullScreen) {
                // Full screen may already be on when a new video starts, so the tracking is fired
                // again here for it.
                reportEnterFullScreen();
            }

            seekBar.setMax(mediaPlayer.getDuration());
            setSeekBarProgress(0);
            seekBar.setSecondaryProgress(0);

            startProgressBarTimer();
            seekInProgress = false;

            boolean wasResumed = false;
            // A saved position means the user is coming back to a partly watched video (for
            // example after an ad or a recreated surface), so it seeks instead of restarting and
            // skips the impression and the count.
            if (currVast.currentPos > 0) {
                wasResumed = true;
                seekTo(currVast.currentPos);
            }

            resumePlayback();
            toolBar.enableTimer();
            // replay is 0 after initStats for a fresh start, so the impression fires on the first
            // play; replay() does not reset this counter, so replays fire no new impression.
            boolean isSameRepeatingVideo = currVast.replay++ == 0;
            if (isSameRepeatingVideo && !wasResumed) {
                reportImpression();
            }
            if (!wasResumed) {
                incVideosPlayed();
            }

            // The CC button appears only when the item lists subtitle URLs.
            if (currVast.item == null || currVast.item.subtitles == null) {
                toolBar.disableCCBtn();
            } else {
                toolBar.enableCCBtn();
            }

            // Lets an instream provider forward the play event to its ad callbacks.
            currVast.onPlay();
        }
    }

    /**
     * Counts only content videos; a paid video pushes nextAd to at least videosPlayed + 1, so at
     * least one more video must play before an ad: with videosPlayed 3 and nextAd 2, nextAd
     * becomes 4.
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
     * After an ad, the next one needs numVideosBetweenAds more videos and timeOutBetweenAds
     * seconds: with 2 videos, videosPlayed 5 and 60 s, nextAd becomes 7 and tmNextAd now + 60000.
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
     * An ad may play before vp only when enough videos have played since start (skipOnStart), vp
     * has an item, and either debug mode is on or ads are enabled, the time gate has passed, vp is
     * not paid and videosPlayed has reached nextAd.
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
     * Only ever raises nextAd, to videosPlayed + delta, never lowers it.
     */
    private void incNextAd(int delta) {
        synchronized (this) {
            if (videosPlayed + delta > nextAd) {
                nextAd = videosPlayed + delta;
            }
        }
    }

    /**
     * Stops the player only if it is playing, because stop() in other states is not needed here;
     * the progress tick is stopped in both cases.
     */
    private void stopPlaying() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            stopProgressBarTimer();
        }
    }

    /**
     * Opens the ad click-through once the ad reaches the configured percentage; with the default
     * 75 the click starts working at 75% of the ad.
     */
    private void enableClickMaybe(int percentage) {
        if (clickDisabled && currVast.disableUI() && percentage >= vgData.settings.percentageToEnableClick) {
            clickDisabled = false;
        }
    }
    /**
     * Shared across instances and created once by initVG.
     */
    private static S2SVideoManager adManager;
    private static AdQManager adQManager;
    private static JSONResponse jsonResponse;
    /**
     * A single thread, so precacheAd requests run one at a time off the caller's thread.
     */
    private static ExecutorService vgDataPool = Executors.newFixedThreadPool(1);
    /**
     * An ad that has loaded and waits to be played; set in AdxInstreamProvider.adLoaded and
     * cleared in resumeContent, and playQEntry plays it before a video that starts from the
     * beginning.
     */
    private VastProvider availableAd;
    private CCManager ccManager;
    /**
     * Seek target parked while another seek or a drag is in progress; 0 means none, which is why
     * seekTo never issues 0.
     */
    private int lastSeek;
    private ListView listView;
    /**
     * Provider currently being set up; it equals currVast once prepareVideo accepts it, and
     * canSwitch refuses a new switch while they differ.
     */
    private VastProvider pendingVast;
    private ScheduledFuture progressBarTimer;
    private SubtitleFrame subFrame;
    /**
     * Single-thread scheduler created in onCreate and shut down in onDestroy; it runs the progress
     * tick and the countdown tick.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * One shared empty list; displaySubtitle compares lists by identity, so reusing this instance
     * avoids clearing the text again on every tick.
     */
    private List<String> emptySubtitle = new ArrayList<>();
    /**
     * Content videos waiting to play; play() adds an entry only when the queue is empty or holds a
     * single UI-disabling entry.
     */
    private LinkedList<VastProvider> playQ = new LinkedList<>();

    /**
     * Fires the VAST tracking for the next quartile when the played percentage reaches quartile *
     * 25: index 0 at 0%, 1 at 25%, 2 at 50%, 3 at 75%, 4 at 100%; after that the threshold is 125%
     * and nothing more fires.
     */
    private void checkQuartiles(int currentPos) {
        if (mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            if (duration != 0) {
                // Example: at 5200 ms of a 20000 ms video the percentage is 26, which reaches 25,
                // so quartile 1 fires and the index becomes 2.
                int percentage = currentPos * 100 / duration;
                enableClickMaybe(percentage);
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
                    // One quartile advances per call, so a jump past several thresholds fires them
                    // on successive ticks.
                    currVast.quartile++;
                }
            }
        }
    }

    /**
     * Schedules a tick every 250 ms; the scheduler thread only posts to the main thread, where the
     * shared state is read and changed.
     */
    private void startProgressBarTimer() {
        progressBarTimer = timer.scheduleAtFixedRate(new Runnable() {
            // Twenty samples taken 250 ms apart span about five seconds of playback.
            private static final int MAX_VIDEO_TRACKING_POINTS = 20;
            private int step;
            // Captured when the tick starts, so after a player swap the old tick checks its own
            // player and stops once that player is finished.
            VastMediaPlayer mp = O7VASTActivity2.this.mediaPlayer;
            private LinkedList<Integer> videoProgressTracker = new LinkedList<>();

            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A player released by destroyMediaPlayer is finished and is skipped.
                            if (mp != null && !mp.isFinished()) {
                                if (mp.isPlaying() && currVast != null) {
                                    // Saving the position in the provider lets a later prepare of
                                    // the same video seek back to it.
                                    currVast.currentPos = mp.getCurrentPosition();
                                    setSeekBarProgress(currVast.currentPos);
                                }
                                // Stall and quartile tracking wait while the user drags or a seek
                                // target is parked.
                                if (!isTrackingTouch && lastSeek == 0) {
                                    if (mp.clearVideoTrackingPoints()) {
                                        videoProgressTracker.clear();
                                    }
                                    if (currVast != null) {
                                        // The first tick with a position above 0 hides the spinner
                                        // and allows subtitles.
                                        mp.hideProgressBarMaybe(currVast.currentPos);
                                    }
                                    if (mp.isPlaying() && currVast != null) {
                                        checkQuartiles(currVast.currentPos);
                                        Logger.debug("==993==",
                                                "videoProgressTracker = " + String.valueOf(videoProgressTracker));
                                        // The position hasn't moved over the whole tracking window: the video is stuck.
                                        if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS) {
                                            // If the oldest and newest samples in a full window
                                            // are equal, the video has not moved for about five
                                            // seconds and the next video is played.
                                            int firstPosition = videoProgressTracker.removeFirst();
                                            int lastPosition = videoProgressTracker.getLast();
                                            if (lastPosition == firstPosition) {
                                                playNext();
                                                return;
                                            }
                                        }
                                        Logger.debug("==993==", "isBufferingOrSeeking = " + mp.isBufferingOrSeeking());
                                        // Buffering or seeking empties the window, so a long
                                        // buffer is not taken for a stall.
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

    /**
     * cancel(false) lets a tick that is already running finish.
     */
    private void stopProgressBarTimer() {
        if (progressBarTimer != null) {
            progressBarTimer.cancel(false);
        }
    }

    /**
     * Shows the no-connection dialog, which ends the activity, when the link is not fast enough.
     */
    private void checkNetConn() {
        Logger.debug("==944==", "checkNetConn");
        if (!isLinkOK()) {
            finishWithNoConnection();
        }
    }

    private void loadAdMaybe() {
        Logger.debug("==944==", "loadAdMaybe");
    }

    /**
     * When the surface comes back, for example on returning to the activity, it re-prepares the
     * current provider if the app is in the foreground, no player exists and the provider uses
     * this player.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("==950==", "surfaceCreated");
        if (fgCheck.isAppRunning() && currVast != null && mediaPlayer == null && !currVast.usingOwnPlayer()) {
            prepareVideo(currVast);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.debug("==950==", "surfaceChanged");
        Logger.debug("==950==", "w = " + width);
        Logger.debug("==950==", "h = " + height);
    }

    /**
     * The surface the player draws on is gone, so the player is released; the provider keeps
     * currentPos and startPlaying later seeks back to it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.debug("==950==", "surfaceDestroyed");
        destroyMediaPlayer();
    }

    /**
     * Moves the seek bar to the end and runs a last quartile check at the full duration on the
     * main thread; callToAction runs right away on the calling thread, before that post.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        Logger.debug("==950==", "onCompletion");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int duration = mediaPlayer.getDuration();
                setSeekBarProgress(duration);
                checkQuartiles(duration);
                currVast.onCompletion();
            }
        });
        callToAction();
    }

    /**
     * Content only: shows replay and the call-to-action overlay and keeps the tool bar up with no
     * auto-hide timer; after an ad the provider's callbacks move on instead.
     */
    private void callToAction() {
        if (!currVast.disableUI()) {
            enableReplayButton();
            toolBar.show(false);
        }
    }

    /**
     * A position update also refreshes the current-time label, the countdown (duration minus
     * position) and the subtitle line; the bar itself is not moved while the user drags it.
     */
    private void setSeekBarProgress(int l) {
        if (mediaPlayer != null) {
            if (!isTrackingTouch) {
                seekBar.setProgress(l);
            }
            current.setText(formatInterval(l));
            nextVideoCountdown.setTime(mediaPlayer.getDuration() - l);
            setSubtitle(l);
        }
    }

    private void createSubtitles() {
        subFrame = new SubtitleFrame();
        videoContainer.addView(subFrame);
    }

    /**
     * Scans cues in time order for the first one that started at or before pos and ends after it,
     * stopping at the first cue that starts later; with cues 1000-3000 and 4000-6000 and pos 3500
     * no cue matches and the line goes blank.
     */
    private void setSubtitle(int pos) {
        Logger.debug("==963==", "pos = " + pos);
        if (currVast.subtitles != null) {
            CCManager.SubtitleElt selected = null;
            // Subtitles are in time order
            for (CCManager.SubtitleElt subtitle : currVast.subtitles) {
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

    /**
     * Compares by identity, so the frame is redrawn only when a different list object is chosen,
     * not on every tick.
     */
    private void displaySubtitle(List<String> text) {
        if (currVast.currSubtitle != text) {
            Logger.debug("==963==", "text = " + text);
            currVast.currSubtitle = text;
            subFrame.setText(text);
        }
    }

    /**
     * Errors from a replaced player are ignored; a timed-out unknown error on content retries
     * through play(); any other error is handled once per player by reporting it and moving on to
     * the next video.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.debug("==950==", "onError");
        Logger.debug("==950==", "what = " + what);
        Logger.debug("==950==", "extra = " + extra);
        Logger.debug("==950==", "errorCount = " + ((VastMediaPlayer) mediaPlayer).errorCount);
        if (mediaPlayer != this.mediaPlayer) {
            Logger.debug("==950==", "onError for a previous MediaPlayer, ignoring.");
        } else if (!currVast.disableUI() && what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                && extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            // resume() calls play(), which plays the checked list item again.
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
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Logger.debug("==950==", "onVideoSizeChanged");
        Logger.debug("==950==", "w = " + width);
        Logger.debug("==950==", "h = " + height);
        setupSurfaceViewGeom();
    }

    /**
     * The watchdog stops first so it cannot abort a player that has prepared; isPrepared lets
     * getDuration return a real value from here on.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.debug("==950==", "onPrepared");
        stopWatchDog((VastMediaPlayer) mediaPlayer);
        ((VastMediaPlayer) mediaPlayer).isPrepared = true;
        startPlaying();
    }

    /**
     * Converts the buffered percentage into milliseconds on the bar's scale: 40% of a 60000 ms
     * video gives 24000.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        seekBar.setSecondaryProgress((int) (percent / 100.0F * mediaPlayer.getDuration()));
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Logger.debug("==950==", "onSeekComplete");
        ((VastMediaPlayer) mediaPlayer).decSeekCnt();
        seekDone();
    }

    /**
     * The buffering flag keeps each start and end from being counted twice, so the spinner's count
     * stays balanced; returning false leaves the info unhandled by this listener.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.debug("==950==", "onInfo");
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Logger.debug("==950==", "+ buffering");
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
        return false;
    }

    private void startWatchDog(VastMediaPlayer mediaPlayer) {
        mediaPlayer.startWatchDog();
    }

    private void stopWatchDog(VastMediaPlayer mediaPlayer) {
        mediaPlayer.stopWatchDog();
    }

    /**
     * Coalesces seeks: only one is in flight at a time, and while it runs only the latest target
     * is kept in lastSeek; the labels and bar move at once, and each issued seek shows the spinner
     * that seekDone hides.
     */
    private void seekTo(int pos) {
        VastMediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            // A target of 0 becomes 1, since lastSeek uses 0 to mean that no seek is parked.
            if (pos == 0) {
                pos = 1;
            }
            setSeekBarProgress(pos);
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

    /**
     * Ends the in-flight seek and issues the parked target, unless a drag is still going, in which
     * case onStopTrackingTouch issues it.
     */
    private void seekDone() {
        hideProgressBar();
        seekInProgress = false;
        if (!isTrackingTouch && lastSeek != 0) {
            seekTo(lastSeek);
        }
        Logger.debug("==950==", "seekDone");
    }

    /**
     * Reacts only to user changes; each move during a drag calls seekTo, and seekTo coalesces the
     * targets.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekTo(progress);
        }
    }

    /**
     * Swaps in the pressed thumb and stops the auto-hide timer so the bar stays visible while
     * dragging.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = true;
        seekBar.setThumb(currSeekBarThumb = seekBarProgressPressedBtn);
        toolBar.disableTimer();
    }

    /**
     * Restores the normal thumb, issues the target that was parked during the drag and restarts
     * auto-hide.
     */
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

    /**
     * Hides both the tool bar and the countdown; showVideoControls then shows the countdown for
     * ads and the tool bar for content.
     */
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

    /**
     * Chooses and starts the next provider: a ready ad goes first when the head of the queue
     * starts from 0 and pacing allows, otherwise the head is taken, the UI is enabled and the next
     * ad fetch is scheduled; nothing happens if the ready ad is already the one being set up.
     */
    private void playQEntry() {
        Logger.debug("==950==", "playQ to play = " + playQ);
        if (!playQ.isEmpty()) {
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
                // A dark spinner covers the video while the provider loads; prepareVideo and the
                // first real position eventually clear it.
                showProgressBar(true);
                hideVideoControls();
                MediaPlayer mp = mediaPlayer;
                try {
                    // The old video is paused rather than stopped so its position stays valid if
                    // it is resumed later.
                    if (mp != null && mp.isPlaying()) {
                        mp.pause();
                    }
                    // The base provider runs the callback at once; an instream provider keeps it
                    // until its ad is ready, and the callback leads to prepareVideo.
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

    /**
     * List taps are ignored while an unskippable ad plays.
     */
    private void playOnClick() {
        if (currVast == null || currVast.canSkip()) {
            play(true);
        }
    }

    private boolean isStillValid(VastProvider vp) {
        return System.currentTimeMillis() - vp.tmStopped < vgData.settings.adResumeValidSeconds * 1000L;
    }

    /**
     * Refuses a switch while a different provider is still being set up.
     */
    private boolean canSwitch() {
        return pendingVast == null || pendingVast == currVast;
    }

    /**
     * Queues the checked list item and hands over to playQEntry; the list is covered transparently
     * during the switch, and the spinner shown here is hidden in finally, so its count is
     * unchanged.
     */
    private void play(boolean isClick) {
        Logger.debug("==950==", "play");
        if (canSwitch()) {
            disableVideoList();
            showProgressBar(false);
            try {
                Logger.debug("==950==", "+ playQ on add = " + playQ);
                // Needs an item to be checked; onCreate checks item 0 for this reason whenever the
                // playlist has entries.
                int currPos = listView.getCheckedItemPosition();
                Logger.debug("==950==", "currPos = " + currPos);
                VastProvider vp = playList.get(currPos);
                // A tap on the video that is playing, or one already queued, does nothing.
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
                // Adds the item when the queue is empty or holds only a UI-disabling entry, and
                // only if it is not already queued.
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
                // The list stays covered while the provider being set up is an ad.
                if (!pendingVast.disableUI()) {
                    enableVideoList();
                }
            }
        }
    }

    /**
     * Title of the next list item, wrapping round: with 5 items and item 4 checked it is item 0's
     * title.
     */
    private String getNextTitle() {
        int nextPos = listView.getCheckedItemPosition() + 1;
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

    /**
     * Shows a dialog that cannot be dismissed with Back; only its button closes the activity.
     */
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

    /**
     * With entries in the queue it plays again; otherwise it checks the next list item, wrapping
     * to 0 past the end, scrolls to it and plays it. The work is posted so it runs on the main
     * thread after the caller returns.
     */
    private void playNext() {
        if (!isLinkOK()) {
            finishWithNoConnection();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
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

    /**
     * Walks vgData level by level and logs the first missing part; true only when at least one
     * video is listed.
     */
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

    /**
     * Reads the first video's paid flag, so vgData has to pass isValid first.
     */
    public static boolean havePaidAd() {
        return vgData.videoCharts.videos.get(0).isPaidVideo;
    }

    /**
     * Throws when initVG has not set up the managers or the grid response failed to load;
     * otherwise it asks the queue for an ad using the gallery wait time.
     */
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
        return adQManager.fetchAd(vgData.settings.galleryChoiceWaitTimeSeconds);
    }

    /**
     * Precaching happens when it is turned on or in debug mode, but not when smart precaching is
     * set; with precacheVideos and smartPrecache both true the result is false.
     */
    private static boolean precacheAds() {
        return (vgData.settings.precacheVideos || isInDebugMode) && !vgData.settings.smartPrecache;
    }

    /**
     * Runs on the single-thread pool, so precache requests are serialized and the caller is not
     * blocked.
     */
    public static void precacheAd() {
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

    /**
     * Loads a provider into a new player: the old provider is stopped and rewound, the player is
     * rebuilt, the watchdog armed, subtitles reset and prepareAsync started, with onPrepared
     * continuing the flow; providers with their own player only become current.
     */
    private void prepareVideo(VastProvider vp) {
        if (currVast != null && currVast != vp) {
            // The previous provider's position is reset, so returning to it later starts from the
            // beginning.
            currVast.stopPlaying();
            currVast.currentPos = 0;
        }
        if (vp.usingOwnPlayer()) {
            currVast = vp;
            pendingVast = currVast;
        } else {
            vastModel = vp.getPlayer().getVastModel();
            String url = vastModel.getPickedMediaFileURL();
            try {
                destroyMediaPlayer();
                createMediaPlayer();
                // A null player here means the surface is not valid yet; surfaceCreated calls this
                // method again once it is.
                if (mediaPlayer != null) {
                    mediaPlayer.setDataSource(url);
                    // Armed before prepareAsync, so a prepare that never finishes triggers abort
                    // after watchDogLimitSeconds.
                    startWatchDog(mediaPlayer);
                    currVast = vp;
                    pendingVast = currVast;
                    Logger.debug("==344==", "currVast = " + currVast);
                    currVast.subtitles = null;
                    if (toolBar.ccList != null) {
                        toolBar.ccList.reset();
                    }
                    // Ads never show subtitles; content loads the user's preferred language.
                    if (currVast.disableUI()) {
                        ccManager.disableSubtitles(currVast);
                    } else {
                        ccManager.getPreferredSubtitles(currVast);
                    }
                    currVast.initStats();
                    mediaPlayer.prepareAsync();
                }
            } catch (IOException e) {
                Logger.debug("==950==", "" + e, e);
                // pendingVast is set back to the current provider so canSwitch allows the next
                // switch, then the provider is told of the error and the next video is played.
                pendingVast = currVast;
                vp.onError();
                playNext();
            }
        }
    }

    /**
     * Wraps a gallery item in a content provider that reads the raw VAST template and puts the
     * item's fallback URL in place of the VIDEOURL placeholder.
     */
    private VastProvider makeTemplate(final VGData.Item videoItem) {
        VastProvider vp = new ResourceVastProvider(R.raw.template, false) {
            {
                item = videoItem;
            }

            @Override
            String getVastAsString() {
                return super.getVastAsString().replace("VIDEOURL", item.vimeoFallbackUrl);
            }
        };
        return vp;
    }
    private static EventTracker eventTracker;

    /**
     * Starts from a fresh empty list, so missing data leaves an empty gallery; the first ad may
     * play timeOutBeforeFirstAd seconds after this, for example now + 30000 ms for 30.
     */
    private void setupPlayList() {
        playList = new ArrayList<O7VASTActivity2.VastProvider>();

        if (vgData == null || vgData.settings == null
                || vgData.videoCharts == null) {
            return;
        }

        tmNextAd = System.currentTimeMillis()
                + (vgData.settings.timeOutBeforeFirstAd * 1000);

        for (VGData.Item item : vgData.videoCharts.videos) {
            // Paid items are left out when ads are off.
            if (item.isPaidVideo && !showAds) {
                continue;
            }
            playList.add(makeTemplate(item));
        }
    }

    private String getVideoType() {
        String videoType = "Unknown";
        if (currVast != null) {
            if (currVast.item != null) {
                if (currVast.item.videoType != null) {
                    videoType = currVast.item.videoType;
                }
            }
        }
        return videoType;
    }

    private String getAdType() {
        return "PreRoll";
    }

    /**
     * The creativeView and start URLs are both fired when the first quartile index (0%) is
     * reached.
     */
    private void reportStart() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> creativeViewUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.creativeView);
            fireUrls(creativeViewUrls);

            List<String> startUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.start);
            fireUrls(startUrls);
        }
    }

    /**
     * Each quartile, pause, resume, fullscreen and close report looks up its event's URL list in
     * the model; a missing list is null and fireUrls ignores it.
     */
    private void reportFirstQuartile() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> firstQuartileUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.firstQuartile);
            fireUrls(firstQuartileUrls);
        }
    }

    private void reportSecondQuartile() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> midpointUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.midpoint);
            fireUrls(midpointUrls);
        }
    }

    private void reportThirdQuartile() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> thirdQuartileUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.thirdQuartile);
            fireUrls(thirdQuartileUrls);
        }
    }

    private void reportCompletion() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> completeUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.complete);
            fireUrls(completeUrls);
        }
    }

    private void reportPause() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> pauseUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.pause);
            fireUrls(pauseUrls);
        }
    }

    private void reportResume() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> resumeUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.resume);
            fireUrls(resumeUrls);
        }
    }

    private void reportEnterFullScreen() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> fullScreenUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.fullscreen);
            fireUrls(fullScreenUrls);
        }
    }

    private void reportClose() {
        if (vastModel != null && vastModel.getTrackingUrls() != null) {
            List<String> closeUrls = vastModel.getTrackingUrls().get(
                    TRACKING_EVENTS_TYPE.close);
            fireUrls(closeUrls);
        }
    }

    private void reportImpression() {
        if (vastModel != null) {
            List<String> impressions = vastModel.getImpressions();
            fireUrls(impressions);
        }
    }

    private void reportError() {
        if (vastModel != null) {
            List<String> errorUrl = vastModel.getErrorUrl();
            fireUrls(errorUrl);
        }
    }

    private static void reportErrorToGA(String err) {
    }

    /**
     * Called only from videoClicked, which has already checked that the model has click data.
     */
    private void reportClick() {
        if (vastModel != null) {
            List<String> clickTrackingUrls = vastModel.getVideoClicks()
                    .getClickTracking();
            fireUrls(clickTrackingUrls);
        }
    }

    private void reportPromoClick(VastProvider currVast) {
    }

    private void reportEnterLandscape() {
        
    }

    private void reportLeaveLandscape() {
        
    }

    private void reportCCOn() {
        
    }

    private void reportCCOff() {
        
    }

    public static void reportVGButtonImpression() {
    }

    public static void reportVGButtonClick(String scene) {
    }

    public static void reportYTRedirect() {
    }

    public static void reportVGRedirect() {
    }

    private void reportVGResume() {
    }

    private void reportVGPause() {
    }

    private void reportVideoStart(VastProvider vp) {
    }

    public static void reportWaitCancelled() {
    }

    /**
     * Sends each URL with a GET only while an ad is current; content videos fire no tracking.
     */
    private void fireUrls(List<String> urls) {
        if (urls == null || currVast == null || !currVast.disableUI()) {
            return;
        }
        Logger.debug("==990==", "fireUrls = " + urls);
        for (String url : urls) {
            HttpTools.httpGetURL(url);
        }
    }

    private boolean isAllowedByAgeGate() {
        boolean allowedByAgeGate = false;

        try {
            AdManager.getAdManagerCallback().getAdManager();
            allowedByAgeGate = AdManager.canUseOver13AdPositions();
        } catch (Exception e) {
        }
        return allowedByAgeGate;
    }

    /**
     * Loads subtitles in the SubRip time format for the current provider, cached on disk by URL
     * and downloaded on one background thread, with GateKeeper stopping two downloads of the same
     * URL at once.
     */
    private class CCManager {

        private Cache cache = new Cache("com.ixtenix.vastvg.cc");
        private ExecutorService downloadPool = Executors
                .newFixedThreadPool(1);
        private GateKeeper<String> gk = new GateKeeper<String>();

        /**
         * Matches lines such as "00:01:02,500 --> 00:01:04,000" and captures hours, minutes,
         * seconds and milliseconds for the start and the end.
         */
        Pattern time = Pattern
                .compile("(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d) --> (\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)");

        protected void finalize() {
            downloadPool.shutdownNow();
        }

        /**
         * Clears the provider's cues and the shown line and stamps a cancel time, so a download
         * that finishes afterwards is dropped in VastProvider.setupSubtitles.
         */
        private void disableSubtitles(VastProvider vp) {
            vp.subtitles = null;
            vp.currSubtitle = null;
            displaySubtitle(emptySubtitle);
            vp.markSubCancel();
        }

        /**
         * Loads the language saved in preferences, or clears subtitles when the item offers none.
         */
        private void getPreferredSubtitles(VastProvider vp) {
            if (vp.item == null || vp.item.subtitles == null) {
                disableSubtitles(vp);
                return;
            } 
            if (getSubtitles(toolBar.getCCPref(), vp)) {
                reportCCOn();
            } 
        }

        /**
         * Returns true when subtitles were taken from the cache or a download was queued, and
         * false when the item or the language has no URL, in which case subtitles are cleared.
         */
        private boolean getSubtitles(final String lang, final VastProvider vp) {
            if (vp.item == null || vp.item.subtitles == null) {
                return false;
            }
            
            final String url = vp.item.subtitles.get(lang);
            Logger.debug("==963==", "subtitles url = " + url);

            if (url == null) {
                disableSubtitles(vp);
                return false;
            } 

            // Stamped before loading, so the result is accepted unless a cancel comes later.
            vp.markSubGet();
            
            final byte[] data = cache.get(url);
            if (data != null) {
                setupSubtitles(data, vp);
                return true;
            }
            
            downloadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // If the same URL is already downloading, this request is dropped; the running
                    // download applies its result to the provider it was started for.
                    if (gk.enter(url)) {
                        try {
                            downloadSubtitle(url, vp);
                        } finally {
                            gk.exit(url);
                        }
                    }
                }
            });
            return true;
        }

        /**
         * A non-200 status or an empty body ends quietly; otherwise the body is read in 16 KiB
         * chunks, cached raw and parsed.
         */
        private void downloadSubtitle(String url, VastProvider vp) {
            MyHttpResponse response = null;
            try {
                response = RESTClient.getResponse(url.toString(), null,
                        RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
                        new StringBuilder(), null, null);
                int statusLine = response.getResponseCode();
                Logger.debug("==800==", "statusLine = " + statusLine);
                if (statusLine != HttpURLConnection.HTTP_OK) {
                    return;
                }
                if (response.getResponse() == null) {
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    byte[] buf = new byte[16384];
                    int nRead;
                    InputStream is = response.getResponse();
                    while ((nRead = is.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, nRead);
                    }
                    cache.put(url, baos.toByteArray());
                    setupSubtitles(baos.toByteArray(), vp);
                } finally {
                    baos.close();
                }
            } catch (Exception e) {
                Logger.debug("==950==", "" + e, e);
            } finally {
                if (response != null) {
                    response.closeConnection();
                }
            }
        }

        /**
         * Parses cues line by line: a blank line closes the cue, the first line of a cue is its
         * index (0 if not a number), a time line sets start and end, and any other line is text.
         */
        private void setupSubtitles(byte[] data, VastProvider vp) {
            List<SubtitleElt> subtitles = new ArrayList<SubtitleElt>();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(data)));
            try {
                String line;
                SubtitleElt elt = new SubtitleElt();
                try {
                    while ((line = br.readLine()) != null) {
                        if (TextUtils.isEmpty(line)) {
                            subtitles.add(elt);
                            elt = new SubtitleElt();
                            continue;
                        }
                        
                        if (elt.index < 0) {
                            try {
                                elt.index = Integer.parseInt(line);
                            } catch (Exception e) {
                                elt.index = 0;
                            }
                            continue;
                        }
                        
                        Matcher m = time.matcher(line);
                        if (m.find()) {
                            // Example: "00:01:02,500" gives 500 + 2 * 1000 + 1 * 60000 + 0 = 62500
                            // ms.
                            elt.tmStart = Integer.parseInt(m.group(4)) + 
                                          Integer.parseInt(m.group(3)) * 1000 +
                                          Integer.parseInt(m.group(2)) * 1000 * 60 +
                                          Integer.parseInt(m.group(1)) * 1000 * 60 * 60;
                            elt.tmEnd = Integer.parseInt(m.group(8)) + 
                                        Integer.parseInt(m.group(7)) * 1000 +
                                        Integer.parseInt(m.group(6)) * 1000 * 60 +
                                        Integer.parseInt(m.group(5)) * 1000 * 60 * 60;
                            continue;
                        }
                        
                        elt.text.add(line);
                    }
                    // the last cue has no blank line after it when the file does not end with one
                    if (elt.index >= 0) {
                        subtitles.add(elt);
                    }
                } finally {
                    br.close();					
                }
            } catch (IOException e) {
                Logger.error("==100==", "" + e, e);
            }
            
            // Hands over the result even if reading failed part way, so the cues parsed so far are
            // used.
            vp.setupSubtitles(subtitles);
        }
        
        /**
         * One cue; index -1 means its first line has not been read yet.
         */
        class SubtitleElt {
            int index = -1;
            long tmStart;
            long tmEnd;
            List<String> text = new ArrayList<String>();
            
            public String toString() {
                return "\n{[" + index + "] <" + tmStart + "," + tmEnd + "> " + text.toString() + "}\n";
            }
        }
    }

    /**
     * Tracks keys whose work is in progress; enter returns true only for the first caller of a
     * key, and exit releases it, with the lock guarding the set.
     */
    private class GateKeeper<T> {

        private Set<T> currentDownloads = new HashSet<T>();
        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();

        private boolean enter(T url) {
            lock.lock();
            try {
                if (currentDownloads.contains(url)) {
                    return false;
                }
                currentDownloads.add(url);
                return true;
            } finally {
                lock.unlock();
            }
        }

        private void exit(T url) {
            lock.lock();
            try {
                currentDownloads.remove(url);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Callback for thumbnail loading: the request timestamp is stored on the client and passed
     * back with the bytes, so a recycled view can drop images meant for an earlier request.
     */
    private interface ImageRequestListener {
        public String getImageUrl();

        public void setRequestTimestamp(long timestamp);

        public boolean deliverImage(long timestamp, byte[] data);
    }

    /**
     * Disk cache under the app cache directory, one file per key named by the key's MD5 hex;
     * failures are logged and get returns null.
     */
    class Cache {

        File cacheDir;

        Cache(String tag) {
            try {
                cacheDir = new File(getCacheDir(), tag);
                Logger.debug("==970==", "cacheDir = " + cacheDir);
                // The result of mkdirs is not checked here; isValid checks the directory before
                // each read or write.
                cacheDir.mkdirs();
            } catch (Exception e) {
                Logger.debug("==970==", "" + e, e);
            }
        }

        boolean isValid() {
            return cacheDir != null && cacheDir.exists()
                    && cacheDir.isDirectory();
        }

        private OutputStream getOutputStream(String fileName) throws IOException {
            if (!isValid()) {
                throw new IOException("Invalid cache");
            }

            return new FileOutputStream(new File(cacheDir, fileName));
        }

        private InputStream getInputStream(String fileName) throws IOException {
            if (!isValid()) {
                throw new IOException("Invalid cache");
            }

            return new FileInputStream(new File(cacheDir, fileName));
        }

        private void writeStream(OutputStream os, byte[] data) throws IOException {
            FileCopyUtils.copy(data, os);
        }

        private byte[] readStream(InputStream is) throws IOException {
            return FileCopyUtils.copyToByteArray(is);
        }

        /**
         * Hex-encodes the MD5 digest with two characters per byte, padding single digits: byte
         * 0x0a becomes "0a", giving 32 characters in all.
         */
        private String md5(String s) {
            try {
                // Create MD5 Hash
                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                algorithm.reset();
                algorithm.update(s.getBytes("UTF-8"));
                byte messageDigest[] = algorithm.digest();
                StringBuffer sigHex = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                    String hex = Integer.toHexString(0xFF & messageDigest[i]);
                    if (hex.length() == 1) {
                        sigHex.append('0');
                    }
                    sigHex.append(hex);
                }

                return sigHex.toString();
            } catch (Exception e) {
                // A missing algorithm or encoding is rethrown as an unchecked exception.
                throw new RuntimeException();
            }
        }

        void put(String name, byte[] data) {
            String cacheName = md5(name);
            Logger.debug("==970==", "name = " + name);
            Logger.debug("==970==", "cacheName = " + cacheName);
            try {
                OutputStream os = getOutputStream(cacheName); 
                try {
                    writeStream(os, data);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                Logger.debug("==970==", "" + e, e);
            }
        }

        /**
         * A key never stored has no file, so the open throws FileNotFoundException and null is
         * returned.
         */
        byte[] get(String name) {
            String cacheName = md5(name);
            Logger.debug("==970==", "name = " + name);
            Logger.debug("==970==", "cacheName = " + cacheName);
            try {
                InputStream is = getInputStream(cacheName);
                try {
                    return readStream(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                Logger.debug("==970==", "" + e, e);
                return null;
            }
        }
    }

    /**
     * Supplies thumbnail bytes from memory, then disk, then the network, with up to 10 downloads
     * at once; results are delivered on its own client thread, not the UI thread.
     */
    private class ImageManager {

        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();
        private Map<String, byte[]> images = new HashMap<String, byte[]>();
        private Cache cache = new Cache("com.ixtenix.vastvg");
        private GateKeeper<String> currentDownloads = new GateKeeper<String>();

        private HandlerThread clientHandlerThread;
        private Handler clientHandler;
        private HandlerThread downloadHandlerThread;
        private Handler downloadHandler;
        private ExecutorService downloadPool;

        private ImageManager() {
            createHandlers();
        }

        /**
         * Quits the handler threads and interrupts running downloads; onDestroy calls it.
         */
        void destroy() {
            destroyHandlers();
        }

        private void createHandlers() {
            clientHandlerThread = new HandlerThread("VastImageManagerClientHandlerThread");
            clientHandlerThread.start();
            clientHandler = new Handler(clientHandlerThread.getLooper());
            downloadHandlerThread = new HandlerThread(
                    "VastImageManagerDownloadHandlerThread");
            downloadHandlerThread.start();
            downloadHandler = new Handler(downloadHandlerThread.getLooper());
            downloadPool = Executors.newFixedThreadPool(10);
        }

        private void destroyHandlers() {
            clientHandlerThread.quit();
            downloadHandlerThread.quit();
            downloadPool.shutdownNow();
        }

        /**
         * Stamps the request and delivers at once from memory if the bytes are there; otherwise it
         * queues a download, which is dropped if the same URL is already being downloaded.
         */
        void setupImage(final ImageRequestListener client) {
            lock.lock();
            try {
                long timestamp = System.currentTimeMillis();
                client.setRequestTimestamp(timestamp);
                final String url = client.getImageUrl();
                final byte[] bmp = images.get(url);
                if (bmp != null) {
                    final long myTimestamp = timestamp;
                    clientHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            client.deliverImage(myTimestamp, bmp);
                        }
                    });
                    return;
                }
                final long myTimestamp = timestamp;
                downloadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (currentDownloads.enter(url)) {
                            try {
                                downloadImage(client, url, myTimestamp);
                            } finally {
                                currentDownloads.exit(url);
                            }
                        }
                    }
                });
            } finally {
                lock.unlock();
            }
        }

        /**
         * Checks memory again under the lock in case another download has finished meanwhile, then
         * fetches outside the lock so other requests are not held up.
         */
        void downloadImage(final ImageRequestListener client, final String url, long timestamp) {
            Logger.debug("==960==", "downloadImage");
            Logger.debug("==960==", "client = " + client);
            Logger.debug("==960==", "url = " + url);
            lock.lock();
            try {
                byte[] bmp = images.get(url);
                if (bmp != null) {
                    final long myTimestamp = timestamp;
                    final byte[] myBmp = bmp;
                    clientHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            client.deliverImage(myTimestamp, myBmp);
                        }
                    });
                    return;
                }
            } finally {
                lock.unlock();
            }
            byte[] data = getImageData(url);
            if (data != null) {
                lock.lock();
                try {
                    images.put(url, data);
                    final long myTimestamp = timestamp;
                    final byte[] myData = data;
                    clientHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            client.deliverImage(myTimestamp, myData);
                        }
                    });
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Returns cached bytes if present, else downloads and caches them, returning null on any
         * failure or non-200 status.
         */
        byte[] getImageData(String url) {
            Logger.debug("==960==", "url = " + url);
            byte[] data = cache.get(url);
            if (data != null) {
                Logger.debug("==960==", "Cached  = " + url);
                return data;
            } else {
                MyHttpResponse response = null;
                try {
                    response = RESTClient.getResponse(url.toString(), null,
                            RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
                            new StringBuilder(), null, null);
                    int statusLine = response.getResponseCode();
                    Logger.debug("==960==", "statusLine = " + statusLine);
                    if (statusLine != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    if (response.getResponse() == null) {
                        return null;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        byte[] buf = new byte[16384];
                        int nRead;
                        InputStream is = response.getResponse();
                        while ((nRead = is.read(buf, 0, buf.length)) != -1) {
                            baos.write(buf, 0, nRead);
                        }
                        cache.put(url, baos.toByteArray());
                        return baos.toByteArray();
                    } finally {
                        baos.close();
                    }
                } catch (Exception e) {
                    Logger.debug("==950==", "" + e, e);
                } finally {
                    if (response != null) {
                        response.closeConnection();
                    }
                }
                return null;
            }
        }
    }

    public static void setEventTracker(EventTracker eventTracker) {
        O7VASTActivity2.eventTracker = eventTracker;
    }

    /**
     * Contract for instream ad sources: fetchAd tries to load an ad, startAd runs the callback
     * when the ad can be played, getUrl gives its media URL, and usingOwnPlayer tells the activity
     * not to drive its own MediaPlayer.
     */
    private interface InstreamAd {
        boolean fetchAd();
        boolean usingOwnPlayer();
        void startAd(Runnable done);
        void onCompletion();
        void onError();
        void onPlay();
        void onPause();
        void onResume();
        void stopPlaying();
        void adError();
        boolean canSkip();
        String getUrl();
        InstreamAd getProvider();
    }

    /**
     * One playable entry; setupVastPlayer has to lead to prepareVideo, and the position, quartile
     * and replay fields keep per-entry playback state across switches.
     */
    private abstract static class VastProvider {
        abstract void setupVastPlayer(O7VASTActivity2 vastActivity);
        abstract VASTPlayer getPlayer();
        /**
         * True for ads; it hides the tool bar, enables tracking URLs and covers the list while the
         * entry plays.
         */
        boolean disableUI;
        boolean disableUI() {
            return disableUI;
        }
        /**
         * Creation time in milliseconds, used by AdQManager to expire queued ads.
         */
        long tm;
        VGData.Item item;
        long tmStopped;

        int click;

        /**
         * Resets tracking only for a start from the beginning, so a resumed entry keeps its
         * quartile progress.
         */
        void initStats() {
            if (currentPos <= 0) {
                initStatsOnReplay();
                replay = 0;
            }
        }
        void initStatsOnReplay() {
            quartile = 0;
            completed = false;
            click = 0;
        }
        List<CCManager.SubtitleElt> subtitles;
        List<String> currSubtitle;
        private long lastSubGet;
        private long lastSubCancel;
        /**
         * Accepts parsed cues only if the last request came after the last cancel: a request at
         * t=100 and a cancel at t=200 drop a download finishing at t=300, and equal stamps also
         * drop it. The assignment runs on the main thread, where setSubtitle reads the field.
         */
        void setupSubtitles(final List<CCManager.SubtitleElt> subtitles) {
            if (lastSubGet > lastSubCancel) {
                Util.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        VastProvider.this.subtitles = subtitles;
                        Logger.debug("==963==", "subtitles = " + subtitles);
                    }
                });
            }
        }
        void markSubGet() {
            lastSubGet = System.currentTimeMillis();
        }
        void markSubCancel() {
            lastSubCancel = System.currentTimeMillis();
        }

        /**
         * Starts at once by default; InstreamVastProvider waits for its ad instead.
         */
        void onStart(Runnable done) {
            done.run();
        }
        public void onCompletion() {
            // nothing
        }
        public void onPlay() {
            // nothing
        }
        public void onPause() {
            // nothing
        }
        public void onResume() {
            // nothing
        }
        public void onError() {
            // nothing
        }
        public void stopPlaying() {
            // nothing
        }
        public boolean canSkip() {
            return true;
        }

        boolean usingOwnPlayer() {
            return false;
        }

        /**
         * Last known position in milliseconds; 0 means start from the beginning.
         */
        int currentPos;
        /**
         * Index of the next quartile to fire, 0 to 4.
         */
        int quartile;
        int replay;
        boolean completed;
    }

    /**
     * Ad entry around a VASTPlayer that has already loaded, created when the ad was fetched.
     */
    private static class CompletedVastProvider extends VastProvider {
        VASTPlayer vp;
        CompletedVastProvider(long tm, VASTPlayer vp) {
            this.tm = tm;
            this.vp = vp;
            this.disableUI = true;
        }
        @Override
        void setupVastPlayer(O7VASTActivity2 vastActivity) {
            vastActivity.prepareVideo(this);
        }
        @Override
        VASTPlayer getPlayer() {
            return vp;
        }
    }

    /**
     * Ad entry that forwards lifecycle events to an InstreamAd; getPlayer builds a new stand-alone
     * VASTPlayer each call whose model answers only the media URL, taken from the ad source.
     */
    private static class InstreamVastProvider extends VastProvider {
        private InstreamAd adProvider;

        InstreamVastProvider(long tm, InstreamAd adProvider) {
            this.tm = tm;
            this.disableUI = true;
            this.adProvider = adProvider;
        }
        @Override
        void setupVastPlayer(O7VASTActivity2 vastActivity) {
            vastActivity.prepareVideo(this);
        }
        @Override
        VASTPlayer getPlayer() {
            return new VASTPlayer(null, null) {
                @Override
                public VASTModel getVastModel() {
                    return new VASTModel(null) {
                        @Override
                        public String getPickedMediaFileURL() {
                            return adProvider.getUrl();
                        }
                    };
                }
            };
        }

        @Override
        void onStart(Runnable done) {
            adProvider.startAd(done);
        }

        @Override
        public void onCompletion() {
            adProvider.onCompletion();
        }
        @Override
        public void onPlay() {
            adProvider.onPlay();
        }
        @Override
        public void onPause() {
            adProvider.onPause();
        }
        @Override
        public void onResume() {
            adProvider.onResume();
        }
        @Override
        public void onError() {
            adProvider.onError();
        }
        @Override
        public void stopPlaying() {
            adProvider.stopPlaying();
        }
        @Override
        public boolean canSkip() {
            return adProvider.canSkip();
        }
        @Override
        boolean usingOwnPlayer() {
            return adProvider.usingOwnPlayer();
        }
    }

    /**
     * FIFO of fetched ads, each valid for vastValidSeconds after it was queued; the lock guards
     * the queue.
     */
    private static class AdQManager {

        private Queue<VastProvider> vps;
        private Lock lock;
        private Condition cond;
        private Condition verifyCond;

        private ExecutorService adqpool;

        /**
         * Application context from initVG, used to create the WebView that supplies the user
         * agent.
         */
        private static Context ctx;

        private String userAgent;
        private int download;

        AdQManager() {
            vps = new LinkedList<VastProvider>();
            lock = new ReentrantLock();
            cond = lock.newCondition();
            verifyCond = lock.newCondition();
            adqpool = Executors.newFixedThreadPool(1);
        }
        void destroy() {
        }
        boolean fetchAd() {
            return fetchAd(O7VASTActivity2.vgData.settings.waitForAdSeconds);
        }
        synchronized boolean fetchAd(long wait) {
            return false;
        }
        /**
         * Appends an ad entry under the lock.
         */
        void injectInstreamAd(VastProvider instream) {
            lock.lock();
            try {
                long now = System.currentTimeMillis();
                vps.offer(instream);
                Logger.debug("==344==", "vps = " + vps);
            } finally {
                lock.unlock();
            }
        }
        /**
         * Blocks on the ad manager's future when no fresh ad is queued and queues the result
         * stamped now; returns false when nothing came back or the wait failed.
         */
        boolean fetchAd010() {
            boolean ret = true;
            boolean haveAd = haveAd();
            Logger.debug("==1400==", "haveAd = " + haveAd);
            if (!haveAd()) {
                Logger.debug("==1400==", "fetchAd");
                Future<VASTPlayer> fv = adManager.fetchAd();
                try {
                    VASTPlayer vp = fv.get();
                    Logger.debug("==992==", "ad vp = " + vp);
                    if (vp != null) {
                        lock.lock();
                        try {
                            long now = System.currentTimeMillis();
                            vps.offer(new CompletedVastProvider(now, vp));
                        } finally {
                            lock.unlock();
                        }
                    } else {
                        ret = false;
                    }
                } catch (InterruptedException e) {
                    ret = false;
                } catch (ExecutionException e) {
                    ret = false;
                }
            }
            return ret;
        }
        /**
         * Drops expired ads from the head while looking; with the default 300 s an ad queued at
         * time t is fresh until t + 300000 ms.
         */
        private boolean haveAd() {
            lock.lock();
            try {
                while (!vps.isEmpty()) {
                    VastProvider vp = vps.peek();
                    long now = System.currentTimeMillis();
                    if (now - vp.tm < O7VASTActivity2.vgData.settings.vastValidSeconds * 1000L) {
                        return true;
                    }
                    vps.poll();
                }
                return false;
            } finally {
                lock.unlock();
            }
        }
        /**
         * Returns the first fresh ad, discarding expired ones, and may start a background precache
         * after waitForAdSeconds; with none queued it fetches and tries again, recursing only
         * after a successful fetch.
         */
        VastProvider getAd() {
            Logger.debug("==1400==", "getAd");
            lock.lock();
            try {
                while (!vps.isEmpty()) {
                    VastProvider vp = vps.poll();
                    long now = System.currentTimeMillis();
                    if (now - vp.tm < O7VASTActivity2.vgData.settings.vastValidSeconds * 1000L) {
                        if (precacheAds()) {
                            new Thread() {
                                public void run() {
                                    try {
                                        sleep(O7VASTActivity2.vgData.settings.waitForAdSeconds * 1000L);
                                    } catch (InterruptedException e) {
                                    }
                                    Logger.debug("==1400==", "precaching the next ad");
                                    fetchAd();
                                }
                            }.start();
                        }
                        return vp;
                    }
                }
            } finally {
                lock.unlock();
            }
            Logger.debug("==992==", "no ad");
            if (!fetchAd()) {
                return null;
            }
            return getAd();
        }
        /**
         * Reads the default WebView user agent and destroys the view; any failure leaves userAgent
         * null.
         */
        void setupUserAgent() {
            try {
                WebView wv = new WebView(ctx.getApplicationContext());
                userAgent = wv.getSettings().getUserAgentString();
                wv.destroy();
            } catch (Exception e) {
            }
        }
    }

    private static class Video {
    }

    /**
     * Remembers which provider a VAST load belongs to.
     */
    private class O7VASTPlayer extends VASTPlayer {

        VastProvider vp;

        public O7VASTPlayer(Context context, VASTPlayerListener listener) {
            super(context, listener);
        }

        public void loadVideoWithData(String data, VastProvider vp) {
            this.vp = vp;
            super.loadVideoWithData(data);
        }

    }

    /**
     * Content entry whose VAST XML comes from a raw resource and whose player is created on first
     * use and then reused.
     */
    private class ResourceVastProvider extends VastProvider {

        private VASTPlayer vp;
        int resource;

        ResourceVastProvider(int resource, boolean disableUI) {
            this.resource = resource;
            this.disableUI = disableUI;
        }

        /**
         * readLine drops the line breaks, so the XML is joined into one line; on a read error the
         * text read so far is returned.
         */
        String getVastAsString() {

            StringBuilder sb = new StringBuilder();

            BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource)));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                Logger.error("==100==", ""+e, e);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.error("==100==", ""+e, e);
                }
            }

            return sb.toString();
        }

        @Override
        VASTPlayer getPlayer() {
            return vp;
        }

        @Override
        void setupVastPlayer(O7VASTActivity2 vastActivity) {
            // Once the VAST is loaded the stored player is reused and prepareVideo runs at once.
            if (vp != null) {
                Logger.debug("==950==", "VASTPlayer already available.");
                prepareVideo(this);
                return;
            }
            
            O7VASTPlayer ovp = new O7VASTPlayer(vastActivity, new VASTPlayer.VASTPlayerListener() {
                @Override
                public void vastReady() {
                    Logger.debug("==950==", "vastReady");
                    // prepareVideo runs only after the VAST has been parsed, since it reads the
                    // picked media file from the model.
                    prepareVideo(ResourceVastProvider.this);
                }

                @Override
                public void vastError(int arg0) {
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
            });
            vp = ovp;
            ovp.loadVideoWithData(getVastAsString());
        }

    }

    /**
     * MediaPlayer with per-player state: prepared flag, error count, watchdog, seek and buffering
     * counters, a CC flag and a finished flag read by the progress tick.
     */
    private class VastMediaPlayer extends MediaPlayer {

        boolean nextAlreadyPlayed;
        boolean isPrepared;
        /**
         * The CC selector opens only while this is true; it is set on the first position past 0
         * and on replay, and cleared when the call-to-action overlay shows.
         */
        boolean ccAllowed;
        int errorCount;

        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();
        private Condition startCond = lock.newCondition();

        private boolean finished;

        // Starts a thread that aborts playback unless stopWatchDog() is called within the limit.
        void startWatchDog() {
            Logger.debug("==950==", "watch dog starting");
            lock.lock();
            try {
                new Thread() {
                    public void run() {
                        lock.lock();
                        try {
                            startCond.signal();
                            // Waits up to watchDogLimitSeconds, 15 by default; no signal in that
                            // time means the player hung and abort runs.
                            if (!cond.await(vgData.settings.watchDogLimitSeconds, TimeUnit.SECONDS)) {
                                abort();
                            }
                        } catch (InterruptedException e) {
                        } finally {
                            lock.unlock();
                            Logger.debug("==950==", "watch dog done");
                        }
                    }
                }.start();
                startCond.await();
            } catch (InterruptedException e) {
            } finally {
                Logger.debug("==950==", "watch dog started");
                lock.unlock();
            }
        }
        /**
         * Wakes the waiting watchdog thread so it ends without aborting.
         */
        void stopWatchDog() {
            lock.lock();
            try {
                cond.signal();
            } finally {
                lock.unlock();
            }
        }
        /**
         * Runs on the watchdog thread; playNext posts the switch to the main thread.
         */
        void abort() {
            Logger.debug("==950==", "watch dog abort");
            reportErrorToGA("watch dog timeout trying to play " + (currVast.disableUI() ? "an ad" : (currVast.item != null && currVast.item.title != null) ? currVast.item.title : "an unknown video"));
            playNext();
        }

        /**
         * Returns 0 before prepare or when the player is in a state where the call throws, so
         * callers need not guard it.
         */
        @Override
        public int getDuration() {
            
            int dur = 0;
            
            if (isPrepared) {
                try {
                    dur = super.getDuration();
                } catch (IllegalStateException e) {
                }
            }

            return dur;
        }

        private int hide;
        /**
         * Once per player: the first position above 0 clears the spinner count and allows
         * subtitles.
         */
        void hideProgressBarMaybe(int pos) {
            if (pos > 0) {
                if (hide++ == 0) {
                    resetProgressBar();
                    ccAllowed = true;
                }
            }
        }
        void finish() {
            finished = true;
        }
        boolean isFinished() {
            return finished;
        }

        private int seeking;
        private void incSeekCnt() {
            this.seeking++;
        }
        private void decSeekCnt() {
            // Each finished seek also flags the tracking points, like the end of buffering below.
            seeking--;
            clearVideoTrackingPoints = true;
        }
        private boolean isSeeking() {
            return seeking > 0;
        }

        private boolean buffering;
        private void setBuffering(boolean buffering) {
            this.buffering = buffering;
            if (!buffering) {
                clearVideoTrackingPoints = true;
            }
        }
        private boolean isBuffering() {
            return buffering;
        }

        private boolean isBufferingOrSeeking() {
            return isSeeking() || isBuffering();
        }

        private boolean clearVideoTrackingPoints;
        private boolean clearVideoTrackingPoints() {
            boolean ret = false;
            if (clearVideoTrackingPoints) {
                clearVideoTrackingPoints = false;
            }
            return ret;
        }

    }

    /**
     * Transparent overlay over the video that routes taps: with the bar shown it resumes when
     * paused and pauses when playing; with the bar hidden it shows the bar for content or opens
     * the click-through for an ad.
     */
    @SuppressWarnings("all")
    private class ClickZone extends RelativeLayout {
        ImageButton play;
        public ClickZone() {
            super(O7VASTActivity2.this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            setLayoutParams(rlp);
            setVisibility(VISIBLE);
            setBackgroundColor(0x00000000);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currVast == null) {
                        return;
                    }
                    if (toolBar.isShown()) {
                        if (isPaused) {
                            play.performClick();
                        } else {
                            clickZone.showPlayButton();
                            pausePlayback();
                            reportPause();
                        }
                    } else if (!currVast.disableUI()) {
                        toolBar.show();
                    } else {
                        videoClicked();
                    }
                }
            });
            // Center play button, hidden until a pause shows it; its click resumes like the tool
            // bar's play button.
            class O7ImageButton extends ImageButton {
                O7ImageButton() {
                    super(O7VASTActivity2.this);
                    setBackgroundColor(0x00000000);
                    setScaleType(ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    Drawable d = getResources().getDrawable(R.drawable.vg010_play);
                    ((BitmapDrawable) d).setFilterBitmap(true);
                    setImageDrawable(d);
                    setVisibility(GONE);
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resumePlayback();
                            reportResume();
                            toolBar.enableTimer();
                        }
                    });
                }
            }
            play = new O7ImageButton();
            addView(play);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mw = MeasureSpec.getSize(widthMeasureSpec);
            int mh = MeasureSpec.getSize(heightMeasureSpec);
            int mwm = MeasureSpec.getMode(widthMeasureSpec);
            int mhm = MeasureSpec.getMode(heightMeasureSpec);
            RelativeLayout.LayoutParams blp = (LayoutParams) play.getLayoutParams();
            // The center button is a square a quarter of the overlay height: 600 px gives 150 px.
            blp.height = blp.width = mh / 4;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        void showPlayButton() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play.setVisibility(View.VISIBLE);
                }
            });
        }
        void hidePlayButton() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Subtitle lines stacked at the bottom center of the video; line views are reused and extras
     * hidden, and the bottom margin follows the tool bar so the text sits above it.
     */
    private class SubtitleFrame extends LinearLayout {
        private int textSize;
        private List<SubTextView> lines;
        SubtitleFrame() {
            super(O7VASTActivity2.this);
            setOrientation(VERTICAL);
            lines = new ArrayList<SubTextView>();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(lp);
        }
        class SubTextView extends TextView {
            SubTextView() {
                super(O7VASTActivity2.this);
                setMinLines(1);
                setMaxLines(2);
                setTextColor(Color.WHITE);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Text size is 1/28 of the shorter screen side: 1080 px gives about 38.6 px.
                float ts = Math.min(metrics.widthPixels, metrics.heightPixels) / 28f;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                setBackgroundColor(0x88000000);
                setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                setLayoutParams(lp);
            }
        }
        void setBottomMargin(int margin) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.bottomMargin = margin;
            setLayoutParams(params);
        }
        void setTextSize(int textSize) {
            this.textSize = textSize;
        }
        /**
         * Adds line views as needed and never removes them; lines beyond the current cue are set
         * to GONE.
         */
        void setText(final List<String> text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int i;
                    for (i = 0; i < text.size(); i++) {
                        while (i >= lines.size()) {
                            SubTextView tv = new SubTextView();
                            lines.add(tv);
                            addView(tv);
                        }
                        lines.get(i).setText(text.get(i));
                        lines.get(i).setVisibility(View.VISIBLE);
                    }
                    for (i = text.size(); i < lines.size(); i++) {
                        lines.get(i).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Text size is 60% of the given height: a 60 px bar gives 36 px text.
     */
    private class NextVideoTextView extends TextView {
        public NextVideoTextView(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // text size follows the height given by the parent
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height * 0.6f));
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Countdown bar for ads with the same width as the video (aligned to 1223) and a fixed 30 dp
     * height; it sits under the video when videos are disabled during ads and overlays its bottom
     * with a gradient otherwise.
     */
    private class AdInfoLayout extends RelativeLayout {

        private TextView text;
        private static final long COUNTDOWN_PERIOD_MILLIS = 1000;
        private long tmEnabled;
        private ScheduledFuture countDownTimer;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = (int) (30 * displayMetrics.density);
        private String nextVideoIn = getResources().getString(R.string.Next_video_in);
        private String seconds = getResources().getString(R.string.seconds);

        public AdInfoLayout() {
            super(O7VASTActivity2.this);
            RelativeLayout.LayoutParams w = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            w.addRule(RelativeLayout.ALIGN_LEFT, 1223);
            w.addRule(RelativeLayout.ALIGN_RIGHT, 1223);
            setLayoutParams(w);
            positionUnderVC();
            setup();
        }

        private void setup() {
            text = new NextVideoTextView(O7VASTActivity2.this) {
                {
                    setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                    lp.leftMargin = (int) (height*0.2f);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp0.addRule(RelativeLayout.CENTER_VERTICAL);
            text.setLayoutParams(lp0);
            addView(text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Height is fixed to 30 dp whatever the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));
        }

        /**
         * Creates the countdown tick on the first show, then shows the bar.
         */
        void show() {
            createCountDownTimer();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(RelativeLayout.VISIBLE);
                }
            });
        }

        void hide() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(RelativeLayout.GONE);
                }
            });
        }

        void positionAtBottomOfVC() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                    lp.addRule(RelativeLayout.BELOW, 0);
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, 1223);
                    Drawable d = getResources().getDrawable(R.drawable.vg010_gradient);
                    setBackgroundDrawable(d);
                }
            });
        }

        void positionUnderVC() {
            if (disableVGOnAds()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                        lp.addRule(RelativeLayout.BELOW, 1223);
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        setBackgroundDrawable(null);
                    }
                });
            }
            else {
                positionAtBottomOfVC();
            }
        }

        /**
         * Adds the end-card time before formatting: 12300 ms left with a 2 s end card gives 14300,
         * which rounds up to "00:15".
         */
        void setTime(long t) {
            setTime(formatInterval(t + getAdEndCardDurationSeconds() * 1000));
        }
        void setTime(final String t) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    text.setText(nextVideoIn + " - " + t + " " + seconds);
                }
            });
        }

        void enableCountDownTimer() {
            tmEnabled = System.currentTimeMillis();
        }

        void disableCountDownTimer() {
            tmEnabled = 0;
        }
        /**
         * Creates the tick once on the main thread; it counts down only while tmEnabled is nonzero
         * and stops itself once the time is more than the end-card duration plus one second past
         * zero, which with 2 s means below -3000 ms.
         */
        private void createCountDownTimer() {
            mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (countDownTimer == null) {
                            countDownTimer = timer.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    if (tmEnabled != 0) {
                                        long n = System.currentTimeMillis();
                                        // Half a period is taken off so each shown second is the
                                        // rounded middle of its one-second tick.
                                        long t = tmEnabled - n - COUNTDOWN_PERIOD_MILLIS / 2;
                                        if (t < -(getAdEndCardDurationSeconds() + 1) * 1000) {
                                            disableCountDownTimer();
                                        } else {
                                            setTime(t);
                                        }
                                    }
                                }
                            }, 0, COUNTDOWN_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            );

        }

    }

    /**
     * Overlay shown when content ends: either the next video's title with a play button and an
     * autoplay countdown, or a promo button when the finished item has both a promo URL and text.
     */
    private class CallToAction extends RelativeLayout {
        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();
        View space010;
        TextView upNext;
        View space020;
        TextView title;
        View space030;
        ImageButton play;
        Button download;

        public CallToAction() {
            super(O7VASTActivity2.this);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            setLayoutParams(lp);
            setVisibility(RelativeLayout.GONE);

            setBackgroundColor(0xdd000000);
            setOnClickListener(new OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       // swallow clicks so they don't reach the views underneath
                                   }
                               }
            );
            // Spacers chain the column with BELOW rules: spacer 1113, "Up next" 1111, spacer 1114,
            // title 1112, spacer 1115, then the play or download button.
            space010 = new View(O7VASTActivity2.this) {
                {
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(ALIGN_PARENT_TOP);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    setId(1113);
                }};
            addView(space010);

            upNext = new TextView(O7VASTActivity2.this) {
                {
                    setGravity(Gravity.CENTER);
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(BELOW, 1113);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    setTextColor(0xffffffff);
                    setId(1111);
                    setMinLines(1);
                    setMaxLines(2);
                    setEllipsize(TextUtils.TruncateAt.END);

                }};
            upNext.setText(getResources().getString(R.string.Up_next));
            addView(upNext);

            space020 = new View(O7VASTActivity2.this) {
                {
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(BELOW, 1111);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    setId(1114);
                }};
            addView(space020);

            title = new TextView(O7VASTActivity2.this) {
                {
                    setGravity(Gravity.CENTER);
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(BELOW, 1114);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    setTextColor(0xffffffff);
                    setId(1112);
                    setMinLines(1);
                    setMaxLines(2);
                    setEllipsize(TextUtils.TruncateAt.END);
                }};
            addView(title);

            space030 = new View(O7VASTActivity2.this) {
                {
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(BELOW, 1112);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    setId(1115);
                }};
            addView(space030);
            class O7ImageButton extends ImageButton {
                O7ImageButton() {
                    super(O7VASTActivity2.this);
                    setBackgroundColor(0x0);
                    setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(BELOW, 1115);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    Drawable d = getResources().getDrawable(R.drawable.vg010_play);
                    ((BitmapDrawable) d).setFilterBitmap(true);
                    setImageDrawable(d);
                    setOnClickListener(new OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               playNext();
                                           }
                                       }
                    );
                }
            }

            play = new O7ImageButton();
            addView(play);

            class BgndImageButton extends Button {
                BgndImageButton() {
                    super(O7VASTActivity2.this);
                    setBackgroundColor(0x0);
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(BELOW, 1115);
                    lp.addRule(CENTER_IN_PARENT);
                    setLayoutParams(lp);
                    Drawable d = getResources().getDrawable(R.drawable.vg010_btnbgnd);
                    setBackgroundDrawable(d);
                    setText("DOWNLOAD");
                    setTextColor(0xffffffff);
                    setVisibility(View.GONE);
                }
            }

            download = new BgndImageButton();
            addView(download);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int wmm = MeasureSpec.getMode(widthMeasureSpec);
            int hmm = MeasureSpec.getMode(heightMeasureSpec);
            Logger.debug("==980==", "parentWidth = " + width);
            Logger.debug("==980==", "parentWidthMode = " + wmm);
            Logger.debug("==980==", "parentHeight = " + height);
            Logger.debug("==980==", "parentHeightMode = " + hmm);
            // Sizes follow the overlay height: at 600 px "Up next" is 40 px, the title and button
            // text 60 px, the play button 150 px and each spacer 30 px.
            upNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/15.0f);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/10.0f);
            download.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/10.0f);
            LayoutParams params = (LayoutParams) play.getLayoutParams();
            params.width = params.height = height/4;
            params = (LayoutParams) space010.getLayoutParams();
            params.width = params.height = height/20;
            params = (LayoutParams) space020.getLayoutParams();
            params.width = params.height = height/20;
            params = (LayoutParams) space030.getLayoutParams();
            params.width = params.height = height/20;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Reads the item at the checked position, the video that just ended, to decide between
         * promo and autoplay; subtitles are turned off for the overlay.
         */
        void show() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int pos = listView.getCheckedItemPosition();
                    final String promoText = playList.get(pos).item.promoText;
                    final String promoUrl = playList.get(pos).item.promoUrl;
                    mediaPlayer.ccAllowed = false;
                    if (promoUrl != null && promoText != null) {
                        title.setText(playList.get(pos).item.title);
                        upNext.setVisibility(View.INVISIBLE);
                        download.setText(promoText);
                        download.setVisibility(View.VISIBLE);
                        play.setVisibility(View.GONE);
                        download.setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                // Autoplay is cancelled before moving on, so the
                                                                // countdown cannot start another switch.
                                                                abortAutoPlay();
                                                                playNext();
                                                                Intent promoIntent = new Intent("android.intent.action.VIEW", Uri.parse(promoUrl));
                                                                startActivity(promoIntent);
                                                                reportPromoClick(currVast);
                                                            } catch (Exception e) {
                                                                Logger.debug("==944==", "" + e, e);
                                                            }
                                                        }
                                                    }
                        );
                    } else  {
                        title.setText(getNextTitle());
                        upNext.setVisibility(View.VISIBLE);
                        download.setVisibility(View.GONE);
                        play.setVisibility(View.VISIBLE);
                        // Only the non-promo branch counts down to autoplay.
                        startAutoplayCountdown();
                    }

                    getNextVastProvider();
                    setVisibility(RelativeLayout.VISIBLE);
                }
            });
        }

        /**
         * Wakes a waiting autoplay thread so it returns without playing; with no thread waiting
         * the signal is lost, which is harmless.
         */
        private void abortAutoPlay() {
            lock.lock();
            try {
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        void hide() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(RelativeLayout.GONE);
                    abortAutoPlay();
                    toolBar.hideCCSelector();
                }
            });
        }

        /**
         * Uses the same start handshake as the watchdog, so the calling UI thread blocks only
         * until the thread is waiting; after autoPlayDelaySeconds, 5 by default, autoPlay runs
         * unless hide or the download button signals first.
         */
        private void startAutoplayCountdown() {
            final Condition startCond = lock.newCondition();
            lock.lock();
            try {
                new Thread() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            startCond.signal();
                            if (!cond.await(vgData.settings.autoPlayDelaySeconds, TimeUnit.SECONDS)) {
                                autoPlay();
                            }
                        } catch (InterruptedException e) {
                        } finally {
                            lock.unlock();
                        }
                    }
                }.start();
                startCond.await();
            } catch (InterruptedException e1) {
            } finally {
                lock.unlock();
            }
        }

        /**
         * Skips when the player is gone, for example after the surface was destroyed.
         */
        private void autoPlay() {
            Logger.debug("==950==", "autoPlay");
            if (mediaPlayer == null) {
                return;
            }
            playNext();
        }
    }
    private ImageManager imageManager;
    /**
     * Every row view the adapter has handed out, so notifyDataSetChanged can reset all thumbnail
     * sizes.
     */
    private Set<ListItem> listItems = new HashSet<ListItem>();

    /**
     * Bottom control bar with a fixed 50 dp height and id 1231 (the CC list is placed above it);
     * show and hide run through a single-thread pool so animations do not overlap, and a timer
     * auto-hides it.
     */
    private class ToolBarLayout extends RelativeLayout {

        private boolean useTimer;
        private Timer timer;
        private CCListView ccList;
        private FrameLayout ccBgnd;
        private boolean disabled;
        private boolean autoHideDisabled;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        /**
         * Example: at density 2 the bar is 100 px tall.
         */
        int toolBarHeight = (int) (50 * displayMetrics.density);

        private ExecutorService tpool;

        @Override
        protected void finalize() {
            tpool.shutdownNow();
        }
        
        
        public ToolBarLayout() {
            super(O7VASTActivity2.this);
            tpool = Executors.newFixedThreadPool(1);

            Drawable d = getResources().getDrawable(R.drawable.vg010_gradient);
            setBackgroundDrawable(d);

            setId(1231);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (changed) {

                // Rows narrower than 1024 px hide the duration counter to leave room for the seek
                // bar.
                if (right - left < 1024) {
                    duration.setVisibility(View.GONE);

                } else {
                    duration.setVisibility(View.VISIBLE);

                }
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY));
        }

        void initTimer() {
            useTimer = true;
        }

        void show() {
            show(true);
        }

        /**
         * Goes through tpool, so it runs after any hide animation in progress; the subtitle frame
         * is then raised by the bar height.
         */
        void show(final boolean useTimerThisTime) {

            tpool.execute(new Runnable() {

                public void run() {

                    runOnUiThread(new Runnable() {

                        public void run() {
                            if (useTimerThisTime) {
                                enableTimer();
                            }

                            setVisibility(View.VISIBLE);

                            subFrame.setBottomMargin(getHeight());

                        }
                    });

                }
            });
        }

        /**
         * Slides the bar down in 10 steps of 25 ms by growing its top margin with bottom alignment
         * removed, then hides it and restores the layout; a 100 px bar moves 10 px per step.
         */
        void hide() {
            tpool.execute(new Runnable() {

                public void run() {
                    // slides the bar down in ten steps before hiding it
                    class SlideState {
                        int top = getTop();
                        int h = getHeight();
                    }
                    final SlideState c = new SlideState();

                    int dh = c.h / 10;
                    for (int i = 0; i < 10; ++i) {
                        // A bar that has not been laid out (height 0) skips the slide.
                        if (c.h <= 0)
                            break;
                        c.top += dh;
                        runOnUiThread(new Runnable() {

                            public void run() {
                                RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
                                params.topMargin = c.top;
                                params.addRule(ALIGN_PARENT_BOTTOM, 0);
                                setLayoutParams(params);
                            }
                        });

                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                        }
                    }
                    runOnUiThread(new Runnable() {

                        public void run() {
                            setVisibility(View.INVISIBLE);

                            RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
                            params.topMargin = 0;
                            params.addRule(ALIGN_PARENT_BOTTOM);
                            setLayoutParams(params);

                            subFrame.setBottomMargin(0);
                        }
                    });

                }
            });
        }

        /**
         * Removes the seek-bar cover; the disabled flag also blocks auto-hide and the CC selector.
         */
        void enable() {
            runOnUiThread(new Runnable() {

                public void run() {
                    disabledSeekBar.setVisibility(View.GONE);
                    disabled = false;
                }
            });
        }

        void disable() {
            runOnUiThread(new Runnable() {

                public void run() {
                    disabledSeekBar.setVisibility(View.VISIBLE);
                    disabled = true;
                }
            });
        }

        /**
         * Restarts auto-hide: after toolBarHideDelaySeconds, 3 by default, the bar hides unless
         * paused, disabled or with auto-hide turned off; the Timer thread only calls hide, which
         * queues the work on tpool.
         */
        void enableTimer() {

            runOnUiThread(new Runnable() {

                @SuppressWarnings("deprecation")
                public void run() {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (useTimer) {
                        timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                if (!isPaused && !disabled && !autoHideDisabled)
                                    hide();
                            }
                        }, vgData.settings.toolBarHideDelaySeconds * 1000L);
                    }
                }
            });
        }

        void disableTimer() {

            runOnUiThread(new Runnable() {

                public void run() {
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = null;
                }
            });
        }

        void enableAutoHide() {

            runOnUiThread(new Runnable() {

                public void run() {
                    autoHideDisabled = false;
                }
            });
        }

        void disableAutoHide() {

            runOnUiThread(new Runnable() {

                public void run() {
                    autoHideDisabled = true;
                }
            });
        }

        /**
         * Language code the user last chose, or null when none is stored.
         */
        private String getCCPref() {
            SharedPreferences prefs = getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);

            return prefs.getString("preferred-cc", null);
        }

        /**
         * Opens the language list when it is not shown, the bar is enabled, the item has subtitles
         * and the player allows CC; a full-size background added first closes it on an outside
         * tap.
         */
        private void showCCSelector() {
            if ((ccList == null || !ccList.isShown()) && !disabled && currVast != null && currVast.item != null
                    && currVast.item.subtitles != null && mediaPlayer.ccAllowed) {

                ccBgnd = new FrameLayout(O7VASTActivity2.this);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);

                ccBgnd.setLayoutParams(params);
                ccBgnd.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideCCSelector();
                    }

                });

                videoContainer.addView(ccBgnd);

                // The list and its frame are built once per tool bar and reused; later opens add
                // the same frame back.
                if (ccList == null) {
                    ccList = new CCListView();
                    ccList.setup(currVast.item.subtitles.keySet());

                    Rect ccrect = new Rect();
                    ccBtn.getGlobalVisibleRect(ccrect);

                    Rect vcrect = new Rect();
                    videoContainer.getGlobalVisibleRect(vcrect);
                    // Right margin from the container's right edge to the button's right edge, so
                    // the list's right edge lines up with the CC button.
                    int rightMargin = vcrect.right - ccrect.right;

                    // List width is half the shorter screen side.
                    int minSize = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2f);

                    FrameLayout fl = new FrameLayout(O7VASTActivity2.this);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(minSize,
                            LayoutParams.WRAP_CONTENT);
                    params1.addRule(ABOVE, 1231);
                    params1.addRule(ALIGN_PARENT_RIGHT);
                    params1.rightMargin = rightMargin;
                    fl.setLayoutParams(params1);
                    fl.addView(ccList);
                }
                // Marks the saved language before the list is shown, without treating it as a user
                // choice.
                ccList.setPreferredCC();
                videoContainer.addView((View) ccList.getParent());
                toolBar.show();
                toolBar.disableAutoHide();

                ccBtn.setEnabled(false);
            }
        }

        /**
         * Closes the list and its background and gives back auto-hide and the CC button.
         */
        private void hideCCSelector() {
            if (ccList != null && ccList.isShown()) {
                toolBar.enableAutoHide();
                toolBar.enableTimer();
                videoContainer.removeView((View) ccList.getParent());
                videoContainer.removeView(ccBgnd);
                ccBgnd.setOnClickListener(null);
                ccBtn.setEnabled(true);
            }
        }

        /**
         * With CC on, the duration sits left of the CC button; disableCCBtn moves it next to the
         * full-screen frame so no gap is left.
         */
        void enableCCBtn() {
            RelativeLayout.LayoutParams params = (LayoutParams) ccBtn.getLayoutParams();
            params.addRule(LEFT_OF, 1226);
            ccBtn.setLayoutParams(params);
            ccBtn.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params1 = (LayoutParams) duration.getLayoutParams();
            params1.addRule(LEFT_OF, 1232);
            duration.setLayoutParams(params1);
        }

        void disableCCBtn() {
            RelativeLayout.LayoutParams params = (LayoutParams) ccBtn.getLayoutParams();
            params.addRule(LEFT_OF, 0);
            ccBtn.setLayoutParams(params);
            ccBtn.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params1 = (LayoutParams) duration.getLayoutParams();
            params1.addRule(LEFT_OF, 1226);
            duration.setLayoutParams(params1);
        }

        private class CCListView extends ListView {

            private CCAdapter ccAdapter = new CCAdapter();

            CCListView() {
                super(O7VASTActivity2.this);
                setAdapter(ccAdapter);
                setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                setBackgroundColor(0xdd000000);
                setScrollingCacheEnabled(false);
            }

            void setChecked(int checked) {
                this.ccAdapter.setChecked(checked);
            }

            /**
             * Rebuilds the language entries for the new current video; prepareVideo calls it on
             * each switch.
             */
            void reset() {
                if (currVast.item != null && currVast.item.subtitles != null) {
                    ccList.setup(currVast.item.subtitles.keySet());
                }
            }

            void setup(Set<String> langs) {
                ccAdapter.setup(langs);
            }

            private void setPreferredCC() {
                ccAdapter.setPreferredCC();
            }

        }

        /**
         * Position 0 holds the "None" label and position n holds codes[n-1]; languages without a
         * string resource are left out.
         */
        private class CCAdapter extends ArrayAdapter<String> {
            private List<String> codes;
            private int checked;

            CCAdapter() {
                super(O7VASTActivity2.this, 0);
            }

            void setup(Set<String> langs) {
                clear();

                codes = new ArrayList<String>();

                // getIdentifier returns 0 when no resource has that name.
                int res = getResources().getIdentifier("None", "string", getPackageName());

                if (res != 0) {
                    add(getResources().getString(res));

                }

                for (String lang : langs) {
                    res = getResources().getIdentifier(lang, "string", getPackageName());

                    if (res != 0) {
                        add(getResources().getString(res));
                        codes.add(lang);
                    }
                }
            }

            /**
             * Reuses convertView; the checked state is applied through setCheckedFromAdapter so it
             * is not taken as a user choice.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                CCListItem view = (CCListItem) convertView;

                if (view == null) {
                    view = new CCListItem();

                }

                view.setText((String) getItem(position));
                view.pos = position;
                view.setCheckedFromAdapter(checked == position);

                return view;
            }

            /**
             * False while setPreferredCC runs, so restoring the saved choice neither rewrites it
             * nor reports it.
             */
            private boolean isUser = true;

            /**
             * 0 turns subtitles off; any other position loads that language, and for user choices
             * the preference is stored or cleared.
             */
            void setChecked(int checked) {
                this.checked = checked;
                notifyDataSetChanged();
                if (checked == 0) {
                    ccManager.disableSubtitles(currVast);
                    if (isUser) {
                        clearCCPref();
                        reportCCOff();
                    }
                } else {
                    // Example: position 2 loads codes.get(1).
                    ccManager.getSubtitles(codes.get(checked - 1), currVast);
                    if (isUser) {
                        storeCCPref(codes.get(checked - 1));
                        reportCCOn();
                    }
                }
            }

            private void clearCCPref() {
                SharedPreferences prefs = getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("preferred-cc");
                editor.commit();

            }

            private void storeCCPref(String cc) {
                SharedPreferences prefs = getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferred-cc", cc);
                editor.commit();
            }

            /**
             * No saved language selects "None"; a saved language this video does not offer changes
             * nothing.
             */
            private void setPreferredCC() {
                isUser = false;
                try {
                    String cc = getCCPref();

                    if (cc == null) {
                        setChecked(0);
                    } else {
                        int i = codes.indexOf(cc);
                        if (i >= 0) {
                            setChecked(i + 1);
                        }
                    }
                } finally {
                    isUser = true;
                }

            }
        }

        /**
         * Checkable row; isUser drops below 1 while the adapter sets the state, so only a real tap
         * selects in the list and closes the selector.
         */
        private class CCListItem extends LinearLayout {

            private ImageView cb;
            private TextView tv;

            private int pos;
            private boolean checked;

            private int isUser = 1;

            CCListItem() {
                super(O7VASTActivity2.this);
                cb = new ImageView(O7VASTActivity2.this);
                tv = new TextView(O7VASTActivity2.this);
                tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                float textSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 28f;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv.setTextColor(Color.WHITE);

                // The check image is 1.5 times the text size.
                LayoutParams params = new LayoutParams((int) (1.5f * textSize), (int) (1.5f * textSize));
                cb.setLayoutParams(params);
                addView(cb);
                addView(tv);
                setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the row already checked does nothing.
                        if (!checked)
                            setChecked(true);
                    }
                });

                cb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            public boolean isChecked() {
                return checked;
            }

            public void setChecked(boolean checked) {
                this.checked = checked;
                if (checked) {
                    if (isUser > 0) {
                        ccList.setChecked(pos);
                        hideCCSelector();
                    }
                }
                setupState();

            }

            public void toggle() {
            }

            void setText(String text) {
                tv.setText(text);
            }

            void setupState() {
                if (checked) {
                    Drawable d = getResources().getDrawable(android.R.drawable.checkbox_on_background);
                    cb.setImageDrawable(d);
                    tv.setTextColor(Color.WHITE);
                } else {
                    Drawable d = getResources().getDrawable(android.R.drawable.checkbox_off_background);
                    cb.setImageDrawable(d);
                    tv.setTextColor(Color.GRAY);
                }
            }

            public void setCheckedFromAdapter(boolean checked) {
                isUser--;
                try {
                    setChecked(checked);
                } finally {
                    isUser++;
                }
            }
        }

    }

    /**
     * Row adapter whose strings are only placeholders: each row reads title, description, duration
     * and thumbnail from playList at its position and requests the image.
     */
    private class VideoListAdapter extends ArrayAdapter<String> {

        VideoListAdapter() {
            super(O7VASTActivity2.this, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem view = (ListItem) convertView;

            if (view == null) {
                view = new ListItem();
            }
            // Recorded so notifyDataSetChanged can reset the row's thumbnail size.
            listItems.add(view);

            view.setTitle(playList.get(position).item.title);
            view.setDescription(playList.get(position).item.description);
            view.setDuration(playList.get(position).item.duration);

            view.setImageUrl(playList.get(position).item.thumbnailUrl);

            imageManager.setupImage(view);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (ListItem view : listItems) {
                view.notifyResize();
            }
        }

        /**
         * Rows are disabled while an unskippable ad plays.
         */
        @Override
        public boolean isEnabled(int position) {
            return (currVast == null || currVast.canSkip()) ? super.isEnabled(position) : false;
        }
    }

    /**
     * Gallery row: thumbnail on the left, title and description on the right and duration over the
     * thumbnail's bottom-right corner; text sizes follow the thumbnail height measured in the
     * previous pass.
     */
    private class ListItem extends RelativeLayout implements Checkable, ImageRequestListener {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        private TextView title;
        private TextView description;
        private TextView time;
        private String thumbUrl;
        private O7ImageView thumb;
        private boolean checked;

        private int width;

        private static final int thumbId = 2222, titleId = 2223;

        ListItem() {
            super(O7VASTActivity2.this);
            setBackgroundColor(Color.WHITE);
            int pad = (int) (10 * displayMetrics.density);
            setPadding(pad, pad, pad, pad);

            thumb = new O7ImageView();
            addView(thumb);

            title = new TextView(O7VASTActivity2.this) {
                {
                    setMinLines(1);
                    setMaxLines(2);
                    setEllipsize(TextUtils.TruncateAt.END);
                    setId(titleId);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
                    // Title text is a quarter of the thumbnail height: a 180 px thumbnail gives 45
                    // px titles, 30 px descriptions and 18 px side padding.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (thumb.getMeasuredHeight()/4));
                    int pad = thumb.getMeasuredHeight()/10;
                    setPadding(pad, 0, pad, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.RIGHT_OF, thumbId);
            title.setLayoutParams(params);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextColor(Color.BLACK);
            addView(title);

            description = new TextView(O7VASTActivity2.this) {
                {
                    setMinLines(1);
                    setMaxLines(2);
                    setEllipsize(TextUtils.TruncateAt.END);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (thumb.getMeasuredHeight()/6));
                    int pad = thumb.getMeasuredHeight()/10;
                    setPadding(pad, 0, pad, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -1);
            params1.addRule(RelativeLayout.RIGHT_OF, thumbId);
            params1.addRule(RelativeLayout.BELOW, titleId);
            description.setLayoutParams(params1);
            description.setBackgroundColor(Color.TRANSPARENT);
            description.setTextColor(0xffa2a2a2);
            addView(description);

            FrameLayout bl = new FrameLayout(O7VASTActivity2.this) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    int pad = thumb.getMeasuredHeight() / 20;
                    setPadding(0, 0, pad, pad);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-2, -2);
            params2.addRule(RelativeLayout.ALIGN_RIGHT, thumbId);
            params2.addRule(RelativeLayout.ALIGN_BOTTOM, thumbId);
            bl.setLayoutParams(params2);

            time = new TextView(O7VASTActivity2.this) {
                {
                    setGravity(Gravity.CENTER);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                    Logger.debug("==950==", "thumb getMeasuredHeight = " + thumb.getMeasuredHeight());
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (thumb.getMeasuredHeight()/6));
                    int pad = thumb.getMeasuredHeight()/20;
                    setPadding(pad, 0, pad, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(-2, -2);
            time.setLayoutParams(params3);
            time.setBackgroundColor(0x88000000);
            time.setTextColor(Color.WHITE);
            bl.addView(time);

            addView(bl);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // Stored before the children are measured, because the thumbnail's onMeasure reads it.
            width = widthSize;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        void setTitle(String title) {
            this.title.setText(title);
        }

        void setDescription(String description) {
            this.description.setText(description);
        }

        /**
         * Item durations are in seconds: 125 shows "02:05".
         */
        void setDuration(int duration) {
            this.time.setText(formatInterval(duration * 1000));
        }

        void notifyResize() {
            thumb.resetLayoutParams();
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean b) {
            Logger.debug("==950==", "checked = " + b);
            checked = b;
            setupBgColor();
        }

        @Override
        public void toggle() {
            checked = !checked;
            Logger.debug("==950==", "checked = " + checked);
            setupBgColor();
        }

        void setupBgColor() {
            if (!checked) {
                setBackgroundColor(Color.WHITE);
            } else {
                setBackgroundColor(0xffeeeeee);
            }
        }

        /**
         * A recycled row given a different URL clears the old picture at once, so it is not shown
         * next to the new title.
         */
        void setImageUrl(String url) {
            Logger.debug("==960==", "set image url = " + url + ", this = " + this);
            Logger.debug("==960==", "prev image url = " + thumbUrl);
            if (thumbUrl != null) {
                if (!thumbUrl.equals(url)) {
                    resetThumb(thumbUrl);
                }
            }
            thumbUrl = url;
        }

        void resetThumb(final String url) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.debug("==960==", "Resetting image = " + url);
                    thumb.setImageBitmap(null);
                }

            });
        }

        private long timestamp;

        @Override
        public String getImageUrl() {
            return thumbUrl;
        }

        @Override
        public void setRequestTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Drops stale bytes on the delivery thread and again on the UI thread, since a new request
         * may arrive in between; returns false only when the bytes do not decode.
         */
        @Override
        public boolean deliverImage(final long timestamp, byte[] bytes) {
            Logger.debug("==960==", "deliverImage 010 = " + ListItem.this);
            if (timestamp != this.timestamp) {
                Logger.debug("==960==", "Stale image delivered");
                return true;
            } else {
                Logger.debug("==960==", "deliverImage 020 = " + ListItem.this);
                final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp == null) {
                    return false;
                } else {
                    Logger.debug("==960==", "deliverImage 030 = " + ListItem.this);
                    post(new Runnable() {

                        @Override
                        public void run() {
                            Logger.debug("==960==", "deliverImage 040 = " + ListItem.this);
                            if (timestamp != ListItem.this.timestamp) {
                                Logger.debug("==960==", "Stale image not displayed");
                                return;
                            }
                            // Sets the picture only while the thumbnail is empty, so a row keeps
                            // its first image until resetThumb clears it.
                            if (thumb.getDrawable() == null || (((BitmapDrawable)thumb.getDrawable()).getBitmap()) == null) {
                                Logger.debug("==960==", "deliverImage 050 = " + ListItem.this);
                                thumb.setImageBitmap(bmp);
                            }
                        }

                    });
                }
            }
            return true;
        }

        class O7ImageView extends ImageView {

            O7ImageView() {
                super(O7VASTActivity2.this);
                // A 16:9 box 100 dp tall: at density 2 that is 355x200 px.
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams((int)(100 * displayMetrics.density * 16/9), (int)(100 * displayMetrics.density));
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                setLayoutParams(params);
                setBackgroundColor(Color.TRANSPARENT);
                setScaleType(ScaleType.CENTER_CROP);
                setId(thumbId);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int h;
                int iw = ((ListItem) getParent()).width;
                // Thumbnail takes at most a third of the item width, at 16:9
                if (widthSize >= iw / 3) {
                    widthSize = iw / 3;
                }
                h = (int) (widthSize * 9f / 16f);
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }

            void resetLayoutParams() {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) getLayoutParams();
                params.width = (int)(100 * displayMetrics.density * 16/9);
                params.height = (int)(100 * displayMetrics.density);
                setLayoutParams(params);
            }
        }
    }

    /**
     * Title strip under the video; in portrait its height is 120 dp capped at a third of the video
     * height, and in landscape it takes the height it is given.
     */
    private class Label extends RelContainer {

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        final int toolBarHeight = (int)(120 * displayMetrics.density);

        private TextView textView = new TextView(O7VASTActivity2.this) {
            {
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                setTextColor(Color.BLACK);
                setMinLines(1);
                setMaxLines(2);
                setEllipsize(TextUtils.TruncateAt.END);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(-1, -1);
                setLayoutParams(params);
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                final String TAG = "==950==";
                Logger.debug(TAG, "onSizeChanged");
                super.onSizeChanged(w, h, oldw, oldh);
                // Text is 30% of the height, capped at 36 dp: a 300 px strip at density 2 gives 90
                // px, cut down to 72.
                float size = h * .3f;
                float max = 36 * Label.this.displayMetrics.density;
                if (size > max) {
                    Logger.debug(TAG, "Reducing fonts " + size + " to " + max);
                    size = max;
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)size);
                int pad = (int)(15 * Label.this.displayMetrics.density);
                setPadding(pad, (int) (0.1f * h), pad, (int) (0.1f * h));
            }
        };

        public Label() {
            super();
            addView(textView);
            setup();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();

            // Example: with a 607 px video at density 2 the 240 px strip is cut down to 202.
            super.onMeasure(widthMeasureSpec, isLandscape ? heightMeasureSpec :
                    MeasureSpec.makeMeasureSpec(toolBarHeight > params.height/3 ? params.height/3 : toolBarHeight,
                            MeasureSpec.EXACTLY));
        }

        void setText(final String text) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    textView.setText(text);
                }
            });
        }
    }

    /*
     * Holds its children in a frame, with a cover view that can be shown
     * on top to block touches.
     */
    private class RelContainer extends RelativeLayout {

        /**
         * Children are added to this frame through the overridden addView; the cover goes in last
         * in setup, so it is drawn on top.
         */
        private FrameLayout fl = new FrameLayout(O7VASTActivity2.this) {
            {
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(-1, -1);
                setLayoutParams(params);
            }
        };

        private View cover = new View(O7VASTActivity2.this) {
            {
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(-1, -1);
                setLayoutParams(params);
                setVisibility(View.GONE);
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        };

        public RelContainer() {
            super(O7VASTActivity2.this);
            super.addView(fl);
        }

        /**
         * Only the one-argument addView is redirected into the frame.
         */
        @Override
        public void addView(View view) {
            fl.addView(view);
        }

        /**
         * Must be called after the content is added so the cover ends up on top; onCreate does so
         * for the list and the Label constructor for the label.
         */
        void setup() {
            fl.addView(cover);
        }

        /**
         * The dark cover is used only when videos are disabled during ads, and the transparent
         * pair only when they are not, so in each setup one pair acts: with the default true
         * setting, disable and enable do nothing.
         */
        void disable() {
            if (disableVGOnAds()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cover.setBackgroundColor(0xdd000000);
                        cover.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        void enable() {
            if (disableVGOnAds()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cover.setVisibility(View.GONE);
                    }
                });
            }
        }

        void disableTransparently() {
            if (!disableVGOnAds()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cover.setBackgroundColor(0);
                        cover.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        void enableTransparently() {
            if (!disableVGOnAds()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cover.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * The gallery counts as running only while the activity is resumed and its window has focus;
     * pause010 and resume010 are called only on a change, so a dialog taking focus pauses and its
     * closing resumes.
     */
    private class DetectFG {

        private boolean appResumed;
        private boolean appRunning;

        private void pauseOrResumeMaybe() {
            boolean hasFocus = hasWindowFocus();
            if (appRunning) {
                if (!(hasFocus && appResumed)) {
                    // app backgrounded or paused
                    appRunning = false;
                    pause010();
                }
            } else {
                if (hasFocus && appResumed) {
                    // app foregrounded and resumed
                    appRunning = true;
                    resume010();
                }
            }
        }

        private void onResume() {
            appResumed = true;
            pauseOrResumeMaybe();
        }

        private void onPause() {
            appResumed = false;
            pauseOrResumeMaybe();
        }

        private void onWindowFocusChanged() {
            pauseOrResumeMaybe();
        }

        private boolean isAppRunning() {
            return appRunning;
        }
    }
    /**
     * Ad sources by lowercase name, matched against the names from the ad manager; onCreate
     * registers "adx".
     */
    private Map<String,InstreamAd> adProviders = new HashMap<String,InstreamAd>();
    private DetectFG fgCheck = new DetectFG();

    /**
     * Fetches an ad on its own thread after delayBeforeFetchingNextAdSeconds, trying providers in
     * the ad manager's order and stopping at the first that loads; the running counter lets only
     * one fetch run at a time.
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
                    synchronized (AdHandler.this) {
                        // A fetch already in progress drops this request.
                        if (running > 0) return;
                        ++running;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.debug("==344==", "Fetching an ad.");
                                List<String> adProvidersList = adManager.getAdProvidersList();
                                Logger.debug("==344==", "adProvidersList = "+adProvidersList);
                                for (String adProviderName : adProvidersList) {
                                    if (adProviderName != null) {
                                        InstreamAd adProvider = adProviders.get(adProviderName.toLowerCase(Locale.US));
                                        if (adProvider != null && adProvider.fetchAd())
                                            return;
                                    }
                                }
                            } finally {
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
     * Base for ad sources whose loadAd blocks its thread until the ad loads, fails or the timeout
     * passes; it must run off the main thread, since it waits for a runnable posted to that
     * thread.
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

            // Cleared before each load so haveAd reports only this attempt.
            adLoaded = false;
            lock.lock();
            try {
                // No load while the app is in the background.
                if (!fgCheck.isAppRunning()) {
                    Logger.debug("==344==", "Not fetching an ad, app in bg.");
                    return;
                }
                mainHandler.post(startCallback);
                try {
                    // Returns when signalAdLoaded or signalAdError wakes it, or after
                    // AD_REFRESH_TIMEOUT milliseconds.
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

        void signalAdError() {
            Logger.debug("==344==", "signalAdError");
            lock.lock();
            try {
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        boolean haveAd() {
            return adLoaded;
        }
    }

    /**
     * Ad source built on VideoPlayerController: fetchAd creates the controller and waits for
     * adLoaded, which makes an InstreamVastProvider the available ad; later startAd starts the ads
     * manager, and when loadAd(url) is called the URL is stored and the start callback posted,
     * leading to prepareVideo.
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

        @Override
        public boolean fetchAd() {
            // Without a pre-roll URL, and outside debug mode, no ad is fetched.
            String prerollUrl = AdParams.AdMob.prerollVideoUrl;
            if (prerollUrl == null && !isInDebugMode) {
                return false;
            }

            loadAd(new Runnable() {
                @Override
                public void run() {
                    fetchAd010();
                }
            });

            // True only if adLoaded signalled before the wait ended.
            return haveAd();
        }

        private void fetchAd010() {
            isPlaying = false;

            // Shows a toast when the URL is missing but still creates the controller, which debug
            // mode feeds the test URL.
            if (AdParams.AdMob.prerollVideoUrl == null) {
                showMsg("Adx pre-roll URL missing.");
            }
            vpc = new VideoPlayerController(O7VASTActivity2.this, this, videoContainer,
                    isInDebugMode ? AdParams.AdMob.testPrerollVideoUrl : AdParams.AdMob.prerollVideoUrl);
            vpc.play();
        }

        @Override
        public void startAd(Runnable startCallback) {
            this.startCallback = startCallback;
            vpc.initAdsManager();
        }

        @Override
        public String getUrl() {
            return url;
        }

        /**
         * Lifecycle events from the activity are passed on to every registered VideoAdPlayer
         * callback, which is how the ad SDK learns of playback.
         */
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

        /**
         * Reports the activity player's position and duration once the ad has started playing.
         */
        @Override
        public VideoProgressUpdate getAdProgress() {
            Logger.debug("==344==", "getAdProgress");
            if (!isPlaying)
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            else
            return mediaPlayer == null
                    ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                    : new VideoProgressUpdate(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }

        /**
         * On the main thread the ad becomes available first and then the waiting fetch thread is
         * woken.
         */
        @Override
        public void adLoaded() {
            Logger.debug("==344==", "adLoaded");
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

        /**
         * The ad has finished: it is cleared, the pacing counters move on and the next video plays
         * if the app is in the foreground.
         */
        @Override
        public void resumeContent() {
            Logger.debug("==344==", "resumeContent");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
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

    private AdHandler adHandler;

    /**
     * Reads the gallery's video list and the grid's VAST settings as the grid stored them, and
     * readies the ad queue and the ad manager that fill it.
     */
    public static void initVG(Activity activity) {
        // Used later by setupUserAgent.
        AdQManager.ctx = activity.getApplicationContext();
        // A load failure is logged and leaves the previous values, or null on the first run, so
        // isValid then returns false.
        try {
            jsonResponse = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
            vgData = Util.JSONToObj(activity, "videoLists", VGData.class);
        } catch (Exception e) {
            Logger.debug("==921==", "" + e, e);
        }
        // Created once per process and kept in static fields.
        if (adQManager == null) {
            adQManager = new AdQManager();
            adQManager.setupUserAgent();
        }
        if (adManager == null) {
            adManager = new S2SVideoManager(activity);
        }
    }

    /**
     * Builds the whole view tree in code; inside the video container later children draw above
     * earlier ones, so the click zone, subtitles, call-to-action, tool bar and spinner sit over
     * the surface in that order. Playback does not start here but when DetectFG sees the activity
     * resumed and focused.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra overrides the static default, which is kept when no extra is passed.
        showAds = getIntent().getBooleanExtra("showAds", showAds);
        timer = new ScheduledThreadPoolExecutor(1);
        imageManager = new ImageManager();
        ccManager = new CCManager();
        adHandler = new AdHandler();
        adProviders.put("adx", new AdxInstreamProvider());

        final float density = getResources().getDisplayMetrics().density;
        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // Ids: header 1225, video 1223, title label 1224; the list sits under the label, or right
        // of the video on a tablet in landscape.
        header = new RelativeLayout(this);
        header.setId(1225);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density));
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(headerParams);
        createHeaderText();
        createCloseButton();
        rootLayout.addView(header);

        videoContainer = new RelativeLayout(this);
        videoContainer.setId(1223);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.BELOW, 1225);
        videoContainer.setLayoutParams(videoParams);
        surfaceView = new SurfaceView(this);
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(surfaceParams);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        videoContainer.addView(surfaceView);
        createVideoClickZone();
        createSubtitles();
        createCallToAction();
        createToolBar();
        createProgressBar();
        rootLayout.addView(videoContainer);

        label = new Label();
        label.setId(1224);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.BELOW, 1223);
        label.setLayoutParams(labelParams);
        rootLayout.addView(label);

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        videoListAdapter = new VideoListAdapter();
        listView.setAdapter(videoListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playOnClick();
            }
        });
        videoList = new RelContainer();
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, 1224);
        videoList.setLayoutParams(listParams);
        videoList.addView(listView);
        videoList.setup();
        rootLayout.addView(videoList);

        createNextVideoCountdown();
        rootLayout.addView(nextVideoCountdown);

        setContentView(rootLayout);

        setupPlayList();
        populateList();
        // play() reads the checked position, so the first item is checked whenever the playlist
        // has entries.
        if (!playList.isEmpty()) {
            listView.setItemChecked(0, true);
        }
        // Sizes the container and sets the landscape and full-screen state for the starting
        // orientation.
        setupOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fgCheck.onResume();
    }

    @Override
    protected void onPause() {
        fgCheck.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fgCheck.onWindowFocusChanged();
    }

    /**
     * Recomputes the landscape state and the sizes for the new screen dimensions.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupOrientation();
    }

    /**
     * The player is released before the scheduler stops, so no tick runs against a released
     * player.
     */
    @Override
    protected void onDestroy() {
        destroyMediaPlayer();
        timer.shutdownNow();
        imageManager.destroy();
        super.onDestroy();
    }

    /** The gallery runs while resumed and focused: the first video starts, or playback goes on. */
    private void resume010() {
        reportVGResume();
        // First run: start the checked video.
        if (currVast == null) {
            if (!playList.isEmpty()) {
                play();
            }
        } else if (mediaPlayer == null && !currVast.usingOwnPlayer()) {
            prepareVideo(currVast);
            currVast.onResume();
        } else {
            resumePlayback();
            currVast.onResume();
        }
    }

    /**
     * Pauses the player (skipped for ads by pausePlayback) and tells the provider.
     */
    private void pause010() {
        reportVGPause();
        if (currVast != null) {
            pausePlayback();
            currVast.onPause();
        }
    }

    /** A tablet has a smallest width of at least tabletMinDP. */
    private boolean isTablet() {
        // Example: a 600 dp device with the default 800 counts as a phone.
        return getResources().getConfiguration().smallestScreenWidthDp >= vgData.settings.tabletMinDP;
    }

    /** While an ad plays, full screen may be forced and the gallery is covered. */
    private void disableUI() {
        pushFullScreenState();
        videoList.disable();
        label.disable();
    }

    /**
     * The full-screen state is restored only if an ad pushed it.
     */
    private void enableUI() {
        if (isPlayingAd) {
            popFullScreenState();
        }
        videoList.enable();
        label.enable();
    }

    private void fetchNextAd() {
        adHandler.fetchAd();
    }

    /** While a video is being switched, taps on the list are swallowed. */
    private void disableVideoList() {
        videoList.disableTransparently();
    }

    private void enableVideoList() {
        videoList.enableTransparently();
    }

    /**
     * Shows a long toast on the UI thread from any thread.
     */
    private void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(O7VASTActivity2.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static class VGData implements NonObfuscatable {
        /**
         * The default Settings instance keeps its field defaults when the JSON has no settings
         * object.
         */
        public O7VASTActivity2.VGData.Settings settings = new O7VASTActivity2.VGData.Settings();
        public Video videoCharts;
        public boolean v2Fallback;
        public boolean forceVG;
        /**
         * When true, API 23 and above draw the seek bar's progress layers without the 5 dp inset.
         */
        public boolean useAndroid6SeekBarFix = true;

        public static class Settings implements NonObfuscatable {
            /**
             * Content videos required between ads; 0 lets the video right after an ad be preceded
             * by another ad once the time gate allows.
             */
            public int numVideosBetweenAds;
            /**
             * Seconds from playlist setup until the first ad may play.
             */
            public int timeOutBeforeFirstAd;
            /**
             * Seconds after an ad before the next one may play.
             */
            public int timeOutBetweenAds;

            public long adResumeValidSeconds = 30;
            public boolean enableVideosWhilePlayingAd = true;

            /**
             * Seconds the watchdog waits for prepare before moving on.
             */
            public long watchDogLimitSeconds = 15;
            public long vastDownloadLimitSeconds = 5;
            /**
             * Smallest-width threshold in dp for treating the device as a tablet.
             */
            public int tabletMinDP = 800;
            public long autoPlayDelaySeconds = 5;
            public long toolBarHideDelaySeconds = 3;
            /**
             * Seconds a queued ad stays fresh.
             */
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

            @JsonProperty("dBFNAS")
            public int delayBeforeFetchingNextAdSeconds = 5;
        }

        public static class Video implements NonObfuscatable {
            public List<O7VASTActivity2.VGData.Item> videos;
        }

        /**
         * One gallery video; duration is in seconds and subtitles maps language codes to subtitle
         * file URLs.
         */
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

    /**
     * Only needs to load for fetchAd, which throws when it is null.
     */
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
