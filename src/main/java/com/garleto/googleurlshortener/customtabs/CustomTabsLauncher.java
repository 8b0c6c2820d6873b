package com.garleto.googleurlshortener.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.c.b;
import android.support.c.c;
import android.support.c.d;
import android.support.c.e;

import com.garleto.googleurlshortener.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for Custom Tabs. Holds the connection to the custom tabs service
 * and unbinds from it.
 */
public class CustomTabsLauncher {

    public static final String TAG = AppUtils.logTagOf(CustomTabsLauncher.class);

    /**
     * Menu and toolbar items are copied into the intent only when the builder has them. The
     * keep-alive extra and URL are then set on the built intent before it is started.
     */
    public static void launchCustomTab(Activity activity, Uri url, c.a builder) {
        if (builder.b != null) {
            builder.a_4.putParcelableArrayListExtra("android.support.customtabs.extra.MENU_ITEMS", builder.b);
        }

        if (builder.d != null) {
            builder.a_4.putParcelableArrayListExtra("android.support.customtabs.extra.TOOLBAR_ITEMS", builder.d);
        }

        // The instant-apps flag is always written, even when false.
        builder.a_4.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", builder.e);

        final c customTabsIntent = new c(builder.a_4, builder.c_3);

        // Keep the connection to the custom tabs service alive.
        customTabsIntent.a_4.putExtra("android.support.customtabs.extra.KEEP_ALIVE",
                new Intent().setClassName(
                        activity.getPackageName(),
                        org.a.a.a.b.class.getCanonicalName()));

        customTabsIntent.a_4.setData(url);

        android.support.v4.a.c.a(activity, customTabsIntent.a_4, customTabsIntent.b);

    }

    public Context appContext;

    // manual binding
    public d connection;
    public e client;
    private boolean sessionReady = false;
    public b session;
    public String customTabsPackage;

    /**
     * Actions queued while no session exists. When a session arrives they each run once and are
     * then dropped.
     */
    private List<Runnable> pendingActions = new ArrayList<>();

    public org.a.a.a.d connectionCallbacks;

    public CustomTabsLauncher(Context context) {
        appContext = context.getApplicationContext();

        // Create object to deal with callbacks
        connectionCallbacks = new org.a.a.a.d() {
            // The session is stored before the queue drains, so queued ensureSession calls see a
            // connection. Those calls pass false and never add to the list during the loop.
            @Override
            public final void a(b session) {
                CustomTabsLauncher.this.session = session;

                for (Runnable action : pendingActions) {
                    action.run();
                }

                pendingActions.clear();
            }

            @Override
            public final void a() {
                session = null;

            }
        };
    }

    /**
     * Returns true once session.a() has succeeded, then keeps returning the cached result. When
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

        sessionReady = session.a();
        return sessionReady;
    }

    public final boolean isConnected() {
        return session != null;
    }

    /**
     * Does nothing unless connection is set. Pending actions and sessionReady are left as they
     * are.
     */
    public final void unbind() {
        if (connection != null) {
            appContext.unbindService(connection);
            session = null;
            client = null;
        }
    }
}
