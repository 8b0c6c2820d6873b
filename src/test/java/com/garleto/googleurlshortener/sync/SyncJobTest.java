/*
 * Drives the app's sync adapter the way the Android sync host would, against the local test server
 * from AppTestSupport.ServerRule, and checks what a sync leaves behind: URLs in the provider, a
 * notification for the newest one, error counters in the SyncResult, and the clean-up of shared
 * files. Every test except the clean-up test goes through sync(). sync() binds the service
 * declared for the sync-adapter action, starts a sync over its binder, and runs the started
 * services until onFinished reports. Before each test, setUp clears SyncService's static adapter
 * and locks the app, so each test starts with no adapter and runs as if the user were away from
 * the app. sharedFile places dated files in the external cache's .shared folder.
 */
package com.garleto.googleurlshortener.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.notification.NotificationHelper;
import com.garleto.googleurlshortener.service.CleanupService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import static com.garleto.googleurlshortener.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

    /**
     * The signed-in account in these tests; a sync for any other account name is expected to fail
     * authentication.
     */
    private static final String EMAIL = "user@example.com";
    /**
     * Sync settings and startSync are keyed by this authority, so it has to match the one the sync
     * adapter is declared for.
     */
    private static final String AUTHORITY = "com.garleto.googleurlshortener.provider";
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, made long by the L on the last
     * factor so multiples such as 2 * DAY stay long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Gives each test a fresh local shortener server; server.shorten adds a URL for an account as
     * another client would, without touching the provider.
     */
    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    @Before
    public void setUp() throws Exception {
        // SyncService keeps one adapter per process; a new test is a new process.
        Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        // Null target because the field is static.
        adapter.set(null, null);
        GusApplication.lock(); // the user is not in the app
        // External storage must be mounted for the external cache dir that sharedFile and the
        // clean-up work in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sign-in enables the periodic sync with the interval setting; the host's sync then loads the
     * URLs another client added, notifies the newest one and clears day-old shared files.
     */
    @Test
    public void syncLoadsUrlsAddedElsewhereAndCleansSharedFiles() throws Exception {
        AppTestSupport.signIn(EMAIL);
        Account account = new Account(EMAIL, "com.google");
        // The interval setting is stored as a string of seconds; the same 900 must come back as
        // the periodic sync's period.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.settings_sync_interval_key), "900").commit();
        // Enabling must do three things the next asserts check: make the account syncable (1),
        // turn on automatic sync, and add one periodic sync with the setting's interval.
        AccountSyncHelper.enableSyncForAccountName(app(), EMAIL, true);
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(900, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);

        // Both URLs exist only on the server until the sync runs; the second one shortened is the
        // newest.
        String first = server.shorten(EMAIL, "https://example.org/one");
        String newest = server.shorten(EMAIL, "https://example.org/two");
        // Two days old is past the one-day limit, so the clean-up the sync starts deletes it; half
        // a day old stays.
        File old = sharedFile("old.png", System.currentTimeMillis() - 2 * DAY);
        File fresh = sharedFile("fresh.png", System.currentTimeMillis() - DAY / 2);

        SyncResult result = sync(account);

        // toDebugString puts the counters that were hit into the failure message.
        assertFalse(result.toDebugString(), result.hasError());
        assertEquals(Set.of(first, newest), shortUrlsInProvider());
        // A non-negative time since the last sync shows the sync recorded when it finished.
        assertTrue(AccountSyncHelper.getTimeSinceLastSync(app()) >= 0);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The sync's notification has its own id, apart from the one for URLs the user shortened.
        assertNotNull(shadowOf(notifications).getNotification(R.id.notification_short_url_from_sync));
        // Of the two loaded URLs, only the newest becomes the sync notification's current URL.
        assertTrue(NotificationHelper.isCurrentFromSync(app(), newest));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    /**
     * A sync for another account than the signed-in one loads nothing and counts an auth error.
     */
    @Test
    public void syncForWrongAccountCountsAuthError() throws Exception {
        AppTestSupport.signIn(EMAIL);
        // A URL exists on the server for EMAIL, so an empty provider afterwards proves nothing was
        // loaded for the other account.
        server.shorten(EMAIL, "https://example.org/one");
        Account other = AppTestSupport.addAccount("other@example.com");

        SyncResult result = sync(other);
        // Exactly one auth exception is counted for the whole sync.
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals(Set.of(), shortUrlsInProvider());
    }

    /**
     * A server failure (500) counts an IO error, an unreadable reply a parse error, and a refused
     * token (401) an auth error, dropping the token.
     */
    @Test
    public void serverErrorsAreCountedInSyncResult() throws Exception {
        AppTestSupport.signIn(EMAIL);
        Account account = new Account(EMAIL, "com.google");
        // A one-element array so the handler lambda can read the status that the test changes
        // between syncs.
        final int[] status = {500};
        // Port 0 lets the system pick a free port, which is read back for the gus.api.host
        // property.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "<html>not json</html>".getBytes(StandardCharsets.UTF_8);
            // Only a 200 sends the HTML body, with its length, so the client gets a reply it can't
            // parse; other statuses pass -1, which means no body.
            exchange.sendResponseHeaders(status[0], status[0] == 200 ? body.length : -1);
            if (status[0] == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        refusing.start();
        System.setProperty("gus.api.host", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            // 500: counted as an IO error and not as an auth error.
            SyncResult result = sync(account);
            assertEquals(1, result.stats.numIoExceptions);
            assertEquals(0, result.stats.numAuthExceptions);

            // 200 with HTML: the request succeeds and the reply fails in parsing; each sync
            // returns a new result, so the IO count is back to 0.
            status[0] = 200;
            result = sync(account);
            assertEquals(1, result.stats.numParseExceptions);
            assertEquals(0, result.stats.numIoExceptions);

            status[0] = 401;
            // A token is saved first so the test can show that a 401 removes it.
            AuthManager.saveToken(app(), "stale-token");
            result = sync(account);
            assertEquals(1, result.stats.numAuthExceptions);
            assertEquals(0, result.stats.numIoExceptions);
            assertNull(AuthManager.getAuthToken(app(), false));
        } finally {
            // Stops with no delay, and the finally block also runs when an assertion fails.
            refusing.stop(0);
        }
    }

    /** Clean-up deletes only shared files older than a day, keeps .nomedia, and runs at most every 6 hours. */
    @Test
    public void cleanupDeletesDayOldFilesAtMostEverySixHours() throws Exception {
        // Created with lastModified 0, which sharedFile leaves at the creation time; the clean-up
        // must keep .nomedia regardless of age.
        File nomedia = sharedFile(".nomedia", 0);
        // One minute either side of the one-day limit: old is a day plus 60 s old and is deleted;
        // young is a day minus 60 s old and stays.
        File old = sharedFile("old.png", System.currentTimeMillis() - DAY - 60000);
        File young = sharedFile("young.png", System.currentTimeMillis() - DAY + 60000);

        // true means a clean-up was started; runStartedServices then runs it.
        assertTrue(CleanupService.startIfNeeded(app(), CleanupService.StartSource.FROM_SYNC));
        AppTestSupport.runStartedServices();
        assertFalse(old.exists());
        assertTrue(young.exists());
        assertTrue(nomedia.exists());

        // Right after a run, a second start is refused even from another source, and no service
        // intent is queued.
        assertFalse(CleanupService.startIfNeeded(app(), CleanupService.StartSource.FROM_APP_SHOWN));
        assertNull(shadowOf(app()).peekNextStartedService());
        // Backdating the last run in the SettingsActivity preferences to 6 hours and 1 minute ago
        // makes the next start allowed again.
        app().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit()
                .putLong(app().getString(R.string.key_cleanup_service_last_run),
                        System.currentTimeMillis() - 6 * 3600 * 1000L - 60000).commit();
        assertTrue(CleanupService.startIfNeeded(app(), CleanupService.StartSource.FROM_SYNC));
    }

    /**
     * What the host does: binds the service the manifest names for the sync-adapter action, starts
     * a sync through the adapter's binder (which runs onPerformSync on its own thread), and runs
     * the services the app starts meanwhile until the adapter reports the result.
     */
    static SyncResult sync(Account account) throws Exception {
        // The system looks up sync adapters by this action; setPackage keeps the lookup within
        // this app.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app().getPackageName());
        ServiceInfo info = app().getPackageManager().resolveService(bind, 0).serviceInfo;
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
        Service service = Robolectric.buildService(type, bind).create().get();
        // The adapter is reached through the binder that onBind returns, as a sync host would
        // reach it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(bind));

        final CompletableFuture<SyncResult> done = new CompletableFuture<>();
        // The binder call appears to come from the system uid, as a real sync host's call does.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The sync reports only through onFinished, which completes the future; heartbeats are
        // ignored.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.complete(result);
            }
        }, AUTHORITY, account, new Bundle());
        // onPerformSync runs on the adapter's own thread and may start services meanwhile; each
        // poll runs them until the result arrives.
        AppTestSupport.waitFor(() -> {
            try {
                AppTestSupport.runStartedServices();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return done.isDone();
        });
        AppTestSupport.runStartedServices(); // the clean-up started after the result
        // Runs the work posted to the main thread during the sync before the callers read
        // notifications and preferences.
        ShadowLooper.idleMainLooper();
        // done is already complete here, so get returns without blocking.
        return done.get();
    }

    /**
     * Creates the file in the external cache's .shared folder, or keeps it if it exists; a
     * lastModified of 0 or less leaves its modification time at creation.
     */
    private static File sharedFile(String name, long lastModified) throws Exception {
        File dir = new File(app().getExternalCacheDir(), ".shared");
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        if (lastModified > 0) {
            file.setLastModified(lastModified);
        }
        return file;
    }

    /**
     * Collects every short_url in the provider into a set, so order and duplicates don't matter;
     * try-with-resources closes the cursor.
     */
    private static Set<String> shortUrlsInProvider() {
        Set<String> urls = new HashSet<>();
        try (Cursor c = app().getContentResolver().query(UrlsTable.CONTENT_URI, new String[]{"short_url"},
                null, null, null)) {
            while (c.moveToNext()) {
                urls.add(c.getString(0));
            }
        }
        return urls;
    }
}
