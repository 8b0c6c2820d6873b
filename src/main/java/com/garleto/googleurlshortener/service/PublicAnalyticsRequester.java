package com.garleto.googleurlshortener.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper for get public analytics requests.
 * Takes care of dispatching requests to {@link GetPublicAnalyticsService}
 */
@SuppressLint("StaticFieldLeak")
public final class PublicAnalyticsRequester {

    // Singleton:

    private static PublicAnalyticsRequester instance;
    private static final Object lock = new Object();

    private Context appContext;

    /**
     * Only the application context is kept, so the singleton never holds an Activity.
     */
    public static PublicAnalyticsRequester getInstance(Context appContext) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PublicAnalyticsRequester(appContext);
            }
        }
        return instance;
    }

    private PublicAnalyticsRequester(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * List of RequestIds.
     * Used to avoid queuing a second request for the same short URL.
     */
    private Set<Long> requestIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Sends a request to GetPublicAnalyticsService intent service to fetch the specified
     * shortUrl.
     * @param shortUrl the shortUrl to fetch
     * @param prefetchPreview if true, if the URL has a custom preview URL, prefetch it.
     * @return id of the request
     */
    public final long requestPublicAnalytics(String shortUrl, boolean prefetchPreview) {
        // Derive the id of this request from the short URL
        long requestId = shortUrl.hashCode();

        // A request for this short URL is already pending, don't queue a second one
        if (requestIds.contains(requestId)) {
            // The pending request's id is returned, so callers can still match its broadcast. URLs
            // with equal hash codes share an id and count as one request.
            return requestId;
        }

        // The id is cleared only when the callback gets a result that carries the original intent.
        requestIds.add(requestId);

        // With a null handler, onReceiveResult runs on the thread that delivers the result, not
        // the main thread.
        final ResultReceiver callback = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // If the original intent is missing, the id is never cleared and later requests
                // for this URL return early.
                Intent originalIntent = resultData.getParcelable("EXTRA_ORIGINAL_INTENT");

                if (originalIntent != null) {
                    // Remove the request from our list
                    long requestId = originalIntent.getLongExtra("EXTRA_REQUEST_ID", 0L);
                    requestIds.remove(requestId);

                    // Update other listeners
                    Intent intent = new Intent(ACTION_RESULT);
                    intent.putExtra("EXTRA_REQUEST_ID", requestId);
                    intent.putExtra(EXTRA_RESULT_CODE_KEY, resultCode);
                    // Receivers match this broadcast to the id that requestPublicAnalytics
                    // returned.
                    appContext.sendBroadcast(intent);
                }
            }
        };

        Intent intent = new Intent(appContext, GetPublicAnalyticsService.class);
        intent.putExtra("EXTRA_CALLBACK", callback);
        intent.putExtra("EXTRA_SHORT_URL", shortUrl);
        intent.putExtra("EXTRA_PREFETCH_PREVIEW", prefetchPreview);
        // The callback reads the id back from this intent once it comes back as
        // EXTRA_ORIGINAL_INTENT.
        intent.putExtra("EXTRA_REQUEST_ID", requestId);
        appContext.startService(intent);

        return requestId;
    }

    /**
     * Broadcast action and result code key.
     */
    public static String ACTION_RESULT = "GET_PUBLIC_ANALYTICS_REQUEST_RESULT";
    public static String EXTRA_RESULT_CODE_KEY = "EXTRA_RESULT_CODE";
}
