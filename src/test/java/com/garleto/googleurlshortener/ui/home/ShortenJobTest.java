/*
 * Drives the home screen's shorten bar under Robolectric: entering a URL, the locked state while
 * the request runs, the result popup, and how failures and the follow-up setting end. Text goes in
 * through an InputConnection as a keyboard would, and runStartedServices runs the shorten service.
 * The stored row is then found by request id or by long URL. Failures come from bad input or from
 * a second HttpServer that answers every request with a chosen status and records the tokens it
 * was sent. Helpers set the follow-up preference, check that the bar returned to idle, and step
 * animation frames by hand.
 */
package com.garleto.googleurlshortener.ui.home;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.ui.shorten.ShortenActivity;
import com.garleto.googleurlshortener.util.UrlActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShortenJobTest {

    private static final String EMAIL = "user@example.com";
    private static final String LONG_URL = "https://example.com/articles/2016/a-rather-long-path?ref=home";

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /**
     * Signed in, home screen: type a long URL, press the button, see the result popup, copy from
     * it, and the history.
     */
    @Test
    public void shortenTypedUrlShowsResultPopupAndHistory() throws Exception {
        AppTestSupport.signIn(EMAIL);
        setFollowUp("2");
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        ShortenView shortenView = home.findViewById(R.id.shorten_url);
        EditText box = home.findViewById(R.id.shorten_url_box);

        AppTestSupport.tap(box);
        assertTrue(box.hasFocus());
        // The URL is typed through an input connection, the way a keyboard would send it.
        box.onCreateInputConnection(new EditorInfo()).commitText(LONG_URL, 1);
        home.findViewById(R.id.shorten_url_button).performClick();
        // The bar locks as soon as the click is handled, before the service has run.
        assertEquals(ShortenView.ViewState.LOCKED_SHORTENING_IN_PROGRESS, shortenView.getState());
        AppTestSupport.runStartedServices();

        // Success starts ShortenActivity, and its request-id extra leads to the row that was
        // stored.
        Intent popup = shadowOf(home).getNextStartedActivity();
        assertEquals(ShortenActivity.class.getName(), popup.getComponent().getClassName());
        UrlRecord record = UrlActions.findByRequestId(home, popup.getLongExtra("EXTRA_SHORTEN_REQUEST_ID", -1));
        assertEquals(LONG_URL, record.longUrl);
        assertTrue(record.shortUrl.startsWith("http://goo.gl/"));
        Activity shown = StartApp.launch(popup);
        // The popup shows the record's title, and the list's first card is later expected to show
        // the same text.
        assertEquals(record.title, ((TextView) shown.findViewById(R.id.short_url)).getText().toString());
        // Copy closes the popup, its card sliding toward the button (left of and below its
        // centre) no farther than the set length.
        View card = shown.findViewById(R.id.root);
        shown.findViewById(R.id.action_copy).performClick();
        // A second of clock time lets the closing animation run to its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown.isFinishing());
        float farthest = shown.getResources().getDimension(R.dimen.reveal_max_translation);
        assertTrue(card.getTranslationX() < 0 && card.getTranslationX() >= -farthest);
        assertTrue(card.getTranslationY() > 0 && card.getTranslationY() <= farthest);

        // Back on the home screen, the bar is idle and the box has been cleared.
        assertEquals(ShortenView.ViewState.IDLE, shortenView.getState());
        assertEquals("", box.getText().toString());
        // The list sits in the view two levels above the bar.
        final RecyclerView list = ((ViewGroup) shortenView.getParent().getParent()).findViewById(R.id.list);
        final String expected = record.title;
        AppTestSupport.waitFor(() -> expected.equals(firstShortUrl(list)));
    }

    /** An empty box shakes the shorten bar, from the button and from the keyboard's send, and sends nothing. */
    @Test
    public void emptyBoxShakesAndSendsNothing() throws Exception {
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        ShortenView shortenView = home.findViewById(R.id.shorten_url);
        EditText box = home.findViewById(R.id.shorten_url_box);

        // Frames run only as the test moves the clock, so the shake can be seen on its way.
        ShadowChoreographer.setPaused(true);
        home.findViewById(R.id.shorten_url_button).performClick();
        assertShookAndSentNothing(shortenView);
        AppTestSupport.tap(box);
        // The send action reports itself handled, even though an empty box sends nothing.
        assertTrue(box.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEND));
        assertShookAndSentNothing(shortenView);
    }

    /**
     * A URL the server refuses (typed and sent from the keyboard: 400), a refused token (401) and a
     * server failure (500), the last two tried three times: each shows its message and unlocks the
     * bar with the typed URL kept. A refused token is dropped, and a new one fetched.
     */
    @Test
    public void refusedRequestsShowTheirMessage() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // A stale token is saved first, so the 401 case can show that the first try used it.
        AuthManager.saveToken(AppTestSupport.app(), "stale-token");
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        ShortenView shortenView = home.findViewById(R.id.shorten_url);
        EditText box = home.findViewById(R.id.shorten_url_box);

        AppTestSupport.tap(box);
        InputConnection keyboard = box.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("not a url", 1);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_SEND);
        AppTestSupport.runStartedServices();
        // The server answers 400 to "not a url", and the bar keeps that text.
        assertRefused(home, shortenView, box, R.string.shorten_failed_bad_request, "not a url");
        box.setText(LONG_URL);

        // Holding the status in an array lets the test change the refusing server's answer between
        // requests. tokens collects what each request carried.
        final int[] status = new int[1];
        final List<String> tokens = new ArrayList<>();
        HttpServer refusing = AppTestSupport.startRefusingServer("/", status, tokens);
        try {
            status[0] = 401;
            home.findViewById(R.id.shorten_url_button).performClick();
            AppTestSupport.runStartedServices();
            assertRefused(home, shortenView, box, R.string.shorten_failed_not_authenticated, LONG_URL);
            // The first of the three tries used the stale token and the second used the freshly
            // fetched one.
            assertEquals(3, tokens.size());
            assertEquals("OAuth stale-token", tokens.get(0));
            assertEquals("OAuth " + AppTestSupport.tokenOf(EMAIL), tokens.get(1));
            // The stale token was dropped and replaced by the account's own.
            assertEquals(AppTestSupport.tokenOf(EMAIL), AuthManager.getAuthToken(home, false));

            status[0] = 500;
            tokens.clear();
            home.findViewById(R.id.shorten_url_button).performClick();
            AppTestSupport.runStartedServices();
            assertRefused(home, shortenView, box, R.string.shorten_failed_general, LONG_URL);
            // The 500 case is also tried three times.
            assertEquals(3, tokens.size());
        } finally {
            // stop(0) shuts the server without waiting, even when an assertion above has failed.
            refusing.stop(0);
        }
    }

    /** After success, the follow-up the setting picks: nothing, a notification, or a copy. */
    @Test
    public void followUpIsTheOneTheSettingPicks() throws Exception {
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);

        UrlRecord record = shortenWithFollowUp(home, "-1", "https://example.com/page/1");
        // With -1, nothing follows the shorten: no notification and no clip.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(clipboard.hasPrimaryClip());

        record = shortenWithFollowUp(home, "0", "https://example.com/page/2");
        // With 0, a notification is posted, and the view inflated from it shows the record's
        // title.
        Notification shown = shadowOf(notifications).getNotification(R.id.notification_short_url_from_user_action);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their texts
        // can be read.
        View content = shown.contentView.apply(AppTestSupport.app(), new FrameLayout(AppTestSupport.app()));
        assertTrue(textsOf(content).contains(record.title));
        assertFalse(clipboard.hasPrimaryClip());

        record = shortenWithFollowUp(home, "1", "https://example.com/page/3");
        // With 1, the full short URL is copied. The single notification is the one left from the 0
        // case, and no popup activity starts.
        assertEquals(record.shortUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, shadowOf(notifications).size());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Runs one shorten under the given setting and returns the row stored for that long URL. Each
     * call needs a distinct long URL, since only the first match is read.
     */
    private static UrlRecord shortenWithFollowUp(Activity home, String followUp, String longUrl) throws Exception {
        setFollowUp(followUp);
        ((EditText) home.findViewById(R.id.shorten_url_box)).setText(longUrl);
        home.findViewById(R.id.shorten_url_button).performClick();
        AppTestSupport.runStartedServices();
        try (Cursor row = home.getContentResolver().query(UrlsTable.CONTENT_URI, null, "long_url=?",
                new String[]{longUrl}, null)) {
            assertTrue(row.moveToFirst());
            return new UrlRecord(home, row);
        }
    }

    private static void assertRefused(Activity home, ShortenView shortenView, EditText box, int message,
                                      String typed) {
        // The toast is checked before the clock moves. A second later the bar is idle, the typed
        // text is still there, and the box is enabled again.
        assertEquals(home.getString(message), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShortenView.ViewState.IDLE, shortenView.getState());
        assertEquals(typed, box.getText().toString());
        assertTrue(box.isEnabled());
    }

    private static void assertShookAndSentNothing(ShortenView shortenView) {
        // After 3 frames (48 ms) the bar has moved left. After 40 more it is back at 0, and no
        // service was started.
        runFrames(3);
        assertTrue(shortenView.getTranslationX() < 0);
        runFrames(40);
        assertEquals(0f, shortenView.getTranslationX(), 0f);
        assertEquals(ShortenView.ViewState.IDLE, shortenView.getState());
        assertNull(shadowOf(AppTestSupport.app()).getNextStartedService());
    }

    /** Runs the given number of frames, 16 ms each, while the Choreographer is paused. */
    private static void runFrames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private static void setFollowUp(String value) {
        // commit writes the value at once, so the next shorten reads it.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit()
                .putString(AppTestSupport.app().getString(
                        R.string.settings_action_on_shortening_in_foreground_key), value)
                .commit();
    }

    private static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        // Collects texts depth-first, so nested layouts contribute in child order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The short URL the first card of the list shows, or null. */
    private static String firstShortUrl(RecyclerView list) {
        // Only laid-out children are scanned. Rows without a short_url view are skipped, so the
        // first match is the first card.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.short_url);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
