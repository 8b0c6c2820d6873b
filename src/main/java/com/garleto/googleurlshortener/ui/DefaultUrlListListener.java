package com.garleto.googleurlshortener.ui;

/**
 * No-op listener used before attach and after reset, so the fragment calls it without null checks.
 */
final class DefaultUrlListListener implements UrlListListener {
    @Override
    public void onUrlClicked(String shortUrl) {
        // Silently ignoring in default listener
    }

    @Override
    public void onFragmentAttached(UrlListFragment fragment) {
        // Silently ignoring in default listener
    }

    @Override
    public void onAddUrl() {
        // Silently ignoring in default listener
    }

    @Override
    public void onRefreshRequested() {
        // Silently ignoring in default listener
    }

    @Override
    public void onPullRefresh() {
        // Silently ignoring in default listener
    }
}
