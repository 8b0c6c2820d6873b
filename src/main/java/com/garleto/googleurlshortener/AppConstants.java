/*
 * Holds app-wide constants: the permissions needed to read device accounts, a seven-day cache
 * length and a check for custom error codes.
 */
package com.garleto.googleurlshortener;

import android.Manifest;

import java.util.concurrent.TimeUnit;

public abstract class AppConstants {

    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.GET_ACCOUNTS
    };

    public static final class ResultCodes {
        public static boolean isCustomErrorCode(int result) {
            // Only -5 through -1 count as custom codes.
            return result >= -5 && result < 0;
        }
    }

    public static final long CACHE_DURATION_MILLIS = TimeUnit.DAYS.toMillis(7);
}
