/*
 * Only callbacks are declared here, with isInErrorState the single query; nothing fixes their
 * order, so implementations take them as the home screen sends them.
 */
package com.garleto.googleurlshortener.ui.home;

/**
 * What the home screen tells a URL list about syncing and loading; UrlPagerAdapter relays these
 * to its tabs.
 */
public interface UrlListController {
    void onAccountReady();

    void onSyncStarted();

    void onSyncStopped();

    void onSyncSucceeded();

    void onSyncFailed();

    void onLoadMoreFailed();

    void onMoreToLoad();

    void setHasMoreToLoad(boolean hasMoreToLoad);

    boolean isInErrorState();

    void onScrollToTopRequested();
}
