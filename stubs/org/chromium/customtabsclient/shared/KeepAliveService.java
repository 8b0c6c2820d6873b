/*
 * A replacement for the custom-tabs helper module (org.chromium.customtabsclient.shared), written
 * from the app's callers: the browser binds this service while a Custom Tab is open, which keeps
 * the app's process alive.
 */
package org.chromium.customtabsclient.shared;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {

    private static final Binder BINDER = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }
}
