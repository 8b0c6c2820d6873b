package com.garleto.googleurlshortener.log;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * A single shared reporter bound to the application context, built on the first getInstance call.
 */
public class AnalyticsReporter {
    private static final String TAG = AppUtils.logTagOf(AnalyticsReporter.class);
    private static AnalyticsReporter instance;

    private boolean debugMode = false;
    private c analytics;
    private g tracker;

    private AnalyticsReporter() {
        analytics = c.a(GusApplication.getInstance().getApplicationContext());
        tracker = analytics.c();
        analytics.a(GusApplication.getInstance());
        // debugMode starts false and nothing shown sets it, so this branch does not run.
        if (debugMode) analytics.e.c().b();
        new StringBuilder("ReportManager: debugMode=").append(debugMode).append(" ").append(tracker.toString());
    }

    public static AnalyticsReporter getInstance() {
        // Later calls return the same instance.
        if (instance == null) instance = new AnalyticsReporter();
        return instance;
    }

    /**
     * Null fields are skipped rather than passed on, so an event with only some fields set is
     * still sent.
     */
    public final void reportEvent(AnalyticsEvent event) {
        new StringBuilder("reportEvent: event=").append(event.toString());
        d.a builder = new d.a();
        if (!(event.category == null)) builder.a(event.category);
        if (!(event.action == null)) builder.b(event.action);
        if (!(event.label == null)) builder.c(event.label);
        if (!(event.value == null)) builder.a(event.value);
        tracker.a(builder.a());
    }
}
