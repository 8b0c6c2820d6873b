/*
 * Pull-to-refresh contract: take the swipe listener, then hear when each refresh starts and
 * finishes.
 */
package com.garleto.googleurlshortener.ui.home;

import android.support.v4.widget.SwipeRefreshLayout;

public interface RefreshListener {
    void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener);

    void onRefreshFinished();

    void onRefreshStarted();
}
