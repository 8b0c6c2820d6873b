/*
 * Renders one analytics card as a horizontal bar chart with a legend column on each side and a
 * footer button that opens a dialog listing the remaining rows. Subclasses supply the title,
 * labels, icons, plural strings and an empty-state placeholder. updateData reads a single cursor
 * of id/count rows, draws up to five bars, and folds any clicks not covered by rows into an
 * "Others" bar. Rows beyond the fifth, plus any uncovered clicks, go to the footer dialog. Views
 * are bound once during construction and cleared on every update, so updateData can be called
 * repeatedly.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.ArrowTextView;
import com.garleto.googleurlshortener.ui.CyclingColorPalette;
import com.garleto.googleurlshortener.util.AppUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Base class for cards with a {@link com.garleto.googleurlshortener.ui.analytics.BarChart}.
 */
public abstract class BarChartCard extends ChartCard {

    /**
     * These are assigned in bindViews, which runs inside the superclass constructor; they have no
     * initializers so Java does not reset them to null once that constructor returns.
     */
    private BarChart chart;
    private LinearLayout overlayLeft, overlayRight;
    private Button footerButton;
    private View footerPlaceholder, emptyView;

    public BarChartCard(Context context) {
        super(context);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // This runs during construction, so getTitleResId must return a constant and not read
        // subclass fields.
        setTitle(getTitleResId());

        chart = (BarChart) view.findViewById(R.id.chart);
        overlayLeft = (TableLayout) view.findViewById(R.id.chart_overlay_table_left);
        overlayRight = (TableLayout) view.findViewById(R.id.chart_overlay_table_right);
        footerButton = (Button) view.findViewById(R.id.footer);
        footerPlaceholder = view.findViewById(R.id.footer_placeholder);
        emptyView = view.findViewById(R.id.empty);
    }

