/*
 * Draws a donut chart by painting a white hole over the chart drawn by BaseChartView, then centers
 * a primary and a secondary label inside the hole. The labels come from setTexts, or from the
 * selected entry's title and subtitle when an entry is selected. A primary label that is too wide
 * is shrunk step by step and ellipsized once it reaches a minimum size. The secondary label is
 * only ellipsized. setEnabled swaps the text sizes and colors between the normal and disabled
 * resource values.
 */
package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.TextMeasure;

public class DonutChart extends BaseChartView {
	protected final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final TextPaint primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected final TextPaint secondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	protected final int primaryTextPadding;
	protected final int secondaryTextPadding;
	protected final int primaryBottomMargin;
	protected final int primaryTextMinSize;

	protected String primaryText;
	protected String secondaryText;

	public DonutChart(Context context) {
		this(context, null);
	}

	public DonutChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DonutChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Fill
		circlePaint.setColor(Color.WHITE);

		// Primary text
		primaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_primary_text_size));
		primaryPaint.setColor(getResources().getColor(R.color.analytics_light_text_color));
		if (Build.VERSION.SDK_INT >= 16) {
			primaryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}

		// Secondary text
		secondaryPaint.setColor(getResources().getColor(R.color.analytics_light_text_color));
		secondaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_secondary_text_size));
		if (Build.VERSION.SDK_INT >= 16) {
			secondaryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}

		// Dimensions
		primaryTextPadding = getResources().getDimensionPixelSize(R.dimen.donut_hole_primary_text_padding);
		secondaryTextPadding = getResources().getDimensionPixelSize(R.dimen.donut_hole_secondary_text_padding);
		primaryBottomMargin = getResources().getDimensionPixelSize(R.dimen.donut_hole_primary_bottom_margin);
		primaryTextMinSize = getResources().getDimensionPixelSize(R.dimen.donut_hole_primary_text_min_size);
	}

	@Override
	public void setEnabled(boolean newValue) {
		// The previous value is read before super changes it, so the paints are reset only on a
		// real change.
		boolean enabled = isEnabled();

		super.setEnabled(newValue);

		if (newValue != enabled) {
			// Update text size and color
			if (isEnabled()) {
				primaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_primary_text_size));
				primaryPaint.setColor(getResources().getColor(R.color.analytics_light_text_color));
				secondaryPaint.setColor(getResources().getColor(R.color.analytics_light_text_color));
				secondaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_secondary_text_size));
			} else {
				primaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_primary_text_size_disabled));
				primaryPaint.setColor(getResources().getColor(R.color.analytics_light_text_color_disabled));
				secondaryPaint.setColor(getResources().getColor(R.color.analytics_light_text_color_disabled));
				secondaryPaint.setTextSize(getResources().getDimension(R.dimen.donut_hole_secondary_text_size_disabled));
			}
		}
	}

	public final void setTexts(String primary, String secondary) {
		primaryText = primary;
		secondaryText = secondary;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The ring is a quarter of the radius wide, so the hole is three quarters of it: radius
		// 100 gives a hole of radius 75.
		final float wedgeWidth = radius * 0.25f;
		final float holeRadius = radius - wedgeWidth;

		canvas.drawCircle(centerX, centerY, holeRadius, circlePaint);

		final String top = getPrimaryText();
		if (!TextUtils.isEmpty(top)) {
			// The label gets the hole's diameter less padding on both sides, and never less than
			// 0. With a hole of 75 and padding 10 that is 130.
			final float billboardWidth = Math.max(2 * holeRadius - primaryTextPadding * 2, 0);

			// Shrink the text until it fits, then ellipsize it at the minimum size
			final TextPaint paint = primaryPaint;
			final float minSize = primaryTextMinSize;
			String text = top;
			// The shrink changes primaryPaint itself, so the reduced size stays for later draws
			// until setEnabled changes state.
			if (!(TextMeasure.measureWidth(paint, top) <= billboardWidth)) {
				float textSize = paint.getTextSize();
				do {
					// Shrinks in steps of 2. From 40 with a minimum of 25 the steps are 38, 36 and
					// so on down to 26; the next step, 24, is not above 25, so the size is set to
					// 25 and the text is ellipsized to fit.
					textSize -= 2;
					if (textSize <= minSize) {
						paint.setTextSize(minSize);
						text = TextUtils.ellipsize(top, paint, billboardWidth, TextUtils.TruncateAt.END).toString();
						break;
					}
					paint.setTextSize(textSize);
				} while (!(TextMeasure.measureWidth(paint, top) <= billboardWidth));
			}

			final float width = TextMeasure.measureWidth(paint, text);
			// The x value is the left edge, so half the width is subtracted to center the label.
			// The primary baseline is the hole's center.
			canvas.drawText(text, centerX - width / 2, centerY, paint);
		}

		final String mid = getSecondaryText();
		if (!TextUtils.isEmpty(mid)) {
			final float billboardWidth = Math.max(2 * holeRadius - secondaryTextPadding * 2, 0);
			final CharSequence midCs = TextUtils.ellipsize(mid, secondaryPaint, billboardWidth, TextUtils.TruncateAt.END);

			final float width = TextMeasure.measureWidth(secondaryPaint, midCs.toString());
			// The secondary baseline sits one text size plus the bottom margin below the center.
			canvas.drawText(midCs.toString(), centerX - width / 2, centerY + secondaryPaint.getTextSize() + primaryBottomMargin, secondaryPaint);
		}
	}

	protected String getPrimaryText() {
		// selectedIndex -1 means nothing is selected. Otherwise the label comes from that entry.
		return selectedIndex == -1 ? primaryText : entries.get(selectedIndex).title;
	}

	protected String getSecondaryText() {
		return selectedIndex == -1 ? secondaryText : entries.get(selectedIndex).subtitle;
	}
}
