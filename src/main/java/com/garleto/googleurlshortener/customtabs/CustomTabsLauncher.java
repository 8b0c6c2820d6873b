package com.garleto.googleurlshortener.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.garleto.googleurlshortener.util.AppUtils;

import org.chromium.customtabsclient.shared.KeepAliveService;
import org.chromium.customtabsclient.shared.ServiceConnectionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for Custom Tabs. Holds the connection to the custom tabs service
 * and unbinds from it.
 */
public class CustomTabsLauncher {

    public static final String TAG = AppUtils.logTagOf(CustomTabsLauncher.class);

    /**
     * The keep-alive extra is set on the built intent before the URL is launched.
     */
    public static void launchCustomTab(Activity activity, Uri url, CustomTabsIntent.Builder builder) {
        final CustomTabsIntent customTabsIntent = builder.build();

        // Keep the connection to the custom tabs service alive.
        customTabsIntent.intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE",
                new Intent().setClassName(
                        activity.getPackageName(),
                        KeepAliveService.class.getCanonicalName()));

        customTabsIntent.launchUrl(activity, url);

    }

    public Context appContext;

    // manual binding
    public CustomTabsServiceConnection connection;
    public CustomTabsSession session;
    private boolean sessionReady = false;
    public CustomTabsClient client;
    public String customTabsPackage;

    /**
     * Actions queued while no client exists. When a client arrives they each run once and are
     * then dropped.
     */
    private List<Runnable> pendingActions = new ArrayList<>();

    public ServiceConnectionCallback connectionCallbacks;

    public CustomTabsLauncher(Context context) {
        appContext = context.getApplicationContext();

        // Create object to deal with callbacks
        connectionCallbacks = new ServiceConnectionCallback() {
            // The client is stored before the queue drains, so queued ensureSession calls see a
            // connection. Those calls pass false and never add to the list during the loop.
            @Override
            public final void onServiceConnected(CustomTabsClient client) {
                CustomTabsLauncher.this.client = client;

                for (Runnable action : pendingActions) {
                    action.run();
                }

                pendingActions.clear();
            }

            @Override
            public final void onServiceDisconnected() {
                client = null;

            }
        };
    }

    /**
     * Returns true once client.warmup() has succeeded, then keeps returning the cached result. When
     * disconnected and bindIfNecessary is true, a retry is queued for the next connection. Every
     * such call queues another one.
     */
    public final boolean ensureSession(boolean bindIfNecessary) {
        if (sessionReady) {
            return true;
        }

        if (!isConnected()) {
            if (bindIfNecessary) {
                pendingActions.add(new Runnable() {
                    @Override
                    public final void run() {
                        ensureSession(false);
                    }
                });
            }
            return false;
        }

        sessionReady = client.warmup(0L);
        return sessionReady;
    }

    public final boolean isConnected() {
        return client != null;
    }

    /**
     * Does nothing unless connection is set. Pending actions and sessionReady are left as they
     * are.
     */
    public final void unbind() {
        if (connection != null) {
            appContext.unbindService(connection);
            client = null;
            session = null;
        }
    }
}
