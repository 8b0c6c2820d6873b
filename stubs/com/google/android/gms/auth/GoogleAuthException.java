/*
 * A stand-in for Google Play services' GoogleAuthException: the failure GoogleAuthUtil.getToken
 * reports when no token can be issued.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
