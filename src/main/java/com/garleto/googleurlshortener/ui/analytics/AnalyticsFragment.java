/*
 * Shows analytics for one short URL in a staggered grid of cards, and switches between a loading
 * view, an error view and the grid. State comes from the fragment arguments and any saved state.
 * The fragment then decides whether to ask AnalyticsRequester for a fresh sync, using the URL
 * row's status and last-update time in the content provider. It reads the locally stored data
 * through one loader. Broadcasts carrying the current request id drive the refresh indicator,
 * error toasts and loader restarts. Lifecycle order matters: onAttach finds the host,
 * onViewCreated builds the adapter, onActivityCreated restores state using both, and
 * onResume/onPause register and unregister the receivers.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.service.AnalyticsRequester;
import com.garleto.googleurlshortener.ui.AlertDialogFragment;
import com.garleto.googleurlshortener.ui.CardFooterExpandCollapseView;
import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;
import com.garleto.googleurlshortener.ui.recyclerview.EdgeItemDecoration;
import com.garleto.googleurlshortener.ui.recyclerview.FadeSlideAnimatorFactory;
import com.garleto.googleurlshortener.ui.recyclerview.GusRecyclerView;
import com.garleto.googleurlshortener.util.AnimationUtils2;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.reveal.RevealHost;
import com.garleto.googleurlshortener.reveal.RevealTarget;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * Every lifecycle and callback method is final, so subclasses take part only through the abstract
 * view, toast, refresh and padding hooks and through onViewReady.
 */
public abstract class AnalyticsFragment extends Fragment implements LoaderManager.LoaderCallbacks, RevealHost, AlertDialogFragment.ButtonListener, AnalyticsAdapter.CardActionListener {


    private static final String LOG_TAG = AppUtils.logTagOf(AnalyticsFragment.class);


    /**
     * Argument key for the short URL; every write goes through AppUtils.stripShortUrlSuffix or
     * updateShortUrl, so the stored value is the stripped form.
     */
    private static final String EXTRA_SHORT_URL = "extra_short_url";

    /**
     * Saved-state key for the current short URL, which can differ from the argument after a
     * successful result broadcast reports an updated URL.
     */
    private static final String EXTRA_SHORT_URL_POSSIBLY_UPDATED = "extra_short_url_possibly_updated";

    /**
     * Used as a key in the arguments, the saved state and the loader arguments alike.
     */
    private static final String EXTRA_TIME_FRAME = "extra_timeframe";

    /**
     * Key the receivers read from incoming broadcasts; if a sender writes the id under another
     * key, every broadcast is dropped by the hasExtra check.
     */
    private static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";

    private static final String INTENT_EXTRA_SHORT_URL_POSSIBLY_UPDATED = "EXTRA_SHORT_URL_POSSIBLY_UPDATED";

    private static final String EXTRA_GET_ANALYTICS_REQUEST_ID = "extra_get_analytics_request_id";

    private static final String EXTRA_FAILED_RECENTLY = "extra_failed_recently";

    private static final String EXTRA_HAD_ADAPTER_DATA = "extra_had_adapter_data";

    private static final String EXTRA_ANALYTICS_CARD_FOOTER_EXPANDED = "extra_analytics_card_footer_expanded";

    // Signature permission (manifest): only this app's own analytics broadcasts reach the receivers.
    private static final String BROADCAST_PERMISSION = "com.garleto.googleurlshortener.permission.ANALYTICS_BROADCASTS";


    /**
     * Only loader id this fragment creates; onCreateLoader throws for any other.
     */
    private static final int LOADER_ANALYTICS = 3;



