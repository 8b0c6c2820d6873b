/*
 * Loads the shortened-url history a page at a time through HistoryLoader. Each run sends an update
 * to the caller's receiver and loads one page. If HistoryLoader returns a next-page token, the
 * service starts itself again with a copy of the intent that carries the token and the same sync
 * date, and sends another update. onResult sends the loader's code with isForUpdate false.
 */
package com.garleto.googleurlshortener.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garleto.googleurlshortener.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;

public class HistoryService extends IntentService implements HistoryLoader.ResultListener {

    private static final String LOG_TAG = AppUtils.logTagOf(HistoryService.class);

    private Intent originalIntent;
    private ResultReceiver callback;
    private String startToken;
    private HistoryServiceHelper.LoadMode loadMode;
    private long syncDate;
    private int userId;
    private boolean isBackgroundSync;

    public HistoryService() {
        super(HistoryService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        originalIntent = intent;
        callback = intent.getParcelableExtra("EXTRA_CALLBACK");
        startToken = intent.getStringExtra("EXTRA_START_TOKEN");
        // null if the extra is absent, and it is passed that way to getHistory.
        loadMode = (HistoryServiceHelper.LoadMode) intent.getSerializableExtra("EXTRA_LOAD_MODE");
        syncDate = intent.getLongExtra("EXTRA_SYNC_DATE", 0L);
        userId = intent.getIntExtra("EXTRA_USER_ID", -1);
        isBackgroundSync = intent.getBooleanExtra("EXTRA_IS_BACKGROUND_SYNC", false);

        if (null != callback) {
            // This update bundle makes HistoryServiceHelper broadcast code 11 while the id stays
            // pending.
            callback.send(0, buildResultBundle(true));
        }

        // A full load with no sync date takes the current time. Chained runs carry this date, so
        // every page of one full sync shares it.
        if (0 == syncDate && HistoryServiceHelper.LoadMode.LOAD_ALL == loadMode) {
            syncDate = (new Date()).getTime();
        }

        new StringBuilder("onHandleIntent startToken=").append(startToken).append(" loadMode=").append(loadMode);

        HistoryLoader.getInstance().addListener(this);
        // Blocks until the page is loaded, and returns the token of the next page or null when
        // none remains.
        String nextToken = HistoryLoader.getInstance()
                .getHistory(this, loadMode, startToken, syncDate, userId, isBackgroundSync);

        if (null != nextToken) {
            // Copying the intent keeps the callback, load mode, request id and background flag for
            // the next page.
            Intent serviceIntent = new Intent(intent);

            // Date at which the full sync was initiated, kept across the chained fetches.
            serviceIntent.putExtra("EXTRA_SYNC_DATE", syncDate);

            // Token from which the history fetch continues.
            serviceIntent.putExtra("EXTRA_START_TOKEN", nextToken);

            serviceIntent.putExtra("EXTRA_USER_ID", userId);

            startService(serviceIntent);

            if (null != callback) {
                callback.send(0, buildResultBundle(true));
            }
        }
    }

    @Override
    public final void onResult(final int result) {

        // remove ourselves from the listeners, now that we got our result
        HistoryLoader instance = HistoryLoader.getInstance();
        for (Iterator<WeakReference<HistoryLoader.ResultListener>> i = instance.listeners.iterator();
             i.hasNext(); ) {
            if (i.next().get() == this) {
                i.remove();
                break;
            }
        }

        if (null != callback) {
            // isForUpdate false makes the receiver treat this as a final result and remove the
            // request id from the pending set.
            callback.send(result, buildResultBundle(false));
        }
    }

    /**
     * Every bundle includes the original intent so the receiver can read the request id from it.
     */
    private Bundle buildResultBundle(boolean isForUpdate) {
        Bundle resultData = new Bundle();
        resultData.putParcelable("EXTRA_ORIGINAL_INTENT", originalIntent);
        resultData.putBoolean("EXTRA_IS_FOR_UPDATE", isForUpdate);
        return resultData;
    }
}
