package com.garleto.googleurlshortener.ui;

import android.view.View;

final class HomeActivity$1 implements View.OnFocusChangeListener {
    final HomeActivity activity;

    HomeActivity$1(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange( View view, boolean hasFocus ) {
        if( !hasFocus ) {
            HomeActivity.closeSearch( this.activity );
        }

    }
}
