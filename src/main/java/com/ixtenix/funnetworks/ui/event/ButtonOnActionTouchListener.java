/*
 * Gives views pressed feedback from the onPress, onRelease and onCancel callbacks that
 * DefaultOnActionTouchListener fires from touch events. It always dims: image views through an
 * image filter, text views through their compound drawables and a darkened text color, and every
 * view through its background. Original text colors and replaced color backgrounds are stored as
 * tags on the view and read back when the filter is removed. The child option repeats the work
 * over the whole subtree, and propagatePressedState makes each visited view pressed as well.
 */
package com.ixtenix.funnetworks.ui.event;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Provides callbacks for button presses. Also implements button pressed visual
 * feedback - dims buttons when pressed and restores when released.
 */
public abstract class ButtonOnActionTouchListener extends DefaultOnActionTouchListener {

    public static final int FILTER_COLOR_DEFAULT = Color.GRAY;
    public static final int FILTER_COLOR_LIGHT = Color.LTGRAY;

    /**
     * Tag keys for the saved text colors and the saved background drawable. Values are stored with
     * View.setTag(int, Object), so the state travels with each view and no map is needed.
     */
    private final static int KEY_COLOR_TEXT = -1000;
    private final static int KEY_COLOR_BACKGROUND = KEY_COLOR_TEXT - 1;

    /**
     * Filter applied to pressed buttons
     */
    protected ColorFilter pressedColorFilter;

    /**
     * Use filter on all children
     */
    protected boolean applyFilterToChildren = false;
    /**
     * When true, plain color backgrounds are swapped for a new darkened ColorDrawable instead of
     * being filtered.
     */
    protected boolean applyFilterToBackgroundColor = false;

    /**
     * When true, applyColorFilter and removeColorFilter also set or clear the pressed state of
     * every view they visit, children included.
     */
    protected boolean propagatePressedState = true;

    /**
     * Color used for the pressed filter
     */
    protected int filterColor = FILTER_COLOR_DEFAULT;


    /**
     * All constructors chain into the int constructor, which builds pressedColorFilter.
     */
    public ButtonOnActionTouchListener() {
        this(FILTER_COLOR_DEFAULT);
    }

    public ButtonOnActionTouchListener(boolean applyFilterToChildren) {
        this();
        this.applyFilterToChildren = applyFilterToChildren;
    }

    public ButtonOnActionTouchListener(boolean applyFilterToChildren, boolean applyFilterToBackgroundColor) {
        this(applyFilterToChildren);
        this.applyFilterToBackgroundColor = applyFilterToBackgroundColor;
    }

    public ButtonOnActionTouchListener(boolean applyFilterToChildren, int filterColor) {
        this(filterColor);
        this.applyFilterToChildren = applyFilterToChildren;
    }


    public ButtonOnActionTouchListener(boolean applyFilterToChildren, boolean applyFilterToBackgroundColor, int filterColor) {
        this(applyFilterToChildren, filterColor);
        this.applyFilterToBackgroundColor = applyFilterToBackgroundColor;
    }


    /**
     * Builds a MULTIPLY filter from the given color; text and background colors are computed from
     * filterColor separately.
     */
    public ButtonOnActionTouchListener(int filterColor) {
        this.filterColor = filterColor;
        pressedColorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The pressed state is set before filtering; with child filtering the recursion then covers v
     * itself too.
     */
    public void onPress(View v, MotionEvent event) {
        v.setPressed(true);
        if (applyFilterToChildren)
            applyFilterToChildren(v);
        else
            applyColorFilter(v);  //Color.GRAY,color dimming
    }

    /**
     * Release and cancel undo the same steps, so a view ends in the same state after either.
     */
    public void onRelease(View v, MotionEvent event) {
        v.setPressed(false);
        if (applyFilterToChildren)
            removeFilterFromChildren(v);
        else
            removeColorFilter(v);
    }

    public void onCancel(View v, MotionEvent event) {
        v.setPressed(false);
        if (applyFilterToChildren)
            removeFilterFromChildren(v);
        else
            removeColorFilter(v);
    }

    /**
     * ImageView and TextView are exclusive branches, but the background step below runs for every
     * view, images included.
     */
    protected void applyColorFilter(View v) {
        if (v instanceof ImageView) {
            ((ImageView) v).setColorFilter(pressedColorFilter);
        } else if (v instanceof TextView) {
            TextView textView = (TextView) v;
            Drawable drawables[] = textView.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null)
                    drawable.setColorFilter(pressedColorFilter);
            }

            // remember the original text colors so they can be restored on release
            textView.setTag(KEY_COLOR_TEXT, textView.getTextColors());

            // Only the default color is darkened, so state-dependent colors collapse into one
            // until removeColorFilter restores the saved ColorStateList.
            int textColor = textView.getTextColors().getDefaultColor();
            textColor = calculateColorForFilter(textColor, filterColor);
            textView.setTextColor(textColor);
        }

