/*
 * Shortens one long url per intent on the IntentService worker thread. It copies the request
 * extras into fields and registers with ShortenUrlManager before calling shortenUrl. onResult then
 * unregisters and sends the code, with the original intent, to the caller's ResultReceiver.
 */
package com.garleto.googleurlshortener.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garleto.googleurlshortener.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class ShortenUrlService extends IntentService implements ShortenUrlManager.ShortenListener {

    private static final String LOG_TAG = AppUtils.logTagOf(ShortenUrlService.class);

    private Intent originalIntent;
    private ResultReceiver callback;
    private String longUrl;
    private long requestId;
    private long minRequestTime;
    private int userId;

    public ShortenUrlService() {
        super(ShortenUrlService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        originalIntent = intent;

        callback = intent.getParcelableExtra("EXTRA_CALLBACK");
        longUrl = intent.getStringExtra("EXTRA_LONG_URL");
        // -1 when absent; the id is passed to shortenUrl and is also present in the original
        // intent sent back.
        requestId = intent.getLongExtra("EXTRA_REQUEST_ID", -1L);
        minRequestTime = intent.getLongExtra("EXTRA_MIN_REQUEST_TIME", -1L);
        // -1 when absent, and the value is passed unchanged to the manager.
        userId = intent.getIntExtra("EXTRA_USER_ID", -1);

        new StringBuilder("onHandleIntent longUrl=").append(longUrl);

        // Registration comes before the call so that the result reaches onResult.
        ShortenUrlManager.getInstance().addListener(this);
        ShortenUrlManager.getInstance().shortenUrl(this, longUrl, requestId, minRequestTime, userId);
    }

    @Override
    public final void onResult(final int resultCode) {

        // remove ourselves from the listeners, now that we got our result
        ShortenUrlManager instance = ShortenUrlManager.getInstance();
        // The entry is removed through the iterator so only this service's reference leaves the
        // shared list.
        for (Iterator<WeakReference<ShortenUrlManager.ShortenListener>> i = instance.listeners.iterator();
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
        // The caller matches the result to its request through the extras of this original intent.
        resultData.putParcelable("EXTRA_ORIGINAL_INTENT", originalIntent);

        callback.send(resultCode, resultData);
    }
}
