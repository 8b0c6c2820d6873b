/*
 * Handles any intent it receives by asking AuthManager to recheck that the signed-in Google
 * account is still on the device, and to sign out if it is not.
 */
package com.garleto.googleurlshortener.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garleto.googleurlshortener.util.AppUtils;

public class AccountChangeReceiver extends BroadcastReceiver {

    private static final String TAG = AppUtils.logTagOf(AccountChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("onReceive: action=").append(intent.getAction());

        AuthManager.getInstance().handleAccountChange(context);
    }
}
