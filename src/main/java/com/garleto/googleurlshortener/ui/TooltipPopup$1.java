package com.garleto.googleurlshortener.ui;

import android.view.View;

/**
 * Click listener that hides the owning tooltip when tapped.
 */
public final class TooltipPopup$1 implements View.OnClickListener {

    final TooltipPopup tooltip;

    public TooltipPopup$1(TooltipPopup tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public final void onClick(View view) {
        tooltip.hide();
    }
}