        Drawable backgrondDrawable = v.getBackground();
        if (backgrondDrawable != null) {
            // A ColorDrawable is replaced only when the flag is set; any other background, or a
            // ColorDrawable with the flag off, gets the MULTIPLY filter.
            if (applyFilterToBackgroundColor && backgrondDrawable instanceof ColorDrawable) {
                applyColorToColorDrawable(v, filterColor);
            } else {
                backgrondDrawable.setColorFilter(pressedColorFilter);
            }

        }

        if (propagatePressedState)
            v.setPressed(true);

    }


    protected void removeColorFilter(View v) {    
    	if (v instanceof ImageView) {
            ((ImageView) v).setColorFilter(null);
        } else if (v instanceof TextView) {
            TextView textView = (TextView) v;
            Drawable drawables[] = textView.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null)
                    drawable.clearColorFilter();
            }
            
            // The tag is left in place after restoring and is overwritten on the next press.
            ColorStateList colorStateList = (ColorStateList) textView.getTag(KEY_COLOR_TEXT);
            if (colorStateList != null) {
                textView.setTextColor(colorStateList);
            }
        }

        Drawable backgrondDrawable = v.getBackground();
        if (backgrondDrawable != null) {
            // Every ColorDrawable background goes to the tag lookup, which restores only if
            // applyColorToColorDrawable saved an original.
            if (backgrondDrawable instanceof ColorDrawable) {
                removeColorFromColorDrawable(v);
            } else {
                backgrondDrawable.clearColorFilter();
                // postInvalidate schedules a redraw so the cleared filter becomes visible, and it
                // may be called from any thread.
                v.postInvalidate();
            }

        }

        if (propagatePressedState)
            v.setPressed(false);
    }


    /**
     * Depth-first: children first, then the parent itself, so one call covers the whole subtree.
     */
    private void applyFilterToChildren(View parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); ++i)
                applyFilterToChildren(viewGroup.getChildAt(i));
        }

        applyColorFilter(parent);
    }

    private void removeFilterFromChildren(View parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); ++i)
                removeFilterFromChildren(viewGroup.getChildAt(i));
        }
        removeColorFilter(parent);
    }

    /**
     * Applies the filter color to each ARGB channel of the given color.
     */
    private int calculateColorForFilter(int textColor, int filterColor) {
        // With an opaque filter the alpha channel is unchanged, because 255 - 255 subtracts
        // nothing.
        int a = applyFilterToColor(Color.alpha(textColor), Color.alpha(filterColor));
        int r = applyFilterToColor(Color.red(textColor), Color.red(filterColor));
        int g = applyFilterToColor(Color.green(textColor), Color.green(filterColor));
        int b = applyFilterToColor(Color.blue(textColor), Color.blue(filterColor));

        return Color.argb(a, r, g, b);

    }

    /**
     * Darkens channel c1 by the distance of filter channel c2 from 255, clamped at 0.
     */
    private int applyFilterToColor(int c1, int c2) {

        // Example with LTGRAY (204 per channel): a channel of 180 becomes 180 - 51 = 129, while 30
        // becomes -21, clamped to 0.
        return Math.max(c1 - (255 - c2), 0);
    }


    private void applyColorToColorDrawable(View view, int color) {
        // Below API 11 nothing happens and color backgrounds stay as they are;
        // ColorDrawable.getColor is only available from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            ColorDrawable drawable = (ColorDrawable) view.getBackground();
            // The original drawable object is kept so removeColorFromColorDrawable can put back
            // that same instance.
            view.setTag(KEY_COLOR_BACKGROUND, drawable);

            // Darkening a transparent color leaves its alpha at 0 and the view unchanged, so the
            // filter color itself is shown instead; with GRAY the view turns opaque 0xFF888888.
            if (drawable.getOpacity() == PixelFormat.TRANSPARENT) {
                view.setBackgroundDrawable(new ColorDrawable(color));
            } else {
                ColorDrawable newColor = new ColorDrawable(calculateColorForFilter(drawable.getColor(), color));
                view.setBackgroundDrawable(newColor);
            }
        }
    }

    private void removeColorFromColorDrawable(View view) {
        // Restores only when a background was saved; views whose ColorDrawable was filtered rather
        // than replaced have no such tag.
        if (view.getTag(KEY_COLOR_BACKGROUND) != null) {
            view.setBackgroundDrawable((ColorDrawable) view.getTag(KEY_COLOR_BACKGROUND));
        }
    }


    // Getters / Setters -----------------------------------------------------------------------------------------------------------------

    public ColorFilter getPressedColorFilter() {
        return pressedColorFilter;
    }

    /**
     * Changes only the drawable filter; text and background colors are still computed from
     * filterColor.
     */
    public void setPressedColorFilter(ColorFilter pressedColorFilter) {
        this.pressedColorFilter = pressedColorFilter;
    }

    public boolean isApplyFilterToChildren() {
        return applyFilterToChildren;
    }

    public void setApplyFilterToChildren(boolean applyFilterToChildren) {
        this.applyFilterToChildren = applyFilterToChildren;
    }

  
}
