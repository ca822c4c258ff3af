package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.funnetworks.util.Logger;

public class O7VASTActivity2 extends Activity implements
        SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isLandscape;

    private RelativeLayout videoContainer;

    private TextView duration;

    private interface ImageRequestListener {
        void setRequestTimestamp(long timestamp);
        boolean deliverImage(long timestamp, byte[] bytes);
        String getImageUrl();
    }

    /**
     * Row view for one list entry: a 16:9 thumbnail on the left, the title and the description to
     * its right, and a duration badge over the thumbnail's bottom-right corner. It implements
     * Checkable so its background follows the checked state.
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

        /**
         * These ids are what the RIGHT_OF, BELOW and ALIGN_* rules refer to, so they must stay
         * unique within the item.
         */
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
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (thumb.getMeasuredHeight()/4));
                    int pad = thumb.getMeasuredHeight()/10;
                    setPadding(pad, 0, pad, 0);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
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
         * The duration is in seconds and is scaled to milliseconds. Values above 2147483 overflow
         * the int product.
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
         * The thumbnail is cleared only when a non-null URL is replaced by a different one. The
         * first URL, or the same URL set again, keeps the current bitmap.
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

        /**
         * Runs on the UI thread, because callers of setImageUrl may be off it.
         */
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
         * The timestamp is checked twice: here on the calling thread, and again inside the posted
         * Runnable, because the item can be given a new request between decoding and the UI-thread
         * run. A stale delivery returns true, so false means only that the bytes could not be
         * decoded.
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
                            // A bitmap is set only when the thumbnail is empty. resetThumb clears
                            // it when the URL changes, so the next delivery is not ignored. The
                            // cast assumes the drawable came from setImageBitmap.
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

            /**
             * Restores the same 100 dp, 16:9 params that the constructor set.
             */
            void resetLayoutParams() {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) getLayoutParams();
                params.width = (int)(100 * displayMetrics.density * 16/9);
                params.height = (int)(100 * displayMetrics.density);
                setLayoutParams(params);
            }
        }
    }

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

        /**
         * setup() must run after the content is added, so that the cover is the frame's last child
         * and draws and catches touches above it.
         */
        public Label() {
            super();
            addView(textView);
            setup();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();

            super.onMeasure(widthMeasureSpec, isLandscape ? heightMeasureSpec :
                    MeasureSpec.makeMeasureSpec(toolBarHeight > params.height/3 ? params.height/3 : toolBarHeight,
                            MeasureSpec.EXACTLY));
        }

        /**
         * Posted to the main looper, so this can be called from any thread.
         */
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

        private FrameLayout fl = new FrameLayout(O7VASTActivity2.this) {
            {
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(-1, -1);
                setLayoutParams(params);
            }
        };

        /**
         * While visible, the cover consumes every touch, so views beneath it receive none.
         */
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

        @Override
        public void addView(View view) {
            fl.addView(view);
        }

        void setup() {
            fl.addView(cover);
        }

        /**
         * disable and enable act only when disableVGOnAds() is true. The transparent variants act
         * only when it is false, so each pair changes the cover only under its own setting.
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

        /**
         * runOnUiThread runs at once when already on the UI thread, while disable/enable always
         * post. Mixed calls can therefore apply out of the order they were made.
         */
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
     * Treats the activity as running only while it is both resumed and focused. pause010 and
     * resume010 are called only on a change of that combined state, so repeated callbacks do not
     * call them twice.
     */
    private class DetectFG {

        private boolean appResumed;
        private boolean appRunning;

        private void pauseOrResumeMaybe() {
            // Window focus is re-read on every call instead of being cached, so
            // onWindowFocusChanged needs no argument.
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
}
