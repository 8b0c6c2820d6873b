/*
 * Robolectric tests that drive the settings screen and check that each preference change reaches
 * the code that reads it: how links open, the sync interval, the debug UI, copying without the
 * protocol, and sync notifications. Most tests sign in through AppTestSupport, add a served URL or
 * a history row, then launch activities with StartApp and read back the intents, clipboard,
 * periodic syncs or notifications that result. The default shared preferences, CustomTabsHelper's
 * chosen browser package and GusApplication's debug UI cache outlive a single test, so setUp and
 * tearDown reset them. Helpers find preference rows by title, tap a history card's menu, and
 * register a browser whose Custom Tabs service can be bound.
 */
package com.garleto.googleurlshortener.ui.settings;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.notification.NotificationHelper;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.ui.LicenseActivity;
import com.garleto.googleurlshortener.ui.PrivacyPolicyActivity;
import com.garleto.googleurlshortener.ui.home.HomeActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.chromium.customtabsclient.shared.KeepAliveService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 13: the settings screen, reached from home, changes what the code that reads each
 * preference does; licences and privacy policy; feedback by mail; links in a Custom Tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsJobTest {

    private static final String EMAIL = "user@example.com";
    private static final String LONG_URL = "https://example.org/long/page";
    private static final String SHORT_URL = "http://goo.gl/abcdef";
    private static final String BROWSER = "com.example.browser";
    /**
     * Extra key that a Custom Tabs launch intent carries; its presence tells a tab launch from a
     * plain view intent, even when no browser package is set.
     */
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    /**
     * Authority the periodic sync is registered under; getPeriodicSyncs is queried with it to read
     * the interval in seconds.
     */
    private static final String AUTHORITY = "com.garleto.googleurlshortener.provider";

    /**
     * Application that every preference, clipboard, package manager and started-activity check
     * goes through.
     */
    private final Application app = AppTestSupport.app();

    /**
     * Local server the app talks to in each test; the first test seeds it with a URL so the
     * history sync that home starts has a row to show.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /**
     * Runs before each test so a browser bound in an earlier test cannot give a Custom Tab intent
     * a package the current test did not install.
     */
    @Before
    public void setUp() throws Exception {
        // Process-wide state an earlier test in this JVM may have left: the chosen browser.
        CustomTabsHelper.sPackageNameToUse = null;
    }

    @After
    public void tearDown() {
        // Process-wide caches of the code under test.
        CustomTabsHelper.sPackageNameToUse = null;
        // Cleared by reflection so the debug UI choice that the sync and copy test turns on is not
        // read by a later test in the same JVM.
        ReflectionHelpers.setStaticField(GusApplication.class, "debugUiCache", null);
    }

    @Test
    public void settingsFromHomeDecideHowLinksOpenAndFeedbackWithoutMailAppToasts() throws Exception {
        // Seeds the server with one URL for this account, which the history sync then stores as
        // the first card.
        server.shorten(EMAIL, LONG_URL);
        AppTestSupport.signIn(EMAIL);
        // Installed before home launches because home binds the Custom Tabs service while it
        // starts; installed later, there would be no bound browser and the tab intent would have
        // no package.
        installCustomTabsBrowser();
        Activity home = StartApp.launch(StartApp.launcherIntent());
        // Home bound the browser's Custom Tabs service (Robolectric lists bindings with the
        // started services), and started the history sync, run here as the host would.
        assertEquals(BROWSER, shadowOf(app).getNextStartedService().getPackage());
        // Runs the queued sync so the history row exists before openFirstCard waits for a card's
        // overflow button.
        AppTestSupport.runStartedServices();

        // "Open links in the app" is on by default: the card's Open goes to a Custom Tab in the
        // browser the home screen bound.
        Intent tab = openFirstCard(home);
        // A tab intent carries the long URL as data, the bound browser as package and the session
        // extra.
        assertEquals(LONG_URL, tab.getDataString());
        assertEquals(BROWSER, tab.getPackage());
        assertTrue(tab.hasExtra(EXTRA_SESSION));

        // The settings hint's action opens the settings screen and is not shown again.
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Robolectric only records the started intent; StartApp.launch turns it into a running
        // activity the test can drive.
        Activity settings = StartApp.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(settings instanceof SettingsActivity);
        // Read with default true, so a missing key fails too: the hint's action must have stored
        // false.
        assertFalse(prefs().getBoolean(app.getString(R.string.settings_show_warning_key), true));

        // No mail app on the device: feedback says where to write instead.
        shadowOf(settings).clickMenuItem(R.id.menu_send_feedback);
        assertEquals("No email app found. Please write to support@example.com.",
                ShadowToast.getTextOfLatestToast());

        // Turned off, the home screen opens the link in the browser, not in a tab.
        clickPreference(settings, R.string.settings_open_link_in_app_title);
        // A new home instance reads the changed setting; the hint was marked not to show again, so
        // no snackbar action is found.
        home = StartApp.launch(StartApp.launcherIntent());
        assertNull(home.findViewById(android.support.design.R.id.snackbar_action));
        Intent browser = openFirstCard(home);
        assertEquals(LONG_URL, browser.getDataString());
        // No package and no session extra: a plain view intent that the system may resolve to any
        // browser.
        assertNull(browser.getPackage());
        assertFalse(browser.hasExtra(EXTRA_SESSION));
    }

    @Test
    public void settingsKeysTypesAndDefaultsMatchTheirReaders() {
        // GusApplication applied settings.xml's defaults on first start; each is read here under
        // the type and default its reader uses, so a wrong key or type would show.
        SharedPreferences prefs = prefs();
        // These booleans are read with default false, so true proves the stored default rather
        // than the fallback.
        int[] onByDefault = {R.string.settings_smart_share_key, R.string.settings_open_link_in_app_key,
                R.string.settings_show_warning_key, R.string.settings_defaults_check_default_key,
                R.string.settings_notification_on_sync_key, R.string.settings_notification_vibrate_key};
        for (int key : onByDefault) {
            assertTrue(app.getString(key), prefs.getBoolean(app.getString(key), false));
        }
        // Off-by-default keys are read with default true for the same reason in reverse.
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_remove_protocol_key), true));
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_dev_show_debug_ui_key), true));
        // List preferences store their values as strings; the sync interval's "3600" is seconds
        // and matches the 3600-second periodic sync checked in the next test.
        assertEquals("-1", prefString(R.string.settings_action_on_shortening_in_foreground_key));
        assertEquals("0", prefString(R.string.settings_analytics_default_timeframe_filter_key));
        assertEquals("512", prefString(R.string.settings_qr_code_size_key));
        assertEquals("3600", prefString(R.string.settings_sync_interval_key));
        // No default sound is stored, so the read returns the null fallback.
        assertNull(prefString(R.string.settings_notification_sound_key));
        // The light's default is the "no light" entry.
        assertEquals(0, AppUtils.notificationLightColor(app));
    }

    @Test
    public void changesOnTheSettingsScreenReachSyncDebugUiAndCopy() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // The row gives findByShortUrl a record to copy.
        addHistoryRow();
        Account account = AuthManager.getAccount(app);
        // Registers the periodic sync at the stored default interval.
        AccountSyncHelper.enableSync(app, account);
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
        UrlActions.copyShortUrl(UrlActions.findByShortUrl(app, SHORT_URL), app);
        assertEquals(SHORT_URL, clipboardText());
        // Baseline before the settings change: the debug UI starts off.
        assertFalse(GusApplication.getInstance().shouldShowDebugUi());

        Activity settings = StartApp.launch(new Intent(app, SettingsActivity.class));
        // Opens the interval list dialog; choosing an entry stores its value, and the checks below
        // show the sync rescheduled from it, 15 minutes being 900 seconds (15 × 60).
        clickPreference(settings, R.string.settings_sync_interval_title);
        AlertDialog intervals = ShadowAlertDialog.getLatestAlertDialog();
        intervals.getListView().performItemClick(null, 0, 0); // every 15 minutes
        clickPreference(settings, R.string.settings_dev_show_debug_ui_title);
        clickPreference(settings, R.string.settings_remove_protocol_title);

        // The list is read again after the change to see how the new interval was applied.
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        // Exactly one periodic sync: the new interval replaced the old one instead of being added
        // beside it.
        assertEquals(1, syncs.size());
        assertEquals(900, syncs.get(0).period);
        assertTrue(GusApplication.getInstance().shouldShowDebugUi());
        UrlActions.copyShortUrl(UrlActions.findByShortUrl(app, SHORT_URL), app);
        // With remove-protocol on, the copy drops the scheme and matches the SHORT_URL_SIMPLE
        // value stored for the row.
        assertEquals("goo.gl/abcdef", clipboardText());
    }

    @Test
    public void syncNotificationFollowsTheNotificationSettings() throws Exception {
        AppTestSupport.signIn(EMAIL);
        addHistoryRow();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A light colour is stored so the builder sets the lights flag; commit writes
        // synchronously, so the helper reads the new value at once.
        prefs().edit()
                .putString(app.getString(R.string.settings_notification_notification_light_key), "#2196F3")
                .commit();

        // From Android O the notification channel owns sound and light colour (NotificationCompat
        // clears them), so vibration and the light flag are what the builder's reading shows.
        NotificationHelper.showShortUrlNotification(NotificationHelper.NotificationSource.FROM_SYNC,
                UrlActions.findByShortUrl(app, SHORT_URL), app);
        // The sync notification is posted under its own id, which getNotification looks up.
        Notification shown = shadowOf(manager).getNotification(R.id.notification_short_url_from_sync);
        // Masking keeps only the vibrate bit, since other defaults may be set alongside it.
        assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults & Notification.DEFAULT_VIBRATE);
        assertTrue((shown.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        // Vibration off and the light set to "none" (after the user dismissed it); then no
        // notification at all on sync.
        manager.cancelAll();
        // Together with cancelAll, this puts the helper back in the state after a dismissal before
        // the second show.
        NotificationHelper.clearCurrentShortUrl(app, R.id.notification_short_url_from_sync);
        prefs().edit().putBoolean(app.getString(R.string.settings_notification_vibrate_key), false)
                .putString(app.getString(R.string.settings_notification_notification_light_key), "none")
                .commit();
        NotificationHelper.showShortUrlNotification(NotificationHelper.NotificationSource.FROM_SYNC,
                UrlActions.findByShortUrl(app, SHORT_URL), app);
        shown = shadowOf(manager).getNotification(R.id.notification_short_url_from_sync);
        assertEquals(0, shown.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(0, shown.flags & Notification.FLAG_SHOW_LIGHTS);

        manager.cancelAll();
        // With notification-on-sync off the helper posts nothing, so the manager holds no
        // notification at all.
        prefs().edit().putBoolean(app.getString(R.string.settings_notification_on_sync_key), false).commit();
        NotificationHelper.showShortUrlNotification(NotificationHelper.NotificationSource.FROM_SYNC,
                UrlActions.findByShortUrl(app, SHORT_URL), app);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void customTabGoesToTheBoundBrowserStyledAndIsUnboundOnDestroy() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // No browser supports Custom Tabs: the tab intent still goes out, to no package.
        Activity home = StartApp.launch(StartApp.launcherIntent());
        AppUtils.openLink(home, LONG_URL);
        Intent unbound = shadowOf(app).getNextStartedActivity();
        assertTrue(unbound.hasExtra(EXTRA_SESSION));
        assertNull(unbound.getPackage());

        // With a browser bound: the app's tab colour and the keep-alive service; unbound on destroy.
        installCustomTabsBrowser();
        // Built through a controller instead of StartApp so the same activity can later be paused,
        // stopped and destroyed.
        ActivityController<HomeActivity> bound =
                Robolectric.buildActivity(HomeActivity.class, StartApp.launcherIntent()).setup();
        // Idling processes the bind request so it is recorded before the connections are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        AppUtils.openLink(bound.get(), LONG_URL);
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(BROWSER, tab.getPackage());
        // The toolbar colour must be the app's accent colour; reading with default 0 fails if the
        // extra is missing.
        assertEquals(ContextCompat.getColor(app, R.color.theme_accent),
                tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        // The keep-alive extra is an intent whose component names KeepAliveService.
        Intent keepAlive = tab.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE");
        assertEquals(KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        // Destroying the activity must unbind what it bound: one unbound connection matches the
        // one bound above.
        bound.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void feedbackWritesToSupportWhenAMailAppExists() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // Registers a mail activity that answers ACTION_SENDTO with mailto data, so the feedback
        // intent resolves to a handler and no toast is shown.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        Activity settings = StartApp.launch(new Intent(app, SettingsActivity.class));
        shadowOf(settings).clickMenuItem(R.id.menu_send_feedback);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The data is a bare mailto:; the address travels in EXTRA_EMAIL instead.
        assertEquals("mailto:", sent.getDataString());
        assertEquals("support@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("URL Shortener feedback", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void licencesAndPrivacyPolicyShowTheirPagesFromTheSettingsMenu() throws Exception {
        AppTestSupport.signIn(EMAIL);
        Activity home = StartApp.launch(StartApp.launcherIntent());
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // The settings menu item only records the intent; it is launched here so its preferences
        // can be tapped.
        Activity settings = StartApp.launch(shadowOf(app).getNextStartedActivity());

        clickPreference(settings, R.string.licenses_title);
        // Each preference row starts its page activity, which is launched from the recorded
        // intent.
        Activity licences = StartApp.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(licences instanceof LicenseActivity);
        assertTrue(pageOf(licences).contains("<h3>Open source licences</h3>"));
        // The page is read line by line and joined with nothing between: no word may run into the next.
        assertTrue(pageOf(licences).contains("these files except in compliance"));

        clickPreference(settings, R.string.privacy_policy_title);
        Activity policy = StartApp.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(policy instanceof PrivacyPolicyActivity);
        assertTrue(pageOf(policy).contains("<h3>Privacy policy</h3>"));
        assertTrue(pageOf(policy).contains("It sends the long URLs"));
        // The subtitle is read from the support action bar the activity sets up.
        assertEquals("How this app uses your data",
                ((PrivacyPolicyActivity) policy).getSupportActionBar().getSubtitle());
    }

    /**
     * Default shared preferences, the file the settings screen writes and the checks above read.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Reads a string preference with a null fallback, so an absent key shows as null instead of
     * some default.
     */
    private String prefString(int key) {
        return prefs().getString(app.getString(key), null);
    }

    /**
     * Text of the first item of the primary clip; this throws a NullPointerException if nothing
     * was copied.
     */
    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Pages are loaded with loadDataWithBaseURL, so the shadow's last call holds the HTML the
     * activity built.
     */
    private static String pageOf(Activity activity) {
        WebView web = activity.findViewById(R.id.content);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A URL in the signed-in user's history, as a history sync stores it. */
    private void addHistoryRow() throws Exception {
        // Fills the columns a synced row carries; status OK and SHOW_IN_HISTORY 1 mark it as a
        // listed history entry, and _USER_ID ties it to the signed-in user.
        ContentValues row = new ContentValues();
        row.put(UrlsTable._LAST_UPDATE, System.currentTimeMillis());
        row.put(UrlsTable._USER_ID, AuthManager.getInstance().getUserId(app));
        row.put(UrlsTable.SHORT_URL, SHORT_URL);
        // The scheme-less form that copying returns once remove-protocol is on.
        row.put(UrlsTable.SHORT_URL_SIMPLE, "goo.gl/abcdef");
        row.put(UrlsTable.LONG_URL, LONG_URL);
        row.put(UrlsTable.LONG_URL_SIMPLE, "example.org/long/page");
        row.put(UrlsTable.STATUS, UrlsTable.StatusCodes.OK);
        row.put(UrlsTable.CREATED, System.currentTimeMillis());
        row.put(UrlsTable.SHOW_IN_HISTORY, 1);
        app.getContentResolver().insert(UrlsTable.CONTENT_URI, row);
    }

    /** Taps the overflow of the first history card, then Open; returns the intent started. */
    private Intent openFirstCard(Activity home) throws InterruptedException {
        assertTrue(home instanceof HomeActivity);
        // The card appears only after the history loads, so waitFor polls until an overflow button
        // exists.
        AppTestSupport.waitFor(() -> home.findViewById(R.id.overflow) != null);
        // findViewById returns the first overflow in the hierarchy, taken here as the first
        // card's.
        home.findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the Open item instead of simulating a tap on the
        // shown menu.
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.popup_open));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the row of the settings list with this title. */
    private static void clickPreference(Activity settings, int titleRes) {
        // Rows are matched by title, not position, so rows added above do not break the tests.
        ListView list = settings.findViewById(android.R.id.list);
        String title = settings.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // contentEquals compares the String with the title, a CharSequence that need not be a
            // String.
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                // Idling runs the work the click posts to the main looper, such as showing a
                // dialog or starting an activity, before the caller checks.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An unknown title fails the test here instead of clicking nothing.
        throw new AssertionError("no preference titled " + title);
    }

    /** A browser whose Custom Tabs service the app can bind. */
    private void installCustomTabsBrowser() {
        PackageManager packageManager = app.getPackageManager();
        // A browser activity makes the package count as a browser; the service with the connection
        // action marks it as supporting Custom Tabs.
        AppTestSupport.addBrowser(new ComponentName(BROWSER, BROWSER + ".Browser"));
        ComponentName service = new ComponentName(BROWSER, BROWSER + ".TabsService");
        shadowOf(packageManager).addServiceIfNotPresent(service);
        shadowOf(packageManager).addIntentFilterForService(service,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Binding the service hands back this stub; warmup and newSession return true so a session
        // can be created, and tab intents then carry its session extra.
        shadowOf(AppTestSupport.app()).setComponentNameAndServiceForBindService(service,
                new ICustomTabsService.Stub() {
                    @Override public boolean warmup(long flags) { return true; }
                    @Override public boolean newSession(ICustomTabsCallback callback) { return true; }
                    @Override public boolean mayLaunchUrl(ICustomTabsCallback c, Uri u, Bundle b, List<Bundle> l) { return false; }
                    @Override public Bundle extraCommand(String name, Bundle args) { return null; }
                    @Override public boolean updateVisuals(ICustomTabsCallback c, Bundle b) { return false; }
                    @Override public boolean requestPostMessageChannel(ICustomTabsCallback c, Uri u) { return false; }
                    @Override public int postMessage(ICustomTabsCallback c, String m, Bundle b) { return 0; }
                    @Override public boolean validateRelationship(ICustomTabsCallback c, int r, Uri u, Bundle b) { return false; }
                });
    }
}
