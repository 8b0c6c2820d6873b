/*
 * End-to-end tests of AnalyticsActivity and its AnalyticsFragment against the local test server.
 * Short URLs are created and clicked over HTTP so the server has analytics; the app is launched
 * through StartApp; the services it starts are run by hand; and the test waits until the fragment
 * is LOADED with cards in its recycler view. The helpers read cards as a flat list of texts or
 * find a card by its view type. Some tests seed the provider tables directly to check cached
 * analytics, or point refreshes at a refusing server. The qualifiers give a tall screen, and
 * SystemSearchables supplies the search info the SearchView needs.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.model.AnalyticsTable;
import com.garleto.googleurlshortener.model.ClicksTable;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.service.AnalyticsRequester;
import com.garleto.googleurlshortener.service.GetAnalyticsService;
import com.garleto.googleurlshortener.ui.home.UrlCardSmallView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: the analytics of a short URL, reached by the home screen's search, by a history card
 * and by an analytics link; the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp", shadows = AnalyticsJobTest.SystemSearchables.class)
public class AnalyticsJobTest {

    private static final String EMAIL = "user@example.com";
    private static final String LONG_URL = "https://example.org/articles/2016/some-long-page";
    /**
     * User agents the clicks send; the cards must show these platforms and browsers (Android and
     * Chrome, Windows and Firefox).
     */
    private static final String ANDROID_CHROME =
            "Mozilla/5.0 (Linux; Android 8.0.0; Pixel) AppleWebKit/537.36 Chrome/67.0 Mobile Safari/537.36";
    private static final String WINDOWS_FIREFOX = "Mozilla/5.0 (Windows NT 10.0; rv:60.0) Gecko Firefox/60.0";

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    @Test
    public void analyticsBySearchByCardAndByLink() throws Exception {
        // Three clicks, two with a referrer on the same host and one without: referrers are 2 of 3
        // = 66.7% and unknown or direct 1 of 3 = 33.3%, with two clicks in French and one in US
        // English.
        String shortUrl = server.shorten(EMAIL, LONG_URL);
        click(shortUrl, "https://twitter.com/someone/status/1", ANDROID_CHROME, "en-US,en;q=0.8");
        click(shortUrl, "https://twitter.com/other", WINDOWS_FIREFOX, "fr-FR");
        click(shortUrl, null, WINDOWS_FIREFOX, "fr-FR");
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        // Runs the services the launch started, such as the URL sync, so the home list is filled.
        AppTestSupport.runStartedServices();

        // Search: the goo.gl URL typed without its scheme goes to the searchable activity.
        shadowOf(home).clickMenuItem(R.id.menu_search);
        searchView(home).setQuery(shortUrl.substring("http://".length()), true);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(shortUrl, search.getStringExtra(SearchManager.QUERY));
        AnalyticsActivity analytics = open(search);
        // The scheme-less form is what the title and the first card show.
        String simple = shortUrl.substring("http://".length());
        assertEquals(simple, text(analytics, R.id.title));
        // The default time frame is all time.
        assertEquals("ALL TIME", text(analytics, R.id.subtitle));
        List<String> cards = texts(fragment(analytics).recyclerView);
        assertTrue(cards.toString(), cards.containsAll(List.of(simple, "example.org/articles/2016/some-long-page",
                "3", "Referrers", "twitter.com", "66.7%", "Unknown or direct", "33.3%",
                "Platforms", "Windows", "Android", "Countries", "France", "United States",
                "Browsers", "Firefox", "Chrome")));

        // The time-frame spinner reloads the cards for two hours; the menu shares that link,
        // shows the URL's notification and syncs again.
        ((Spinner) analytics.findViewById(R.id.toolbar_actionbar_spinner)).setSelection(0);
        // Waits for both the new frame and reloaded cards, because the reload finishes later than
        // the selection.
        AppTestSupport.waitFor(() -> fragment(analytics).timeFrame == 4 && loaded(analytics));
        assertEquals("2 HOURS", text(analytics, R.id.subtitle));
        shadowOf(analytics).clickMenuItem(R.id.menu_share_analytics);
        // Sharing goes through a chooser; the share intent itself is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(analytics).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link names the selected frame after the #: two_hours.
        assertEquals("https://goo.gl/info/" + simple + "#two_hours", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(analytics).clickMenuItem(R.id.menu_show_notification);
        NotificationManager notifications = (NotificationManager) analytics.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The refresh queues a request keyed by the short URL's hashCode widened to long; the
        // queue is empty once the started services have run.
        shadowOf(analytics).clickMenuItem(R.id.menu_refresh);
        assertTrue(AnalyticsRequester.getInstance(analytics).pendingRequestIds.contains((long) shortUrl.hashCode()));
        AppTestSupport.runStartedServices();
        assertTrue(AnalyticsRequester.getInstance(analytics).pendingRequestIds.isEmpty());

        // A history card on the home screen.
        UrlCardSmallView card = find(home.getWindow().getDecorView(), UrlCardSmallView.class);
        // The first small URL card on the home screen is the only URL here.
        card.performClick();
        AnalyticsActivity fromCard = open(shadowOf(home).getNextStartedActivity());
        // An analytics screen opened from a card carries the URL_LIST origin.
        assertEquals(AnalyticsActivity.Origin.URL_LIST, fromCard.getIntent().getSerializableExtra("extra_origin"));
        assertTrue(texts(fragment(fromCard).recyclerView).contains("Firefox"));

        // An analytics link ("+" form) from another app, the analytics screen picked to open it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl + "+"));
        AnalyticsActivity fromLink = open(link.setComponent(handler(link, AnalyticsActivity.class)));
        // The fragment keeps the short URL without the "+".
        assertEquals(shortUrl, fragment(fromLink).shortUrl);
        assertTrue(texts(fragment(fromLink).recyclerView).contains("Chrome"));
    }

    /**
     * The two mistakes the code checks: a search text that is not a goo.gl URL toasts and opens
     * nothing; a short URL the server doesn't know (404) gives the error state and its message,
     * also when its request id (the URL's hash) is -1.
     */
    @Test
    public void searchTextNotGooGlToastsAndUnknownShortUrlShowsError() throws Exception {
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        shadowOf(home).clickMenuItem(R.id.menu_search);
        // Text that is not a goo.gl URL toasts the search error and starts nothing.
        searchView(home).setQuery("example.org/some/page", true);
        assertEquals(home.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Guards the edge case: this URL's hashCode, its request id, is exactly -1.
        assertEquals(-1, "http://goo.gl/00Doil".hashCode());
        // The ".info" suffix is the other analytics form of a link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/00Doil.info"));
        Activity analytics = StartApp.launch(link.setComponent(handler(link, AnalyticsActivity.class)));
        AppTestSupport.runStartedServices();
        // The server doesn't know this URL, so it answers 404; the fragment must end in ERROR
        // mode.
        AppTestSupport.waitFor(() -> fragment(analytics).mode == AnalyticsFragment.Mode.ERROR);
        assertEquals("No analytics found for goo.gl/00Doil", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, analytics.findViewById(R.id.empty_error).getVisibility());
        // The error state shows no cards.
        assertEquals(0, fragment(analytics).recyclerView.getAdapter().getItemCount());
    }

    /**
     * Refreshes the server refuses keep the cards and show the message of their status: 400 its
     * own, 401 (token fetched again) and 500 the refresh failure; each tried three times and the
     * URL marked as failed.
     */
    @Test
    public void refusedRefreshesKeepTheCardsAndShowTheirMessage() throws Exception {
        String shortUrl = server.shorten(EMAIL, LONG_URL);
        // One click from Android and Chrome, so every refused refresh must still leave the Android
        // entry on the cards.
        click(shortUrl, null, ANDROID_CHROME, "en-US");
        AppTestSupport.signIn(EMAIL);
        AnalyticsActivity analytics = open(new Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl + "+"))
                .setClass(AppTestSupport.app(), AnalyticsActivity.class));

        // Shared with the refusing server: the test sets the status it replies with, and tokens
        // collects the authorization values it received.
        final int[] status = new int[1];
        final List<String> tokens = new ArrayList<>();
        HttpServer refusing = AppTestSupport.startRefusingServer("/urlshortener", status, tokens);
        try {
            String simple = shortUrl.substring("http://".length());
            assertRefreshRefused(analytics, status, 400, "Can't load analytics for " + simple + ": invalid short URL");
            assertRefreshRefused(analytics, status, 500, "Couldn't refresh analytics");
            // Cleared so that only the 401 round's tries are counted.
            tokens.clear();
            assertRefreshRefused(analytics, status, 401, "Couldn't refresh analytics");
            // Three tries per refresh; the last try carries the account's current token, fetched
            // again after the 401.
            assertEquals(3, tokens.size());
            assertEquals("OAuth " + AppTestSupport.tokenOf(EMAIL), tokens.get(2));
        } finally {
            refusing.stop(0);
        }
        // analytics_status 1 marks the URL's analytics as failed after the refusals.
        try (Cursor row = analytics.getContentResolver().query(UrlsTable.CONTENT_URI,
                new String[]{"analytics_status"}, "short_url = ?", new String[]{shortUrl}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
    }

    /**
     * Analytics synced less than an hour ago are shown from the provider without a request, each
     * breakdown in its card (a country's name encoded in the map URL) and for the chosen time
     * frame; the cards survive a rotation (the loader hands its kept result to the new fragment);
     * an hour later opening the screen syncs again.
     */
    @Test
    public void freshAnalyticsShowPerTimeFrameAndAcrossRotationStaleOnesSync() throws Exception {
        AppTestSupport.signIn(EMAIL);
        String shortUrl = "http://goo.gl/abcdef";
        long now = System.currentTimeMillis();
        // Synced now, within the hour, so opening the screen must not start GetAnalyticsService.
        insertUrl(shortUrl, now);
        // Frame 0 (all time) has 40 clicks and frame 4 (two hours) has 2; these totals are what
        // the URL card shows.
        insertFrame(shortUrl, 0, 40, now);
        insertFrame(shortUrl, 4, 2, now);
        // The type picks the breakdown, as the trailing comments say; every row counts 2 clicks.
        insertClicks(shortUrl, 0, 2, "Opera", now);        // browser
        insertClicks(shortUrl, 0, 3, "BlackBerry", now);   // platform
        insertClicks(shortUrl, 4, 3, "Linux", now);
        // A country given by its code; the map URL must end with the name the app gives it.
        insertClicks(shortUrl, 0, 1, "BA", now);           // country

        Intent intent = fromUrlList(shortUrl);
        ActivityController<AnalyticsActivity> controller = Robolectric.buildActivity(AnalyticsActivity.class, intent).setup();
        AnalyticsActivity analytics = controller.get();
        AppTestSupport.waitFor(() -> loaded(analytics));
        // startedServices empties the queue of started services; none of them may be the analytics
        // service.
        assertFalse(startedServices().contains(GetAnalyticsService.class.getName()));
        assertEquals("40", clicks(analytics));
        assertTrue(texts(cardOf(analytics, BrowsersChartCard.class)).contains("Opera"));
        assertTrue(texts(cardOf(analytics, PlatformsCard.class)).contains("BlackBerry"));
        // The country's name is encoded in the map's marker parameter.
        View map = cardOf(analytics, CountriesCard.class).findViewById(R.id.map);
        AppTestSupport.waitFor(() -> map.getTag() != null);
        // The map view's tag holds an object whose private model field is the map URL, read by
        // reflection.
        String mapUrl = ReflectionHelpers.getField(map.getTag(), "model");
        // The name is URL-encoded after a "|": spaces become "+" and "&" becomes %26.
        assertTrue(mapUrl, mapUrl.endsWith("|Bosnia+%26+Herzegovina"));

        ((Spinner) analytics.findViewById(R.id.toolbar_actionbar_spinner)).setSelection(0);
        // The loader reloads off the main thread: wait for the frame's total, not only the mode.
        AppTestSupport.waitFor(() -> fragment(analytics).timeFrame == 4 && loaded(analytics) && "2".equals(clicks(analytics)));
        ShadowLooper.idleMainLooper();
        assertEquals("2", clicks(analytics));
        assertTrue(texts(cardOf(analytics, PlatformsCard.class)).contains("Linux"));

        // Rotating must keep LOADED mode and frame 4 in the new fragment.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ShadowLooper.idleMainLooper();
        AnalyticsFragment rotated = fragment(controller.get());
        assertEquals(AnalyticsFragment.Mode.LOADED, rotated.mode);
        assertEquals(4, rotated.timeFrame);
        // Destroys the screen so the next open builds a new activity.
        controller.pause().stop().destroy();

        // Two hours old is past the one-hour window; a null selection rewrites every URL row.
        ContentValues stale = new ContentValues();
        stale.put("analytics_updated", now - 2 * 3600_000L);
        analytics.getContentResolver().update(UrlsTable.CONTENT_URI, stale, null, null);
        // Empties the queue so that only the services the next open starts are seen.
        startedServices();
        Robolectric.buildActivity(AnalyticsActivity.class, intent).setup();
        assertTrue(startedServices().contains(GetAnalyticsService.class.getName()));
    }

    /**
     * A new intent for another short URL while the first URL's sync is pending: the screen syncs
     * and shows the new URL, and the first URL's late result leaves it there.
     */
    @Test
    public void newIntentForAnotherUrlShowsThatUrl() throws Exception {
        String first = server.shorten(EMAIL, LONG_URL);
        String second = server.shorten(EMAIL, "https://example.org/other");
        AppTestSupport.signIn(EMAIL);
        Intent intent = fromUrlList(first);
        ActivityController<AnalyticsActivity> controller = Robolectric.buildActivity(AnalyticsActivity.class, intent).setup();
        // The new intent arrives before any service has run, so the first URL's sync is still
        // pending; both syncs then run, and the screen must stay on the second URL.
        controller.newIntent(new Intent(intent).putExtra("extra_short_url", second));
        AppTestSupport.runStartedServices();
        AppTestSupport.waitFor(() -> loaded(controller.get()));
        assertEquals(second, fragment(controller.get()).shortUrl);
        TextView cardShortUrl = cardOf(controller.get(), UrlCard.class).findViewById(R.id.short_url);
        // The URL card shows the second URL without its scheme.
        assertEquals(second.substring("http://".length()), cardShortUrl.getText().toString());
    }

    /**
     * With a browser as the default for goo.gl links, the set-as-default card follows the URL
     * card's row and the cards after it keep their own data; "Not now" removes it and keeps it
     * away when the screen opens again.
     */
    @Test
    public void setAsDefaultCardShowsWhenAnotherAppIsDefaultUntilDenied() throws Exception {
        String shortUrl = server.shorten(EMAIL, LONG_URL);
        click(shortUrl, null, ANDROID_CHROME, "en-US");
        AppTestSupport.signIn(EMAIL);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = AppTestSupport.addBrowser(browser);
        // Makes the browser the preferred handler for web links, so the app isn't the default for
        // goo.gl links and the set-as-default card shows.
        AppTestSupport.app().getPackageManager().addPreferredActivity(web, IntentFilter.MATCH_CATEGORY_SCHEME, null, browser);
        // The ".info" form with the class set, so no handler lookup is needed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl + ".info"))
                .setClass(AppTestSupport.app(), AnalyticsActivity.class);

        AnalyticsActivity analytics = open(link);
        // Index 2 is the position after the URL card's row.
        View card = fragment(analytics).recyclerView.getChildAt(2);
        assertTrue(card instanceof SetAsDefaultCard);
        assertEquals(View.VISIBLE, card.findViewById(R.id.not_now).getVisibility());
        // The first time it shows, Not now is offered and Don't show again is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.dont_show_again).getVisibility());
        // The cards after the set-as-default card keep their own data.
        assertTrue(texts(cardOf(analytics, PlatformsCard.class)).contains("Android"));
        assertTrue(texts(cardOf(analytics, BrowsersChartCard.class)).contains("Chrome"));
        card.findViewById(R.id.not_now).performClick();
        ShadowLooper.idleMainLooper();
        // After Not now, the adapter holds 5 cards.
        assertEquals(5, fragment(analytics).recyclerView.getAdapter().getItemCount());

        AnalyticsActivity again = open(link);
        // When the screen opens again, the card stays away.
        assertNull(find(again.getWindow().getDecorView(), SetAsDefaultCard.class));
    }

    private void assertRefreshRefused(AnalyticsActivity analytics, int[] status, int code, String message)
            throws Exception {
        // The refusing server replies to the next refresh with this status; waiting for the exact
        // toast ties the check to that status's message.
        status[0] = code;
        shadowOf(analytics).clickMenuItem(R.id.menu_refresh);
        AppTestSupport.runStartedServices();
        AppTestSupport.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        // A refused refresh keeps the LOADED cards from before, shown by the Android entry.
        assertEquals(AnalyticsFragment.Mode.LOADED, fragment(analytics).mode);
        assertTrue(texts(fragment(analytics).recyclerView).contains("Android"));
    }

    /** The services started since the last call. */
    private static List<String> startedServices() {
        // Each call takes intents off the shadow's queue until it is empty, so a later call sees
        // only newer starts; an intent without a component gives a null entry.
        List<String> names = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(AppTestSupport.app()).getNextStartedService()) != null) {
            names.add(started.getComponent() == null ? null : started.getComponent().getClassName());
        }
        return names;
    }

    /** Starts the activity of the intent, runs the sync it starts and waits for the cards. */
    private static AnalyticsActivity open(Intent intent) throws Exception {
        AnalyticsActivity analytics = (AnalyticsActivity) StartApp.launch(intent);
        // Runs the sync the launch started, then waits for LOADED mode with cards and idles so
        // posted UI work is done.
        AppTestSupport.runStartedServices();
        AppTestSupport.waitFor(() -> loaded(analytics));
        ShadowLooper.idleMainLooper();
        return analytics;
    }

    /** The screen's intent when a URL card of the history or starred list is tapped. */
    private static Intent fromUrlList(String shortUrl) {
        // The origin extra is what marks a screen opened from a list card.
        return new Intent(AppTestSupport.app(), AnalyticsActivity.class)
                .putExtra("extra_short_url", shortUrl).putExtra("extra_origin", AnalyticsActivity.Origin.URL_LIST);
    }

    /** The click total the URL card shows. */
    private static String clicks(AnalyticsActivity analytics) {
        return ((TextView) cardOf(analytics, UrlCard.class).findViewById(R.id.clicks)).getText().toString();
    }

    private static boolean loaded(AnalyticsActivity analytics) {
        AnalyticsFragment fragment = fragment(analytics);
        // Mode alone isn't enough: the recycler view must also have laid out at least one card.
        return fragment.mode == AnalyticsFragment.Mode.LOADED && fragment.recyclerView.getChildCount() > 0;
    }

    private static AnalyticsFragment fragment(Activity analytics) {
        // Looked up by the tag the activity adds the fragment with; this gives null, and callers
        // fail with a NullPointerException, before the fragment is added.
        return (AnalyticsFragment) ((AnalyticsActivity) analytics).getSupportFragmentManager()
                .findFragmentByTag("analytics_fragment_tag");
    }

    private static View cardOf(AnalyticsActivity analytics, Class<? extends View> type) {
        return find(fragment(analytics).recyclerView, type);
    }

    /** The component among the activities the system offers for the intent. */
    private static ComponentName handler(Intent intent, Class<? extends Activity> type) {
        // Matches the activity by class name among queryIntentActivities; throws when the
        // manifest's filters don't cover the intent.
        for (ResolveInfo info : AppTestSupport.app().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(type.getName())) {
                return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        throw new AssertionError(type + " does not handle " + intent);
    }

    private static SearchView searchView(Activity home) {
        // The SearchView is the action view of the hidden search item, not of menu_search.
        return (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.menu_search_hidden).getActionView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first in child order; a TextView is a leaf because it isn't a ViewGroup.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first; returns the first match, including the view itself, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A click on the short URL as a browser makes it; the redirect is not followed. */
    private void click(String shortUrl, String referer, String userAgent, String languages) throws Exception {
        // Requests the short code, the text after the last "/", straight from the test server; the
        // 301 it returns is counted as a click.
        HttpURLConnection get = (HttpURLConnection) new URL(server.getBaseUrl() + "/"
                + shortUrl.substring(shortUrl.lastIndexOf('/') + 1)).openConnection();
        // Not following the redirect keeps the request off the long URL and lets the 301 be
        // checked.
        get.setInstanceFollowRedirects(false);
        if (referer != null) {
            get.setRequestProperty("Referer", referer);
        }
        get.setRequestProperty("User-Agent", userAgent);
        get.setRequestProperty("Accept-Language", languages);
        assertEquals(301, get.getResponseCode());
        get.disconnect();
    }

    /** The rows a successful sync leaves for a URL of the signed-in user, synced at the given time. */
    private static void insertUrl(String shortUrl, long synced) {
        ContentValues url = new ContentValues();
        url.put("_last_update", synced);
        url.put("_user_id", 1);
        url.put("short_url", shortUrl);
        url.put("short_url_simple", shortUrl.substring("http://".length()));
        url.put("long_url", LONG_URL);
        url.put("long_url_simple", LONG_URL.substring("https://".length()));
        url.put("status", 0);
        url.put("created", synced);
        // analytics_updated is the time the one-hour freshness check compares with; the stale step
        // rewrites it.
        url.put("analytics_updated", synced);
        // 0 here, where a failed refresh leaves 1.
        url.put("analytics_status", 0);
        AppTestSupport.app().getContentResolver().insert(UrlsTable.CONTENT_URI, url);
    }

    private static void insertFrame(String shortUrl, int timeFrame, int clicks, long synced) {
        ContentValues frame = new ContentValues();
        frame.put("_last_update", synced);
        frame.put("short_url", shortUrl);
        // Frame codes as the screen uses them: 0 for all time and 4 for two hours.
        frame.put("timeframe", timeFrame);
        frame.put("short_url_clicks", clicks);
        AppTestSupport.app().getContentResolver().insert(AnalyticsTable.CONTENT_URI, frame);
    }

    private static void insertClicks(String shortUrl, int timeFrame, int type, String label, long synced) {
        ContentValues row = new ContentValues();
        row.put("_last_update", synced);
        row.put("short_url", shortUrl);
        row.put("timeframe", timeFrame);
        row.put("type", type);
        // Every breakdown row counts 2 clicks, whatever its label.
        row.put("count", 2);
        row.put("id", label);
        AppTestSupport.app().getContentResolver().insert(ClicksTable.CONTENT_URI, row);
    }

    /**
     * The system's search manager, which Robolectric leaves out: the searchable an activity names
     * (itself, or its android.app.default_searchable) as the manifest declares it.
     */
    @Implements(SearchManager.class)
    public static class SystemSearchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context app = AppTestSupport.app();
            PackageManager pm = app.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
            if (name != null) {
                // A leading "." is resolved against the package (".Search" becomes the package
                // name plus ".Search"); a full class name is used as it is.
                component = new ComponentName(component.getPackageName(),
                        name.startsWith(".") ? component.getPackageName() + name : name);
                info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            }
            int xml = info.metaData == null ? 0 : info.metaData.getInt("android.app.searchable");
            // No searchable XML resource means the activity isn't searchable, so null is returned.
            if (xml == 0) {
                return null;
            }
            // SearchableInfo parses the XML in its getActivityMetaData, which isn't public API, so
            // it is called by reflection.
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app),
                    ClassParameter.from(XmlPullParser.class, app.getResources().getXml(xml)),
                    ClassParameter.from(ComponentName.class, component));
        }
    }
}
