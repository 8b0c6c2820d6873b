/*
 * Extends the pie chart view into a donut by painting a white disc over the center. Inside it, a
 * primary and a secondary line of text are drawn. While a slice is selected, that slice's label
 * and description replace the texts set through setTexts. The primary line shrinks in 2-pixel
 * steps to fit the hole and is ellipsized only at the minimum size. The secondary line is
 * ellipsized at its fixed size. setEnabled switches both paints between normal and disabled sizes
 * and colors.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.UrlTextUtils;

public class DonutChart extends PieChartView {

    protected final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final TextPaint primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG),
        secondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The paddings are pixel insets from each side of the hole, bottomMargin separates the two
     * lines, and minTextSize is the floor for shrinking the primary text.
     */
    protected final int primaryPadding, secondaryPadding, bottomMargin, minTextSize;

    protected String primaryText, secondaryText;

    public DonutChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        centerPaint.setColor(Color.WHITE);

        primaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_primary_text_size));
        primaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.analytics_light_text_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            primaryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        secondaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.analytics_light_text_color));
        secondaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_secondary_text_size));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            secondaryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        primaryPadding = getResources().getDimensionPixelSize(R.dimen.donut_hole_primary_text_padding);
        secondaryPadding = getResources().getDimensionPixelSize(R.dimen.donut_hole_secondary_text_padding);
        bottomMargin = getResources().getDimensionPixelSize(R.dimen.donut_hole_primary_bottom_margin);
        minTextSize = getResources().getDimensionPixelSize(R.dimen.donut_hole_primary_text_min_size);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Paints are reset only on an actual state change, so repeated calls with the same value
        // do nothing.
        final boolean stateChange = enabled != isEnabled();
        super.setEnabled(enabled);
        if (stateChange) {
            if (isEnabled()) {
                primaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_primary_text_size));
                primaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.analytics_light_text_color));
                secondaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.analytics_light_text_color));
                secondaryPaint.setTextSize(getResources()
                        .getDimension(R.dimen.donut_hole_secondary_text_size));
            } else {
                primaryPaint.setTextSize(getResources()
                        .getDimension(R.dimen.donut_hole_primary_text_size_disabled));
                primaryPaint.setColor(ContextCompat.getColor(getContext(),
                        R.color.analytics_light_text_color_disabled));
                secondaryPaint.setColor(ContextCompat.getColor(getContext(),
                        R.color.analytics_light_text_color_disabled));
                secondaryPaint.setTextSize(getResources()
                        .getDimension(R.dimen.donut_hole_secondary_text_size_disabled));
            }
        }
    }

    /**
     * The texts are only stored here, and nothing in this method triggers a redraw.
     */
    public final void setTexts(final String primary, final String secondary) {
        primaryText = primary;
        secondaryText = secondary;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The hole covers three quarters of the radius; for example, a radius of 200 leaves a ring
        // 50 pixels thick around a 150-pixel hole.
        final float innerRadius = radius - radius * .25f;
        canvas.drawCircle(centerX, centerY, innerRadius, centerPaint);

        final String primary = getPrimaryText();
        if (!TextUtils.isEmpty(primary)) {
            // The text may span the hole's diameter minus padding on both sides, and the result is
            // clamped at 0 for very small charts.
            float maxWidth = innerRadius * 2 - primaryPadding * 2;
            maxWidth = Math.max(maxWidth, 0);
            // The current size is saved so the shrinking below affects only this frame.
            final float primaryTextSize = primaryPaint.getTextSize();
            final Pair<TextPaint, String> pair;
            if (TextUtils.isEmpty(primary)
                    || UrlTextUtils.measureTextWidth(primaryPaint, primary) <= maxWidth) {
                pair = new Pair<>(primaryPaint, primary);
            } else {
                // Shrink the text step by step until it fits; at the minimum size, ellipsize it.
                float textSize = primaryPaint.getTextSize();
                String fitted = primary;
                // For example, with a starting size of 40 and a minimum of 24, the loop tries 38,
                // 36 and so on down to 26 while the text is too wide. The next step gives 24,
                // which hits the floor, so the text is ellipsized at 24 pixels.
                do {
                    textSize -= 2.0f;
                    if (textSize <= minTextSize) {
                        primaryPaint.setTextSize(minTextSize);
                        fitted = TextUtils.ellipsize(primary, primaryPaint, maxWidth,
                                TextUtils.TruncateAt.END).toString();
                        break;
                    }
                    primaryPaint.setTextSize(textSize);
                } while (!(UrlTextUtils.measureTextWidth(primaryPaint, primary) <= maxWidth));
                pair = new Pair<>(primaryPaint, fitted);
            }
            final float width = UrlTextUtils.measureTextWidth(pair.first, pair.second);
            // Subtracting half the measured width centers the text horizontally. With centerY as
            // the baseline, the primary line sits just above the middle.
            canvas.drawText(pair.second, centerX - width / 2,
                    centerY, pair.first);
            // The shrunk size served this text only; the next one starts from the full size.
            primaryPaint.setTextSize(primaryTextSize);
        }

        final String secondary = getSecondaryText();
        if (!TextUtils.isEmpty(secondary)) {
            float maxWidth = innerRadius * 2 - secondaryPadding * 2;
            maxWidth = Math.max(maxWidth, 0);
            final CharSequence ellipsized = TextUtils.ellipsize(secondary, secondaryPaint, maxWidth,
                    TextUtils.TruncateAt.END);
            final float width = UrlTextUtils.measureTextWidth(secondaryPaint, ellipsized.toString());
            // The secondary baseline sits one text size plus bottomMargin below the center, which
            // puts it under the primary line.
            final float y = centerY + secondaryPaint.getTextSize() + bottomMargin;
            canvas.drawText(ellipsized.toString(), centerX - width / 2, y, secondaryPaint);
        }
    }

    protected String getPrimaryText() {
        // A selectedIndex of -1 means no slice is selected; otherwise the selected slice's label
        // takes over.
        return (selectedIndex == -1 ? primaryText : slices.get(selectedIndex).label);
    }

    protected String getSecondaryText() {
        // Uses the same rule as getPrimaryText, but with the slice's description.
        return (selectedIndex == -1 ? secondaryText : slices.get(selectedIndex).description);
    }
}
