/*
 * Static helpers and a JUnit rule for Robolectric tests that run the app against a local server.
 * Before each test, ServerRule clears the service singletons by reflection, starts a
 * ShortenerServer on a free port and publishes its base URL in the gus.api.host property;
 * afterwards it clears the property and stops the server. The other helpers set up the device
 * (account, permission, signed-in user, browser) and drive the app: tap sends a touch pair,
 * runStartedServices runs queued IntentServices in order, and waitFor idles the main looper until
 * a condition holds. startRefusingServer repoints gus.api.host at a server with a fixed status.
 */
package com.garleto.googleurlshortener;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.AppUsersTable;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import urlshortener.server.ShortenerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the replacement server that gus.api.host points at, the device's
 * accounts and permissions, a signed-in user, and a host that runs the IntentServices the app
 * starts.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each test's start, as a fresh process would have it: the app's singletons forgotten, and a
     * replacement server started on a free port with the app pointed at it (gus.api.host); the
     * server is stopped after the test.
     */
    public static final class ServerRule extends ExternalResource {
        private ShortenerServer server;

        @Override
        protected void before() throws IOException, ReflectiveOperationException {
            // Cleared first, so the first getInstance in this test builds each singleton with this
            // test's application.
            resetSingletons();
            // Port 0 lets the system pick a free port; getBaseUrl reports the one chosen.
            server = new ShortenerServer(0);
            server.start();
            System.setProperty("gus.api.host", server.getBaseUrl());
            // AsyncTasks run on the calling thread; their results are posted to the main looper.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }

        @Override
        protected void after() {
            // The property is cleared before the server stops, so a later read no longer finds
            // this server's address.
            System.clearProperty("gus.api.host");
            server.stop();
        }

        public String getBaseUrl() {
            return server.getBaseUrl();
        }

        /** Shortens a long URL on the server as the given user, and returns the short URL. */
        public String shorten(String email, String longUrl) throws IOException {
            HttpURLConnection post = (HttpURLConnection)
                    new URL(server.getBaseUrl() + "/urlshortener/v1/url").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            // The same token signIn saves for the app, so the URL is shortened as that user.
            post.setRequestProperty("Authorization", "OAuth " + tokenOf(email));
            post.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = post.getOutputStream()) {
                // longUrl goes into the JSON unescaped, so it must hold no quote or backslash.
                out.write(("{\"longUrl\":\"" + longUrl + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for an error status, so a refused request fails
            // the test here.
            try (InputStream in = post.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // (?s) lets .* cross line breaks, and the greedy prefix makes the last "id" field
                // win: a body of {"kind":"k","id":"abc"} gives abc. A body without an id is
                // returned whole.
                return body.replaceFirst("(?s).*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            }
        }
    }

    /**
     * Forgets the app's singletons an earlier test left in this JVM (they hold that test's
     * application and its pending request ids), as a fresh process would start.
     */
    private static void resetSingletons() throws ReflectiveOperationException {
        for (String name : new String[]{"HistoryServiceHelper", "ShortenServiceHelper", "HistoryLoader",
                "PublicAnalyticsRequester", "PublicAnalyticsManager", "AnalyticsRequester", "AnalyticsFetcher",
                "ShortenUrlManager"}) {
            // Each named class must exist in the service package with a static field called
            // instance, or the test fails before the server starts.
            Field instance = Class.forName("com.garleto.googleurlshortener.service." + name)
                    .getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Puts a "com.google" account on the device. */
    public static Account addAccount(String email) {
        Account account = new Account(email, "com.google");
        // The account goes into Robolectric's shadow AccountManager for the test application.
        shadowOf(AccountManager.get(app())).addAccount(account);
        return account;
    }

    public static void grantAccountsPermission() {
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** The token the Play-services stand-in gives for an account, which names the user on the server. */
    public static String tokenOf(String email) {
        return "oauth-" + email;
    }

    /** The state sign-in leaves: the account on the device, the permission, the user row and token. */
    public static void signIn(String email) {
        addAccount(email);
        grantAccountsPermission();
        ContentValues values = new ContentValues();
        values.put(AppUsersTable.EMAIL, email);
        // Written through the app's content resolver, so the app's own provider stores the user
        // row.
        app().getContentResolver().insert(AppUsersTable.CONTENT_URI, values);
        AuthManager.saveToken(app(), tokenOf(email));
    }

    /** Puts an app on the device whose activity opens http and https links; returns its filter. */
    public static IntentFilter addBrowser(ComponentName activity) {
        PackageManager pm = app().getPackageManager();
        // The activity is registered first so the filter can attach to it, letting an http or
        // https VIEW intent resolve to this browser.
        shadowOf(pm).addActivityIfNotPresent(activity);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(activity, web);
        return web;
    }

    /** A finger tap in the middle of the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Both events land in the middle of the view with no meta state, the up 50 ms after the
        // down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click is posted on the up event, so the looper is idled to deliver it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs, as the host would, every IntentService the app has started, including those started
     * while running, and lets the main looper deliver what they post or broadcast.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        Intent intent;
        // getNextStartedService takes intents off the queue, so services started while one runs
        // are found on later turns.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a binding to another app's service, such as a browser's Custom Tabs
            }
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            // Each service runs its whole life on this thread: create, this one intent, then
            // destroy.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            // Idled after each service, so what it posts or broadcasts arrives before the next one
            // runs.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Starts a server that answers every request under the path with the status in
     * {@code status[0]} and no body, keeping each request's Authorization header in {@code tokens},
     * and points the app at it.
     */
    public static HttpServer startRefusingServer(String path, int[] status, List<String> tokens) throws IOException {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // status[0] is read on every request, so a test can change it between calls.
        refusing.createContext(path, exchange -> {
            // getFirst gives null when a request has no Authorization header, so tokens can hold
            // nulls.
            tokens.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        refusing.start();
        // ServerRule's after() clears this property; stopping the returned server is left to the
        // caller.
        System.setProperty("gus.api.host", "http://127.0.0.1:" + refusing.getAddress().getPort());
        return refusing;
    }

    /**
     * Lets the main looper run until the condition holds, for work the app does on other threads
     * (the support library's loaders, Glide). Fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time is used, so time spent on other threads counts toward the limit.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The short sleep gives worker threads real time to finish before the next idle.
            Thread.sleep(20);
        }
    }
}
