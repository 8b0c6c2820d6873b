/*
 * Adds credentials to an HTTP request; AuthManager adds the OAuth headers.
 */
package com.garleto.googleurlshortener.auth;

import android.content.Context;

import com.garleto.googleurlshortener.network.HttpRequest;

import java.io.IOException;

public interface Authenticator {
    void authenticate(HttpRequest request, Context context) throws AuthManager.AuthException, IOException;
}
