/*
 * Fetches the analytics of one short url, applies the resulting database changes and reports the
 * outcome to registered listeners. fetchAnalytics runs ShortUrlSyncTask up to three times with a
 * growing delay and gathers its content provider operations. It then adds a failure marker if
 * needed and the operations from a PublicAnalyticsTask preview fetch, and applies them all in one
 * batch. It can sleep to pad the call to a minimum duration, then passes the result code and the
 * possibly updated short url to each live listener. The listener list is held weakly and shared
 * with the services of this package, which add and remove themselves.
 */
package com.garleto.googleurlshortener.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.network.PublicAnalyticsTask;
import com.garleto.googleurlshortener.network.ShortUrlSyncTask;
import com.garleto.googleurlshortener.network.TaskResult;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton fetching the analytics of a short url and notifying its listeners of the result.
 */
public class AnalyticsFetcher {

    /**
     * Created lazily by the first getInstance call and then reused through the static field.
     */
    protected static AnalyticsFetcher instance;
    protected static final String LOG_TAG = AppUtils.logTagOf(AnalyticsFetcher.class);

    protected Object lock = new Object();
    /**
     * Package-private so that the services can remove themselves from it once they get a result.
     * Weak references let a listener that has been collected drop out; notifyListeners prunes
     * those cleared entries.
     */
    List<WeakReference<AnalyticsListener>> listeners = new ArrayList<>();

    public interface AnalyticsListener {
        /**
         * result is 0 on success, otherwise one of the negative codes or a custom error code set
         * in fetchAnalytics.
         */
        void onAnalyticsResult(int result, String possiblyUpdatedShortUrl);
    }

    public static AnalyticsFetcher getInstance() {

        if (null == instance) {
            instance = new AnalyticsFetcher();
        }

        return instance;
    }

    private AnalyticsFetcher() {
        // no public construction
    }

    /**
     * Matches by identity. It returns false without adding if the listener is already held, so
     * registering twice still gives one callback per result.
     */
    public final boolean addListener(final AnalyticsListener listener) {

        for (WeakReference<AnalyticsListener> ref : listeners) {
            if (ref.get() == listener) {
                return false;
            }
        }

        listeners.add(new WeakReference<>(listener));

        return true;
    }

