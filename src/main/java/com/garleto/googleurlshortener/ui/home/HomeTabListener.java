package com.garleto.googleurlshortener.ui.home;

import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;

/**
 * UrlPagerAdapter relays these to its tabs; its placeholder answers canScrollUp with true.
 */
public interface HomeTabListener extends TranslucentDecorUtil.InsetsListener, RefreshListener {
    void onShowStart();

    void onHideStart();

    void onShow();

    void onHide();

    void onUpdate();

    void onScrollStarted();

    void onScrollSettled();

    boolean canScrollUp();

    void setLoading(boolean loading);

    void setUrlText(String url);

    void refreshContent();
}
