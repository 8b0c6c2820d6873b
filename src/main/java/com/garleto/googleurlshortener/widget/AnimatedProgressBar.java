/*
 * Draws an indeterminate progress animation from the animation clock alone: each draw works out
 * its place in a 2-second cycle, paints a background colour and whichever of five overlapping
 * segments are active through ProgressState, then schedules the next frame. Visibility changes
 * record start or hide times in that shared state, and a hide fades the animation out over one
 * second before draws fall back to the progress value only. onLayout must set the bounds before
 * draw can clip and size correctly.
 */
package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v4.view.ax;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.garleto.googleurlshortener.R;

/**
 * Animated progress bar drawing coloured segments that grow from the centre
 * over a changing background colour.
 * <p/>
 * Visibility factors:
 * <ol>
 *     <li>Show = perform the animation</li>
 *     <li>Hide = fade the animation out from the centre, then stop drawing
 *     it</li>
 * </ol>
 */
public class AnimatedProgressBar extends View {

    private final ProgressState state = new ProgressState(this);

    public AnimatedProgressBar(Context context) {
        this(context, null);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources r = getResources();
        state.color1 = r.getColor(R.color.refresh_progress_1);
        state.color2 = r.getColor(R.color.refresh_progress_2);
        state.color3 = r.getColor(R.color.refresh_progress_3);
        state.color4 = r.getColor(R.color.refresh_progress_4);
        applyVisibility(this.getVisibility());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final ProgressState s = this.state;
        final int w = s.bounds.width();
        final int h = s.bounds.height();
        final int wh = w / 2;
        final int hh = h / 2;

        // clip to the view bounds
        int l = canvas.save();
        canvas.clipRect(s.bounds);

        // Regular behaviour for showing the progress bar. This runs when view
        // is in visible state OR when it is fading out (hiding)
        if (s.visible || s.hideTimeMillis > 0) {
            final long c = AnimationUtils.currentAnimationTimeMillis();
            // ac is the position within a 2000 ms cycle and ic the number of completed cycles; f
            // maps the position to 0..100, e.g. 1500 ms into a cycle gives f = 75.
            final long ac = (c - s.startTimeMillis) % 2000L;
            final long ic = (c - s.startTimeMillis) / 2000L;
            final float f = ac / 20.0f;

            // apply fade out effect
            boolean hiding = false;
            float fp = 0.0f;
            if (!s.visible) {
                // The fade lasts 1000 ms from the hide time; fp becomes the interpolated fraction
                // of that time scaled to half the width, so fadeRect spans 2 * fp around the
                // centre. If the interpolator returned 0.5, the rect would cover the middle half.
                if (c - s.hideTimeMillis < 1000L) {
                    hiding = true;
                    fp = (c - s.hideTimeMillis) % 1000L;
                    fp = fp / 10.0f / 100.0f;
                    fp = s.interpolator.getInterpolation(fp);
                    fp = fp * wh;
                    s.fadeRect.set(wh - fp, 0, wh + fp, h);
                    canvas.saveLayerAlpha(s.fadeRect, 0x00, 0);
                } else {
                    // fade complete
                    s.hideTimeMillis = 0;
                    // hideTimeMillis was cleared above, so later draws skip this branch and only
                    // draw progress.
                    return;
                }
            }

            // draw background
            if (ic == 0) {
                canvas.drawColor(s.color1);
            } else {
                if (f >= 0.0f && f < 25.0f) {
                    canvas.drawColor(s.color4);
                } else if (f >= 25.0f && f < 50.0f) {
                    canvas.drawColor(s.color1);
                } else if (f >= 50.0f && f < 75.0f) {
                    canvas.drawColor(s.color2);
                } else {
                    canvas.drawColor(s.color3);
                }
            }

            // Draw segments
            if (f >= 0.0f && f <= 25.0f) // 1st segment
                s.drawSegment(canvas, wh, hh, s.color1, (25.0f + f) * 2.0f / 100.0f);
            // Each segment's fraction rises by 0.02 per unit of f across its window; at f = 30,
            // segment 1 is skipped, segment 2 gets 0.6 and segment 3 gets 0.1.
            if (f >= 0.0f && f <= 50.0f) // 2nd segment
                s.drawSegment(canvas, wh, hh, s.color2, (f * 2.0f) / 100.0f);
            if (f >= 25.0f && f <= 75.0f) // 3rd segment
                s.drawSegment(canvas, wh, hh, s.color3, (f - 25.0f) * 2.0f / 100.0f);
            if (f >= 50.0f && f <= 100.0f) // 4th segment
                s.drawSegment(canvas, wh, hh, s.color4, (f - 50.0f) * 2.0f / 100.0f);
            if (f >= 75.0f && f <= 100.0f) // 5th segment
                s.drawSegment(canvas, wh, hh, s.color1, (f - 75.0f) * 2.0f / 100.0f);

            // while fading out, draw the progress outside of the fade layer
            if (s.progress > 0.0f && hiding) {
                // Restoring to the saved count ends the fade layer, so the progress is drawn with
                // the clip reapplied but outside that layer.
                canvas.restoreToCount(l);
                l = canvas.save();
                canvas.clipRect(s.bounds);
                s.drawProgress(canvas, wh, hh);
            }

            // Schedule a redraw
            ax.c(s.view);

        } else if (s.progress > 0.0f && s.progress <= 1.0) {
            // When neither animating nor fading, only a progress value in (0, 1] is drawn.
            s.drawProgress(canvas, wh, hh);
        }
        canvas.restoreToCount(l);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Assume that view bounds started from (0,0)
        final ProgressState s = this.state;
        final int w = this.getWidth();
        final int h = this.getHeight();
        s.bounds.left = 0;
        s.bounds.top = 0;
        s.bounds.right = w;
        s.bounds.bottom = h;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // state is checked because the View superclass constructor may call this before the field
        // initializer has assigned it.
        if (this.state != null) applyVisibility(visibility);
    }

    /**
     * Acts only on a change between visible and not visible, so repeated VISIBLE calls don't
     * restart the cycle; both directions zero the progress and post a redraw.
     */
    private void applyVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (!state.visible) {
                state.progress = 0.0f;
                // A fresh start time puts the next draw in cycle 0, which has the color1
                // background.
                state.startTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                state.visible = true;
                state.view.postInvalidate();
            }
        } else {
            if (state.visible) {
                state.progress = 0.0f;
                state.hideTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                state.visible = false;
                state.view.postInvalidate();
            }
        }
    }
}
