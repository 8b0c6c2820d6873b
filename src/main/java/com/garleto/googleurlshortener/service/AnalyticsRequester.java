/*
 * Starts analytics requests from app code and turns their outcome into broadcasts.
 * requestAnalytics skips a url whose request is still pending. Otherwise it starts
 * GetAnalyticsService with a ResultReceiver and broadcasts an update with code 10. The receiver
 * later sends an update broadcast with code 11 for bundles flagged as updates. Any other bundle
 * ends the request: its id leaves the pending set and a result broadcast carries the code and the
 * possibly updated url.
 */
package com.garleto.googleurlshortener.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garleto.googleurlshortener.util.AppUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts analytics requests for short urls and broadcasts their progress and results.
 */
@SuppressLint("StaticFieldLeak")
public class AnalyticsRequester {

    private static final String LOG_TAG = AppUtils.logTagOf(AnalyticsRequester.class);

    /**
     * Guards the lazy creation in getInstance, so concurrent first calls build only one instance.
     */
    private static final Object LOCK = new Object();

    // Application singleton
    private static AnalyticsRequester instance;

    // Broadcast actions and extras.
    public static String ACTION_ANALYTICS_RESULT = "GET_ANALYTICS_REQUEST_RESULT";
    public static String ACTION_ANALYTICS_UPDATE = "GET_ANALYTICS_REQUEST_UPDATE";
    public static String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";
    public static String EXTRA_UPDATED_SHORT_URL = "EXTRA_SHORT_URL_POSSIBLY_UPDATED";

    // Set of pending requests.
    public Set<Long> pendingRequestIds = Collections.synchronizedSet(new HashSet<Long>());

    // Application context.
    private Context appContext = null;

    private AnalyticsRequester(Context context) {
        // Holds only the application context, so the singleton keeps no activity alive.
        appContext = context.getApplicationContext();
    }

    public static AnalyticsRequester getInstance(Context context) {

        synchronized (LOCK) {
            if (null == instance) {
                instance = new AnalyticsRequester(context);
            }
        }

        return instance;
    }

    /**
     * Requests analytics for the given short url.
     *
     * @return the requestId
     */
    public final long requestAnalytics(final String shortUrl) {

        // The id is the url's hashCode widened to long. Two urls with the same hash share an id,
        // and the second gets the first one's id without a new request.
        long requestId = shortUrl.hashCode();

        // Short circuit if there's already a request pending for this URL.
        if (pendingRequestIds.contains(requestId)) {
            return requestId;
        }

        pendingRequestIds.add(requestId);

        // Without a Handler, onReceiveResult is not posted to any looper, so it must not touch UI.
        ResultReceiver callback = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                // GetAnalyticsService puts no EXTRA_IS_FOR_UPDATE in its bundle, so its result
                // always takes the final-result path.
                Intent originalIntent = resultData.getParcelable("EXTRA_ORIGINAL_INTENT");
                boolean isForUpdate = resultData.getBoolean("EXTRA_IS_FOR_UPDATE", false);
                String possiblyUpdatedShortUrl = resultData.getString("EXTRA_SHORT_URL_POSSIBLY_UPDATED");

                // Without the original intent the request id is unknown, so the id stays pending
                // and no broadcast is sent.
                if (null == originalIntent) {
                    return;
                }

                long requestId = originalIntent.getLongExtra("EXTRA_REQUEST_ID", 0L);
                new StringBuilder("handleGetAnalyticsResponse: requestId=").append(requestId)
                        .append(" resultCode=").append(resultCode).append(" isForUpdate=").append(isForUpdate);

                if (isForUpdate) {
                    Intent update = new Intent(ACTION_ANALYTICS_UPDATE);
                    update.putExtra("EXTRA_REQUEST_ID", requestId);
                    update.putExtra(EXTRA_RESULT_CODE, 11);
                    update.putExtra(EXTRA_UPDATED_SHORT_URL, possiblyUpdatedShortUrl);

                    appContext.sendBroadcast(update);
                    return;
                }

                // The id is removed only on a final result, so a new request for the same url can
                // start afterwards.
                pendingRequestIds.remove(requestId);

                Intent result = new Intent(ACTION_ANALYTICS_RESULT);
                result.putExtra("EXTRA_REQUEST_ID", requestId);
                result.putExtra(EXTRA_RESULT_CODE, resultCode);
                result.putExtra(EXTRA_UPDATED_SHORT_URL, possiblyUpdatedShortUrl);

                appContext.sendBroadcast(result);

            }
        };

        Intent intent = new Intent(appContext, GetAnalyticsService.class);
        intent.putExtra("EXTRA_CALLBACK", callback);
        intent.putExtra("EXTRA_SHORT_URL", shortUrl);

        // minimum duration of the request, in ms
        intent.putExtra("EXTRA_MIN_REQUEST_TIME", 750L);
        intent.putExtra("EXTRA_FROM_BACKGROUND", false);

        // Identifier (used to remove from the pending requests when complete).
        intent.putExtra("EXTRA_REQUEST_ID", requestId);

        // Start the service.
        appContext.startService(intent);

        // Code 10 tells receivers the request has started; it is sent after startService, even if
        // the service has already finished.
        Intent update = new Intent(ACTION_ANALYTICS_UPDATE);
        update.putExtra("EXTRA_REQUEST_ID", requestId);
        update.putExtra(EXTRA_RESULT_CODE, 10);
        update.putExtra(EXTRA_UPDATED_SHORT_URL, shortUrl);

        appContext.sendBroadcast(update);

        return requestId;
    }

}
