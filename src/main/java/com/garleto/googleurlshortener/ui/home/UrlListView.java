/*
 * Vertical RecyclerView for the card lists that reports how far the list sits from its top and
 * bottom edges. The constructor installs a vertical LinearLayoutManager and spacing decoration,
 * and setLayoutManager rejects any other kind while keeping a typed reference for position
 * lookups. On each scroll, the distance of the first item's top or the last item's bottom from the
 * view edge becomes a 0 to 1 fraction scaled by crackDisappearLimit. Both fractions go to the
 * ScrollListener, which also hears when a drag begins.
 */
package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.recyclerview.EdgeItemDecoration;
import com.garleto.googleurlshortener.ui.recyclerview.GusRecyclerView;

public class UrlListView extends GusRecyclerView {
    public interface ScrollListener {
        void onScrollFraction(float top, float bottom);

        void onDragStarted();
    }

    private ScrollListener scrollListener;
    private float crackDisappearLimit;

    public UrlListView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    public UrlListView(Context context, AttributeSet attrs, byte unused) {
        super(context, attrs, (byte) 0);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // Each rect puts half the divider height on its top and bottom, so two adjacent items end
        // up one full divider apart.
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.card_list_divider_height_responsive) / 2;
        // hasHeaderItem is called during construction, so an override must not rely on its own
        // subclass's fields.
        if (hasHeaderItem()) {
            addItemDecoration(new EdgeItemDecoration(
                    new Rect(0, 0, 0, 0),
                    new Rect(0, dividerHeight, 0, dividerHeight),
                    new Rect(0, dividerHeight, 0, dividerHeight)), -1);
        } else {
            addItemDecoration(new EdgeItemDecoration(
                    new Rect(0, dividerHeight, 0, dividerHeight)), -1);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The limit is read only here, once inflation has finished.
        crackDisappearLimit = getResources().getDimensionPixelSize(R.dimen.card_list_crack_disappear_limit);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener == null) {
            return;
        }

        // A value of 1 means fully away from that edge, and a fraction stays 1 unless its edge
        // item is on screen.
        float topFraction = 1;
        float bottomFraction = 1;
        int itemCount = getAdapter().getItemCount();
        if (itemCount <= 0 || getChildCount() <= 0) {
            scrollListener.onScrollFraction(1, 1);
            return;
        }

        int firstVisible = getFirstVisiblePosition();

        if (firstVisible == 0) {
            View firstChild = getChildAt(0);
            // Example: with a limit of 48 px, a first child top at -12 gives 0.25, and a top at
            // -60 clamps to 1.
            topFraction = Math.min(Math.abs(firstChild.getTop() / crackDisappearLimit), 1);
        }

        int lastVisible = -1;
        if (layoutManager != null) {
            lastVisible = layoutManager.findLastVisibleItemPosition();
        }
        if (lastVisible == (itemCount - 1)) {
            View lastChild = getChildAt(getChildCount() - 1);
            float offset = lastChild.getBottom() - (float) getHeight();
            // A negative offset means the last item ends above the view's bottom, so the bottom
            // fraction is 0. Example: height 1000, bottom 1024 and limit 48 give 24/48 = 0.5.
            if (offset < 0) {
                bottomFraction = 0;
            } else {
                bottomFraction = Math.min(Math.abs(offset / crackDisappearLimit), 1);
            }
        }

        scrollListener.onScrollFraction(topFraction, bottomFraction);
    }

    private LinearLayoutManager layoutManager;

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
        if (!(layout instanceof LinearLayoutManager)) {
            throw new IllegalStateException("Only LinearLayoutManager is supported.");
        }

        // This typed reference serves getFirstVisiblePosition and the last-visible lookup in
        // onScrollChanged.
        layoutManager = LinearLayoutManager.class.cast(layout);
        if (layoutManager.getOrientation() != LinearLayoutManager.VERTICAL) {
            throw new IllegalStateException("Only VERTICAL orientation is supported.");
        }
    }

    @Override
    public final void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only the dragging state notifies the listener; other states just pass to super.
        if (state == SCROLL_STATE_DRAGGING) {
            if (scrollListener != null) {
                scrollListener.onDragStarted();
            }
        }
    }

    public final int getFirstVisiblePosition() {
        // Returns -1 until a layout manager has been set.
        if (layoutManager == null) {
            return -1;
        } else {
            return layoutManager.findFirstVisibleItemPosition();
        }
    }

    protected boolean hasHeaderItem() {
        return false;
    }
}
