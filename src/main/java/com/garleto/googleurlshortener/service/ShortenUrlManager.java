/*
 * Shortens one URL by running ShortenUrlTask up to three times and mapping each HTTP status or
 * exception to an integer result code, with 0 meaning success. On success it applies the task's
 * provider operations to the local history, shows a notification when needed, and requests public
 * analytics for the short URL. Listeners are held through weak references and get the final code
 * after the retry loop. shortenUrl is synchronized on the shared instance, so calls from different
 * threads run one at a time.
 */
package com.garleto.googleurlshortener.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.auth.AuthManager.AuthException;
import com.garleto.googleurlshortener.network.ShortenUrlTask;
import com.garleto.googleurlshortener.network.TaskResult;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ShortenUrlManager {
	
	protected static final String TAG = AppUtils.logTagOf(ShortenUrlManager.class);
	protected static ShortenUrlManager instance;
	
	private ShortenUrlManager() { }
	
	public static ShortenUrlManager getInstance() {
		if (instance == null) {
			instance = new ShortenUrlManager();
		}
		return instance;
	}
	
	protected Object lock = new Object();
	List<WeakReference<ShortenListener>> listeners = new ArrayList<WeakReference<ShortenListener>>();

	/**
	 * Duplicates are found by identity against each live referent, so adding the same object twice
	 * returns false. References whose listener was collected stay in the list until shortenUrl
	 * prunes them.
	 */
	public final boolean addListener(ShortenListener listener) {
		for (WeakReference<ShortenListener> ref : listeners) {
			if (ref.get() == listener) {
				return false;
			}
		}
		listeners.add(new WeakReference<ShortenListener>(listener));
		return true;
	}


	public interface ShortenListener {
		void onResult(int code);
	}
	

	/**
	 * Returns 0 on success, -1 for an unmapped status or a failed local save, a custom code passed
	 * through from the task, or the code of the last failed attempt. startTime is taken once, so
	 * minRequestTime covers all attempts together.
	 */
	public final synchronized int shortenUrl(Context context, String longUrl, long requestId, long minRequestTime, int userId) {
		long startTime = new Date().getTime();
		ShortenUrlTask task;
		ContentResolver resolver = context.getContentResolver();
		int resultCode = -1;
		TaskResult taskResult = null;
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		int nbErrors = 0;
		// Waits grow by doubling: 250 ms after the first failure, 500 ms after the second, and
		// none after the third, which ends the loop.
		int pause = 250;
		
		// A failed local save or a user mismatch after a 200 response also counts an error, so
		// such a request is fetched again.
		while (resultCode != 0 && nbErrors < 3) {
			try {
				task = new ShortenUrlTask(context, longUrl, requestId, userId);
				
				taskResult = task.execute();
				
				Log.d(TAG, "shortenUrlMethod: execute statusCode=" + taskResult.status + " nbErrors (prior to this call)=" + nbErrors);
				switch (taskResult.status) {
					
					// Success
					case HttpURLConnection.HTTP_OK:
						operations = taskResult.operations;
						resultCode = 0;
					break;
					
					// Bad request
					case HttpURLConnection.HTTP_BAD_REQUEST:
						resultCode = -6;
					break;
						
					// Forbidden
					case HttpURLConnection.HTTP_FORBIDDEN:
						// Invalidate token
						AuthManager.getInstance().invalidateToken(context);
						resultCode = -3;
					break;
					
					// Unauthorized
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Invalidate token
						AuthManager.getInstance().invalidateToken(context);
						resultCode = -3;
					break;

					default:   
						// Statuses that AppConstants flags as custom codes are returned unchanged.
						if (AppConstants.ResultCodes.isCustomErrorCode(taskResult.status)) {
							resultCode = taskResult.status;
						}
						else {
							resultCode = -1;
						}
					break;
				}
				

			} catch (AuthException e) {
				// Invalidate token
				AuthManager.getInstance().invalidateToken(context);
				e.printStackTrace();
				resultCode = -3;
			} catch (IOException e) {
				resultCode = -5;
				e.printStackTrace();
			}
			
			
			// Done
			long endTime = new Date().getTime();
			long lapsedTime = endTime - startTime;
			Log.d(TAG, "shortenUrl: done. resultCode=" + resultCode + " lapsedTime=" + lapsedTime + "ms");
			

			// IF no error, a minimal lapsed time must have elapsed
			if ( (resultCode == 0 || nbErrors == 3) && minRequestTime > 0
					&& lapsedTime < minRequestTime) {
				// Example: minRequestTime 1000 and a success after 300 ms gives a 700 ms sleep
				// before saving.
				try {
					Thread.sleep(minRequestTime - lapsedTime);
				} catch (InterruptedException e) {
					Log.e(TAG, "shortenUrl: sleep failed. Not much to do.", e);
				}
			}
			
			try {
				// If no error, commit result to history
				if (resultCode == 0) { 
					// The user signed in now must be the one the request was made for, otherwise
					// the result is not saved and the outer catch sets -3.
					if (AuthManager.getInstance().getUserId(context) != userId) {
						throw new AuthException("User id do not match, aborting request");
					}
					
					// Local save START
					boolean ok = true;
					try {
						// All operations from the task are applied in one batch. Any exception
						// turns the attempt into a -1 error that is retried.
						resolver.applyBatch("com.garleto.googleurlshortener.provider", operations);
					}
					catch (Exception e) {
						Log.e(TAG, "getHistory: cleanup applyBatch failed.", e);
						ok = false;
						resultCode = -1;
						++nbErrors;
					}
					if (ok) {
						// SHOW NOTIFICATION
						String shortUrl = taskResult.extras.getString("KEY_SHORT_URL");
						// The notification appears when the app is locked or nothing has ever
						// registered as a listener. Cleared references still count as registered.
						if (!GusApplication.isUnlocked() || listeners.size() == 0) 
						{
							NotificationHelper.showShortUrlNotificationById(NotificationHelper.NotificationSource.FROM_USER_ACTION, shortUrl, context);
						}
						PublicAnalyticsRequester.getInstance(context).requestPublicAnalytics(shortUrl, false);
					}
				}
				// Manage errors
				else {
					++nbErrors;
					if (nbErrors < 3) {
						Log.w(TAG, "shortenUrl: resultCode=" + resultCode + " Constants.RestCode=" + resultCode + " waiting for " + pause + "ms");
						try {
							Thread.sleep(pause);
						}
						catch (Exception e) {
							Log.e(TAG, "shortenUrl: sleep failed.", e);
						}
						finally {
							// Doubling happens in finally, so the next wait grows even if this
							// sleep was interrupted.
							pause = pause * 2;
						}
					}
					else {
						Log.w(TAG, "shortenUrl: resultCode=" + resultCode + " Constants.RestCode=" + resultCode + " not waiting, too much errors.");
					}
				}
			}
			catch (AuthException e) {
				// Authentication error
				Log.e(TAG, "shortenUrl: ignoring, authentication problem");
				resultCode = -3;
				++nbErrors;
			}
		}
		
		// Every live listener receives the final code once, after all attempts. A copy is iterated,
		// as listeners remove themselves from the list in onResult.
		for (WeakReference<ShortenListener> ref : new ArrayList<WeakReference<ShortenListener>>(listeners)) {
			ShortenListener listener = ref.get();
			if (listener == null) {
				// Prune list
				listeners.remove(ref);
			} else {
				listener.onResult(resultCode);
			}
		}

		return resultCode;
	}

	
}
