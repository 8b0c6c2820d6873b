/*
 * Sizes itself from one measured side multiplied by an aspect ratio, then splits the final width
 * equally among its children, measuring each one exactly at that share of the width and at the
 * full height.
 */
package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garleto.googleurlshortener.Styleables;

public class AspectRatioLayout extends FrameLayout {
    private float aspectRatio;
    private int dominantMeasurement;

    public AspectRatioLayout(Context context) {
        this(context, null);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                Styleables.AspectRatioLayout);
        // The ratio defaults to 1 and the dominant side to 0 (width); any value other than 0 or 1
        // makes onMeasure throw.
        aspectRatio = a.getFloat(0, 1);
        dominantMeasurement = a.getInt(1, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth, measuredHeight;
        switch (dominantMeasurement) {
            case 0: // width
                measuredWidth = getMeasuredWidth();
                // A width of 300 with ratio 0.5 gives a height of 150; the cast truncates any
                // fraction.
                measuredHeight = (int) (measuredWidth * aspectRatio);
                break;

            case 1: // height
                measuredHeight = getMeasuredHeight();
                measuredWidth = (int) (measuredHeight * aspectRatio);
                break;

            default:
                throw new IllegalStateException("Unknown dominant measurement=" +
                        dominantMeasurement);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
        // no children to share the width between
        if (getChildCount() == 0) return;
        // With 3 children and width 300, each child gets exactly 100 px; integer division drops
        // any remainder.
        final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() /
                getChildCount(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, heightSpec);
        }
    }
}
