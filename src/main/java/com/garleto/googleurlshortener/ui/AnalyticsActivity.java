/*
 * Shows click analytics for one short URL as a grid of cards, with a toolbar spinner that picks
 * the time frame. digestIntent reads the URL and origin from the launching intent or saved state,
 * sets the view mode and starts either a network request through GetAnalyticsServiceHelper or a
 * local load under id 3. The request id returned by the helper is kept in analyticsRequestId, and
 * the two broadcast receivers only act on broadcasts carrying that id. Loaded data reaches
 * onDataChanged, which fills the card adapter and switches between LOADING, LOADED and ERROR
 * views. failedRecently, hadAdapterData, timeFrame and the request id survive recreation through
 * the saved Bundle.
 */
package com.garleto.googleurlshortener.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.actions.ActionDispatcher;
import com.garleto.googleurlshortener.actions.ActionFactory;
import com.garleto.googleurlshortener.actions.ActionSource;
import com.garleto.googleurlshortener.actions.ActionType;
import com.garleto.googleurlshortener.auth.AuthHelper;
import com.garleto.googleurlshortener.util.ViewTransitions;
import com.garleto.googleurlshortener.util.notification.AnalyticsTracker;
import com.garleto.googleurlshortener.model.ShortUrlContract;
import com.garleto.googleurlshortener.service.GetAnalyticsServiceHelper;
import com.garleto.googleurlshortener.widget.AnalyticsCard;
import com.garleto.googleurlshortener.widget.AnalyticsGridView;
import com.garleto.googleurlshortener.widget.AnimationType;
import com.garleto.googleurlshortener.widget.CardState;
import com.garleto.googleurlshortener.widget.GridListener;

import java.security.InvalidParameterException;
import java.util.Date;

public class AnalyticsActivity extends BaseActivity implements android.support.v4.app.u, GridListener {

	private static final String LOG_TAG = AppUtils.getLogTag(AnalyticsActivity.class);

	// Signature permission (manifest): only this app's own analytics broadcasts reach the receivers.
	private static final String BROADCAST_PERMISSION = "com.garleto.googleurlshortener.permission.ANALYTICS_BROADCASTS";

	Spinner timeFrameSpinner;
	TimeFrameAdapter timeFrameAdapter;
	AnalyticsCardAdapter cardAdapter;
	private View emptyView;
	private View loadingView;
	private View errorView;
	private AnalyticsGridView gridView;
	private MenuItem notificationMenuItem;
	private MenuItem shareMenuItem;

	String shortUrl;
	/**
	 * -1 means no time frame chosen yet; digestIntent then falls back to the default from
	 * preferences.
	 */
	int timeFrame = -1;
	private ViewMode mode;
	/**
	 * -1 means no request is outstanding; broadcasts with id -1 are ignored, so this value never
	 * matches one.
	 */
	long analyticsRequestId = -1L;
	/**
	 * Set when a result broadcast reports failure and cleared on success; refreshIfStale uses it
	 * to avoid retrying endlessly when nothing is cached.
	 */
	boolean failedRecently = false;
	/**
	 * Restored from saved state only; records whether the adapter held cards before recreation, so
	 * an error view is not forced over data that is about to be reloaded.
	 */
	private boolean hadAdapterData = false;
	private AnalyticsOrigin origin;
	/**
	 * The layout's own bottom padding and margin, captured once in onCreate so applyBottomInset
	 * always starts from them and repeated insets never add up.
	 */
	private int gridPaddingBottom;
	private int emptyViewPaddingBottom;
	private int gridBottomMargin;
	/**
	 * Lets onResume tell a return from pause apart from the first resume after onCreate.
	 */
	private boolean wasPaused = false;

	/**
	 * Created lazily on the first onResume and reused; registered in onResume and unregistered in
	 * onPause.
	 */
	private BroadcastReceiver resultReceiver;
	private BroadcastReceiver updateReceiver;

