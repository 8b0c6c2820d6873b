package com.garleto.googleurlshortener.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.AnalyticsTable;
import com.garleto.googleurlshortener.model.AppUsersTable;
import com.garleto.googleurlshortener.model.ClicksTable;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.network.HttpRequest;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.notification.NotificationHelper;
import com.garleto.googleurlshortener.util.permission.PermissionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * AuthManager handles the signed-in user, its OAuth token, and checks that the
 * Google account of that user still exists on the device.
 */
public class AuthManager implements Authenticator {

    private static final String TAG = AppUtils.logTagOf(AuthManager.class);

    /**
     * OAuth2 scope of the URL shortener API.
     */
    public static final String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/urlshortener";

    /**
     * Created on the first getInstance call. All methods are static, so the instance serves only
     * as the Authenticator.
     */
    private static AuthManager instance;

    private AuthManager() {
    }

    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * Returns the stored token of the current user. If none is stored and {@code fetch}
     * is true, a new one is fetched from Google and saved.
     */
    public static String getAuthToken(Context context, boolean fetch) throws AuthException, IOException {
        String authToken;

        // Null means no user row. Otherwise the cursor sits on that row, and the finally block
        // below closes it on every path.
        Cursor cursor = getUserCursor(context);
        if (cursor == null) {
            throw new AuthException("No user found.");
        }

        try {
            int columnIndex = cursor.getColumnIndexOrThrow("token");
            String token = cursor.getString(columnIndex);

            // If there is already a token stored, return that rather than going out to the servers for a new one
            if (!TextUtils.isEmpty(token)) {
                return token;
            }

            // Without fetch, an empty stored token gives null rather than an exception.
            if (!fetch) {
                return null;
            }

            // Try to fetch the token from Google.
            columnIndex = cursor.getColumnIndexOrThrow("email");
            String email = cursor.getString(columnIndex);
            // Each failure is rethrown as AuthException or IOException with the type name prefixed
            // to the message. The original cause is not attached.
            try {
                authToken = GoogleAuthUtil.getToken(context, email, AUTH_SCOPE);
                saveToken(context, authToken);
            } catch (UserRecoverableAuthException e) {
                throw new AuthException("UserRecoverableAuthException: " + e.getMessage());
            } catch (IOException e) {
                throw new IOException("IOException: " + e.getMessage());
            } catch (GoogleAuthException e) {
                throw new AuthException("GoogleAuthException: " + e.getMessage());
            } catch (IllegalStateException e) {
                throw new AuthException("IllegalStateException: " + e.getMessage());
            }
        } finally {
            cursor.close();
        }

        return authToken;
    }

    /**
     * Clears the authorization token of the current user, both at Google and locally.
     */
    public static void invalidateToken(Context context) {
        try {
            // The stored token is read without fetching, so this can be null when none is saved.
            String authToken = getAuthToken(context, false);
            GoogleAuthUtil.invalidateToken(context, authToken);
            // The local token is cleared only after the Google call returns. On failure the stored
            // token stays.
            saveToken(context, null);
        } catch (AuthException e) {
            Log.e(TAG, "invalidateToken: invalidateToken failed", e);

        } catch (IOException e) {
            Log.e(TAG, "invalidateToken: invalidateToken failed", e);
        }
    }

    /**
     * Saves the authorization token for the current user.
     */
    public static void saveToken(Context context, String token) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        // token_updated is stamped with the current time, even when the token is cleared to null.
        values.put("token_updated", new Date().getTime());

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = getUserCursor(context);
        if (cursor == null) {
            throw new IllegalStateException("Can't update token, can't retrieve user.");
        }

        // Updates the single stored user, matched by its _id.
        resolver.update(
                AppUsersTable.CONTENT_URI,
                values,
                "_id=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))});

        cursor.close();
    }

