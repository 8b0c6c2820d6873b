/*
 * Hosts the main screen, where the user submits long URLs for shortening and browses the history
 * and starred URL lists. It uses a one-pane pager layout or a two-pane layout, chosen by whether
 * the inflated layout contains a pager. Work with the background helpers goes through broadcasts:
 * onSubmit enqueues a shortening request and stores its ID, and a receiver registered in onResume
 * matches results against that ID, updates the shorten view and runs the user's configured
 * follow-up action. Two more receivers turn history sync results and progress updates into list
 * state. Receivers and view listeners are attached in onResume and detached in onPause, so
 * callbacks reach the views only while the activity is resumed.
 */
package com.garleto.googleurlshortener.ui.home;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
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
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.service.CleanupService;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.service.ShortenServiceHelper;
import com.garleto.googleurlshortener.sync.AccountSyncHelper;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.ui.settings.SettingsActivity;
import com.garleto.googleurlshortener.ui.shorten.ShortenActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.security.InvalidParameterException;

/**
 * Acts as the listener for the shorten view, the URL list fragments and the pager adapter. The
 * role fields below hold either the single pager adapter or the separate two-pane views, so the
 * rest of the class can call them without knowing which layout is active.
 */
public class HomeActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, ShortenView.ShortenListener,
        UrlListFragment.UrlListListener, UrlPagerAdapter.FragmentReadyListener {

    private static final String TAG = AppUtils.logTagOf(HomeActivity.class);

    public static Intent createLaunchIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    /**
     * True when the layout has a pager. It decides what fills the role fields and how insets are
     * applied.
     */
    private boolean mOnePane = false;

    private UrlPagerAdapter mPagerAdapter;
    /**
     * In one-pane mode all three fields refer to the same UrlPagerAdapter. In two-pane mode they
     * are the ShortenView and the two list fragments found in the layout.
     */
    private ShortenTarget mShortenView;
    private HomeTabListener mHistoryList;
    private HomeTabListener mStarredList;
    private ViewPager mPager;
    /**
     * Set only in the two-pane layout, where onInsetsChanged adjusts its bottom padding.
     */
    private View mContentView;

    private Menu mOptionsMenu;
    private MenuItem mSearchMenuItem;

    private BroadcastReceiver mShortenResultReceiver;
    private BroadcastReceiver mHistoryResultReceiver;
    private BroadcastReceiver mHistoryUpdateReceiver;

    /**
     * ID of the shortening request this screen is waiting on, or -1 when there is none. onSubmit
     * sets it, the shorten result receiver compares incoming broadcasts against it, and any
     * matching result resets it to -1.
     */
    private long mShortenRequestId = -1;

    /**
     * Layout bottom padding, captured once in onCreate so every inset change is computed from the
     * original value instead of piling up. It stays -1 in one-pane mode, where it is not read.
     */
    private int mContentPaddingBottom = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the inflated views pick up
        // its attributes.
        setTheme(R.style.Gus_Translucent_HomeActivity);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mPager = (ViewPager) findViewById(R.id.pager);
        // Only the one-pane layout contains a view with the pager ID, so a null lookup means the
        // two-pane layout was inflated.
        mOnePane = mPager != null;

        Log.d(TAG, "onCreate: mOnePane=" + mOnePane);

        if (mOnePane) {
            // One pane layout
            mPagerAdapter = new UrlPagerAdapter(this, getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // The adapter reports each page fragment through onFragmentReady, because the pager
            // creates those fragments after this point rather than at inflation.
            mPagerAdapter.readyListener = this;
            mShortenView = mPagerAdapter;
            mHistoryList = mPagerAdapter;
            mStarredList = mPagerAdapter;

            TabLayout tabsLayout = (TabLayout) findViewById(R.id.pager_tabs);
            tabsLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabsLayout.setupWithViewPager(mPager);
            // Selecting a tab still switches pages as the default listener does. Reselecting the
            // current tab is also forwarded to the adapter with the tab index.
            tabsLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mPager) {
                @Override
                public final void onTabReselected(TabLayout.Tab tab) {
                    mPagerAdapter.onTabChanged(tab.getPosition());
                }
            });
        } else {
            // Two pane layout
            mShortenView = (ShortenView) findViewById(R.id.shorten_url);
            mHistoryList = (UrlListFragment)
                    getSupportFragmentManager().findFragmentById(R.id.fragment_url_list_history);
            mStarredList = (UrlListFragment)
                    getSupportFragmentManager().findFragmentById(R.id.fragment_url_list_starred);
            mContentView = findViewById(R.id.content);
            // Read before any inset adjustment, so later padding is based on the layout value.
            mContentPaddingBottom = mContentView.getPaddingBottom();
        }

        toolbar.setContentInsetsRelative(
            getResources().getDimensionPixelSize(R.dimen.action_bar_home_start_inset),
            toolbar.getContentInsetEnd());

        // Restores the pending request ID after recreation, so a later result broadcast still
        // matches and onUrlListReady can show progress again. The default of -1 means no request.
        if (savedInstanceState != null) {
            mShortenRequestId = savedInstanceState.getLong("EXTRA_CURRENT_SHORTEN_REQUEST_ID", -1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen
        if (requestCode == 1 && resultCode == RESULT_OK) {
            checkPlayServices();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_home, menu);

        // Configure the search info and add any event listeners
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view is built in code with the action bar's themed context and placed in a
        // hidden menu item, so it appears only when search mode is switched on.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));
        // The view is expanded but unfocused, so the field is ready without grabbing focus when
        // the menu is built. setIconifiedByDefault(false) keeps it from collapsing to an icon.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setIconifiedByDefault(false);

        final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            // Link text uses the normal text colors, so links in the typed query look like plain
            // text.
            searchText.setLinkTextColor(searchText.getTextColors());
        }

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                // Losing focus leaves search mode, which brings back the other menu items and the
                // title.
                if(!hasFocus) {
                    setSearchMode(false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String query) {
                // Only goo.gl URLs are accepted. The query gets an http scheme and is submitted
                // again with the listener detached, so the submit goes to the searchable activity
                // set above instead of looping back into this method.
                if (AppUtils.isGooGlUrl(query)) {
                    String url = AppUtils.withHttpScheme(query);
                    searchView.setOnQueryTextListener(null);
                    searchView.setQuery(url, true);
                    searchView.setOnQueryTextListener(this);
                    return true;
                } else {
                    // Other input only shows an error toast. Returning true in both branches stops
                    // the search view from launching a search with the raw typed text.
                    AppUtils.showToastAboveActionBar(HomeActivity.this,
                            getString(R.string.search_error));
                }
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String query) {
                // Reset the text style while keeping the cursor position
                if (!TextUtils.isEmpty(query) && searchText != null) {
                    // The text is replaced with a plain copy to drop any styling. The selection is
                    // saved first so the cursor can be put back after setQuery. The listener is
                    // detached during the replacement so it does not re-enter this method.
                    int selectionStart = searchText.getSelectionStart();
                    int selectionEnd = searchText.getSelectionEnd();
                    SpannableString spannable = new SpannableString(query);
                    StyleSpan span = new StyleSpan(Typeface.NORMAL);
                    spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    searchView.setOnQueryTextListener(null);
                    searchView.setQuery(spannable.toString(), false);
                    searchView.setOnQueryTextListener(this);
                    searchText.setSelection(selectionStart, selectionEnd);
                }
                // Returning false leaves the search view's default handling of the change in
                // place.
                return false;
            }
        });

        // Hidden search item that holds the search view
        mSearchMenuItem = menu.add(0, R.id.menu_search_hidden, 1, R.string.menu_search)
                .setIcon(R.drawable.ic_menu_search)
                .setActionView(searchView)
                .setVisible(false);
        // The item is added hidden. setSearchMode always sets its visibility opposite to every
        // other item.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    /**
     * Switches between the normal menu and the search field. Exiting when the item is missing or
     * already hidden, or entering when it is already visible, returns early, so onStop,
     * onBackPressed and the focus listener can call it repeatedly. Entering needs
     * onCreateOptionsMenu to have run first.
     */
    private void setSearchMode(boolean state) {

        if (!state && (mSearchMenuItem == null || !mSearchMenuItem.isVisible())
                || state && mSearchMenuItem.isVisible()) {
            return;  // Nothing to do
        }

        int count = mOptionsMenu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = mOptionsMenu.getItem(i);
            // Every other item is visible exactly when search is off, so the bar shows either the
            // normal menu or the search field alone.
            if (item != mSearchMenuItem) {
                item.setVisible(!state);
            }
        }

        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        if (state) {
            // The title is cleared while the search field fills the action bar, and restored from
            // the activity title on exit.
            getSupportActionBar().setTitle("");
            mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mSearchMenuItem.expandActionView();
            mSearchMenuItem.setVisible(true);
            searchView.requestFocus();
        } else {
            getSupportActionBar().setTitle(getTitle());
            mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mSearchMenuItem.collapseActionView();
            mSearchMenuItem.setVisible(false);
            // The query is cleared without submitting, so the next search starts empty.
            searchView.setQuery("", false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                setSearchMode(true);
                return true;
            case R.id.menu_settings:
                // Opens only the settings fragment, without a header list. Request code 1 is the
                // one checked in onActivityResult.
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.SettingsFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivityForResult(intent, 1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes search mode and finishes the activity only when search is not showing.
        if (mSearchMenuItem != null && mSearchMenuItem.isVisible()) {
            setSearchMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putLong("EXTRA_CURRENT_SHORTEN_REQUEST_ID", mShortenRequestId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view listeners are cleared so the views stop calling into the activity while it is
        // paused. onResume sets them again.
        AppUtils.cancelToast();
        mShortenView.setListener(null);
        mHistoryList.setRefreshListener(null);

        if (mShortenResultReceiver != null) {
            // Each receiver is unregistered on its own, and an IllegalArgumentException is only
            // logged, so one failure does not skip the others. The receiver objects are kept for
            // reuse on the next resume.
            try {
                unregisterReceiver(mShortenResultReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        if (mHistoryResultReceiver != null) {
            try {
                unregisterReceiver(mHistoryResultReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        if (mHistoryUpdateReceiver != null) {
            try {
                unregisterReceiver(mHistoryUpdateReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping clears the shorten input and closes search mode, so the screen comes back in
        // its default state.
        mShortenView.resetShortenView();
        setSearchMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enable listeners
        mShortenView.setListener(this);
        mHistoryList.setRefreshListener(this);

        // Receives shortening results
        IntentFilter shortenFilter = new IntentFilter(ShortenServiceHelper.RESULT_ACTION);
        // Each receiver is created once and reused. Registration happens on every resume to
        // balance the unregister in onPause.
        if (mShortenResultReceiver == null) {
            mShortenResultReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {

                    // Defaults to 0 when the broadcast carries no request ID.
                    long requestId = intent.getLongExtra("EXTRA_RECEIVER", 0L);
                    Log.d(TAG, "onReceive: Received intent " + intent.getAction()
                            + ", request ID " + requestId);

                    // A broadcast whose ID differs from the stored one is dropped without touching
                    // any state, so results for other requests cannot change this view.
                    if (requestId != mShortenRequestId) {
                        return;
                    }

                    int resultCode = intent.getIntExtra(ShortenServiceHelper.RESULT_CODE_EXTRA,
                            -1);
                    // Result 0 unlocks the view, scrolls the history to the top and runs the
                    // configured action. -3 marks the view failed, invalidates the token and
                    // re-authenticates. -2 keeps the view locked in progress. -6 and any other
                    // code mark it failed with a matching toast. After every matching result the
                    // stored ID is reset to -1.
                    switch (resultCode) {
                        case 0:
                            mShortenView.setState(ShortenView.ViewState.IDLE);
                            mHistoryList.onScrollToTopRequested();
                            // Retrieve whatever the user wants to happen with the new short URL
                            int foregroundAction = Integer.valueOf(
                                    PreferenceManager.getDefaultSharedPreferences(HomeActivity.this)
                                            .getString(getString(
                                                    R.string
                                                    .settings_action_on_shortening_in_foreground_key),
                                            "-1"));
                            // The action preference is stored as a string and parsed. When it is
                            // unset, the default "-1" ends the handling here, and only the ID
                            // reset after the switch still runs.
                            if (foregroundAction == -1) {
                                // No action needed, only the state reset below
                                break;
                            }
                            // The record is found by the same request ID. If none exists, no
                            // action runs.
                            UrlRecord urlRecord = UrlActions.findByRequestId(HomeActivity.this,
                                    requestId);
                            if (urlRecord == null) {
                                break;
                            }
                            // Action 0 shows a notification, 1 copies the short URL, and 2 opens
                            // ShortenActivity for this request. Any other value does nothing.
                            switch (foregroundAction) {
                                case 0:
                                    // Show a notification with the URL
                                    NotificationHelper.showShortUrlNotification(
                                            NotificationHelper.NotificationSource.FROM_USER_ACTION,
                                            urlRecord, HomeActivity.this);
                                    break;
                                case 1:
                                    // Copy to clipboard
                                    UrlActions.copyShortUrl(urlRecord, HomeActivity.this);
                                    break;
                                case 2:
                                    Intent shortenIntent = new Intent(HomeActivity.this, ShortenActivity.class);
                                    shortenIntent.setAction(Intent.ACTION_VIEW);
                                    shortenIntent.putExtra("EXTRA_SHORTEN_REQUEST_ID", requestId);

                                    // Pass the shorten view position to the shorten activity
                                    if (AppUtils.isLollipop()) {
                                        // On Lollipop and later, the screen center of the shorten
                                        // view is passed as an anchor, truncated to int. For
                                        // example, a view at (100, 400) sized 200x80 gives an
                                        // anchor of (200, 440).
                                        View shortenView = mShortenView.getShortenView();
                                        if (shortenView != null) {
                                            int[] location = new int[2];
                                            shortenView.getLocationOnScreen(location);
                                            shortenIntent.putExtra("EXTRA_ANCHOR_X",
                                                    (int) (location[0] + shortenView.getWidth() / 2f));
                                            shortenIntent.putExtra("EXTRA_ANCHOR_Y",
                                                    (int) (location[1] + shortenView.getHeight() / 2f));
                                        }
                                    }

                                    // Started with request code 2, which onActivityResult does not
                                    // act on.
                                    startActivityForResult(shortenIntent, 2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -3:
                            mShortenView.setState(ShortenView.ViewState.LOCKED_SHORTENING_FAILED);
                            AppUtils.showToast(
                                    getResources().getString(R.string.shorten_failed_not_authenticated));

                            // Invalidate the current token
                            AuthManager.getInstance();
                            // The token is invalidated before ensureAuthenticated, so the
                            // authentication it starts does not reuse the token that was just
                            // rejected.
                            AuthManager.invalidateToken(HomeActivity.this);
                            ensureAuthenticated();
                            break;
                        case -2:
                            mShortenView.setState(ShortenView.ViewState.LOCKED_SHORTENING_IN_PROGRESS);
                            break;
                        case -6:
                            mShortenView.setState(ShortenView.ViewState.LOCKED_SHORTENING_FAILED);
                            AppUtils.showToast(getResources().getString(R.string.shorten_failed_bad_request));
                            break;
                        default:
                            mShortenView.setState(ShortenView.ViewState.LOCKED_SHORTENING_FAILED);
                            AppUtils.showToast(getResources().getString(R.string.shorten_failed_general));
                            break;
                    }

                    // Reset state
                    mShortenRequestId = -1;
                }
            };
        }
        registerReceiver(mShortenResultReceiver, shortenFilter);

        // Receives history results
        IntentFilter historyResultFilter = new IntentFilter(HistoryServiceHelper.ACTION_HISTORY_RESULT);
        if (mHistoryResultReceiver == null) {
            mHistoryResultReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // For history broadcasts, the ID selects the list callback: 1 leads to the
                    // load-more callbacks and 3 to the sync callbacks.
                    final long requestId = intent.getLongExtra("EXTRA_REQUEST_ID", -1);
                    final int result = intent.getIntExtra(HistoryServiceHelper.EXTRA_RESULT_CODE, -1);

                    Log.d(TAG, "onHistoryResultBroadcastReceived: requestId=" + requestId + " resultCode=" + result);

                    // A negative ID, which is also the default when the extra is missing, throws
                    // instead of updating the list.
                    if (requestId < 0) {
                        throw new InvalidParameterException("Invalid requestId");
                    }
                    // Results 0 and -2 count as success and anything else as failure. Result -3
                    // also invalidates the token and re-authenticates before its toast.
                    if (result != -2 && result != 0) {

                        if (result == -3) {
                            // The authToken that we have is invalid
                            AuthManager.getInstance();
                            AuthManager.invalidateToken(HomeActivity.this);
                            ensureAuthenticated();

                            // Alert the user
                            AppUtils.showToast(getResources().getString(R.string.syncing_failed_not_authenticated));
                        } else {
                            AppUtils.showToast(getResources().getString(R.string.syncing_failed));
                        }

                        if (requestId == 1) {
                            mHistoryList.onLoadMoreFailed();
                        } else if (requestId == 3) {
                            mHistoryList.onSyncFailed();
                        }

                        // Sync state is refreshed in both branches, so the refresh indicator
                        // follows whether a sync request is still pending.
                        refreshSyncState();
                    } else {

                        if (requestId == 3) {
                            mHistoryList.onSyncSucceeded();
                        }

                        // On success the list is told again whether more history can be loaded.
                        populateHistoryList();

                        refreshSyncState();
                    }
                }
            };
        }
        registerReceiver(mHistoryResultReceiver, historyResultFilter);

        // Receive history updates
        IntentFilter historyUpdateFilter = new IntentFilter(HistoryServiceHelper.ACTION_HISTORY_UPDATE);
        if (mHistoryUpdateReceiver == null) {
            mHistoryUpdateReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    long requestId = intent.getLongExtra("EXTRA_REQUEST_ID", -1);
                    int resultCode = intent.getIntExtra(HistoryServiceHelper.EXTRA_RESULT_CODE, -1);

                    Log.d(TAG, "onHistoryUpdateBroadcastReceived: requestId=" + requestId + " resultCode=" + resultCode);

                    // A negative ID or code, including a missing extra, throws.
                    if (requestId < 0 || resultCode < 0) {
                        throw new InvalidParameterException("Invalid requestId or resultCode");
                    }
                    // Only progress code 10 is acted on. Sync state is refreshed, then ID 3 marks
                    // the list as syncing and ID 1 calls onMoreToLoad.
                    if (resultCode == 10) {
                        refreshSyncState();
                        if (requestId == 3) {
                            mHistoryList.onSyncStarted();
                        } else if (requestId == 1) {
                            mHistoryList.onMoreToLoad();
                        }
                    }
                }
            };
        }
        registerReceiver(mHistoryUpdateReceiver, historyUpdateFilter);

        // Refresh the account
        ensureAuthenticated();

        // Runs on every resume with the app-shown source. startIfNeeded decides whether cleanup
        // actually starts.
        CleanupService.startIfNeeded(this, CleanupService.StartSource.FROM_APP_SHOWN);
    }

    @Override
    public final int getThemeResId() {
        return R.style.Gus_Translucent_HomeActivity;
    }

    @Override
    public final void openAnalytics(String shortUrl) {
        // Opens analytics for one short URL and records the URL list as the origin.
        Intent intent = new Intent(HomeActivity.this, AnalyticsActivity.class);
        intent.putExtra("extra_short_url", shortUrl);
        intent.putExtra("extra_origin", AnalyticsActivity.Origin.URL_LIST);
        startActivity(intent);
    }

    @Override
    public final boolean supportsSearch() {
        return true;
    }

    @Override
    public final boolean wantsTranslucentDecor() {
        return true;
    }

    @Override
    public final boolean supportsSettings() {
        return true;
    }

    @Override
    public final void onUrlListReady(UrlListFragment fragment) {
        // Only the history list is handled here; the starred list is ignored. Handling may start a
        // stale sync, then updates the refresh indicator and the load-more flag, and then restores
        // the shorten view state.
        if (fragment.getListType() == UrlListAdapter.ListType.HISTORY) {
            syncHistoryIfStale();
            refreshSyncState();
            populateHistoryList();

            // Show progress again if there is a request running
            if (mShortenRequestId != -1) {
                // After recreation, a restored ID that the helper still reports as pending keeps
                // the view locked in progress. Otherwise, including when the request finished
                // while the activity was away, the view goes idle.
                if (ShortenServiceHelper.getInstance(this).isPending(mShortenRequestId)) {
                    Log.d(TAG, "setState (requested): state=" + ShortenView.ViewState.LOCKED_SHORTENING_IN_PROGRESS);
                    mShortenView.setState(ShortenView.ViewState.LOCKED_SHORTENING_IN_PROGRESS);
                    return;  // Skip the IDLE state set below
                }
            }

            // Put it as idle
            mShortenView.setState(ShortenView.ViewState.IDLE);
        }
    }

    @Override
    public final void onFragmentReady(UrlListFragment fragment) {
        // Called by the pager adapter in one-pane mode. The fragment is also given the current
        // insets, because it did not exist when earlier onInsetsChanged calls were dispatched.
        onUrlListReady(fragment);

        if(hasInsets()) {
            fragment.onInsetsChanged(getTopInset(), getBottomInset(), getLeftInset(), getRightInset(),
                TranslucentDecorUtil.getInstance().isTranslucentDecorEnabled());
        }
    }

    @Override
    public final AnalyticsEvent.EventSource getUiOrigin() {
        return AnalyticsEvent.EventSource.UI_FROM_HOME_ACTIVITY;
    }

    @Override
    public final void onSubmit(String longUrl) {
        // Disable queuing
        mShortenView.setState(ShortenView.ViewState.LOCKED_SHORTENING_IN_PROGRESS);

        ShortenServiceHelper helper = ShortenServiceHelper.getInstance(this);
        // The view is locked before the request is enqueued, so a second submit cannot start
        // another request. The returned ID is what the result receiver matches against.
        mShortenRequestId = helper.enqueueRequest(longUrl, 750);
    }

    @Override
    public final void onRefresh() {
        // Pull-to-refresh and explicit sync requests from the list share one path.
        startHistorySync();
    }

    @Override
    public final void onSyncRequested() {
        startHistorySync();
    }

    private void startHistorySync() {
        // Chooses the sync scope from the time since the last sync. More than 180000 ms reloads
        // all history, otherwise only newer entries are requested. For example, 200000 ms loads
        // all, while 60000 ms or a negative value fetches recent entries only.
        final long timeSinceLastSync = AccountSyncHelper.getTimeSinceLastSync(HomeActivity.this);
        boolean syncAll = timeSinceLastSync > 180000L;

        Log.d(TAG, "doSync: timeSinceLastSync=" + timeSinceLastSync + " syncAll=" + syncAll);

        if (syncAll) {
            HistoryServiceHelper.getInstance(HomeActivity.this).requestLoadAll();
        }else {
            HistoryServiceHelper.getInstance(HomeActivity.this).requestMoreRecent();
        }
    }

    private void refreshSyncState() {
        Log.d(TAG, "checkIfSyncingHistory: isSyncing=" + isHistorySyncing());
        // Mirrors the helper's pending requests onto the list: the refresh and sync indicators
        // start or stop together.
        if (isHistorySyncing()) {
            mHistoryList.onRefreshStarted();
            mHistoryList.onSyncStarted();
        } else {
            mHistoryList.onRefreshFinished();
            mHistoryList.onSyncStopped();
        }
    }

    /**
     * Only sync if the time expired. This will throw work on the service, so a receiver needs to
     * be ready to receive the update an refresh the UI.
     */
    private void syncHistoryIfStale() {
        AuthManager.getInstance();
        // No sync runs without a signed-in account, or while the list is in its error state.
        if (AuthManager.getAccountStatus(this) != AuthManager.AuthStatus.TRUE) {
            return;
        }

        if (mHistoryList.isInErrorState()) {
            return;
        }

        final long timeSinceLastSync = AccountSyncHelper.getTimeSinceLastSync(this);
        Log.d(TAG, "checkIfShouldSyncHistory: time since last sync=" + timeSinceLastSync + "ms");

        // A negative elapsed time or more than 10800000 ms triggers a full reload; for example, 4
        // hours reloads and 2 hours does nothing. Unlike startHistorySync, this never asks for
        // recent entries only.
        if (timeSinceLastSync < 0 || timeSinceLastSync > 10800000L) {
            HistoryServiceHelper.getInstance(this).requestLoadAll();
        }
    }

    private boolean isHistorySyncing() {
        HistoryServiceHelper service = HistoryServiceHelper.getInstance(this);

        // Only requests 3 and 2 count as syncing. Request 1, the load-more case, does not turn on
        // the refresh indicator.
        return service.isRequestPending(3L) ||
                service.isRequestPending(2L);
    }

    private void populateHistoryList() {
        HistoryServiceHelper.getInstance(this);
        // Only updates whether more history can be loaded. The rows themselves are not touched
        // here.
        mHistoryList.setHasMoreToLoad(HistoryServiceHelper.canLoadMore(this));
    }

    @Override
    public final void onAccountRefreshed() {
        // After the account refreshes, a stale history sync may start, and both lists are told the
        // account is ready.
        super.onAccountRefreshed();
        syncHistoryIfStale();
        mHistoryList.onAccountReady();
        mStarredList.onAccountReady();
    }

    @Override
    public final void onSearchReset() {
        // Leaves search mode and clears the shorten input.
        setSearchMode(false);
        mShortenView.resetShortenView();
    }

    @Override
    public final boolean showsActionBarTitle() {
        return false;
    }

    @Override
    public final ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }

    @Override
    public final void onInsetsChanged(
        int top, int bottom, int left, int right,
        boolean translucentDecorEnabled) {

        Log.d(TAG, "dispatchDecorInsetChanged: " +
            "top=" + top + " " +
            "bottom=" + bottom + " " +
            "left=" + left + " " +
            "right=" + right + " " +
            "translucentDecorEnabled=" + translucentDecorEnabled);

        super.onInsetsChanged(
            top, bottom, left, right,
            translucentDecorEnabled);

        // In one-pane mode the adapter passes the insets on to its pages.
        if (mOnePane) {
            mPagerAdapter.onInsetsChanged(
                top, bottom, left, right,
                translucentDecorEnabled);
        } else {
            // Two-pane bottom padding: with translucent decor the content is padded to at least
            // the inset, otherwise the inset is added to the original padding. For example, an
            // original 16 with an inset of 48 gives 48 with translucent decor and 64 without, and
            // an inset of 0 restores 16.
            int newBottomPadding = mContentPaddingBottom;
            if(bottom > 0) {
                if(translucentDecorEnabled) {
                    newBottomPadding = Math.max(mContentPaddingBottom, bottom);
                } else {
                    newBottomPadding += bottom;
                }
            }

            mContentView.setPadding(
                mContentView.getPaddingLeft(),
                mContentView.getPaddingTop(),
                mContentView.getPaddingRight(),
                newBottomPadding);
        }
    }

    @Override
    public final void refreshListsIfEmpty() {
        // Only when no shortening request is pending is the URL text set to null: through the
        // adapter in one-pane mode, and on the shorten view in two-pane mode.
        if (ShortenServiceHelper.getInstance(this).pendingRequestIds.isEmpty()) {
            if (mOnePane) {
                mHistoryList.setUrlText(null);
            } else {
                mShortenView.setUrlText(null);
            }
        }
    }

}
