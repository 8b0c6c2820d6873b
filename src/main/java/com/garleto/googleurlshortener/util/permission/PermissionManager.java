package com.garleto.googleurlshortener.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;

/**
 * Permission denials are kept as keys in the "shared_pref_denied_permissions" preferences.
 * hasDeniedPermissions treats the presence of a key as a denial.
 */
public final class PermissionManager {

    //
    // Statics
    //

    private static final String TAG = AppUtils.logTagOf(PermissionManager.class);

    private static PermissionManager instance;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    //
    // Public methods
    //

    public static boolean recordDeniedPermissions(Context context, String... permissions) {
        // Returns true only if every permission is granted, and true for an empty list. Each
        // granted permission has its entry removed; entries for denied ones are left untouched.
        boolean success = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                PrefsHelper.removeByKey(context, "shared_pref_denied_permissions", permission);

            } else {
                success = false;
            }
        }
        return success;
    }

    // for each permission for which a rationale should be shown, clear the recorded denial
    public static boolean recordDeniedPermissionsForRationale(Activity activity, String... permissions) {
        // True if at least one permission matched; an empty list gives false.
        boolean denied = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                PrefsHelper.removeByKey(activity, "shared_pref_denied_permissions", permission);

                denied = true;
            }
        }
        return denied;
    }

    /**
     * After the request is issued, each requested permission is reported as its own analytics
     * event. The result comes back with request code 2.
     */
    public static void requestPermissions(Activity activity, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, 2);

        // report all permission requested to analytics
        for (String permission : permissions) {
            AnalyticsReporter.getInstance()
                    .reportEvent(new AnalyticsEvent(
                            AnalyticsEvent.EventCategory.PERMISSION.toString(),
                            AnalyticsEvent.EventAction.PERMISSION_REQUEST.toString(),
                            permission));
        }
    }

    /**
     * Returns true as soon as any one permission has an entry, and false for an empty list.
     */
    public static boolean hasDeniedPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            SharedPreferences prefs = context.getSharedPreferences("shared_pref_denied_permissions",
                    Context.MODE_PRIVATE);
            if (prefs.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a permission is recorded as permanently denied and no rationale applies to any of
     * them, so only the app's system settings page can grant it.
     */
    public static boolean shouldOpenAppSettings(Activity activity, String... permissions) {
        return !recordDeniedPermissionsForRationale(activity, permissions)
                && hasDeniedPermissions(activity, permissions);
    }

    public static void clearDeniedPermission(Context context, String permission) {
        PrefsHelper.removeByKey(context, "shared_pref_denied_permissions", permission);
    }

    public static void recordDeniedPermission(Context context, String permission) {
        PrefsHelper.setFlag(context, "shared_pref_denied_permissions", permission);
    }
}
