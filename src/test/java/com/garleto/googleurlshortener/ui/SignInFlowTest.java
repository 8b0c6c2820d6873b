/*
 * Drives LoginActivity and HomeActivity through BaseActivity's sign-in handling: the GET_ACCOUNTS
 * permission request, its rationale dialog, and the reaction to each AuthDialogFragment result.
 * Permission answers are given by calling onRequestPermissionsResult directly, after setting
 * whether the package manager would show a rationale; that setting is how a one-time denial is
 * told apart from a permanent one. The rationale dialog is found by its fragment tag and clicked
 * through its AlertDialog buttons. The main looper is idled around each step so dialogs and
 * fragment transactions have run. setUp adds the account to the device before each test.
 */
package com.garleto.googleurlshortener.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Pair;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.AppUsersTable;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.ui.home.HomeActivity;
import com.garleto.googleurlshortener.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BaseActivity's sign-in rules as the login and home screens use them: the permission rationale
 * and its buttons, and what each auth result leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    /**
     * Used to check that signing out turned automatic sync off for the account.
     */
    private static final String AUTHORITY = "com.garleto.googleurlshortener.provider";

    private final Application app = AppTestSupport.app();

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.addAccount("user@example.com");
    }

    @Test
    public void deniedPermissionKeepsUserOutWithRationale() {
        // setup() takes the activity through create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Denied once: asking again is still allowed, so the rationale's Continue asks again.
        ShadowActivity.PermissionsRequest first = signInAndAnswer(login, true);
        // No authentication fragment was added after the denial, so sign-in did not go on.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("AUTHENTICATE_FRAGMENT_TAG"));
        login.findViewById(R.id.sign_in_button).performClick();
        clickRationale(login, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest second = shadowOf(login).getLastRequestedPermission();
        // A new request object shows that Continue asked for the permission again.
        assertNotSame(first, second);

        // Denied for good: Continue can only send the user to the app's settings.
        answer(login, second, false);
        login.findViewById(R.id.sign_in_button).performClick();
        clickRationale(login, DialogInterface.BUTTON_POSITIVE);
        // The same request object: after a permanent denial, Continue did not ask again.
        assertSame(second, shadowOf(login).getLastRequestedPermission());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(login).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.permission_rationale_app_info_instructions),
                ShadowToast.getTextOfLatestToast());
        // The user stays signed out and the login screen stays open.
        assertEquals(AuthManager.AuthStatus.FALSE, AuthManager.getAccountStatus(app));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rationaleSignOutRemovesUserAndFinishes() {
        AppTestSupport.signIn("user@example.com");
        Account account = new Account("user@example.com", "com.google");
        // Turned on here so the test can show that signing out turns it off.
        AccountSyncHelper.enableSync(app, account);
        // With the permission denied before the home screen starts, it shows the rationale on
        // launch.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog rationale = clickRationale(home, DialogInterface.BUTTON_NEGATIVE);

        // On this screen the rationale's negative button is Sign out.
        assertEquals(app.getString(R.string.action_sign_out),
                rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // No user row is left after signing out.
        assertNull(AuthManager.getUserCursor(app));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertTrue(home.isFinishing());
    }

    @Test
    public void failedAuthResultsEndSignIn() {
        // A raw Pair array, so the loop variable is an unchecked conversion; both plain errors
        // must end with the failure toast and a finishing activity.
        for (Pair<AuthDialogFragment.AuthResult, Object> result : new Pair[]{
                Pair.create(AuthDialogFragment.AuthResult.ERROR_IO, null),
                Pair.create(AuthDialogFragment.AuthResult.ERROR_AUTHENTICATION, null)}) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.onAuthResult(result);
            assertSignInFailed(login);
        }

        // The Play-services dialog cancelled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onAuthResult(Pair.create(
                AuthDialogFragment.AuthResult.ACTION_REQUIRED_GOOGLE_PLAY_SERVICES_UNAVAILABLE, (Object) 2));
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());
        playServices.cancel();
        // Lets the cancel handling posted to the main thread run before the check.
        ShadowLooper.idleMainLooper();
        assertSignInFailed(login);

        // The account picker cancelled.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onAuthResult(Pair.create(AuthDialogFragment.AuthResult.ACTION_REQUIRED_ACCOUNT_NOT_FOUND, null));
        // Account-not-found starts the account picker for a result; answering RESULT_CANCELED ends
        // sign-in without storing a user.
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertSignInFailed(login);
        assertNull(AuthManager.getUserCursor(app));
    }

    @Test
    public void recoveredAuthErrorResumesSignIn() {
        AppTestSupport.grantAccountsPermission();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The picked account is stored; its token then needs the user's consent.
        ContentValues user = new ContentValues();
        // Stored directly in AppUsersTable, as picking the account would have done.
        user.put(AppUsersTable.EMAIL, "user@example.com");
        app.getContentResolver().insert(AppUsersTable.CONTENT_URI, user);
        // Only the recovery intent's action is set; the test checks that it is started for a
        // result.
        Intent recovery = new Intent("com.google.android.gms.auth.RECOVER");

        login.onAuthResult(Pair.create(
                AuthDialogFragment.AuthResult.ACTION_REQUIRED_USER_RECOVERABLE_EXCEPTION, (Object) recovery));
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The test fixes the request code the activity uses for recovery; receiveResult answers
        // that request.
        assertEquals(1002, started.requestCode);
        // RESULT_OK resumes sign-in, which ends with status TRUE, HomeActivity started and the
        // login screen finishing.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(AuthManager.AuthStatus.TRUE, AuthManager.getAccountStatus(app));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Taps sign-in and answers the permission request with a denial. */
    private ShadowActivity.PermissionsRequest signInAndAnswer(Activity activity, boolean canAskAgain) {
        activity.findViewById(R.id.sign_in_button).performClick();
        // The request made by the click, returned so callers can compare it with later ones.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answer(activity, request, canAskAgain);
        return request;
    }

    private void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean canAskAgain) {
        // Sets whether shouldShowRequestPermissionRationale returns true; on Android, false after
        // a denial means the user chose not to be asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.GET_ACCOUNTS, canAskAgain);
        // The answer is always a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    /** Finds the shown rationale dialog and taps one of its buttons. */
    private AlertDialog clickRationale(BaseActivity activity, int button) {
        // Idles first so the dialog fragment added by the last click is attached before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        AlertDialogFragment fragment = (AlertDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MISSING_PERMISSION_FRAGMENT_TAG");
        // Assumes the rationale fragment's dialog is an AppCompat AlertDialog; a different dialog
        // type fails with ClassCastException.
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private void assertSignInFailed(Activity activity) {
        // Failure means the sign_in_failed toast and a finishing activity.
        assertEquals(app.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
