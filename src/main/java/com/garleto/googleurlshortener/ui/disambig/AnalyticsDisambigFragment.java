/*
 * Adapts the shared analytics page for embedding in the sheet, using its own layout and its own
 * empty-state loading and error views. A retry button requests a fresh sync. Refresh, loaded-state
 * and top-padding updates are ignored, and error toasts are turned off.
 */
package com.garleto.googleurlshortener.ui.disambig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsFragment;

/**
 * Analytics Fragment for the minimal analytics page shown in the Disambiguation Activity.
 */
public final class AnalyticsDisambigFragment extends AnalyticsFragment {

  private View emptyErrorView;
  private View emptyLoadingView;

  /**
   * Arguments come from the base class's createArguments, so the base reads the short URL the same
   * way as for its other pages.
   */
  public static AnalyticsDisambigFragment newInstance(String shortUrl) {
    AnalyticsDisambigFragment fragment = new AnalyticsDisambigFragment();
    Bundle args = createArguments(shortUrl);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_analytics_disambig, container, false);
  }

  @Override
  public final void onViewReady(View view, Bundle savedInstanceState) {
    super.onViewReady(view, savedInstanceState);

    emptyErrorView = view.findViewById(R.id.empty_error);
    emptyLoadingView = view.findViewById(R.id.empty_loading);

    // Disallow nested scrolling at the recyclerview level.
    recyclerView.setNestedScrollingEnabled(false);

    // The retry button sits in the inline error view and starts a new sync instead of waiting for
    // a refresh gesture.
    view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        requestAnalyticsSync();
      }
    });

    // Starts with zero bottom padding in portrait until the host reports the sheet layout through
    // setGridPadding.
    setGridPadding(0, false);
  }

  @Override
  public final void setRefreshing(boolean refreshing) {
  }

  /**
   * These replace the base class's loading and error views with the empty-state placeholders found
   * in onViewReady, so they are null until that has run.
   */
  @Override
  public final View getLoadingView() {
    return emptyLoadingView;
  }

  @Override
  public final View getErrorView() {
    return emptyErrorView;
  }

  @Override
  public final void setLoadedState(boolean loaded) {}

  @Override
  public final void setTopPadding(int topPadding) {}

  /**
   * Returning false means errors show only in the inline error view with its retry button.
   */
  @Override
  public final boolean shouldShowErrorToast() {
    return false;
  }
}
