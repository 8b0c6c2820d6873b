/*
 * TextView whose nine-patch background can be tinted to a given color, with the text switched to
 * translucent black or white for contrast.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garleto.googleurlshortener.util.AppUtils;

@SuppressLint("AppCompatCustomView")
public class ArrowTextView extends TextView {

    public ArrowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    private ArrowTextView(Context context, AttributeSet attrs, byte dummy) {
        super(context, attrs, 0);
    }

    public void setColor(int color) {
        // The current background must be a NinePatchDrawable, or the cast throws
        // ClassCastException.
        AppUtils.setBackgroundCompat(this, AppUtils.tintDrawable((NinePatchDrawable) getBackground(), color));

        // Weighted brightness in 0..255; for example, pure red gives .299 * 255 ≈ 76.
        final double luminance = .299 * Color.red(color) +
                .587 * Color.green(color) +
                .114 * Color.blue(color);
        // Black is chosen only when luminance exceeds 127.5; for red, 1 - 76/255 ≈ 0.70, so the
        // text is white.
        final int textColor = (1 - luminance / 255 < 0.5) ? Color.BLACK : Color.WHITE;
        setTextColor(Color.argb(0x99, // set 60% alpha.
                Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
    }
}
