/*
 * A stand-in for Google Play services' GoogleAuthUtil. Sign-in needs the device's Play services,
 * which do not run here; this gives each account a fixed token instead. Only the calls the app
 * makes are provided.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * The same account name always gets the same token ("oauth-" + accountName), because the
     * replacement server reads the token as the name of the user. An empty name is refused.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        return "oauth-" + accountName;
    }

    /**
     * No token is cached outside the app, so there is nothing to clear here.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
