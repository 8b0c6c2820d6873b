package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.content.res.Resources;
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
import com.garleto.googleurlshortener.ui.CyclingColorPalette;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlTextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart view proportioning total width, with a series of vertical grid lines.
 * There is a padding between the left/right sides and the grid lines, so the first and last
 * labels fit.
 *
 * <p>Supports a minimum number of rows for which height is reserved, in which case the grid lines
 * are drawn even without bars.
 *
 * <ul>
 *   <li>All measurements and coordinates are calculated in pixels.
 * </ul>
 *
 */
public class BarChart extends View {

  private final static String logTag = AppUtils.logTagOf(BarChart.class);
  protected final Paint gridPaint;
  protected final Paint barPaint;
  protected final TextPaint labelPaint;
  protected final float gridLineWidth;
  protected final int gridLineColor;
  protected final int gridLineCount;
  // Bars.
  protected List<Bar> bars = new ArrayList<Bar>();
  protected int barCount;
  // Height of each row.
  protected final float rowHeight;
  // Size of the bar. Must not be more than row height. Half of the difference is used as a
  // padding above the bar.
  protected final float barHeight;
  protected final float barCornerRadius;
  protected final int labelTextColor;
  protected final float labelTextSize;
  // Space between the bottom of the grid lines and the label text.
  protected final float labelTopPadding;
  protected CyclingColorPalette colorScheme = new CyclingColorPalette(
      CyclingColorPalette.ColorMode.COLOR_LIGHT);
  protected RectF gridLineRect = new RectF();
  protected RectF firstGridLineRect = new RectF();
  protected RectF lastGridLineRect = new RectF();
  protected RectF barRect = new RectF();
  protected float leftOffset;
  protected float rightOffset;
  protected float gridLineSpacing;
  protected float barAreaWidth;
  /**
   * The minimum number of rows the chart reserves height for.
   */
  protected final int minBarCount;
  protected final float halfGridLineWidth;
  protected float gridHeight;
  protected final float density;
  protected List<String> gridLineLabels;

  public BarChart(Context context, AttributeSet attrs) {
    // Default styles are not supported.
    this(context, attrs, (byte) 0);
  }

  /**
   * The byte argument only selects this constructor; defStyle is never read and 0 is always passed
   * on.
   */
  private BarChart(Context context, AttributeSet attrs, byte defStyle) {
    super(context, attrs, 0);
    super.setEnabled(true);

    Resources res = getResources();
    density = res.getDisplayMetrics().density;

    // The indices below are positions in the BarChart styleable array, so reordering its
    // attributes shifts them.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BarChart, 0, 0);

    // Show grid lines, and equal spaced bars.
    gridLineWidth = typedArray.getDimensionPixelOffset(R.styleable.BarChart_gridLineWidth,
        getResources().getDimensionPixelSize(R.dimen.bar_chart_grid_line_width_default));
    gridLineColor = typedArray.getColor(R.styleable.BarChart_gridLineColor,
            android.support.v4.content.ContextCompat.getColor(getContext(), R.color.bar_chart_grid_line_color_default));
    rowHeight = typedArray.getDimensionPixelOffset(R.styleable.BarChart_rowHeight,
        getResources().getDimensionPixelSize(R.dimen.bar_chart_row_height_default));
    barHeight = typedArray.getDimensionPixelOffset(R.styleable.BarChart_barHeight,
        getResources().getDimensionPixelSize(R.dimen.bar_chart_bar_height_default));
    labelTextSize = typedArray.getDimensionPixelOffset(R.styleable.BarChart_gridLineLabelTextSize,
        getResources().getDimensionPixelSize(R.dimen.bar_chart_grid_line_label_text_size_default));
    gridLineCount = typedArray.getInteger(R.styleable.BarChart_gridLineCount,
        getResources().getInteger(R.integer.bar_chart_grid_line_count_default));
    labelTopPadding = typedArray.getDimensionPixelOffset(R.styleable.BarChart_gridLineLabelTopPadding,
        getResources().getDimensionPixelSize(R.dimen.bar_chart_grid_line_label_top_padding_default));
    labelTextColor = typedArray.getColor(R.styleable.BarChart_gridLineLabelTextColor,
        android.support.v4.content.ContextCompat.getColor(getContext(), R.color.bar_chart_grid_line_label_text_color_default));
    minBarCount = typedArray.getInt(R.styleable.BarChart_minBarCount, 0);
    barCornerRadius = getResources().getDimensionPixelSize(R.dimen.bar_chart_bar_corner_radius);

    typedArray.recycle();

    if (gridLineWidth < 0) {
      throw new InvalidParameterException("GridLineWidthPx invalid size=" + gridLineWidth);
    }
    halfGridLineWidth = gridLineWidth / 2;
    if (rowHeight < 0) {
      throw new InvalidParameterException("RowHeightPx invalid size=" + rowHeight);
    }
    if (barHeight < 0) {
      throw new InvalidParameterException("BarHeightPx invalid size=" + barHeight);
    }
    // Bars are centred in their row, so a bar taller than the row would make the top padding
    // negative.
    if (barHeight > rowHeight) {
      throw new InvalidParameterException(
          "BarHeightPx can't be larger than RowHeightPx");
    }
    // onMeasure divides by gridLineCount - 1, so spacing needs at least two lines.
    if (gridLineCount < 0) {
      throw new InvalidParameterException("GridLineCount invalid value=" + gridLineCount);
    }

    // Set up the paints.
    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setColor(gridLineColor);
    gridPaint.setStrokeWidth(gridLineWidth);

    barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    labelPaint.setColor(labelTextColor);
    labelPaint.setTextSize(labelTextSize);
    // The sans-serif-light family exists from Jelly Bean on; older releases keep the default
    // typeface.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      labelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    // Defaults must have exactly gridLineCount entries, or setGridLineLabels throws during
    // construction.
    List<String> initialLabels = new ArrayList<String>();
    initialLabels.add("0");
    initialLabels.add("25");
    initialLabels.add("50");
    initialLabels.add("75");
    initialLabels.add("100");
    setGridLineLabels(initialLabels);
  }

