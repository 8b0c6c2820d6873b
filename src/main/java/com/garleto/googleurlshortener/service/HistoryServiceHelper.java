/*
 * Starts history loads and turns their outcome into broadcasts. Each load mode uses a fixed
 * request id: 1 for older, 2 for more recent and 3 for a full load. A pending full load blocks
 * both partial loads. requestLoad marks the id pending, starts HistoryService with a
 * HistoryResultReceiver and broadcasts an update with code 10. The receiver sends code 11 for
 * update bundles and a final result broadcast otherwise. canLoadMore decides from preferences and
 * auth state whether more history can be fetched.
 */
package com.garleto.googleurlshortener.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("StaticFieldLeak")
public class HistoryServiceHelper {

    /**
     * The mode tells HistoryService which part of the history to fetch.
     */
    public enum LoadMode { LOAD_OLDER, LOAD_MORE_RECENT, LOAD_ALL }

    public static final String LOG_TAG = AppUtils.logTagOf(HistoryServiceHelper.class);

    private static final Object LOCK = new Object();

    private static HistoryServiceHelper instance;

    public static String ACTION_HISTORY_RESULT = "HISTORY_REQUEST_RESULT";
    public static String ACTION_HISTORY_UPDATE = "HISTORY_REQUEST_UPDATE";
    public static String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";

    /**
     * Holds the fixed request ids 1, 2 and 3. It is synchronized because the receiver callback
     * also removes ids.
     */
    private Set<Long> pendingRequestIds = Collections.synchronizedSet(new HashSet<Long>());
    private Context appContext;

    public static HistoryServiceHelper getInstance(final Context context) {

        synchronized (LOCK) {
            if (null == instance) {
                instance = new HistoryServiceHelper(context);
            }
        }

        return instance;
    }

    private HistoryServiceHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Sends a load request to the {@link HistoryService}. Requests that more recent data be loaded.
     *
     * @return the requestId
     */
    public final long requestMoreRecent() {

        // A full load already covers recent data, so its id is returned and no new load starts.
        if (isRequestPending(3L)) {
            return 3L;
        }

        if (isRequestPending(2L)) {
            return 2L;
        }

        return requestLoad(LoadMode.LOAD_MORE_RECENT, 2L, false);
    }

    /**
     * Sends a load request to the {@link HistoryService}. Requests that all data be loaded.
     *
     * @return the requestId
     */
    public final long requestLoadAll() {

        // Only a pending full load is checked; partial loads already pending do not prevent it.
        if (isRequestPending(3L)) {
            return 3L;
        }

        return requestLoad(LoadMode.LOAD_ALL, 3L, false);
    }

    /**
     * Sends a load request to the {@link HistoryService}. Requests that older data be loaded.
     *
     * @return the requestId
     */
    public final long requestLoadOlder() {

        // A pending full load is checked here before calling requestLoad, which throws in that
        // case.
        if (isRequestPending(1L)) {
            return 1L;
        }

        if (isRequestPending(3L)) {
            return 3L;
        }

        return requestLoad(LoadMode.LOAD_OLDER, 1L, false);
    }

