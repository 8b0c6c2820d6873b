/*
 * Fetches an OAuth token for an account name in the background, saves it through AuthManager, and
 * turns the outcome into an AuthResult code with an optional extra. The dialog field must be set
 * before execute, because the background work uses its context. Sync for the account is turned on
 * or off by the outcome, and the task is padded to last 1 to 1.5 seconds. On completion it
 * dismisses the dialog if it is resumed, clears the dialog's task reference and hands the result
 * pair to the dialog's listener.
 */
package com.garleto.googleurlshortener.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.ui.AuthDialogFragment;
import com.garleto.googleurlshortener.ui.AuthDialogFragment.AuthResult;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class TokenFetchTask extends AsyncTask<String, Void, Pair<AuthResult, Object>> {

    private static final String TAG = AppUtils.logTagOf(TokenFetchTask.class);

    public AuthDialogFragment dialog;

    @Override
    protected Pair<AuthResult, Object> doInBackground(String... params) {
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(Pair<AuthResult, Object> result) {
        // Without a dialog, the result is not delivered anywhere.
        if (dialog == null) {
            Log.w(TAG, "onPostExecute: skipped. No listener.");
            return;
        }
        if (dialog.isResumed()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not resumed, so the dialog no longer points at a
        // finished task.
        dialog.authTask = null;
        if (dialog.listener != null) {
            dialog.listener.onAuthResult(result);
        }
    }

    /**
     * Gets an authentication token from Google and handles any
     * GoogleAuthException that may occur.
     */
    private Pair<AuthResult, Object> fetchToken(String... args) {
        // Only the first parameter is used. Passing no parameters is the same as passing an empty
        // name.
        String accountName = args.length == 0 ? null : args[0];
        AuthResult code = null;
        Object extra = null;

        long start = new Date().getTime();

        if (TextUtils.isEmpty(accountName)) {
            // A missing name fails at once with no request to Google, and extra stays null.
            code = AuthResult.ACTION_REQUIRED_ACCOUNT_NOT_FOUND;

        } else {
            try {

                String token = GoogleAuthUtil.getToken(dialog.getContext(), accountName, AuthManager.AUTH_SCOPE);
                AuthManager.getInstance().saveToken(dialog.getContext(), token);
                code = AuthResult.SUCCESS;

            } catch (GooglePlayServicesAvailabilityException playEx) {
                code = AuthResult.ACTION_REQUIRED_GOOGLE_PLAY_SERVICES_UNAVAILABLE;
                // extra holds the Play services status code, so the listener can offer a fix.
                extra = playEx.getConnectionStatusCode();

            } catch (UserRecoverableAuthException recoverableException) {
                code = AuthResult.ACTION_REQUIRED_USER_RECOVERABLE_EXCEPTION;
                Intent intent = recoverableException.getIntent();
                if (intent != null) {
                    // A copy of the recovery intent is passed back so the listener can start it
                    // and let the user resolve the error.
                    extra = new Intent(intent);
                }

            } catch (GoogleAuthException authEx) {
                code = AuthResult.ERROR_AUTHENTICATION;

            } catch (IOException transientEx) {
                // network or server error
                code = AuthResult.ERROR_IO;

            } catch (IllegalStateException ilstEx) {
                // An IllegalStateException is reported the same way as a GoogleAuthException.
                code = AuthResult.ERROR_AUTHENTICATION;
            }
        }

        // Sync is enabled only on success and disabled on every failure. A missing or empty name
        // skips this call.
        boolean enable = code == AuthResult.SUCCESS;
        if (!TextUtils.isEmpty(accountName)) {
            AccountSyncHelper.enableSyncForAccountName(dialog.getContext(),
                    accountName, enable);
        }

        long end = new Date().getTime();
        long duration = end - start;

        // make the task last between 1 and 1.5 seconds in total
        long randomPeriod = 1000 + new Random().nextInt(500);
        // For example, a 300 ms fetch with a 1200 ms target sleeps 900 ms. A fetch longer than the
        // target gives a negative delta and no sleep.
        long delta = randomPeriod - duration;
        if (delta > 0) {
            try {
                Thread.sleep(delta);
            } catch (InterruptedException e) {
                // don't care
                Log.w(TAG, "doInBackground: sleep failed. Not a big deal");
            }
        }

        // extra is null unless the Play services or recoverable-exception branch set it.
        return new Pair<>(code, extra);
    }


}