	/**
	 * Builds the views before digestIntent runs, since digestIntent calls setMode and the adapters
	 * and expects every view field to be set. The initial bottom padding and margin are read here,
	 * before any inset is applied.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_analytics);

		// Inflate the toolbar_actionbar_spinner
		View spinnerView = LayoutInflater.from(this).inflate(R.layout.toolbar_actionbar_spinner, toolbarContainer, false);
		android.support.v7.app.b layoutParams = new android.support.v7.app.b(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		toolbarContainer.addView(spinnerView, layoutParams);
		timeFrameSpinner = (Spinner) spinnerView.findViewById(R.id.toolbar_actionbar_spinner);

		timeFrameAdapter = new TimeFrameAdapter(this);
		timeFrameSpinner.setAdapter(timeFrameAdapter);
		// digestIntent sets timeFrame before calling setSelection, so the equality check below
		// stops that programmatic selection from triggering a second reload.
		timeFrameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int value = TimeFrameAdapter.getTimeFrame(timeFrameSpinner.getSelectedItemPosition()).value;
				if (timeFrame != value) {
					timeFrame = value;
					timeFrameAdapter.setTimeFrame(timeFrame);
					initAnalyticsLoader();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// no-op
			}
		});

		cardAdapter = new AnalyticsCardAdapter(this, this);
		gridView = (AnalyticsGridView) findViewById(R.id.analytics_gridview);
		gridPaddingBottom = gridView.getPaddingBottom();
		gridBottomMargin = ((ViewGroup.MarginLayoutParams) gridView.getLayoutParams()).bottomMargin;
		gridView.setListener(this);
		gridView.setAdapter(cardAdapter);

		findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestRefresh();
			}
		});
		errorView = findViewById(R.id.empty_error);
		loadingView = findViewById(R.id.empty_loading);
		emptyView = findViewById(android.R.id.empty);
		emptyViewPaddingBottom = emptyView.getPaddingBottom();

		// savedInstanceState is passed only here; onNewIntent and onStartIntent pass null, so they
		// behave like a fresh open.
		digestIntent(getIntent(), savedInstanceState);

		AuthHelper.initialize();

		// Haven't signed in yet, don't try to load analytics
		if (AuthHelper.isSignedIn(this)) {
			initAnalyticsLoader();
		}
	}

	@Override
	protected final ActivityManager.TaskDescription getTaskDescription() {
		return createTaskDescription(this, getTitle().toString());
	}

	@Override
	protected final boolean shouldDisplayHomeUp() {
		return true;
	}

	/**
	 * Looks up the object registered under id 3; when it exists and its p flag is set, b().b is
	 * called with fresh arguments, otherwise b().a. Both receive the current timeFrame through
	 * buildLoaderArgs.
	 */
	final void initAnalyticsLoader() {
		android.support.v4.a.n loader = b().a(3);

		if (loader != null && loader.p) {
			b().b(3, buildLoaderArgs(), this);
		} else {
			b().a(3, buildLoaderArgs(), this);
		}
	}

	@Override
	protected final void onStartIntent() {
		super.onStartIntent();

		digestIntent(getIntent(), null);
	}

