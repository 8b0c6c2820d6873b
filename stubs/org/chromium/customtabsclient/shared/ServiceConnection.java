/*
 * A replacement for the custom-tabs helper module (org.chromium.customtabsclient.shared), written
 * from the app's callers: a Custom Tabs service connection that passes its events on to a
 * ServiceConnectionCallback.
 */
package org.chromium.customtabsclient.shared;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

public class ServiceConnection extends CustomTabsServiceConnection {

    private final ServiceConnectionCallback callback;

    public ServiceConnection(ServiceConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        if (callback != null) {
            callback.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (callback != null) {
            callback.onServiceDisconnected();
        }
    }
}
