/*
 * Draws horizontal bars, one per row, against vertical grid lines with optional labels beneath
 * them. Each addBar or clearBars call changes the bar list and requests a layout. onMeasure then
 * computes the height from the rows, along with the grid offsets, width and line spacing that
 * onDraw reads. onDraw paints the inner grid lines and labels, then the bars, then the first and
 * last lines on top. Styled attributes supply sizes and colours, which the constructor validates.
 */
package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.Styleables;
import com.garleto.googleurlshortener.util.TextMeasure;
import com.garleto.googleurlshortener.ui.AppUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a View that implements a simple view that charts a group of progress
 * bars.
 */
public class BarChart extends View {

    private static final String TAG = AppUtils.makeLogTag(BarChart.class);
    protected final TextPaint labelPaint;
    protected final Paint gridLinePaint;
    protected final Paint barPaint;

    protected final float density;
    protected final float rowHeight;
    protected final float barHeight;
    protected final int minRows;
    protected final float barCornerRadius;

    protected final float gridLineWidth;
    protected final float gridLineHalfWidth;
    protected final float gridLabelTextSize;
    protected final float gridLabelTopPadding;
    protected final int gridLineCount;
    protected final int gridLineColor;
    protected final int gridLabelColor;

    protected float gridHeight;
    protected float gridWidth;
    protected float gridLineSpacing;
    protected float extraLeftOffset;
    protected float extraRightOffset;

    /**
     * Bars are drawn in list order, one per row from the top; rowCount tracks the list size.
     */
    protected List<Bar> bars = new ArrayList<>();
    protected int rowCount;
    protected ColorScheme colorScheme = new ColorScheme(ColorType.COLOR_LIGHT);

    protected List<String> gridLineLabels;
    
    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Calling the superclass method skips the override below, so the colour scheme set by the
        // field initializer stays in place.
        super.setEnabled(true);

