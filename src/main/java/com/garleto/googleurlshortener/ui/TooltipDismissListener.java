/*
 * Run when the PopupWindow it is registered on closes, it routes the dismissal through the
 * tooltip's hide() and then clears isShowing.
 */
package com.garleto.googleurlshortener.ui;

import android.widget.PopupWindow;

public final class TooltipDismissListener implements PopupWindow.OnDismissListener {

    final TooltipPopup tooltip;

    public TooltipDismissListener(TooltipPopup tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public final void onDismiss() {
        tooltip.hide();
        // Cleared after dismissal so later hide() calls skip dismiss().
        tooltip.isShowing = false;
    }
}
