/*
 * Checks the two short-URL notification slots, keyed by their ids: one holds URLs the user
 * shortens, the other URLs that a sync brings. The main test drives home and a sync adapter run,
 * then inflates each posted notification's RemoteViews to read its texts, click its actions and
 * read its PendingIntent stack. The other tests call NotificationHelper.showShortUrlNotification
 * directly. Each slot's current short URL is kept in a SettingsActivity preference, which savedUrl
 * reads. Previews are matched by comparing the centre pixel of the server's image with the
 * notification thumbnail, polled with waitFor.
 */
package com.garleto.googleurlshortener.notification;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.notification.NotificationHelper.NotificationSource;
import com.garleto.googleurlshortener.sync.SyncAdapter;
import com.garleto.googleurlshortener.ui.ActionReceiverActivity;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.ui.home.HomeActivity;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.util.UrlActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification job from the app's start: a URL shortened on the home screen with the
 * "notification" follow-up, then, with the app locked, a history sync that brings a URL shortened
 * on another device. Each lands in its own slot with its texts and E4 preview, and its copy, share,
 * open, tap and dismiss act on that slot's URL only. Then the rules the slots rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class NotificationJobTest {

    private static final String EMAIL = "user@example.com";
    private static final String TYPED_URL = "https://example.com/typed/on/home?ref=notification";
    private static final String OTHER_DEVICE_URL = "https://example.org/shortened/elsewhere";

    /**
     * The two slot ids double as the switch savedUrl uses to choose a preference key.
     */
    private static final int USER = R.id.notification_short_url_from_user_action;
    private static final int SYNC = R.id.notification_short_url_from_sync;

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    @Test
    public void shortenAndLockedSyncFillTwoSlotsWhoseActionsActOnTheirOwnUrl() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn(EMAIL);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                app.getString(R.string.settings_action_on_shortening_in_foreground_key), "0").commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                StartApp.launcherIntent()).setup();
        // Runs the services home started when it was set up.
        AppTestSupport.runStartedServices();

        // Shorten on home: the user-action slot shows the URL, then its preview from E4.
        EditText box = home.get().findViewById(R.id.shorten_url_box);
        // tap focuses the box; commitText through an input connection enters the text as a
        // keyboard would, so the box's input handling runs.
        AppTestSupport.tap(box);
        box.onCreateInputConnection(new EditorInfo()).commitText(TYPED_URL, 1);
        home.get().findViewById(R.id.shorten_url_button).performClick();
        // Runs the service the click started; the slot's notification and saved URL are expected
        // afterwards.
        AppTestSupport.runStartedServices();
        // The slot's saved short URL is looked up in history, and its long URL must be the typed
        // one.
        UrlRecord typed = UrlActions.findByShortUrl(app, savedUrl(USER));
        assertEquals(TYPED_URL, typed.longUrl);
        int typedColour = previewColour(typed.shortUrl);
        // Polls until the thumbnail's centre colour matches the server's preview, because the
        // image is applied after the notification is first shown.
        AppTestSupport.waitFor(() -> near(thumbnailColour(USER), typedColour));

        // The user leaves; a sync while locked brings a URL shortened on another device.
        home.pause().stop();
        // Shortened only on the server for the same user, so the app can learn of it through the
        // sync alone.
        server.shorten(EMAIL, OTHER_DEVICE_URL);
        sync(new Account(EMAIL, "com.google"));
        UrlRecord synced = UrlActions.findByShortUrl(app, savedUrl(SYNC));
        assertEquals(OTHER_DEVICE_URL, synced.longUrl);
        int syncedColour = previewColour(synced.shortUrl);
        AppTestSupport.waitFor(() -> near(thumbnailColour(SYNC), syncedColour));

        // The same checks run for both slots, each against the record it should hold.
        for (int slot : new int[]{USER, SYNC}) {
            UrlRecord record = slot == USER ? typed : synced;
            Notification n = notification(slot);
            // Inflates the collapsed RemoteViews into a real view tree, so texts can be read and
            // buttons clicked.
            View views = n.contentView.apply(app, new FrameLayout(app));
            // The texts are checked against the record's fields as the helper lays them out: title
            // in short_url, created in long_url.
            assertEquals(record.title, text(views, R.id.short_url));
            assertEquals(record.created, text(views, R.id.long_url));
            // The ticker must carry a StyleSpan; the first one must be bold and cover exactly the
            // title.
            StyleSpan bold = ((Spanned) n.tickerText).getSpans(0, n.tickerText.length(), StyleSpan.class)[0];
            assertEquals(Typeface.BOLD, bold.getStyle());
            assertEquals(record.title, n.tickerText.subSequence(((Spanned) n.tickerText).getSpanStart(bold),
                    ((Spanned) n.tickerText).getSpanEnd(bold)).toString());

            // Copy: ActionReceiverActivity puts the short URL on the clipboard.
            views.findViewById(R.id.action_copy).performClick();
            // The copy click starts ActionReceiverActivity, and launch runs it so that the
            // clipboard gets set.
            Intent copy = shadowOf(app).getNextStartedActivity();
            assertEquals(ActionReceiverActivity.class.getName(), copy.getComponent().getClassName());
            StartApp.launch(copy);
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(record.shortUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // Share: a chooser of the short URL.
            views.findViewById(R.id.action_share).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the share intent in EXTRA_INTENT, whose text must be the short
            // URL.
            assertEquals(record.shortUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                    .getStringExtra(Intent.EXTRA_TEXT));

            // Open, in the expanded view: the long URL.
            n.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.action_open).performClick();
            assertEquals(Uri.parse(record.longUrl), shadowOf(app).getNextStartedActivity().getData());

            // Tap: the URL's analytics, above home (its parent).
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            // The saved intents come in stack order: home at the bottom, analytics on top carrying
            // the short URL and the slot id.
            assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
            assertEquals(AnalyticsActivity.class.getName(), stack[1].getComponent().getClassName());
            assertEquals(record.shortUrl, stack[1].getStringExtra("extra_short_url"));
            assertEquals(slot, stack[1].getIntExtra("extra_notification_id", -1));
        }

        // Dismissing the user-action notification clears only that slot's saved URL.
        notification(USER).deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(savedUrl(USER));
        assertEquals(synced.shortUrl, savedUrl(SYNC));
    }

    /** A preview that loads late updates the slots still showing its URL, and no other. */
    @Test
    public void latePreviewUpdatesOnlySlotsStillShowingItsUrl() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn(EMAIL);
        // The first record has a preview URL and the second has none, so the second's thumbnail
        // can never take the preview colour.
        UrlRecord withPreview = record(TYPED_URL, true);
        UrlRecord next = record(OTHER_DEVICE_URL, false);

        // The sync and user slots both show withPreview first; the user slot is then replaced by
        // next, so once the preview loads only the sync slot still shows its URL.
        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_SYNC, withPreview, app);
        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_USER_ACTION, withPreview, app);
        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_USER_ACTION, next, app);
        int colour = previewColour(withPreview.shortUrl);
        // Waiting on the sync slot makes sure the preview has loaded before the user slot is
        // judged.
        AppTestSupport.waitFor(() -> near(thumbnailColour(SYNC), colour));

        View user = notification(USER).contentView.apply(app, new FrameLayout(app));
        assertEquals(next.title, text(user, R.id.short_url));
        assertFalse(near(thumbnailColour(USER), colour));
    }

    /**
     * The sync slot follows the notification settings: off posts nothing and keeps the saved URL;
     * on, a new URL vibrates and, with a light colour chosen, asks for the LED; the same URL
     * again does not vibrate. The user-action slot does neither.
     */
    @Test
    public void syncSlotFollowsTheNotificationSettings() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn(EMAIL);
        UrlRecord record = record(TYPED_URL, false);
        String onSync = app.getString(R.string.settings_notification_on_sync_key);
        // Sync notifications are turned off and a light colour is set, so both the off case and
        // the lights flag can be checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(onSync, false)
                .putString(app.getString(R.string.settings_notification_notification_light_key), "#2196F3")
                .commit();

        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_SYNC, record, app);
        // With the setting off, nothing is posted and the slot's saved URL stays null.
        assertNull(notification(SYNC));
        assertNull(savedUrl(SYNC));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(onSync, true).commit();
        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_SYNC, record, app);
        Notification first = notification(SYNC);
        // defaults is exactly DEFAULT_VIBRATE: vibration only, with no default sound or lights.
        assertEquals(Notification.DEFAULT_VIBRATE, first.defaults);
        assertTrue((first.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(record.shortUrl, savedUrl(SYNC));

        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_SYNC, record, app);
        // The same short URL again gives defaults 0, so no second vibration.
        assertEquals(0, notification(SYNC).defaults);

        NotificationHelper.showShortUrlNotification(NotificationSource.FROM_USER_ACTION, record, app);
        Notification user = notification(USER);
        // The user slot gets neither vibration nor lights, whatever the settings say.
        assertEquals(0, user.defaults);
        assertEquals(0, user.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) AppTestSupport.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static String savedUrl(int slot) {
        // Any id other than USER reads the sync key.
        return PrefsHelper.getString(AppTestSupport.app(), "SettingsActivity", slot == USER
                ? R.string.key_notification_current_short_url_from_user_action
                : R.string.key_notification_current_short_url_from_sync);
    }

    private static String text(View views, int id) {
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    /** The centre colour of the thumbnail of a slot's collapsed notification, or 0 without one. */
    private static int thumbnailColour(int slot) {
        Notification n = notification(slot);
        if (n == null) {
            // A missing notification gives 0; near ignores alpha, so 0 counts as black.
            return 0;
        }
        Application app = AppTestSupport.app();
        ImageView icon = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.icon);
        // The icon's drawable must be a BitmapDrawable; the pixel read is at the centre, width/2
        // and height/2.
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Glide decodes to RGB_565: colours match to within its rounding. */
    private static boolean near(int a, int b) {
        // Compares blue, green and red (shifts 0, 8, 16) and skips alpha. For example, 0xFF204080
        // and 0xFF244484 differ by 4 per channel, so the result is true; 0xFF204080 and 0xFF204092
        // differ by 18 in blue, so it is false.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** The centre colour of the preview image the server gives for a short URL. */
    private int previewColour(String shortUrl) throws Exception {
        // Fetches the preview straight from the test server with java.net.URL, outside the app.
        try (InputStream in = new URL(previewUrl(shortUrl)).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    private String previewUrl(String shortUrl) {
        // The path is /preview/ plus the short URL's last path segment plus .png, so a short URL
        // ending in /abc gives <base>/preview/abc.png.
        return server.getBaseUrl() + "/preview/" + shortUrl.substring(shortUrl.lastIndexOf('/') + 1) + ".png";
    }

    /** A URL of the user's on the server and in the app's history, with the server's preview if asked. */
    private UrlRecord record(String longUrl, boolean withPreview) throws Exception {
        // Shortened on the server first, so the record's short URL is one the server knows and can
        // serve a preview for.
        String shortUrl = server.shorten(EMAIL, longUrl);
        ContentValues values = new ContentValues();
        values.put("_last_update", System.currentTimeMillis());
        values.put("_user_id", AuthManager.getUserId(AppTestSupport.app()));
        values.put("short_url", shortUrl);
        values.put("short_url_simple", shortUrl.substring("http://".length()));
        values.put("long_url", longUrl);
        values.put("long_url_simple", longUrl.substring("https://".length()));
        values.put("created", System.currentTimeMillis());
        values.put("preview_url", withPreview ? previewUrl(shortUrl) : null);
        AppTestSupport.app().getContentResolver().insert(UrlsTable.CONTENT_URI, values);
        // Read back through UrlActions, so the record carries the fields the app fills in when it
        // reads a row.
        return UrlActions.findByShortUrl(AppTestSupport.app(), shortUrl);
    }

    /** The host runs the sync adapter on a thread of its own, and the app's services meanwhile. */
    private static void sync(Account account) throws Exception {
        SyncResult result = new SyncResult();
        // Called with a null provider client and the app's provider authority.
        Thread thread = new Thread(() -> new SyncAdapter(AppTestSupport.app()).onPerformSync(account,
                new Bundle(), "com.garleto.googleurlshortener.provider", null, result));
        thread.start();
        // Waits until the adapter has started a service, then runs it on this thread while the
        // adapter thread is still going.
        AppTestSupport.waitFor(() -> shadowOf(AppTestSupport.app()).peekNextStartedService() != null);
        AppTestSupport.runStartedServices();
        // Waits at most 10 s; the adapter thread still being alive after that fails the test.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // Runs any services started late in the sync.
        AppTestSupport.runStartedServices();
        assertFalse(result.hasError());
    }
}
