/*
 * FrameLayout that forces its size to a fixed ratio. One side (width by default, or height) keeps
 * its normal measured value, and the other side is that value times aspectRatio. After the own
 * size is fixed, every child is re-measured at an equal slice of the width and the full height.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garleto.googleurlshortener.R;

public class AspectRatioLayout extends FrameLayout {

    private float aspectRatio;
    private int dominantMeasurement;

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout);
        // Attribute index 0 is the ratio (default 1) and index 1 the dominant side (default 0 =
        // width). The order must match R.styleable.AspectRatioLayout.
        this.aspectRatio = styles.getFloat(R.styleable.AspectRatioLayout_aspectRatio, 1f);
        // 0 makes width dominant and 1 makes height dominant; any other value makes onMeasure
        // throw.
        this.dominantMeasurement = styles.getInt(R.styleable.AspectRatioLayout_dominantMeasurement, 0);
        styles.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass fills getMeasuredWidth/Height, from which the dominant side is taken.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        switch (dominantMeasurement) {
            case 0: // Width is dominant
                // Example: width 300 with ratio 0.5 gives height 150; the int cast drops any
                // fraction.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (getMeasuredWidth() * aspectRatio), MeasureSpec.EXACTLY);
                break;
            case 1: // Height is dominant
                // Here the ratio is width over height: height 200 with ratio 1.5 gives width 300.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (getMeasuredHeight() * aspectRatio), MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
                break;
            default:
                throw new IllegalStateException("Unknown dominant measurement=" + dominantMeasurement);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // no children to share the width between
        if (getChildCount() == 0) return;

        // The children share the width equally and fill the whole height
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() / getChildCount(), MeasureSpec.EXACTLY);
        // Example: width 300 with 4 children gives each child 75 px; integer division drops the
        // remainder, so 303 also gives 75.
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }
}