    /**
     * Blocks the calling thread through network calls, sleeps and the batch, so it must not run on
     * the main thread. It is synchronized, so concurrent callers run one after another. It returns
     * the same code that it sends to the listeners.
     */
    public final synchronized int fetchAnalytics(final Context context,
                                                 final String shortUrl,
                                                 final boolean fromBackground,
                                                 final long minRequestTime) {

        // Start time, compared with the end time to decide how long to pad toward minRequestTime.
        long start = (new Date()).getTime();

        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        String possiblyUpdatedShortUrl = shortUrl;
        // Starts as non-zero so the retry loop runs at least once.
        int resultCode = -1;

        // up to 3 attempts, doubling the delay between them
        int retryCount = 0;
        // The delay doubles after each failed attempt. For example, failure, failure, success
        // gives waits of 125 ms then 250 ms. A third failure makes retryCount 3, which ends the
        // loop without waiting.
        for (int backOffDelay = 125;
             resultCode != 0 &&
                     retryCount < 3;
             backOffDelay *= 2) {

            try {

                TaskResult taskResult = (new ShortUrlSyncTask(context, shortUrl)).execute();

                new StringBuilder("getAnalytics: execute statusCode=").append(taskResult.status)
                        .append(" fromBackground=").append(fromBackground);

                //switch result code.
                switch (taskResult.status) {
                    case HttpURLConnection.HTTP_OK:

                        // The sync task may report a different short url; without that extra, the
                        // requested url is kept.
                        possiblyUpdatedShortUrl = taskResult.extras.getString(
                                "KEY_SHORT_URL_POSSIBLY_UPDATED",
                                shortUrl);

                        // Operations from the successful attempt are held and only written in the
                        // single batch further down.
                        operations.addAll(taskResult.operations);

                        resultCode = 0;
                        break;

                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        resultCode = -6;
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // A 401 or 403 invalidates the auth token and counts as a failed attempt,
                        // so the loop may retry.
                        AuthManager.getInstance().invalidateToken(context);
                        resultCode = -3;
                        break;

                    case HttpURLConnection.HTTP_NOT_FOUND:
                        resultCode = -7;
                        break;

                    default:
                        // custom error codes are passed on as they come
                        if (AppConstants.ResultCodes.isCustomErrorCode(taskResult.status)) {
                            resultCode = taskResult.status;
                        } else {
                            resultCode = -1;
                        }
                        break;
                }

            } catch (AuthManager.AuthException e) {
                // An auth failure raised by the task is handled the same way as a 401 or 403
                // response.
                AuthManager.getInstance().invalidateToken(context);
                resultCode = -3;

            } catch (IOException e) {
                resultCode = -5;
            }

            if (resultCode != 0) {
                ++retryCount;

                // Sleeps only while another attempt remains, so the last failure returns without
                // delay.
                if (retryCount < 3) {

                    Log.w(LOG_TAG, "getAnalytics: resultCode=" + resultCode
                            + " Constants.RestCode=" + resultCode
                            + " waiting for " + backOffDelay + "ms");
                    try {

                        // If the sleep fails, the error is logged and the next attempt starts at
                        // once.
                        Thread.sleep(backOffDelay);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getAnalytics: sleep failed.", e);
                    }

                } else {
                    Log.w(LOG_TAG, "getAnalytics: resultCode=" + resultCode
                            + " Constants.RestCode=" + resultCode
                            + " not waiting, too much errors.");
                }
            }
        }

        // After every attempt has failed, the row for the requested url, not the possibly updated
        // one, is stamped with the current time and analytics_status 1.
        if (resultCode != 0) {

            // on error, mark the analytics as updated with a failed status
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(UrlsTable.CONTENT_URI);
            builder.withSelection("short_url = ?",
                    new String[]{shortUrl});

            builder.withValue("analytics_updated", (new Date()).getTime());
            builder.withValue("analytics_status", 1);

            operations.add(builder.build());
        }

        // also fetch the preview for that url
        try {

            // The preview fetch runs whatever the analytics outcome was, and its failure never
            // changes resultCode.
            TaskResult taskResult = (new PublicAnalyticsTask(context, shortUrl)).execute();
            if (HttpURLConnection.HTTP_OK == taskResult.status) {

                operations.addAll(taskResult.operations);

            } else {
                // no big deal, continue to store analytics in db
                new StringBuilder("getAnalytics: failed to get preview Url for short url=").append(shortUrl)
                        .append(", not much to do, we'll keep whatever we had.");
            }

        } catch (AuthManager.AuthException | IOException e) {
            new StringBuilder("getAnalytics: failed fetching thumbnail for short url=").append(shortUrl).append(" ");
        }

        //apply updates
        try {
            // Applies every collected operation in one call. If it throws, the result becomes -1
            // even after a successful fetch.
            contentResolver.applyBatch("com.garleto.googleurlshortener.provider",
                    operations);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getAnalytics: cleanup applyBatch failed.", e);
            resultCode = -1;
        }

        long end = (new Date()).getTime();
        long responseTime = end - start;

        new StringBuilder("getAnalytics: done. resultCode=").append(resultCode)
                .append(" responseTime=").append(responseTime)
                .append("ms minRequestTime=").append(minRequestTime).append("ms");

        // wait until the minimum request time has passed
        if (minRequestTime > 0 && responseTime < minRequestTime) {
            try {
                Thread.sleep(minRequestTime - responseTime);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "getAnalytics: sleep failed. Not much to do.", e);
            }
        }

        return notifyListeners(resultCode, possiblyUpdatedShortUrl);
    }

    /**
     * Iterates over a copy because listeners remove themselves from the shared list inside
     * onAnalyticsResult. Cleared references are removed along the way, and the code is returned
     * unchanged.
     */
    private int notifyListeners(final int resultCode, final String possiblyUpdatedShortUrl) {

        // notify listeners of result; iterate over a copy, as listeners unregister themselves
        for (WeakReference<AnalyticsListener> ref : new ArrayList<>(listeners)) {
            AnalyticsListener listener = ref.get();
            if (null == listener) {
                listeners.remove(ref);
            } else {
                listener.onAnalyticsResult(resultCode, possiblyUpdatedShortUrl);
            }

        }

        return resultCode;
    }

}
