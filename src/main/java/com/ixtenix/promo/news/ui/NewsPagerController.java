/*
 * Builds and drives a full-screen pager of news creatives: the constructor reads the creative
 * handlers of the current news context and, if there are none, just detaches its layout. Otherwise
 * it sets up the looped view pager, a radio-button page indicator and the close and arrow
 * controls, in that order, and then reports the opening. Page changes keep the indicator in step,
 * and the pager closes through the close button, a touch lift on the pager area or onPause. When
 * the adapter reports a primary page, onPrimaryPage narrows or restores the pager width and
 * rescales the controls to match.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.R;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPager;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter;

import java.util.HashMap;
import java.util.List;

public class NewsPagerController
        implements View.OnClickListener,
        View.OnTouchListener,
        OnNewsViewController {

    /**
     * Shared by all instances and replaced with a new empty map each time a controller is
     * constructed; nothing in this class adds or reads entries.
     */
    static public HashMap<String, Boolean> creativeErrors = null;

    private Activity activity;
    private NewsInteraction newsInteraction;
    private OnNewsController callback;
    private List<NewsCreativeHandler> list;

    private View newsPagerLayout;
    private View newsPagerContainer;

    private NewsViewPager viewPager;
    private NewsViewPagerAdapter newsViewPagerAdapter;
    private RadioButton[] arrayRadioButton;

    private ImageView imageClose;
    private ImageView imageArrowLeft;
    private ImageView imageArrowRight;
    private Animation scaleOutAnimation;

    private NewsContext newsContext;
    private boolean landscapeMark;
    /**
     * True only when the landscape resource flag is set and the news data is not in landscape
     * mode; it darkens the background, hides the arrows until a primary page is adjusted, and
     * stops a touch lift from closing the pager.
     */
    private boolean landscapeSpecialMode;

    public NewsPagerController(final Activity activity, final OnNewsController callback,  View view, final NewsInteraction newsInteraction) {
        this.activity = activity;
        this.newsPagerLayout = view;
        this.newsPagerContainer = view.findViewById(R.id.view_pager_container);
        this.newsInteraction = newsInteraction;
        this.callback = callback;

        landscapeMark = activity.getResources().getBoolean(R.bool.promoNewsLandscapeMark);
        creativeErrors = new HashMap<>();

        newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
        list = newsContext.getPreparer().getCreativeHandlers();

        // With no creatives only the layout is removed: the pager, indicator and controls stay
        // null and opened() is never reported.
        if (list == null || list.isEmpty()) {
            removeView();
        } else {
            // Check landscape mode
            landscapeSpecialMode = landscapeMark && !newsContext.getData().isLandscapeMode();
            if (landscapeSpecialMode) {
                newsPagerLayout.setOnTouchListener(this);
                newsPagerLayout.setBackgroundColor(Color.BLACK);
                // The opacity string is a 0 to 1 fraction scaled to an alpha byte, so "0.5" gives
                // (int) 127.5 = 127; a string that is not a number throws here.
                newsPagerLayout.getBackground().setAlpha((int) (Float.parseFloat(activity.getString(R.string.promoNewsLandscapeOpacity)) * 255.0f));
            }

            // The pager must come first, because the indicator sizes itself from the adapter's
            // items and the navigation setup changes the pager's swipe state.
            initializeViewPager(newsPagerContainer);
            initializeViewPagerIndicator(newsPagerContainer);
            initializeNavigationControls(newsPagerContainer);

            // Both axes use the same resource factor; the layout touch listener only acts when the
            // touched view's id is news_view_pager.
            if( this.newsInteraction.isNonClassicEnabled()) {
                newsPagerContainer.setScaleX( Float.parseFloat(activity.getString(R.string.promoNewsNonClassicScaleFactor)) );
                newsPagerContainer.setScaleY( Float.parseFloat(activity.getString(R.string.promoNewsNonClassicScaleFactor)) );

                newsPagerLayout.setOnTouchListener(this);
            }

            this.newsInteraction.opened(newsContext);
        }
    }

    private void initializeViewPager(View newsPagerContainer) {
        boolean swipingEnabled = newsContext.getData().isSwipingEnabled();
        newsViewPagerAdapter = new NewsViewPagerAdapter(activity, newsInteraction, newsContext, list, callback);
        // Only with the landscape flag does the adapter call back onPrimaryPage, and it
        // auto-adjusts views only in special mode.
        if (landscapeMark) {
            newsViewPagerAdapter.setViewCallback(this);
            newsViewPagerAdapter.setAutoAdjustView(landscapeSpecialMode);
        }

        viewPager = (NewsViewPager) newsPagerContainer.findViewById(R.id.view_pager_news);
        viewPager.setAdapter(newsViewPagerAdapter);

        // NOTE: set current page after the view itself is drawn.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                //Page selection from the middle
                int currentPosition = newsViewPagerAdapter.getItems().size() * NewsViewPagerAdapter.LOOPS_COUNT / 2;

                NewsCreativeHandler currentCreativeHandler = newsInteraction.getUpcomingCreativeHandler(newsContext);

                final List<NewsCreativeHandler> realList = newsViewPagerAdapter.getItems();
                int i = 0;
                // Offsets the start by the index of the upcoming handler, so in the example a
                // match at index 2 gives 8; without a match, or if the offset would pass
                // getCount(), the start stays at the middle.
                for (; i < realList.size(); i++) {
                    if (realList.get(i).equals(currentCreativeHandler)) {
                        if (currentPosition + i < newsViewPagerAdapter.getCount()) {
                            currentPosition += i;
                            break;
                        }
                    }
                }

                // The adapter-wide flag is set just before the first page jump.
                NewsViewPagerAdapter.IS_INITIALIZED = true;
                viewPager.setCurrentItem(currentPosition, false);
            }
        });

        viewPager.setViewPagerSwipable(swipingEnabled);
        viewPager.setScrollDurationFactor(4d);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the looped position back to an item index; the bounds check keeps the
                // indicator array from being overrun.
                int idx = newsViewPagerAdapter.getRealPosition(position);
                if (idx < arrayRadioButton.length) {
                    arrayRadioButton[idx].setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initializeViewPagerIndicator(View newsPagerContainer) {
        final int nrOfItems = newsViewPagerAdapter.getItems().size();
        arrayRadioButton = new RadioButton[nrOfItems];

        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);

        // One non-clickable radio button per item acts purely as a page indicator.
        for (int i = 0; i < nrOfItems; ++i) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setClickable(false);
            radioButton.setButtonDrawable(R.drawable.indicator_selector);
            arrayRadioButton[i] = radioButton;
            radioGroup.addView(radioButton);
            // Only the gaps between buttons get a right margin, 24 dp or 16 dp from 5 items up,
            // converted by screen density: 16 dp at density 2.0 gives 32 px.
            if (i < nrOfItems - 1) {
                int dp = 24;
                if (nrOfItems >= 5) {
                    dp = 16;
                }
                float scale = activity.getResources().getDisplayMetrics().density;
                RadioGroup.LayoutParams radioButtonLP =
                        (RadioGroup.LayoutParams)radioButton.getLayoutParams();
                radioButtonLP.rightMargin = (int) ((dp * scale));
                radioButton.setLayoutParams(radioButtonLP);
            }
        }
        // The first button is checked until the posted page jump fires onPageSelected.
        arrayRadioButton[0].setChecked(true);

        LinearLayout layoutIndicator = (LinearLayout) newsPagerContainer.findViewById(R.id.view_pager_indicator);
        layoutIndicator.addView(radioGroup);
    }

    private void initializeNavigationControls(View newsPagerContainer) {
        // Played on ACTION_DOWN of each control and cleared on ACTION_UP or ACTION_CANCEL in
        // onTouch.
        scaleOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.navigation_scale_in);

        imageClose = (ImageView) newsPagerContainer.findViewById(R.id.image_close);
        imageClose.setOnTouchListener(this);
        imageClose.setOnClickListener(this);

        imageArrowLeft = (ImageView) newsPagerContainer.findViewById(R.id.image_arrow_left);
        imageArrowLeft.setOnTouchListener(this);
        imageArrowLeft.setOnClickListener(this);

        imageArrowRight = (ImageView) newsPagerContainer.findViewById(R.id.image_arrow_right);
        imageArrowRight.setOnTouchListener(this);
        imageArrowRight.setOnClickListener(this);

        // Hide controls in on landscape special mode views
        if (landscapeSpecialMode) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
        }

        // Show the news close button with delay
        Handler handler = new Handler();
        // The close button is made visible 1000 ms after setup.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                imageClose.setVisibility(View.VISIBLE);
            }
        }, 1000);

        // Only one news creative?  Hide navigation.
        if (list.size() <= 1) {
            imageArrowLeft.setVisibility(View.GONE);
            imageArrowRight.setVisibility(View.GONE);
            newsPagerContainer.findViewById(R.id.view_pager_indicator).setVisibility(View.GONE);
            viewPager.setViewPagerSwipable(false);
        }
    }

    // Click
    @Override
    public void onClick(View view) {
        // The arrows step the pager one looped position back or forward, with a smooth scroll.
        if (view.getId() == R.id.image_close) {
            closeNewsPager();
        } else if (view.getId() == R.id.image_arrow_left) {
            temporaryDisableNavigationControls();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else if (view.getId() == R.id.image_arrow_right) {
            temporaryDisableNavigationControls();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    // Disable controls to prevent multiple page scroll actions
    private void temporaryDisableNavigationControls() {
        // Both arrows stay disabled for 300 ms, then the posted runnable enables them again.
        imageArrowLeft.setEnabled(false);
        imageArrowRight.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageArrowLeft.setEnabled(true);
                imageArrowRight.setEnabled(true);
            }
        }, 300);
    }

    // Touch
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Each control id is resolved to its own field, so the animation runs on that view.
        if (view.getId() == R.id.image_close) {
            view = imageClose;
        } else if (view.getId() == R.id.image_arrow_left) {
            view = imageArrowLeft;
        } else if (view.getId() == R.id.image_arrow_right) {
            view = imageArrowRight;
        } else if (view.getId() == R.id.news_view_pager) {
            // Lifting a touch on the pager area closes the news outside special mode; the event is
            // always consumed.
            if (!landscapeSpecialMode && event.getAction() == MotionEvent.ACTION_UP)
                closeNewsPager();
            // Consuming the pager area's touches keeps them from reaching views behind it.
            return true;
        } else {
            view = null;
        }

        if (view != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.startAnimation(scaleOutAnimation);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.clearAnimation();
            }
        }
        // Returning false lets the control's click listener still receive the click.
        return false;
    }

    /**
     * The layout is detached first, then the interaction is told, then the callback learns whether
     * the news manager is a ManualNewsManager.
     */
    public void closeNewsPager() {
        removeView();
        newsInteraction.closed(newsContext);
        if (callback != null) {
            boolean manualNews = (newsInteraction.getNewsManager() instanceof ManualNewsManager);
            callback.onNewsClosed(manualNews);
        }
    }

    private void removeView() {
        // If the activity has no placeholder view, nothing is detached.
        final ViewGroup vg = ((ViewGroup) activity.findViewById(R.id.softViewPlaceholder));
        if (vg != null) {
            vg.removeView(newsPagerLayout);
        }
    }

    public void onPause() {
        // Closing on pause is left to the interaction's decision for this news context.
        if (newsInteraction != null && newsInteraction.shouldCloseOnPause(newsContext)) {
            closeNewsPager();
        }
    }

    @Override
    public void onPrimaryPage(NewsPageFragment fragment) {
        // A positive adjusted width narrows the pager to it and scales the controls by the
        // landscape factor; otherwise, outside special mode, the pager goes back to full width
        // with unit scale.
        if (fragment != null && viewPager != null) {
            int adjWidth = fragment.getAdjustedWidth();
            if (adjWidth > 0) {
                // Compensate for view scaling
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewPager.getLayoutParams());
                params.width = adjWidth;
                viewPager.setLayoutParams(params);
                float factor = Float.parseFloat(activity.getString(R.string.promoNewsLandscapeScaleFactor));
                scaleControls(factor);
                if (landscapeSpecialMode) {
                    // NOTE: show hidden controls
                    if (list.size() > 1) {
                        imageArrowLeft.setVisibility(View.VISIBLE);
                        imageArrowRight.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (!landscapeSpecialMode) {
                    // NOTE: in classic mode, reset viewPager width
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewPager.getLayoutParams());
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    viewPager.setLayoutParams(params);
                    scaleControls(1.0f);
                }
            }
        }
    }

    /**
     * Scales the close button, both arrows and the indicator container together.
     */
    protected void scaleControls(float scale) {
        scaleView(imageClose, scale);
        scaleView(imageArrowLeft, scale);
        scaleView(imageArrowRight, scale);
        LinearLayout layoutIndicator = (LinearLayout) newsPagerContainer.findViewById(R.id.view_pager_indicator);
        scaleView(layoutIndicator, scale);
    }

    protected void scaleView(View v, float scale) {
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

}
