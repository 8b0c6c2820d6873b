package com.garleto.googleurlshortener.ui.home;

import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;

/**
 * UrlPagerAdapter relays these to its tabs; its placeholder answers isInErrorState with true.
 */
public interface HomeTabListener extends TranslucentDecorUtil.InsetsListener, RefreshListener,
        UrlListController {
    void setUrlText(String url);
}
