package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Full-screen VAST player that also implements its own surface, media-player and seek-bar
 * callbacks. The overlays below attach to a view with id 1223, and the layout rules depend on that
 * id being present.
 */
public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    // Mainly we use it for ui-related ops
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ListView listView;
    private VastMediaPlayer mediaPlayer;
    private ToolBarLayout toolBar;

    private VastProvider currVast;
    /**
     * Static, so it is shared by every instance of this activity. The autoplay delay is read from
     * it.
     */
    private static VGData vgData;
    private List<VastProvider> playList;
    private ScheduledThreadPoolExecutor timer;

    /**
     * Text view whose font size follows its height. For example, a 60 px high view gets 36 px
     * text. The height is passed down as EXACTLY so the text cannot make the view grow past it.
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
     * Bar that shows the countdown to the next video. It is aligned left and right with view 1223
     * and sits either under it or over its bottom edge.
     */
    private class AdInfoLayout extends RelativeLayout {

        private TextView text;
        private static final long COUNTDOWN_PERIOD_MILLIS = 1000;
        private long tmEnabled;
        private ScheduledFuture countDownTimer;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        /**
         * The bar is fixed at 30 dp. At density 2.0 that is 60 px, and its text is then 36 px.
         */
        int height = (int) (30 * displayMetrics.density);
        private String nextVideoIn = getResources().getString(R.string.Next_video_in);
        private String seconds = getResources().getString(R.string.seconds);

        public AdInfoLayout() {
            super(O7VASTActivity2.this);
            RelativeLayout.LayoutParams w = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Aligning both left and right with 1223 makes the bar exactly as wide as that view.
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
                    // The left margin is 20% of the height, so a 60 px bar gets a 12 px margin. It
                    // is set before super.onMeasure so this measure pass already uses it.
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
            // Only this.height is used. The height the parent offers is ignored, so the bar always
            // stays at 30 dp.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));
        }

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
                    // Passing 0 clears the BELOW rule, so only one of BELOW or ALIGN_BOTTOM
                    // applies at a time.
                    lp.addRule(RelativeLayout.BELOW, 0);
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, 1223);
                    Drawable d = getResources().getDrawable(R.drawable.vg010_gradient);
                    setBackgroundDrawable(d);
                }
            });
        }

        /**
         * When disableVGOnAds() is true, the bar sits below view 1223 with no background.
         * Otherwise it overlaps the bottom of 1223 on a gradient.
         */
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
         * Adds the end-card time to the remaining time before formatting. With a 5 s end card and
         * t = -2000, the value formatted is 3000.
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

        /**
         * The countdown is measured from this moment. Setting tmEnabled to 0 pauses the display
         * updates but keeps the scheduled task alive.
         */
        void enableCountDownTimer() {
            tmEnabled = System.currentTimeMillis();
        }

        void disableCountDownTimer() {
            tmEnabled = 0;
        }
        /**
         * The null check and assignment run on the main thread, so repeated show() calls still
         * create only one repeating task.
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
                                        // t is minus the elapsed time, shifted by half a period.
                                        // After 1500 ms, t = -2000. The half-period shift places
                                        // each tick halfway between whole seconds.
                                        long t = tmEnabled - n - COUNTDOWN_PERIOD_MILLIS / 2;
                                        // Counting stops once elapsed + 500 ms goes past (endCard
                                        // + 1) s. With a 5 s end card, that is after 5500 ms.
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
     * Overlay shown between videos. It offers either a play button with an autoplay countdown, or
     * a promo button. lock/cond let a click or hide() cancel a pending autoplay.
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
            // The views are chained vertically by id: 1113, then 1111, then 1114, then 1112, then
            // 1115, with play and download below 1115. Changing one id breaks that chain.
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

            // Uses the same position as the play button. show() makes only one of the two visible.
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
            // Everything is scaled from the height. At 800 px: up-next text is about 53 px, title
            // and download text 80 px, play button 200 px square, and each spacer 40 px.
            upNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/15.0f);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/10.0f);
            download.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/10.0f);
            LayoutParams params = (LayoutParams) play.getLayoutParams();
            // The layout params are changed before super.onMeasure, so the new sizes take effect
            // in this same pass.
            params.width = params.height = height/4;
            params = (LayoutParams) space010.getLayoutParams();
            params.width = params.height = height/20;
            params = (LayoutParams) space020.getLayoutParams();
            params.width = params.height = height/20;
            params = (LayoutParams) space030.getLayoutParams();
            params.width = params.height = height/20;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        void show() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the item at the list's checked position, so a row must be checked when
                    // show() runs.
                    int pos = listView.getCheckedItemPosition();
                    final String promoText = playList.get(pos).item.promoText;
                    final String promoUrl = playList.get(pos).item.promoUrl;
                    // Captions are turned off while the overlay is visible.
                    mediaPlayer.ccAllowed = false;
                    // The promo branch needs both the URL and the text. If either is null, the
                    // overlay falls back to the plain up-next screen with autoplay.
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
                                                                // Autoplay is cancelled first, so the countdown
                                                                // thread cannot also call playNext() on top of this
                                                                // click.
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
                        startAutoplayCountdown();
                    }

                    // Runs in both branches, after the overlay content has been filled in.
                    getNextVastProvider();
                    setVisibility(RelativeLayout.VISIBLE);
                }
            });
        }

        /**
         * Wakes a waiting autoplay thread, which then skips autoPlay(). With no thread waiting,
         * the signal has no effect.
         */
        private void abortAutoPlay() {
            lock.lock();
            try {
                cond.signal();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Hiding always cancels a pending autoplay, so autoplay cannot start playback after the
         * overlay is gone.
         */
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
         * Starts a thread that waits autoPlayDelaySeconds for cond and plays the next video if
         * nothing signals it. This method is called on the UI thread and blocks until the worker
         * is waiting.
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
                            // This handshake makes the caller return only after the worker has
                            // released the lock inside cond.await. A later abortAutoPlay()
                            // therefore cannot be lost before the wait begins.
                            startCond.signal();
                            // await returns false only on timeout, so an explicit signal always
                            // prevents autoplay.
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
         * Runs on the countdown thread, not the UI thread. It does nothing when there is no media
         * player.
         */
        private void autoPlay() {
            Logger.debug("==950==", "autoPlay");
            if (mediaPlayer == null) {
                return;
            }
            playNext();
        }
    }

}
