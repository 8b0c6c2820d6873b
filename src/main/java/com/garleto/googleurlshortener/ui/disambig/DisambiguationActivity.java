/*
 * Takes a short-URL intent, strips the URL and shows a single DisambiguationSheet, found by tag or
 * created new. Later intents reuse that sheet by passing it the new URL. As the sheet's host, the
 * activity forwards account refreshes and bottom insets to the embedded analytics fragment. Back
 * presses collapse that fragment's footer first. The activity finishes without a transition when
 * the sheet closes or when custom tabs are configured.
 */
package com.garleto.googleurlshortener.ui.disambig;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * A minimal Activity to handle a short URL and show all the possible candidates to handle it.
 */
public class DisambiguationActivity extends BaseActivity
    implements DisambiguationSheet.SheetHost {

  /**
   * Null until the first intent is handled, and again after recreation until it is found by tag.
   */
  private DisambiguationSheet sheet;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleIntent(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    // Stored so that getIntent returns the latest intent after onNewIntent.
    setIntent(intent);
    // The intent must carry data. If nothing is left after stripping, the activity finishes.
    final String shortUrl = AppUtils.stripShortUrlSuffix(intent.getData().toString());

    if (TextUtils.isEmpty(shortUrl)) {
      finish();
      return;
    }

    // After recreation the field is null, but the fragment manager may still hold the restored
    // sheet under this tag. Looking it up first stops a second sheet from being shown.
    if (sheet == null) {
      sheet = (DisambiguationSheet) getSupportFragmentManager()
          .findFragmentByTag("sheet_fragment_tag");
    }

    if (sheet == null) {
      sheet = DisambiguationSheet.newInstance(shortUrl);
      sheet.show(getSupportFragmentManager(), "sheet_fragment_tag");
    } else {
      // setUrl ignores a URL equal to the one already shown.
      sheet.setUrl(shortUrl);
    }
  }

  @Override
  public final AnalyticsEvent.EventSource getUiOrigin() {
    return AnalyticsEvent.EventSource.UI_FROM_DISAMBIGUATION_ACTIVITY;
  }

  @Override
  public final boolean wantsTranslucentDecor() {
    return false;
  }

  @Override
  public final boolean supportsSearch() {
    return true;
  }

  @Override
  public final ActivityManager.TaskDescription getTaskDescription() {
    return null;
  }

  @Override
  public final boolean isThemeSkipped() {
    return true;
  }

  @Override
  public final void onAccountRefreshed() {
    super.onAccountRefreshed();
    // The analytics fragment is null until the sheet's view has been created, so both forwards
    // check for it.
    if (sheet != null && sheet.analyticsFragment != null) {
      sheet.analyticsFragment.reload();
    }
  }

  @Override
  public final void onInsetsChanged(int top, int bottom, int left, int right,
      boolean translucentStateEnabled) {
    super.onInsetsChanged(top, bottom, left, right, translucentStateEnabled);
    if (sheet != null && sheet.analyticsFragment != null) {
      // The bottom inset becomes the analytics grid's bottom padding.
      sheet.analyticsFragment.setGridPadding(bottom, translucentStateEnabled);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first collapses an expanded footer and leaves only when nothing was collapsed.
    if (sheet == null || sheet.analyticsFragment == null
        || !sheet.analyticsFragment.collapseFooter()) {
      super.onBackPressed();
    }
  }

  @Override
  public final void onClose() {
    finish();
  }

  @Override
  public void finish() {
    super.finish();
    // Zero for both animations turns off the exit transition.
    overridePendingTransition(0, 0);
  }

  @Override
  public final void configureCustomTabs(android.support.customtabs.CustomTabsIntent.Builder builder) {
    super.configureCustomTabs(builder);
    builder.setCloseButtonIcon(null);
    // The activity finishes right after the builder is configured.
    finish();
  }
}