    /**
     * Signs out the current user by clearing stored credentials,
     * clearing existing data, and going out to the backend to invalidate the
     * current access token.
     */
    public static boolean signOut(Context context) {
        // Returns false when nobody is signed in.
        Cursor userCursor = getUserCursor(context);
        if (userCursor == null) {
            return false;
        }

        // cancel upcoming sync
        AccountSyncHelper.cancelAutoSync(getAccount(context));

        // Sync cancel and token invalidation must run before the batch. Both look up the user row,
        // which the batch deletes.
        invalidateToken(context);

        // delete app data owned by user to sign out.
        int oldUserId = userCursor.getInt(userCursor.getColumnIndexOrThrow("_id"));
        // The user's URLs, analytics, clicks and finally the user row are deleted in one batch.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(
                ContentProviderOperation
                        .newDelete(UrlsTable.CONTENT_URI)
                        .withSelection(
                                "_user_id=?",
                                new String[]{String.valueOf(oldUserId)})
                        .build());

        ops.add(
                ContentProviderOperation
                        .newDelete(AnalyticsTable.CONTENT_URI)
                        .withSelection(
                                "_user_id=?",
                                new String[]{String.valueOf(oldUserId)})
                        .build());

        ops.add(
                ContentProviderOperation
                        .newDelete(ClicksTable.CONTENT_URI)
                        .withSelection(
                                "_user_id=?",
                                new String[]{String.valueOf(oldUserId)})
                        .build());

        ops.add(
                ContentProviderOperation
                        .newDelete(AppUsersTable.CONTENT_URI)
                        .withSelection(
                                "_id=?",
                                new String[]{String.valueOf(oldUserId)})
                        .build());

        ContentResolver resolver = context.getContentResolver();
        try {
            // On failure this returns false and the preferences below are kept, though the token
            // is already invalidated.
            resolver.applyBatch("com.garleto.googleurlshortener.provider", ops);
        } catch (RemoteException ex) {
            Log.e(TAG, "signoutUser: invalidateToken failed", ex);
            return false;
        } catch (OperationApplicationException ex) {
            Log.e(TAG, "signoutUser: invalidateToken failed", ex);
            return false;
        } finally {
            userCursor.close();
        }

        // Sync paging state is cleared only after the data is deleted, so the next user's sync
        // starts from scratch.
        PrefsHelper.removeByResId(context,
                "SettingsActivity",
                R.string.key_sync_history_displayed_next_page_token);

        PrefsHelper.removeByResId(context,
                "SettingsActivity",
                R.string.key_sync_history_displayed_oldest);

        PrefsHelper.removeByResId(context,
                "SettingsActivity",
                R.string.key_sync_history_last_updated);

