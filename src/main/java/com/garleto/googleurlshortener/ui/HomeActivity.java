/*
 * Main screen that shortens URLs and lists history and starred links. It uses a tabbed pager or
 * side-by-side panes, depending on whether the layout holds the pager. In pager mode
 * HomePagerAdapter plays every UI role, so the rest of the class uses shortenView,
 * historyFragment, starredFragment and historyHeader the same way in both layouts. onResume
 * attaches listeners and registers three broadcast receivers, which onPause removes again. Results
 * are matched through currentShortenRequestId and the history request ids 1, 2 and 3, while sync
 * decisions depend on the time since the last sync.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthHelper;
import com.garleto.googleurlshortener.common.actions.AnalyticsEvent;
import com.garleto.googleurlshortener.common.actions.AnalyticsTracker;
import com.garleto.googleurlshortener.model.ShortenedUrl;
import com.garleto.googleurlshortener.service.CleanupReason;
import com.garleto.googleurlshortener.service.CleanupService;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.service.ShortenService;
import com.garleto.googleurlshortener.service.SyncMode;
import com.garleto.googleurlshortener.sync.SyncTimeHelper;
import com.garleto.googleurlshortener.widget.GridListener;
import com.garleto.googleurlshortener.widget.ScrollPositionListener;
import com.garleto.googleurlshortener.widget.ShortenWidget;
import com.garleto.googleurlshortener.widget.SlidingTabLayout;
import com.garleto.googleurlshortener.widget.UrlListView;

import java.security.InvalidParameterException;

public class HomeActivity extends BaseActivity implements ShortenListener, UrlListListener, ViewPagerListener, HomeListener, GridListener {
    private static final String TAG = AppUtils.getTag( HomeActivity.class );
    /**
     * Non-null only when the layout provides the pager; its presence is what sets onePane.
     */
    private GusViewPager pager;
    /**
     * Set only in one-pane mode, where selectPage and applyBottomInset use it.
     */
    private HomePagerAdapter pagerAdapter;
    /**
     * Added hidden in onCreateOptionsMenu. Its visibility serves as the flag for whether search is
     * expanded, read by onBackPressed and setSearchExpanded.
     */
    private MenuItem searchMenuItem;
    private Menu menu;
    /**
     * The three receivers are created lazily in onResume and kept across pauses. Each is
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver shortenReceiver;
    private BroadcastReceiver historyUpdateReceiver;
    private BroadcastReceiver historyResultReceiver;
    ShortenWidget shortenView;
    UrlListView historyFragment;
    private UrlListView starredFragment;
    private ScrollPositionListener historyHeader;
    private View contentView;
    private boolean onePane = false;
    /**
     * Id of the shorten request this screen waits for, or -1 for none. It survives recreation
     * through the saved instance state and is compared against every shorten result broadcast.
     */
    long currentShortenRequestId = -1L;
    /**
     * Bottom padding of the content view as laid out, captured once in two-pane mode. Insets are
     * then added to this original value instead of piling up.
     */
    private int contentPaddingBottom = -1;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.activity_home );
        this.pager = ( GusViewPager )this.findViewById( R.id.pager );
        // A layout without the pager view selects the two-pane path.
        this.onePane = this.pager != null;
        new StringBuilder( "onCreate: mOnePane=" ).append( this.onePane );
        SlidingTabLayout tabs;
        if( this.onePane ) {
            this.pagerAdapter = new HomePagerAdapter( this, this.fragmentManager );
            this.pager.setAdapter( this.pagerAdapter );
            this.pager.setListener( this );
            this.pagerAdapter.listener = this;
            // In one-pane mode the adapter stands in for the shorten widget, both lists and the
            // history header, so later code treats these fields alike in either layout.
            this.shortenView = this.pagerAdapter;
            this.historyFragment = this.pagerAdapter;
            this.starredFragment = this.pagerAdapter;
            this.historyHeader = this.pagerAdapter;
            tabs = ( SlidingTabLayout )this.findViewById( R.id.pager_tabs );
            tabs.tabLayoutResId = R.layout.tab_indicator;
            tabs.tabTitleResId = android.R.id.text1;
            tabs.setSelectedIndicatorColors( this.getResources().getColor( R.color.tab_selected_strip ) );
            tabs.setDistributeEvenly( false );
            tabs.setViewPager( this.pager );
        } else {
            this.shortenView = ( ShortenView )this.findViewById( R.id.shorten_url );
            // Two-pane mode takes the widget and list fragments from the layout, and the history
            // header is the history list's own list view.
            this.historyFragment = ( UrlListFragment )this.fragmentManager.a( R.id.fragment_url_list_history );
            this.historyHeader = ( ( UrlListFragment )this.historyFragment ).getListView();
            this.starredFragment = ( UrlListFragment )this.fragmentManager.a( R.id.fragment_url_list_starred );
            this.contentView = this.findViewById( R.id.content );
            this.contentPaddingBottom = this.contentView.getPaddingBottom();
        }

        this.toolbar.a( this.getResources().getDimensionPixelSize( R.dimen.action_bar_home_start_inset ), this.toolbar.getContentInsetEnd() );
        // Restores the pending request id, so a result broadcast that arrives after recreation
        // still matches; -1 if none was saved.
        if( savedInstanceState != null ) {
            this.currentShortenRequestId = savedInstanceState.getLong( "EXTRA_CURRENT_SHORTEN_REQUEST_ID", -1L );
        }

    }

    @Override
    protected final ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }

    @Override
    protected final boolean isTranslucent() {
        return false;
    }

    @Override
    protected final int getThemeResId() {
        return R.style.Gus_Translucent_HomeActivity;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        switch( requestCode ) {
        // Request code 1 is the settings screen. Only RESULT_OK applies the changed settings, and
        // other codes fall into the empty default.
        case 1:
            if( resultCode == Activity.RESULT_OK ) {
                this.onSettingsChanged();
            }
        default:
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        this.menu = menu;
        this.getMenuInflater().inflate( R.menu.activity_home, menu );
        SearchView searchViewAndroid = new SearchView( super.d().b().b() );
        SearchManager searchManager = ( SearchManager )this.getSystemService( "search" );
        SearchableInfo info = searchManager.getSearchableInfo( this.getComponentName() );
        searchViewAndroid.setSearchableInfo( info );
        searchViewAndroid.setQueryHint( this.getString( R.string.search_hint ) );
        searchViewAndroid.setIconified( false );
        // Shown expanded but without focus; setSearchExpanded requests focus when search is
        // opened.
        searchViewAndroid.clearFocus();
        searchViewAndroid.setIconifiedByDefault( false );
        EditText searchText = ( EditText )searchViewAndroid.findViewById( R.id.search_src_text );
        if( searchText != null ) {
            // Links in the query text take the ordinary text colours.
            searchText.setLinkTextColor( searchText.getTextColors() );
        }

        searchViewAndroid.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
        searchViewAndroid.setOnQueryTextListener(new SearchQueryListener(this, searchViewAndroid, searchText));
        // The search item starts hidden, and the inflated menu_search entry expands it. From here
        // on its visibility stands for the expanded state.
        this.searchMenuItem = menu.add( 0, R.id.menu_search_hidden, 1, R.string.menu_search ).setIcon( R.drawable.ic_menu_search ).setActionView( searchViewAndroid ).setVisible( false );
        this.searchMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
        return true;
    }

    private void setSearchExpanded( boolean expanded ) {
        // Acts only on a change of state: expanding while the item is hidden, or collapsing while
        // it is visible. For example, collapsing when already hidden, or before the menu exists,
        // does nothing.
        if( ( expanded || this.searchMenuItem != null && this.searchMenuItem.isVisible() ) && ( !expanded || !this.searchMenuItem.isVisible() ) ) {
            int itemCount = this.menu.size();

            for( int i = 0; i < itemCount; ++i ) {
                MenuItem menuItem = this.menu.getItem( i );
                if( menuItem != this.searchMenuItem ) {
                    // Every other menu item is hidden while search is open and shown again when it
                    // closes.
                    menuItem.setVisible( !expanded );
                }
            }

            SearchView actionView = ( SearchView )this.searchMenuItem.getActionView();
            if( expanded ) {
                super.d().b().a( "" );
                this.searchMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
                this.searchMenuItem.expandActionView();
                this.searchMenuItem.setVisible( true );
                actionView.requestFocus();
            } else {
                super.d().b().a( this.getTitle() );
                this.searchMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
                this.searchMenuItem.collapseActionView();
                this.searchMenuItem.setVisible( false );
                // Clearing the query with submit false drops the text without firing a search.
                actionView.setQuery( "", false );
            }

        }
    }

    /**
     * Static entry point that SearchFocusListener uses to collapse the search view.
     */
    static void closeSearch( HomeActivity activity ) {
        activity.setSearchExpanded( false );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        switch( item.getItemId() ) {
        case R.id.menu_search:
            this.setSearchExpanded( true );
            break;
        case R.id.menu_settings:
            Intent settings = new Intent( this, SettingsActivity.class );
            settings.putExtra( ":android:show_fragment", SettingsFragment.class.getName() );
            settings.putExtra( ":android:no_headers", true );
            // Request code 1 ties the result back to onActivityResult, which calls
            // onSettingsChanged on RESULT_OK.
            this.startActivityForResult( settings, 1 );
            break;
        default:
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // A visible search item means search is expanded, so Back collapses it instead of leaving
        // the activity.
        if( this.searchMenuItem.isVisible() ) {
            this.setSearchExpanded( false );
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putLong( "EXTRA_CURRENT_SHORTEN_REQUEST_ID", this.currentShortenRequestId );
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.cancelToasts();
        // Listeners are detached here and reattached in onResume, so callbacks reach the activity
        // only while it is in the foreground.
        this.shortenView.setListener( null );
        this.historyHeader.setListener( null );
        if( this.shortenReceiver != null ) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is logged so the remaining receivers are still removed.
            try {
                this.unregisterReceiver( this.shortenReceiver );
            } catch( IllegalArgumentException e ) {
                Log.e( TAG, e.getLocalizedMessage(), e );
            }
        }

        if( this.historyResultReceiver != null ) {
            try {
                this.unregisterReceiver( this.historyResultReceiver );
            } catch( IllegalArgumentException e ) {
                Log.e( TAG, e.getLocalizedMessage(), e );
            }
        }

        if( this.historyUpdateReceiver != null ) {
            try {
                this.unregisterReceiver( this.historyUpdateReceiver );
            } catch( IllegalArgumentException e ) {
                Log.e( TAG, e.getLocalizedMessage(), e );
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Focus is cleared and search collapsed, so the screen comes back in its plain state.
        this.shortenView.clearUrlFocus();
        this.setSearchExpanded( false );
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.shortenView.setListener( this );
        this.historyHeader.setListener( this );
        IntentFilter shortenFilter = new IntentFilter( ShortenService.ACTION_SHORTEN_RESULT );
        // Receivers are built once and reused. Each resume registers them again to match the
        // unregister in onPause.
        if( this.shortenReceiver == null ) {
            this.shortenReceiver = new ShortenResultReceiver(this);
        }

        this.registerReceiver( this.shortenReceiver, shortenFilter );
        IntentFilter historyFilter = new IntentFilter( HistoryServiceHelper.ACTION_HISTORY_RESULT );
        if( this.historyResultReceiver == null ) {
            this.historyResultReceiver = new HistoryResultReceiver(this);
        }

        this.registerReceiver( this.historyResultReceiver, historyFilter );
        IntentFilter updateFilter = new IntentFilter( HistoryServiceHelper.ACTION_HISTORY_UPDATE );
        if( this.historyUpdateReceiver == null ) {
            this.historyUpdateReceiver = new HistoryUpdateReceiver(this);
        }

        this.registerReceiver( this.historyUpdateReceiver, updateFilter );
        this.updateAuthState();
        // Auth state is refreshed and a cleanup with FROM_APP_SHOWN is requested on every resume.
        CleanupService.cleanup( this, CleanupReason.FROM_APP_SHOWN );
    }

    @Override
    public final void openAnalytics( String shortUrl ) {
        Intent intent = new Intent( this, AnalyticsActivity.class );
        intent.putExtra( "EXTRA_SHORT_URL", shortUrl );
        intent.putExtra( "EXTRA_ORIGIN", AnalyticsOrigin.URL_LIST );
        this.startActivity( intent );
    }

    @Override
    public final void onListFragmentAttached( UrlListFragment fragment ) {
        // Only the history list drives this; the starred list attaching changes nothing here.
        if( fragment.getListType() == UrlListType.HISTORY ) {
            this.checkHistorySync();
            this.updateSyncingState();
            this.refreshHistoryList();
            // Restores the shorten widget. It stays locked only while the remembered request is
            // still pending in ShortenService. With no request (-1) or a finished one, it returns
            // to IDLE.
            if( this.currentShortenRequestId != -1L && ShortenService.getInstance( this ).isPending( this.currentShortenRequestId ) ) {
                new StringBuilder( "setState (requested): state=" ).append( ShortenViewState.LOCKED_SHORTENING_IN_PROGRESS );
                this.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_IN_PROGRESS );
            } else {
                this.shortenView.setState( ShortenViewState.IDLE );
            }
        }

    }

    @Override
    public final void onListFragmentResumed( UrlListFragment fragment ) {
        // Resuming repeats the attach work, so sync state and widget state are refreshed each time
        // the list returns.
        this.onListFragmentAttached( fragment );
        // Padding is applied only once insets are known.
        if( this.hasInsets() ) {
            fragment.applyListPadding( this.getInsetTop(), this.getInsetBottom(), this.getInsetLeft(), this.getInsetRight(), TranslucentDecorHelper.getInstance().isEnabled() );
        }

    }

    @Override
    public final void onShortenRequested( String url ) {
        // The widget is locked before the request starts. The returned id is what
        // ShortenResultReceiver matches later broadcasts against.
        this.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_IN_PROGRESS );
        this.currentShortenRequestId = ShortenService.getInstance( this ).shorten( url, 750L );
    }

    @Override
    public final View getSyncProgressView() {
        return this.findViewById( R.id.sync_progress );
    }

    @Override
    public final View getSyncTriggerView() {
        return this.findViewById( R.id.sync_trigger );
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final void onSyncStarted() {
        // Both sync triggers go through the same time check in syncIfNeeded.
        this.syncIfNeeded();
    }

    @Override
    public final void onSyncRequested() {
        this.syncIfNeeded();
    }

    private void syncIfNeeded() {
        long timeSinceLastSync = SyncTimeHelper.getTimeSinceLastSync( this );
        // 180000 ms is three minutes. For example, 200000 ms since the last sync syncs everything,
        // while 60000 ms only loads more recent entries.
        boolean syncAll = timeSinceLastSync > 180000L;
        new StringBuilder( "doSync: timeSinceLastSync=" ).append( timeSinceLastSync ).append( " syncAll=" ).append( syncAll );
        if( syncAll ) {
            HistoryServiceHelper.getInstance( this ).syncAll();
        } else {
            HistoryServiceHelper helper = HistoryServiceHelper.getInstance( this );
            // A newer-entries load under request id 2 starts only when neither request 3 nor
            // request 2 is already syncing, so repeated triggers do not stack.
            if( !helper.isSyncing( 3L ) && !helper.isSyncing( 2L ) ) {
                helper.startSync( SyncMode.LOAD_MORE_RECENT, 2L, false );
            }
        }

    }

    final void updateSyncingState() {
        new StringBuilder( "checkIfSyncingHistory: isSyncing=" ).append( this.isHistorySyncing() );
        // Header and history list are put in the same state as HistoryServiceHelper: syncing while
        // request 3 or 2 runs, idle otherwise.
        if( this.isHistorySyncing() ) {
            this.historyHeader.showSyncProgress();
            this.historyFragment.onSyncStarted();
        } else {
            this.historyHeader.hideSyncProgress();
            this.historyFragment.onSyncFinished();
        }

    }

    private void checkHistorySync() {
        AuthHelper.loadCredentials();
        // Automatic sync runs only for a signed-in user whose history list has not failed.
        if( AuthHelper.isSignedIn( this ) && !this.historyFragment.hasFailed() ) {
            long timeSinceLastSync = SyncTimeHelper.getTimeSinceLastSync( this );
            new StringBuilder( "checkIfShouldSyncHistory: time since last sync=" ).append( timeSinceLastSync ).append( "ms" );
            // 10800000 ms is three hours, and a negative time also counts. For example, -1 or
            // 11000000 triggers a full sync, while 600000 does nothing.
            if( timeSinceLastSync < 0L || timeSinceLastSync > 10800000L ) {
                HistoryServiceHelper.getInstance( this ).syncAll();
            }

        }
    }

    private boolean isHistorySyncing() {
        HistoryServiceHelper helper = HistoryServiceHelper.getInstance( this );
        // Request ids 3 and 2 are the ones counted as history syncing; id 1 is not.
        return helper.isSyncing( 3L ) || helper.isSyncing( 2L );
    }

    final void refreshHistoryList() {
        UrlListView historyList = this.historyFragment;
        HistoryServiceHelper.getInstance( this );
        // The history returned by HistoryServiceHelper.getHistory is handed straight to the list's
        // onLoadFinished.
        historyList.onLoadFinished( HistoryServiceHelper.getHistory( this ) );
    }

    @Override
    protected final void onRefreshState() {
        super.onRefreshState();
        // Rechecks whether a sync is due, then reloads both lists.
        this.checkHistorySync();
        this.historyFragment.reloadData();
        this.starredFragment.reloadData();
    }

    @Override
    public final void selectPage( int pageIndex ) {
        // Called by GusViewPager when the current tab is selected again. The adapter exists only
        // in one-pane mode, the only mode that registers this listener.
        this.pagerAdapter.setCurrentPage( pageIndex );
    }

    @Override
    public final void onShortenRequestsChanged() {
        // Acts only once no shorten request is pending. The pager layout hands the history list a
        // null result, while the two-pane layout calls focusUrlBox with null.
        if( ShortenService.getInstance( this ).pendingRequests.isEmpty() ) {
            if( this.onePane ) {
                this.historyFragment.onLoadFinished( null );
            } else {
                this.shortenView.focusUrlBox( null );
            }
        }

    }

    @Override
    public final void onSearchClosed() {
        this.setSearchExpanded( false );
        this.shortenView.clearUrlFocus();
    }

    @Override
    protected final boolean hasActionBarHomeUp() {
        return true;
    }

    @Override
    public final void applyBottomInset( int top, int bottom, int left, int right, boolean translucentDecorEnabled ) {
        new StringBuilder( "dispatchDecorInsetChanged: top=" ).append( top ).append( " bottom=" ).append( bottom ).append( " left=" ).append( left ).append( " right=" ).append( right ).append( " translucentDecorEnabled=" ).append( translucentDecorEnabled );
        super.applyBottomInset( top, bottom, left, right, translucentDecorEnabled );
        if( this.onePane ) {
            this.pagerAdapter.applyBottomInset( top, bottom, left, right, translucentDecorEnabled );
        } else {
            // Starts from the original padding so repeated inset changes do not add up. For
            // example, with padding 16 and bottom inset 48, translucent gives max(16, 48) = 48,
            // otherwise 16 + 48 = 64, and a bottom of 0 leaves 16.
            int paddingBottom = this.contentPaddingBottom;
            if( bottom > 0 ) {
                paddingBottom = translucentDecorEnabled ? Math.max( this.contentPaddingBottom, bottom ) : this.contentPaddingBottom + bottom;
            }

            this.contentView.setPadding( this.contentView.getPaddingLeft(), this.contentView.getPaddingTop(), this.contentView.getPaddingRight(), paddingBottom );
        }

    }

    static final class SearchFocusListener implements View.OnFocusChangeListener {
        final HomeActivity activity;

        SearchFocusListener(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onFocusChange( View view, boolean hasFocus ) {
            // Losing focus collapses search.
            if( !hasFocus ) {
                HomeActivity.closeSearch( this.activity );
            }

        }
    }

    static final class SearchQueryListener implements SearchView.OnQueryTextListener {
        final HomeActivity activity;
        final SearchView searchView;
        final EditText searchText;

        SearchQueryListener(HomeActivity activity, SearchView searchView, EditText searchText) {
            this.activity = activity;
            this.searchView = searchView;
            this.searchText = searchText;
        }

        @Override
        public final boolean onQueryTextSubmit( String query ) {
            // Only a valid URL is accepted. Anything else shows search_error, and the submit is
            // still consumed.
            if( AppUtils.isValidUrl( query ) ) {
                String normalizedQuery = AppUtils.normalizeUrl( query );
                // The listener is detached while the normalized query is submitted, so this method
                // is not entered again, and reattached right after.
                this.searchView.setOnQueryTextListener( null );
                this.searchView.setQuery( normalizedQuery, true );
                this.searchView.setOnQueryTextListener( this );
            } else {
                AppUtils.showMessage( this.activity, this.activity.getString( R.string.search_error ) );
            }

            // Returning true tells SearchView the submit is handled, so it does not act on the raw
            // query itself.
            return true;
        }

        @Override
        public final boolean onQueryTextChange( String query ) {
            if( !TextUtils.isEmpty( query ) && this.searchText != null ) {
                // Selection is saved because setting the query text moves the cursor. It is
                // restored after the query is written back as a plain String.
                int start = this.searchText.getSelectionStart();
                int end = this.searchText.getSelectionEnd();
                Spannable span = new SpannableString( query );
                span.setSpan( new StyleSpan( Typeface.NORMAL ), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                String newQuery = span.toString();
                // Detached during setQuery so the change does not call this method recursively.
                this.searchView.setOnQueryTextListener( null );
                this.searchView.setQuery( newQuery, false );
                this.searchView.setOnQueryTextListener( this );
                this.searchText.setSelection( start, end );
            }

            // Returning false lets SearchView apply its default handling to the text change.
            return false;
        }
    }

    static final class ShortenResultReceiver extends BroadcastReceiver {
        final HomeActivity activity;

        ShortenResultReceiver(HomeActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onReceive( Context context, Intent intent ) {
            // The request id travels under EXTRA_RECEIVER. A broadcast for any request other than
            // currentShortenRequestId is ignored.
            long requestId = intent.getLongExtra( "EXTRA_RECEIVER", 0L );
            new StringBuilder( "onReceive: Received intent " ).append( intent.getAction() ).append( ", request ID " ).append( requestId );
            if( requestId == this.activity.currentShortenRequestId ) {
                // -6 is reported as a bad request and -3 as not authenticated, which also starts
                // sign-in. Any code not listed counts as a general failure.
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
                    // The preference stores the action as text. A value of -1, also the default
                    // when unset, means nothing further happens.
                    int onShortenAction = Integer.valueOf( preferences.getString( this.activity.getString( R.string.settings_action_on_shortening_in_foreground_key ), "-1" ) );

                    // Returning here, or when no ShortenedUrl is found, leaves
                    // currentShortenRequestId as it is, unlike the paths that reach the reset at
                    // the end.
                    if( onShortenAction == -1 ) {
                        return;
                    } else {
                        ShortenedUrl url = ShortenRequestHelper.getShortenedUrl( this.activity, requestId );
                        if( url == null ) {
                            return;
                        } else {
                            // 0 sends an analytics event, 1 copies the short URL and 2 opens
                            // ShortenActivity for the request; any other value does nothing.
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

                            // This break leaves the outer switch, so a handled success still
                            // reaches the id reset below.
                            break;
                        }
                    }
                default:
                    this.activity.shortenView.setState( ShortenViewState.LOCKED_SHORTENING_FAILED );
                    AppUtils.showToast( this.activity.getResources().getString( R.string.shorten_failed_general ) );
                }

                // Once the id is cleared, later broadcasts for the same request are ignored. The
                // -2 path returns before reaching this.
                this.activity.currentShortenRequestId = -1L;
            }

        }
    }

    static final class HistoryResultReceiver extends BroadcastReceiver {
        final HomeActivity activity;

        HistoryResultReceiver(HomeActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onReceive( Context context, Intent intent ) {
            long requestId = intent.getLongExtra( "EXTRA_REQUEST_ID", -1L );
            int resultCode = intent.getIntExtra( HistoryServiceHelper.EXTRA_RESULT_CODE, -1 );
            new StringBuilder( "onHistoryResultBroadcastReceived: requestId=" ).append( requestId ).append( " resultCode=" ).append( resultCode );
            // A missing request id reads as -1 and is rejected with an exception.
            if( requestId < 0L ) {
                throw new InvalidParameterException( "Invalid requestId" );
            } else {
                switch( resultCode ) {
                // -2 and 0 both count as success. The list is refreshed, and request 3 also calls
                // onSyncEmpty on it.
                case -2:
                case 0:
                    if( requestId == 3L ) {
                        this.activity.historyFragment.onSyncEmpty();
                    }

                    this.activity.refreshHistoryList();
                    break;
                default:
                    // -3 means not authenticated: credentials are reloaded, sign-in is requested
                    // and the auth UI is updated before the toast.
                    if( resultCode == -3 ) {
                        AuthHelper.loadCredentials();
                        AuthHelper.requestSignIn( this.activity );
                        this.activity.updateAuthState();
                        AppUtils.showToast( this.activity.getResources().getString( R.string.syncing_failed_not_authenticated ) );
                    } else {
                        AppUtils.showToast( this.activity.getResources().getString( R.string.syncing_failed ) );
                    }

                    // Failure is routed by request: 1 marks a failed load-more and 3 a failed
                    // sync, while other ids only get the toast.
                    if( requestId == 1L ) {
                        this.activity.historyFragment.onLoadMoreFailed();
                    } else if( requestId == 3L ) {
                        this.activity.historyFragment.onSyncFailed();
                    }
                }

                // Runs after success and failure alike, so the progress indicator follows
                // HistoryServiceHelper.
                this.activity.updateSyncingState();
            }
        }
    }

    static final class HistoryUpdateReceiver extends BroadcastReceiver {
        final HomeActivity activity;

        HistoryUpdateReceiver(HomeActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void onReceive( Context context, Intent intent ) {
            long requestId = intent.getLongExtra( "EXTRA_REQUEST_ID", -1L );
            int resultCode = intent.getIntExtra( HistoryServiceHelper.EXTRA_RESULT_CODE, -1 );
            new StringBuilder( "onHistoryUpdateBroadcastReceived: requestId=" ).append( requestId ).append( " resultCode=" ).append( resultCode );
            // A negative id or code, including missing extras read as -1, throws. Of the valid
            // codes, only 10 is handled.
            if( requestId >= 0L && resultCode >= 0 ) {
                switch( resultCode ) {
                case 10:
                    // Code 10 refreshes the syncing state. Request 3 then calls onSyncStarted on
                    // the history list, and request 1 calls onLoadMore.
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
}
