/*
 * Follows a first sign-in through the real activities, with Robolectric's shadows acting for the
 * user and the system. HomeActivity is launched and must hand on to LoginActivity. The permission
 * request and the account picker are then answered by hand, and the resulting start of
 * HomeActivity is built and set up. Next the device account is removed while the app is in the
 * background. The account-change broadcast must then clear the user, turn sync off and post the
 * account-error notification. Each step reads the next started activity or request from the
 * shadows, so the calls follow the order a device would deliver.
 */
package com.garleto.googleurlshortener.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.ui.home.HomeActivity;
import com.garleto.googleurlshortener.ui.login.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in job from the app's start: login gate, GET_ACCOUNTS request, Play-services check,
 * account picker, token, sync, home; then the account removed from the device signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {

    /**
     * Sync state is read for this provider authority.
     */
    private static final String AUTHORITY = "com.garleto.googleurlshortener.provider";

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    @Test
    public void signInThenAccountRemovedSignsOut() throws Exception {
        Application app = AppTestSupport.app();
        // The account is on the device before launch, so the name the picker returns matches an
        // existing account.
        Account account = AppTestSupport.addAccount("user@example.com");

        // The launcher activity hands on to the login screen.
        Activity launched = Robolectric.buildActivity(HomeActivity.class, StartApp.launcherIntent())
                .create().get();
        // Only create() runs; the finishing home has recorded the start of login, which is read
        // next.
        assertTrue(launched.isFinishing());
        // setup() runs the full create-to-resume lifecycle, so the sign-in button works.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        LoginActivity activity = login.get();

        // Sign in: GET_ACCOUNTS is asked for and granted.
        activity.findViewById(R.id.sign_in_button).performClick();
        // The shadow records the last requestPermissions call; its request code, 2, is what the
        // result is delivered with.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        // The shadow grant comes before the callback, so permission checks the activity makes
        // agree with the GRANTED result.
        AppTestSupport.grantAccountsPermission();
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the work posted after the permission result, which ends with the picker being
        // started for a result.
        ShadowLooper.idleMainLooper();

        // No user yet: the account picker is shown; the user picks the device's account.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's result must come back under this request code, 1001.
        assertEquals(1001, picker.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // Paused while the picker is on top and resumed after the result, in the order a device
        // delivers onActivityResult.
        login.pause();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        login.resume();
        // Runs the work posted after the pick, so the checks below see its outcome.
        ShadowLooper.idleMainLooper();

        // Signed in: user row with the token, sync on for the account, the home screen shown.
        assertEquals("user@example.com", AuthManager.getEmail(app));
        assertEquals(AppTestSupport.tokenOf("user@example.com"), AuthManager.getAuthToken(app, false));
        assertEquals(AuthManager.AuthStatus.TRUE, AuthManager.getAccountStatus(app));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // Login finished itself, and the next start it recorded is home.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<HomeActivity> home =
                Robolectric.buildActivity(HomeActivity.class, next).setup();
        // Home now stays, unlike at launch, because the user is signed in.
        assertFalse(home.get().isFinishing());

        // The user leaves the app; the account is removed from the device.
        home.pause().stop();
        AccountManager.get(app).removeAccountExplicitly(account);
        // Sent after the removal, so the receiver finds the account already gone.
        app.sendBroadcast(new Intent(AccountManager.ACTION_ACCOUNT_REMOVED));
        ShadowLooper.idleMainLooper();

        assertNull(AuthManager.getUserCursor(app));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // With no activity shown, the sign-out is reported through the account-error notification.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_account_error));
    }
}
