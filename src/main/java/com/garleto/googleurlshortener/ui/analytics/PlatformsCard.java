/*
 * Shows clicks by platform as a bar chart card by supplying the hooks its bar chart superclass
 * calls. These hooks cover label formatting, an icon pair per platform, placeholder bars and a
 * placeholder legend for the no-data state, and the resource ids for the footer, title and tooltip
 * texts. updateData lets the superclass do the update and then shows when the data was last
 * updated.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.CyclingColorPalette;
import com.garleto.googleurlshortener.util.AppUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Locale;

public final class PlatformsCard extends BarChartCard {

  private TextView updatedView;

  public PlatformsCard(Context context) {
    super(context);
  }

  protected final void bindViews(View contentView) {
    super.bindViews(contentView);
    // The updated view is looked up on the card itself rather than in contentView, and it is made
    // visible because this card shows it.
    updatedView = (TextView)  findViewById(R.id.updated);
    updatedView.setVisibility(View.VISIBLE);
  }

  public final void updateData(ArrayList<Cursor> cursors, int totalClicks, int clicksSnapshot, int hashCode, long lastUpdated, int timeframe) {
    super.updateData(cursors, totalClicks, clicksSnapshot, hashCode, lastUpdated, timeframe);
    // Runs after the superclass update and shows lastUpdated, formatted by AppUtils.formatDate,
    // inside analytics_updated_format.
    updatedView.setText(getContext().getString(R.string.analytics_updated_format, AppUtils.formatDate(getContext(), lastUpdated)));
  }

  /**
   * "other" in any case, e.g. "Other" or "OTHER", becomes the others text from formatOthers with
   * the given length; any other non-null label is returned unchanged, and null throws.
   */
  protected final String formatLabel(String label, int length) {
    if (label == null) {
      throw new InvalidParameterException("Id can't be null.");
    }
    // Lowercasing with Locale.US makes the comparison with "other" independent of the device
    // locale.
    if (label.toLowerCase(Locale.US).equals("other")) {
      return formatOthers(length);
    }
    return label;
  }

  /**
   * Returns the (background, foreground) drawables for a platform label, chosen by keyword
   * matching on the lowercased label.
   */
  protected final Pair<Drawable, Drawable> getLegendIcons(String label) {
    int bgIcon = 0, fgIcon = 0;
    if (label != null) {
      label = label.toLowerCase(Locale.US);
      // The first match in this order wins, so "android linux" gets the Android icons rather than
      // Linux. "bb" counts only at the start of the label, while every other keyword matches
      // anywhere in it.
      if (label.contains("android") || label.contains("dalvik")) {
        fgIcon = R.drawable.ic_platform_android;
        bgIcon = R.drawable.ic_platform_android_bg;
      } else if (label.contains("blackberry") || label.startsWith("bb")) {
        fgIcon = R.drawable.ic_platform_blackberry;
        bgIcon = R.drawable.ic_platform_blackberry_bg;
      } else if (label.contains("chrome")) {
        fgIcon = R.drawable.ic_platform_chrome_os;
        bgIcon = R.drawable.ic_platform_chrome_os_bg;
      } else if (label.contains("ipad")) {
        fgIcon = R.drawable.ic_platform_ipad;
        bgIcon = R.drawable.ic_platform_ipad_bg;
      } else if (label.contains("iphone") || label.contains("ipod")) {
        fgIcon = R.drawable.ic_platform_iphone;
        bgIcon = R.drawable.ic_platform_iphone_bg;
      } else if (label.contains("linux")) {
        fgIcon = R.drawable.ic_platform_linux;
        bgIcon = R.drawable.ic_platform_linux_bg;
      } else if (label.contains("mac")) {
        fgIcon = R.drawable.ic_platform_mac;
        bgIcon = R.drawable.ic_platform_mac_bg;
      } else if (label.contains("nokia")) {
        fgIcon = R.drawable.ic_platform_nokia;
        bgIcon = R.drawable.ic_platform_nokia_bg;
      } else if (label.contains("unix")) {
        fgIcon = R.drawable.ic_platform_unix;
        bgIcon = R.drawable.ic_platform_unix_bg;
      } else if (label.contains("windows")) {
        fgIcon = R.drawable.ic_platform_windows;
        bgIcon = R.drawable.ic_platform_windows_bg;
      }
    }
    // A null label or a label with no match leaves fgIcon at 0, which falls back to the generic
    // other pair.
    if (fgIcon == 0) {
      fgIcon = R.drawable.ic_platform_other;
      bgIcon = R.drawable.ic_platform_other_bg;
    }
    Context context = getContext();
    return new Pair<Drawable, Drawable>(
        ContextCompat.getDrawable(context, bgIcon),
        ContextCompat.getDrawable(context, fgIcon)
    );
  }

  /**
   * Four fixed bars whose first arguments, 65, 20, 10 and 5, sum to the shared 100, each with -1
   * as the last argument.
   */
  protected final void addBars(BarChart barChart) {
    barChart.addBar(65, 100, -1);
    barChart.addBar(20, 100, -1);
    barChart.addBar(10, 100, -1);
    barChart.addBar(5, 100, -1);
  }

  /**
   * Four rows with blank labels in dark grey palette order, using the Android, iPhone, Windows and
   * Chrome OS pairs in background-then-foreground order, the same order getLegendIcons returns.
   */
  protected final void addPlaceholderLegend() {
    CyclingColorPalette cycle = new CyclingColorPalette(CyclingColorPalette.ColorMode.GREY_DARK);
    Context context = getContext();
    addLeftOverlayRow("  ", cycle.nextColor(),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_android_bg),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_android));
    addLeftOverlayRow("  ", cycle.nextColor(),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_iphone_bg),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_iphone));
    addLeftOverlayRow("  ", cycle.nextColor(),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_windows_bg),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_windows));
    addLeftOverlayRow("  ", cycle.nextColor(),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_chrome_os_bg),
        ContextCompat.getDrawable(context, R.drawable.ic_platform_chrome_os));
  }

  /**
   * Dialog type number this card reports; the other two cards pass 0 and 1 to
   * ClipboardItemsDialog.newInstance themselves.
   */
  protected final int getDialogType() { return 2; }
  protected final int getOthersStringResId() { return R.plurals.analytics_platforms_plus_others; }
  protected final int getSomeOthersStringResId() { return R.string.analytics_platforms_plus_some_others; }
  protected final int getTitleResId() { return R.string.platforms_card_title; }
  public final int getTooltipTitleResId() { return R.string.platforms_tooltip_title; }
  public final int getTooltipTextResId() { return R.string.platforms_tooltip_text; }
}
