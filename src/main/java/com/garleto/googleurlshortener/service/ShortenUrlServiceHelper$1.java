/*
 * Passes each result this ResultReceiver gets to ShortenService.onServiceResult, along with the
 * stored service. The null super argument means no Handler posts the call.
 */
package com.garleto.googleurlshortener.service;

import android.os.Bundle;
import android.os.ResultReceiver;

class ShortenUrlServiceHelper$1 extends ResultReceiver {
    final ShortenService helper;

    ShortenUrlServiceHelper$1( ShortenService helper ) {
        super( null );
        this.helper = helper;
    }

    @Override
    protected void onReceiveResult( int resultCode, Bundle resultData ) {
        ShortenService.onServiceResult( this.helper, resultCode, resultData );
    }
}
