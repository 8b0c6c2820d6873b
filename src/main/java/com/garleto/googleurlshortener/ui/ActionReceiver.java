/*
 * Receives the broadcast sent when a notification is closed and clears the short URL held for that
 * notification id. createNotificationClosedIntent builds the matching explicit intent, so the
 * action string and extra key must stay identical in both methods.
 */
package com.garleto.googleurlshortener.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.security.InvalidParameterException;

public class ActionReceiver extends BroadcastReceiver {

    private static final String TAG = AppUtils.logTagOf(BroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // Any other action throws instead of being ignored.
        if (!"com.garleto.googleurlshortener.intent.action.REPORT_NOTIFICATION_CLOSED".equals(action)) {
            throw new InvalidParameterException("Invalid action=" + action);
        }
        // An intent without the id extra passes -1 as the notification id.
        NotificationHelper.clearCurrentShortUrl(context,
                intent.getIntExtra("com.garleto.googleurlshortener.intent.extra.NOTIFICATION_ID", -1));

    }

    public static Intent createNotificationClosedIntent(final Context context, final int id) {
        final Intent intent = new Intent(context, ActionReceiver.class);
        intent.setAction("com.garleto.googleurlshortener.intent.action.REPORT_NOTIFICATION_CLOSED");
        intent.putExtra("com.garleto.googleurlshortener.intent.extra.NOTIFICATION_ID", id);
        return intent;
    }
}
