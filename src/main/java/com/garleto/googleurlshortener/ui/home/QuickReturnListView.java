/*
 * Tracks a list's absolute vertical scroll offset, which a RecyclerView does not give directly.
 * computeHeights measures one header, one footer and one regular view from the
 * HeaderFooterAdapter, caches each height, and stores a running total as the top offset of every
 * position. Regular items are assumed to share one height. Later scroll callbacks take the first
 * visible position's offset minus the first child's top and pass the result to the ScrollListener.
 * computeHeights must run after the adapter is set and at least one OffsetItemDecoration is added,
 * and again whenever the item count changes.
 */
package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.garleto.googleurlshortener.ui.recyclerview.HeaderFooterAdapter;
import com.garleto.googleurlshortener.ui.recyclerview.OffsetItemDecoration;
import com.garleto.googleurlshortener.util.AppUtils;

import java.util.ArrayList;

public final class QuickReturnListView extends UrlListView {
    private static final String logTag = AppUtils.logTagOf(QuickReturnListView.class);

    private QuickReturnListView.ScrollListener scrollYListener;
    private ArrayList<OffsetItemDecoration> itemDecorations;

    /**
     * -1 means not yet measured; each height is measured once and then reused by every later
     * computeHeights call.
     */
    private int baseItemHeight = -1;
    private int headerItemHeight = -1;
    private int footerItemHeight = -1;

    /**
     * Set once computeHeights has run at least once.
     */
    boolean heightComputed = false;
    /**
     * itemOffsets[i] is the sum of the heights of positions 0 to i-1, which is the top of item i
     * in list coordinates.
     */
    private int[] itemOffsets;
    /**
     * Sum of all item heights from the last computeHeights call.
     */
    private int listHeight;

