package com.garleto.googleurlshortener.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.util.permission.PermissionManager;

import java.util.Date;

/**
 * Static helpers that tie Google accounts to the app's content provider sync.
 */
public final class AccountSyncHelper {
    
    ///////////////
    // SYNC CODE //
    ///////////////
    
    // Cancels automatic sync for the account, then enables sync if the required
    // permissions are granted and a sync is requested
    public static void enableSyncForAccountName(Context context, String accountName, boolean requestSync) {
    	// Cancel any automatic sync for this account
    	cancelAutoSync(new Account(accountName, "com.google"));

    	// Automatic sync stays cancelled if recordDeniedPermissions returns false or any required
    	// permission is denied.
    	if (!PermissionManager.getInstance().recordDeniedPermissions(context, AppConstants.REQUIRED_PERMISSIONS)
           || PermissionManager.getInstance().hasDeniedPermissions(context, AppConstants.REQUIRED_PERMISSIONS))
    	{
    		return;
    	}

        if (requestSync) {
        	AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account a : accounts) {
                // Only an account present on the device with exactly this name is enabled; if none
                // matches, nothing changes.
                if (a.name.equals(accountName)) {
                    enableSync(context, a);
                    break;
                }
            }
        }
    }
    
    public static void cancelAutoSync(Account account) {
        ContentResolver.cancelSync(account, "com.garleto.googleurlshortener.provider");
        ContentResolver.setSyncAutomatically(account, "com.garleto.googleurlshortener.provider", false);
	}

	/**
     * Enable a sync for the provided account using the gus-provider CP. Syncs are automatically requested 
     * periodically. An immediate sync is also requested.
     * 
     * @param account Account for which sync will be enabled
     */
    @SuppressWarnings("deprecation")
	public static void enableSync(Context context, Account account) {
        if (account == null) {
            return;
        }

        String authority = "com.garleto.googleurlshortener.provider";
        // The account must be syncable and set to automatic before the periodic schedule has any
        // effect.
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        
        // Setup period sync according to values in settings
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String intervalString = preferences.getString(context.getString(R.string.settings_sync_interval_key), "invalid integer");
        // The setting is stored as a string holding seconds, as schedulePeriodicSync expects. A
        // non-numeric value makes parseInt throw NumberFormatException.
        long interval = Integer.parseInt(intervalString);
        schedulePeriodicSync(account, interval);
        
        // Requests one immediate sync in addition to the periodic schedule.
        ContentResolver.requestSync(account, authority, new Bundle());
    }
    
    /**
     * Schedule a periodic sync request.
     * 
     * @param account Account for which schedule will be edited.
     * @param interval Interval between sync request, in seconds.
     */
    @SuppressWarnings("deprecation")
	public static void schedulePeriodicSync(Account account, long interval) {
    	Bundle extraData = new Bundle();
    	
        // Periodic requests are plain background syncs: not expedited, retryable, and not manual.
        extraData.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
        extraData.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        extraData.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);

        ContentResolver.addPeriodicSync(account, "com.garleto.googleurlshortener.provider", extraData, interval);
    }
    
    
    /**
     * Returns milliseconds since the last history update, or -1 if none was ever recorded.
     */
    public static long getTimeSinceLastSync(Context context) {
		long timestamp = PrefsHelper.getLong(context, "SettingsActivity",
				R.string.key_sync_history_last_updated, -1L);
		
		if (timestamp == -1) {
			return -1;
		}
		
		long currentTimeMillis = new Date().getTime();
		
		// For example, a timestamp of 5,000 with a current time of 65,000 gives 60,000 ms.
		return currentTimeMillis - timestamp;
	}

}
