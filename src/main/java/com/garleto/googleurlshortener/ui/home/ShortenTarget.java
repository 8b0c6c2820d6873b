/*
 * Contract for a holder of the shorten view: fetch it, reset it, and set its text, listener and
 * state.
 */
package com.garleto.googleurlshortener.ui.home;

import android.view.View;

public interface ShortenTarget {
    void setUrlText(String url);

    View getShortenView();

    void setListener(ShortenView.ShortenListener shortenListener);

    void setState(ShortenView.ViewState state);

    void resetShortenView();
}
