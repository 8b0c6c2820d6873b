/*
 * A replacement for the custom-tabs helper module (org.chromium.customtabsclient.shared), written
 * from the app's callers: told when the Custom Tabs service connects or goes away.
 */
package org.chromium.customtabsclient.shared;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {

    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
