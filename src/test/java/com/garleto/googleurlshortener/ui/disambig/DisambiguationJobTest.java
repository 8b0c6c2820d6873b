/*
 * Robolectric tests for the activity that a browsable VIEW intent for a short link resolves to,
 * and the sheet it shows. installViewer registers other apps with intent filters in the shadow
 * package manager before a link is opened. openLink then sends the link the way a tapped link
 * arrives and lets the package manager pick the activity from the manifest. It launches that
 * activity, runs started services and returns the sheet fragment. Tests read the app list through
 * labelsOf and the analytics fragment inside the sheet. They also check the intents recorded on
 * the shadow application when rows are clicked or long-pressed, retry is tapped, or back is
 * pressed.
 */
package com.garleto.googleurlshortener.ui.disambig;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.service.GetAnalyticsService;
import com.garleto.googleurlshortener.ui.CardFooterExpandCollapseView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The disambiguation job: a goo.gl link tapped in another app opens the sheet of the apps that
 * can open it, with this app's analytics entry last and the link's analytics below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DisambiguationJobTest {

    private static final String EMAIL = "user@example.com";

    /**
     * JUnit runs this rule's setup and teardown around each test; tests that need a known link get
     * it from shorten.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    @Test
    public void tappedShortLinkShowsAppsAndAnalytics() throws Exception {
        String shortUrl = server.shorten(EMAIL, "https://example.org/some/long/page");
        AppTestSupport.signIn(EMAIL);
        // Browser has no host, so it matches any http or https link; Chat only matches the given
        // host.
        installViewer("com.example.browser", "Browser", null);
        installViewer("com.example.chat", "Chat", "goo.gl");

        DisambiguationSheet sheet = openLink(shortUrl);
        Activity activity = sheet.getActivity();
        RecyclerView apps = sheet.getView().findViewById(R.id.app_list);
        // Labels are joined with a trailing "|"; the other apps come first and this app's own
        // entry is last.
        assertEquals("Browser|Chat|URL Shortener|", labelsOf(apps));
        View grid = sheet.analyticsFragment.getView().findViewById(R.id.analytics_gridview);
        AppTestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE
                && ((RecyclerView) grid).getChildCount() > 0);
        TextView cardShortUrl = grid.findViewById(R.id.short_url);
        assertEquals(shortUrl.replace("http://", ""), cardShortUrl.getText().toString());

        // Tapping an app starts it with the link, closes the sheet and the activity.
        apps.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Starts are recorded on the application's shadow, which is where the sheet's row click is
        // expected to land.
        Intent started = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(shortUrl, started.getDataString());
        // The started intent is pinned to the tapped app's package.
        assertEquals("com.example.browser", started.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOpensAppDetailsAndOwnEntryOpensAnalytics() throws Exception {
        AppTestSupport.signIn(EMAIL);
        installViewer("com.example.chat", "Chat", "goo.gl");

        // Only Chat is installed here, so row 0 is Chat and row 1 is this app's own entry.
        RecyclerView apps = openLink("http://goo.gl/abc123").getView().findViewById(R.id.app_list);
        apps.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        Intent details = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.chat", details.getDataString());
        // Details open as a new document, separate from the sheet's task.
        assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);

        // A second launch gives a fresh sheet for the own-entry check.
        apps = openLink("http://goo.gl/abc123").getView().findViewById(R.id.app_list);
        apps.getChildAt(1).performClick();
        // No looper idle precedes this read, so the own-entry click must start the activity
        // synchronously.
        Intent analytics = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(AnalyticsActivity.class.getName(), analytics.getComponent().getClassName());
        assertEquals("http://goo.gl/abc123", analytics.getStringExtra("extra_short_url"));
        // The origin extra must identify the disambiguation activity.
        assertEquals(AnalyticsActivity.Origin.DISAMBIGUATION_ACTIVITY,
                analytics.getSerializableExtra("extra_origin"));
    }

    @Test
    public void unknownLinkWithNoOtherAppShowsOnlyOwnEntryAndError() throws Exception {
        AppTestSupport.signIn(EMAIL);

        // The server does not know the link; no other app opens links.
        DisambiguationSheet sheet = openLink("http://goo.gl/zzzzzz");
        RecyclerView apps = sheet.getView().findViewById(R.id.app_list);
        // With no other app installed, the list still holds this app's own entry.
        assertEquals("URL Shortener|", labelsOf(apps));
        View error = sheet.analyticsFragment.getView().findViewById(R.id.empty_error);
        AppTestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        // A failed load is shown in the error view, never as a toast.
        assertNull(ShadowToast.getLatestToast());

        // Retry asks the server again.
        error.findViewById(R.id.retry).performClick();
        // Retry starts GetAnalyticsService again; note its extra key is upper case, unlike the
        // activity's "extra_short_url".
        Intent retried = shadowOf(AppTestSupport.app()).peekNextStartedService();
        assertEquals(GetAnalyticsService.class.getName(), retried.getComponent().getClassName());
        assertEquals("http://goo.gl/zzzzzz", retried.getStringExtra("EXTRA_SHORT_URL"));

        // Row 0 is the own entry here, since no other app is installed.
        apps.getChildAt(0).performClick();
        Intent analytics = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals("http://goo.gl/zzzzzz", analytics.getStringExtra("extra_short_url"));
    }

    @Test
    public void backCollapsesOpenFooterBeforeLeaving() throws Exception {
        String shortUrl = server.shorten(EMAIL, "https://example.org/page");
        AppTestSupport.signIn(EMAIL);
        DisambiguationSheet sheet = openLink(shortUrl);
        View grid = sheet.analyticsFragment.getView().findViewById(R.id.analytics_gridview);
        AppTestSupport.waitFor(() -> ((RecyclerView) grid).getChildCount() > 0);
        // Clicking the overflow opens the card footer.
        grid.findViewById(R.id.overflow).performClick();
        CardFooterExpandCollapseView footer = grid.findViewById(R.id.expand_collapse_view);
        assertEquals(CardFooterExpandCollapseView.ViewState.OPEN, footer.state);

        DisambiguationActivity activity = (DisambiguationActivity) sheet.getActivity();
        // The first back press only closes the open footer; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(CardFooterExpandCollapseView.ViewState.CLOSED, footer.state);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Sends the link as a tapped link is sent, and opens the activity the manifest picks. */
    private static DisambiguationSheet openLink(String link) throws Exception {
        // BROWSABLE plus the package restriction limit resolution to this app's manifest entries
        // that accept tapped links.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(AppTestSupport.app().getPackageName());
        ResolveInfo handler = AppTestSupport.app().getPackageManager().resolveActivity(view, 0);
        // The resolved class is set explicitly so StartApp.launch gets a component.
        view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        DisambiguationActivity activity = (DisambiguationActivity) StartApp.launch(view);
        // Runs the services the launch started, so the analytics request for the link can
        // complete.
        AppTestSupport.runStartedServices();
        // The sheet is found by its fragment tag.
        return (DisambiguationSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("sheet_fragment_tag");
    }

    private static String labelsOf(RecyclerView apps) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < apps.getChildCount(); i++) {
            // Each row's label is read from its name view; only rows laid out as children are
            // counted.
            labels.append(((TextView) apps.getChildAt(i).findViewById(R.id.name)).getText()).append('|');
        }
        return labels.toString();
    }

    /** Another app with an activity that views http(s) links (of the host, if given). */
    public static void installViewer(String packageName, String label, String host) {
        // Without a path prefix the filter matches every path.
        installViewer(packageName, label, host, null);
    }

    /** As above, for links whose path starts with pathPrefix, if given. */
    public static void installViewer(String packageName, String label, String host,
            String pathPrefix) {
        ShadowPackageManager pm = shadowOf(AppTestSupport.app().getPackageManager());
        // The package needs an application label too; the label is also set on the activity below.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        pm.installPackage(info);
        // Each fake app gets one activity named packageName + ".ViewActivity".
        ComponentName component = new ComponentName(packageName, packageName + ".ViewActivity");
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // BROWSABLE lets the filter match intents built like openLink's, and DEFAULT is needed for
        // implicit activity starts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        if (host != null) {
            // A null port matches any port on the host.
            filter.addDataAuthority(host, null);
        }
        if (pathPrefix != null) {
            // PATTERN_PREFIX matches any path starting with pathPrefix.
            filter.addDataPath(pathPrefix, android.os.PatternMatcher.PATTERN_PREFIX);
        }
        // Only once the filter is registered does the shadow package manager resolve VIEW links to
        // this activity.
        pm.addIntentFilterForActivity(component, filter);
    }
}
