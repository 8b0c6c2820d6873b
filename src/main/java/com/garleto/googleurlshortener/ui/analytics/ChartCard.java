/*
 * Serves as the base view for analytics cards. The constructor inflates the subclass layout into
 * this LinearLayout and calls bindViews, so subclass hooks run before subclass constructors
 * finish. updateData stores the latest cursors and totals, and getDataHashCode lets a caller
 * compare them against new data. An info button opens a tooltip popup sized to the card's
 * horizontal span, and the popup is dismissed whenever the card is laid out anew or leaves the
 * window.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.TooltipClickListener;
import com.garleto.googleurlshortener.ui.TooltipDismissListener;
import com.garleto.googleurlshortener.ui.TooltipLayoutRunnable;
import com.garleto.googleurlshortener.ui.TooltipPopup;
import com.garleto.googleurlshortener.ui.TooltipView;
import com.garleto.googleurlshortener.ui.TranslucentDecorUtil.InsetsProvider;
import com.garleto.googleurlshortener.util.AppUtils;

import java.util.ArrayList;

public abstract class ChartCard extends LinearLayout {

    private TooltipPopup tooltip;
    protected LayoutInflater inflater;
    protected InsetsProvider decorController;
    /**
     * These keep -1 until the first updateData call.
     */
    protected int totalClicks = -1, clicksSnapshot = -1, timeframe = -1, dataHash = -1;
    protected ArrayList<Cursor> cursors;
    private TextView titleView;

    public ChartCard(Context context) {
        super(context, null, 0);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view with attach set to true makes the layout's root children this
        // card's children. getLayoutResId and bindViews run before any subclass constructor body.
        inflater.inflate(getLayoutResId(), this, true);
        bindViews(this);
    }

    protected abstract int getLayoutResId();
    public abstract int getTooltipTitleResId();
    public abstract int getTooltipTextResId();

    public void setDecorController(InsetsProvider controller) {
        this.decorController = controller;
    }

    protected final InsetsProvider getDecorController() {
        return decorController;
    }

    protected void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.card_title);

        // Layouts without an info button simply get no tooltip.
        final View tooltipButton = findViewById(R.id.card_menu_info);
        if (tooltipButton != null) {
            tooltipButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup object is created on first tap and reused afterwards.
                    if (tooltip == null) {
                        tooltip = new TooltipPopup(getContext(), getResources().getString(getTooltipTitleResId()),
                                getResources().getString(getTooltipTextResId()));
                    }
                    final int[] parentPosition = new int[2];
                    getLocationInWindow(parentPosition);
                    final int paddingH = getResources().getDimensionPixelSize(R.dimen.tooltip_window_padding_horizontal),
                            paddingBottom = getResources().getDimensionPixelSize(R.dimen.tooltip_window_padding_bottom),
                            paddingTop = getResources().getDimensionPixelSize(R.dimen.tooltip_window_padding_top);
                    // The paddings make the tooltip content line up with the card inside a
                    // full-width popup. For example, root width 1080, card at x 32 with width 1016
                    // and paddingH 16 give padL 16 and padR 1080 − 32 − 1016 − 16 = 16.
                    final int padL = parentPosition[0] - paddingH,
                            padR = AppUtils.findRootViewGroup(ChartCard.this)
                                    .getWidth() - parentPosition[0] - getWidth() - paddingH;
                    // The previous state is read before setting the flag, so a second tap while
                    // the tooltip is open only moves the arrow.
                    final boolean isShowing = tooltip.isShowing;
                    tooltip.isShowing = true;

                    final int[] buttonPosition = new int[2];
                    v.getLocationInWindow(buttonPosition);
                    // The arrow points at the button's content center, corrected for uneven left
                    // and right padding and shifted by the popup's horizontal padding. For a
                    // 48-pixel button with equal padding, it sits at 24 + paddingH.
                    final int arrowPadding = v.getPaddingLeft() - v.getPaddingRight(),
                            arrowPosition = (v.getWidth() - arrowPadding) / 2 + paddingH;

                    // Already showing: only move the arrow.
                    if (isShowing) {
                        tooltip.tooltipView.setArrowPosition(arrowPosition);
                        return;
                    }
                    tooltip.tooltipView = (TooltipView) tooltip.inflater.inflate(R.layout.tooltip_view,
                            null);
                    tooltip.tooltipView.setArrowPosition(arrowPosition);
                    tooltip.tooltipView.setTitle(tooltip.text);
                    tooltip.tooltipView.setText(tooltip.hint);

                    tooltip.tooltipView.setOnClickListener(new TooltipClickListener(tooltip));

                    // The runnable gets the button's window position and the vertical paddings. It
                    // is queued before the popup is shown, so it can place the tooltip once the
                    // view has been measured.
                    AppUtils.runOnceAfterLayout(tooltip.tooltipView,
                            new TooltipLayoutRunnable(tooltip, buttonPosition, v, paddingBottom,
                                    paddingTop));

                    tooltip.popupWindow = new PopupWindow(tooltip.tooltipView);
                    tooltip.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    tooltip.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Focusable with a non-null background, the popup is dismissed by the back key
                    // and by touches outside it. The dismiss listener then resets the tooltip
                    // state.
                    tooltip.popupWindow.setFocusable(true);
                    tooltip.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    tooltip.popupWindow.setAnimationStyle(R.style.TooltipWindowAnimation);
                    tooltip.popupWindow.setOnDismissListener(new TooltipDismissListener(tooltip));

                    final ViewParent grandParent = v.getParent().getParent();
                    // showAtLocation only needs an attached view for its window token; the
                    // position comes from the 0,0 offsets.
                    final View anchor = grandParent instanceof View ? (View) grandParent : v;

                    tooltip.tooltipView.setPadding(padL, 0, padR, 0);
                    tooltip.popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                            0, 0);
                }
            });
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Subclasses call this first so the stored fields match the data they render.
     */
    public void updateData(ArrayList<Cursor> cursors, int totalClicks, int clicksSnapshot,
                           int hashCode, long lastUpdateTime, int timeframe) {

        dataHash = hashCode;
        this.cursors = cursors;
        this.totalClicks = totalClicks;
        this.clicksSnapshot = clicksSnapshot;
        this.timeframe = timeframe;
    }

    public int getDataHashCode() {
        return dataHash;
    }

    protected final String formatOthers(int clickCount) {
        // The count only picks the plural form; the string gets no format arguments.
        return getResources().getQuantityString(R.plurals.analytics_others, clickCount);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The tooltip was placed from the old layout positions, so it is closed when the bounds
        // change instead of being left misaligned.
        if (changed) {
            dismissTooltip();
        }
    }

    private void dismissTooltip() {
        if (tooltip != null) {
            tooltip.hide();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closing here keeps the popup from staying on screen after the card is detached.
        dismissTooltip();
    }
}
