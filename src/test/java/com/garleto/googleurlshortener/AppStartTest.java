/*
 * Robolectric test that launches the app with no account signed in. It checks that the launcher
 * intent names HomeActivity, yet the launch ends on LoginActivity with its sign-in button showing.
 */
package com.garleto.googleurlshortener;

import android.app.Activity;

import com.garleto.googleurlshortener.ui.home.HomeActivity;
import com.garleto.googleurlshortener.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginScreenWithoutSignedInUser() throws Exception {
        assertEquals(HomeActivity.class.getName(), StartApp.launcherIntent().getComponent().getClassName());

        // Neither ServerRule nor signIn runs here, so the device has no user.
        Activity shown = StartApp.launch(StartApp.launcherIntent());

        assertTrue(shown instanceof LoginActivity);
        assertTrue(shown.findViewById(R.id.sign_in_button).isShown());
    }
}
