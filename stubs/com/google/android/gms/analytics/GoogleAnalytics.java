/*
 * A stand-in for Google Play services' GoogleAnalytics: nothing is reported anywhere; it only
 * hands out Trackers so the app's reporting code runs.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Activity starts are not tracked by this stand-in.
     */
    public void enableAutoActivityReports(Application application) {
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }
}
