/*
 * Fetches public analytics for one short URL through PublicAnalyticsTask and maps the HTTP status
 * to an integer result code: 0 for success, -3 for auth failure, a passed-through custom code, or
 * -1 or -5 otherwise. Provider operations from the task, plus a failure-status row update for any
 * non-zero code, are applied in one batch. After a successful batch with a preview URL, any
 * notifications showing this URL are shown again. The final code is then sent to weakly held
 * listeners and returned. One shared instance holds the listener list, and fetchPublicAnalytics is
 * synchronized on it, so fetches through it run one at a time.
 */
package com.garleto.googleurlshortener.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.network.TaskResult;
import com.garleto.googleurlshortener.network.PublicAnalyticsTask;
import com.garleto.googleurlshortener.ui.home.UrlCardSmallView;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.image.ImageLoader;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PublicAnalyticsManager {

    protected static final String LOG_TAG = AppUtils.logTagOf(PublicAnalyticsManager.class);

    /*
        SINGLETON
     */

    protected static PublicAnalyticsManager instance;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static PublicAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new PublicAnalyticsManager();
        }
        return instance;
    }

    /**
     * Lock object.
     */
    protected Object lock = new Object();

    private PublicAnalyticsManager() {

    }

    /*
        Result listeners
     */

    public interface ResultListener {
        void onResult(int resultCode);
    }

    List<WeakReference<ResultListener>> listeners = new ArrayList<>();

    /**
     * Matches by identity against the live references and returns false without adding when this
     * listener is already registered. Cleared references are not pruned here, only in onResult.
     */
    public final boolean addListener(ResultListener listener) {
        for (WeakReference<ResultListener> ref : listeners) {
            if (ref.get() == listener) {
                return false;
            }
        }
        listeners.add(new WeakReference<>(listener));
        return true;
    }

    /*
        Fetch public analytics
     */

    /**
     * @param shortUrl the short url to fetch
     * @param prefetchPreview if true, if the URL has a custom preview URL, prefetch it.
     * @return the result code of the request
     */
    public final synchronized int fetchPublicAnalytics(Context appContext,
                                                       String shortUrl, boolean prefetchPreview) {
        long startTime = new Date().getTime();

        ContentResolver contentResolver = appContext.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Kept only when the task throws IOException; every other path assigns its own code.
        int resultCode = -5;
        String previewUrl = null;

        try {
            TaskResult result = new PublicAnalyticsTask(appContext, shortUrl).execute();

            switch (result.status) {
                case HttpURLConnection.HTTP_OK:
                    resultCode = 0;
                    // The task's operations are only queued here, so they are applied in the same
                    // batch as any later update.
                    operations.addAll(result.operations);
                    // previewUrl stays null on every non-OK status, so the notification refresh
                    // after the batch only runs after a success that returned a non-empty preview.
                    previewUrl = result.extras.getString("KEY_PREVIEW_URL");

                    if (prefetchPreview) {
                        if (!TextUtils.isEmpty(previewUrl)) {
                            final String preview = previewUrl;
                            // Glide starts requests on the UI thread only; this runs on a worker thread.
                            AppUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageLoader.loadImage(appContext, preview)
                                            .transform(UrlCardSmallView.getThumbnailTransformations(appContext))
                                            .preload();
                                }
                            });
                        }
                    }
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // Both 401 and 403 drop the stored token and report -3, the same as an
                    // AuthException.
                    resultCode = -3;
                    AuthManager.getInstance().invalidateToken(appContext);
                    break;

                default:
                    // Statuses the app defines as custom error codes pass through unchanged; any
                    // other status, for example 500, becomes -1.
                    if (AppConstants.ResultCodes.isCustomErrorCode(result.status)) {
                        resultCode = result.status;

                    } else {
                        resultCode = -1;
                    }
                    break;
            }

        } catch (AuthManager.AuthException e) {
            AuthManager.getInstance().invalidateToken(appContext);
            resultCode = -3;

        } catch (IOException e) {
            // The result code keeps its initial value
        }

        // On failure the operations list is otherwise empty, so the batch holds just this row
        // update: the time of the attempt and status 1.
        if (resultCode != 0) {
            // If the call failed, mark the analytics status of the item as failed
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(UrlsTable.CONTENT_URI);
            builder.withSelection("short_url = ?", new String[] {shortUrl});
            builder.withValue("simple_analytics_updated", new Date().getTime());
            builder.withValue("simple_analytics_status", 1);
            operations.add(builder.build());
        }

        try {
            // If the batch throws, the notification refresh is skipped and the result becomes -1.
            contentResolver.applyBatch("com.garleto.googleurlshortener.provider", operations);

            if (!TextUtils.isEmpty(previewUrl)) {
                // Update notifications that exist for this URL
                if (NotificationHelper.isCurrentFromSync(appContext, shortUrl)) {
                    // Each notification source that currently shows this URL gets its notification
                    // shown again, so it reflects the newly written data.
                    NotificationHelper.showShortUrlNotificationById(
                            NotificationHelper.NotificationSource.FROM_SYNC,
                            shortUrl, appContext);
                }

                if (NotificationHelper.isCurrentFromUserAction(appContext, shortUrl)) {
                    NotificationHelper.showShortUrlNotificationById(
                            NotificationHelper.NotificationSource.FROM_USER_ACTION,
                            shortUrl, appContext);
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "getPublicAnalytics: cleanup applyBatch failed.", ex);
            // Replaces the code even when the fetch itself returned 0, because the fetched data
            // was not stored.
            resultCode = -1;
        }

        // Listeners receive the final code, and the caller gets the same value back.
        return onResult(resultCode);
    }

    /*
        Result handling
     */

    /**
     * @return resultCode
     */
    private int onResult(int resultCode) {
        // Cleared references are dropped while iterating. A copy is iterated, as listeners remove
        // themselves from the list in onResult.
        for (WeakReference<ResultListener> ref : new ArrayList<>(listeners)) {

            ResultListener listener = ref.get();
            if (listener == null) {
                // The reference is gone, remove it from the list
                listeners.remove(ref);
                continue;
            }

            // Listeners are called in registration order on the thread that ran the fetch.
            listener.onResult(resultCode);
        }

        return resultCode;
    }
}
