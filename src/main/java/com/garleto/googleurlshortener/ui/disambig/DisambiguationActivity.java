package com.garleto.googleurlshortener.ui.disambig;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * A minimal Activity to handle a short URL and show all the possible candidates to handle it.
 */
public class DisambiguationActivity extends BaseActivity
    implements DisambiguationSheet.SheetHost {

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
    // Keeps getIntent() in step with the latest intent, including one delivered through
    // onNewIntent.
    setIntent(intent);
    final String shortUrl = AppUtils.stripShortUrlSuffix(intent.getData().toString());

    // A URL that is empty after its suffix is stripped closes the activity without showing a
    // sheet.
    if (TextUtils.isEmpty(shortUrl)) {
      finish();
      return;
    }

    // Looks up the sheet by tag, so a sheet restored after recreation is reused instead of a
    // second one being added.
    if (sheet == null) {
      sheet = (DisambiguationSheet) e().a("sheet_fragment_tag");
    }

    if (sheet == null) {
      sheet = DisambiguationSheet.newInstance(shortUrl);
      sheet.a(e(), "sheet_fragment_tag");
    } else {
      // An existing sheet only switches URL, and it ignores a URL it already shows.
      sheet.setUrl(shortUrl);
    }
  }

  @Override
  public final AnalyticsEvent.EventSource getUiSource() {
    return AnalyticsEvent.EventSource.UI_FROM_DISAMBIGUATION_ACTIVITY;
  }

  @Override
  public final boolean isTranslucentWindow() {
    return false;
  }

  @Override
  public final boolean hasTitleBar() {
    return true;
  }

  @Override
  public final ActivityManager.TaskDescription getTaskDescriptionOverride() {
    return null;
  }

  @Override
  public final boolean allowsOverlay() {
    return true;
  }

  @Override
  public final void notifyResumed() {
    super.notifyResumed();
    // analyticsFragment stays null until the sheet's view is created, so each call through it is
    // guarded.
    if (sheet != null && sheet.analyticsFragment != null) {
      sheet.analyticsFragment.reload();
    }
  }

  @Override
  public final void onSheetLayout(int l, int t, int r, int b, boolean isLandscape) {
    super.onSheetLayout(l, t, r, b, isLandscape);
    if (sheet != null && sheet.analyticsFragment != null) {
      sheet.analyticsFragment.setGridPadding(t, isLandscape);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (sheet != null && sheet.analyticsFragment != null) {
      sheet.analyticsFragment.collapseFooter();
    }
  }

  @Override
  public final void onClose() {
    finish();
  }

  @Override
  public void finish() {
    super.finish();
    // Zero for both animations, so closing plays no transition.
    overridePendingTransition(0, 0);
  }

  @Override
  public final void onCustomTabsBuilt(android.support.c.c.a builder) {
    super.onCustomTabsBuilt(builder);
    // Clears the close button icon extra on the tab intent, then the activity finishes once the
    // tab is built.
    builder.a_4.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON", (Parcelable) null);
    finish();
  }
}