        density = getResources().getDisplayMetrics().density;

        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables
                .BarChart, 0, 0);

        // Attribute indexes 0 to 8 give row height, bar height, minimum rows, line count, line
        // width, line colour, label size, label colour and label top padding; each missing one
        // falls back to its resource default.
        gridLineWidth = a.getDimensionPixelOffset(4, getResources()
                        .getDimensionPixelSize(R.dimen
                                .bar_chart_grid_line_width_default));
        gridLineColor = a.getColor(5,
                getResources().getColor(R.color
                        .bar_chart_grid_line_color_default));
        rowHeight = a.getDimensionPixelOffset(0,
                getResources()
                        .getDimensionPixelSize(R.dimen
                                .bar_chart_row_height_default));
        barHeight = a.getDimensionPixelOffset(1,
                getResources()
                        .getDimensionPixelSize(R.dimen
                                .bar_chart_bar_height_default));
        gridLabelTextSize = a.getDimensionPixelOffset(6,
                getResources()
                        .getDimensionPixelSize(R.dimen
                                .bar_chart_grid_line_label_text_size_default));
        gridLineCount = a.getInteger(3,
                getResources().getInteger(R.integer
                        .bar_chart_grid_line_count_default));
        gridLabelTopPadding = a.getDimensionPixelOffset(8,
                getResources()
                        .getDimensionPixelSize(R.dimen
                                .bar_chart_grid_line_label_top_padding_default));
        gridLabelColor = a.getColor(7,
                getResources()
                        .getColor(R.color
                                .bar_chart_grid_line_label_text_color_default));
        minRows = a.getInt(2, 0);
        barCornerRadius = getResources().getDimensionPixelSize(R.dimen
                .bar_chart_bar_corner_radius);

        a.recycle();

        // Negative sizes or counts, or a bar taller than its row, are rejected here, before any
        // paint is built.
        if (gridLineWidth < 0) throw new InvalidParameterException
                ("GridLineWidthPx invalid size=" + gridLineWidth);
        gridLineHalfWidth = gridLineWidth / 2f;
        if (rowHeight < 0) throw new InvalidParameterException
                ("RowHeightPx invalid size=" + rowHeight);
        if (barHeight < 0) throw new InvalidParameterException
                ("BarHeightPx invalid size=" + barHeight);
        if (barHeight > rowHeight) throw new InvalidParameterException
                ("BarHeightPx can't be larger than RowHeightPx");
        if (gridLineCount < 0) throw new InvalidParameterException("GridLineCount invalid value="
                + gridLineCount);

        gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridLinePaint.setColor(gridLineColor);
        gridLinePaint.setStrokeWidth(gridLineWidth);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(gridLabelColor);
        labelPaint.setTextSize(gridLabelTextSize);
        // The light sans-serif typeface is applied only on API 16 and later; earlier versions keep
        // the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            labelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        final ArrayList<String> list = new ArrayList<>();
        list.add("0");
        list.add("25");
        list.add("50");
        list.add("75");
        list.add("100");
        // The default list has five entries, so setGridLineLabels throws here unless gridLineCount
        // is 5.
        setGridLineLabels(list);
    }

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final void clearBars() {
        bars.clear();
        colorScheme.index = 0;
        rowCount = 0;
        // The rows are gone, which changes the desired height and what is drawn.
        requestLayout();
    }

    public final void addBar(int position, int total, int color) {
        final Bar bar = new Bar(this);
        // A colour of -1 means take the next colour from the scheme, so an explicit 0xFFFFFFFF,
        // which equals -1 as an int, can't be set.
        bar.color = color == -1 ? colorScheme.next() : color;
        // The ratio is position over total as a float, e.g. 30 of 120 gives 0.25 of the grid
        // width; onDraw caps bars at the full width when the ratio exceeds 1.
        bar.ratio = (float) position / total;
        bars.add(bar);
        rowCount++;
        requestLayout();
    }

    public void setGridLineLabels(List<String> values) {
        // A null or empty list turns labels off, so onMeasure reserves no label space and uses the
        // plain padding; otherwise the list must match gridLineCount and is copied.
        if (values == null || values.size() == 0) {
            gridLineLabels = null;
            return;
        }

        if (values.size() != gridLineCount) throw new InvalidParameterException
                ("Size of list=" + values.size() + " expected=" +
                        gridLineCount);

        gridLineLabels = new ArrayList<>(values.size());
        gridLineLabels.addAll(values);
    }

    protected RectF currentLineRect = new RectF();
    protected RectF firstLineRect = new RectF();
    protected RectF lastLineRect = new RectF();
    protected RectF barRect = new RectF();

    @Override
    public void setEnabled(boolean enabled) {
        final boolean change = isEnabled() != enabled;
        super.setEnabled(enabled);
        // Only a real change of state swaps the scheme; all existing bars then take fresh colours
        // in list order.
        if (change) {
            if (isEnabled()) {
                colorScheme = new ColorScheme(ColorType.COLOR);
            } else {
                colorScheme = new ColorScheme(ColorType.GREY);
            }

            // update all existing bars with new colors
            for (final Bar bar : bars) bar.color = colorScheme.next();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Desired height: rows (at least minRows) plus padding, plus the
        // label line when labels are shown
        float desiredHeight = Math.max(rowCount, minRows) * rowHeight
                + getPaddingBottom() + getPaddingTop();
        // For example, 3 bars with minRows 5, rowHeight 40 and padding 8 + 8 give 216, plus the
        // text size and top padding when labels are shown.
        if (gridLineLabels != null) desiredHeight += gridLabelTextSize
                + gridLabelTopPadding;

        new StringBuilder("onMeasure: parent=").append(parentWidth).append("x")
                .append(parentHeight).append(" desired=").append(parentWidth)
                .append("x").append(desiredHeight);

        // Only AT_MOST is checked: an EXACTLY or UNSPECIFIED height is ignored and the desired
        // height is used anyway, while the width always takes the parent's size.
        if (heightMode == MeasureSpec.AT_MOST && desiredHeight > parentHeight)
            throw new InvalidParameterException("Height spec MeasureSpec" +
                    ".AT_MOST is fine, but does not have enough space to draw!" +
                    " parent=" + parentWidth + "x" + parentHeight + " desired=" +
                    parentWidth + "x" + desiredHeight);

        // The offsets make room for the first and last labels, which are
        // centred on the outer grid lines. Without labels only the padding
        // is used.
        if (gridLineLabels == null) {
            extraLeftOffset = getPaddingLeft();
            extraRightOffset = getPaddingRight();
            gridHeight = (desiredHeight - getPaddingBottom() - getPaddingTop());
        } else {

            // Compensate for label with left-offset
            float labelWidth = TextMeasure.getTextWidth(labelPaint, gridLineLabels.get(0));
            // The left offset is half the first label's width less half a line width, plus any
            // padding the label's overhang beyond the line doesn't already cover. For a 20 px
            // label, a 2 px line and padding 4, this gives 9 + max(4 - 9, 0) = 9; padding 12 gives
            // 9 + 3 = 12.
            extraLeftOffset = labelWidth / 2;
            float labelExtra = (labelWidth <= gridLineWidth) ? 0f : (labelWidth -
                    gridLineWidth) / 2;
            extraLeftOffset = Math.max(0f, extraLeftOffset - gridLineHalfWidth);
            extraLeftOffset = Math.max(getPaddingLeft() - labelExtra, 0f) +
                    extraLeftOffset;

            // Compensate for label with right-offset
            labelWidth = TextMeasure.getTextWidth(labelPaint, gridLineLabels.get
                    (gridLineLabels.size() - 1));
            // The right offset is worked out the same way, from the last label.
            extraRightOffset = labelWidth / 2;
            labelExtra = (labelWidth <= gridLineWidth) ? 0f : (labelWidth -
                    gridLineWidth) / 2;
            labelExtra = Math.max(labelExtra, 0);
            extraRightOffset = Math.max(0f, extraRightOffset - gridLineHalfWidth);
            extraRightOffset = Math.max(getPaddingRight() - labelExtra, 0f)
                    + extraRightOffset;

            // Subtract the space required by labels and padding from grid
            // height
            gridHeight = desiredHeight - gridLabelTextSize -
                    gridLabelTopPadding - getPaddingBottom() - getPaddingTop();
        }

        // gridWidth excludes one line width, so the last line, placed at extraLeftOffset +
        // gridWidth, ends inside the offsets.
        gridWidth = parentWidth - extraLeftOffset - extraRightOffset - gridLineWidth;
        // Spacing is truncated to whole pixels, e.g. gridWidth 301 with 5 lines gives 75; the last
        // line is placed from gridWidth directly, so the rounding only shifts the inner lines.
        gridLineSpacing = (int) (gridWidth / (gridLineCount - 1));

        setMeasuredDimension(parentWidth, (int) desiredHeight);
    }

    @SuppressWarnings("UnusedAssignment")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing to be drawn
        if (Math.max(rowCount, minRows) == 0) return;

        float gridX = extraLeftOffset;

        for (int i = 0; i < gridLineCount; i++) {
            // The first and last lines are saved and drawn after the bars
            if (i == gridLineCount - 1) {
                // The last line is pinned to extraLeftOffset + gridWidth, and gridX is set to
                // match so that its label centres on it.
                currentLineRect.set(
                        gridX = extraLeftOffset + gridWidth,
                        getPaddingTop(),
                        extraLeftOffset + gridWidth + gridLineWidth,
                        gridHeight + getPaddingTop());
                lastLineRect.set(currentLineRect);
            } else {
                currentLineRect.set(gridX,
                        getPaddingTop(),
                        gridX + gridLineWidth,
                        gridHeight + getPaddingTop());
                if (i == 0) {
                    // Save bounds so that you can draw this last
                    firstLineRect.set(currentLineRect);
                } else {
                    // Draw grid line
                    canvas.drawRect(currentLineRect, gridLinePaint);
                }
            }
            final float labelLeft = gridX;
            gridX += gridLineSpacing;

            // Draw label
            if (gridLineLabels != null) {
                float labelWidth = TextMeasure.getTextWidth(labelPaint, gridLineLabels.get(i));
                // Each label is centred on the middle of its line, nudged 1 px left, and sits on a
                // baseline 1 px above the bottom padding.
                float labelX = labelLeft + gridLineHalfWidth - labelWidth / 2 - 1;
                float labelY = getHeight() - 1 - getPaddingBottom();
                canvas.drawText(gridLineLabels.get(i), labelX, labelY, labelPaint);
            }
        }

        // Bars are centred vertically in their rows, e.g. rowHeight 40 and barHeight 16 start each
        // bar 12 px below its row top.
        float drawableTop = getPaddingTop() + (rowHeight - barHeight) / 2;
        float drawableLeft = extraLeftOffset;

        // Draw all bars
        for (final Bar bar : bars) {
            barPaint.setColor(bar.color);
            // Bar length is the ratio times gridWidth, capped at gridWidth, so an over-full ratio
            // never passes the last line.
            barRect.set(
                    drawableLeft,
                    drawableTop,
                    Math.min(drawableLeft + (bar.ratio * gridWidth), drawableLeft + gridWidth),
                    drawableTop + barHeight);
            canvas.drawRoundRect(barRect, barCornerRadius, barCornerRadius, barPaint);

            // Move to next row
            drawableTop += rowHeight;
        }

        // Draw first and last lines over the bars
        canvas.drawRect(firstLineRect, gridLinePaint);
        canvas.drawRect(lastLineRect, gridLinePaint);
    }

    /**
     * Return the extra pixels to the left of the view needed to draw out the grid layout tail
     * end without clipping.
     *
     * @return left offset
     */
    public float getExtraLeftOffset() {
        // Holds a value only after onMeasure has run; before the first measure it is 0.
        return extraLeftOffset;
    }

    /**
     * Return the extra pixels to the right of the view needed to draw out the grid layout tail
     * end without clipping.
     *
     * @return right offset
     */
    public float getExtraRightOffset() {
        return extraRightOffset;
    }
}
