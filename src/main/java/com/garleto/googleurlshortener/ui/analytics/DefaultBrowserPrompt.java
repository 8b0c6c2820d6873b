package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.PrefsHelper;

import java.util.Date;

/**
 * Utility class for prompting the user to set this app as the default view handler for
 * web urls.
 */
public final class DefaultBrowserPrompt {

    private final Context context;

    public DefaultBrowserPrompt(Context context) {
        // Keeps the application context so this object doesn't hold on to a shorter-lived one.
        this.context = context.getApplicationContext();
    }

    /**
     * @return {@code true} if the user should be prompted to set this app as default for the given URL.
     */
    public boolean shouldPrompt(String url) {
        // The check preference defaults to true when never set.
        boolean checkDefault = isDefaultCheckEnabled();

        // Also false for a null URL or within CACHE_DURATION_MILLIS of the last denial.
        return checkDefault && isOtherHandler(url);
    }

    /**
     * @return {@code true} if the prompt was ever denied
     */
    public boolean wasDenied() {
        // 0 means no denial was ever recorded; any stored timestamp counts, however old.
        return PrefsHelper.getLong(context, "SettingsActivity",
                R.string.key_set_as_default_last_denied, 0L) != 0L;
    }

    private boolean isRecentlyDenied() {
        long lastDenied = PrefsHelper.getLong(context, "SettingsActivity",
                R.string.key_set_as_default_last_denied, 0L);

        // With no denial stored, lastDenied is 0 and the elapsed time is the full current epoch
        // time.
        return new Date().getTime() - lastDenied < AppConstants.CACHE_DURATION_MILLIS;
    }

    public void recordDenial(boolean neverAgain) {
        PrefsHelper.putLong(context, "SettingsActivity", R.string.key_set_as_default_last_denied,
                new Date().getTime());
        // The timestamp is recorded either way; neverAgain also switches the check preference off,
        // so shouldPrompt returns false until it is re-enabled.
        if (neverAgain) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(context.getString(R.string.settings_defaults_check_default_key), false)
                    .apply();
        }
    }

    private boolean isDefaultCheckEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.settings_defaults_check_default_key), true);
    }

    private boolean isOtherHandler(String url) {
        if (url == null) {
            // No URL to check
            return false;
        }

        if (isRecentlyDenied()) {
            // Don't display more of this than needed.
            return false;
        }

        // Find the activity that would handle the URL by default
        Intent testIntent = createViewIntent(url);
        ResolveInfo resolveInfo =
                context.getPackageManager().resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            // No resolving activity
            return false;
        }
        // Returns true if another app handles the URL
        return !context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    public static Intent createViewIntent(String url) {
        // Uri.parse does not validate the string; a malformed URL still yields an intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    }


}
