/*
 * Gives the first item, the last item and all other items their own offset rectangles in a
 * RecyclerView. getItemOffsets resolves the child's adapter position and hands it to
 * getOffsetsForPosition, which picks the rectangle from that position and the adapter's item
 * count.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.garleto.googleurlshortener.util.AppUtils;

public final class EdgeItemDecoration extends OffsetItemDecoration {
    private static final String decorationLogTag = AppUtils.logTagOf(EdgeItemDecoration.class);
    private Rect firstRect;
    private Rect lastRect;
    private Rect middleRect;

    public EdgeItemDecoration(Rect first, Rect middle, Rect last) {
        this.firstRect = first;
        this.middleRect = middle;
        this.lastRect = last;
    }

    /**
     * Same inset on every side of every item, first and last included.
     */
    public EdgeItemDecoration(int space) {
        this(new Rect(space, space, space, space));
    }

    public EdgeItemDecoration(Rect rect) {
        this(rect, rect, rect);
    }

    @Override
    public final void getOffsetsForPosition(Rect outRect, int position, RecyclerView parent) {
        Rect offsets;

        RecyclerView.Adapter adapter = parent.getAdapter();
        int itemCount = (adapter == null) ? 0 : adapter.getItemCount();
        // With no adapter or no items, outRect is left untouched, so whatever values the caller
        // passed in stay.
        if (itemCount == 0) {
            return;
        }

        boolean isInvalidPosition = position == RecyclerView.NO_POSITION;
        boolean isFirst = !isInvalidPosition && position == 0;
        boolean isLast = !isInvalidPosition && position == itemCount - 1;

        // A single item is both first and last; the first check wins, so it gets firstRect. A
        // child with NO_POSITION gets middleRect.
        if (isFirst) {
            offsets = firstRect;
        } else if (isLast) {
            offsets = lastRect;
        } else {
            offsets = middleRect;
        }

        String.format("getItemOffsets: position=%d, isFirst=%b isLast=%b invalid=%B spaces=%s",
                position, isFirst, isLast, isInvalidPosition, offsets);
        outRect.set(offsets);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        getOffsetsForPosition(outRect, position, parent);
    }
}
