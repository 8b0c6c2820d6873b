/*
 * Handles one public-analytics request per intent on the IntentService worker thread. It reads the
 * url and the preview flag and registers with PublicAnalyticsManager before calling
 * fetchPublicAnalytics. onResult then unregisters and sends the code to the caller's
 * ResultReceiver.
 */
package com.garleto.googleurlshortener.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garleto.googleurlshortener.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Service fetching the public analytics of a short url and returning the result via the
 * ResultReceiver supplied by the caller.
 */
public class GetPublicAnalyticsService extends IntentService implements PublicAnalyticsManager.ResultListener {

    private static final String LOG_TAG = AppUtils.logTagOf(GetPublicAnalyticsService.class);

    private Intent originalIntent;
    private ResultReceiver callback;
    private String shortUrl;
    private boolean prefetchPreview;

    public GetPublicAnalyticsService() {
        super(GetPublicAnalyticsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        originalIntent = intent;
        callback = intent.getParcelableExtra("EXTRA_CALLBACK");
        shortUrl = intent.getStringExtra("EXTRA_SHORT_URL");
        // false when the extra is absent.
        prefetchPreview = intent.getBooleanExtra("EXTRA_PREFETCH_PREVIEW", false);

        new StringBuilder("onHandleIntent shortUrl=").append(shortUrl).append(" prefetchPreview=").append(prefetchPreview);

        // Registration comes first so that the manager's result reaches onResult.
        PublicAnalyticsManager.getInstance().addListener(this);
        PublicAnalyticsManager.getInstance().fetchPublicAnalytics(this, shortUrl, prefetchPreview);
    }

    @Override
    public final void onResult(final int resultCode) {

        // remove ourselves from the listeners, now that we got our result
        PublicAnalyticsManager instance = PublicAnalyticsManager.getInstance();
        // Stops at the first matching entry, so one registration is removed per result.
        for (Iterator<WeakReference<PublicAnalyticsManager.ResultListener>> i = instance.listeners.iterator();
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
        // Only the original intent is returned, so the receiver reads the request id from that
        // intent.
        resultData.putParcelable("EXTRA_ORIGINAL_INTENT", originalIntent);

        callback.send(resultCode, resultData);
    }
}