    public QuickReturnListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private QuickReturnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, (byte) defStyle);
    }

    public final int getListHeight() {
        return listHeight;
    }

    /**
     * For example, a header of 200, three items of 100 and a footer of 50 give offsets [0, 200,
     * 300, 400, 500] and a listHeight of 550.
     */
    public final void computeHeights() {
        int itemCount;
        int itemHeight;

        listHeight = 0;
        itemCount = getAdapter().getItemCount();

        // The array is reallocated only when the count changes; otherwise its entries are
        // overwritten in place.
        if ((itemOffsets == null) || (itemOffsets.length != itemCount)) {
            itemOffsets = new int[itemCount];
        }

        for (int position = 0; position < itemCount; ++position) {
            // The offset is recorded before this item's height is added, so it marks the item's
            // top edge.
            itemHeight = listHeight;
            itemOffsets[position] = itemHeight;

            // The adapter must be a HeaderFooterAdapter, or this cast throws ClassCastException.
            HeaderFooterAdapter adapter = (HeaderFooterAdapter) getAdapter();

            if (adapter.isHeaderPosition(position)) {
                if (headerItemHeight == -1) {
                    // A fresh, unbound view holder is measured; the position is used only to look
                    // up decoration insets.
                    headerItemHeight = measureItemHeight(adapter.createHeaderViewHolder(this).itemView, position);
                    if (false)
                        Log.d(logTag, String.format("getItemHeight: calculate for header, height=%d", listHeight));
                }
                itemHeight = headerItemHeight;
            } else if (adapter.isFooterPosition(position)) {
                if (footerItemHeight == -1) {
                    footerItemHeight = measureItemHeight(adapter.createFooterViewHolder(this).itemView, position);
                    if (false)
                        Log.d(logTag, String.format("getItemHeight: calculate for footer, height=%d", listHeight));
                }
                itemHeight = footerItemHeight;
            } else {
                if (baseItemHeight == -1) {
                    baseItemHeight = measureItemHeight(adapter.createItemViewHolder(this).itemView, position);
                    if (false)
                        Log.d(logTag, String.format("getItemHeight: calculate for base, height=%d", listHeight));
                }
                itemHeight = baseItemHeight;
            }

            listHeight += itemHeight;
        }

        heightComputed = true;
        if (false) Log.d(logTag, String.format("computeScrollY: itemCount=%d mHeight=%d", itemCount, listHeight));
    }

    @SuppressWarnings("SameParameterValue")
    private int measureItemHeight(View view, int position) {
        // Both dimensions are measured with no limit, so the height is the one the view wants at
        // its natural width.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  // width
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)   // height
        );
        // Rect.height() is bottom minus top of the summed insets; for example, top 4 and bottom 12
        // add 8.
        return view.getMeasuredHeight() + getDecorationInsets(position).height();
    }

    public final int getComputedScrollY() {
        int firstVisiblePosition = getFirstVisiblePosition();
        View childView = getChildAt(0);
        // Returns 0 when nothing is laid out or heights were never computed. Otherwise the first
        // visible position must be inside itemOffsets.
        if ((childView == null) || (itemOffsets == null) || (itemOffsets.length == 0)) {
            return 0;
        }

        int childTop = childView.getTop();
        // The offset of the first visible item, minus the first child's
        // top. For example, offset 150 and top -20 give 170.
        int firstVisibleOffset = itemOffsets[firstVisiblePosition];

        return firstVisibleOffset - childTop;
    }

    public final void setScrollListener(QuickReturnListView.ScrollListener listener) {
        scrollYListener = listener;
    }

    @Override
    protected final void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (scrollYListener == null) return;

        // Nothing is reported until offsets exist and at least one child is laid out.
        if ((itemOffsets == null) || (itemOffsets.length == 0) || (getChildCount() == 0)) return;

        int scrollY;
        int pos = getFirstVisiblePosition();
        // Same formula as getComputedScrollY: for example, offset 300 with a child top of -40
        // reports 340.
        scrollY = itemOffsets[pos] - getChildAt(0).getTop();

        scrollYListener.onScrolled(scrollY);
    }

    @Override
    public final void addItemDecoration(final RecyclerView.ItemDecoration decor, final int position) {
        // Only OffsetItemDecoration is accepted, because it can report offsets for a position that
        // has no laid-out child, which measuring requires.
        if (!(decor instanceof OffsetItemDecoration))
            throw new IllegalArgumentException("Only supports GusItemDecoration");

        super.addItemDecoration(decor, position);

        if (itemDecorations == null) {
            itemDecorations = new ArrayList<>();
        }
        itemDecorations.add((OffsetItemDecoration) decor);
    }

    @Override
    public final void removeItemDecoration(final RecyclerView.ItemDecoration decor) {
        super.removeItemDecoration(decor);
        // Keeps the local list in step with the decorations registered in the superclass.
        if (itemDecorations != null) itemDecorations.remove(decor);
    }

    /**
     * Returns the sum of every decoration's offsets for the position, side by side. For example,
     * tops of 8 and 4 give 12.
     */
    private Rect getDecorationInsets(int position) {
        Rect decorInsets = new Rect();
        Rect tempRect = new Rect();

        decorInsets.set(0, 0, 0, 0);
        // At least one decoration must have been added through addItemDecoration before
        // measuring, or itemDecorations is null here.
        final int decorCount = itemDecorations.size();
        for (int i = 0; i < decorCount; i++) {
            tempRect.set(0, 0, 0, 0);
            itemDecorations.get(i).getOffsetsForPosition(tempRect, position, this);
            decorInsets.left += tempRect.left;
            decorInsets.top += tempRect.top;
            decorInsets.right += tempRect.right;
            decorInsets.bottom += tempRect.bottom;
        }

        return decorInsets;
    }

    @Override
    protected final boolean hasHeaderItem() {
        // Tells UrlListView that position 0 of this list is a header item.
        return true;
    }

    public interface ScrollListener {
        /**
         * scrollY is the distance in pixels from the top of the list to the top of the visible
         * area.
         */
        void onScrolled(int scrollY);
    }
}
