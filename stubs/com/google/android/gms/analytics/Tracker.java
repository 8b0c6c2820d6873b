/*
 * A stand-in for Google Play services' analytics Tracker: send() drops the hit.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
    }

    @Override
    public String toString() {
        return "Tracker[" + trackingId + "]";
    }
}
