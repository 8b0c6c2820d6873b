/*
 * Shows one user's shortened URLs, either the history list or the starred list, in a RecyclerView.
 * A cursor loader over the URLs table feeds it, and an empty-state panel and optional
 * swipe-to-refresh sit around it. The list type and refresh options come from arguments
 * (createArguments, read in onCreate) or from XML attributes (onInflate). onCreateView starts the
 * loader once the account is authenticated, and onViewCreated builds the adapter and restores the
 * saved load and empty-panel states. Each loader result is merged into the adapter's sorted list,
 * while the host's sync callbacks switch the empty panel between loading, error and empty
 * children. The host must implement both UrlListListener and InsetsProvider, and its insets set
 * the list's bottom padding.
 */
package com.garleto.googleurlshortener.ui.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.service.PublicAnalyticsRequester;
import com.garleto.googleurlshortener.ui.SwipeRefreshLayout;
import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;
import com.garleto.googleurlshortener.ui.recyclerview.CursorListLoader;
import com.garleto.googleurlshortener.ui.recyclerview.FadeSlideAnimatorFactory;
import com.garleto.googleurlshortener.util.AnimationUtils2;
import com.garleto.googleurlshortener.util.AppUtils;

import java.util.List;

/**
 * Acts as the loader callback for its own data, the swipe and scroll listener for its own views,
 * and the click handler for its adapter's cards; the UrlListController and HomeTabListener methods
 * let the host drive sync, load-more and refresh state from outside.
 */
