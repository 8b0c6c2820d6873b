package com.garleto.googleurlshortener.ui;

import android.widget.PopupWindow;

public final class TooltipPopup$3 implements PopupWindow.OnDismissListener {

    final TooltipPopup tooltip;

    public TooltipPopup$3(TooltipPopup tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public final void onDismiss() {
        tooltip.hide();
        // Cleared after dismissal so later hide() calls skip dismiss().
        tooltip.isShowing = false;
    }
}
