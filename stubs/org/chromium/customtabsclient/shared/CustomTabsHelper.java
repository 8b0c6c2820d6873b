/*
 * A replacement for the custom-tabs helper module (org.chromium.customtabsclient.shared), written
 * from the app's callers: picks the browser package to bind for Custom Tabs.
 */
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

    /**
     * The package chosen by getPackageNameToUse, kept for the process; null until one is found.
     */
    public static String sPackageNameToUse;

    private CustomTabsHelper() {
    }

    /**
     * Returns the package to bind, or null when no browser supports Custom Tabs or none can be
     * chosen. Order: a single supporting browser; the default VIEW handler when it supports Custom
     * Tabs and no specialized app handles web links; then Chrome stable, beta, dev, local.
     */
    public static String getPackageNameToUse(Context context) {
        if (sPackageNameToUse != null) {
            return sPackageNameToUse;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultViewHandler = packageManager.resolveActivity(viewIntent, 0);
        String defaultViewHandlerPackageName = defaultViewHandler != null
                ? defaultViewHandler.activityInfo.packageName : null;

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(viewIntent, 0)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        if (packagesSupportingCustomTabs.isEmpty()) {
            sPackageNameToUse = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            sPackageNameToUse = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && !hasSpecializedHandlerIntents(context, viewIntent)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            sPackageNameToUse = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
            sPackageNameToUse = "com.android.chrome";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
            sPackageNameToUse = "com.chrome.beta";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
            sPackageNameToUse = "com.chrome.dev";
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
            sPackageNameToUse = "com.google.android.apps.chrome";
        }
        return sPackageNameToUse;
    }

    /**
     * True when some app other than a plain browser claims the intent's links: one of its
     * handlers' filters names both a host and a path.
     */
    public static boolean hasSpecializedHandlerIntents(Context context, Intent intent) {
        List<ResolveInfo> handlers = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (handlers == null) {
            return false;
        }
        for (ResolveInfo handler : handlers) {
            IntentFilter filter = handler.filter;
            if (filter != null && handler.activityInfo != null
                    && filter.countDataAuthorities() > 0 && filter.countDataPaths() > 0) {
                return true;
            }
        }
        return false;
    }
}
