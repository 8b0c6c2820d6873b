/*
 * Runs one analytics fetch on the IntentService worker thread. onHandleIntent copies the request
 * extras into fields, registers with AnalyticsFetcher and calls fetchAnalytics. The fetcher then
 * calls onAnalyticsResult, which unregisters and sends the code, the original intent and the
 * possibly updated url through the caller's ResultReceiver.
 */
package com.garleto.googleurlshortener.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garleto.googleurlshortener.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class GetAnalyticsService extends IntentService implements AnalyticsFetcher.AnalyticsListener {

    private static final String LOG_TAG = AppUtils.logTagOf(GetAnalyticsService.class);

    private Intent originalIntent;
    private ResultReceiver callback;
    private String shortUrl;
    private boolean fromBackground;
    private long minRequestTime;

    public GetAnalyticsService() {
        super(GetAnalyticsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        originalIntent = intent;
        callback = intent.getParcelableExtra("EXTRA_CALLBACK");
        shortUrl = intent.getStringExtra("EXTRA_SHORT_URL");
        // -1 when absent, which turns off the minimum-duration padding in fetchAnalytics.
        minRequestTime = intent.getLongExtra("EXTRA_MIN_REQUEST_TIME", -1L);
        fromBackground = intent.getBooleanExtra("EXTRA_FROM_BACKGROUND", false);

        new StringBuilder("onHandleIntent shortUrl=").append(shortUrl)
                .append(" fromBackground=").append(fromBackground)
                .append(" minRequestTime=").append(minRequestTime).append("ms");

        // Registers before fetching so the result reaches this instance. The fetcher notifies
        // every registered listener, so other services still registered also get this result.
        AnalyticsFetcher.getInstance().addListener(this);
        AnalyticsFetcher.getInstance().fetchAnalytics(this, shortUrl, fromBackground, minRequestTime);
    }

    @Override
    public final void onAnalyticsResult(final int resultCode, final String updatedShortUrl) {

        // remove ourselves from the listeners, now that we got our result
        AnalyticsFetcher instance = AnalyticsFetcher.getInstance();
        // Removing through the iterator changes the shared list directly. notifyListeners iterates
        // over a copy, so the removal does not disturb it.
        for (Iterator<WeakReference<AnalyticsFetcher.AnalyticsListener>> i = instance.listeners.iterator();
             i.hasNext(); ) {
            if (i.next().get() == this) {
                i.remove();
                break;
            }
        }

        if (null == callback) {
            return;
        }

        Bundle resultData = new Bundle();
        // The original intent carries EXTRA_REQUEST_ID, which the receiver needs to match the
        // result to its request.
        resultData.putParcelable("EXTRA_ORIGINAL_INTENT", originalIntent);
        resultData.putString("EXTRA_SHORT_URL_POSSIBLY_UPDATED", updatedShortUrl);

        callback.send(resultCode, resultData);
    }
}
