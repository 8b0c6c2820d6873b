/*
 * Loads on a background thread all the cursors the analytics screen needs for one short URL and
 * timeframe, and bundles them in a UrlAnalyticsData. loadInBackground queries the URL, analytics
 * and click tables through the content resolver. deliverResult and swapResult hand the bundle to
 * the client and close the bundle it replaces, while onCanceled and onReset close bundles that are
 * dropped. The data field holds the current bundle, and loadedTimeframe lets onStartLoading decide
 * whether a reload is needed.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.garleto.googleurlshortener.model.AnalyticsTable;
import com.garleto.googleurlshortener.model.ClicksTable;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.util.AppUtils;

public class AnalyticsLoader extends AsyncTaskLoader {
    private static final String TAG = AppUtils.logTagOf(AnalyticsLoader.class);
    /**
     * The bundle currently held and delivered; swapResult replaces and releases it, and onReset
     * releases and clears it.
     */
    private UrlAnalyticsData data;
    /**
     * Timeframe of the last completed load, or -1 before any load has finished; onStartLoading
     * compares it with timeframe.
     */
    private int loadedTimeframe = -1;
    private String shortUrl;
    private int timeframe = -1;
    @Override
    public final void onCanceled(Object result) {
        // A result finished after cancellation is never delivered, so its cursors are released
        // here.
        UrlAnalyticsData canceledData = (UrlAnalyticsData) result;
        super.onCanceled(canceledData);
        releaseData(canceledData);
    }
    @Override
    public final void deliverResult(Object result) {
        swapResult((UrlAnalyticsData) result);
    }
    public AnalyticsLoader(Context context, String shortUrl, int initialTimeframe) {
        super(context);
        this.shortUrl = shortUrl;
        timeframe = initialTimeframe;
    }
    private void swapResult(UrlAnalyticsData newData) {
        // After reset nothing may keep the new bundle, so it is closed at once and not stored.
        if (isReset() && newData != null) {
            releaseData(newData);
            return;
        }
        UrlAnalyticsData oldData = data;
        data = newData;
        // While stopped the bundle is only cached; onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(newData);
        }
        // The old bundle is closed only when it is a different object, because onStartLoading
        // swaps in the same cached bundle and closing it would close the data just delivered.
        if ((oldData != null) && (oldData != data)) {
            releaseData(oldData);
        }
    }
    @Override
    public final void onStartLoading() {
        if (data != null) {
            swapResult(data);
        }
        // Always false until a load has completed, because loadedTimeframe starts at -1.
        final boolean timeframeChanged = (loadedTimeframe != -1) && (loadedTimeframe != timeframe);
        if (takeContentChanged() || data == null || timeframeChanged) {
            // Reloads when there is no data, the content changed or another timeframe than the loaded one is requested.
            forceLoad();
        }
    }
    @Override
    public final void onStopLoading() {
        cancelLoad();
    }
    @Override
    public final void onReset() {
        super.onReset();
        // Ensure loading has stopped
        cancelLoad();
        // Release any old data
        if (data != null) {
            releaseData(data);
            data = null;
        }
    }
    private static void releaseData(UrlAnalyticsData data) {
        if (data != null) {
            data.closeAll();
        }
    }
    /**
     * The cursors are not closed in this method; they stay in the returned bundle and are closed
     * later through releaseData.
     */
    @SuppressLint("Recycle")
    @Override
    public final Object loadInBackground() {
        StringBuilder sb = new StringBuilder();
        sb.append("loadInBackground: timeframe requested=");
        sb.append(timeframe);

        // Row of the short URL itself.
        final Cursor shortUrlCursor = getContext().getContentResolver().query(UrlsTable.CONTENT_URI, null,
                "short_url = ?", new String[]{ shortUrl }, null);
        // Analytics for the requested timeframe.
        final Cursor shortUrlAnalytics = getContext().getContentResolver().query(AnalyticsTable.CONTENT_URI, null,
                "short_url = ? AND timeframe = ?",
                new String[]{ shortUrl, Integer.toString(timeframe) }, null);
        // Analytics for timeframe 0, reusing the cursor above when that is the requested timeframe.
        final Cursor totalShortUrlAnalytics;
        // With timeframe 0, the requested and the total analytics arguments of group 0 are the
        // same cursor object.
        if (timeframe == 0) {
            totalShortUrlAnalytics = shortUrlAnalytics;
        } else {
            totalShortUrlAnalytics = getContext().getContentResolver().query(AnalyticsTable.CONTENT_URI, null,
                    "short_url = ? AND timeframe = ?",
                    new String[]{ shortUrl, Integer.toString(0) }, null);
        }

        // Click counts per type, highest count first.
        final Cursor clicksOfType0 = getContext().getContentResolver().query(ClicksTable.CONTENT_URI, null,
                "short_url = ? AND type = ? AND timeframe = ?",
                new String[]{ shortUrl, "0", Integer.toString(timeframe) },
                "count DESC");
        final Cursor clicksOfType2 = getContext().getContentResolver().query(ClicksTable.CONTENT_URI, null,
                "short_url = ? AND type = ? AND timeframe = ?",
                new String[]{ shortUrl, "2", Integer.toString(timeframe) },
                "count DESC");
        final Cursor clicksOfType1 = getContext().getContentResolver().query(ClicksTable.CONTENT_URI, null,
                "short_url = ? AND type = ? AND timeframe = ?",
                new String[]{ shortUrl, "1", Integer.toString(timeframe) },
                "count DESC");
        final Cursor clicksOfType3 = getContext().getContentResolver().query(ClicksTable.CONTENT_URI, null,
                "short_url = ? AND type = ? AND timeframe = ?",
                new String[]{ shortUrl, "3", Integer.toString(timeframe) },
                "count DESC");
        // The keys do not follow the click types: type 0 goes under 4, type 3 under 1, type 1
        // under 2 and type 2 under 3.
        final UrlAnalyticsData data = new UrlAnalyticsData(shortUrl, timeframe);
        data.addGroup(0, shortUrlCursor, shortUrlAnalytics, totalShortUrlAnalytics);
        data.addGroup(4, clicksOfType0);
        data.addGroup(1, clicksOfType3);
        data.addGroup(2, clicksOfType1);
        data.addGroup(3, clicksOfType2);
        // Set only after every query has returned, so onStartLoading compares against the
        // timeframe of the data that was actually built.
        loadedTimeframe = timeframe;
        return data;
    }
}
