/*
 * Hosts the settings screen. onCreate sets the title, inflates activity_settings and adds
 * SettingsFragment into content_root. The fragment builds its preferences from R.xml.settings and
 * passes two changes straight to the code that reads them. The activity opts out of search,
 * translucent decor and a task description, and reports UI_FROM_SETTINGS_ACTIVITY as its analytics
 * origin. clearCache and deleteRecursively delete the app cache directory tree and report false on
 * any failure.
 */
package com.garleto.googleurlshortener.ui.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.ui.BaseActivity;

import java.io.File;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.settings_title);
        setContentView(R.layout.activity_settings);

        // Added only on first creation, because after a restore the fragment manager brings back
        // the fragment it already held, and adding again would stack a second SettingsFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_root, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected final ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }

    @Override
    protected final AnalyticsEvent.EventSource getUiOrigin() {
        return AnalyticsEvent.EventSource.UI_FROM_SETTINGS_ACTIVITY;
    }

    @Override
    public final boolean supportsSearch() {
        return false;
    }

    @Override
    protected final boolean wantsTranslucentDecor() {
        return false;
    }

    /**
     * The preferences of res/xml/settings.xml.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Both keys must exist in R.xml.settings, since findPreference returns null for an unknown
         * key.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // Two readers keep the value they read: the debug-UI flag is cached for the process,
            // and the periodic sync is scheduled at sign-in. A change is passed on to each.
            findPreference(getString(R.string.settings_dev_show_debug_ui_key))
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The cast requires this preference to deliver a Boolean.
                            GusApplication.setShowDebugUi((Boolean) newValue);
                            // Returning true lets the preference save the new value.
                            return true;
                        }
                    });
            findPreference(getString(R.string.settings_sync_interval_key))
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new value arrives as a String and is parsed as a long, so a
                            // non-numeric value throws NumberFormatException. The sync is
                            // rescheduled for the account that AuthManager returns.
                            AccountSyncHelper.schedulePeriodicSync(
                                    AuthManager.getAccount(getActivity()),
                                    Long.parseLong((String) newValue));
                            return true;
                        }
                    });
        }
    }

    /**
     * Convenience function, returns true if cache was successfully cleared.
     *
     * @param context context
     * @return true if all files cleared, false on any error
     */
    static boolean clearCache(final Context context) {
        // Any exception becomes false. A missing or non-directory cache directory counts as
        // nothing to clear and returns true.
        try {
            final File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                return deleteRecursively(cacheDir);
            }
            return true;
        } catch (final Exception e) {
        }
        return false;
    }

    /**
     * Deletes depth first, since File.delete fails on a non-empty directory, and stops at the
     * first failure, leaving the rest in place. Example: for cache/img/a.png, a.png is removed
     * first, then img, then cache itself. A plain file skips the loop and is deleted directly.
     */
    private static boolean deleteRecursively(final File dir) {
        boolean success = false;
        if (dir != null && dir.isDirectory()) {
            final String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        success = dir.delete();
        return success;
    }

}
