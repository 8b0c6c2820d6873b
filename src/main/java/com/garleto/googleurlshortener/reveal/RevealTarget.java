package com.garleto.googleurlshortener.reveal;

import android.view.View;

/**
 * This interface must be implemented by RevealFragment. Each fragment will represent a target to
 * be closed.
 */
public interface RevealTarget {

    /*
     * Close a reveal fragment
     */
    void closeReveal();

    /**
     * RevealFragment returns the host it looked up on attach; before attach this is null.
     */
    RevealHost getRevealHost();

    View getRevealContainer();

    View getRevealView();
}
