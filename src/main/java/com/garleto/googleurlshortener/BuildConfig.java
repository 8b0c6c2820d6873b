package com.garleto.googleurlshortener;

/**
 * Build constants that the Android Gradle plugin would generate; this build writes them by hand.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
