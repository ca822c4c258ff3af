/*
 * Runs endless pulse animations that scale a view's X and Y together from a start scale up to a
 * target and back, with each cycle lasting 1500 ms after a start delay. The public overloads only
 * choose those start and target scales before the shared helper builds and starts the AnimatorSet.
 */
package com.ixtenix.promo.news.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationUtil {

    public static void pulseXYInfiniteAnimation(View view) {
        pulseXYInfiniteAnimation(view, 400, 1.15f);
    }

    public static void pulseXYInfiniteAnimation(View view, int startDelay, float scaleFactor) {
        pulseXYInfiniteAnimation(view, startDelay, 1, scaleFactor, 1, scaleFactor);
    }

    /**
     * Pulses relative to the view's present scale, so a view already at 0.8 with factor 1.15
     * pulses between 0.8 and 0.92 and keeps its earlier size.
     */
    public static void pulseXYInfiniteAnimationWithFactor(View view, int startDelay, float factor) {
        float currentScaleX = view.getScaleX();
        float currentScaleY = view.getScaleY();
        float newScaleX = currentScaleX * factor;
        float newScaleY = currentScaleY * factor;
        pulseXYInfiniteAnimation(view, startDelay, currentScaleX, newScaleX, currentScaleY, newScaleY);
    }

    protected static void pulseXYInfiniteAnimation(View view, int startDelay, float currentScaleX, float newScaleX, float currentScaleY, float newScaleY) {
        AnimatorSet set = new AnimatorSet();
        // The value list returns to the start scale, so each repeat begins where the last one
        // ended without a jump.
        ObjectAnimator scaleXanim = ObjectAnimator.ofFloat(view, "scaleX", currentScaleX, newScaleX, currentScaleX);
        scaleXanim.setRepeatCount(ValueAnimator.INFINITE);
        scaleXanim.setDuration(1500);
        ObjectAnimator scaleYanim = ObjectAnimator.ofFloat(view, "scaleY", currentScaleY, newScaleY, currentScaleY);
        scaleYanim.setRepeatCount(ValueAnimator.INFINITE);
        scaleYanim.setDuration(1500);

        set.playTogether(scaleXanim, scaleYanim);
        set.setStartDelay(startDelay);
        set.start();
    }
}
