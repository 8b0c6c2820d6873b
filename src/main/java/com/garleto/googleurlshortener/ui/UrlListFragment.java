/*
 * Shows the signed-in user's short URLs as one of two lists, history or starred, and keeps an
 * empty-state panel and the adapter's paging mode in step with sync and load-more events. The list
 * type comes from XML attributes in onInflate or from the "URL_LIST_TYPE" argument, and it picks
 * both the query (a(int, Bundle)) and the loader id. Rows arrive through a(Object), which swaps
 * the cursor into the adapter, and h_() clears them again. The host activity must implement
 * UrlListListener and DecorController. Before onAttach, the no-op defaults receive the callbacks.
 * onCreateView must run before onViewCreated, because the latter uses the list and empty views
 * found there.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.Styleables;
import com.garleto.googleurlshortener.auth.AuthException;
import com.garleto.googleurlshortener.auth.AuthHelper;
import com.garleto.googleurlshortener.model.ShortUrlContract;
import com.garleto.googleurlshortener.service.GetPublicAnalyticsServiceHelper;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.service.ShortenService;
import com.garleto.googleurlshortener.util.ViewTransitions;
import com.garleto.googleurlshortener.widget.PullToRefreshListener;
import com.garleto.googleurlshortener.widget.ScrollListener;
import com.garleto.googleurlshortener.widget.UrlListView;

/**
 * The loader ids are 0 for history and 1 for starred (see getLoaderId). They live in the
 * activity's loader manager, so two fragments of the same type in one activity share a loader.
 */
