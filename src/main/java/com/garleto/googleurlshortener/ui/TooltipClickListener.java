/*
 * Forwards any click on the view it is set on to the tooltip's hide(), so each instance serves a
 * single tooltip.
 */
package com.garleto.googleurlshortener.ui;

import android.view.View;

/**
 * Click listener that hides the owning tooltip when tapped.
 */
public final class TooltipClickListener implements View.OnClickListener {

    final TooltipPopup tooltip;

    public TooltipClickListener(TooltipPopup tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public final void onClick(View view) {
        tooltip.hide();
    }
}
