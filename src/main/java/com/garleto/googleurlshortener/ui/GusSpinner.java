/*
 * Spinner whose width can be capped by the spinnerMaxWidth attribute, by narrowing the incoming
 * width spec before normal measurement.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.garleto.googleurlshortener.R;

@SuppressLint("AppCompatCustomView")
public final class GusSpinner extends Spinner {

    int maxWidth;

    public GusSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styles =
                context.obtainStyledAttributes(attrs, R.styleable.GusSpinner);
        // 0 when the attribute is unset, which turns the cap off.
        maxWidth = styles.getDimensionPixelSize(R.styleable.GusSpinner_spinnerMaxWidth, 0);
        styles.recycle();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Clamp the available width to maxWidth when one is set
        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only the size is replaced and the mode is kept. Example: AT_MOST 600 with maxWidth 400
        // becomes AT_MOST 400, while a 300 spec is left unchanged.
        if (maxWidth > 0 && availableWidth > maxWidth) widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                MeasureSpec.getMode(widthMeasureSpec));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
