/*
 * Sets up the application at start: on first launch or after an upgrade it applies the settings
 * defaults and stores the new version code, then creates the notification channel and starts the
 * analytics reporter. Memory-pressure callbacks are passed to Glide's cache. Static state holds an
 * unlock flag with a 30-minute grace period after lock(), and a lazily read debug-UI preference
 * that setShowDebugUi can override in memory.
 */
package com.garleto.googleurlshortener;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.util.Date;

public class GusApplication extends Application {

    private static final String TAG = AppUtils.logTagOf(GusApplication.class);

    private static boolean unlocked = false;
    private static long lockedAt = -1;
    private static Boolean debugUiCache = null;

    private static GusApplication instance;

    public static GusApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else in onCreate, so getInstance is not null for code that runs
        // later.
        instance = this;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // -1 means no version was stored, which is a first launch. For example, stored 5 and
            // installed 6 counts as an upgrade; a lower installed version is ignored.
            int oldVersionCode = PrefsHelper.getInt(this, "SettingsActivity", R.string.key_last_known_app_version, -1);
            int newVersionCode = packageInfo.versionCode;

            // If this is the 1st time the app starts, or if app just got upgraded.
            if (oldVersionCode == -1 || oldVersionCode < newVersionCode) {
                // Apply potential new defaults.
                PreferenceManager.setDefaultValues(this, R.xml.settings, true);

                new StringBuilder("onAppUpgraded: oldVersionCode=").append(oldVersionCode)
                        .append(" -> newVersionCode=").append(newVersionCode);

                // Written only after the defaults are applied, so the next start on the same
                // version skips this block.
                PrefsHelper.putInt(this, "SettingsActivity", R.string.key_last_known_app_version, newVersionCode);

            }

        } catch (PackageManager.NameNotFoundException ex) {
            // The app's own package should always be found, so a failure here stops startup.
            throw new IllegalStateException("Can't find package name=" + getPackageName(), ex);
        }

        NotificationHelper.createNotificationChannel(this);

        AnalyticsReporter.getInstance();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    /**
     * While unlocked, this is true. After lock(), it stays true for 30 minutes (1,800,000 ms):
     * locked at t and checked at t+29 min gives true, and at t+31 min gives false. If lock() was
     * never called, it gives false.
     */
    public static boolean isUnlockValid() {
        if (unlocked) {
            return true;
        }

        if (lockedAt < 0) {
            return false;
        }

        long now = new Date().getTime();
        return now - lockedAt < 30 * 60 * 1000;
    }

    public static void unlock() {
        unlocked = true;
        lockedAt = -1;
    }

    public static void lock() {
        unlocked = false;
        lockedAt = new Date().getTime();
    }

    /**
     * The preference is read once into a static cache. Later edits to the stored preference show
     * up only through setShowDebugUi.
     */
    public final boolean shouldShowDebugUi() {
        if (debugUiCache == null) {
            debugUiCache = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    getString(R.string.settings_dev_show_debug_ui_key),
                    false);
        }

        return debugUiCache;
    }

    public static void setShowDebugUi(boolean show) {
        debugUiCache = show;
    }
}
