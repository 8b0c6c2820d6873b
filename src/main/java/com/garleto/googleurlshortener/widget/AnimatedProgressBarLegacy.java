/*
 * Draws a looping striped progress bar. An endless ValueAnimator running from 1 to 2 invalidates
 * the view on each frame, and onDraw scales the stripe positions by the animated value over a
 * fading gradient. onLayout derives the animation duration and the stripe count from the width.
 * Visibility changes start or cancel the animator, and onDraw checks it before drawing anything.
 */
package com.garleto.googleurlshortener.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garleto.googleurlshortener.Styleables;

/**
 * Progress bar animated by a ValueAnimator, drawing repeating stripes over a
 * gradient.
 */
public class AnimatedProgressBarLegacy extends View {

    private final Paint paint = new Paint();
    private final ValueAnimator animator;
    private final GradientDrawable gradient;
    private final float density;
    private final int color, stripeHeight, stripeWidth;
    private int segmentCount;

    public AnimatedProgressBarLegacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        final TypedArray styleables = context.obtainStyledAttributes(attrs,
                Styleables.AnimatedProgressBarLegacy);
        try {
            // Attributes fall back to red, a 4 dp stripe height and a 3 dp stripe width.
            color = styleables.getColor(0, 0xFFFF0000);
            stripeHeight = styleables.getDimensionPixelSize(1, Math.round(4 *
                    density));
            stripeWidth = styleables.getDimensionPixelSize(2, Math.round(3 *
                    density));
            animator = new ValueAnimator();
            animator.setFloatValues(1f, 2f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new DecelerateInterpolator2());
            animator.addUpdateListener(new ValueAnimator
                    .AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            paint.setColor(color);
            // The gradient runs from the stripe colour at alpha 0x22 down to transparent, below
            // the stripe band.
            gradient = new GradientDrawable(GradientDrawable.Orientation
                    .TOP_BOTTOM, new int[]{0x22000000 | (color & 0x00FFFFFF),
                    0});
        } finally {
            styleables.recycle();
        }
    }

    public AnimatedProgressBarLegacy(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator.isStarted()) {
            gradient.draw(canvas);
            final float v = (Float)animator.getAnimatedValue();
            // off is w >> (segmentCount - 1), because subtraction binds tighter than the shift;
            // e.g. w = 800 with 5 segments gives off = 50.
            final int w = getWidth(), off = w >> segmentCount - 1;
            float r;
            for (int i = 0; i < segmentCount; i++) {
                // Stripe i starts at v * w / 2^(i+1) plus the stripe width and ends at twice that,
                // except stripe 0, which runs to the right edge. At v = 1, w = 800 and off = 50,
                // stripe 0 spans 353 to 800 and stripe 1 spans 153 to 350.
                r = v * (w >> (i + 1));
                canvas.drawRect(r + stripeWidth - off, 0, (i == 0 ? w + off : 2
                        * r) - off, stripeHeight, paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            final int w = this.getWidth();
            gradient.setBounds(0, stripeHeight, w, getHeight() -
                    stripeHeight);
            // x is the width in dp divided by 300: 300 dp gives 500 ms and 5 stripes, while 600 dp
            // gives 650 ms and 5 stripes, since 5.5 truncates.
            final float x = w / density / 300;
            animator.setDuration((int)((1 + (x - 1) * 0.3f) * 500));
            segmentCount = (int)((1 + (x - 1) * 0.1f) * 5);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // The null checks cover calls made during the superclass constructor, before this
            // class's constructor body assigns animator.
            if (animator != null) animator.start();
        } else {
            if (animator != null) animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator, which holds this view; becoming visible again restarts it.
        animator.cancel();
    }
}
