/*
 * A dialog whose dismiss() is handed to a listener when one is set, so a reveal animation can run
 * before it closes.
 */
package com.garleto.googleurlshortener.reveal;

import android.app.Dialog;
import android.content.Context;

import com.garleto.googleurlshortener.R;

public class RevealDialog extends Dialog {

    DismissListener dismissListener;

    public RevealDialog(Context context) {
        super(context, R.style.GusDialog_Reveal);
    }

    @Override
    public void dismiss() {
        // While the listener is set, this method never closes the dialog itself, so closing it is
        // left to the listener.
        if (dismissListener != null) {
            // do NOT dismiss immediately but allow reveal animation
            dismissListener.onDismiss();
        } else {
            super.dismiss();
        }
    }

    //
    // Local classes
    //

    public interface DismissListener {
        boolean onDismiss();
    }
}