        return true;
    }

    /**
     * Check if any Google account on the device matches the account saved in the
     * app, i.e. the account that "owns" the URLs and history in
     * the local DB.
     *
     * @param context Calling activity context
     * @return {@code true} if signed out, {@code false} otherwise
     */
    public static boolean handleAccountChange(Context context) {
        String email = AuthManager.getInstance().getEmail(context);
        Account account = AuthManager.getInstance().getAccount(context);

        // user is not currently signed in
        if (TextUtils.isEmpty(email) || account == null) {
            return false;
        }

        AuthStatus authStatus = account == null
                ? null
                : AuthManager.getInstance().checkAccountStatus(context, account);

        if (authStatus == AuthStatus.TRUE) {
            return false;
        }

        // A missing permission never signs out. An unlocked activity is asked to handle it;
        // otherwise a notification is shown.
        if (authStatus == AuthStatus.UNKNOWN_MISSING_PERMISSION) {
            if (GusApplication.isUnlocked()
                    && context instanceof BaseActivity) {

                ((BaseActivity) context).showPermissionRationale();

            } else {
                NotificationHelper.showMissingPermissionError(context);
            }

            return false;
        }

        // account was removed or changed.
        // sign out the user
        boolean success = AuthManager.getInstance().signOut(context);
        if (success) {
            // When unlocked, the app shows a toast and is killed once the long toast (3.5 s) has
            // been seen. Otherwise the user is told by notification.
            if (GusApplication.isUnlocked()) {
                AppUtils.showToast(context.getString(R.string.signed_out_message));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.killApp();
                    }
                }, 3500);

            } else {
                NotificationHelper.showAccountError(context);
            }

        }

        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void authenticate(HttpRequest request, Context context) throws AuthException, IOException {
        // A missing token is fetched here, so this can throw AuthException or IOException before
        // any request is sent.
        request.addHeader("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
        request.addHeader("Authorization", "OAuth " + getAuthToken(context, true));
    }

    public enum AuthStatus {
        TRUE,
        FALSE,
        UNKNOWN_MISSING_PERMISSION;
    }

    /**
     * FALSE when there is no user row, an empty email, an empty token or no account. Otherwise the
     * device accounts decide. Every early return closes the cursor.
     */
    public static AuthStatus getAccountStatus(Context context) {
        Cursor userCursor = getUserCursor(context);
        if (userCursor == null) {
            return AuthStatus.FALSE;
        }

        if (TextUtils.isEmpty(userCursor.getString(userCursor.getColumnIndex("email")))) {
            userCursor.close();
            return AuthStatus.FALSE;
        }

        if (TextUtils.isEmpty(userCursor.getString(userCursor.getColumnIndex("token")))) {
            userCursor.close();
            return AuthStatus.FALSE;
        }

        userCursor.close();

        Account account = getAccount(context);
        return (account == null) ? AuthStatus.FALSE : checkAccountStatus(context, account);
    }

    /**
     * The caller owns the returned cursor and must close it. Null means the users table is empty.
     */
    public static Cursor getUserCursor(Context context) {
        ContentResolver resolver = context.getContentResolver();

        // Only one user is stored at a time.
        Cursor cursor = resolver.query(AppUsersTable.CONTENT_URI, null, null, null, null);

        if (cursor.moveToFirst()) {
            return cursor;

        } else  // if there is no user, return null
        {
            cursor.close();
            return null;
        }
    }

    /**
     * Null when there is no user. The stored email itself may also be null or empty.
     */
    public static String getEmail(Context context) {
        Cursor cursor = getUserCursor(context);
        if (cursor == null) {
            return null;
        }
        String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        cursor.close();

        return email;
    }

    /**
     * Convenience method for retrieving a handle to an Android
     * {@link Account} object for the existing user. If the user does not exist,
     * null is returned.
     */
    public static Account getAccount(Context context) {
        String email = getEmail(context);
        if (email == null) {
            return null;
        }

        // The account type must match the "com.google" type that checkAccountStatus lists.
        return new Account(email, "com.google");
    }

    /**
     * Returns FALSE if a Google account with a name exactly equal to the user's Google
     * account name cannot be found on the device, UNKNOWN_MISSING_PERMISSION if the
     * accounts can't be read.
     */
    private static AuthStatus checkAccountStatus(Context context, Account account) {
        // read current user permissions
        if (PermissionManager.getInstance().recordDeniedPermissions(context, AppConstants.REQUIRED_PERMISSIONS)
                && !PermissionManager.getInstance().hasDeniedPermissions(context, AppConstants.REQUIRED_PERMISSIONS)) {

            String.format("checkAccountExistsOnDevice: %s permissions was granted, checking accounts.",
                    AppConstants.REQUIRED_PERMISSIONS.toString());

        } else {
            return AuthStatus.UNKNOWN_MISSING_PERMISSION;
        }

        boolean accountExists = false;

        AccountManager accountManager = AccountManager.get(context);
        Account[] existingAccounts = accountManager.getAccountsByType("com.google");

        for (Account existingAccount : existingAccounts) {
            if (TextUtils.equals(account.name, existingAccount.name)) {
                accountExists = true;
                break;
            }
        }
        return accountExists ? AuthStatus.TRUE : AuthStatus.FALSE;
    }

    /**
     * Returns the local ID of the current user.
     */
    public static int getUserId(Context context) throws AuthException {
        // Throws instead of returning a sentinel when no user is stored.
        Cursor cursor = getUserCursor(context);
        if (cursor == null) {
            throw new AuthException("no user found");
        }

        int index = cursor.getColumnIndexOrThrow("_id");
        int userId = cursor.getInt(index);
        cursor.close();
        return userId;
    }

    /**
     * AuthException will be thrown when attempting to fetch the user's account
     * name or token when the user is signed out of the app or has not yet
     * signed in.
     */
    public static final class AuthException extends Exception {
        public AuthException(String message) {
            super(message);
        }
    }

}
