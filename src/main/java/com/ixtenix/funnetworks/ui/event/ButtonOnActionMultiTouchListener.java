/*
 * Dims a touched view while it is held and restores it on release or cancel, driven by the
 * onPress, onRelease and onCancel callbacks. Dimming only happens when applyColorFilter is true;
 * otherwise the callbacks just toggle the pressed state. Image views get the filter on their
 * image, other views on their background, and text views also on their compound drawables plus a
 * darkened text color. The original text colors are kept in originalTextColors until
 * removeColorFilter puts them back. With applyFilterToChildren the same work is repeated over the
 * whole view subtree.
 */
package com.ixtenix.funnetworks.ui.event;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Provides callbacks for button presses. Also implements button pressed visual
 * feedback - dims buttons when pressed and restores when released.
 */
public abstract class ButtonOnActionMultiTouchListener extends MultiTouchOnActionTouchListener {

    /**
     * Default filter color, with channels of 136. With MULTIPLY each channel of a pressed image or
     * background is scaled by about 136/255, and each text channel drops by 255 - 136 = 119.
     */
    public static final int FILTER_COLOR_DEFAULT = Color.GRAY;
    /**
     * Lighter alternative with channels of 204: text channels drop by only 51, so white text ends
     * at 204.
     */
    public static final int FILTER_COLOR_LIGHT = Color.LTGRAY;

    /**
     * Filter applied to pressed buttons
     */
    protected ColorFilter pressedColorFilter;

    /**
     * Use filter on all children
     */
    protected boolean applyFilterToChildren = false;

    /**
     * Apply filter
     */
    protected boolean applyColorFilter = false;

    /**
     * Color used for the pressed filter
     */
    protected int filterColor = FILTER_COLOR_DEFAULT;

    /**
     * Original text colors of pressed text views, restored on release
     */
    private final Map<TextView, ColorStateList> originalTextColors = new WeakHashMap<TextView, ColorStateList>();



    /**
     * Every constructor ends in the int constructor, so pressedColorFilter is always built;
     * applyColorFilter stays false here, so presses only change the pressed state.
     */
    public ButtonOnActionMultiTouchListener() {
        this(FILTER_COLOR_DEFAULT);
    }

    /**
     * The only constructor that turns applyColorFilter on, which every dimming step below
     * requires.
     */
    public ButtonOnActionMultiTouchListener(boolean applyColorFilter, boolean applyFilterToChildren) {
        this();
        this.applyFilterToChildren = applyFilterToChildren;
        this.applyColorFilter = applyColorFilter;
    }



    public ButtonOnActionMultiTouchListener(boolean applyFilterToChildren) {
        this();
        this.applyFilterToChildren = applyFilterToChildren;
    }


    public ButtonOnActionMultiTouchListener(boolean applyFilterToChildren, int filterColor) {
        this(filterColor);
        this.applyFilterToChildren = applyFilterToChildren;
    }


    /**
     * Builds a MULTIPLY filter from the given color; later changes to filterColor do not rebuild
     * it.
     */
    public ButtonOnActionMultiTouchListener(int filterColor) {
        this.filterColor = filterColor;
        pressedColorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
    }

    public void onPress(View v, MotionEvent event) {
        // Without child filtering only v itself is dimmed and its descendants are left untouched.
        if (!applyFilterToChildren)
            applyColorFilter(v);  //Color.GRAY,color dimming
        v.setPressed(true);

        // The recursion also visits v itself, so v gets the filter only there.
        if (applyFilterToChildren)
            applyFilterToChildren(v);
    }

    public void onRelease(View v, MotionEvent event) {
        // Null views are skipped entirely.
        if (v != null) {
            removeColorFilter(v);
            v.setPressed(false);

            // The recursion visits v again; removing its filter a second time just reapplies null
            // filters and the saved text colors.
            if (applyFilterToChildren)
                removeFilterFromChildren(v);
        }
    }

    public void onCancel(View v, MotionEvent event) {
        removeColorFilter(v);
        v.setPressed(false);

        if (applyFilterToChildren)
            removeFilterFromChildren(v);
    }

    protected void applyColorFilter(View v) {
        // All dimming hangs on this flag, so with it false nothing visual changes.
        if(applyColorFilter) {
            // Image views are filtered on their image content only; their background is left
            // alone.
            if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(pressedColorFilter);
            } else {
                if (v.getBackground() != null) {
                    v.getBackground().setColorFilter(pressedColorFilter);
                }

                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    Drawable drawables[] = textView.getCompoundDrawables();
                    for (Drawable drawable : drawables) {
                        if (drawable != null)
                            drawable.setColorFilter(pressedColorFilter);
                    }
                    // remember the original text colors so they can be restored on release
                    originalTextColors.put(textView, textView.getTextColors());

                    // Only the default color is darkened, so every state color of the text
                    // collapses into one color until release. For example, white text with the
                    // default gray becomes 136 per channel.
                    int textColor = textView.getTextColors().getDefaultColor();
                    textColor = calculateTextColorForFilter(textColor, filterColor);
                    textView.setTextColor(textColor);
                }
            }

        }


    }

    protected void removeColorFilter(View v) {
        // Must see the same applyColorFilter value as the press did, or the dimming applied then
        // stays in place.
        if(applyColorFilter) {
            if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(null);
            } else {
                if (v.getBackground() != null) {
                    v.getBackground().setColorFilter(null);
                }

                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    Drawable drawables[] = textView.getCompoundDrawables();
                    for (Drawable drawable : drawables) {
                        if (drawable != null)
                            drawable.setColorFilter(null);
                    }

                    // The entry stays in the weak map after restoring and disappears once the text
                    // view itself is garbage collected.
                    ColorStateList colorStateList = originalTextColors.get(textView);
                    if (colorStateList != null) {
                        textView.setTextColor(colorStateList);
                    }
                }
            }
        }
        
    }

    /**
     * Depth-first: children are handled before their parent, and every visited view is also marked
     * pressed.
     */
    private void applyFilterToChildren(View parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); ++i)
                applyFilterToChildren(viewGroup.getChildAt(i));
        }

        applyColorFilter(parent);
        parent.setPressed(true);
    }

    /**
     * Mirrors applyFilterToChildren, clearing the filter and pressed state of every view in the
     * subtree.
     */
    private void removeFilterFromChildren(View parent) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); ++i)
                removeFilterFromChildren(viewGroup.getChildAt(i));
        }

        removeColorFilter(parent);
        parent.setPressed(false);
    }

    /**
     * Applies the filter color to each ARGB channel of the given color.
     */
    private int calculateTextColorForFilter(int textColor, int filterColor) {
        // Alpha is treated like a color channel; with an opaque filter (alpha 255) the text alpha
        // is unchanged.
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

        // Example: text channel 200 with filter channel 136 gives 200 - 119 = 81, while a text
        // channel of 100 gives -19, clamped to 0.
        return Math.max(c1 - (255 - c2), 0);
    }

    // Getters / Setters -----------------------------------------------------------------------------------------------------------------

    public ColorFilter getPressedColorFilter() {
        return pressedColorFilter;
    }

    /**
     * Replaces only the drawable filter; text colors are still derived from filterColor.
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
