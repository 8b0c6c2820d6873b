package com.garleto.googleurlshortener.reveal;

import android.view.View;

/**
 * To be implemented by the host that wants to display a RevealDialog.
 */
public interface RevealHost {

    /**
     * RevealFragment looks up its RevealHost when it is attached.
     */
    View getRevealAnchorView(RevealTarget revealTarget);

    int[] getRevealCenter();
}
