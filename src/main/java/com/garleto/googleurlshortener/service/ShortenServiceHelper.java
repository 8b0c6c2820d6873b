/*
 * Process-wide singleton that starts ShortenUrlService for a long URL and reports the outcome as a
 * RESULT_ACTION broadcast. enqueueRequest derives a request id and records it in
 * pendingRequestIds. It then attaches a ResultReceiver and the signed-in user's id to the service
 * intent and starts the service. When the service answers, the receiver removes the id and
 * rebroadcasts the result code with it, so isPending turns false for that id.
 */
package com.garleto.googleurlshortener.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.auth.AuthManager.AuthException;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The stored context is always the application context, never an activity.
 */
@SuppressLint("StaticFieldLeak")
public final class ShortenServiceHelper {
	
    public static String RESULT_CODE_EXTRA = "EXTRA_RESULT_CODE";
    public static String RESULT_ACTION = "SHORTEN_REQUEST_RESULT";
    
    /**
     * Created on the first getInstance call; the context passed on later calls is ignored.
     */
    private static ShortenServiceHelper instance;
    private static final Object LOCK = new Object();

    private Context context;
    
    /**
     * Ids of requests that have been started but not yet answered; an id is removed when its
     * result arrives.
     */
    public Set<Long> pendingRequestIds = Collections.synchronizedSet(new HashSet<Long>());

    private ShortenServiceHelper(Context context) {
        this.context = context.getApplicationContext();
    }
    
    public static ShortenServiceHelper getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ShortenServiceHelper(context);
            }
        }
        return instance;
    }
    
	/**
	 * Starts ShortenUrlService for longUrl. The returned id comes back in the result broadcast as
	 * EXTRA_RECEIVER.
	 */
	public final long enqueueRequest(String longUrl, long minRequestTime) {

		long requestId = new Date().getTime();
		// The sum is computed in int and wraps before widening to long. The same URL in the same
		// millisecond gives the same id, which returns early without starting a second service.
		requestId = (longUrl.hashCode() + 445) * 89 + Long.valueOf(requestId).hashCode();
		
		if (pendingRequestIds.contains(requestId)) {
			return requestId;
		}
		pendingRequestIds.add(requestId);
		
		// Create a new result receiver to receive results from the service
		ResultReceiver receiver = new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				
				// A result without the original intent is dropped, and its id then stays in
				// pendingRequestIds.
				Intent originalIntent = resultData.getParcelable("EXTRA_ORIGINAL_INTENT");
				if (originalIntent != null) {
					// Falls back to 0 when the extra is missing.
					long resultRequestId = originalIntent.getLongExtra("EXTRA_RECEIVER", 0);
					pendingRequestIds.remove(resultRequestId);
					
					// Broadcast the result
					Intent broadcastIntent = new Intent(RESULT_ACTION);
					// The broadcast carries the id under EXTRA_RECEIVER, the same value
					// enqueueRequest returned to its caller.
					broadcastIntent.putExtra("EXTRA_RECEIVER", resultRequestId);
					broadcastIntent.putExtra(RESULT_CODE_EXTRA, resultCode);
					context.sendBroadcast(broadcastIntent);

				}
			}
		};
				
		// Build intent
        Intent intent = new Intent(context, ShortenUrlService.class);
        intent.putExtra("EXTRA_CALLBACK", receiver);
        intent.putExtra("EXTRA_LONG_URL", longUrl);
        // EXTRA_REQUEST_ID and EXTRA_RECEIVER both carry requestId; the receiver reads the id back
        // only from EXTRA_RECEIVER.
        intent.putExtra("EXTRA_REQUEST_ID", requestId);
        intent.putExtra("EXTRA_MIN_REQUEST_TIME", minRequestTime);
        
        try {
			// Throws IllegalStateException when no user is signed in; in that case the service is
			// never started.
			intent.putExtra("EXTRA_USER_ID", AuthManager.getInstance().getUserId(context));
		} catch (AuthException e) {
			pendingRequestIds.remove(requestId);
			throw new IllegalStateException("Can't request, user is not authenticated", e);
		}
        intent.putExtra("EXTRA_RECEIVER", requestId);
        
        context.startService(intent);

        return requestId;
    }

	public final boolean isPending(long requestId) {
		return pendingRequestIds.contains(requestId);
	}

}
