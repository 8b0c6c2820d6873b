package com.garleto.googleurlshortener.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthHelper;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;

import java.security.InvalidParameterException;

final class HomeActivity$4 extends BroadcastReceiver {
    final HomeActivity activity;

    HomeActivity$4(HomeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive( Context context, Intent intent ) {
        long requestId = intent.getLongExtra( "EXTRA_REQUEST_ID", -1L );
        int resultCode = intent.getIntExtra( HistoryServiceHelper.EXTRA_RESULT_CODE, -1 );
        new StringBuilder( "onHistoryResultBroadcastReceived: requestId=" ).append( requestId ).append( " resultCode=" ).append( resultCode );
        if( requestId < 0L ) {
            throw new InvalidParameterException( "Invalid requestId" );
        } else {
            switch( resultCode ) {
            case -2:
            case 0:
                if( requestId == 3L ) {
                    this.activity.historyFragment.onSyncEmpty();
                }

                this.activity.refreshHistoryList();
                break;
            default:
                if( resultCode == -3 ) {
                    AuthHelper.loadCredentials();
                    AuthHelper.requestSignIn( this.activity );
                    this.activity.updateAuthState();
                    AppUtils.showToast( this.activity.getResources().getString( R.string.syncing_failed_not_authenticated ) );
                } else {
                    AppUtils.showToast( this.activity.getResources().getString( R.string.syncing_failed ) );
                }

                if( requestId == 1L ) {
                    this.activity.historyFragment.onLoadMoreFailed();
                } else if( requestId == 3L ) {
                    this.activity.historyFragment.onSyncFailed();
                }
            }

            this.activity.updateSyncingState();
        }
    }
}
