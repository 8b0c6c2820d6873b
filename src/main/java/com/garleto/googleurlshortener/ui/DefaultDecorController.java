package com.garleto.googleurlshortener.ui;

/**
 * A no-op decor controller that reports zero for toolbar height, tab height and both insets, and
 * false for auto-hide and fullscreen, so callers get neutral layout values.
 */
final class DefaultDecorController implements DecorController {
    @Override
    public int getToolbarHeight() {
        return 0;
    }

    @Override
    public int getTabHeight() {
        return 0;
    }

    @Override
    public int getTopInset() {
        return 0;
    }

    @Override
    public int getBottomInset() {
        return 0;
    }

    @Override
    public boolean isAutoHide() {
        return false;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }
}
