/*
 * Run once the tooltip view has a measured size, it decides whether the popup sits above or below
 * the anchor. It then points the arrow at the anchor and moves and resizes the tooltip's
 * PopupWindow to match.
 */
package com.garleto.googleurlshortener.ui;

import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Places the popup using the tooltip view's measured size; location[1] is the anchor's y
 * coordinate.
 */
public final class TooltipLayoutRunnable implements Runnable {

    final int bottomOffset;
    final int[] location;
    final View anchor;
    /**
     * Gap added below the anchor when the tooltip does not fit above it; bottomOffset is the gap
     * used above.
     */
    final int topOffset;
    final TooltipPopup tooltip;

    public TooltipLayoutRunnable(TooltipPopup tooltip, int[] location, View anchor,
            int bottomOffset, int topOffset) {
        this.tooltip = tooltip;
        this.location = location;
        this.anchor = anchor;
        this.bottomOffset = bottomOffset;
        this.topOffset = topOffset;
    }

    @Override
    public final void run() {
        int width = tooltip.tooltipView.getMeasuredWidth();
        int height = tooltip.tooltipView.getMeasuredHeight();
        // Above the anchor if there is enough room, otherwise below it.
        int y = location[1] - height + anchor.getHeight() / 2 - bottomOffset;
        // y is the top of the tooltip placed above. E.g. location[1] 500, height 100, anchor 40,
        // bottomOffset 10 gives y 410 > 0, so it goes above.
        if (y > 0) {
            tooltip.tooltipView.setArrowType(TooltipView.ArrowType.BOTTOM);
        } else {
            tooltip.tooltipView.setArrowType(TooltipView.ArrowType.TOP);
            // Below the anchor, h - h/2 rounds up for odd heights: an anchor of 41 adds 21.
            y = location[1] + anchor.getHeight() - anchor.getHeight() / 2 + topOffset;
        }
        ViewGroup root = AppUtils.findRootViewGroup(anchor);
        // Right-aligns against the root view group, or falls back to x 0 without one.
        int x = root == null ? 0 : root.getWidth() - tooltip.tooltipView.getWidth();
        tooltip.popupWindow.update(x, y, width, height);
    }
}
