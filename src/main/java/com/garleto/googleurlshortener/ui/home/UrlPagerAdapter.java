package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.support.v4.app.j;
import android.support.v4.app.m;
import android.support.v4.widget.n;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;

import java.security.InvalidParameterException;

/**
 * Two-page adapter: history at position 0, starred at position 1. Calls are forwarded to whichever
 * fragments are instantiated, or to no-op placeholders when they are not.
 */
public final class UrlPagerAdapter extends m implements ShortenTarget, HomeTabListener, RefreshListener {
    private Context context;

    /**
     * Placeholder so forwarding never meets null; canScrollUp answers true while no real tab is
     * attached.
     */
    private final HomeTabListener emptyTab = new HomeTabListener() {
        @Override
        public final void onScrollStarted() {
        }

        @Override
        public final void onScrollSettled() {
        }

        @Override
        public final boolean canScrollUp() {
            return true;
        }

        @Override
        public final void onRefreshStarted() {
        }

        @Override
        public final void setLoading(boolean loading) {
        }

        @Override
        public final void onShow() {
        }

        @Override
        public final void onHide() {
        }

        @Override
        public final void onShowStart() {
        }

        @Override
        public final void onHideStart() {
        }

        @Override
        public final void onUpdate() {
        }

        @Override
        public final void onRefreshFinished() {
        }

        @Override
        public final void setUrlText(String urlText) {
        }

        @Override
        public final void setRefreshListener(n.b listener) {
        }

        @Override
        public final void onInsetsChanged(int t, int b, int l, int r, boolean bottomSheetAnchoredToSnackBar) {
        }

        @Override
        public final void refreshContent() {
        }
    };

    /**
     * Placeholder target; getShortenView returns null while the history fragment is absent.
     */
    private ShortenTarget emptyTarget = new ShortenTarget() {
        @Override
        public final View getShortenView() {
            return null;
        }

        @Override
        public final void setState(ShortenView.ViewState state) {
        }

        @Override
        public final void setListener(ShortenView.ShortenListener listener) {
        }

        @Override
        public final void setUrlText(String urlText) {
        }

        @Override
        public final void resetShortenView() {
        }
    };

    /**
     * currentTab and currentTarget only ever hold the position-0 fragment or a placeholder, never
     * the starred one.
     */
    private HomeTabListener starredTab = emptyTab;
    private HomeTabListener currentTab = emptyTab;
    private ShortenTarget currentTarget = emptyTarget;
    private n.b refreshListener;

    public UrlPagerAdapter(Context context, j fm) {
        super(fm);
        this.context = context;
    }

    private ShortenView.ShortenListener shortenListener;

    @Override
    public final android.support.v4.app.e a(int position) {
        switch (position) {
            case 0:
                return HistoryFragment.newInstance(context);
            case 1:
                return UrlListFragment.newInstance(UrlListAdapter.ListType.STARRED);
            default:
                throw new InvalidParameterException("Invalid position=" + position);
        }
    }

    FragmentReadyListener readyListener;

    @Override
    public final Object a(ViewGroup container, int position) {
        // Both positions must yield a UrlListFragment, and position 0 must also be a
        // ShortenTarget, or these casts throw.
        UrlListFragment fragment = (UrlListFragment) super.a(container, position);

        switch (position) {
            case 0:
                // The fragment may be created after setRefreshListener or setListener ran, so the
                // stored listeners are reapplied here.
                currentTab = fragment;
                currentTab.setRefreshListener(refreshListener);
                currentTarget = (ShortenTarget) currentTab;
                currentTarget.setListener(shortenListener);
                break;
            case 1:
                starredTab = fragment;
                break;
            default:
                throw new InvalidParameterException("Invalid position=" + position);
        }
        // readyListener is optional; it is only told when fragment.o() is true.
        if (readyListener != null && fragment.o()) {
            readyListener.onFragmentReady(fragment);
        }
        return fragment;
    }

    @Override
    public final int b() {
        return 2;
    }

    @Override
    public final CharSequence c(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.title_history);
            case 1:
                return context.getResources().getString(R.string.title_starred);
            default:
                throw new InvalidParameterException("Invalid position=" + position);
        }
    }

    @Override
    public final void a(ViewGroup container, int position, Object instance) {
        // The released slot falls back to the placeholders, so later calls do nothing instead of
        // reaching a destroyed fragment.
        super.a(container, position, instance);

        switch (position) {
            case 0:
                currentTab = emptyTab;
                currentTarget = emptyTarget;
                break;
            case 1:
                starredTab = emptyTab;
                break;
            default:
                throw new InvalidParameterException("Invalid position=" + position);
        }
    }

    @Override
    public final void onRefreshFinished() {
        currentTab.onRefreshFinished();
    }

    @Override
    public final void onRefreshStarted() {
        currentTab.onRefreshStarted();
    }

    @Override
    public final void onShow() {
        currentTab.onShow();
    }

    @Override
    public final void onHide() {
        currentTab.onHide();
    }

    @Override
    public final void onHideStart() {
        currentTab.onHideStart();
    }

    @Override
    public final void onUpdate() {
        currentTab.onUpdate();
    }

    @Override
    public final void onScrollStarted() {
        currentTab.onScrollStarted();
    }

    @Override
    public final void onScrollSettled() {
        currentTab.onScrollSettled();
    }

    @Override
    public final void setLoading(boolean loading) {
        currentTab.setLoading(loading);
    }

    @Override
    public final void setListener(ShortenView.ShortenListener listener) {
        // Stored so a fragment created later receives it too.
        shortenListener = listener;
        currentTarget.setListener(listener);
    }

    @Override
    public final void setState(ShortenView.ViewState state) {
        currentTarget.setState(state);
    }

    @Override
    public final void setRefreshListener(n.b listener) {
        // Stored for the same reason as shortenListener.
        refreshListener = listener;
        currentTab.setRefreshListener(listener);
    }

    @Override
    public final boolean canScrollUp() {
        return currentTab.canScrollUp();
    }

    public final void refreshTab(int position) {
        // Positions other than 0 and 1 are ignored here rather than thrown.
        switch (position) {
            case 0:
                currentTab.refreshContent();
                break;
            case 1:
                starredTab.refreshContent();
                break;
        }
    }

    @Override
    public final void refreshContent() {
        refreshTab(0);
    }

    @Override
    public final void setUrlText(String urlText) {
        currentTab.setUrlText(urlText);
    }

    @Override
    public final void resetShortenView() {
        currentTarget.resetShortenView();
    }

    /**
     * This and onInsetsChanged reach both tabs; the other calls reach only the history tab.
     */
    @Override
    public final void onShowStart() {
        starredTab.onShowStart();
        currentTab.onShowStart();
    }

    @Override
    public final void onInsetsChanged(int t, int b, int l, int r, boolean bottomSheetAnchoredToSnackBar) {
        starredTab.onInsetsChanged(t, b, l, r, bottomSheetAnchoredToSnackBar);
        currentTab.onInsetsChanged(t, b, l, r, bottomSheetAnchoredToSnackBar);
    }

    @Override
    public final View getShortenView() {
        // Only valid while the history fragment is attached; the placeholder tab is not a
        // HistoryFragment.
        return ((HistoryFragment) currentTab).getShortenView();
    }

    public interface FragmentReadyListener {
        void onFragmentReady(UrlListFragment fragment);
    }
}
