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

public class O7VASTActivity2 extends Activity
        implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener {

    private static VGData vgData;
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

    private boolean isTrackingTouch = false;
    private BitmapDrawable currSeekBarThumb;
    private BitmapDrawable seekBarProgressBtn;
    private BitmapDrawable seekBarProgressPressedBtn;
    private O7ProgressBar progressBar;
    private RelativeLayout header;
    private List<VastProvider> playList;
    private VideoListAdapter videoListAdapter;
    private VastProvider currVast;

    private ClickZone clickZone;
    private RelativeLayout videoContainer;
    private ToolBarLayout toolBar;

    private int playPauseButtonsShown;

    private VastMediaPlayer mediaPlayer;

    /**
     * One placeholder label per play-list entry, numbered from 0; an empty list adds nothing.
     */
    private void populateList() {
        for (int i = 0; i < playList.size(); ++i) {
            videoListAdapter.add("video " + i);
        }
    }

    private void createCloseButton() {
        final float CLOSE_BTN_SIZE_PERCENT = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_size_frac));

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Square button sized by the header height. Padding shrinks the icon to the configured
        // fraction; for example, height 100 and fraction 0.6 give 20 px padding on each side.
        closeButton = new ImageButton(this) {

            private float topMargin;

            private float dr = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_right_margin_dp));
            private float dt = Float.parseFloat(getResources().getString(R.string.vg010_header_close_btn_top_margin_dp));
            private boolean useCorrections = Boolean.parseBoolean(getResources().getString(R.string.vg010_header_close_btn_use_corrections));

            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                int pad = (int) (optimalH * (1 - CLOSE_BTN_SIZE_PERCENT) / 2.f);
                setPadding(pad, pad, pad, pad);

                // Optional corrections scale the dp margins by the ratio of the drawn size to the
                // drawable's intrinsic size. The right margin is pulled in by the padding, and the
                // icon is shifted down in onDraw.
                if (useCorrections) {
                    Drawable d = getDrawable();
                    int w = d.getIntrinsicWidth();
                    int h = d.getIntrinsicHeight();

                    int dpx = optimalH - pad;

                    float rw = (float) dpx / (float) w;
                    float rh = (float) dpx / (float) h;

                    params.rightMargin = (int) (-pad + dr * rw);
                    topMargin = dt * rh;
                }

                optimalW = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);
                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(optimalW, optimalH);
            }

            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.translate(0, topMargin);
                super.onDraw(canvas);
                canvas.restore();

            }
        };

        final PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.GRAY,
                PorterDuff.Mode.MULTIPLY);

        closeButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, android.view.MotionEvent event) {

                // Only the gesture whose first pointer has id 0 changes the pressed tint; other
                // events are consumed here.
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
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Logger.debug("==933==", "cancel");
                        ((ImageView) v).setColorFilter(null);
                        break;
                }
                // Returning false lets the normal click handling still run, so onClick fires after
                // the tint is handled.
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
                // Closing is allowed when no ad is loaded, or once the current ad reports it can
                // be skipped; otherwise the tap does nothing.
                if (currVast == null || currVast.canSkip()) {
                    reportClose();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        header.addView(closeButton);
    }

    private void createHeaderText() {
        final float HEADER_FONT_SIZE_PERCENT = Float.parseFloat(getResources().getString(R.string.vg010_header_font_size_frac));

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final boolean shouldCenterHorizontal = Boolean.parseBoolean(getResources().getString(
                R.string.vg010_header_text_centered));

        params.addRule(shouldCenterHorizontal ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView text = new TextView(this) {

            private float dyFrac;

            {
                setGravity((shouldCenterHorizontal ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
                dyFrac = Float.parseFloat(getResources().getString(R.string.vg010_header_font_dy));
            }

            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int optimalW = MeasureSpec.getSize(widthMeasureSpec);
                int optimalH = MeasureSpec.getSize(heightMeasureSpec);

                // Font size is a fraction of the header height in px, so the text scales with the
                // header rather than with user font settings.
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (optimalH * HEADER_FONT_SIZE_PERCENT));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                if (!shouldCenterHorizontal) {
                    // Left-aligned text gets a 15 dp margin from the edge; centered text needs
                    // none.
                    params.leftMargin = (int) (15 * displayMetrics.density);
                }

                optimalH = MeasureSpec.makeMeasureSpec(optimalH, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, optimalH);

                if (Boolean.parseBoolean(getResources().getString(R.string.vg010_header_use_text_shadow))) {
                    final float dpShadowValue = 1 * displayMetrics.density;
                    setShadowLayer(2 * dpShadowValue, 0, dpShadowValue, Color.parseColor(getResources().getString(
                            R.string.vg010_header_text_shadow_color)));
                }
            }

            protected void onDraw(Canvas canvas) {
                canvas.save();
                // Vertical nudge as a fraction of the view height, applied at draw time only, so
                // the measured bounds do not change.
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
        // A missing or unreadable font asset is ignored and the bold or default typeface set above
        // stays in use.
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
     * The toolbar timer is set up before any buttons are added, since their click handlers call
     * enableTimer.
     */
    private void createToolBar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        toolBar = new ToolBarLayout();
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

        // Hidden only after addView, because hide() reaches the wrapper through getParent().
        progressBar.hide();
    }

    /**
     * Progress spinner wrapped in a full-size parent; show, hide and darken act on that parent,
     * not on the spinner itself.
     */
    private class O7ProgressBar extends ProgressBar {

        O7ProgressBar() {
            super(O7VASTActivity2.this);
        }

        /**
         * Each call is posted through runOnUiThread, so these methods may be called from media
         * player callbacks off the UI thread.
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
         * darken true gives a mostly opaque black backdrop (alpha 0xdd) behind the spinner; false
         * leaves the video visible through it.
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

    private class DefPadImageButton extends ImageButton {
        DefPadImageButton() {
            super(O7VASTActivity2.this);
            // 10 dp padding on every toolbar icon button, applied before the frame scales the
            // button.
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            setLayoutParams(params);
        }
    }

    private void createFullScreenButtons() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Frame forced square: its width is set to the toolbar height so the icons keep their
        // aspect ratio.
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
        fl.setLayoutParams(params);
        // Ids in the 1226–1232 range are how the RelativeLayout rules in the toolbar place views
        // relative to each other.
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
        // Enter and exit buttons share one frame; only one is visible at a time, starting with
        // enter.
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
     * playPauseButtonsShown works as a nesting counter: 0 means shown and each hide drops it below
     * 0. The frame is hidden only on the first hide (0 to -1) and shown again only when the
     * matching shows bring it back to 0, so every hide must be paired with exactly one show.
     */
    private void hidePlayPauseBtn() {
        if (playPauseButtonsShown-- == 0) {
            ((View) playButton.getParent()).setVisibility(View.INVISIBLE);
        }
    }

    private void showPlayPauseBtn() {
        if (++playPauseButtonsShown == 0) {
            ((View) playButton.getParent()).setVisibility(View.VISIBLE);
        }
    }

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
                // Pause is routed through the click zone so it follows the same path as tapping
                // the video.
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
     * Stats are reset before seeking back to 0 and resuming, so the replayed run is tracked from
     * the start.
     */
    private void replay() {
        currVast.initStatsOnReplay();
        seekTo(0);
        resumePlayback();
        mediaPlayer.ccAllowed = true;
        toolBar.enableTimer();
    }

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
        // The bar stretches between the current-time counter (1230) on the left and the duration
        // counter (1228) on the right. Those ids must match the ones set in createCounters.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.LEFT_OF, 1228);
        params.addRule(RelativeLayout.RIGHT_OF, 1230);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        fl.setLayoutParams(params);

        seekBar = new SeekBar(this) {

            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                createSeekBarButtons(bottom - top);
            }

        };
        seekBar.setId(1229);

        seekBar.setOnSeekBarChangeListener(this);

        fl.addView(seekBar);

        // Overlay placed over the seek bar. When made visible, its empty click listener swallows
        // touches so the bar cannot be dragged.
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

        createSeekBarDrawable();
    }

    /**
     * Runs on every seek bar layout, so the bitmaps are rescaled only when the bar height (passed
     * as radius) differs from the current thumb width. For example, a 40 px tall bar gives 40x40
     * thumbs and 20 px side padding.
     */
    private void createSeekBarButtons(int radius) {
        if ((currSeekBarThumb == null || currSeekBarThumb.getBitmap().getWidth() != radius)) {

            Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress)).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, radius, radius, true);
            seekBarProgressBtn = new BitmapDrawable(getResources(), bitmapResized);

            // Both thumbs are rebuilt at the new size, but the pressed one is kept current while
            // the user is dragging, so a relayout mid-drag does not swap the look.
            if (!isTrackingTouch) {
                currSeekBarThumb = seekBarProgressBtn;
            }

            b = ((BitmapDrawable) getResources().getDrawable(R.drawable.vg010_progress_press)).getBitmap();
            bitmapResized = Bitmap.createScaledBitmap(b, radius, radius, true);
            seekBarProgressPressedBtn = new BitmapDrawable(getResources(), bitmapResized);

            if (isTrackingTouch) {
                currSeekBarThumb = seekBarProgressPressedBtn;
            }

            // Half the thumb width of padding on each side keeps the thumb inside the bar at
            // progress 0 and at the maximum.
            seekBar.setPadding(radius / 2, 0, radius / 2, 0);
            seekBar.setThumb(currSeekBarThumb);
        }

    }

    /**
     * The three layers must carry these android ids, since SeekBar looks up the background,
     * secondaryProgress and progress layers by id. The two progress layers are clipped from the
     * left by the current level.
     */
    private void createSeekBarDrawable() {

        int padbg = (int) (5 * getResources().getDisplayMetrics().density);
        // With the flag set on API 23 and above, the progress layers get no vertical inset, while
        // the background keeps its 5 dp inset.
        int padpb = Build.VERSION.SDK_INT >= 23 && vgData.useAndroid6SeekBarFix ? 0 : padbg;

        LayerDrawable ld = new LayerDrawable(new Drawable[]{new InsetDrawable(new ColorDrawable(
                0xFF171717), 0, padbg, 0, padbg), new ClipDrawable(new InsetDrawable(
        new ColorDrawable(0xFF5A5A5A), 0, padpb, 0, padpb), Gravity.LEFT,
                ClipDrawable.HORIZONTAL), new ClipDrawable(new InsetDrawable(
        new ColorDrawable(0xFFDD1001), 0, padpb, 0, padpb), Gravity.LEFT,
                ClipDrawable.HORIZONTAL)});

        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.secondaryProgress);
        ld.setId(2, android.R.id.progress);

        seekBar.setProgressDrawable(ld);
    }

    /**
     * Duration sits left of the view with id 1232 and current time sits right of the play/pause
     * frame (1227). Changing any of these ids breaks the seek bar's placement.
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

    private class CounterTextView extends TextView {

        public CounterTextView(Context ctx) {
            super(ctx);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            setTextColor(Color.WHITE);
            setPadding(0, 0, 0, 0);
            setMinLines(1);
            setMaxLines(1);

        }

        /**
         * Sizing comes from the bar height alone. For example, h = 44 gives f = 20, an 18 px font
         * and an exact 50 px width, which leaves room for a short time string on one line.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int optimalH = MeasureSpec.getSize(heightMeasureSpec);
            float f = (float) optimalH / 2.2f;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (f * 0.9f));

            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (f * 2.5f), MeasureSpec.EXACTLY), heightMeasureSpec);

        }
    }

}
