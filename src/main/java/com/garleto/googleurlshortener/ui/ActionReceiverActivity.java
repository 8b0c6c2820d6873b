/*
 * Invisible activity that copies a record's short URL to the clipboard when launched with the copy
 * action built by createCopyIntent, then closes without showing anything.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.util.UrlActions;

public class ActionReceiverActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close, so the rest of onCreate still runs.
        finish(); // We do our job and exit immediately.

        final Intent intent = getIntent();

        // Any other action does nothing beyond closing the activity.
        if ("com.garleto.googleurlshortener.intent.action.COPY".equals(intent.getAction())) {
            UrlActions.copyToClipboard(intent.getStringExtra("com.garleto.googleurlshortener.intent.extra.SHORT_URL"),
                    this);
        }
    }

    public static Intent createCopyIntent(final Context context, final UrlRecord record) {
        final Intent intent = new Intent(context, ActionReceiverActivity.class);
        // NEW_TASK allows starting from a non-activity context, and NO_ANIMATION suppresses the
        // transition for an activity that never shows itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction("com.garleto.googleurlshortener.intent.action.COPY");
        intent.putExtra("com.garleto.googleurlshortener.intent.extra.SHORT_URL", record.shortUrl);
        return intent;
    }
}
