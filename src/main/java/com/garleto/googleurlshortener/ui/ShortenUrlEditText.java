/*
 * Provides an EditText that reports its whole text to an optional TextChangeListener on every
 * change and gives up focus when Back is pressed while the keyboard is up.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ShortenUrlEditText extends EditText {
	
	private TextChangeListener listener;

	public ShortenUrlEditText(Context context) {
		this(context, null);
	}

	public ShortenUrlEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShortenUrlEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Makes links use the normal text colors.
		setLinkTextColor(getTextColors());
	}

	public void setListener(TextChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The listener receives the full current text, not the changed range; the null check
		// matters because the superclass can report text changes before a listener is set.
		if (listener != null) listener.onTextChanged(getText().toString());
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (listener == null) {
		}
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		// Returning true consumes Back before the input method sees it, so it only clears focus
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearFocus();
		} else {
			handled = super.onKeyPreIme(keyCode, event);
		}
		
		return handled;
	}
}
