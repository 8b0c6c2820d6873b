/*
 * Bound service that hands the system the binder of a single SyncAdapter. The adapter lives in a
 * static field and is created once, under a static lock, with the application context. onBind
 * depends on onCreate having created it.
 */
package com.garleto.googleurlshortener.sync;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync. It instantiates the sync adapter and returns its
 * IBinder.
 */
@SuppressLint("StaticFieldLeak")
public class SyncService extends Service {
	
	private static final Object syncLock = new Object();
    private static SyncAdapter syncAdapter = null;

    public SyncService() {
        super();
    }

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
