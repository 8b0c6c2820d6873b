/*
 * Recolours a nine-patch background with a given colour and picks black or white text at alpha
 * 0x99, based on that colour's weighted luminance.
 */
package com.garleto.googleurlshortener.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garleto.googleurlshortener.ui.AppUtils;

public class ArrowTextView extends TextView {
    public ArrowTextView(Context context) {
        this(context, null);
    }

    public ArrowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public void setColor(int color) {
        // The current background must be a NinePatchDrawable, or this cast fails.
        final Drawable background = AppUtils.tintNinePatch((NinePatchDrawable)getBackground(), color);
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(background);
        } else {
            setBackground(background);
        }

        int textColor;
        double luminance = (0.299 * Color.red(color) + 0.587 *
                Color.green(color) + 0.114 * Color.blue(color)) / 255;

        // Luminance above 0.5 gives black text, otherwise white; pure white (1.0) gives black,
        // pure blue (0.114) gives white, and exactly 0.5 gives white.
        if (1d - luminance < 0.5d)
            textColor = 0x00;
        else
            textColor = 0xFF;

        setTextColor(Color.argb(0x99, textColor, textColor, textColor));
    }
}
