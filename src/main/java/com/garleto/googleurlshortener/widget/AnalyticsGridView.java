/*
 * Wraps a staggered grid so that a GridTouchHelper, built with this view, receives every touch
 * event before normal dispatch, along with the inflate, detach and scroll start/stop callbacks and
 * the grid listener. The item margin is read from the styled attributes and kept current by
 * setItemMargin, so that isAtTop can tell whether the first child sits at its resting position.
 */
package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.origamilabs.library.views.StaggeredGridView;

/**
 * A StaggeredGridView that forwards its touch and scroll events to a
 * GridTouchHelper.
 */
public class AnalyticsGridView
        extends StaggeredGridView
        implements ScrollStateListener, ScrollTopAware {

    private GridTouchHelper helper;
    private int margin;

    public AnalyticsGridView(Context context) {
        this(context, null);
    }

    public AnalyticsGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalyticsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        helper = new GridTouchHelper(context, this);

        if (attrs != null) {
            final TypedArray a = this.getContext().obtainStyledAttributes(attrs,
                    com.origamilabs.library.b.StaggeredGridView);
            // The item margin as set in XML; isAtTop depends on it, so setItemMargin must keep
            // this copy in step with the grid.
            margin = (int)a.getDimension(2, 0f);
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        helper.onInflated();
    }

    @Override
    public void setItemMargin(int margin) {
        super.setItemMargin(margin);
        this.margin = margin;
    }

    @Override
    public void setListener(GridListener gridListener) {
        helper.setListener(gridListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper sees each event first, whether or not the grid then consumes it.
        helper.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        helper.onDetached();
    }

    @Override
    public final void onScrollStart() {
        helper.onScrollStart();
    }

    @Override
    public final void onScrollStop() {
        helper.onScrollStop();
    }

    @Override
    public final boolean isAtTop() {
        // At the top when the grid is empty, or when the first child's top equals the margin plus
        // the top padding, e.g. 8 + 16 = 24 px.
        return getChildCount() == 0 || getChildAt(0).getTop() == 0 + margin + getPaddingTop();
    }
}
