/*
 * EditText for the URL to shorten. It sends the whole text to a ShortenUrlListener on every change
 * and reports when the field gains focus. A Back press while the keyboard is up clears focus
 * instead of going on to the keyboard or the activity.
 */
package com.garleto.googleurlshortener.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class ShortenUrlEditText extends EditText {
    private ShortenUrlListener listener;

    private ShortenUrlEditText(final Context context, final AttributeSet attributes, final int defStyle) {
        // defStyle is ignored and 0 is always passed. Setting the link color to the normal text
        // colors shows links in the typed text like any other text.
        super(context, attributes, 0);
        setLinkTextColor(getTextColors());
    }

    public ShortenUrlEditText(final Context context, final AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public void setListener(final ShortenUrlListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listener == null) return;

        // Sends the entire current text rather than the changed range, so the listener never has
        // to rebuild it.
        listener.onUrlTextChanged(getText().toString());
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (listener == null) return;

        // Only focus gain is reported; losing focus is not.
        if (gainFocus)
            listener.onFocusGained();
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // Returning true means this Back press goes no further.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface ShortenUrlListener {
        void onUrlTextChanged(String input);

        void onFocusGained();
    }
}
