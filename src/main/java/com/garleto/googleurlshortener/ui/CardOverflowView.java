/*
 * ImageView with no added behavior; its public two-argument constructor delegates to a private one
 * that passes 0 as the default style attribute.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class CardOverflowView extends ImageView {

    private CardOverflowView(final Context context, final AttributeSet attrs, final byte dummy) {
        super(context, attrs, 0);
    }

    public CardOverflowView(final Context context, final AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }
}
