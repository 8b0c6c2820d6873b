/*
 * Runs account syncs for the provider by asking HistoryServiceHelper to load the full history,
 * then blocking the sync thread until the matching result broadcast arrives. Upload-only syncs do
 * nothing, while a mismatched account, an initialize request, an already pending load or a bad
 * account status end the sync early. Request id 3 ties together the pending check, the load
 * request and the broadcast filter. The receiver turns the result code into SyncResult stats and
 * wakes the waiting thread through syncLock, after which cleanup is started.
 */
package com.garleto.googleurlshortener.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.auth.AuthManager.AuthStatus;
import com.garleto.googleurlshortener.service.CleanupService;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.notification.NotificationHelper;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	
	private static final String TAG = AppUtils.logTagOf(SyncAdapter.class);
	
    private Context context;
    private Object syncLock;

    public SyncAdapter(Context context) {
        // autoInitialize is true, so the base class handles initialize requests by marking the
        // account syncable.
        super(context, true);
        this.context = context;
        syncLock = new Object();
    }

    @Override
    public void onPerformSync(final Account account, Bundle extras, String authority,
            ContentProviderClient provider, final SyncResult syncResult) {
    	// Who am I ?
		String currentAccount = AuthManager.getInstance().getEmail(getContext());
    	
		final boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		final boolean manualSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		final boolean initialize = extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
		
		// Auth required
        if (account == null || currentAccount == null || !currentAccount.equals(account.name)) {
        	
        	// Counting an auth exception makes the sync framework treat this run as failed.
        	Log.e(TAG, "onPerformSync: account="
					+ (account == null ? null : account.name) + " does not match currentAccount=" + currentAccount);
			syncResult.stats.numAuthExceptions++;
        	
        }
        // All is good, ok to sync from server
        else if (!uploadOnly) {
        	
        	if (initialize) {
        		Log.e(TAG, "onPerformSync: failed, not initialized.");
        		syncResult.stats.numAuthExceptions++;
        		return;
        	}
        	
        	// A load with the same id already running means the result will come from it.
        	// Returning with empty stats reports success.
        	HistoryServiceHelper service = HistoryServiceHelper.getInstance(context);
            // A history load request is already running
        	if (service.isRequestPending(3L)) {
        		return;
        	}
        	
        	// Check account status, show or hide the account error notification
        	AuthStatus accountStatus = AuthManager.getInstance().getAccountStatus(context);
        	if (accountStatus == AuthStatus.FALSE) {
        		syncResult.stats.numAuthExceptions++;
        		return;
        	}
        	else if (accountStatus == AuthStatus.UNKNOWN_MISSING_PERMISSION) {
        		// The missing-permission notification is only posted when the app is locked.
        		syncResult.stats.numAuthExceptions++;
        		if (!GusApplication.isUnlocked()) {
        			NotificationHelper.showMissingPermissionError(context);
        		}
        		return;
        	}
        	else {
        		// Hide error notification, if needed
        		NotificationHelper.cancelAccountError(context);
        	}
        	
        	Log.d(TAG, "onPerformSync: Start. uploadOnly=" + uploadOnly + " manualSync=" + manualSync);
        	final long requestId = 3L;
        	
        	IntentFilter filter = new IntentFilter(HistoryServiceHelper.ACTION_HISTORY_RESULT);
        	
        	BroadcastReceiver receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// A broadcast without an id reads as 0 and is ignored, like one with another
					// id. The receiver stays registered until its own id arrives.
					long receivedRequestId = intent.getLongExtra("EXTRA_REQUEST_ID", 0);
					Log.d(TAG, "onPerformSync: Received intent " + intent.getAction() + ", request ID " + receivedRequestId);
					if (receivedRequestId == requestId) {
						int resultCode = intent.getIntExtra(HistoryServiceHelper.EXTRA_RESULT_CODE, -1);
						
						switch (resultCode) {
							case 0:
								// Clearing the stats reports success. -2 leaves them untouched, -4
								// is a parse error, -3 also invalidates the token, and any other
								// code counts as an IO error.
								syncResult.stats.clear();
							break;
								
							// Parsing error
							case -4:
								syncResult.stats.numParseExceptions++;
							break;
								
							case -2:
							break;
								
							// Authentication error
							case -3:
								// Invalidate token
								AuthManager.getInstance().invalidateToken(SyncAdapter.this.context);
								syncResult.stats.numAuthExceptions++;
							break;
							
							default:
								syncResult.stats.numIoExceptions++;
							break;
						}
	
						// Done, release lock
						synchronized (syncLock) {
                            try {
                                // If the interrupted wait already unregistered the receiver, this
                                // throws IllegalArgumentException, which is logged.
                                getContext().unregisterReceiver(this);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                            }
							syncLock.notify();
						}
					}
				}
			};
			
			// The receiver is registered, and the load requested, while holding syncLock, so no
			// result can arrive unheard. wait() releases the lock, so onReceive's notify cannot run
			// before the wait starts and be lost.
			synchronized (syncLock) {
                getContext().registerReceiver(receiver, filter);
                service.requestLoad(HistoryServiceHelper.LoadMode.LOAD_ALL, requestId, true);
                // Wait for result
				try {
					// The wait has no timeout. Only a matching broadcast or an interrupt, such as
					// a cancelled sync, ends it.
					syncLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					syncResult.stats.numIoExceptions++;
					try {
						getContext().unregisterReceiver(receiver);
					} catch (IllegalArgumentException alreadyUnregistered) {
						// onReceive got the result as the wait was interrupted.
					}
				}
			}
			
			// Cleanup starts after every completed wait, including an interrupted one.
			CleanupService.startIfNeeded(getContext(), CleanupService.StartSource.FROM_SYNC);
        }
    }

}
