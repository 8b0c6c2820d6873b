package com.garleto.googleurlshortener.ui.disambig.targets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.garleto.googleurlshortener.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TargetResolver {
    private static final String LOG_TAG = AppUtils.logTagOf(TargetResolver.class);
    private final PackageManager packageManager;

    /**
     * Constructor.
     *
     * @param context the active Context to retrieve the PackageManager.
     */
    public TargetResolver(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * @param context       the Context needed for the machinery
     * @param filterIntent  The intent type data for resolving available options (type,uri)
     * @param baseIntent    An intent whose data is set on the launch intent of every target
     * @param kind          The kind tag stored on every new target
     * @return List of ActivityTargets to choose from
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final List<ActivityTarget> findTargets(
            Context context,
            Intent filterIntent,
            Intent baseIntent,
            Object kind) {
        ArrayList<ActivityTarget> targets = new ArrayList<ActivityTarget>();

        // MATCH_ALL exists only from API 23, so older releases query with no flags; on newer ones
        // it asks the platform not to filter the matches.
        List<ResolveInfo> resolveOptions =
                packageManager.queryIntentActivities(
                        filterIntent,
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? 0 : PackageManager.MATCH_ALL);

        // Used only to flag targets whose package matches it. It may be null, and then no target
        // is flagged default.
        ResolveInfo resolveForDefaultLaunch =
                packageManager.resolveActivity(filterIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no options, the returned list is empty rather than null.
        if (resolveOptions != null) {
            addMissingTargets(
                    context,
                    resolveOptions,
                    filterIntent,
                    baseIntent,
                    targets,
                    /*defaultCandidate=*/resolveForDefaultLaunch,
                    kind);
        }

        return targets;
    }

    private static void addMissingTargets(
            Context context,
            List<ResolveInfo> resolveOptions,
            Intent filterIntent,
            Intent baseIntent,
            List<ActivityTarget> targets,
            ResolveInfo defaultCandidate,
            Object kind) {
        // targets is the output list
        // we're appending more "ActivityTarget" to possible list if
        // they are not there yet
        int N = resolveOptions.size();
        // Read once, so entries are checked only against those present on entry, not against ones
        // added by this call. Two activities of one package in resolveOptions are both added.
        // findTargets passes an empty list, so nothing is skipped there.
        int candidatesCount = targets.size();
        Intent newIntent = baseIntent;

        for (int i = 0; i < N; i++) {
            ResolveInfo ri = resolveOptions.get(i);

            boolean mustAdd = true;
            for (int j = 0; j < candidatesCount; j++) {
                ActivityTarget candidate = targets.get(j);
                String packageName = ri.activityInfo.packageName;
                if (packageName.equals(candidate.packageName)) {
                    mustAdd = false;
                    break;
                }
            }

            if (mustAdd) {
                // Matched by package, so every activity of the default's package is flagged.
                boolean isDefault = (defaultCandidate != null &&
                        defaultCandidate.activityInfo.packageName.equals(ri.activityInfo.packageName));

                Intent launchIntent = new Intent(filterIntent);
                launchIntent.setData(newIntent.getData());

                ActivityTarget target = new ActivityTarget(
                        context,
                        ri,
                        ri.activityInfo.packageName,
                        ri.activityInfo.name,
                        filterIntent,
                        launchIntent,
                        isDefault);

                target.kind = kind;

                targets.add(target);

                // launchIntent holds the same data, so every later target still gets baseIntent's
                // data.
                newIntent = launchIntent;
            }
        }
    }

    /**
     * A later target with the same package replaces an earlier one. into is returned so calls can
     * be chained.
     */
    protected static HashMap<String, ActivityTarget> indexByPackage(
            List<ActivityTarget> targets,
            HashMap<String, ActivityTarget> into) {
        for (ActivityTarget t : targets) {
            into.put(t.packageName, t);
        }
        return into;
    }
}
