/*
 * Shows analytics for one short URL, with a toolbar spinner choosing the time frame and an
 * AnalyticsMainFragment doing the loading and display. onCreate installs the spinner and finds or
 * adds the fragment. onStart or onNewIntent then passes the intent to handleIntent, which extracts
 * the URL, hands it to the fragment, reports where the screen was opened from and aligns the
 * spinner with the fragment's time frame. Menu clicks, back presses, inset changes and the
 * fragment's Host callbacks all act on that one fragment, so they rely on onCreate having run
 * first.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.notification.NotificationHelper;
import com.garleto.googleurlshortener.reveal.RevealTarget;

import java.security.InvalidParameterException;

/**
 * Analytics screen for a given short url.
 */
public class AnalyticsActivity extends BaseActivity implements AnalyticsFragment.Host {

  private final static String logTag = AppUtils.logTagOf(AnalyticsActivity.class);

  // TimeFrame spinner.
  private Spinner spinner;
  /**
   * Shared by the spinner and by handleIntent, which both push the chosen time frame into it so
   * its rows reflect the current selection.
   */
  private TimeframeAdapter adapter;
  private boolean shouldHandleIntent = true;
  /**
   * Set in onCreate, either found by tag or newly added; every later callback in this activity
   * reads or drives it.
   */
  private AnalyticsMainFragment analyticsFragment;
  private MenuItem showNotificationItem;
  private MenuItem shareItem;