    @Override
    public void updateData(ArrayList<Cursor> cursors, int totalClicks,
                           final int clicksSnapshot, int hashCode, long lastUpdateTime, int timeframe) {
        super.updateData(cursors, totalClicks, clicksSnapshot, hashCode, lastUpdateTime, timeframe);

        // Callers must pass exactly one open cursor with "id" and "count" columns.
        if (cursors.size() != 1) {
            throw new InvalidParameterException("Cursors should only contain one cursor");
        }

        final Cursor cursor = cursors.get(0);
        if (cursor.isClosed()) {
            throw new IllegalStateException("Cursor is already closed.");
        }

        // Moving to the first row and then one step back parks the cursor before the first row, so
        // the moveToNext in the loop condition reads row one.
        cursor.moveToFirst();
        cursor.moveToPrevious();

        // Clearing first keeps repeated updates from stacking bars and legend rows from an earlier
        // call.
        chart.clearBars();
        overlayLeft.removeAllViews();
        overlayRight.removeAllViews();

        if (cursor.getCount() == 0) {

            //Empty cursor.
            footerPlaceholder.setVisibility(VISIBLE);
            chart.setEnabled(false);
            // With no rows, the chart is disabled and shows the subclass's fixed placeholder bars
            // and blank legend.
            addBars(chart);
            addPlaceholderLegend();
            emptyView.setVisibility(VISIBLE);
            footerButton.setVisibility(GONE);
            return;
        }

        final CyclingColorPalette colorPalette =
                new CyclingColorPalette(CyclingColorPalette.ColorMode.COLOR);
        // totalClicks is the total that every count is a share of. remainingClicks counts
        // down what the rows have not covered yet.
        int remainingClicks = totalClicks, clickCount;
        String id, label, othersText, formattedClickCount, formattedClickPercentage;

        emptyView.setVisibility(GONE);
        chart.setEnabled(true);
        chart.setVisibility(VISIBLE);
        footerPlaceholder.setVisibility(GONE);

        // At most five bars are drawn. Once moveToNext fails, the cursor stays after the last row
        // and one more pass runs while clicks remain, drawing an "Others" bar. For example,
        // totalClicks 100 with rows 60 and 25 draws 60, 25 and then Others 15; remainingClicks
        // then reaches 0 and the loop ends.
        for (int cursorPosition = 0; cursorPosition < 5 &&
                (cursor.moveToNext() || remainingClicks > 0); cursorPosition++) {

            final Pair<Drawable, Drawable> legendIcons;
            final int barColor, color;

            // The "Others" bar has a null id, so getLegendIcons must accept null. It uses fixed
            // others colors in place of a palette color.
            if (cursor.isAfterLast()) {
                clickCount = remainingClicks;
                id = null;
                label = formatOthers(remainingClicks);
                color = ContextCompat.getColor(getContext(), R.color.analytics_others_legend_dark);
                barColor = ContextCompat.getColor(getContext(), R.color.analytics_others_legend_light);
            } else {
                clickCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                label = formatLabel(id, clickCount);
                color = colorPalette.nextColor();
                // Real rows draw white bars, and the palette color goes only to the legend arrow
                // and icon.
                barColor = Color.WHITE;
            }
            formattedClickCount = AppUtils.formatCount(getContext(), clickCount);
            formattedClickPercentage = AppUtils.formatPercent(getContext(), clickCount, totalClicks);
            legendIcons = getLegendIcons(id);

            chart.addBar(clickCount, totalClicks, barColor);
            addLeftOverlayRow(formattedClickCount, color, legendIcons.first, legendIcons.second);

            final View overlayRow = inflater.inflate(R.layout.analytics_bar_chart_row_overlay_right,
                    overlayRight, false);
            final TextView tvPercent = (TextView) overlayRow.findViewById(R.id.percent),
                    tvId = (TextView) overlayRow.findViewById(R.id.id);
            tvId.setText(label);
            tvPercent.setText(formattedClickPercentage);
            overlayRight.addView(overlayRow);

            remainingClicks -= clickCount;
        }

        // If the cursor held five rows or fewer, this is zero or negative and the while loop below
        // finds no rows.
        final int remainingRows = cursor.getCount() - 5;

        // With no extra rows and all clicks covered, the footer button is hidden.
        if (remainingRows <= 0 && remainingClicks <= 0) {
            footerButton.setVisibility(GONE);
            footerPlaceholder.setVisibility(VISIBLE);
            return;
        }

        //Card footer.
        if (remainingRows > 0) {
            footerButton.setText(getResources().getQuantityString(getOthersStringResId(),
                    remainingRows, remainingRows));
        } else {
            footerButton.setText(getResources().getString(getSomeOthersStringResId()));
        }
        footerButton.setVisibility(VISIBLE);

        final ArrayList<String> ids = new ArrayList<>(),
                rows = new ArrayList<>();
        // After the five-bar loop the cursor sits on the fifth row, so this loop starts at the
        // sixth row.
        while (cursor.moveToNext()) {
            clickCount = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            label = formatLabel(id, clickCount);
            formattedClickCount = AppUtils.formatCount(getContext(), clickCount);
            formattedClickPercentage = AppUtils.formatPercent(getContext(), clickCount, totalClicks);
            rows.add(getResources().getString(R.string.analytics_dialog_row_format,
                    formattedClickCount, formattedClickPercentage, label));
            remainingClicks -= clickCount;
        }

        //Add "Others" row.
        if (remainingClicks > 0) {
            formattedClickCount = AppUtils.formatCount(getContext(), remainingClicks);
            othersText = formatOthers(remainingClicks);
            formattedClickPercentage = AppUtils.formatPercent(getContext(), remainingClicks, totalClicks);
            rows.add(getResources().getString(R.string.analytics_dialog_row_format, formattedClickCount,
                    formattedClickPercentage, othersText));
            ids.add(null);
        }

        // The listener captures this update's rows and replaces the listener set by any earlier
        // update. The card's Context must be a FragmentActivity, because the click casts it to one
        // to get its fragment manager.
        footerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardItemsDialog.newInstance(getDialogType(),
                        rows.toArray(new String[rows.size()]), null)
                .show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Inflates without attaching so the row takes overlayLeft's layout params, then adds it. The
     * color goes to the arrow text and tints the icon, while the background drawable is shown
     * untinted.
     */
    protected final void addLeftOverlayRow(String text, int color, Drawable bgIcon, Drawable icon) {
        final View overlayRow = inflater.inflate(R.layout.analytics_bar_chart_row_overlay_left,
                overlayLeft, false);
        final ArrowTextView tvClicks = (ArrowTextView) overlayRow.findViewById(R.id.clicks);
        final ImageView ivIcon = (ImageView) overlayRow.findViewById(R.id.legend_icon),
                ivIconBg = (ImageView) overlayRow.findViewById(R.id.legend_icon_background);
        tvClicks.setColor(color);
        tvClicks.setText(text);
        ivIconBg.setImageDrawable(bgIcon);
        ivIcon.setImageDrawable(AppUtils.tintDrawable(icon, color));
        overlayLeft.addView(overlayRow);
    }

    /**
     * Returns the background drawable as first and the foreground icon as second. The id may be
     * null for the Others row.
     */
    protected abstract Pair<Drawable, Drawable> getLegendIcons(String id);

    /**
     * Builds the label shown in the right legend and in the dialog rows for a non-null id.
     */
    protected abstract String formatLabel(String id, int count);

    /**
     * Fills the left legend for the empty state.
     */
    protected abstract void addPlaceholderLegend();

    /**
     * Adds the fixed bars shown while the cursor is empty and the chart is disabled.
     */
    protected abstract void addBars(BarChart chart);

    protected abstract int getSomeOthersStringResId();

    /**
     * A plurals resource, formatted with the count of rows beyond the fifth.
     */
    protected abstract int getOthersStringResId();

    protected abstract int getTitleResId();

    /**
     * Passed unchanged to ClipboardItemsDialog when the footer is tapped.
     */
    protected abstract int getDialogType();

    @Override
    protected int getLayoutResId() {
        return R.layout.analytics_card_bar_chart;
    }
}
