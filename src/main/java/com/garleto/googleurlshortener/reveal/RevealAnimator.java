/*
 * Holds the settings for a circular reveal or hide, such as the mode, duration, views, center,
 * start radius and delay, which the other reveal classes read through package-private fields. From
 * these it builds the pan animators for the animated view. It also provides listeners that set the
 * alpha of the animated view and of the separate alpha layer while an animation runs.
 */
package com.garleto.googleurlshortener.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

public final class RevealAnimator {

    //
    // Members
    //

    Mode mode = Mode.REVEAL;

    int duration = 300;

    View alphaView = null;

    View animatedView = null;

    View anchorView = null;

    float centerX = -1;

    float centerY = -1;

    float startRadius = 0;

    int startDelay = 100;

    //
    // internal use
    //

    boolean fadeEnabled = true;

    boolean panEnabled = true;

    int maxTranslation = -1;

    /**
     * Returns null when panning is disabled or direction is zero, so callers must handle a null
     * animator. REVEAL runs from -direction*distance to 0 and HIDE runs the reverse. For example,
     * direction 1 and distance 200 give -200 to 0 for REVEAL.
     */
    final Animator createAnimator(Property<View, Float> viewProperty, float direction, float distance) {
        Animator animator;
        if (!panEnabled ||
                Float.compare(direction, 0) == 0) {
            animator = null;
        } else {
            switch (mode) {

                case REVEAL:
                    // REVEAL slides the view in from its offset to its resting place, so it ends
                    // at 0.
                    animator = ObjectAnimator.ofFloat(animatedView, viewProperty, -direction * distance, 0f);
                    break;

                case HIDE:
                    animator = ObjectAnimator.ofFloat(animatedView, viewProperty, 0f, -direction * distance);
                    break;

                default:
                    throw new UnsupportedOperationException();
            }

            // The duration is applied only when an animator is created, so a null result is never
            // touched.
            animator.setDuration(duration);
        }
        return animator;
    }

    //
    // Statics method
    //

    static float distance(float x0, float y0, float x1, float y1) {
        // This is the straight-line distance between the two points; for example, (0,0) to (3,4)
        // gives 5.
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    //
    // Local classes
    //

    public enum Mode {
        REVEAL,
        HIDE
    }

    /**
     * The view becomes fully opaque when the animation starts. Only HIDE sets it to 0 at the end,
     * so a hidden view stays invisible and a revealed one stays visible.
     */
    static final class AnimatedViewAlphaListener extends AnimatorListenerAdapter {

        final RevealAnimator owner;

        AnimatedViewAlphaListener(RevealAnimator owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            owner.animatedView.setAlpha(1f);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (owner.mode == RevealAnimator.Mode.HIDE) {
                owner.animatedView.setAlpha(0f);
            }
        }
    }

    /**
     * The alpha layer is cleared as soon as the animation starts, so it does not cover the
     * animated view.
     */
    static final class AlphaViewHideListener extends AnimatorListenerAdapter {

        final RevealAnimator owner;

        AlphaViewHideListener(RevealAnimator owner) {
            this.owner = owner;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // hide alpha layer
            owner.alphaView.setAlpha(0f);
        }

    }
}
