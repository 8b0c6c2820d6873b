/*
 * Relays every result this ResultReceiver gets to GetPublicAnalyticsServiceHelper.onServiceResult,
 * passing its bound helper. Because null goes to super, no Handler posts the call.
 */
package com.garleto.googleurlshortener.service;

import android.os.Bundle;
import android.os.ResultReceiver;

class GetPublicAnalyticsServiceHelper$1 extends ResultReceiver {
    final GetPublicAnalyticsServiceHelper helper;

    GetPublicAnalyticsServiceHelper$1( GetPublicAnalyticsServiceHelper helper ) {
        super( null );
        this.helper = helper;
    }

    @Override
    protected void onReceiveResult( int resultCode, Bundle resultData ) {
        GetPublicAnalyticsServiceHelper.onServiceResult( this.helper, resultCode, resultData );
    }
}
