/*
 * Hosts the analytics screen's swipe-to-refresh layout and its error, loading and empty views, and
 * hands them to the parent AnalyticsFragment through the overridden hooks. The retry button and a
 * swipe gesture both call requestAnalyticsSync. The view fields are assigned in onViewReady, so
 * setRefreshing, setTopPadding and setLoadedState need onViewReady to have run first.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.SwipeRefreshLayout;

/**
 * Main analytics screen with swipe-to-refresh and loading, error and empty views.
 */
public final class AnalyticsMainFragment extends AnalyticsFragment {
    private View emptyErrorView;
    private View emptyLoadingView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    public static AnalyticsMainFragment newInstance() {
        Bundle arguments = createArguments(null);
        AnalyticsMainFragment frag = new AnalyticsMainFragment();
        frag.setArguments(arguments);
        return frag;
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_analytics_main, container, false);
    }
    @Override
    public final void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                requestAnalyticsSync();
            }
        });
        emptyErrorView = view.findViewById(R.id.empty_error);
        emptyLoadingView = view.findViewById(R.id.empty_loading);
        emptyView = view.findViewById(android.R.id.empty);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                requestAnalyticsSync();
            }
        });

    }
    @Override
    protected final void setRefreshing(final boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }
    @Override
    protected final void setTopPadding(int topPadding) {
        // Only the top padding changes; left, right and bottom keep their current values.
        emptyView.setPadding(emptyView.getPaddingLeft(), topPadding, emptyView.getPaddingRight(),
                emptyView.getPaddingBottom());
    }
    @Override
    protected final View getErrorView() {
        return emptyErrorView;
    }
    @Override
    protected final View getLoadingView() {
        return emptyLoadingView;
    }
    @Override
    protected final boolean shouldShowErrorToast() {
        // This screen reports every error with a toast.
        return true;
    }
    @Override
    protected final void setLoadedState(final boolean loaded) {
        // Swipe-to-refresh stays disabled until data has loaded, and is enabled again when loaded
        // is true.
        swipeRefreshLayout.setEnabled(loaded);
    }
}
