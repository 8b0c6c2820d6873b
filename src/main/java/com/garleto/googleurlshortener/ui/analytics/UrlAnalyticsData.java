/*
 * Collects the database cursors behind one short URL's analytics for a timeframe, grouped by an
 * integer type. Adding a type 0 group also copies the status, click count, update time and click
 * snapshot out of its first three cursors, which isReady then checks. Groups keep insertion order,
 * so getCursors takes the index of the matching addGroup call, and closeAll releases every cursor.
 * Equality and hashCode use the URL, timeframe and last update time.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

public final class UrlAnalyticsData {
    /**
     * The value -1 marks a field not yet read from a cursor.
     */
    private int analyticsStatus = -1;
    int clicksSnapshot = -1;
    int clicks = -1;
    long lastUpdate = -1;
    private String shortUrl;
    int timeframe;

    ArrayList<CursorGroup> groups;

    final class CursorGroup {
        int type;
        ArrayList<Cursor> cursors;

        public CursorGroup(int type, Cursor... cursors) {
            this.type = type;
            this.cursors = new ArrayList<>();
            Collections.addAll(this.cursors, cursors);
        }
    }

    public UrlAnalyticsData(String shortUrl, int timeframe) {
        this.shortUrl = shortUrl;
        this.timeframe = timeframe;
        groups = new ArrayList<>();
    }

    // For group type 0, the first three cursors carry the status, the current clicks and the click snapshot.
    public final void addGroup(int type, Cursor... cursors) {
        // The counter i counts every passed cursor, nulls included, so a null first cursor still
        // leaves the second one in the clicks slot.
        int i = 0;
        for (Cursor cursor : cursors) {
            if (i == 0 && type == 0 &&
                    (cursor != null && cursor.moveToNext())) {
                analyticsStatus = cursor.getInt(
                        cursor.getColumnIndexOrThrow("analytics_status"));
                // Stepping back after the read returns the cursor to where the caller had it, so a
                // fresh cursor still starts before its first row.
                cursor.moveToPrevious();
            }
            else if (i == 1 && type == 0 &&
                    (cursor != null && cursor.moveToNext())) {
                clicks = cursor.getInt(
                        cursor.getColumnIndexOrThrow("short_url_clicks"));
                lastUpdate = cursor.getLong(
                        cursor.getColumnIndexOrThrow("_last_update"));
                cursor.moveToPrevious();
            }
            else if (i == 2 && type == 0 &&
                    (cursor != null && cursor.moveToNext())) {
                clicksSnapshot = cursor.getInt(
                        cursor.getColumnIndexOrThrow("short_url_clicks"));
                cursor.moveToPrevious();
            }
            i++;
        }
        groups.add(new CursorGroup(type, cursors));
    }

    public final boolean isReady() {
        // && binds tighter than ||, so status 0 is ready at once, while status 1 with lastUpdate
        // still -1 gives false.
        return analyticsStatus == 0 || analyticsStatus == 1 && lastUpdate != -1;
    }

    public final ArrayList<Cursor> getCursors(int group) {
        return groups.get(group).cursors;
    }

    public final void closeAll() {
        for (CursorGroup group : groups) {
            for (Cursor cursor : group.cursors) {
                cursor.close();
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = 5;
        result = 89 * result + shortUrl.hashCode();
        result = 89 * result + Long.valueOf(lastUpdate).hashCode();
        result = 89 * result + timeframe;
        return result;
    }

    // Same as hashCode() but ignores the last update time.
    final int partialHash() {
        int result = 5;
        result = 89 * result + shortUrl.hashCode();
        result = 89 * result + timeframe;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof UrlAnalyticsData)) {
            return false;
        }
        final UrlAnalyticsData other = (UrlAnalyticsData) obj;
        // The same three fields as hashCode decide, keeping the two consistent.
        return (obj == this || shortUrl.equals(other.shortUrl)
                && lastUpdate == other.lastUpdate && timeframe == other.timeframe);
    }
}
