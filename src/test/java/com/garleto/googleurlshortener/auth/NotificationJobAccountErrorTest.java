/*
 * Drives the locked-app path of account errors. A signed-in user opens home, which starts the
 * app's services, and then leaves it. Account-change broadcasts are then sent while no activity is
 * resumed. After each step the shadow NotificationManager is read under the shared account-error
 * id to see which title that one slot holds. Restarting and resuming HomeActivity is used to see
 * the slot cleared. The ServerRule field is a JUnit rule, so it wraps the test.
 */
package com.garleto.googleurlshortener.auth;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garleto.googleurlshortener.AppTestSupport;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.StartApp;
import com.garleto.googleurlshortener.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account-error and missing-permission notifications that AuthManager.handleAccountChange
 * posts while the app is locked, and their clearing when an activity resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobAccountErrorTest {

    /**
     * The email the user signs in with; getEmail must keep returning it while the permission is
     * missing.
     */
    private static final String EMAIL = "user@example.com";

    @Rule
    public final AppTestSupport.ServerRule server = new AppTestSupport.ServerRule();

    /**
     * While locked, a revoked GET_ACCOUNTS posts the missing-permission notification and keeps the
     * user signed in; resuming the app clears it. A removed account then posts the signed-out
     * notification in the same slot, at high priority, and signs the user out.
     */
    @Test
    public void accountProblemsWhileLockedAreNotifiedAndResumeClearsThem() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn(EMAIL);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                StartApp.launcherIntent()).setup();
        // Lets the services that home started finish before the app is left.
        AppTestSupport.runStartedServices();
        // Pausing and stopping home leaves no activity resumed, which is the state the
        // notifications are posted in.
        home.pause().stop();

        // With GET_ACCOUNTS denied, the device's accounts can't be read, so the change can't be
        // judged and the sign-in is kept.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // The broadcast is delivered on the main looper; idling runs the receiver before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.notification_missing_permission_title), title(accountError()));
        assertEquals(EMAIL, AuthManager.getEmail(app));

        AppTestSupport.grantAccountsPermission();
        // Resuming home removes the notification under that id, so the shadow returns null.
        home.restart().resume();
        assertNull(accountError());

        home.pause().stop();
        // The account is taken off the shadow AccountManager before the broadcast, so the handler
        // finds it gone rather than unreadable.
        AccountManager.get(app).removeAccountExplicitly(AuthManager.getAccount(app));
        app.sendBroadcast(new Intent(AccountManager.ACTION_ACCOUNT_REMOVED));
        ShadowLooper.idleMainLooper();
        // Same id as the missing-permission notice, so the signed-out notice replaces it in the
        // one slot.
        Notification signedOut = accountError();
        assertEquals(app.getString(R.string.notification_signed_out_title), title(signedOut));
        assertEquals(NotificationCompat.PRIORITY_HIGH, signedOut.priority);
        assertNull(AuthManager.getEmail(app));
    }

    private static Notification accountError() {
        NotificationManager manager = (NotificationManager) AppTestSupport.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under that id, which the assertNull checks rely on.
        return shadowOf(manager).getNotification(R.id.notification_account_error);
    }

    private static String title(Notification n) {
        // Reads the content title the builder stored in the notification's extras.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
