/*
 * Two-page fragment adapter for the home screen, history at position 0 and starred at 1. It also
 * acts as the single HomeTabListener and ShortenTarget that the screen talks to. instantiateItem
 * records each live fragment and hands the history fragment the stored refresh and shorten
 * listeners, while destroyItem swaps in do-nothing placeholders, so callers can forward at any
 * time. Most calls reach only the history tab; account readiness and insets reach both tabs, and
 * tab changes and refreshTab pick one tab by position.
 */
package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;

import java.security.InvalidParameterException;

public final class UrlPagerAdapter extends FragmentPagerAdapter implements ShortenTarget, HomeTabListener, RefreshListener {
    private Context context;

    /**
     * Placeholder so forwarding never meets null; isInErrorState answers true while no real tab is
     * attached.
     */
    private final HomeTabListener emptyTab = new HomeTabListener() {
        @Override
        public final void onMoreToLoad() {
        }

        @Override
        public final void onScrollToTopRequested() {
        }

        @Override
        public final boolean isInErrorState() {
            return true;
        }

        @Override
        public final void onRefreshStarted() {
        }

        @Override
        public final void setHasMoreToLoad(boolean hasMoreToLoad) {
        }

        @Override
        public final void onSyncSucceeded() {
        }

        @Override
        public final void onSyncFailed() {
        }

        @Override
        public final void onAccountReady() {
        }

        @Override
        public final void onSyncStopped() {
        }

        @Override
        public final void onLoadMoreFailed() {
        }

        @Override
        public final void onRefreshFinished() {
        }

        @Override
        public final void setUrlText(String urlText) {
        }

        @Override
        public final void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        }

        @Override
        public final void onInsetsChanged(int top, int bottom, int left, int right, boolean translucentDecorEnabled) {
        }

        @Override
        public final void onSyncStarted() {
        }
    };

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
     * historyTab and historyTarget only ever hold the position-0 fragment or a placeholder, never
     * the starred one.
     */
    private HomeTabListener starredTab = emptyTab;
    private HomeTabListener historyTab = emptyTab;
    private ShortenTarget historyTarget = emptyTarget;
    /**
     * Kept so that a history fragment created later still receives it in instantiateItem.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    public UrlPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    private ShortenView.ShortenListener shortenListener;

    @Override
    public final Fragment getItem(int position) {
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
    public final Object instantiateItem(ViewGroup container, int position) {
        // The cast requires both fragments, HistoryFragment included, to be UrlListFragment
        // instances; the history fragment must also implement ShortenTarget for the cast below.
        UrlListFragment fragment = (UrlListFragment) super.instantiateItem(container, position);

        switch (position) {
            case 0:
                historyTab = fragment;
                // The stored listeners are replayed here because setRefreshListener or setListener
                // may have run before this fragment existed; either may still be null.
                historyTab.setRefreshListener(refreshListener);
                historyTarget = (ShortenTarget) historyTab;
                historyTarget.setListener(shortenListener);
                break;
            case 1:
                starredTab = fragment;
                break;
            default:
                throw new InvalidParameterException("Invalid position=" + position);
        }
        // readyListener is optional; it is only told when fragment.isAdded() is true.
        if (readyListener != null && fragment.isAdded()) {
            readyListener.onFragmentReady(fragment);
        }
        return fragment;
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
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
    public final void destroyItem(ViewGroup container, int position, Object instance) {
        // Resets the slot to its placeholder, so later forwarded calls never reach a destroyed
        // fragment.
        super.destroyItem(container, position, instance);

        switch (position) {
            case 0:
                historyTab = emptyTab;
                historyTarget = emptyTarget;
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
        // Refresh, sync, paging, scroll-to-top and URL text calls all go to the history tab alone;
        // the starred tab receives none of them.
        historyTab.onRefreshFinished();
    }

    @Override
    public final void onRefreshStarted() {
        historyTab.onRefreshStarted();
    }

    @Override
    public final void onSyncSucceeded() {
        historyTab.onSyncSucceeded();
    }

    @Override
    public final void onSyncFailed() {
        historyTab.onSyncFailed();
    }

    @Override
    public final void onSyncStopped() {
        historyTab.onSyncStopped();
    }

    @Override
    public final void onLoadMoreFailed() {
        historyTab.onLoadMoreFailed();
    }

    @Override
    public final void onMoreToLoad() {
        historyTab.onMoreToLoad();
    }

    @Override
    public final void onScrollToTopRequested() {
        historyTab.onScrollToTopRequested();
    }

    @Override
    public final void setHasMoreToLoad(boolean hasMoreToLoad) {
        historyTab.setHasMoreToLoad(hasMoreToLoad);
    }

    @Override
    public final void setListener(ShortenView.ShortenListener listener) {
        // Stored before forwarding, so the listener survives the history fragment being destroyed
        // and recreated.
        shortenListener = listener;
        historyTarget.setListener(listener);
    }

    @Override
    public final void setState(ShortenView.ViewState state) {
        historyTarget.setState(state);
    }

    @Override
    public final void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshListener = listener;
        historyTab.setRefreshListener(listener);
    }

    @Override
    public final boolean isInErrorState() {
        return historyTab.isInErrorState();
    }

    public final void refreshTab(int position) {
        // Positions other than 0 and 1 are silently ignored here, whereas getItem and getPageTitle
        // throw.
        switch (position) {
            case 0:
                historyTab.onSyncStarted();
                break;
            case 1:
                starredTab.onSyncStarted();
                break;
        }
    }

    @Override
    public final void onSyncStarted() {
        // A sync started from outside applies only to the history tab.
        refreshTab(0);
    }

    @Override
    public final void setUrlText(String urlText) {
        historyTab.setUrlText(urlText);
    }

    @Override
    public final void resetShortenView() {
        historyTarget.resetShortenView();
    }

    @Override
    public final void onAccountReady() {
        // The starred tab is told before the history tab.
        starredTab.onAccountReady();
        historyTab.onAccountReady();
    }

    @Override
    public final void onInsetsChanged(int top, int bottom, int left, int right, boolean translucentDecorEnabled) {
        starredTab.onInsetsChanged(top, bottom, left, right, translucentDecorEnabled);
        historyTab.onInsetsChanged(top, bottom, left, right, translucentDecorEnabled);
    }

    @Override
    public final View getShortenView() {
        // The placeholder target answers null while the history fragment is absent.
        return historyTarget.getShortenView();
    }

    public final void onTabChanged(int position) {
        // Re-tapping the current tab scrolls its list back to the top.
        (position == 0 ? historyTab : starredTab).onScrollToTopRequested();
    }

    public interface FragmentReadyListener {
        void onFragmentReady(UrlListFragment fragment);
    }
}
