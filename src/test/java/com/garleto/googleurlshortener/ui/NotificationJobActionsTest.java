/*
 * Checks that ActionReceiver and ActionReceiverActivity refuse intents they don't expect, without
 * side effects. Both notification slots' URLs are first saved in the SettingsActivity preferences,
 * so finding them unchanged afterwards proves the receiver cleared nothing. The clipboard is
 * seeded the same way before the activity runs.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The mistake the notification actions check: an action intent with an unknown action.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobActionsTest {

    private static final String SYNC_URL = "http://goo.gl/sync01";
    private static final String USER_URL = "http://goo.gl/user01";

    /**
     * ActionReceiver rejects an unknown action, and a close report that names no slot; both slots
     * keep their saved URL. ActionReceiverActivity ignores an unknown action and closes, leaving
     * the clipboard as it was.
     */
    @Test
    public void unknownActionsAreRejectedAndChangeNothing() {
        Application app = AppTestSupport.app();
        PrefsHelper.putString(app, "SettingsActivity", R.string.key_notification_current_short_url_from_sync, SYNC_URL);
        PrefsHelper.putString(app, "SettingsActivity", R.string.key_notification_current_short_url_from_user_action,
                USER_URL);

        // Starts from a real closed-report intent for the user-action slot and only swaps its
        // action, so the action is the one thing wrong.
        Intent unknown = ActionReceiver.createNotificationClosedIntent(app,
                R.id.notification_short_url_from_user_action)
                .setAction("com.garleto.googleurlshortener.intent.action.COPY");
        assertThrows(InvalidParameterException.class, () -> new ActionReceiver().onReceive(app, unknown));
        // The right action, but built by hand without the slot extra that
        // createNotificationClosedIntent would add.
        Intent noSlot = new Intent(app, ActionReceiver.class)
                .setAction("com.garleto.googleurlshortener.intent.action.REPORT_NOTIFICATION_CLOSED");
        assertThrows(InvalidParameterException.class, () -> new ActionReceiver().onReceive(app, noSlot));
        // The refused intents must not have cleared either slot.
        assertEquals(SYNC_URL, savedUrl(R.string.key_notification_current_short_url_from_sync));
        assertEquals(USER_URL, savedUrl(R.string.key_notification_current_short_url_from_user_action));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Known clipboard content; finding "before" afterwards shows the activity copied nothing.
        clipboard.setPrimaryClip(ClipData.newPlainText("before", "before"));
        Activity activity = Robolectric.buildActivity(ActionReceiverActivity.class,
                new Intent(app, ActionReceiverActivity.class)
                        .setAction("com.garleto.googleurlshortener.intent.action.SHARE")
                        .putExtra("com.garleto.googleurlshortener.intent.extra.SHORT_URL", USER_URL))
                .create().get();
        // The activity finishes during create even though it ignored the action.
        assertTrue(activity.isFinishing());
        assertEquals("before", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Reads a slot's saved URL from the SettingsActivity preferences.
     */
    private static String savedUrl(int key) {
        return PrefsHelper.getString(AppTestSupport.app(), "SettingsActivity", key);
    }
}
