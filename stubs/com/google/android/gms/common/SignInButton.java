/*
 * A stand-in for Google Play services' SignInButton: a plain button showing "Sign in".
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public final class SignInButton extends Button {

    public static final int SIZE_WIDE = 1;
    public static final int COLOR_LIGHT = 1;

    private int size;
    private int colorScheme;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Sign in");
    }

    /**
     * Kept for the caller's sake; the plain button looks the same in every size and colour scheme.
     */
    public void setStyle(int size, int colorScheme) {
        this.size = size;
        this.colorScheme = colorScheme;
    }
}
