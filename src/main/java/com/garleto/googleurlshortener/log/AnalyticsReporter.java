/*
 * Lazily creates one shared reporter that owns a Google Analytics tracker and sends each
 * AnalyticsEvent to it as an event hit. The first getInstance call builds the tracker from the
 * application context and turns on automatic activity reports. Later calls reuse the same tracker.
 */
package com.garleto.googleurlshortener.log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.util.AppUtils;

public class AnalyticsReporter {
    private static final String TAG = AppUtils.logTagOf(AnalyticsReporter.class);
    private static AnalyticsReporter instance;

    /**
     * Only read in the constructor; when true, the analytics instance runs in dry-run mode, so
     * hits are built but not sent.
     */
    private boolean debugMode = false;
    private GoogleAnalytics analytics;
    private Tracker tracker;

    private AnalyticsReporter() {
        analytics = GoogleAnalytics.getInstance(GusApplication.getInstance().getApplicationContext());
        tracker = analytics.newTracker("YOUR_TRACKING_ID");
        analytics.enableAutoActivityReports(GusApplication.getInstance());
        if (debugMode) analytics.setDryRun(true);
        new StringBuilder("ReportManager: debugMode=").append(debugMode).append(" ").append(tracker.toString());
    }

    /**
     * Builds the reporter on the first call and returns that same one afterwards.
     */
    public static AnalyticsReporter getInstance() {
        if (instance == null) instance = new AnalyticsReporter();
        return instance;
    }

    /**
     * Null fields are skipped rather than set on the builder, so the hit carries only the parts
     * the event has.
     */
    public final void reportEvent(AnalyticsEvent event) {
        new StringBuilder("reportEvent: event=").append(event.toString());
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        if (event.category != null) builder.setCategory(event.category);
        if (event.action != null) builder.setAction(event.action);
        if (event.label != null) builder.setLabel(event.label);
        if (event.value != null) builder.setValue(event.value);
        tracker.send(builder.build());
    }
}