public class UrlListFragment extends Fragment implements android.support.v4.app.u, AdapterView.OnItemClickListener,
        ScrollListener, PullToRefreshListener {
    public static final String TAG = AppUtils.makeLogTag(UrlListFragment.class);

    /**
     * The list's own bottom padding from the layout, captured once in onViewCreated.
     * applyListPadding always adds insets to this base, so repeated calls never compound.
     */
    protected int listPaddingBottom = 0;

    /**
     * These shared no-op instances stand in until onAttach, so callbacks never need a null check.
     * Only the listener is reset to its default in a(); decorController keeps the activity.
     */
    private static UrlListListener DEFAULT_LISTENER = new DefaultUrlListListener();
    private static DecorController DEFAULT_DECOR_CONTROLLER = new DefaultDecorController();

    protected UrlListView listView;
    protected UrlListType listType;

    private BroadcastReceiver syncReceiver;
    /**
     * UNKNOWN means no panel has been chosen yet. setEmptyViewMode treats leaving it as a first
     * display that hides every panel instead of animating.
     */
    private EmptyViewMode emptyViewMode = EmptyViewMode.UNKNOWN;
    private UrlListAdapter adapter;
    private UrlListListener listener = DEFAULT_LISTENER;
    private DecorController decorController = DEFAULT_DECOR_CONTROLLER;
    private View emptyView;
    private View loadingView;
    private View errorView;
    private View loadedView;
    private View crackTop;
    private View crackBottom;
    /**
     * The checked row restored from saved state. INVALID_POSITION means none and is then not
     * saved.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    /**
     * True only if the layout has crack views and the resource flag is set. It gates
     * setCrackAlpha, which would otherwise touch missing views.
     */
    private boolean showCracks;
    private int emptyViewPaddingBottom;

    /**
     * The type is stored by ordinal and mapped back with values() in onCreateView, so reordering
     * the UrlListType constants would change which list a saved argument selects.
     */
    public static UrlListFragment newInstance(UrlListType listType) {
        Bundle args = new Bundle();
        UrlListFragment fragment = new UrlListFragment();
        args.putInt("URL_LIST_TYPE", listType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Enable the options menu and refresh it if the fragment is already shown
        if (!mHasMenu) {
            mHasMenu = true;
            if (isAdded() && !mHidden) {
                mActivity.supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the history list adds the add and refresh actions; the starred list contributes no
        // menu items of its own.
        if (listType == UrlListType.HISTORY) {
            inflater.inflate(R.menu.fragment_url_list, menu);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Add and refresh are forwarded to the listener and reported as handled. Any other id
        // takes the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_add:
                listener.onAddUrl();
                break;
            case R.id.menu_refresh:
                listener.onRefreshRequested();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to container here, because the fragment's returned view is
        // added by the framework.
        View view = inflater.inflate(getLayoutResource(), container, false);
        emptyView = view.findViewById(android.R.id.empty);
        emptyViewPaddingBottom = emptyView.getPaddingBottom();

        listView = (UrlListView) view.findViewById(R.id.list);
        // The list shows this view whenever the adapter has no rows. onViewCreated later looks up
        // the three state panels inside it.
        listView.setEmptyView(emptyView);
        listView.setItemsCanFocus(true);

        crackTop = view.findViewById(R.id.crack_top);
        crackBottom = view.findViewById(R.id.crack_bottom);
        // crackBottom is assumed to exist whenever crackTop does; only crackTop is null-checked.
        showCracks = crackTop != null && getResources().getBoolean(R.bool.show_cracks_on_card_lists);

        if (!showCracks) {
            if (crackTop != null) {
                crackTop.setVisibility(View.GONE);
                crackBottom.setVisibility(View.GONE);
            }
        }
        listView.setScrollListener(this);

        // An argument overrides a type set from XML only when the key is present, since -1 stands
        // for "absent".
        if (mArguments != null) {
            int listTypeIndex = mArguments.getInt("URL_LIST_TYPE", -1);
            if (listTypeIndex != -1) {
                listType = UrlListType.values()[listTypeIndex];
            }
        }

        // When restoring from saved state, initLoader is forced. LoaderManager then reuses any
        // existing loader with this id and rebinds its callbacks to this new fragment.
        initLoader(savedInstanceState != null);
        return view;
    }

    /**
     * Starts the loader only when no loader with this list's id exists yet, and only while signed
     * in.
     */
    @Override
    public final void n() {
        initLoader(false);
    }

    /**
     * Does nothing while signed out. With force false it skips an id that already has a loader;
     * with force true it always calls initLoader, which reuses an existing loader and redirects
     * its callbacks here.
     */
    private void initLoader(boolean force) {
        if (AuthHelper.getInstance().isAuthenticated(mActivity)
                && (force || mActivity.getSupportLoaderManager().getLoader(getLoaderId()) == null)) {
            mActivity.getSupportLoaderManager().initLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listType must already be set by onInflate or by arguments. The switch below throws for
        // any value other than HISTORY or STARRED.
        adapter = new UrlListAdapter(mActivity, listType);
        setupAdapter();

        listView.setAdapter(adapter);
        // Read before applyListPadding runs below, so the stored base excludes any inset.
        listPaddingBottom = listView.getPaddingBottom();

        // A fresh start keeps both modes UNKNOWN. Restored state reads the ordinals written by
        // onSaveInstanceState, and a missing key falls back to ordinal 0.
        AdapterMode adapterMode = AdapterMode.UNKNOWN;
        EmptyViewMode viewMode = EmptyViewMode.UNKNOWN;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activated_position")) {
                int position = savedInstanceState.getInt("activated_position");
                if (position == ListView.INVALID_POSITION) {
                    listView.setItemChecked(activatedPosition, false);
                } else  {
                    listView.setItemChecked(position, true);
                }
                activatedPosition = position;
            }
            int adapterModePos = savedInstanceState.getInt("adapter_mode", 0);
            adapterMode = AdapterMode.values()[adapterModePos];
            int emptyViewPos = savedInstanceState.getInt("empty_view_mode", 0);
            viewMode = EmptyViewMode.values()[emptyViewPos];
        }

        // This is the view registered with setEmptyView in onCreateView; the local name shadows
        // the field.
        View emptyView = listView.getEmptyView();
        errorView = emptyView.findViewById(R.id.empty_error);
        loadingView = emptyView.findViewById(R.id.empty_loading);
        loadedView = emptyView.findViewById(R.id.empty_loaded);

        int emptyTextId;
        int emptyPicId;
        // Picks the message and illustration for the loaded-but-empty panel from the list type.
        switch(listType) {
            case HISTORY: {
                emptyTextId = R.string.url_list_empty_history;
                emptyPicId = R.drawable.ic_empty_history;
                break;
            }
            case STARRED: {
                emptyTextId = R.string.url_list_empty_starred;
                emptyPicId = R.drawable.ic_empty_starred;
                break;
            }
            default:
                throw new IllegalStateException("Invalid list type=" + listType);
        }
        ((ImageView) loadedView.findViewById(R.id.empty_loaded_icon)).setImageResource(emptyPicId);
        ((TextView) loadedView.findViewById(R.id.empty_loaded_text)).setText(emptyTextId);

        // Retry starts a history sync through the service helper, whichever list type this
        // fragment shows.
        errorView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryServiceHelper.getInstance(mActivity).startSync();
            }
        });

        // Modes are applied only after the three panels are found, since setEmptyViewMode toggles
        // them. UNKNOWN still passes its guard, so a fresh signed-in history list resolves to
        // loadingView and shows it.
        adapter.setMode(adapterMode);
        setEmptyViewMode(viewMode);
        // Before onAttach the default controller supplies zeros, which leaves the base padding
        // unchanged.
        applyListPadding(decorController.getToolbarHeight(), decorController.getTabHeight(), decorController.getTopInset(),
                decorController.getBottomInset(), decorController.isFullscreen());
        // A loader that already exists is bound to this view's new adapter, which then receives
        // its cursor.
        initLoader(true);
    }

    /**
     * Reads attribute index 0 of the styleable array: 0 selects HISTORY and 1 selects STARRED. A
     * missing attribute (-1) or any other value leaves listType as it was, and a null listType
     * then throws.
     */
    @Override
    public final void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.obtainStyledAttributes(attrs, Styleables.UrlListFragment);

        switch (a.getInt(0, -1)) {
            case 0:
                listType = UrlListType.HISTORY;
                break;
            case 1:
                listType = UrlListType.STARRED;
                break;
        }
        a.recycle();

        if (listType == null) {
            throw new IllegalStateException("Fragment type MUST be set in XML.");
        }
    }

    /**
     * Unregisters the receiver registered in l(). unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and that case is logged
     * instead of crashing. The field stays set, so l() re-registers the same instance.
     */
    @Override
    public final void m() {
        super.m();
        if (syncReceiver != null) {
            try {
                mActivity.unregisterReceiver(syncReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * A subclass may return another layout. It must still contain android.R.id.empty with the
     * three panels, the R.id.list UrlListView, and either both crack views or neither.
     */
    protected int getLayoutResource() {
        return R.layout.fragment_url_list;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Row clicks are handled by onItemClick below.
        listView.setOnItemClickListener(this);
    }

    /**
     * Fails fast if the host activity lacks either interface, since both are cast and used
     * directly.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof UrlListListener)) throw new IllegalStateException("Activity must implement UrlListFragmentListener.");
        if (!(activity instanceof DecorController)) throw new IllegalStateException("Activity must implement DecorController.");
        listener = (UrlListListener) activity;
        decorController = (DecorController) activity;
    }

    /**
     * Restores the no-op listener so later callbacks no longer reach the old activity.
     */
    @Override
    public final void a() {
        super.a();
        listener = DEFAULT_LISTENER;
    }

    /**
     * Registers a receiver for the analytics helper's action on each call, creating one instance
     * the first time and reusing it afterwards. It then reports this fragment to the listener.
     */
    @Override
    public final void l() {
        super.l();
        new StringBuilder("onResume: type=").append(listType);
        IntentFilter filter = new IntentFilter(GetPublicAnalyticsServiceHelper.ACTION);

        if (syncReceiver == null) {
            syncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra("EXTRA_REQUEST_ID", 0L);
                    new StringBuilder("onReceive: Received intent ").append(intent.getAction()).append(", request ID ").append(id);
                    int resultCode = intent.getIntExtra(ShortenService.EXTRA_RESULT_CODE, -1);
                }
            };
        }

        mActivity.registerReceiver(syncReceiver, filter);

        if (listener != null) listener.onFragmentAttached(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position counts header rows, so they are subtracted to index the adapter. With
        // one header, a click at position 3 reads adapter row 2.
        Cursor cursor = (Cursor) adapter.getItem(position - listView.getHeaderViewsCount());
        String shortUrl = cursor.getString(cursor.getColumnIndexOrThrow("short_url"));
        listener.onUrlClicked(shortUrl);
    }


    /**
     * Everything written here is read back in onViewCreated. Enum modes are stored by ordinal, and
     * the activated position only when one is set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) outState.putInt("activated_position", activatedPosition);
        outState.putInt("adapter_mode", adapter.mode.ordinal());
        outState.putInt("empty_view_mode", emptyViewMode.ordinal());
    }

    /**
     * The id matches getLoaderId. Id 0 selects the user's rows with show_in_history = 1, and id 1
     * selects those with starred = 1; both are scoped to the current user id and sorted newest
     * first by created.
     */
    @Override
    public final android.support.v4.a.n<Cursor> a(int id, Bundle options) {
        String selection;
        String[] selectionArgs;
        try {
            switch (id) {
                case 0:
                    selection = "_user_id= ? AND show_in_history = ?";
                    selectionArgs = new String[] {String.valueOf(AuthHelper.getInstance().getUserId(mActivity)), "1"};
                    break;
                case 1:
                    selection = "_user_id= ? AND starred = ?";
                    selectionArgs = new String[] {String.valueOf(AuthHelper.getInstance().getUserId(mActivity)), "1"};
                    break;
                default:
                    throw new IllegalStateException("Invalid list type=" + listType);
            }
        } catch (AuthException e) {
            // initLoader only starts a loader while authenticated, so an AuthException here is
            // turned into an unchecked failure.
            throw new IllegalStateException("Odd, should not be able to arrive here if not authenticated");
        }

        return new android.support.v4.a.g(mActivity, ShortUrlContract.CONTENT_URI, selection, selectionArgs, "created DESC");
    }

    /**
     * Swaps the new cursor into the adapter. An old count of -1 means no earlier cursor, so the
     * first load never animates. A shrinking history list, say from 10 rows to 8, jumps to the top
     * and replays the card layout animation.
     */
    @Override
    public final void a(Object data) {
        Cursor c = (Cursor) data;
        final int oldCount = adapter.getCursor() == null ? -1 : adapter.getCursor().getCount();
        int newCount = c.getCount();
        adapter.changeCursor(c);
        // Registers the content URI so later changes to it notify this cursor.
        c.setNotificationUri(mActivity.getContentResolver(), ShortUrlContract.CONTENT_URI);

        if (listType == UrlListType.HISTORY && oldCount != -1 && newCount < oldCount) {
            resetSelection();
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mActivity, R.anim.url_card_list);
            listView.setLayoutAnimation(controller);
            controller.start();
        }

        // With no rows and no panel chosen yet, the loaded-empty panel is shown. A sync or failure
        // panel set earlier is left in place.
        if (adapter.getCount() == 0 && emptyViewMode == EmptyViewMode.UNKNOWN) {
            setEmptyViewMode(EmptyViewMode.EMPTY);
        }
    }

    @Override
    public final void h_() {
        // Passes null so the adapter drops its current cursor.
        adapter.changeCursor(null);
    }

    /**
     * A hook for subclasses. It runs after the adapter is created and before it is set on the
     * list.
     */
    protected void setupAdapter() {}

    public final UrlListView getListView() {
        return listView;
    }

    private int getLoaderId() {
        return listType == UrlListType.HISTORY ? 0 : 1;
    }

    /**
     * Maps each mode to one of the three panels. UNKNOWN resolves to the loading panel only for a
     * signed-in history list, and to the loaded panel otherwise, for example for any starred list.
     */
    private View getEmptyViewFor(EmptyViewMode emptyViewMode) {
        View emptyView = null;
        switch (emptyViewMode) {
            case SYNC_IN_PROGRESS:
                emptyView = loadingView;
                break;
            case SYNC_FAILED:
                emptyView = this.errorView;
                break;
            case EMPTY:
                emptyView = this.loadedView;
                break;
            case UNKNOWN:
                if (listType != UrlListType.HISTORY || !AuthHelper.getInstance().isAuthenticated(mActivity)) {
                    emptyView = this.loadedView;
                } else {
                    emptyView = this.loadingView;
                }
                break;
        }
        return emptyView;
    }

    @Override
    public final void onSyncFailed() {
        setEmptyViewMode(EmptyViewMode.SYNC_FAILED);
    }

    @Override
    public final void onSyncEmpty() {
        setEmptyViewMode(EmptyViewMode.EMPTY);
    }

    @Override
    public final void onSyncFinished() {
        // A finish only replaces the loading panel, so a failure or empty panel set meanwhile
        // stays.
        if (emptyViewMode == EmptyViewMode.SYNC_IN_PROGRESS) setEmptyViewMode(EmptyViewMode.EMPTY);
    }

    @Override
    public final void onSyncStarted() {
        setEmptyViewMode(EmptyViewMode.SYNC_IN_PROGRESS);
    }

    @Override
    public final void onLoadMoreFailed() {
        // These switch the adapter's paging mode. onLoadMore also clears a previous
        // MORE_TO_LOAD_FAILED.
        adapter.setMode(AdapterMode.MORE_TO_LOAD_FAILED);
    }

    @Override
    public final void onLoadMore() {
        adapter.setMode(AdapterMode.MORE_TO_LOAD);
    }

    @Override
    public final void setMoreToLoad(boolean moreToLoad) {
        if (moreToLoad) {
            if (adapter.mode == AdapterMode.MORE_TO_LOAD_FAILED) {
                new StringBuilder("setMoreToLoad: moreToLoad=").append(moreToLoad).append(" ignored, recently failed");
            } else {
                adapter.setMode(moreToLoad ? AdapterMode.MORE_TO_LOAD : AdapterMode.NO_MORE_TO_LOAD);
            }
        } else {
            adapter.setMode(AdapterMode.NO_MORE_TO_LOAD);
        }
    }

    /**
     * Repeating the current mode does nothing, except for UNKNOWN. Leaving UNKNOWN hides all three
     * panels and shows the target directly; later changes animate from the old panel to the new
     * one. The panels must already be found by onViewCreated.
     */
    private void setEmptyViewMode(EmptyViewMode nextEmptyViewMode) {
        if (emptyViewMode == EmptyViewMode.UNKNOWN || emptyViewMode != nextEmptyViewMode) {
            new StringBuilder("setEmptyViewMode: mode=").append(nextEmptyViewMode);
            EmptyViewMode prevEmptyViewMode = emptyViewMode;
            this.emptyViewMode = nextEmptyViewMode;

            if (prevEmptyViewMode == EmptyViewMode.UNKNOWN) {
                errorView.setVisibility(View.GONE);
                loadedView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                getEmptyViewFor(nextEmptyViewMode).setVisibility(View.VISIBLE);
            } else {
                ViewTransitions.transition(getEmptyViewFor(prevEmptyViewMode), getEmptyViewFor(nextEmptyViewMode), mActivity);
            }
        }
    }

    @Override
    public final boolean hasFailed() {
        // Reports failure if either the initial sync or a load-more failed.
        return emptyViewMode == EmptyViewMode.SYNC_FAILED || adapter.mode == AdapterMode.MORE_TO_LOAD_FAILED;
    }

    public final UrlListType getListType() {
        return listType;
    }

    /**
     * Within the first 20 rows the list scrolls smoothly to the top. Further down it jumps
     * straight there; a first visible position of 50, for example, calls setSelection(0).
     */
    @Override
    public final void scrollToTop() {
        if (listView.getFirstVisiblePosition() < 20) {
            listView.smoothScrollToPosition(0);
        } else {
            resetSelection();
        }
    }

    protected void resetSelection() {
        listView.setSelection(0);
    }

    @Override
    public void onStatusUpdate(String status) {

    }

    /**
     * When cracks are hidden the call is ignored, which also covers layouts without crack views.
     */
    @Override
    public final void setCrackAlpha(float top, float bottom) {
        if (showCracks) {
            crackTop.setAlpha(top);
            crackBottom.setAlpha(bottom);
        }
    }

    @Override
    public final void requestRefresh() {
        if (listener != null) {
            listener.onPullRefresh();
        }
    }

    /**
     * Only the bottom inset affects padding; toolbar, tab and top values are ignored. With a base
     * of 16 and an inset of 48, fullscreen gives max(16, 48) = 48 and otherwise 16 + 48 = 64. An
     * inset of zero or less keeps the base.
     */
    @Override
    public final void applyListPadding(int toolbarHeight, int tabHeight, int topInset, int bottomInset, boolean fullscreen) {
        int listPaddingBottom = this.listPaddingBottom;
        if (bottomInset > 0) {
            if (fullscreen) {
                listPaddingBottom = Math.max(this.listPaddingBottom, bottomInset);
            } else {
                listPaddingBottom = this.listPaddingBottom + bottomInset;
            }
        }

        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), listPaddingBottom);
        // The empty view gets the same bottom padding as the list, so its panels line up with the
        // list content.
        emptyView.setPadding(emptyView.getPaddingLeft(), emptyView.getPaddingTop(), emptyView.getPaddingRight(), listPaddingBottom);
    }
}
