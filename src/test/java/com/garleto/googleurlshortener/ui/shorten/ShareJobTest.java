/*
 * Robolectric tests of the share popup, ShortenActivity: shared text becomes a shorten request,
 * ShortenUrlService sends it to the local server, and the popup's ViewSwitcher moves between
 * pending, shortening, result and error views. Each test signs in, launches the popup from an
 * intent, runs the started services to deliver the server's answer, then checks which view is
 * current and what its buttons do. The request id stored with the row in UrlsTable links a share
 * to its result, so a popup reopened with ACTION_VIEW and that id shows the same short URL.
 * Helpers build the intents, read rows back and find views by id or by text.
 */
package com.garleto.googleurlshortener.ui.shorten;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.service.ShortenUrlService;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.util.UrlActions;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text shared from another app's share menu: the popup shortens the URL in it and acts on the short
 * URL. Then the rules the popup rests on: what is sent, refusals and failures, the result shown from
 * home, a share waiting for a token, and recreation while shortening.
 * <p>
 * Robolectric's default graphics mode: under NATIVE graphics the circular reveal that closes the
 * popup (ViewAnimationUtils' RevealAnimator) never ends, so the main looper never goes idle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShareJobTest {

    private static final String EMAIL = "user@example.com";
    /**
     * Has a query string, kept whole both in the stored long URL and in the scheme-less form
     * shown.
     */
    private static final String URL = "https://example.com/articles/42?src=share";

    /**
     * Local server the service talks to; its base URL is what gus.api.host is set back to after a
     * test points the app at another server.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /** Signed in, a URL among words shared: SHORTENING, then SHORTENED; star it, copy it. */
    @Test
    public void sharedTextIsShortenedAndThePopupActsOnTheShortUrl() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // The URL is cut out of the surrounding words; the shortening view shows it without its
        // scheme.
        Activity popup = StartApp.launch(shareIntent("Read this " + URL + " today"));
        assertEquals("example.com/articles/42?src=share", textOf(shown(popup, R.id.frame_animation), R.id.long_url));

        // Runs the queued ShortenUrlService so the server's answer reaches the popup, which then
        // shows the result.
        AppTestSupport.runStartedServices();
        View result = shown(popup, R.id.action_copy);
        UrlRecord record = UrlActions.findByShortUrl(popup, "http://" + textOf(result, R.id.short_url));
        assertEquals(URL, record.longUrl);
        // The result view's long-url field shows the record's created value, not the long URL
        // itself.
        assertEquals(record.created, textOf(result, R.id.long_url));

        Button star = result.findViewById(R.id.action_star);
        star.performClick();
        assertTrue(UrlActions.findByShortUrl(popup, record.shortUrl).starred);
        // Once the row is starred, the button label switches to the starred-on text.
        assertEquals(popup.getString(R.string.action_star_on), star.getText().toString());

        result.findViewById(R.id.action_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) popup.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(record.shortUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying closes the popup with RESULT_OK.
        assertClosed(popup, Activity.RESULT_OK);
    }

    /**
     * The result of a request shown from home (ACTION_VIEW with its id): notification, share
     * chooser, analytics and the long URL each act on that short URL and close the popup; an id
     * with no row shows the general error.
     */
    @Test
    public void resultShownFromHomeOpensWhatEachActionNames() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // The first share creates the row and its request id; the popup it opens is not checked
        // further.
        StartApp.launch(shareIntent(URL));
        AppTestSupport.runStartedServices();
        UrlRecord record = recordOf(URL);
        long requestId = requestIdOf(URL);

        Activity popup = StartApp.launch(viewIntent(requestId));
        shown(popup, R.id.action_show_notification).findViewById(R.id.action_show_notification).performClick();
        NotificationManager notifications = (NotificationManager) popup.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(R.id.notification_short_url_from_user_action);
        // The notification's RemoteViews are inflated into a throwaway parent so their text views
        // can be searched for the title.
        View content = shown.contentView.apply(AppTestSupport.app(), new FrameLayout(AppTestSupport.app()));
        assertTrue(findText(content, record.title) != null);
        assertClosed(popup, Activity.RESULT_OK);

        popup = StartApp.launch(viewIntent(requestId));
        shown(popup, R.id.action_share).findViewById(R.id.action_share).performClick();
        Intent chooser = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(record.shortUrl, send.getStringExtra(Intent.EXTRA_TEXT));
        assertClosed(popup, Activity.RESULT_OK);

        popup = StartApp.launch(viewIntent(requestId));
        // Tapping the short URL opens analytics for it; only finishing is checked here, not the
        // result code.
        shown(popup, R.id.short_url).findViewById(R.id.short_url).performClick();
        Intent analytics = shadowOf(popup).getNextStartedActivity();
        assertEquals(AnalyticsActivity.class.getName(), analytics.getComponent().getClassName());
        assertEquals(record.shortUrl, analytics.getStringExtra("extra_short_url"));
        assertTrue(popup.isFinishing());

        popup = StartApp.launch(viewIntent(requestId));
        shown(popup, R.id.long_url).findViewById(R.id.long_url).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
        assertTrue(popup.isFinishing());

        // No row has this id, so the popup falls back to the general error.
        popup = StartApp.launch(viewIntent(12345L));
        assertEquals(popup.getString(R.string.shorten_failed_general), textOf(shown(popup, R.id.retry), R.id.title));
    }

    /**
     * Shared text with nothing to send (no text) is refused at once; text with no URL, and with the
     * smart-share setting off a URL among words, are sent whole and refused by the server (400).
     * Each shows the bad-request error whose OK button closes the popup.
     */
    @Test
    public void textWithoutUrlIsRefusedAndOkClosesThePopup() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // With no EXTRA_TEXT the popup refuses before starting any service, hence nothing was
        // started.
        Activity popup = StartApp.launch(shareIntent(null));
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedService());
        assertRefused(popup);

        // This text is sent whole; the server's 400 answer maps to the bad-request error.
        popup = StartApp.launch(shareIntent("nothing to shorten here"));
        AppTestSupport.runStartedServices();
        assertRefused(popup);

        // With smart share off, the URL is no longer cut from the words, so the whole sentence is
        // sent and refused.
        PreferenceManager.getDefaultSharedPreferences(popup).edit()
                .putBoolean(popup.getString(R.string.settings_smart_share_key), false).commit();
        popup = StartApp.launch(shareIntent("Read this " + URL + " today"));
        AppTestSupport.runStartedServices();
        assertRefused(popup);
    }

    /** A server failure (500) shows the general error; Retry sends the URL again and shows the result. */
    @Test
    public void failedRequestCanBeRetried() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // A server answering with status 500; the finally block stops it and points gus.api.host
        // back at the rule's server so the retry reaches a working one.
        HttpServer failing = AppTestSupport.startRefusingServer("/", new int[]{500}, new ArrayList<>());
        Activity popup;
        try {
            popup = StartApp.launch(shareIntent(URL));
            AppTestSupport.runStartedServices();
        } finally {
            failing.stop(0);
            System.setProperty("gus.api.host", server.getBaseUrl());
        }
        View error = shown(popup, R.id.retry);
        assertEquals(popup.getString(R.string.shorten_failed_general), textOf(error, R.id.title));
        assertEquals(popup.getString(R.string.action_retry), textOf(error, R.id.retry));

        // Retry returns to the shortening view and starts a new service run, which now reaches the
        // working server.
        error.findViewById(R.id.retry).performClick();
        shown(popup, R.id.frame_animation);
        AppTestSupport.runStartedServices();
        assertEquals(URL, UrlActions.findByShortUrl(popup,
                "http://" + textOf(shown(popup, R.id.action_copy), R.id.short_url)).longUrl);
    }

    /** With no token yet the popup waits in PENDING, fetches one, then shortens the shared URL. */
    @Test
    public void shareWithoutTokenWaitsThenShortens() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // With the saved token cleared, the popup must wait in the pending view until one is
        // fetched.
        AuthManager.saveToken(AppTestSupport.app(), null);
        ActivityController<ShortenActivity> controller =
                Robolectric.buildActivity(ShortenActivity.class, shareIntent(URL)).create().start().postCreate(null).resume();
        View pending = ((ViewSwitcher) controller.get().findViewById(R.id.view_switcher)).getCurrentView();
        assertTrue(findText(pending, controller.get().getString(R.string.shorten_popup_pending_text)) != null);
        // Idling lets the token fetch finish, after which the shorten service is started and then
        // run.
        ShadowLooper.idleMainLooper();
        AppTestSupport.runStartedServices();
        assertEquals(URL, UrlActions.findByShortUrl(controller.get(),
                "http://" + textOf(shown(controller.get(), R.id.action_copy), R.id.short_url)).longUrl);
    }

    /** Recreated while shortening (e.g. rotated), the popup keeps its request: nothing is sent again. */
    @Test
    public void recreatedPopupKeepsItsRequest() throws Exception {
        AppTestSupport.signIn(EMAIL);
        ActivityController<ShortenActivity> controller =
                Robolectric.buildActivity(ShortenActivity.class, shareIntent(URL)).setup();
        // Keeps the service intent the first instance started, to run by hand after recreation.
        Intent started = shadowOf(AppTestSupport.app()).getNextStartedService();
        controller.recreate();
        shown(controller.get(), R.id.frame_animation);
        // peekNextStartedService leaves the queue untouched; null proves the recreated popup sent
        // no second request.
        assertNull(shadowOf(AppTestSupport.app()).peekNextStartedService());
        // Runs the one saved request directly, so its answer must reach the recreated popup.
        Robolectric.buildIntentService(ShortenUrlService.class, started).create().handleIntent().destroy();
        AppTestSupport.runStartedServices();
        // The request id extra links the service intent to its row; the result's short-url field
        // shows that row's title.
        assertEquals(UrlActions.findByRequestId(controller.get(), started.getLongExtra("EXTRA_REQUEST_ID", -1)).title,
                textOf(shown(controller.get(), R.id.action_copy), R.id.short_url));
    }

    /**
     * Resolves against the app's own package, so the explicit class is whichever activity there
     * accepts ACTION_SEND with text/plain; null text leaves EXTRA_TEXT out altogether.
     */
    static Intent shareIntent(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setPackage(AppTestSupport.app().getPackageName());
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        ResolveInfo info = AppTestSupport.app().getPackageManager().resolveActivity(send, 0);
        return send.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** What home starts to show the result of a request. */
    private static Intent viewIntent(long requestId) {
        // Explicit intent to ShortenActivity carrying ACTION_VIEW and the request id extra.
        return new Intent(AppTestSupport.app(), ShortenActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("EXTRA_SHORTEN_REQUEST_ID", requestId);
    }

    private static long requestIdOf(String longUrl) {
        // Reads the request id of the first row with this long URL and fails the test if there is
        // none.
        try (Cursor row = AppTestSupport.app().getContentResolver().query(UrlsTable.CONTENT_URI,
                new String[]{"shorten_request_id"}, "long_url=?", new String[]{longUrl}, null)) {
            assertTrue(row.moveToFirst());
            return row.getLong(0);
        }
    }

    private static UrlRecord recordOf(String longUrl) {
        try (Cursor row = AppTestSupport.app().getContentResolver().query(UrlsTable.CONTENT_URI, null,
                "long_url=?", new String[]{longUrl}, null)) {
            assertTrue(row.moveToFirst());
            // UrlRecord is built from the cursor's current row, so it must be created before
            // try-with-resources closes the cursor.
            return new UrlRecord(AppTestSupport.app(), row);
        }
    }

    /** The popup shown, checked to be the one holding the given view id. */
    static View shown(Activity popup, int id) {
        // Only the switcher's current child counts; a view present only in the hidden child fails
        // the check.
        View current = ((ViewSwitcher) popup.findViewById(R.id.view_switcher)).getCurrentView();
        if (current.findViewById(id) == null) {
            throw new AssertionError("popup with " + popup.getResources().getResourceEntryName(id) + " not shown");
        }
        return current;
    }

    static String textOf(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the given
        // string, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The bad-request error reuses the retry button, labelled OK; tapping it must finish with
     * RESULT_CANCELED.
     */
    private static void assertRefused(Activity popup) {
        View error = shown(popup, R.id.retry);
        assertEquals(popup.getString(R.string.shorten_failed_bad_request), textOf(error, R.id.title));
        assertEquals(popup.getString(R.string.action_ok), textOf(error, R.id.retry));
        error.findViewById(R.id.retry).performClick();
        assertClosed(popup, Activity.RESULT_CANCELED);
    }

    private static void assertClosed(Activity popup, int resultCode) {
        // Runs up to one second of main-looper time so posted and delayed closing work finishes
        // before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(popup.isFinishing());
        assertEquals(resultCode, shadowOf(popup).getResultCode());
    }
}
