package com.garleto.googleurlshortener.ui.disambig.targets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Abstraction for a real Activity (not internal-crafted, opened by Intent).
 */
public final class ActivityTarget implements Target {
    private static final String LOG_TAG = AppUtils.logTagOf(ActivityTarget.class);

    private final Intent baseIntent;
    private final Intent launchIntent;
    private final ResolveInfo resolveInfo;
    final String packageName;
    private final String activityName;

    /**
     * Set by the resolvers after construction. Both feed the sort order, and in UrlTargetResolver
     * lists kind always holds a TargetKind.
     */
    Object kind;
    boolean isDefault;

    private PackageManager packageManager;

    private Drawable icon;
    private CharSequence label;

    private int iconDensity;

    /**
     * Constructor.
     *
     * @param context        the active Context to retrieve the PackageManager.
     * @param resolveInfo    the ResolveInfo used to locate the behavior for this
     *                       target.
     * @param packageName    the package name of the APK able to handle launchIntent
     * @param activityName   The name of the Activity class
     * @param baseIntent     The intent this target was resolved for
     * @param launchIntent   The intent to bring when invoked
     * @param isDefaultPackage Does this package name represents it selected for defaulting resolution.
     */
    public ActivityTarget(
            Context context,
            ResolveInfo resolveInfo,
            String packageName,
            String activityName,
            Intent baseIntent,
            Intent launchIntent,
            boolean isDefaultPackage) {
        this.packageManager = context.getPackageManager();
        this.resolveInfo = resolveInfo;

        this.baseIntent = baseIntent;

        // Copied so that pinning leaves the caller's intent untouched; TargetResolver reuses that
        // intent as the data source for the next target. setPackage makes the launch resolve only
        // within this package.
        Intent rebuiltLaunchIntent = new Intent(launchIntent);
        rebuiltLaunchIntent.setPackage(packageName);

        this.launchIntent = rebuiltLaunchIntent;

        this.packageName = packageName;
        this.activityName = activityName;
        this.isDefault = isDefaultPackage;

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Icons are loaded at the launcher's large icon density rather than the screen's.
        this.iconDensity = activityManager.getLauncherLargeIconDensity();
    }

    @Override
    public final Intent getIntent() {
        return launchIntent;
    }

    @Override
    public final String getPackageName() {
        return packageName;
    }

    @Override
    public final CharSequence getLabel() {
        // Cached after the first load. The "" fallback keeps callers such as the sort comparator
        // from getting null.
        if (label == null) {
            label = resolveInfo.loadLabel(packageManager);
            if (label == null) {
                label = "";
            }
        }

        return label;
    }

    /**
     * Loads the drawable iconId at the launcher icon density, or null if it isn't found.
     */
    private Drawable loadIconResource(Resources resources, int iconId) {
        try {
            return ResourcesCompat
                    .getDrawableForDensity(resources, /*id=*/iconId, /*density=*/iconDensity, null);
        } catch (Resources.NotFoundException e) {
            // iconId may not exist in the resources of the package
            return null;
        }
    }

    @Override
    public final Drawable getIcon() {
        // Tried in order: resolveInfo.icon from resolvePackageName, then getIconResource from the
        // activity's own package, then loadIcon. Only the first needs a non-null
        // resolvePackageName.
        if (icon == null) {
            try {
                if (resolveInfo.resolvePackageName != null && resolveInfo.icon != 0) {
                    Resources packageManagerResources =
                            packageManager.getResourcesForApplication(resolveInfo.resolvePackageName);

                    icon = loadIconResource(packageManagerResources, resolveInfo.icon);
                }
                if (icon == null) {
                    // try again with the resource id from ResolveInfo.getIconResource()
                    int iconId = resolveInfo.getIconResource();
                    if (iconId != 0) {
                        Resources packageManagerResources =
                                packageManager.getResourcesForApplication(resolveInfo.activityInfo.packageName);

                        icon = loadIconResource(packageManagerResources, iconId);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Only logged; the loadIcon fallback below still runs.
                Log.e(LOG_TAG, "Can't get resources for package=" + resolveInfo.resolvePackageName, e);
            }
            // Also reached when no resource id is set. If this yields null
            // too, nothing is cached and the whole lookup runs again on the next call.
            if (icon == null) {
                icon = resolveInfo.loadIcon(packageManager);
            }
        }

        return icon;
    }
}
