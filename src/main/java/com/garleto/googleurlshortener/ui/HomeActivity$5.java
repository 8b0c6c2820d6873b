package com.garleto.googleurlshortener.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garleto.googleurlshortener.service.HistoryServiceHelper;

import java.security.InvalidParameterException;

final class HomeActivity$5 extends BroadcastReceiver {
    final HomeActivity activity;

    HomeActivity$5(HomeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive( Context context, Intent intent ) {
        long requestId = intent.getLongExtra( "EXTRA_REQUEST_ID", -1L );
        int resultCode = intent.getIntExtra( HistoryServiceHelper.EXTRA_RESULT_CODE, -1 );
        new StringBuilder( "onHistoryUpdateBroadcastReceived: requestId=" ).append( requestId ).append( " resultCode=" ).append( resultCode );
        if( requestId >= 0L && resultCode >= 0 ) {
            switch( resultCode ) {
            case 10:
                this.activity.updateSyncingState();
                if( requestId == 3L ) {
                    this.activity.historyFragment.onSyncStarted();
                } else if( requestId == 1L ) {
                    this.activity.historyFragment.onLoadMore();
                }
            default:
            }
        } else {
            throw new InvalidParameterException( "Invalid requestId or resultCode" );
        }
    }
}