  public final boolean usesToolbar() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_analytics);

    // Spinner.
    LayoutInflater inflater = LayoutInflater.from(this);
    View view = inflater.inflate(R.layout.toolbar_actionbar_spinner, toolbar, false);
    ActionBar.LayoutParams customNavLayout = new ActionBar.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    toolbar.addView(view, customNavLayout);

    spinner = (Spinner) view.findViewById(R.id.toolbar_actionbar_spinner);
    adapter = new TimeframeAdapter(this);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
          int position, long id) {
        // Converts the selected row to its time frame value and reloads only when it differs from
        // the fragment's, so the setSelection call in handleIntent, which selects the fragment's
        // own time frame, does not restart the loader.
        int timeframe = TimeframeAdapter.timeframeAt(spinner.getSelectedItemPosition()).value;
        if (analyticsFragment.timeFrame != timeframe) {
          analyticsFragment.timeFrame = timeframe;
          analyticsFragment.startLoader();
          adapter.setTimeframe(timeframe);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
        // Do nothing.
      }
    });

    // Looking up by tag first reuses the fragment the fragment manager restored after recreation;
    // adding unconditionally would stack a second one in the container.
    analyticsFragment = (AnalyticsMainFragment) getSupportFragmentManager()
        .findFragmentByTag("analytics_fragment_tag");
    if (analyticsFragment == null) {
      analyticsFragment = AnalyticsMainFragment.newInstance();
      getSupportFragmentManager().beginTransaction()
          .add(R.id.fragment_container, analyticsFragment, "analytics_fragment_tag").commit();
    }

    // Only a fresh launch handles the launching intent; a recreated activity, which has saved
    // state, skips it.
    shouldHandleIntent = savedInstanceState == null;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The launching intent is handled once; later intents arrive through onNewIntent.
    if (shouldHandleIntent) {
      shouldHandleIntent = false;
      handleIntent(getIntent());
    }
  }

  @Override
  public final ActivityManager.TaskDescription getTaskDescription() {
    return BaseActivity.createTaskDescription(this, getTitle().toString());
  }

  @Override
  public final void onAccountRefreshed() {
    super.onAccountRefreshed();
    analyticsFragment.reload();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.activity_analytics, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Items are cached on first prepare; updateMenuItems checks for null because
    // onModeUpdated can run before the menu exists.
    if (showNotificationItem == null) {
      showNotificationItem = menu.findItem(R.id.menu_show_notification);
    }
    if (shareItem == null) {
      shareItem = menu.findItem(R.id.menu_share_analytics);
    }
    updateMenuItems();
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public final void onModeUpdated() {
    updateMenuItems();
  }

  private void updateMenuItems() {
    // Both items show only in LOADED mode and are hidden in every other mode.
    AnalyticsFragment.Mode mode = analyticsFragment.mode;
    if (showNotificationItem != null) {
      showNotificationItem.setVisible(mode == AnalyticsFragment.Mode.LOADED);
    }
    if (shareItem != null) {
      shareItem.setVisible(mode == AnalyticsFragment.Mode.LOADED);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    // Process intent.
    setIntent(intent);
    String shortUrl;
    final Origin origin;
    // A search supplies the URL as its query, a VIEW action as its data URI, and any other intent
    // through the extra_short_url and extra_origin extras.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      shortUrl = intent.getStringExtra(SearchManager.QUERY);
      origin = Origin.SEARCH;
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      origin = Origin.VIEW_ACTION;
      Uri uri = intent.getData();
      shortUrl = uri.toString();
    } else {
      shortUrl = intent.getStringExtra("extra_short_url");
      origin = (Origin) intent.getSerializableExtra("extra_origin");
    }
    // The URL is normalized by stripShortUrlSuffix before the fragment receives it.
    shortUrl = AppUtils.stripShortUrlSuffix(shortUrl);
    analyticsFragment.setShortUrl(shortUrl);
    // Report an analytics event.
    AnalyticsEvent.EventSource eventSource;
    // Each Origin constant maps to one event source; an intent lacking extra_origin leaves origin
    // null, and switching on null throws NullPointerException before the default case is reached.
    switch (origin) {
      case URL_LIST:
        eventSource = AnalyticsEvent.EventSource.UI_FROM_URL_LIST;
        break;
      case SEARCH:
        eventSource = AnalyticsEvent.EventSource.UI_FROM_SEARCH;
        break;
      case VIEW_ACTION:
        eventSource = AnalyticsEvent.EventSource.UI_FROM_VIEW_ACTION;
        break;
      case SHORTEN_ACTIVITY:
        eventSource = AnalyticsEvent.EventSource.UI_FROM_SHORTEN_ACTIVITY;
        break;
      case NOTIFICATION:
        eventSource = AnalyticsEvent.EventSource.UI_FROM_NOTIFICATION;
        break;
      case DISAMBIGUATION_ACTIVITY:
        eventSource = AnalyticsEvent.EventSource.UI_FROM_DISAMBIGUATION_ACTIVITY;
        break;
      default:
        throw new InvalidParameterException("Unexpected origin=" + origin);
    }
    AnalyticsReporter
        .getInstance()
        .reportEvent(AnalyticsEvent.uiEvent(AnalyticsEvent.EventAction.UI_OPEN_ANALYTICS_ACTIVITY,
            eventSource, null));

    if (origin == Origin.NOTIFICATION) {
      // The notification id defaults to -1 when the extra is absent.
      NotificationHelper.clearCurrentShortUrl(
          this, intent.getIntExtra("extra_notification_id", -1));
    }

    // Sync time frame.
    int timeFrame = analyticsFragment.timeFrame;
    spinner.setSelection(TimeframeAdapter.indexOfTimeframe(timeFrame));
    adapter.setTimeframe(timeFrame);
  }

  /**
   * Short Url origin.
   */
  public enum Origin {
    URL_LIST, SEARCH, VIEW_ACTION, NOTIFICATION, SHORTEN_ACTIVITY, DISAMBIGUATION_ACTIVITY
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_refresh:
        analyticsFragment.requestAnalyticsSync();
        return true;
      case R.id.menu_share_analytics:
        String timeFrameString;
        // Maps the fragment's numeric time frame to the name used in the share link: 4 two_hours,
        // 3 day, 2 week, 1 month, and any other value all_time; e.g. 2 yields week, formatted with
        // the stripped short URL into analytics_website_format.
        switch (analyticsFragment.timeFrame) {
          case 4:
            timeFrameString = "two_hours";
            break;
          case 3:
            timeFrameString = "day";
            break;
          case 2:
            timeFrameString = "week";
            break;
          case 1:
            timeFrameString = "month";
            break;
          // All time case.
          default:
            timeFrameString = "all_time";
            break;
        }
        UrlActions.startShareActivity(
            this,
            getString(R.string.analytics_website_format,
                AppUtils.stripUrl(analyticsFragment.shortUrl), timeFrameString),
            R.string.share_analytics_dialog_title);
        return true;
      case R.id.menu_show_notification:
        // Posts a notification for the short URL currently shown, marked as coming from a user
        // action.
        NotificationHelper.showShortUrlNotificationById(
            NotificationHelper.NotificationSource.FROM_USER_ACTION, analyticsFragment.shortUrl, this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onInsetsChanged(int top, int bottom, int left, int right,
      boolean translucentStateEnabled) {
    super.onInsetsChanged(top, bottom, left, right, translucentStateEnabled);
    // Passes the bottom inset to the fragment as grid padding, along with whether translucent
    // decor is on.
    analyticsFragment.setGridPadding(bottom, translucentStateEnabled);
  }

  @Override
  public void onBackPressed() {
    // Back first tries to collapse the fragment's footer; the activity handles back only when
    // collapseFooter returns false.
    if (!analyticsFragment.collapseFooter()) {
      super.onBackPressed();
    }
  }

  @Override
  public final boolean showsActionBarTitle() {
    return true;
  }

  @Override
  public final AnalyticsEvent.EventSource getUiOrigin() {
    return AnalyticsEvent.EventSource.UI_FROM_ANALYTICS_ACTIVITY;
  }

  @Override
  public final int[] getRevealCenter() {
    // Returns no reveal center; the anchor view comes from the fragment through
    // getRevealAnchorView.
    return null;
  }

  @Override
  public final View getRevealAnchorView(RevealTarget target) {
    return analyticsFragment.getRevealAnchorView(target);
  }

  @Override
  public final void onShortUrlChanged() {
    // The spinner adapter shows the stripped short URL as its title.
    adapter.setTitle(AppUtils.stripUrl(analyticsFragment.shortUrl));
  }

  @Override
  public final boolean isConnected() {
    return AppUtils.isNetworkConnected(this);
  }

  @Override
  public final boolean isSignedIn() {
    // Signed-in state is whatever ensureAuthenticated reports.
    return ensureAuthenticated();
  }

  @Override
  public final boolean supportsSearch() {
    return true;
  }

  @Override
  public final boolean wantsTranslucentDecor() {
    return true;
  }

}
