/*
 * Collects the activities that can view a URL and orders them for a chooser. It queries the
 * package manager for the URL itself and, when the URL has a protocol, for a generic web address
 * and a goo.gl address with the same scheme, indexing each result by package. Each package from
 * the first query, except the excluded one, is swapped for its web or goo.gl counterpart when one
 * exists. Every launch intent still carries the original URL data, while the kind records which
 * query matched. The list is then sorted by kind, default flag and label.
 */
package com.garleto.googleurlshortener.ui.disambig.targets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garleto.googleurlshortener.util.UrlTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class UrlTargetResolver extends TargetResolver {
    public UrlTargetResolver(Context context) {
        super(context);
    }

    /**
     * The ordinal order of these constants is the primary sort key, so reordering them changes the
     * chooser order.
     */
    enum TargetKind {
        TARGET,
        WEB,
        GOO_GL
    }

    /**
     * @param context            the Context need for machinery
     * @param url                the url for which to resolve targets
     * @param excludeThisPackage name of the package that provides parameters for the request.
     * @return the list of Target(s) (except this one) able to handle the URL passed as argument
     */
    public final List<? extends Target> resolveForUrl(
            Context context,
            String url,
            String excludeThisPackage) {
        List<Target> found = new ArrayList<Target>();

        HashMap<String, ActivityTarget> targetsByPackage =
                new HashMap<String, ActivityTarget>();

        HashMap<String, ActivityTarget> webTargetsByPackage =
                new HashMap<String, ActivityTarget>();

        HashMap<String, ActivityTarget> gooGlTargetsByPackage =
                new HashMap<String, ActivityTarget>();

        // The same intent is passed as both filter and base, so TARGET launch intents carry the
        // URL exactly as given.
        Intent filterIntent = new Intent();
        filterIntent.setAction(Intent.ACTION_VIEW);
        filterIntent.setData(Uri.parse(url));

        List<ActivityTarget> targets =
                findTargets(
                        context,
                        filterIntent,
                        filterIntent,
                        TargetKind.TARGET);

        // indexByPackage uses put, so when one package has several matching activities the last
        // one listed wins in the map.
        indexByPackage(targets, targetsByPackage);

        String protocol = UrlTextUtils.getProtocol(url);
        if (protocol != null) {
            // A URL with only the scheme and a fixed host matches apps that take any address of
            // that scheme; passing filterIntent as the base copies the real URL onto their launch
            // intents.
            Intent webIntent = new Intent();
            webIntent.setAction(Intent.ACTION_VIEW);
            webIntent.setData(
                    new Uri.Builder()
                            .scheme(protocol)
                            .authority("web.example")
                            .build());

            List<ActivityTarget> webBrowsers =
                    findTargets(context, webIntent, filterIntent /*baseIntent*/, TargetKind.WEB);

            indexByPackage(webBrowsers, webTargetsByPackage);
        }

        if (protocol != null) {
            Intent gooGlIntent = new Intent();
            gooGlIntent.setAction(Intent.ACTION_VIEW);
            // The goo.gl host with a path finds apps that claim that host, again launched with the
            // real URL.
            gooGlIntent.setData(
                    new Uri.Builder()
                            .scheme(protocol)
                            .authority("goo.gl")
                            .appendPath("stuff")
                            .build());

            List<ActivityTarget> gooGLTargets =
                    findTargets(
                            context,
                            gooGlIntent,
                            filterIntent /*baseIntent*/,
                            TargetKind.GOO_GL);

            indexByPackage(gooGLTargets, gooGlTargetsByPackage);
        }

        for (ActivityTarget t : targets) {
            String packageName = t.packageName;

            // A null excludeThisPackage never equals a name, so then no package is dropped.
            if (!packageName.equals(excludeThisPackage)) {
                ActivityTarget webTarget = webTargetsByPackage.get(packageName);
                ActivityTarget googlTarget = gooGlTargetsByPackage.get(packageName);

                // prefer the web target, then the goo.gl target, then the plain one
                if (googlTarget != null && webTarget == null) {
                    // For example, a package matching the URL and goo.gl but not the web address
                    // is listed with kind GOO_GL.
                    found.add(googlTarget);

                } else if (webTarget != null) {
                    found.add(webTarget);
                } else {
                    found.add(t);
                }
            }
        }

        // sorts by :
        //   kind (TARGET, then WEB, then GOO_GL)
        //   default package first
        //   then sort by label

        final class TargetOrder implements Comparator {
            @Override
            public int compare(Object lhs, Object rhs) {
                ActivityTarget left = (ActivityTarget) lhs;
                ActivityTarget right = (ActivityTarget) rhs;

                // The casts hold because every target comes from findTargets with a TargetKind
                // kind.
                int leftKind = ((TargetKind) left.kind).ordinal();
                int rightKind = ((TargetKind) right.kind).ordinal();
                if (leftKind != rightKind) {
                    if (leftKind < rightKind) {
                        return -1;
                    }
                    if (leftKind == rightKind) {
                        return 0;
                    } else {
                        return +1;
                    }
                }

                // Within one kind, the package that resolveActivity chose as default comes first.
                if (left.isDefault != right.isDefault) {
                    if (left.isDefault) {
                        return -1;
                    }

                    return +1;
                }

                // getLabel returns an empty string rather than null and caches it, so only the
                // first comparison loads a label.
                String leftLabel = (left.getLabel()).toString();
                String rightLabel = (right.getLabel()).toString();

                return leftLabel.compareToIgnoreCase(rightLabel);
            }
        }

        // Collections.sort is stable, so targets with equal keys keep their query order.
        Collections.sort(found, new TargetOrder());

        return found;
    }
}
