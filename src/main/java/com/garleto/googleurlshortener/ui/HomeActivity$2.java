package com.garleto.googleurlshortener.ui;

import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.EditText;

import com.garleto.googleurlshortener.R;

final class HomeActivity$2 implements SearchView.OnQueryTextListener {
    final HomeActivity activity;
    final SearchView searchView;
    final EditText searchText;

    HomeActivity$2(HomeActivity activity, SearchView searchView, EditText searchText) {
        this.activity = activity;
        this.searchView = searchView;
        this.searchText = searchText;
    }

    @Override
    public final boolean onQueryTextSubmit( String query ) {
        if( AppUtils.isValidUrl( query ) ) {
            String normalizedQuery = AppUtils.normalizeUrl( query );
            this.searchView.setOnQueryTextListener( null );
            this.searchView.setQuery( normalizedQuery, true );
            this.searchView.setOnQueryTextListener( this );
        } else {
            AppUtils.showMessage( this.activity, this.activity.getString( R.string.search_error ) );
        }

        return true;
    }

    @Override
    public final boolean onQueryTextChange( String query ) {
        if( !TextUtils.isEmpty( query ) && this.searchText != null ) {
            int start = this.searchText.getSelectionStart();
            int end = this.searchText.getSelectionEnd();
            Spannable span = new SpannableString( query );
            span.setSpan( new StyleSpan( 0 ), 0, span.length(), 33 );
            String newQuery = span.toString();
            this.searchView.setOnQueryTextListener( null );
            this.searchView.setQuery( newQuery, false );
            this.searchView.setOnQueryTextListener( this );
            this.searchText.setSelection( start, end );
        }

        return false;
    }
}