    /**
     * Public so callers can pass their own id and the background flag. The check against a pending
     * full load runs before the pending-id check.
     */
    public final long requestLoad(HistoryServiceHelper.LoadMode loadMode, long requestId,
                                  boolean isBackgroundSync) {

        /*
            illustration:

                full sync x----------------x
                normal sync    x---------e    x---------e
         */
        if ((HistoryServiceHelper.LoadMode.LOAD_MORE_RECENT == loadMode ||
                HistoryServiceHelper.LoadMode.LOAD_OLDER == loadMode) && isRequestPending(3L)) {
            throw new IllegalStateException("Can't request for extra data while full sync " +
                    "is in progress. You should check before calling this method!");
        }

        // A duplicate id returns at once, and no new broadcast is sent.
        if (pendingRequestIds.contains(requestId)) {
            return requestId;
        }
        pendingRequestIds.add(requestId);

        Intent intent = new Intent(appContext, HistoryService.class);
        intent.putExtra("EXTRA_CALLBACK", new HistoryResultReceiver());
        intent.putExtra("EXTRA_LOAD_MODE", loadMode);
        intent.putExtra("EXTRA_IS_BACKGROUND_SYNC", isBackgroundSync);

        try {
            // If there is no authenticated user, the id just added is removed again before
            // throwing, so it does not stay pending.
            intent.putExtra("EXTRA_USER_ID", AuthManager.getInstance().getUserId(appContext));
        } catch (AuthManager.AuthException e) {
            pendingRequestIds.remove(requestId);
            throw new IllegalStateException("Can't request, user is not authenticated", e);
        }

        intent.putExtra("EXTRA_REQUEST_ID", requestId);
        appContext.startService(intent);

        // Code 10 marks the start of the load for listeners of the update action.
        Intent update = new Intent(ACTION_HISTORY_UPDATE);
        update.putExtra("EXTRA_REQUEST_ID", requestId);
        update.putExtra(EXTRA_RESULT_CODE, 10);
        appContext.sendBroadcast(update);

        return requestId;
    }

    public final boolean isRequestPending(long requestId) {
        return pendingRequestIds.contains(requestId);
    }

    @SuppressLint("ParcelCreator")
    public class HistoryResultReceiver extends ResultReceiver {

        public HistoryResultReceiver() {
            // A null Handler means results are not posted to any looper.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            super.onReceiveResult(resultCode, resultData);

            Intent originalIntent = resultData.getParcelable("EXTRA_ORIGINAL_INTENT");
            boolean isForUpdate = resultData.getBoolean("EXTRA_IS_FOR_UPDATE", false);

            if (null == originalIntent) {
                return;
            }

            long requestId = originalIntent.getLongExtra("EXTRA_REQUEST_ID", 0L);
            new StringBuilder("onReceiveResult: requestId=").append(requestId)
                    .append(" resultCode=").append(resultCode).append(" isForUpdate=").append(isForUpdate);

            // Updates leave the id pending, so further requests with this id keep returning early.
            if (isForUpdate) {
                Intent update = new Intent(ACTION_HISTORY_UPDATE);
                update.putExtra("EXTRA_REQUEST_ID", requestId);
                update.putExtra(EXTRA_RESULT_CODE, 11);

                appContext.sendBroadcast(update);
                return;
            }

            // Freed before the result broadcast, so a receiver of that broadcast can request the
            // same id again.
            pendingRequestIds.remove(requestId);

            Intent result = new Intent(ACTION_HISTORY_RESULT);
            result.putExtra("EXTRA_REQUEST_ID", requestId);
            result.putExtra(EXTRA_RESULT_CODE, resultCode);

            appContext.sendBroadcast(result);
        }
    }

    /**
     * @return true if we can load more history, false if not
     */
    public static boolean canLoadMore(final Context context) {

        // For example, an empty token with a last update of 1000 returns false, and a stored token
        // or a missing timestamp (-1) returns true. Both values are read only after the auth
        // checks below pass.
        String nextPageToken = PrefsHelper.getString(context,
                "SettingsActivity",
                R.string.key_sync_history_displayed_next_page_token);
        long lastUpdated = PrefsHelper.getLong(context,
                "SettingsActivity",
                R.string.key_sync_history_last_updated,
                -1L);

        // check account
        if (AuthManager.getInstance().getAccountStatus(context) != AuthManager.AuthStatus.TRUE) {
            return false;
        }

        // check token
        String apiToken = null;
        try {
            // Any failure to get a token is logged and treated as having no token.
            apiToken = AuthManager.getInstance().getAuthToken(context, false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "canLoadMore: can't get token", e);
        }
        if (null == apiToken) {
            return false;
        }

        // if there's a nextPageToken or if a load has never happened, the sync should continue
        return !TextUtils.isEmpty(nextPageToken) || lastUpdated < 0;
    }
}