public class UrlListFragment extends android.support.v4.app.Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        UrlListView.ScrollListener, UrlListController, HomeTabListener,
        UrlListAdapter.ItemClickListener {

    public static final String LOG_TAG = AppUtils.logTagOf(UrlListFragment.class);

    /**
     * Must be set before onViewCreated, where any value other than STARRED or HISTORY throws; it
     * also picks the loader id, the options menu and the empty-panel text and icon.
     */
    protected UrlListAdapter.ListType listType;
    protected boolean supportsRefresh;
    /**
     * Integer.MIN_VALUE is the sentinel for "leave the spinner's end position as the layout has
     * it".
     */
    protected int progressEndTarget = Integer.MIN_VALUE;
    /**
     * Base bottom padding from the layout, captured in onViewCreated; onInsetsChanged always
     * starts from this value rather than from the current padding.
     */
    protected int paddingBottom = 0;

    protected UrlListView recyclerView;

    private UrlListAdapter adapter;

    /**
     * Ordinals are written to and read back from saved state, so reordering the constants changes
     * what a restored bundle means; UNKNOWN means no panel has been chosen yet.
     */
    public enum EmptyViewMode {
        UNKNOWN, EMPTY, SYNC_FAILED, SYNC_IN_PROGRESS,
    }
    private EmptyViewMode emptyViewMode = EmptyViewMode.UNKNOWN;

    private View emptyView;
    private View emptyErrorView;
    private View emptyLoadingView;
    private View emptyLoadedView;

    /**
     * True only when the layout has crack views and the resource flag enables them;
     * onScrollFraction checks it before touching either view.
     */
    private boolean showCracks;
    private View crackTop;
    private View crackBottom;

    private SwipeRefreshLayout swipeRefresh;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * No-op host used before onAttach and after onDetach, so menu, click and resume calls on
     * listener never need a null check.
     */
    private static UrlListListener EMPTY_LISTENER = new UrlListListener() {
        public void onUrlListReady(UrlListFragment listInfo) {}
        public void refreshListsIfEmpty() {}
        public void openAnalytics(String shortUrl) {}
        public void onSyncRequested() {}
        public void onSearchReset() {}
    };
    private UrlListListener listener = EMPTY_LISTENER;

    /**
     * Zero insets and no translucency until onAttach replaces this with the host.
     */
    private static TranslucentDecorUtil.InsetsProvider EMPTY_DECOR_CONTROLLER = new TranslucentDecorUtil.InsetsProvider() {

        public int getTopInset() { return 0; }
        public int getRightInset() { return 0; }
        public int getLeftInset() { return 0; }
        public int getBottomInset() { return 0; }
        public boolean isTranslucent() { return false; }
    };

    private TranslucentDecorUtil.InsetsProvider decorController = EMPTY_DECOR_CONTROLLER;

    /**
     * Latest cursor delivered by the loader; it is passed to each new CursorListLoader and closed
     * when the next one arrives.
     */
    private Cursor cursor;
    /**
     * Created once, then registered in every onResume and unregistered in every onPause.
     */
    private BroadcastReceiver receiver;

    /**
     * Stores the list type by ordinal, so onCreate restores it by indexing ListType.values(); the
     * progress target uses Integer.MIN_VALUE for "unset".
     */
    protected static Bundle createArguments(UrlListAdapter.ListType listType, boolean supportsRefresh,
                                            int progressEndTarget) {
        Bundle args = new Bundle();
        args.putInt("URL_LIST_TYPE", listType.ordinal());
        args.putBoolean("SUPPORTS_REFRESH", supportsRefresh);
        args.putInt("PROGRESS_VIEW_END_TARGET", progressEndTarget);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable the options menu
        setHasOptionsMenu(true);

        // Arguments are absent when the fragment comes from XML, and then the fields keep the
        // values onInflate set; a key that is missing also leaves its field unchanged, so only the
        // keys that are present override XML.
        Bundle args = getArguments();
        if (args != null) {
            // -1 marks "no list type given"; any other value is used as an ordinal.
            int listTypeInt = args.getInt("URL_LIST_TYPE", -1);
            if (listTypeInt != -1) {
                listType = UrlListAdapter.ListType.values()[listTypeInt];
            }

            if (args.containsKey("SUPPORTS_REFRESH")) {
                supportsRefresh = args.getBoolean("SUPPORTS_REFRESH", false);
            }

            if (args.containsKey("PROGRESS_VIEW_END_TARGET")) {
                progressEndTarget = args.getInt("PROGRESS_VIEW_END_TARGET", Integer.MIN_VALUE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only the history list adds the add and refresh actions; a starred list contributes no
        // menu items.
        if (listType == UrlListAdapter.ListType.HISTORY) {
            inflater.inflate(R.menu.fragment_url_list, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions only forward to the host listener, which is the no-op listener while
        // detached.
        switch (item.getItemId()) {
            case R.id.menu_add:
                listener.refreshListsIfEmpty();
                return true;

            case R.id.menu_refresh:
                listener.onSyncRequested();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutResId, so a subclass can swap it as long as it keeps the
        // ids looked up below.
        View view = inflater.inflate(getLayoutResId(), container, false);

        emptyView = view.findViewById(android.R.id.empty);

        recyclerView = (UrlListView) view.findViewById(R.id.list);

        recyclerView.setEmptyView(emptyView);

        recyclerView.setChildAppearanceAnimatorFactory(new FadeSlideAnimatorFactory());

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        crackTop = view.findViewById(R.id.crack_top);
        crackBottom = view.findViewById(R.id.crack_bottom);

        // The top crack's presence stands for both; crackBottom is used whenever crackTop exists.
        boolean isCracksPresent = crackTop != null;
        showCracks = isCracksPresent && getResources().getBoolean(R.bool.show_cracks_on_card_lists);
        if (!showCracks && isCracksPresent) {
            crackTop.setVisibility(View.GONE);
            crackBottom.setVisibility(View.GONE);
        }

        // listen to scroll events
        recyclerView.setScrollListener(this);

        // On restore, initLoader is always called so the existing loader reconnects to these
        // callbacks; on a fresh view loadCursor only starts a loader if none exists for this id.
        loadCursor(savedInstanceState == null ? false : true);

        return view;
    }

    @Override
    public void onAccountReady() {
        loadCursor(false);
    }

    /**
     * Does nothing unless the account status is TRUE, which onCreateLoader relies on;
     * onAccountReady calls this again once an account is available.
     */
    private void loadCursor(boolean reuseLoader) {
        if (AuthManager.getInstance().getAccountStatus(getActivity()) == AuthManager.AuthStatus.TRUE) {
            if (reuseLoader || LoaderManager.getInstance(getActivity()).getLoader(getLoaderId()) == null) {
                LoaderManager.getInstance(getActivity()).initLoader(getLoaderId(), null, this);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        // Subclass hook, run after the adapter is attached and before the padding is saved.
        onAdapterReady(adapter);

        // we should now have padding available - save it
        paddingBottom = recyclerView.getPaddingBottom();

        // set up empty view

        UrlListAdapter.LoadState loadState = UrlListAdapter.LoadState.UNKNOWN;
        EmptyViewMode emptyViewMode = EmptyViewMode.UNKNOWN;

        // A fresh view starts both states at UNKNOWN; a restored one indexes each enum by the
        // ordinal saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            loadState = UrlListAdapter.LoadState.values()[
                    savedInstanceState.getInt("adapter_mode", 0)];
            emptyViewMode = EmptyViewMode.values()[
                    savedInstanceState.getInt("empty_view_mode", 0)];
        }

        // The same panel onCreateView handed to the list view; its three children are the error,
        // loading and loaded states that getEmptyViewFor chooses between.
        View emptyView = recyclerView.getEmptyView();

        emptyErrorView = emptyView.findViewById(R.id.empty_error);
        emptyLoadingView = emptyView.findViewById(R.id.empty_loading);
        emptyLoadedView = emptyView.findViewById(R.id.empty_loaded);

        int emptyLoadedTextId;
        int emptyLoadedIconId;
        switch (listType) {
            case STARRED:
                emptyLoadedTextId = R.string.url_list_empty_starred;
                emptyLoadedIconId = R.drawable.ic_empty_starred;
                break;

            case HISTORY:
                emptyLoadedTextId = R.string.url_list_empty_history;
                emptyLoadedIconId = R.drawable.ic_empty_history;
                break;

            default:
                throw new IllegalStateException("Invalid list type=" + listType);
        }

        ((ImageView) emptyLoadedView.findViewById(R.id.empty_loaded_icon)).setImageResource(
                emptyLoadedIconId);
        ((TextView) emptyLoadedView.findViewById(R.id.empty_loaded_text)).setText(
                emptyLoadedTextId);

        // The retry button, visible in the SYNC_FAILED panel, asks the history service to load
        // everything again.
        emptyErrorView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HistoryServiceHelper.getInstance(getActivity()).requestLoadAll();
            }
        });

        // set up swipe refresh

        if (supportsRefresh) {
            // Swipe starts disabled and then follows adapter emptiness, checked again on whole-set
            // changes and on removals, so an empty list cannot be pulled to refresh.
            swipeRefresh.setOnRefreshListener(this);
            if (progressEndTarget != Integer.MIN_VALUE) {
                // move the end position of the progress spinner
                swipeRefresh.setProgressViewEndTarget(false, progressEndTarget);
            }
            swipeRefresh.setEnabled(false);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    swipeRefresh.setEnabled(!adapter.isEmpty());
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    swipeRefresh.setEnabled(!adapter.isEmpty());
                }
            });
        } else {
            // Without refresh support the gesture stays off for the fragment's lifetime.
            swipeRefresh.setEnabled(false);
        }

        // Applies the restored states; while the field is still UNKNOWN, setEmptyViewMode shows
        // the chosen panel at once instead of cross-fading.
        adapter.setLoadState(loadState);
        setEmptyViewMode(emptyViewMode);

        // Applies the host's current insets once, so the padding is right even before the host
        // reports any change.
        onInsetsChanged(decorController.getTopInset(), decorController.getBottomInset(),
                decorController.getLeftInset(), decorController.getRightInset(),
                decorController.isTranslucent());
    }

    /**
     * Overridable layout; it must contain the list, the swipe layout and the empty panel ids used
     * in onCreateView.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_url_list;
    }

    /**
     * Overridable adapter factory; the fragment passes itself as the item click listener.
     */
    protected UrlListAdapter createAdapter() {
        return new UrlListAdapter(getActivity(), listType, this);
    }

    protected void onAdapterReady(UrlListAdapter adapter) {}

    /**
     * Maps the XML integer 0 to HISTORY and 1 to STARRED; any other value leaves listType as it
     * was and then the null check below throws.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UrlListFragment);

        // index 0: list type
        switch (a.getInt(R.styleable.UrlListFragment_listType, -1)) {
            case 0:
                listType = UrlListAdapter.ListType.HISTORY;
                break;

            case 1:
                listType = UrlListAdapter.ListType.STARRED;
                break;
        }

        // index 2: refresh support, index 1: progress end target
        supportsRefresh = a.getBoolean(R.styleable.UrlListFragment_supportsRefresh, false);
        // The end target is only read when refresh is supported; otherwise it keeps its
        // Integer.MIN_VALUE sentinel.
        if (supportsRefresh)
            progressEndTarget = a.getDimensionPixelSize(R.styleable.UrlListFragment_progressViewEndTarget, Integer.MIN_VALUE);

        a.recycle();

        if (listType == null) throw new IllegalStateException("Fragment type MUST be set in XML.");
    }

    @Override
    public void onPause() {
        super.onPause();

        // An IllegalArgumentException from unregistering is logged and swallowed, so pausing
        // cannot crash here.
        if (receiver != null)
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage(), e);
            }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checks the host from getHost(), not the Context argument, so the two interfaces are
        // required of that object.
        Object host = getHost();

        // The host from getHost() must implement both interfaces; otherwise attaching fails
        // immediately.
        if (!(host instanceof UrlListListener))
            throw new IllegalStateException("Activity must implement UrlListFragmentListener.");

        if (!(host instanceof TranslucentDecorUtil.InsetsProvider))
            throw new IllegalStateException("Activity must implement DecorController.");

        listener = (UrlListListener) host;
        decorController = (TranslucentDecorUtil.InsetsProvider) host;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener falls back to the no-op; decorController keeps its last host.
        listener = EMPTY_LISTENER;
    }

    @Override
    public void onResume() {
        super.onResume();

        new StringBuilder("onResume: type=").append(listType);

        // The receiver is registered only for the analytics result action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PublicAnalyticsRequester.ACTION_RESULT);

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long requestId = intent.getLongExtra("EXTRA_REQUEST_ID", 0);
                    int resultCode = intent.getIntExtra(PublicAnalyticsRequester.EXTRA_RESULT_CODE_KEY, -1);

                    String.format(
                            "onReceive: Received intent %s, requestId=%d, resultCode=%d",
                            intent.getAction(),
                            requestId,
                            resultCode);
                }
            };
        }

        // Paired with the unregister in onPause, so the receiver is registered only while the
        // fragment is resumed.
        getActivity().registerReceiver(receiver, filter);

        // The host is told the list is ready on every resume, not only the first.
        if (listener != null) listener.onUrlListReady(UrlListFragment.this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Requires the adapter from onViewCreated; both ordinals are read back there.
        outState.putInt("adapter_mode", adapter.loadState.ordinal());
        outState.putInt("empty_view_mode", emptyViewMode.ordinal());
    }

    /**
     * Id 0 selects the user's rows shown in history and id 1 the starred rows, both newest first
     * by created DESC; any other id throws.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String.format("onCreateLoader id=%d", id);

        String selection;
        String selectionArgs [];

        // An AuthException becomes an IllegalStateException because loadCursor only starts a
        // loader when the account status is TRUE.
        try {
            switch (id) {
                case 0:
                    selection = "_user_id= ? AND show_in_history = ?";
                    selectionArgs = new String [] {
                            String.valueOf(AuthManager.getInstance().getUserId(getActivity())), "1",
                    };
                    break;

                case 1:
                    selection = "_user_id= ? AND starred = ?";
                    selectionArgs = new String [] {
                            String.valueOf(AuthManager.getInstance().getUserId(getActivity())), "1",
                    };
                    break;

                default:
                    throw new IllegalStateException("Invalid list type=" + listType);
            }
        } catch (AuthManager.AuthException e) {
            throw new IllegalStateException(
                    "Odd, should not be able to arrive here if not authenticated");
        }

        // The loader turns each row into a UrlRecord and receives the previous cursor as its
        // starting point.
        return new CursorListLoader(getActivity(), UrlsTable.CONTENT_URI, selection, selectionArgs,
                "created DESC", cursor) {

            @Override
            public Object createItem(Cursor cursor) {
                return new UrlRecord(getContext(), cursor);
            }
        };
    }

    /**
     * Example: on the first result with three rows, the empty sorted list takes all three and one
     * full notify follows; on a later result with one added and one removed item, the sorted list
     * gets one addAll and one remove.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        CursorListLoader listLoader = (CursorListLoader) loader;
        List addedItems = listLoader.items;
        List removedItems = listLoader.removedItems;

        if (adapter.sortedList.size() == 0) {
            adapter.sortedList.addAll(addedItems);
            // notify the adapter's observers that the whole data set changed
            adapter.notifyDataSetChanged();
        } else {
            adapter.sortedList.addAll(addedItems);

            for (Object item : removedItems) {
                // found by compare, then picked among equal-sorting entries by areItemsTheSame
                adapter.sortedList.remove(item);
            }
        }

        // The first result moves the panel out of UNKNOWN, so a list that is still empty shows the
        // empty message.
        if (emptyViewMode == EmptyViewMode.UNKNOWN) setEmptyViewMode(EmptyViewMode.EMPTY);

        // The old cursor is closed only after the merge, then the new one is kept and handed back
        // to the loader.
        if (cursor != null) cursor.close();

        cursor = data;
        listLoader.setCurrentCursor(cursor);
    }

    /**
     * Empties the sorted list in one call when the loader's data goes away.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        String.format("onLoaderReset: loader id=%d", loader.getId());

        // remove all items from the list; one removal covers the whole range
        adapter.sortedList.clear();
    }

    /**
     * Must match the cases in onCreateLoader: HISTORY uses 0, and every other type uses 1.
     */
    private int getLoaderId() {
        if (listType == UrlListAdapter.ListType.HISTORY) {
            return 0;
        }
        return 1;
    }

    /**
     * For UNKNOWN, an authenticated history list shows the loading child on the expectation of a
     * sync, and every other case shows the empty message.
     */
    private View getEmptyViewFor(EmptyViewMode emptyViewMode) {
        switch (emptyViewMode) {
            case EMPTY:
                return emptyLoadedView;

            case SYNC_IN_PROGRESS:
                return emptyLoadingView;

            case SYNC_FAILED:
                return emptyErrorView;

            default:
                if (listType == UrlListAdapter.ListType.HISTORY) {
                    boolean isAuthenticated = AuthManager.getInstance().getAccountStatus(getActivity()) ==
                            AuthManager.AuthStatus.TRUE;

                    return isAuthenticated ?
                            emptyLoadingView :
                            emptyLoadedView;
                } else {
                    return emptyLoadedView;
                }
        }
    }

    @Override
    public void onSyncFailed() {
        setEmptyViewMode(EmptyViewMode.SYNC_FAILED);
    }

    @Override
    public void onSyncSucceeded() {
        setEmptyViewMode(EmptyViewMode.EMPTY);
    }

    /**
     * Leaves the panel alone unless it is still loading, so a failure shown earlier stays visible.
     */
    @Override
    public void onSyncStopped() {
        if (emptyViewMode == EmptyViewMode.SYNC_IN_PROGRESS)
            setEmptyViewMode(EmptyViewMode.EMPTY);
    }

    @Override
    public void onSyncStarted() {
        setEmptyViewMode(EmptyViewMode.SYNC_IN_PROGRESS);
    }

    @Override
    public void onLoadMoreFailed() {
        adapter.setLoadState(UrlListAdapter.LoadState.MORE_TO_LOAD_FAILED);
    }

    @Override
    public void onMoreToLoad() {
        adapter.setLoadState(UrlListAdapter.LoadState.MORE_TO_LOAD);
    }

    /**
     * A failed load-more is kept rather than overwritten: after onLoadMoreFailed,
     * setHasMoreToLoad(true) leaves MORE_TO_LOAD_FAILED in place, while false always moves to
     * NO_MORE_TO_LOAD.
     */
    @Override
    public void setHasMoreToLoad(boolean hasMoreToLoad) {
        if (hasMoreToLoad) {
            if (adapter.loadState != UrlListAdapter.LoadState.MORE_TO_LOAD_FAILED)
                adapter.setLoadState(UrlListAdapter.LoadState.MORE_TO_LOAD);
        } else {
            adapter.setLoadState(UrlListAdapter.LoadState.NO_MORE_TO_LOAD);
        }
    }

    /**
     * Needs the three empty children from onViewCreated; it acts when leaving UNKNOWN or when the
     * mode changes, so repeating the current mode does nothing.
     */
    private void setEmptyViewMode(EmptyViewMode emptyViewMode) {
        if (this.emptyViewMode == EmptyViewMode.UNKNOWN ||
                this.emptyViewMode != emptyViewMode) {

            new StringBuilder("setEmptyViewMode: mode=").append(emptyViewMode);

            EmptyViewMode oldMode = this.emptyViewMode;
            this.emptyViewMode = emptyViewMode;

            // Coming from UNKNOWN there is no known visible child to fade out, so all three are
            // hidden and the target is shown directly.
            if (oldMode == EmptyViewMode.UNKNOWN) {
                emptyErrorView.setVisibility(View.GONE);
                emptyLoadedView.setVisibility(View.GONE);
                emptyLoadingView.setVisibility(View.GONE);
                getEmptyViewFor(emptyViewMode).setVisibility(View.VISIBLE);
            } else {
                AnimationUtils2.crossFade(getEmptyViewFor(oldMode), getEmptyViewFor(emptyViewMode), getActivity());
            }
        }
    }

    /**
     * Either an empty-panel sync failure or a failed load-more counts as an error.
     */
    @Override
    public boolean isInErrorState() {
        return emptyViewMode == EmptyViewMode.SYNC_FAILED ||
                adapter.loadState == UrlListAdapter.LoadState.MORE_TO_LOAD_FAILED;
    }

    @Override
    public void setUrlText(String url) {}

    public UrlListAdapter.ListType getListType() {
        return listType;
    }

    @Override
    public void onScrollToTopRequested() {
        // Within the first 20 rows the scroll is smooth; farther down it jumps straight to the top.
        if (recyclerView.getFirstVisiblePosition() < 20) {
            recyclerView.smoothScrollToPosition(0);
        } else {
            scrollToTop();
        }
    }

    /**
     * Protected so a subclass can change how the far jump to the top is done.
     */
    protected void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * The scroll fractions are used directly as crack alphas.
     */
    @Override
    public void onScrollFraction(float topFraction, float bottomFraction) {
        if (showCracks) {
            crackTop.setAlpha(topFraction);
            crackBottom.setAlpha(bottomFraction);
        }
    }

    /**
     * Starting a drag on the list asks the host to reset its search.
     */
    @Override
    public void onDragStarted() {
        if (listener != null) listener.onSearchReset();
    }

    @Override
    public void onInsetsChanged(int topInset, int bottomInset, int leftInset, int rightInset, boolean translucentDecorEnabled) {
        int paddingBottomExtra = paddingBottom;

        // paddingBottom is the layout's own padding, saved once, so repeated calls never stack
        // insets. Example with a base of 16 and an inset of 48: translucent gives max = 48, otherwise
        // the sum is 64.
        if (bottomInset > 0) {
            if (translucentDecorEnabled) paddingBottomExtra = Math.max(paddingBottomExtra, bottomInset);
            else paddingBottomExtra += bottomInset;
        }

        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                paddingBottomExtra);

        // The empty panel gets the same bottom padding, so it stays in step with the list.
        emptyView.setPadding(
                emptyView.getPaddingLeft(),
                emptyView.getPaddingTop(),
                emptyView.getPaddingRight(),
                paddingBottomExtra);
    }

    /**
     * Forwards the swipe gesture to whatever the host set through setRefreshListener; with none
     * set the gesture is dropped.
     */
    @Override
    public void onRefresh() {
        if (refreshListener != null) refreshListener.onRefresh();
    }

    /**
     * Throws unless refresh support was configured, because the swipe layout was never wired up
     * otherwise.
     */
    @Override
    public void onRefreshFinished() {
        requireRefreshSupported();
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRefreshStarted() {
        requireRefreshSupported();
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshListener = listener;
    }

    private void requireRefreshSupported() {
        if (!supportsRefresh) throw new IllegalStateException("Refresh is not supported.");
    }

    /**
     * Opens analytics on the host for the short URL of the tapped card.
     */
    @Override
    public void onItemClick(UrlCardSmallView view) {
        listener.openAnalytics(view.getUrlPojo().shortUrl);
    }

    /**
     * Contract the host activity must implement; onAttach throws if it does not.
     */
    public interface UrlListListener {
        void refreshListsIfEmpty();
        void onSearchReset();
        void onUrlListReady(UrlListFragment listInfo);
        void openAnalytics(String shortUrl);
        void onSyncRequested();
    }

    /**
     * Creates a fragment with refresh disabled and no spinner target, so only the list type comes
     * from arguments.
     */
    public static UrlListFragment newInstance(UrlListAdapter.ListType listType) {
        UrlListFragment fragment = new UrlListFragment();

        fragment.setArguments(createArguments(listType, false, Integer.MIN_VALUE));

        return fragment;
    }
}
