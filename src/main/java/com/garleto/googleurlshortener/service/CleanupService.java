/*
 * Runs in the background to delete old cached image files through ImageStorage. startIfNeeded
 * limits starts to one per six hours by keeping the last start time in the settings preferences.
 * The start source travels as an intent extra.
 */
package com.garleto.googleurlshortener.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.ImageStorage;
import com.garleto.googleurlshortener.util.PrefsHelper;

import java.util.Date;

public final class CleanupService extends IntentService {

    private static final String LOG_TAG = AppUtils.logTagOf(CleanupService.class);

    private static final String EXTRA_SOURCE = "extra_source";

    public enum StartSource {
        FROM_APP_SHOWN,
        FROM_SYNC
    }

    /**
     * Static and synchronized on the class, so two concurrent callers cannot both pass the time
     * check and start the service twice.
     */
    public static synchronized boolean startIfNeeded(final Context context, final StartSource startSource) {

        long now = (new Date()).getTime();

        long lastCleanupServiceRun = PrefsHelper.getLong(context,
                "SettingsActivity",
                R.string.key_cleanup_service_last_run,
                0L);

        // run at most once every 6 hours
        if (0 != lastCleanupServiceRun &&
                now - lastCleanupServiceRun <= 21600000L) {
            return false;
        }

        new StringBuilder("startIfNeeded: starting service. Source=").append(startSource);

        // The time is stored before the service starts, so a run that then fails still blocks
        // another start for six hours.
        PrefsHelper.putLong(context,
                "SettingsActivity",
                R.string.key_cleanup_service_last_run,
                now);

        Intent intent = new Intent(context, CleanupService.class);
        intent.putExtra(EXTRA_SOURCE, startSource);
        context.startService(intent);

        return true;
    }

    public CleanupService() {
        super(CleanupService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {

        Pair deletedFiles = null;

        try {
            // Returns a pair of counts, and the debug text joins them as first/second.
            deletedFiles = ImageStorage.clearCachedFilesOlderThan();
            new StringBuilder("onHandleIntent: deletedFiles=").append(deletedFiles.first).append("/")
                    .append(deletedFiles.second);
        } catch (ImageStorage.StorageUnavailableException e) {
            // A storage failure is logged, and the next try comes only with a later startIfNeeded
            // call past the six-hour window.
            Log.w(LOG_TAG, "onHandleIntent: could not clear cache. Will try later.", e);
            e.printStackTrace();
        }
    }
}
