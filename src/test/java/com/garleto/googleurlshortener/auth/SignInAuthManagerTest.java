/*
 * Calls AuthManager's static methods directly against the app's content provider and the shadow
 * account and permission state, without any screen. The status test builds up the sign-in
 * conditions one at a time and checks the status after each. The sign-out test seeds URL rows for
 * two user ids, sync for the account and a last-sync preference, then checks that only the
 * signed-in user's data goes. The account-change test switches GusApplication between unlock and
 * lock to check the choice between toast and notification and the delayed kill.
 */
package com.garleto.googleurlshortener.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.AppUsersTable;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AuthManager's rules: the account status, what signing out removes, and how a change of the
 * device's accounts is handled.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAuthManagerTest {

    /**
     * The provider authority whose automatic-sync flag is read for the account.
     */
    private static final String AUTHORITY = "com.garleto.googleurlshortener.provider";

    /**
     * Robolectric makes a fresh application for each test, so each test starts with an empty
     * database and no accounts.
     */
    private final Application app = AppTestSupport.app();

    @Test
    public void accountStatusNeedsUserTokenPermissionAndDeviceAccount() {
        // With no user row at all the status is FALSE, not UNKNOWN.
        assertEquals(AuthManager.AuthStatus.FALSE, AuthManager.getAccountStatus(app));

        ContentValues user = new ContentValues();
        user.put(AppUsersTable.EMAIL, "user@example.com");
        // Inserted straight through the provider with only an email, so no token comes with it.
        app.getContentResolver().insert(AppUsersTable.CONTENT_URI, user);
        // A user row without a token is not signed in.
        assertEquals(AuthManager.AuthStatus.FALSE, AuthManager.getAccountStatus(app));

        // Once a token is saved, only the device-account check is left, and that check needs the
        // permission.
        AuthManager.saveToken(app, "token");
        // Without GET_ACCOUNTS the device's accounts can't be read.
        assertEquals(AuthManager.AuthStatus.UNKNOWN_MISSING_PERMISSION, AuthManager.getAccountStatus(app));

        AppTestSupport.grantAccountsPermission();
        // The account is not on the device (another one is).
        AppTestSupport.addAccount("other@example.com");
        // A user with a token whose email is not among the device's accounts is FALSE, even though
        // some account exists.
        assertEquals(AuthManager.AuthStatus.FALSE, AuthManager.getAccountStatus(app));

        AppTestSupport.addAccount("user@example.com");
        // TRUE needs all of these: a user row, a token, the permission, and a device account with
        // the same name.
        assertEquals(AuthManager.AuthStatus.TRUE, AuthManager.getAccountStatus(app));
    }

    @Test
    public void signOutRemovesOnlyTheUsersDataTokenSyncAndPaging() throws Exception {
        AppTestSupport.signIn("user@example.com");
        Account account = new Account("user@example.com", "com.google");
        // Sync is turned on first, so the check after sign-out shows that signOut turned it off.
        AccountSyncHelper.enableSync(app, account);
        // The user's id goes into _user_id for the URL rows; userId + 1 marks another user's row,
        // which must survive.
        int userId = AuthManager.getUserId(app);
        insertUrl(userId, "http://goo.gl/mine");
        insertUrl(userId + 1, "http://goo.gl/other");
        // Stores a last-sync time of 5, so the -1 expected after sign-out shows that the stored
        // time was removed.
        PrefsHelper.putLong(app, "SettingsActivity", R.string.key_sync_history_last_updated, 5L);

        // True because a user was signed in.
        assertTrue(AuthManager.signOut(app));

        assertNull(AuthManager.getUserCursor(app));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(-1L, AccountSyncHelper.getTimeSinceLastSync(app));
        try (Cursor urls = app.getContentResolver().query(UrlsTable.CONTENT_URI,
                new String[]{UrlsTable.SHORT_URL}, null, null, null)) {
            // Exactly one row is left, and it is the other user's.
            assertEquals(1, urls.getCount());
            urls.moveToFirst();
            assertEquals("http://goo.gl/other", urls.getString(0));
        }
        // Nobody left to sign out.
        assertFalse(AuthManager.signOut(app));
    }

    @Test
    public void accountChangeSignsOutOnlyWhenTheAccountIsGone() throws Exception {
        AppTestSupport.signIn("user@example.com");
        Account account = new Account("user@example.com", "com.google");
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

        // The account is still there: nothing happens.
        GusApplication.unlock();
        assertFalse(AuthManager.handleAccountChange(app));
        assertEquals("user@example.com", AuthManager.getEmail(app));

        // The accounts can't be read: the user stays signed in and, with no screen shown, is told
        // by notification.
        GusApplication.lock();
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        // False again: an unreadable account list does not sign the user out.
        assertFalse(AuthManager.handleAccountChange(app));
        // The stored token is unchanged; tokenOf gives the token the test support issues for that
        // email.
        assertEquals(AppTestSupport.tokenOf("user@example.com"), AuthManager.getAuthToken(app, false));
        assertNotNull(shadowOf(notifications).getNotification(R.id.notification_account_error));

        // The account is gone while the app is shown: signed out, told by toast, and the app is
        // killed only after the toast had its time.
        AppTestSupport.grantAccountsPermission();
        // The permission is granted back and the account removed, so the handler can see that the
        // account is gone.
        AccountManager.get(app).removeAccountExplicitly(account);
        GusApplication.unlock();
        assertTrue(AuthManager.handleAccountChange(app));
        assertNull(AuthManager.getUserCursor(app));
        assertEquals(app.getString(R.string.signed_out_message), ShadowToast.getTextOfLatestToast());
        // With the clock at t, the earliest task scheduled on the main looper must be at t + 3000
        // ms or later, so anything posted sooner fails the check.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                >= SystemClock.uptimeMillis() + 3000);
        // Lock and unlock are static calls, so the state they set is put back before another test
        // runs.
        GusApplication.lock();
    }

    /**
     * Adds a minimal history row through the provider with the given user id, zero timestamps and
     * the short URL.
     */
    private void insertUrl(int userId, String shortUrl) {
        ContentValues values = new ContentValues();
        values.put("_user_id", userId);
        values.put("_last_update", 0L);
        values.put(UrlsTable.CREATED, 0L);
        values.put(UrlsTable.SHORT_URL, shortUrl);
        app.getContentResolver().insert(UrlsTable.CONTENT_URI, values);
    }
}
