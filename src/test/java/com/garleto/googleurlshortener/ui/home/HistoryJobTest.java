/*
 * Drives the home screen's history and starred tabs under Robolectric against the local test
 * server from AppTestSupport.ServerRule, and checks the urls rows that history syncs leave behind.
 * Each test launches the app with StartApp and then calls runStartedServices so that the services
 * the screen started actually run. It then waits for adapter counts to settle. Server failures are
 * made by pointing the gus.api.host system property at a closed port, then back at the server's
 * base URL. Helpers find a tab's fragment, scroll a card into view, click its popup items, read
 * the clipboard and count rows through the content provider.
 */
package com.garleto.googleurlshortener.ui.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.util.UrlActions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give every test the same 360 by 640 dp screen, which the scrolling and adapter
 * positions below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HistoryJobTest {

    private static final String EMAIL = "user@example.com";

    /**
     * As a JUnit rule, the server wraps every test. Tests add URLs to it with shorten and read its
     * address with getBaseUrl.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /**
     * Signed in with 65 URLs on the server: the home screen syncs the newest 60, scrolling to the
     * end loads the older page, a star puts a card in the starred tab, whose popup copies it.
     */
    @Test
    public void historyPagesStarAndCopyFromCard() throws Exception {
        // 65 is five more than the 60 one sync fetches, so exactly five URLs are left for the
        // older page.
        shortenUrls(EMAIL, 65);
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        // The screen starts its sync as a service, and running it here fills the list before
        // anything is checked.
        AppTestSupport.runStartedServices();
        RecyclerView history = list(home, UrlListAdapter.ListType.HISTORY);
        // the header row, 60 cards and the footer of the page still to load
        AppTestSupport.waitFor(() -> history.getAdapter().getItemCount() == 62);
        // Position 0 is the header, so the newest URL, page 65, is the card at position 1.
        UrlCardSmallView newest = cardAt(history, 1);
        assertEquals("example.com/page/65", newest.longUrl.getText().toString());
        // The thumbnail arrives asynchronously, so the test waits until Glide's bitmap has
        // replaced the placeholder.
        AppTestSupport.waitFor(() -> isLoadedImage(newest.thumbnail.getDrawable()));

        // Bringing the last card (position 60) into view is what asks for the older page. The load
        // it starts is run next.
        cardAt(history, 60);
        AppTestSupport.runStartedServices();
        // The header plus all 65 cards makes 66, so the footer row is gone and the oldest URL,
        // page 1, sits at position 65.
        AppTestSupport.waitFor(() -> history.getAdapter().getItemCount() == 66);
        assertEquals("example.com/page/1", cardAt(history, 65).longUrl.getText().toString());

        UrlCardSmallView card = cardAt(history, 1);
        // The star is selected as soon as the click is handled, with no service run in between.
        card.starredIcon.performClick();
        assertTrue(card.starredIcon.isSelected());
        ((TabLayout) home.findViewById(R.id.pager_tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        RecyclerView starred = list(home, UrlListAdapter.ListType.STARRED);
        // The starred list holds just the one card, with no header, so the card is at position 0.
        AppTestSupport.waitFor(() -> starred.getAdapter().getItemCount() == 1);
        UrlCardSmallView starredCard = cardAt(starred, 0);
        assertEquals(card.shortUrl.getText(), starredCard.shortUrl.getText());

        click(starredCard, R.id.popup_copy_short);
        assertEquals("http://" + starredCard.shortUrl.getText(), clipboardText(home));
    }

    /** A user with no URLs, the server down: the error state, then its retry shows the empty state. */
    @Test
    public void serverDownThenRetryShowsEmptyHistory() throws Exception {
        // The URLs belong to EMAIL but another account signs in, so a working sync for it finds
        // nothing.
        shortenUrls(EMAIL, 3);
        AppTestSupport.signIn("second@example.com");
        // The real address is kept so it can be restored before the retry.
        String serverUrl = server.getBaseUrl();
        System.setProperty("gus.api.host", closedPortUrl());
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        View historyTab = tab(home, UrlListAdapter.ListType.HISTORY);
        View error = historyTab.findViewById(R.id.empty_error);
        assertTrue(error.isShown());
        // A failed sync both shows the error view in the tab and posts the syncing_failed toast.
        assertEquals(home.getString(R.string.syncing_failed), ShadowToast.getTextOfLatestToast());

        // Once the server works again, the retried sync succeeds with no URLs, and the tab
        // switches from the error view to the empty view.
        System.setProperty("gus.api.host", serverUrl);
        error.findViewById(R.id.retry).performClick();
        AppTestSupport.runStartedServices();
        assertFalse(error.isShown());
        View empty = historyTab.findViewById(R.id.empty_loaded);
        assertTrue(empty.isShown());
        assertEquals(home.getString(R.string.url_list_empty_history),
                ((TextView) empty.findViewById(R.id.empty_loaded_text)).getText().toString());
    }

    /** An older page that fails to load offers a retry in the list's footer, which then loads it. */
    @Test
    public void olderPageFailureOffersFooterRetry() throws Exception {
        shortenUrls(EMAIL, 65);
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        RecyclerView history = list(home, UrlListAdapter.ListType.HISTORY);
        AppTestSupport.waitFor(() -> history.getAdapter().getItemCount() == 62);

        // The server is broken only after the first page loaded, so only the older page's request
        // fails.
        String serverUrl = server.getBaseUrl();
        System.setProperty("gus.api.host", closedPortUrl());
        cardAt(history, 60);
        AppTestSupport.runStartedServices();
        // Position 61 is the footer row, and after the failure it holds the retry button.
        history.scrollToPosition(61);
        ShadowLooper.idleMainLooper();
        View retry = history.findViewHolderForAdapterPosition(61).itemView.findViewById(R.id.retry);
        assertTrue(retry.isShown());

        System.setProperty("gus.api.host", serverUrl);
        retry.performClick();
        AppTestSupport.runStartedServices();
        // The retry goes to the restored server and brings in the five older cards, ending at 66
        // rows.
        AppTestSupport.waitFor(() -> history.getAdapter().getItemCount() == 66);
    }

    /**
     * A full sync stores the newest 60 and the token of the next page; it drops older and
     * vanished unstarred rows, hides vanished starred ones and keeps older starred ones. The
     * older page then ends the history, and a more recent load adds without trimming.
     */
    @Test
    public void syncAllKeepsNewestSixtyAndStarredRows() throws Exception {
        shortenUrls(EMAIL, 65);
        AppTestSupport.signIn(EMAIL);
        long now = System.currentTimeMillis();
        // The rows created at 1000 and 2000 ms are older than every server URL. The rows created
        // now are newer, but the server has never heard of them.
        insertRow("http://goo.gl/old", 1000L, false);
        insertRow("http://goo.gl/oldStar", 2000L, true);
        insertRow("http://goo.gl/gone", now, false);
        insertRow("http://goo.gl/goneStar", now, true);
        Context app = AppTestSupport.app();

        HistoryServiceHelper.getInstance(app).requestLoadAll();
        AppTestSupport.runStartedServices();
        // The 60 synced rows plus oldStar makes 61 shown rows.
        assertEquals(61, count("show_in_history = 1"));
        assertEquals(1, count("short_url = 'http://goo.gl/oldStar' AND show_in_history = 1"));
        // goneStar survives the sync but is hidden from the history.
        assertEquals(1, count("short_url = 'http://goo.gl/goneStar' AND show_in_history = 0"));
        // Unstarred local rows are deleted whether they are older or simply missing from the
        // server.
        assertEquals(0, count("short_url IN ('http://goo.gl/old', 'http://goo.gl/gone')"));
        // 65 is more than the 60 fetched, so the sync stored a next-page token.
        assertTrue(HistoryServiceHelper.canLoadMore(app));

        HistoryServiceHelper.getInstance(app).requestLoadOlder();
        AppTestSupport.runStartedServices();
        // The five older URLs bring the total to 66, and with no further token there is nothing
        // more to load.
        assertEquals(66, count("show_in_history = 1"));
        assertFalse(HistoryServiceHelper.canLoadMore(app));

        server.shorten(EMAIL, "https://example.com/newest");
        // A URL shortened after the sync is picked up by the more-recent load, taking the count to
        // 67 without trimming to 60.
        HistoryServiceHelper.getInstance(app).requestMoreRecent();
        AppTestSupport.runStartedServices();
        assertEquals(67, count("show_in_history = 1"));
    }

    /** A full sync keeps the unstarred rows another account stored, older and newer than its own. */
    @Test
    public void syncAllKeepsOtherAccountsRows() throws Exception {
        server.shorten(EMAIL, "https://example.com/page/1");
        AppTestSupport.signIn(EMAIL);
        insertRow("http://goo.gl/otherOld", 1000L, false);
        insertRow("http://goo.gl/otherNew", System.currentTimeMillis(), false);
        ContentValues other = new ContentValues();
        other.put("_user_id", 2);
        Context app = AppTestSupport.app();
        // With a null selection the update applies to every row, moving both inserted rows to user
        // 2 before the sync.
        app.getContentResolver().update(UrlsTable.CONTENT_URI, other, null, null);

        HistoryServiceHelper.getInstance(app).requestLoadAll();
        AppTestSupport.runStartedServices();
        // User 1 ends with just its one server URL, while user 2's old and new rows both survive.
        assertEquals(1, count("_user_id = 1"));
        assertEquals(2, count("_user_id = 2"));
    }

    /**
     * Starring stops at 50 with a toast and leaves the star off; unstarring makes room again; a
     * URL that belongs to no user can't be starred.
     */
    @Test
    public void starringStopsAtFiftyAndNeedsAnOwner() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // 50 starred rows fill the limit the toast reports.
        for (int i = 0; i < 50; i++) {
            insertRow("http://goo.gl/s" + i, 10000L + i, true);
        }
        insertRow("http://goo.gl/extra", 5000L, false);
        Context app = AppTestSupport.app();
        ImageView star = new ImageView(app);

        UrlRecord extra = UrlActions.findByShortUrl(app, "http://goo.gl/extra");
        // Toggling a fresh, unselected view stars the row unless the limit or a missing owner
        // stops it.
        UrlActions.toggleStarView(app, extra, star);
        assertFalse(star.isSelected());
        assertEquals(app.getString(R.string.cant_star_max_reached, 50), ShadowToast.getTextOfLatestToast());
        assertEquals(50, count("starred = 1"));

        ImageView starredStar = new ImageView(app);
        // The view starts selected to match s0's starred state, so the toggle unstars it.
        starredStar.setSelected(true);
        UrlActions.toggleStarView(app, UrlActions.findByShortUrl(app, "http://goo.gl/s0"), starredStar);
        assertFalse(starredStar.isSelected());
        // With s0 unstarred there are 49 stars, so extra can now be starred.
        UrlActions.toggleStarView(app, extra, star);
        assertTrue(star.isSelected());
        assertEquals(1, count("short_url = 'http://goo.gl/extra' AND starred = 1"));

        ContentValues unowned = new ContentValues();
        // A _user_id of -1 leaves s1 with no owner.
        unowned.put("_user_id", -1);
        app.getContentResolver().update(UrlsTable.CONTENT_URI, unowned, "short_url = ?",
                new String[]{"http://goo.gl/s1"});
        ImageView unownedStar = new ImageView(app);
        UrlActions.toggleStarView(app, UrlActions.findByShortUrl(app, "http://goo.gl/s1"), unownedStar);
        assertFalse(unownedStar.isSelected());
        assertEquals(app.getString(R.string.analytics_cant_save), ShadowToast.getTextOfLatestToast());
    }

    /** The card's popup opens the long URL, shares and shows a notification; copy can drop "http://". */
    @Test
    public void cardPopupOpensSharesNotifiesAndCopies() throws Exception {
        server.shorten(EMAIL, "https://example.com/article");
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        RecyclerView history = list(home, UrlListAdapter.ListType.HISTORY);
        // At least 2 items means the header plus the one card.
        AppTestSupport.waitFor(() -> history.getAdapter().getItemCount() >= 2);
        UrlCardSmallView card = cardAt(history, 1);
        String shortUrl = card.shortUrl.getText().toString();

        click(card, R.id.popup_open);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/article", open.getDataString());

        click(card, R.id.popup_share_short);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // Sharing goes through a chooser, so the actual send intent is found in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://" + shortUrl, send.getStringExtra(Intent.EXTRA_TEXT));

        click(card, R.id.popup_show_notification);
        NotificationManager notifications = (NotificationManager) home.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // commit writes the setting at once, so the copy right after it already sees the protocol
        // removed.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putBoolean(home.getString(R.string.settings_remove_protocol_key), true).commit();
        click(card, R.id.popup_copy_short);
        assertEquals(shortUrl, clipboardText(home));
    }

    /**
     * Scrolled down past the shorten bar and back to less than its height, the bar partly shown:
     * the list menu's Add still puts the cursor in the URL box.
     */
    @Test
    public void addFromPartlyScrolledListFocusesUrlBox() throws Exception {
        shortenUrls(EMAIL, 12);
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppTestSupport.runStartedServices();
        RecyclerView history = list(home, UrlListAdapter.ListType.HISTORY);
        // 13 items means the header plus all 12 cards have been bound.
        AppTestSupport.waitFor(() -> history.getAdapter().getItemCount() >= 13);
        View bar = home.findViewById(R.id.quick_return_view);
        int height = bar.getHeight();

        // Scrolling down 3 bar heights and then back up 2.5 leaves the list half a bar height
        // down. That is less than the bar's height, so the bar is only partly shown, with a
        // negative translationY.
        history.scrollBy(0, 3 * height);
        history.scrollBy(0, -5 * height / 2);
        ShadowLooper.idleMainLooper();
        assertTrue(bar.getTranslationY() < 0);
        View box = home.findViewById(R.id.shorten_url_box);
        assertFalse(box.hasFocus());
        // Add is clicked while the box has no focus, so focus can only come from the menu action.
        shadowOf(home).clickMenuItem(R.id.menu_add);
        ShadowLooper.idleMainLooper();
        assertTrue(box.hasFocus());
    }

    /** Shortens the long URLs https://example.com/page/1..count for the user through E1. */
    private void shortenUrls(String email, int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            server.shorten(email, "https://example.com/page/" + i);
        }
    }

    /** A URL no server listens on. */
    private static String closedPortUrl() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes when the try block ends, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** A urls row of the signed-in user (id 1). */
    private static void insertRow(String shortUrl, long created, boolean starred) {
        ContentValues values = new ContentValues();
        // _user_id 1 matches the account that signIn makes current in these tests.
        values.put("_user_id", 1);
        values.put("_last_update", 1L);
        values.put("short_url", shortUrl);
        values.put("short_url_simple", shortUrl.substring("http://".length()));
        values.put("long_url", "https://example.com/local");
        values.put("created", created);
        values.put("starred", starred ? 1 : 0);
        AppTestSupport.app().getContentResolver().insert(UrlsTable.CONTENT_URI, values);
    }

    /**
     * Counts urls rows matching a raw SQL selection through the content provider, with
     * try-with-resources closing the cursor.
     */
    private static int count(String selection) {
        try (Cursor cursor = AppTestSupport.app().getContentResolver().query(
                UrlsTable.CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /** The view of the home screen's history or starred tab. */
    private static View tab(Activity home, UrlListAdapter.ListType type) {
        // Walks the fragments the activity's support manager holds and picks the list fragment of
        // the wanted type.
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UrlListFragment
                    && ((UrlListFragment) fragment).getListType() == type) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type + " tab");
    }

    private static RecyclerView list(Activity home, UrlListAdapter.ListType type) {
        return tab(home, type).findViewById(R.id.list);
    }

    /** Scrolls the list to the adapter position and returns the card shown there. */
    private static UrlCardSmallView cardAt(RecyclerView list, int position) {
        // Scrolling and then idling the main looper lays the row out, so the view holder for that
        // position exists.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return (UrlCardSmallView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static PopupMenu openOverflow(UrlCardSmallView card) {
        card.overflowView.performClick();
        // Clicking the overflow opens a popup menu, and Robolectric keeps the most recent one for
        // the test to read.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(UrlCardSmallView card, int itemId) {
        PopupMenu popup = openOverflow(card);
        // The menu listener is called directly with the item, just as a tap on that item would.
        // Idling afterwards runs whatever the item posts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private static String clipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A bitmap Glide loaded, shown alone or as the end of its cross-fade from the placeholder. */
    private static boolean isLoadedImage(Drawable drawable) {
        if (drawable instanceof TransitionDrawable) {
            // Layer 1 of the transition is the drawable being faded to.
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable instanceof GlideBitmapDrawable;
    }
}
