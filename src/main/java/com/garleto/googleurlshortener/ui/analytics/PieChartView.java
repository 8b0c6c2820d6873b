/*
 * Draws a pie chart and lets the user step the highlighted slice by tapping. addSlice turns each
 * value into a fraction of a caller-given total and a sweep angle. onDraw lays the slices out
 * clockwise from twelve o'clock and draws the selected slice larger, with the others inset. The
 * enabled state chooses a colour or a grey palette and decides whether a slice can be selected.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.CyclingColorPalette;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {
    /**
     * Kept equal to slices.size() by addSlice and clear; onDraw and setSelectedEntry read it
     * instead of the list.
     */
    protected int sliceCount;
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected List<PieSlice> slices = new ArrayList<PieSlice>();
    protected final float density;
    protected CyclingColorPalette palette = new CyclingColorPalette(CyclingColorPalette.ColorMode.COLOR);
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Path slicePath = new Path();

    protected final RectF bounds = new RectF();
    protected float radius;
    /**
     * Inset applied to unselected slices, so the selected slice stands out by this much on each
     * side.
     */
    protected float selectedThickness;
    protected float centerX;
    protected float centerY;
    /**
     * Index into slices of the highlighted slice, or -1 for none, as after clear or on a disabled
     * chart.
     */
    protected int selectedIndex = -1;
    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }
    public PieChartView(Context context, AttributeSet attrs, byte unused) {
        super(context, attrs, 0);
        super.setEnabled(true);
        density = getResources().getDisplayMetrics().density;
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is at least 1 pixel wide even if the dimension resolves smaller.
        strokePaint.setStrokeWidth(Math.max(getResources().getDimension(R.dimen.pie_chart_stroke_width), 1.f));
        selectedThickness = getResources().getDimensionPixelSize(R.dimen.pie_chart_selected_slice_extra_thickness);
    }
    public final void clear() {
        slices.clear();
        // Resetting the palette index makes new slices take colours from the start of the palette
        // again.
        palette.colorIndex = 0;
        sliceCount = 0;
        selectedIndex = -1;
        invalidate();
    }
    public final void addSlice(final int value, final int referenceTotal, String label,
                               String description, int color) {
        // A color of -1 means take the next palette colour.
        if (color == -1) {
            color = palette.nextColor();
        }
        final PieSlice slice = new PieSlice();
        slice.color = color;
        slice.value = value;
        // The fraction is relative to referenceTotal, not to the sum of the slices: value 25 of a
        // total of 100 gives 0.25 and a sweep of 90 degrees, so the slices may not fill the
        // circle.
        slice.fraction = ((float) value) / referenceTotal;
        slice.label = label;
        slice.description = description;
        slice.sweepAngle = slice.fraction * 360.f;
        slices.add(slice);
        sliceCount++;
        // On an enabled chart the first slice added becomes selected; a disabled chart keeps -1.
        if (isEnabled() && selectedIndex == -1) {
            selectedIndex = 0;
        }
        invalidate();
    }
    @Override
    public void setEnabled(boolean enabled) {
        final boolean enabledChanged = (isEnabled() != enabled);
        super.setEnabled(enabled);
        if (!enabledChanged) {
            return;
        }
        selectedIndex = -1;
        if (isEnabled()) {
            palette = new CyclingColorPalette(CyclingColorPalette.ColorMode.COLOR);
        } else {
            palette = new CyclingColorPalette(CyclingColorPalette.ColorMode.GREY);
        }
        // Every slice is recoloured from the new palette in order, replacing colours passed to
        // addSlice.
        for (final PieSlice slice : slices) {
            slice.color = palette.nextColor();
        }
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sliceCount == 0) {
            return;
        }
        // A 300 by 200 canvas gives radius 100 and centre x 150, so the selected slice spans x 50
        // to 250 and y 0 to 200; onMeasure makes the height two thirds of the width so the
        // diameter fits.
        radius = canvas.getWidth() / 3.f;
        centerX = canvas.getWidth() / 2.f;
        centerY = canvas.getHeight() / 2.f;
        // -90 degrees is twelve o'clock, and Canvas arcs sweep clockwise from there.
        float startAngle = -90f;
        int index = 0;
        for (final PieSlice slice : slices) {
            if (index == selectedIndex) {
                bounds.set(centerX - radius, 0, centerX + radius, radius * 2.f);
            } else {
                bounds.set(centerX - radius + selectedThickness, selectedThickness, centerX + radius - selectedThickness,
                        (radius * 2.f) - selectedThickness);
            }
            fillPaint.setColor(slice.color);
            canvas.drawArc(bounds, startAngle, slice.sweepAngle, true, fillPaint);
            canvas.drawArc(bounds, startAngle, slice.sweepAngle, true, strokePaint);
            startAngle += slice.sweepAngle;
            index++;
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // Consuming ACTION_DOWN is needed for the view to receive the matching ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Each release selects the next slice, and setSelectedEntry wraps past the last one.
            setSelectedEntry(selectedIndex + 1);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
    /**
     * Sets the selected entry for this chart.
     * @param index the selected entry index. If the chart is currently locked, an exception will be raised.
     */
    protected void setSelectedEntry(final int index) {
        if (!isEnabled()) {
            throw new IllegalStateException("Can't select entry if chart is locked.");
        }
        if (selectedIndex == index) {
            return;
        }
        if (sliceCount == 0) {
            selectedIndex = -1;
            return;
        } else if (index > sliceCount - 1) {
            // Out-of-range indexes wrap: with 3 slices, index 3 gives 3 % 3 = 0.
            selectedIndex = index % sliceCount;
        } else if (index < 0) {
            selectedIndex = 0;
        } else {
            selectedIndex = index;
        }
        invalidate();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        setMeasuredDimension(width, (int) (width * 0.66666666666f));
    }
    final class PieSlice {
        String description;
        String label;
        float fraction;
        int value;
        int color;
        float sweepAngle;
    }
}