  /**
   * Removes all the bars in the chart.
   */
  public final void clearBars() {
    bars.clear();
    // Resets the palette index along with the bars, so colours for the next set are picked afresh.
    colorScheme.colorIndex = 0;
    barCount = 0;
  }

  public final void addBar(int value, int totalValue, int barColor) {
    Bar bar = new Bar();
    // -1 means take the next palette colour instead of a fixed one.
    bar.color = barColor == -1 ? colorScheme.nextColor() : barColor;
    // Fraction of the bar area: value 30 of total 120 gives 0.25. Values above 1 are clipped when
    // drawn.
    bar.fraction = ((float) value) / totalValue;
    bars.add(bar);
    barCount++;
    // New bar added.
    requestLayout();
  }

  public float getExtraLeftOffset() {
    return leftOffset;
  }

  public float getExtraRightOffset() {
    return rightOffset;
  }

  /**
   * Sets the bar chart grid line labels. This is optional and no labels will be displayed if the
   * list is null or empty.
   *
   * @param labels the grid cell labels
   */
  public void setGridLineLabels(List<String> labels) {
    if (labels == null || labels.size() == 0) {
      gridLineLabels = null;
    } else {
      // Exactly one label per grid line; the list is copied so later changes by the caller don't
      // reach the chart.
      if (labels.size() != gridLineCount) {
        throw new InvalidParameterException(
            "Size of list=" + labels.size() + " expected=" + gridLineCount);
      } else {
        gridLineLabels = new ArrayList<String>(labels.size());
        gridLineLabels.addAll(labels);
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    boolean wasEnabled = isEnabled();
    super.setEnabled(enabled);

    // The palette is swapped only on a real change; then every bar is recoloured from it,
    // replacing colours passed to addBar.
    if (wasEnabled == enabled) {
      return;
    }

    if (isEnabled()) {
      colorScheme = new CyclingColorPalette(CyclingColorPalette.ColorMode.COLOR);
    } else {
      colorScheme = new CyclingColorPalette(CyclingColorPalette.ColorMode.GREY);
    }
    for (Bar bar : bars) {
      bar.color = colorScheme.nextColor();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);

    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

    // Reserves minBarCount rows even with fewer bars: rowHeight 40, 2 bars, minBarCount 5, padding
    // 8 and 8 give 216.
    float desiredHeight =
        rowHeight * Math.max(barCount, minBarCount) + getPaddingBottom() + getPaddingTop();
    if (gridLineLabels != null) {
      desiredHeight += labelTextSize + labelTopPadding;
    }
    int desiredWidth = parentWidth;

    new StringBuilder("onMeasure: parent=").append(parentWidth).append("x").append(parentHeight)
        .append(" desired=").append(desiredWidth)
        .append("x").append(desiredHeight);

    // An AT_MOST spec too small for the rows throws instead of clipping; other specs always get
    // desiredHeight.
    if (heightMeasureSpecMode == MeasureSpec.AT_MOST && desiredHeight > parentHeight) {
      throw new InvalidParameterException(
          "Height spec MeasureSpec.AT_MOST is fine, but does not have enough space to draw!"
              + " parent=" + parentWidth + "x" + parentHeight + " desired=" + desiredWidth
              + "x" + desiredHeight);
    }

    // Decide the layout of the grid lines and labels.

    if (gridLineLabels == null) {
      leftOffset = getPaddingLeft();
      rightOffset = getPaddingRight();
      gridHeight = desiredHeight - getPaddingBottom() - getPaddingTop();
    } else {
      // Determine the extra pixels required at the sides of the control so the first and last
      // labels, centered on their grid lines, fit within the normal padding.
      float firstLabelWidth = UrlTextUtils
          .measureTextWidth(labelPaint, gridLineLabels.get(0));
      float leftOverhang = (firstLabelWidth <= gridLineWidth)
          ? 0 : (firstLabelWidth - gridLineWidth) / 2;
      leftOffset = Math.max(0, (firstLabelWidth / 2) - (gridLineWidth / 2))
          + Math.max(getPaddingLeft() - leftOverhang, 0);

      // Same for the last label on the right side.
      float lastLabelWidth = UrlTextUtils.measureTextWidth(labelPaint,
          gridLineLabels.get(gridLineLabels.size() - 1));
      float rightOverhang = Math.max((lastLabelWidth <= gridLineWidth)
          ? 0 : (lastLabelWidth - gridLineWidth) / 2, 0);
      rightOffset = Math.max(0, (lastLabelWidth / 2) - (gridLineWidth / 2))
          + Math.max(getPaddingRight() - rightOverhang, 0);

      gridHeight = desiredHeight - labelTextSize - labelTopPadding
          - getPaddingBottom() - getPaddingTop();
    }

    // The last line's own width is subtracted so it ends inside the right offset.
    barAreaWidth = parentWidth - leftOffset - rightOffset - gridLineWidth;
    // Truncated to whole pixels: width 1003 over 4 gaps gives 250, so onDraw places the last line
    // explicitly.
    gridLineSpacing = (int) (barAreaWidth / (gridLineCount - 1));

    // Measurement Complete.
    setMeasuredDimension(parentWidth, (int) desiredHeight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int displayBarCount = Math.max(barCount, minBarCount);
    // With minBarCount set, grid lines and labels are drawn even when there are no bars.
    if (displayBarCount == 0) {
      // Nothing to render.
      return;
    }
    float currentLeft = leftOffset;
    for (int x = 0; x < gridLineCount; x++) {
      // The last line is pinned to the end of the bar area, so truncated spacing leaves no gap.
      if (x == gridLineCount - 1) {
        currentLeft = leftOffset + barAreaWidth;
        gridLineRect.set(
            currentLeft, getPaddingTop(), leftOffset + barAreaWidth + gridLineWidth,
            gridHeight + getPaddingTop());
        lastGridLineRect.set(gridLineRect);
      } else {
        gridLineRect.set(
            currentLeft, getPaddingTop(), currentLeft + gridLineWidth,
            gridHeight + getPaddingTop());
        // First and last lines are only recorded now and drawn after the bars, while inner lines
        // go under them.
        if (x == 0) {
          firstGridLineRect.set(gridLineRect);
        } else {
          canvas.drawRect(gridLineRect, gridPaint);
        }
      }

      float labelX = currentLeft;

      currentLeft += gridLineSpacing;

      if (gridLineLabels != null) {
        float labelWidth = UrlTextUtils.measureTextWidth(labelPaint,
            gridLineLabels.get(x));
        // Center the label with respect to the concrete grid line.
        labelX += halfGridLineWidth - (labelWidth / 2) - 1;
        // Label baselines sit on the bottom edge, inside the bottom padding.
        float labelY = getHeight() - 1 - getPaddingBottom();
        canvas.drawText(gridLineLabels.get(x), labelX, labelY, labelPaint);
      }
    }

    // Half the spare row height goes above the bar: rowHeight 40, barHeight 24 leave 8.
    float currentTop = (rowHeight - barHeight) / 2 + getPaddingTop();
    currentLeft = leftOffset;
    float currentBottom = currentTop + barHeight;
    for (Bar bar : bars) {
      barPaint.setColor(bar.color);
      barRect.set(currentLeft, currentTop,
          currentLeft + Math.min(bar.fraction * barAreaWidth, barAreaWidth), currentBottom);
      canvas.drawRoundRect(barRect, barCornerRadius, barCornerRadius, barPaint);
      currentTop += rowHeight;
      currentBottom = currentTop + barHeight;
    }

    // Re-render the first and last lines to be on top.
    canvas.drawRect(firstGridLineRect, gridPaint);
    canvas.drawRect(lastGridLineRect, gridPaint);
  }

  final class Bar {
    int color;
    float fraction;
  }
}