	/**
	 * The time frame travels under the key "EXTRA_SHORT_URL"; the id-3 branch of a(int, Bundle)
	 * reads it back under the same key, so both must change together.
	 */
	private Bundle buildLoaderArgs() {
		Bundle args = new Bundle();
		args.putInt("EXTRA_SHORT_URL", timeFrame);
		return args;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_analytics, menu);
		return true;
	}

	/**
	 * The menu items are cached on first preparation so setMode can update their visibility later
	 * without a Menu reference.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (notificationMenuItem == null) {
			notificationMenuItem = menu.findItem(R.id.menu_show_notification);
		}
		if (shareMenuItem == null) {
			shareMenuItem = menu.findItem(R.id.menu_share_analytics);
		}

		updateMenuVisibility();

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share and notification actions only make sense once data is shown, so they stay hidden in
	 * LOADING and ERROR.
	 */
	private void updateMenuVisibility() {
		if (notificationMenuItem != null) {
			notificationMenuItem.setVisible(mode == ViewMode.LOADED);
		}
		if (shareMenuItem != null) {
			shareMenuItem.setVisible(mode == ViewMode.LOADED);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		digestIntent(intent, null);
	}

	/**
	 * Changes nothing when the mode is already current. On the first call (mode still null)
	 * visibilities are set directly; later calls cross-fade from whichever of the three views
	 * belonged to the old mode. For example, going LOADED to ERROR fades gridView out and
	 * errorView in.
	 */
	private void setMode(ViewMode newMode) {
		if (mode != newMode) {
			ViewMode oldMode = mode;
			mode = newMode;
			new StringBuilder("setMode: from=").append(oldMode).append(" to=").append(newMode);
			switch (newMode) {
				case LOADING:
					if (oldMode == null) {
						loadingView.setVisibility(View.VISIBLE);
						errorView.setVisibility(View.GONE);
						gridView.setVisibility(View.GONE);
					} else {
						ViewTransitions.crossFade(oldMode == ViewMode.LOADED ? gridView : errorView, loadingView, this);
					}
					break;
				case LOADED:
					if (oldMode == null) {
						gridView.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
						errorView.setVisibility(View.GONE);
					} else {
						ViewTransitions.crossFade(oldMode == ViewMode.LOADING ? loadingView : errorView, gridView, this);
					}
					break;
				case ERROR:
					if (oldMode == null) {
						errorView.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
						gridView.setVisibility(View.GONE);
					} else {
						ViewTransitions.crossFade(oldMode == ViewMode.LOADED ? gridView : loadingView, errorView, this);
					}
					break;
				default:
					throw new InvalidParameterException("Invalid mode=" + newMode);
			}
			updateMenuVisibility();
		}
	}

	/**
	 * Decides where the URL came from, records the opening as an action, and then chooses between
	 * restoring saved state and starting a fresh load. The URL is set before the adapter footer
	 * and header are touched, because both depend on it.
	 */
	private void digestIntent(Intent intent, Bundle savedInstanceState) {
		setIntent(intent);
		String shortUrlFromIntent;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			shortUrlFromIntent = intent.getStringExtra(SearchManager.QUERY);
			origin = AnalyticsOrigin.SEARCH;
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			origin = AnalyticsOrigin.VIEW_ACTION;
			shortUrlFromIntent = intent.getData().toString();
		} else {
			// For explicit launches the caller must supply EXTRA_ORIGIN; if it is missing origin
			// stays null and the switch below throws NullPointerException.
			shortUrlFromIntent = intent.getStringExtra("EXTRA_SHORT_URL");
			origin = (AnalyticsOrigin) intent.getSerializableExtra("EXTRA_ORIGIN");
		}

		final String newShortUrl = AppUtils.orEmpty(shortUrlFromIntent);

		ActionSource actionSource;

		switch (origin) {
			case SEARCH:
				actionSource = ActionSource.UI_FROM_SEARCH;
				break;
			case URL_LIST:
				actionSource = ActionSource.UI_FROM_URL_LIST;
				break;
			case VIEW_ACTION:
				actionSource = ActionSource.UI_FROM_VIEW_ACTION;
				break;
			case NOTIFICATION:
				actionSource = ActionSource.UI_FROM_NOTIFICATION;
				break;
			case SHORTEN_ACTIVITY:
				actionSource = ActionSource.UI_FROM_SHORTEN_ACTIVITY;
				break;
			default:
				throw new InvalidParameterException("Unexpected origin=" + origin);
		}

		ActionDispatcher.getInstance().dispatch(ActionFactory.create(
				ActionType.UI_OPEN_ANALYTICS_ACTIVITY,
				actionSource,
				null));

		// Opening from a notification dismisses it using the id carried in the intent, -1 when
		// absent.
		if (origin == AnalyticsOrigin.NOTIFICATION) {
			int notificationId = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
			AnalyticsTracker.dismissNotification(this, notificationId);
		}

		final String shortUrlPossiblyUpdated;
		// A restored URL wins over the intent URL, since a result broadcast may have replaced the
		// URL after the intent was delivered.
		if (savedInstanceState != null) {
			String restoredShortUrl = savedInstanceState.getString("EXTRA_SHORT_URL_POSSIBLY_UPDATED");
			shortUrlPossiblyUpdated = !TextUtils.isEmpty(restoredShortUrl) ? restoredShortUrl : newShortUrl;
		} else {
			shortUrlPossiblyUpdated = newShortUrl;
		}
		// The URL counts as changed when a URL was already set and the restored or intent URL
		// differs, e.g. a new intent for another URL. A first open never counts.
		boolean hasShortUrlChanged = shortUrl != null
				&& !shortUrlPossiblyUpdated.equals(shortUrl);
		setShortUrl(shortUrlPossiblyUpdated);

		// The footer's expanded state is restored only when the same URL is shown again; a new URL
		// or a fresh open starts collapsed.
		cardAdapter.setFooterExpanded(savedInstanceState != null && !hasShortUrlChanged ?
				savedInstanceState.getBoolean("EXTRA_ANALYTICS_CARD_FOOTER_EXPANDED", false) : false);

		new StringBuilder("digestIntent: shortUrl=").append(shortUrl).append(" origin=").append(origin);

		updateHeader();

		// Cleared only when a recent failure left no data, so the error view is shown without
		// firing another request.
		boolean forceRefresh = true;
		if (hasShortUrlChanged) {
			// Allow refresh on subsequent code block
			setMode(ViewMode.LOADING);
			// Resetting the request id drops results still arriving for the old URL, and the time
			// frame -1 pulls the preference default again below.
			analyticsRequestId = -1L;
			timeFrame = -1;
			failedRecently = false;
		} else if (savedInstanceState == null) {
			// First open activity to load from Activity start
			setMode(ViewMode.LOADING);
		} else {
			// The time frame is saved under "EXTRA_SHORT_URL" by onSaveInstanceState, so this
			// restores it.
			timeFrame = savedInstanceState.getInt("EXTRA_SHORT_URL", -1);
			failedRecently = savedInstanceState.getBoolean("EXTRA_FAILED_RECENTLY", false);
			hadAdapterData = savedInstanceState.getBoolean("EXTRA_HAD_ADAPTER_DATA", false);
			analyticsRequestId = savedInstanceState.getLong("EXTRA_GET_ANALYTICS_REQUEST_ID", -1L);
			// After a recent failure: with cards already present nothing more is done; with no
			// cards before recreation the error view is shown instead of retrying.
			if (failedRecently) {
				if (hasCardData()) {
					return;
				} else if (!hadAdapterData) {
					setMode(ViewMode.ERROR);
					forceRefresh = false;
				}
			}
		}

		if (timeFrame == -1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String defaultTimeframeFilterString = prefs.getString(
					getString(R.string.settings_analytics_default_timeframe_filter_key),
					"0");

			// The preference must hold an integer string; anything else makes parseInt throw
			// NumberFormatException. With no stored value this yields 0.
			timeFrame = Integer.parseInt(defaultTimeframeFilterString);
		}

		timeFrameSpinner.setSelection(TimeFrameAdapter.getPosition(timeFrame));
		timeFrameAdapter.setTimeFrame(timeFrame);

		// Loading needs an account of the kind selected by useAccountManager. refreshIfStale
		// returns true when it started a network request; otherwise the cached data is loaded
		// locally.
		if ((useAccountManager && hasAccountManagerAccount())
				|| (!useAccountManager && hasLegacyAccount())) {
			if (forceRefresh && !refreshIfStale()) {
				initAnalyticsLoader();
			}
		}
	}

	/**
	 * Receivers are registered before refreshIfStale runs, so a request started there already has
	 * listeners in place while the activity stays resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// While syncing or opening an activity to refresh data from the server
		IntentFilter updateFilter = new IntentFilter(GetAnalyticsServiceHelper.ACTION_ANALYTICS_UPDATED);
		if (updateReceiver == null) {
			updateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long requestId = intent.getLongExtra("EXTRA_REQUEST_ID", -1L);
					int resultCode = intent.getIntExtra(GetAnalyticsServiceHelper.EXTRA_RESULT_CODE, -1);
					String shortUrlPossiblyUpdated = intent.getStringExtra("EXTRA_SHORT_URL_POSSIBLY_UPDATED");

					new StringBuilder("onGetAnalyticsUpdateBroadcastReceived: requestId=").append(requestId)
							.append(" resultCode=").append(resultCode)
							.append(" shortUrl=").append(shortUrlPossiblyUpdated);

					// A broadcast without a request id is ignored.
					if (requestId == -1L) {
						return;
					} else {
						// request belongs to this activity
						if (requestId == analyticsRequestId) {
							switch (resultCode) {
								// Only result code 10 triggers a view-mode check here; every other
								// code on this broadcast is ignored.
								case 10:
									AppUtils.logState();
									checkIfRefreshingAnalytics();
									break;
								default:
									break;
							}
						}
					}
				}
			};
		}
		// Register and unregister calls stay paired across onResume and onPause; onPause guards
		// against a receiver that is not registered.
		registerReceiver(updateReceiver, updateFilter, BROADCAST_PERMISSION, null);

		IntentFilter resultFilter = new IntentFilter(GetAnalyticsServiceHelper.ACTION_ANALYTICS_RESULT);
		if (resultReceiver == null) {
			resultReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					long requestId = intent.getLongExtra("EXTRA_REQUEST_ID", -1L);
					int resultCode = intent.getIntExtra(GetAnalyticsServiceHelper.EXTRA_RESULT_CODE, -1);
					String shortUrlPossiblyUpdated = intent.getStringExtra("EXTRA_SHORT_URL_POSSIBLY_UPDATED");

					new StringBuilder("onGetAnalyticsResultBroadcastReceived: requestId=").append(requestId)
							.append(" resultCode=").append(resultCode)
							.append(" shortUrlPossiblyUpdated=").append(shortUrlPossiblyUpdated);

					if (requestId == -1L) {
						return;
					} else {
						// request belongs to this activity
						if (requestId == analyticsRequestId) {
							switch (resultCode) {
								// Success clears the failure flag and adopts the URL reported by
								// the service, which may differ from the one requested, then
								// refreshes the header.
								case 0:
									failedRecently = false;
									setShortUrl(shortUrlPossiblyUpdated);
									updateHeader();
									break;
								// -6 and -7 both mark a failure and show a toast naming the
								// formatted URL.
								case -6:
									failedRecently = true;
									AppUtils.showToast(getString(R.string.analytics_load_failed_bad_request,
											AppUtils.formatUrl(shortUrl)));
									break;
								case -7:
									failedRecently = true;
									AppUtils.showToast(getString(R.string.analytics_load_failed_not_found,
											AppUtils.formatUrl(shortUrl)));
									break;
								// -2 changes no state but still falls through to the mode check
								// and reload below.
								case -2:
									break;
								default:
									// -3 starts sign-in and leaves failedRecently untouched; any
									// other code marks a failure. The toast wording depends on
									// whether cards are already shown.
									if (resultCode == -3) {
										AuthHelper.initialize();
										AuthHelper.startSignIn(AnalyticsActivity.this);
										hasAccountManagerAccount();
									} else {
										failedRecently = true;
									}
									if (cardAdapter != null && cardAdapter.hasData()) {
										AppUtils.showToast(getResources().getString(R.string.analytics_refresh_failed));
									} else {
										AppUtils.showToast(getResources().getString(R.string.analytics_load_failed));
									}
									break;
							}
							// After any matching result the view mode is recomputed and the id-3
							// load restarts, so newly stored data reaches the grid.
							checkIfRefreshingAnalytics();
							initAnalyticsLoader();
						}
					}
				}
			};
		}
		registerReceiver(resultReceiver, resultFilter, BROADCAST_PERMISSION, null);

		// Each resume may start a request when the stored analytics are over an hour old, then
		// aligns the view mode with the sync state.
		refreshIfStale();
		checkIfRefreshingAnalytics();

		// Only after a real pause is the data reloaded; the first resume relies on the load
		// digestIntent already started.
		if (wasPaused && hasAccountManagerAccount()) {
			initAnalyticsLoader();
		}
		wasPaused = false;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is logged rather than allowed to crash the pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		wasPaused = true;
		AppUtils.logState();

		if (resultReceiver != null) {
			try {
				unregisterReceiver(resultReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}
		if (updateReceiver != null) {
			try {
				unregisterReceiver(updateReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * The keys written here are the ones digestIntent and its restore branch read back; the footer
	 * flag comes from the first card only.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("EXTRA_FAILED_RECENTLY", failedRecently);
		outState.putBoolean("EXTRA_HAD_ADAPTER_DATA", cardAdapter != null  && cardAdapter.hasData());
		outState.putInt("EXTRA_SHORT_URL", timeFrame);
		outState.putLong("EXTRA_GET_ANALYTICS_REQUEST_ID", analyticsRequestId);
		outState.putString("EXTRA_SHORT_URL_POSSIBLY_UPDATED", shortUrl);
		outState.putBoolean("EXTRA_ANALYTICS_CARD_FOOTER_EXPANDED",
				cardAdapter != null && cardAdapter.cards.size() > 0
						&& ((AnalyticsCard) cardAdapter.cards.get(0)).footer.getState() == CardState.OPEN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				requestRefresh();
				handled = true;
				break;
			case R.id.menu_share_analytics:
				String timeFrameName;
				// Time frames 4 to 1 map to named periods; 0, -1 and any other value fall through
				// to "all_time".
				switch (timeFrame) {
					case 4:
						timeFrameName = "two_hours";
						break;
					case 3:
						timeFrameName = "day";
						break;
					case 2:
						timeFrameName = "week";
						break;
					case 1:
						timeFrameName = "month";
						break;
					default:
						timeFrameName = "all_time";
						break;
				}
				
				String formattedUrl = AppUtils.formatUrl(shortUrl);
				String analyticsUrl = getString(R.string.analytics_website_format, formattedUrl, timeFrameName);
				UiHelper.showShareDialog(this, analyticsUrl, R.string.share_analytics_dialog_title);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public final View getSyncProgressView() {
		return findViewById(R.id.sync_progress);
	}

	@Override
	public final View getSyncTriggerView() {
		return findViewById(R.id.sync_trigger);
	}

	@Override
	public final Activity getHostActivity() {
		return this;
	}

	/**
	 * Storing the returned id is what lets the receivers accept this request's broadcasts and lets
	 * isSyncing see it.
	 */
	@Override
	public final void requestRefresh() {
		GetAnalyticsServiceHelper helper = GetAnalyticsServiceHelper.getInstance(this);
		analyticsRequestId = helper.requestAnalytics(shortUrl);
	}

	/**
	 * Without an account the view stays on LOADING. While syncing, existing cards stay visible and
	 * only an empty adapter shows progress. When not syncing and the id-3 object is absent or its
	 * p flag is false, an empty adapter shows ERROR.
	 */
	final void checkIfRefreshingAnalytics() {
		new StringBuilder("checkIfRefreshingAnalytics: isSyncing=").append(isSyncing());

		if (!hasAccountManagerAccount()) {
			setMode(ViewMode.LOADING);
			return;
		}

		// Show progress bar only if we don't have data, else quickly switch to gridview once data is loaded
		boolean showProgress = cardAdapter == null || !cardAdapter.hasData();

		if (isSyncing()) {
			setMode(showProgress ? ViewMode.LOADING : ViewMode.LOADED);
			gridView.onScrollStart();
		} else {
			if (b().a(3) == null || !b().a(3).p) {
				setMode(showProgress ? ViewMode.ERROR : ViewMode.LOADED);
			}
			gridView.onScrollStop();
		}
	}

	/**
	 * True only while the helper still lists the current request id as pending; with id -1 this is
	 * false unless the helper holds -1.
	 */
	private boolean isSyncing() {
		GetAnalyticsServiceHelper helper = GetAnalyticsServiceHelper.getInstance(this);
		return helper.pendingRequestIds.contains(analyticsRequestId);
	}

	/**
	 * Returns true only when it issued a new request. Example: a last successful sync 30 minutes
	 * ago gives 1,800,000 ms, under the 3,600,000 ms limit, so nothing is requested; at 90 minutes
	 * a request is sent.
	 */
	private boolean refreshIfStale() {
		if (isSyncing()) {
			return false;
		} else {
			if (!hasAccountManagerAccount()) {
				setMode(ViewMode.LOADING);
				return false;
			} if (failedRecently && !hadAdapterData && !hasCardData()) {
				setMode(ViewMode.ERROR);
				return false;
			} else {
				// Defaults of -1 and 0 stand when the provider has no row for this URL, which
				// sends the code down the non-success branch below.
				int lastSyncStatus = -1;
				long lastSyncSuccessfulTime = 0;
				Cursor cursor = getContentResolver().query(
						ShortUrlContract.CONTENT_URI,
						new String[] { "analytics_status", "analytics_updated" },
						"short_url = ?",
						new String[] { shortUrl },
						null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						lastSyncStatus = cursor.getInt(
								cursor.getColumnIndexOrThrow("analytics_status"));
						lastSyncSuccessfulTime = cursor.getLong(
								cursor.getColumnIndexOrThrow("analytics_updated"));
					}
					cursor.close();
				}

				boolean refreshNecessary;

				// A non-zero status refreshes unless a failure happened recently while cards exist
				// or existed before recreation.
				if (lastSyncStatus != 0) {
					refreshNecessary = !failedRecently || (!hadAdapterData && !hasCardData());
				} else {
					// A stored time of 0 or less gives -1, which always counts as stale.
					long timeSinceLastSuccessfulSync = lastSyncSuccessfulTime > 0 ?
							new Date().getTime() - lastSyncSuccessfulTime : -1;

					new StringBuilder("checkIfShouldRefreshAnalytics: time since last successful sync=")
							.append(timeSinceLastSuccessfulSync).append("ms");

					// Refresh at most once an hour after a successful sync
					refreshNecessary = timeSinceLastSuccessfulSync < 0
							|| timeSinceLastSuccessfulSync > 3600000L;
				}

				if (refreshNecessary) {
					GetAnalyticsServiceHelper helper = GetAnalyticsServiceHelper.getInstance(this);
					analyticsRequestId = helper.requestAnalytics(shortUrl);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the id-3 loader for the current URL and the time frame passed in args; any other id
	 * throws InvalidParameterException.
	 */
	@Override
	public final android.support.v4.a.n<AnalyticsData> a(int id, Bundle args) {
		switch (id) {
			case 3:
				int timeFrame = args.getInt("EXTRA_SHORT_URL");
				new StringBuilder("onCreateLoader: AnalyticsLoader=").append(shortUrl).append(" timeFrame=").append(timeFrame);
				return new AnalyticsLoader(this, shortUrl, timeFrame);
			default:
				throw new InvalidParameterException("Invalid loader ID=" + id);
		}
	}

	/**
	 * Example: the first data into an empty adapter gives animate=true and scrollToTop=false,
	 * because scrolling needs existing cards. Data different from what is shown gives both true;
	 * identical data gives both false, so the scroll position is kept.
	 */
	@Override
	public final void a(Object loadedData) {
		AnalyticsData data = (AnalyticsData) loadedData;
		boolean hadNoData = cardAdapter == null || !cardAdapter.hasData();
		boolean isDataNew = data == null || cardAdapter == null || !cardAdapter.isSameData(data);
		onDataChanged(data,
				hadNoData || isDataNew,
				cardAdapter != null && cardAdapter.hasData() && data != null && !cardAdapter.isSameData(data));
	}

	/**
	 * Clears the grid through onDataChanged, except while the activity is finishing.
	 */
	@Override
	public final void h_() {
		if (!isFinishing()) {
			onDataChanged(null, false, false);
		}
	}

	private void onDataChanged(AnalyticsData data, boolean animateAdapterChange, boolean scrollToTop) {
		new StringBuilder("onDataChanged syncing=").append(isSyncing())
				.append(" animate=").append(animateAdapterChange)
				.append(" scrollToTop=").append(scrollToTop);
		boolean hadData = cardAdapter.hasData();

		// The scroll position is saved only when neither animating nor jumping to the top, and
		// restored after setData so the swap does not move the list.
		Parcelable state = !animateAdapterChange && !scrollToTop ? gridView.onSaveInstanceState() : null;
		// The layout animation runs only when setData reports a change, animation was asked for
		// and cards were already shown; the footer is collapsed as the cards are replaced.
		if (cardAdapter.setData(data) && animateAdapterChange && hadData) {
			LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.url_card_list);
			gridView.setLayoutAnimation(controller);
			cardAdapter.setFooterExpanded(false);
			controller.start();
		}
		if (state != null) {
			gridView.onRestoreInstanceState(state);
		}
		if (scrollToTop) {
			gridView.scrollToTop();
		}

		if (isSyncing()) {
			// While syncing, only show the data once there is some
			if (cardAdapter.hasData()) {
				setMode(ViewMode.LOADED);
			}
		} else {
			// Not syncing: show the data, or an error if there is none
			if (cardAdapter.hasData()) {
				setMode(ViewMode.LOADED);
			} else {
				setMode(ViewMode.ERROR);
			}
		}
	}

	/**
	 * Clearing the adapter data on destroy leaves it holding no cards.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cardAdapter.setData(null);
	}

	private boolean hasCardData() {
		return cardAdapter != null && cardAdapter.hasData();
	}

	final void updateHeader() {
		timeFrameAdapter.setHeader(AppUtils.formatUrl(shortUrl));
	}

	/**
	 * Example: original padding 16 and inset 48 give max(16, 48) = 48 when animating, or 16 + 48 =
	 * 64 otherwise. Animating also lowers the bottom margin by the item margin. An inset of 0
	 * restores the values captured in onCreate.
	 */
	@Override
	public final void applyBottomInset(int leftInset, int bottomInset, int rightInset, int topInset, boolean allowAnimation) {
		super.applyBottomInset(leftInset, bottomInset, rightInset, topInset, allowAnimation);
		int gridPaddingBottom = this.gridPaddingBottom;
		int gridBottomMargin = this.gridBottomMargin;
		if (bottomInset > 0) {
			gridPaddingBottom = allowAnimation ? Math.max(
					this.gridPaddingBottom,
					bottomInset)
					: this.gridPaddingBottom + bottomInset;
			gridBottomMargin = allowAnimation ? this.gridBottomMargin
					- getResources().getDimensionPixelSize(R.dimen.analytics_gridview_item_margin)
					: this.gridBottomMargin;
		}
		gridView.setPadding(
				gridView.getPaddingLeft(),
				gridView.getPaddingTop(),
				gridView.getPaddingRight(),
				gridPaddingBottom);
		// The empty view gets the same bottom padding, so the loading and error views stay clear
		// of the inset too.
		emptyView.setPadding(
				emptyView.getPaddingLeft(),
				emptyView.getPaddingTop(),
				emptyView.getPaddingRight(),
				gridPaddingBottom);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, gridBottomMargin);
		gridView.setLayoutParams(layoutParams);
	}

	@Override
	public void onBackPressed() {
		boolean handled;
		// Collapse the first card's footer if it is open
		if (cardAdapter.cards.size() != 0 && gridView.getChildAt(0) instanceof AnalyticsCard) {
			// Back first closes an open footer on the first card and consumes the press; only
			// otherwise does it leave the activity.
			AnalyticsCard firstCard = (AnalyticsCard) cardAdapter.cards.get(0);
			if (firstCard.footer.getState() == CardState.OPEN) {
				firstCard.footer.setState(CardState.CLOSED, AnimationType.NORMAL);
				handled = true;
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		if (!handled) {
			super.onBackPressed();
		}
	}

	/**
	 * Both a null URL and an unchanged one are handled: two nulls match by reference and skip the
	 * update, while a null replacing a string passes the null check and is stored.
	 * UiHelper.loadShortUrl runs only on a real change.
	 */
	final void setShortUrl(String shortUrl) {
		if (this.shortUrl != shortUrl && (shortUrl == null || !shortUrl.equals(this.shortUrl))) {
			this.shortUrl = shortUrl;
			UiHelper.loadShortUrl(this.shortUrl, this, ActionSource.UI_FROM_ANALYTICS_ACTIVITY);
		}
	}
}
