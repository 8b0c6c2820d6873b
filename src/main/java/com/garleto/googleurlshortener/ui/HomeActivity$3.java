package com.garleto.googleurlshortener.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthHelper;
import com.garleto.googleurlshortener.common.actions.AnalyticsEvent;
import com.garleto.googleurlshortener.common.actions.AnalyticsTracker;
import com.garleto.googleurlshortener.model.ShortenedUrl;
import com.garleto.googleurlshortener.service.ShortenService;

final class HomeActivity$3 extends BroadcastReceiver {
    final HomeActivity activity;

    HomeActivity$3(HomeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive( Context context, Intent intent ) {
        long requestId = intent.getLongExtra( "EXTRA_RECEIVER", 0L );
        new StringBuilder( "onReceive: Received intent " ).append( intent.getAction() ).append( ", request ID " ).append( requestId );
        if( requestId == this.activity.currentShortenRequestId ) {
            switch( intent.getIntExtra( ShortenService.EXTRA_RESULT_CODE, -1 ) ) {
            case -6:
                this.activity.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_FAILED );
                AppUtils.showToast( this.activity.getResources().getString( R.string.shorten_failed_bad_request ) );
                break;
            case -3:
                this.activity.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_FAILED );
                AppUtils.showToast( this.activity.getResources().getString( R.string.shorten_failed_not_authenticated ) );
                AuthHelper.loadCredentials();
                AuthHelper.requestSignIn( this.activity );
                this.activity.updateAuthState();
                break;
            case -2:
                this.activity.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_IN_PROGRESS );
                // Still in progress: the request stays pending for its final result.
                return;
            case 0:
                this.activity.shortenView.setState( ShortenViewState.IDLE );
                this.activity.historyFragment.scrollToTop();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
                int onShortenAction = Integer.valueOf( preferences.getString( this.activity.getString( R.string.settings_action_on_shortening_in_foreground_key ), "-1" ) );

                if( onShortenAction == -1 ) {
                    return;
                } else {
                    ShortenedUrl url = ShortenRequestHelper.getShortenedUrl( this.activity, requestId );
                    if( url == null ) {
                        return;
                    } else {
                        switch( onShortenAction ) {
                        case 0:
                            AnalyticsTracker.track( AnalyticsEvent.FROM_USER_ACTION, url, this.activity );
                            break;
                        case 1:
                            ShortenRequestHelper.copyUrl( url, this.activity );
                            break;
                        case 2:
                            Intent analyticsIntent = new Intent( this.activity, ShortenActivity.class );
                            analyticsIntent.setAction( "android.intent.action.VIEW" );
                            analyticsIntent.putExtra( "EXTRA_SHORTEN_REQUEST_ID", requestId );
                            this.activity.startActivityForResult( analyticsIntent, 2 );
                        }

                        break;
                    }
                }
            default:
                this.activity.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_FAILED );
                AppUtils.showToast( this.activity.getResources().getString( R.string.shorten_failed_general ) );
            }

            this.activity.currentShortenRequestId = -1L;
        }

    }
}
