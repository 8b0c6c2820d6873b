/*
 * Support-library SwipeRefreshLayout that starts disabled, colors its spinner with two app colors,
 * and refuses to show refreshing while disabled. Disabling it also stops any running refresh.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

public final class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    private static final String TAG = AppUtils.logTagOf(SwipeRefreshLayout.class);

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeColors(
                ContextCompat.getColor(context, R.color.swipe_refresh_color_1),
                ContextCompat.getColor(context, R.color.swipe_refresh_color_2));
        // Goes through the override below, which also forwards setRefreshing(false).
        setEnabled(false); // Disabled by default.
    }

    @Override
    public final void setRefreshing(final boolean refreshing) {
        // Requests to start refreshing while disabled are dropped; requests to stop always pass
        // through.
        if (refreshing && !isEnabled()) { // Enabled state has precedence over refreshing state.
            new StringBuilder("setRefreshing refreshing=").append(refreshing).append(" ignored.");
        }
        else
            super.setRefreshing(refreshing);
    }

    @Override
    public final void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Enabling again later does not restore the refreshing state.
        if (!enabled) setRefreshing(false); // Implies enabled has precedence over refreshing.
    }
}
