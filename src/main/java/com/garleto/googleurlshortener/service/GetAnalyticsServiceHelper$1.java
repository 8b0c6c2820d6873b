/*
 * Relays every result this ResultReceiver gets to GetAnalyticsServiceHelper.onServiceResult,
 * passing its bound helper. Because null goes to super, no Handler posts the call.
 */
package com.garleto.googleurlshortener.service;

import android.os.Bundle;
import android.os.ResultReceiver;

class GetAnalyticsServiceHelper$1 extends ResultReceiver {
    final GetAnalyticsServiceHelper helper;

    GetAnalyticsServiceHelper$1( GetAnalyticsServiceHelper helper ) {
        super( null );
        this.helper = helper;
    }

    @Override
    protected void onReceiveResult( int resultCode, Bundle resultData ) {
        GetAnalyticsServiceHelper.onServiceResult( this.helper, resultCode, resultData );
    }
}
