/*
 * A LinearLayout with the action_bar_shadow nine-patch drawn over the top of its children. The
 * drawable is loaded once at construction and resized in onSizeChanged to full width and minimum
 * height. The draw override paints it last, after the children.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garleto.googleurlshortener.R;

public final class ShadowLinearLayout extends LinearLayout {

    private final NinePatchDrawable shadowDrawable;

    public ShadowLinearLayout(final Context context) {
        this(context, null);
    }

    public ShadowLinearLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public ShadowLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        shadowDrawable = (NinePatchDrawable)
                getResources().getDrawable(R.drawable.action_bar_shadow);
        shadowDrawable.setCallback(this);
        // Clears the view group's default will-not-draw flag so that draw runs and the shadow
        // appears.
        setWillNotDraw(false);
    }

    @Override
    protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 720 pixel wide layout with a 6 pixel minimum shadow height gets bounds of 0,
        // 0, 720, 6, so only the top strip is covered.
        shadowDrawable.setBounds(0, 0, w, shadowDrawable.getMinimumHeight());
    }

    @Override
    public final void draw(final Canvas canvas) {
        super.draw(canvas);
        shadowDrawable.draw(canvas);
    }
}