    /**
     * A time frame of -1 makes restoreState replace it with the default from shared preferences.
     */
    public static Bundle createArguments(final String shortUrl) {
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SHORT_URL, AppUtils.stripShortUrlSuffix(shortUrl));
        bundle.putInt(EXTRA_TIME_FRAME, -1); // -1: use the default time frame setting
        return bundle;
    }



    protected GusRecyclerView recyclerView;
    /**
     * Item spacing in pixels; setGridPadding subtracts it from every padding edge to offset the
     * spacing that EdgeItemDecoration adds around items.
     */
    private int gridSpacing;

    private Host host;
    private DefaultBrowserPrompt defaultBrowserPrompt;

    /**
     * Lets onResume restart the loader only after a real pause, not on the first resume after
     * creation.
     */
    private boolean wasPaused = false;
    /**
     * Set by failing result broadcasts and saved across recreation; with no data to show it makes
     * restoreState and shouldRefreshAnalytics show ERROR instead of requesting another sync.
     */
    private boolean failedRecently = false;
    /**
     * -1 means not chosen yet; restoreState resolves it from the preference before any loader
     * starts.
     */
    int timeFrame = -1;
    /**
     * Restored from saved state because the adapter is rebuilt empty after recreation, so this is
     * the only record that data was shown before.
     */
    private boolean hadAdapterData = false;
    /**
     * Id of the latest sync request; broadcasts carrying any other id are ignored, and isSyncing
     * looks it up in the requester's pending set.
     */
    private long requestId = -1;
    /**
     * Set on the first loader delivery and never cleared in this class; until then
     * checkIfRefreshingAnalytics keeps the loading or refreshing state.
     */
    private boolean loaderFinished = false;

    String shortUrl;
    private AnalyticsAdapter adapter;
    /**
     * Null until the first setMode, which makes onModeChanged set visibilities directly instead of
     * cross-fading.
     */
    Mode mode;



    // loader delivered its data
    @Override
    public final void onLoadFinished(final android.support.v4.content.Loader loader, final Object data) {

        // The only loader is an AnalyticsLoader, so the payload is UrlAnalyticsData or null.
        final UrlAnalyticsData newData = (UrlAnalyticsData) data;

        loaderFinished = true;

        // Animate when there is nothing to compare or the data differ; an empty adapter gives
        // animate=true, though onDataChanged plays the animation only if data was already shown.
        final boolean animate =
                adapter == null || !adapter.hasData() ||
                        newData == null || !adapter.isSameData(newData);

        // Scroll only when existing data is replaced by different data, so the first load or an
        // identical reload keeps the scroll position.
        final boolean scrollToTop =
                adapter != null && adapter.hasData() &&
                        newData != null && !adapter.isSameData(newData);
        onDataChanged(newData, animate, scrollToTop);
    }


    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Many methods dereference host without a null check, so the lookup here must succeed
        // before any later callback runs.
        host = AppUtils.findHostFragment(this, Host.class);
    }

    protected abstract View getErrorView();

    protected abstract View getLoadingView();

    protected abstract boolean shouldShowErrorToast();

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TypedValue outValue = new TypedValue();
        final Resources.Theme theme = getContext().getTheme();

        theme.resolveAttribute(R.attr.analyticsGridviewNumColumns, outValue, true);
        // The column count is stored as a raw integer in the theme attribute.
        final int gridColumns = outValue.data;

        theme.resolveAttribute(R.attr.analyticsGridviewItemSpace, outValue, true);
        // Converts the theme dimension to pixels; setGridPadding later relies on this value.
        gridSpacing = (int) outValue.getDimension(getContext().getResources().getDisplayMetrics());

        defaultBrowserPrompt = new DefaultBrowserPrompt(getContext());

        // restoreState, onDataChanged and the header helpers dereference the adapter, so it must
        // exist before onActivityCreated, which the fragment lifecycle guarantees.
        adapter = new AnalyticsAdapter(getContext(), host, this);

        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(gridColumns, StaggeredGridLayoutManager.VERTICAL);

        recyclerView = (GusRecyclerView) view.findViewById(R.id.analytics_gridview);
        recyclerView.setEnabled(true);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setChildAppearanceAnimatorFactory(new FadeSlideAnimatorFactory());

        recyclerView.setAdapter(adapter);

        // A negative index makes RecyclerView append the decoration after any existing ones.
        recyclerView.addItemDecoration(new EdgeItemDecoration(gridSpacing), -1);

        // The subclass hook runs before setGridPadding, which calls the abstract setTopPadding, so
        // the subclass has seen its view by then.
        onViewReady(view, savedInstanceState);
        setGridPadding(0, false);
    }

    protected void onViewReady(final View view, final Bundle savedInstanceState) {}


    // restores the state from the arguments and the saved state once the views exist
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the adapter from onViewCreated and the host from onAttach.
        restoreState(getArguments(), savedInstanceState);

        AuthManager.getInstance();
        // The loader only reads locally stored data, so it can start whenever an account is
        // present, independent of any sync.
        if (AuthManager.getAccountStatus(getContext()) == AuthManager.AuthStatus.TRUE) {
            startLoader();
        }
    }


    // registers the analytics broadcast receivers and refreshes the state
    @Override
    public final void onResume() {
        super.onResume();

        final IntentFilter updateFilter = new IntentFilter(AnalyticsRequester.ACTION_ANALYTICS_UPDATE);

        // The receiver is created once and reused; it is registered on every resume and
        // unregistered on every pause.
        if (updateReceiver == null) {
            updateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {

                    // This local shadows the field; the comparison below uses
                    // AnalyticsFragment.this.requestId explicitly.
                    final long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1);

                    final int resultCode = intent.getIntExtra(AnalyticsRequester.EXTRA_RESULT_CODE, -1);

                    final String shortUrlPossiblyUpdated = intent.getStringExtra(INTENT_EXTRA_SHORT_URL_POSSIBLY_UPDATED);

                    new StringBuilder("onGetAnalyticsUpdateBroadcastReceived: requestId=").append(requestId)
                            .append(" resultCode=").append(resultCode).append(" shortUrl=").append(shortUrlPossiblyUpdated);

                    // -1 is also a real id (the hash of some short url), so only a missing id is ignored.
                    if (!intent.hasExtra(EXTRA_REQUEST_ID)) {
                        return;
                    }
                    // This receiver reacts only to result code 10 for the current request,
                    // cancelling any toast and re-evaluating the refreshing state; every other
                    // code is handled by the result receiver.
                    if (requestId == AnalyticsFragment.this.requestId && resultCode == 10) {
                        AppUtils.cancelToast();
                        checkIfRefreshingAnalytics();
                    }
                }
            };
        }

        getContext().registerReceiver(updateReceiver, updateFilter, BROADCAST_PERMISSION, null);

        final IntentFilter resultFilter = new IntentFilter(AnalyticsRequester.ACTION_ANALYTICS_RESULT);
        if (resultReceiver == null) {
            resultReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {

                    final long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1);

                    final int resultCode = intent.getIntExtra(AnalyticsRequester.EXTRA_RESULT_CODE, -1);

                    final String shortUrlPossiblyUpdated = intent.getStringExtra(INTENT_EXTRA_SHORT_URL_POSSIBLY_UPDATED);

                    new StringBuilder("onGetAnalyticsResultBroadcastReceived: requestId=").append(requestId)
                            .append(" resultCode=").append(resultCode)
                            .append(" shortUrlPossiblyUpdated=").append(shortUrlPossiblyUpdated);

                    // -1 is also a real id (the hash of some short url), so only a missing id is ignored.
                    if (!intent.hasExtra(EXTRA_REQUEST_ID)) {
                        return;
                    }
                    // Results for older requests are dropped, so a request replaced by a newer one
                    // cannot change the screen.
                    if (requestId == AnalyticsFragment.this.requestId) {

                        // result codes as sent by AnalyticsRequester
                        switch (resultCode) {

                            // Success clears the failure flag and adopts the possibly updated URL;
                            // updateShortUrl does nothing when the stripped value is unchanged.
                            case 0:
                                AnalyticsFragment.this.failedRecently = false;
                                updateShortUrl(AppUtils.stripShortUrlSuffix(shortUrlPossiblyUpdated));
                                break;

                            // Sets no flag and shows no toast, but still reaches the refresh check
                            // and the loader restart after the switch.
                            case -2:
                                break;

                            // Both specific failures set failedRecently and name the stripped URL
                            // in the toast.
                            case -6:
                                failedRecently = true;
                                showErrorToast(getString(R.string.analytics_load_failed_bad_request,
                                        AppUtils.stripUrl(shortUrl)));
                                break;

                            case -7:
                                failedRecently = true;
                                showErrorToast(getString(R.string.analytics_load_failed_not_found,
                                        AppUtils.stripUrl(shortUrl)));
                                break;

                            // Code -3 invalidates the stored token instead of setting
                            // failedRecently; any other unlisted code sets it. The toast says load
                            // failed when nothing is shown and refresh failed when old data stays
                            // visible.
                            default:
                                if (resultCode == -3) {
                                    AuthManager.getInstance();
                                    AuthManager.invalidateToken(getContext());
                                    host.isSignedIn();
                                } else {
                                    failedRecently = true;
                                }
                                if (AnalyticsFragment.this.adapter == null || !AnalyticsFragment.this.adapter.hasData()) {
                                    showErrorToast(getResources().getString(R.string.analytics_load_failed));
                                } else {
                                    showErrorToast(getResources().getString(R.string.analytics_refresh_failed));
                                }
                        }

                        // Every matching result updates the mode and refresh indicator, then
                        // restarts or initialises the loader so the local data is read again.
                        checkIfRefreshingAnalytics();
                        startLoader();
                    }
                }
            };
        }

        getContext().registerReceiver(resultReceiver, resultFilter, BROADCAST_PERMISSION, null);

        // May start a new sync if the stored analytics are stale; the return value is not needed
        // here because the receivers handle the outcome.
        shouldRefreshAnalytics();
        checkIfRefreshingAnalytics();

        // The default-browser header flags may have changed while the fragment was paused.
        refreshAdapterData();

        // Reloads only after a pause and only when signed in, picking up data written while the
        // fragment was not listening.
        if (wasPaused && host.isSignedIn()) {
            startLoader();
        }
        wasPaused = false;
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_FAILED_RECENTLY, failedRecently);
        outState.putBoolean(EXTRA_HAD_ADAPTER_DATA, adapter != null && adapter.hasData());
        outState.putInt(EXTRA_TIME_FRAME, timeFrame);
        outState.putLong(EXTRA_GET_ANALYTICS_REQUEST_ID, requestId);
        outState.putString(EXTRA_SHORT_URL_POSSIBLY_UPDATED, shortUrl);
        // Reads the footer of the first entry in cardsByType, treated as a UrlCard; false when
        // there is no adapter or no card.
        boolean footerOpen = adapter == null ? false :
                adapter.cardsByType.size() <= 0 ? false :
                        ((UrlCard) adapter.cardsByType.get(0)).expandCollapseView.getState() == CardFooterExpandCollapseView.ViewState.OPEN;
        outState.putBoolean(EXTRA_ANALYTICS_CARD_FOOTER_EXPANDED, footerOpen);
    }


    // unregisters the analytics broadcast receivers
    @Override
    public final void onPause() {
        super.onPause();
        wasPaused = true;

        AppUtils.cancelToast();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is logged rather than rethrown so onPause always completes.
        if (resultReceiver != null) {
            try {
                getContext().unregisterReceiver(resultReceiver);
            } catch (final IllegalArgumentException exception) {
                Log.e(LOG_TAG, exception.getLocalizedMessage(), exception);
            }
        }
        if (updateReceiver != null) {
            try {
                getContext().unregisterReceiver(updateReceiver);
            } catch (final IllegalArgumentException exception) {
                Log.e(LOG_TAG, exception.getLocalizedMessage(), exception);
            }
        }
    }


    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver resultReceiver;

    /**
     * Called from onActivityCreated with the real saved state, and from setShortUrl and reload
     * with null, which is treated like a first open.
     */
    private void restoreState(final Bundle args, final Bundle savedInstanceState) {

        // extra_short_url: supplied in the fragment arguments
        final String stripped =
                AppUtils.stripShortUrlSuffix(
                        args.getString(EXTRA_SHORT_URL, null));
        if (stripped == null) {
            // Leaves mode null and starts nothing when the arguments hold no URL.
            return; // no short url, unable to do anything meaningful
        }
        String shortUrl = stripped;

        // extra_short_url_possibly_updated: the saved state may carry an updated short url
        if (savedInstanceState != null) {
            final String shortUrlPossiblyUpdated =
                    savedInstanceState.getString(EXTRA_SHORT_URL_POSSIBLY_UPDATED);
            // An empty saved URL keeps the argument value.
            if (!TextUtils.isEmpty(shortUrlPossiblyUpdated)) {
                shortUrl = shortUrlPossiblyUpdated;
            }
        }

        // Computed before updateShortUrl overwrites the field; it is true only when a URL was
        // already shown and the new one differs. On first open the field is null, so it is false.
        final boolean someUrlsNotEqual =
                this.shortUrl != null && !shortUrl.equals(this.shortUrl);

        boolean shouldLoadAnalytics = true;

        updateShortUrl(shortUrl);
        // The footer stays open only for the same URL with a saved state that recorded it open.
        adapter.setFooterExpanded(
                savedInstanceState != null &&
                        !someUrlsNotEqual && // not new url
                        savedInstanceState.getBoolean(EXTRA_ANALYTICS_CARD_FOOTER_EXPANDED, false));

        // A different URL discards the request id, time frame and failure flag that belong to the
        // old one.
        if (someUrlsNotEqual) { // show the loading view if loading for a new url
            setMode(Mode.LOADING);

            // clear restored state
            requestId = -1;
            timeFrame = -1;
            failedRecently = false;

        } else if (savedInstanceState == null) { // show the loading first time screen
            setMode(Mode.LOADING);

        } else {
            timeFrame = savedInstanceState.getInt(EXTRA_TIME_FRAME, -1);
            failedRecently = savedInstanceState.getBoolean(EXTRA_FAILED_RECENTLY, false);
            hadAdapterData = savedInstanceState.getBoolean(EXTRA_HAD_ADAPTER_DATA, false);
            requestId = savedInstanceState.getLong(EXTRA_GET_ANALYTICS_REQUEST_ID, -1);

            // After a failure: data still in the adapter returns with nothing reloaded; data shown
            // before recreation loads again; no data at all shows ERROR and skips loading.
            if (failedRecently) {
                if (hasAdapterData()) {
                    return; // leave existing data loaded, do nothing else
                } else if (hadAdapterData) {
                    // ignore error if showing existing loaded data
                    shouldLoadAnalytics = true;
                } else {
                    setMode(Mode.ERROR);
                    shouldLoadAnalytics = false;
                }
            }
        }

        // The preference is stored as a string, parsed to the int time frame; the fallback is "0".
        if (timeFrame == -1) {
            final String defaultTimeFrame =
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString(getString(R.string.settings_analytics_default_timeframe_filter_key),
                                    "0");
            timeFrame = Integer.parseInt(defaultTimeFrame);
        }

        // Connected and signed in continues. Connected but not signed in stops. When offline,
        // loading continues only if an account is present, for example offline with account status
        // TRUE goes on to show cached data.
        if (!host.isConnected() || !host.isSignedIn()) {
            if (host.isConnected()) {
                return;
            }
            AuthManager.getInstance();
            if (AuthManager.getAccountStatus(getContext()) != AuthManager.AuthStatus.TRUE) {
                return;
            }
        }

        // If a sync was requested, the loader is started later by the result receiver instead of
        // here.
        if (shouldLoadAnalytics && !shouldRefreshAnalytics()) {
            startLoader();
        }
    }

    private void showErrorToast(final CharSequence message) {
        new StringBuilder("showErrorToast: message=").append(message);
        // The subclass decides whether toasts appear at all.
        if (shouldShowErrorToast()) {
            AppUtils.showToast(message);
        }
    }

    public final void setShortUrl(final String shortUrl) {
        String stripped = AppUtils.stripShortUrlSuffix(shortUrl);
        // A new url (e.g. from a new intent) starts over as restoreState does for a first open.
        if (AnalyticsFragment.this.shortUrl == null || !AnalyticsFragment.this.shortUrl.equals(stripped)) {
            getArguments().putString(EXTRA_SHORT_URL, stripped);
            restoreState(getArguments(), null);
        } else {
            // For an unchanged URL updateShortUrl returns at once, so nothing is reloaded.
            updateShortUrl(stripped);
        }
    }

    private void updateShortUrl(final String shortUrl) {

        final String currentShortUrl = this.shortUrl;

        // The reference check covers both being null; equals covers the same text in different
        // objects.
        if (currentShortUrl == shortUrl || (shortUrl != null && shortUrl.equals(currentShortUrl))) {
            return;
        }

        this.shortUrl = shortUrl;
        // The header depends on the URL, and writing it back to the arguments makes reload and
        // recreation use the new URL.
        refreshAdapterData();
        getArguments().putString(EXTRA_SHORT_URL, this.shortUrl);

        UrlActions.setupNfcBeam(this.shortUrl, getActivity(), AnalyticsEvent.EventSource.UI_FROM_ANALYTICS_ACTIVITY);
        host.onShortUrlChanged();
    }


    private void refreshAdapterData() {
        adapter.setHeaderFlags(
                defaultBrowserPrompt.shouldPrompt(shortUrl),
                defaultBrowserPrompt.wasDenied());
    }

    private void setMode(final Mode mode) {

        final Mode previousMode = this.mode;

        // Repeating the current mode is a no-op, so host.onModeUpdated fires only on real changes.
        if (previousMode == mode) {
            return;
        }

        this.mode = mode;

        new StringBuilder().append("setMode: from=").append(previousMode).append(" to=").append(mode);

        onModeChanged(previousMode, mode);
        host.onModeUpdated();
    }

    private void onModeChanged(final Mode from, final Mode to) {

        // View changes are skipped while the activity is finishing or destroyed; isDestroyed
        // exists only from API 17, so the second check is skipped on older devices.
        if (getActivity() != null && getActivity().isFinishing()) {
            String.format("onModeChanged: %s > %s ignored (finishing)", from, to);
            return;
        }
        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()) {
            String.format("onModeChanged: %s > %s ignored (destroyed)", from, to);
            return;
        }

        final View errorView = getErrorView();
        final View loadingView = getLoadingView();

        switch (to) {

            // With no previous mode the views are set directly; otherwise the view of the previous
            // mode cross-fades into the new one. LOADING can never follow LOADING because setMode
            // drops repeats, so the default branch means ERROR.
            case LOADING:
                if (from == null) {
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);

                } else {
                    final View fromView;
                    switch (from) {
                        case LOADED:
                            fromView = recyclerView;
                            break;
                        default:
                            fromView = errorView;
                    }

                    AnimationUtils2.crossFade(fromView, loadingView, getContext());
                }
                // Subclasses hear false for LOADING and ERROR, and true only for LOADED.
                setLoadedState(false);
                break;

            case ERROR:
                if (from == null) {
                    errorView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);

                } else {
                    final View fromView;
                    switch (from) {
                        case LOADED:
                            fromView = recyclerView;
                            break;
                        default:
                            fromView = loadingView;
                    }
                    AnimationUtils2.crossFade(fromView, errorView, getContext());
                }
                setLoadedState(false);
                break;

            case LOADED:
                if (from == null) {
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);

                } else {
                    final View fromView;
                    switch (from) {
                        case LOADING:
                            fromView = loadingView;
                            break;
                        default:
                            fromView = errorView;
                    }

                    AnimationUtils2.crossFade(fromView, recyclerView, getContext());
                }
                setLoadedState(true);
                break;

            default:
                throw new InvalidParameterException("Invalid mode=" + mode);
        }
    }

    protected abstract void setLoadedState(final boolean loaded);

    /**
     * Only the time frame is passed; onCreateLoader reads the short URL from the field.
     */
    private Bundle createLoaderArgs() {
        final Bundle bundle = new Bundle();
        bundle.putInt(AnalyticsFragment.EXTRA_TIME_FRAME, timeFrame);
        return bundle;
    }


    final void startLoader() {

        if (shortUrl == null) {
            return; // can't start loader with unspecified short url
        }

        // A started loader is restarted so a new URL or time frame takes effect; otherwise
        // initLoader either creates one or reattaches to an existing loader with the same id.
        final android.support.v4.content.Loader loader = LoaderManager.getInstance(this).getLoader(LOADER_ANALYTICS);
        if (loader != null && loader.isStarted()) {
            LoaderManager.getInstance(this).restartLoader(LOADER_ANALYTICS, createLoaderArgs(), this);
        } else {
            LoaderManager.getInstance(this).initLoader(LOADER_ANALYTICS, createLoaderArgs(), this);
        }
    }

    /**
     * Reruns restoreState without saved state. For the same URL this shows LOADING and keeps the
     * current time frame and request id.
     */
    public final void reload() {
        restoreState(getArguments(), null);
    }


    private boolean hasAdapterData() {
        return adapter != null && adapter.hasData();
    }

    private boolean isSyncing() {
        // True while the latest request id is still pending in the requester.
        return AnalyticsRequester.getInstance(getContext()).pendingRequestIds.contains(requestId);
    }

    /**
     * Returns true only when it has just issued a new request. A pending sync, a missing sign-in,
     * or a failure with no data ever shown all return false, and the last two also set the mode.
     */
    private boolean shouldRefreshAnalytics() {

        if (isSyncing()) {
            return false;
        }

        if (!host.isSignedIn()) {
            setMode(Mode.LOADING);
            return false;
        }

        if (failedRecently) {
            if (!hadAdapterData && !hasAdapterData()) {
                setMode(Mode.ERROR);
                return false;
            }
        }

        int analyticsState = -1;
        long analyticsUpdated = 0;

        // Only the first matching row is read; with no row the status stays -1 and the time stays
        // 0, which selects the default branch.
        final Cursor cursor =
                getContext().getContentResolver().query(
                        UrlsTable.CONTENT_URI,
                        new String[]{"analytics_status",
                                "analytics_updated"},
                        "short_url = ?",
                        new String[]{shortUrl},
                        null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                analyticsState = cursor.getInt(cursor.getColumnIndexOrThrow("analytics_status"));
                analyticsUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("analytics_updated"));
            }

            cursor.close();
        }

        long timeSinceLastSyncMs = -1;
        boolean shouldRefresh = true;

        switch (analyticsState) {
            // Any status other than 0, including a missing row, refreshes unless a recent failure
            // left data worth keeping on screen.
            default:

                if (failedRecently) {
                    if (hadAdapterData || hasAdapterData()) {
                        shouldRefresh = false; // leave old data
                        break;
                    }
                }
                shouldRefresh = true;
                break;

            // Status 0 refreshes when no time is stored or the data is older than one hour. For
            // example, 90 minutes gives 5,400,000 ms, which exceeds 3,600,000, so it refreshes; 30
            // minutes does not.
            case 0:
                timeSinceLastSyncMs = (analyticsUpdated <= 0)
                        ? -1
                        : new Date().getTime() - analyticsUpdated;

                new StringBuilder()
                        .append("checkIfShouldRefreshAnalytics: time since last successful sync=")
                        .append(timeSinceLastSyncMs)
                        .append("ms");

                shouldRefresh = timeSinceLastSyncMs < 0 || timeSinceLastSyncMs > (60 * 60 * 1000);
                break;
        }

        if (shouldRefresh) {
            // The new id replaces the old one, so broadcasts for the previous request are ignored
            // from here on.
            requestId = AnalyticsRequester.getInstance(getContext()).requestAnalytics(shortUrl);
            return true;
        }
        return false;
    }


    @Override
    public final android.support.v4.content.Loader<UrlAnalyticsData> onCreateLoader(final int id, final Bundle args) {

        switch (id) {
            case LOADER_ANALYTICS:
                final int timeFrame = args.getInt(EXTRA_TIME_FRAME);
                new StringBuilder().append("onCreateLoader: AnalyticsLoader=").append(shortUrl).append(" timeFrame=").append(timeFrame);
                // The URL is captured when the loader is created, which is why startLoader
                // restarts a running loader after a URL change.
                return new AnalyticsLoader(getContext(), shortUrl, timeFrame);

            default:
                throw new InvalidParameterException("Invalid loader ID=" + id);
        }
    }


    // loader was reset
    @Override
    public final void onLoaderReset(final android.support.v4.content.Loader loader) {
        // While the fragment is being removed nothing is cleared; otherwise the adapter is emptied
        // with no animation or scroll.
        if (!isRemoving()) {
            onDataChanged(null, false, false);
        }
    }


    private void onDataChanged(final UrlAnalyticsData data, final boolean animate, final boolean scrollToTop) {

        new StringBuilder()
                .append("onDataChanged")
                .append(" syncing=").append(isSyncing())
                .append(" animate=").append(animate)
                .append(" scrollToTop=").append(scrollToTop);

        // Read before setData so the animation decision knows whether data was shown before.
        final boolean previouslyHadData = adapter.hasData();

        // Appear animations play only when setData reports a change, animate is set and data was
        // already shown; the footer is closed so replaced cards start collapsed.
        if (adapter.setData(data) && animate && previouslyHadData) {
            adapter.setFooterExpanded(false);
            recyclerView.playAppearAnimations();
        }

        if (scrollToTop) {
            recyclerView.scrollToPosition(0);
        }

        // While syncing, an empty result keeps the current mode so the loading view stays up; once
        // idle, no data means ERROR.
        if (isSyncing()) {
            if (adapter.hasData()) {
                setMode(Mode.LOADED);
            }

        } else if (adapter.hasData()) {
            setMode(Mode.LOADED);
        } else {
            setMode(Mode.ERROR);
        }
    }

    protected abstract void setRefreshing(final boolean refreshing);


    public final void requestAnalyticsSync() {
        // Replaces the request id without changing the mode; the receivers drive the screen once
        // results arrive.
        requestId = AnalyticsRequester.getInstance(getContext()).requestAnalytics(shortUrl);
    }


    @Override
    public final View getRevealAnchorView(final RevealTarget revealTarget) {
        // The anchor exists only once cards are shown, and only for a QR code reveal.
        if (!hasAdapterData()) {
            return null;
        }

        if (revealTarget instanceof QrCodeFragment) {
            return findQrCodeAnchorView();
        }

        return null;
    }

    private View findQrCodeAnchorView() {
        // Returns the anchor of the first attached child that is a UrlCard, or null when none is
        // laid out.
        final int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = recyclerView.getChildAt(i);
            if (view instanceof UrlCard) {
                final UrlCard urlCard = UrlCard.class.cast(view);
                return urlCard.getShowQrCodeAnchorView();
            }
        }
        return null;
    }


    /**
     * Not signed in means LOADING. Until the loader has delivered and no sync is pending, it shows
     * LOADED with the refresh indicator when data exists, else LOADING. After that, with no
     * running loader it shows LOADED or ERROR, and the indicator is switched off.
     */
    private void checkIfRefreshingAnalytics() {

        new StringBuilder().append("checkIfRefreshingAnalytics: isSyncing=").append(isSyncing());

        if (!host.isSignedIn()) {
            setMode(Mode.LOADING);
            return;
        }

        final boolean hasData = adapter == null || !adapter.hasData() ? false : true;

        if (!(loaderFinished && !isSyncing())) {
            setMode(!hasData ? Mode.LOADING : Mode.LOADED);
            setRefreshing(hasData);

            return;
        }

        final android.support.v4.content.Loader loader = LoaderManager.getInstance(this).getLoader(LOADER_ANALYTICS);
        // A loader that is still started leaves the mode to onDataChanged.
        if (loader == null || !LoaderManager.getInstance(this).getLoader(LOADER_ANALYTICS).isStarted()) {
            setMode(!hasData ? Mode.ERROR : Mode.LOADED);
        }
        setRefreshing(false);
    }


    @Override
    public final int[] getRevealCenter() {
        return null;
    }


    /**
     * A positive bottomPadding either raises the theme value to at least that amount (forceFull)
     * or adds to it. With a theme bottom of 16 and 48 requested, the result is 48 or 64. Each edge
     * then loses gridSpacing, so a left padding of 16 with spacing 8 becomes 8. The top value goes
     * to setTopPadding without that reduction.
     */
    public final void setGridPadding(final int bottomPadding, final boolean forceFull) {

        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        final TypedValue outValue = new TypedValue();
        final Resources.Theme theme = getContext().getTheme();

        theme.resolveAttribute(R.attr.analyticsGridviewPaddingLeft, outValue, true);
        final int paddingLeft = (int) outValue.getDimension(displayMetrics);

        theme.resolveAttribute(R.attr.analyticsGridviewPaddingRight, outValue, true);
        final int paddingRight = (int) outValue.getDimension(displayMetrics);

        theme.resolveAttribute(R.attr.analyticsGridviewPaddingTop, outValue, true);
        final int paddingTop = (int) outValue.getDimension(displayMetrics);

        theme.resolveAttribute(R.attr.analyticsGridviewPaddingBottom, outValue, true);
        int paddingBottom = (int) outValue.getDimension(displayMetrics);

        if (bottomPadding > 0) {
            if (forceFull) {
                paddingBottom = Math.max(paddingBottom, bottomPadding);
            } else {
                paddingBottom += bottomPadding;
            }
        }

        recyclerView.setPadding(
                paddingLeft - gridSpacing,
                paddingTop - gridSpacing,
                paddingRight - gridSpacing,
                paddingBottom - gridSpacing);

        setTopPadding(paddingTop);
    }

    protected abstract void setTopPadding(final int top);

    /**
     * Returns true only when it closed an open footer. It requires the first attached child to be
     * a UrlCard, then acts on the first entry of cardsByType.
     */
    public final boolean collapseFooter() {

        final boolean empty = adapter.cardsByType.size() == 0;
        if (!empty) {
            final View childAt = recyclerView.getChildAt(0);
            if (childAt instanceof UrlCard) {
                final UrlCard card = (UrlCard) adapter.cardsByType.get(0);
                if (card.expandCollapseView.getState() == CardFooterExpandCollapseView.ViewState.OPEN) {
                    card.expandCollapseView.setState(CardFooterExpandCollapseView.ViewState.CLOSED,
                            CardFooterExpandCollapseView.AnimationSpeed.NORMAL);
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public final void onSetupClicked() {

        // The tag given here is the one onPositiveClicked checks before acting.
        AlertDialogFragment.newInstance(
                getString(R.string.analytics_set_as_default_setup_dialog_title),
                getString(R.string.analytics_set_as_default_setup_dialog_message, getString(R.string.config_app_name)),
                getString(R.string.action_continue),
                getString(R.string.action_cancel),
                true)
                .show(getChildFragmentManager(), "set_as_default_dialog_fragment_tag");
    }


    @Override
    public final void onDontShowAgainClicked() {
        adapter.setHeaderFlags(false, false);
        // The argument is true for don't-show-again and false for not-now; both hide the header at
        // once.
        defaultBrowserPrompt.recordDenial(true);
    }


    @Override
    public final void onNotNowClicked() {
        adapter.setHeaderFlags(false, false);
        defaultBrowserPrompt.recordDenial(false);
    }


    @Override
    public final void onPositiveClicked(final AlertDialogFragment dialog) {
        // Other dialogs shown by this fragment are ignored. For this one the activity is finished,
        // the view intent for the URL is broadcast, and then started.
        if ("set_as_default_dialog_fragment_tag".equals(dialog.getTag())) {

            getActivity().finish();

            final Intent intent = DefaultBrowserPrompt.createViewIntent(shortUrl);
            getContext().sendBroadcast(intent);
            startActivity(intent);
        }
    }


    @Override
    public final void onNegativeClicked(final AlertDialogFragment fragment) {

    }


    @Override
    public final boolean onShowQrCodeRequested(final UrlCard urlCard) {
        final UrlRecord item = urlCard.getUrlPojo();
        // The dialog tag comes from the record, so each URL gets its own tag.
        QrCodeFragment.newInstance(item).show(getChildFragmentManager(), QrCodeFragment.fragmentTag(item));
        return true;
    }


    /**
     * Implemented by an ancestor fragment found in onAttach. The connection and sign-in checks
     * gate loading, onModeUpdated follows every real mode change, and onShortUrlChanged follows
     * every URL change.
     */
    public interface Host extends RevealHost, TranslucentDecorUtil.InsetsProvider {

        void onShortUrlChanged();
        boolean isConnected();
        boolean isSignedIn();
        void onModeUpdated();
    }


    /**
     * Each mode shows exactly one view: the loading view, the grid, or the error view.
     */
    public enum Mode {

        LOADING,

        LOADED,

        ERROR
    }
}
