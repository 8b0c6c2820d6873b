/*
 * Shows which referrers sent clicks as a donut chart with a legend of up to five rows and a footer
 * dialog for the rest. updateData reads one cursor of id and count rows, and the first rows become
 * legend rows and slices. Any further rows, and any clicks that no row accounts for, become extra
 * slices and lines in the footer dialog, which also receives each line's referrer address. Legend
 * rows for real referrers open their address on click through one shared listener that reads it
 * from the row's view tag.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.ArrowTextView;
import com.garleto.googleurlshortener.ui.CyclingColorPalette;
import com.garleto.googleurlshortener.util.AppUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public final class ReferrersCard extends ChartCard {

  private DonutChart donutChart;
  private LinearLayout legendTable;
  private View legendPlaceholder;

  private TextView footerView;

  /**
   * Created the first time it is needed and reused by every clickable legend row; each row's tag
   * tells it which address to open.
   */
  private View.OnClickListener referrerClickListener;

  public ReferrersCard(Context context) {
    super(context);
  }

  protected final void bindViews(View contentView) {
    super.bindViews(contentView);
    setTitle(R.string.referrers_card_title);
    donutChart = (DonutChart) contentView.findViewById(R.id.chart);
    legendTable = (TableLayout) contentView.findViewById(R.id.chart_legend_table);
    legendPlaceholder = contentView.findViewById(R.id.chart_legend_placeholder);
    // The footer is found on the card itself rather than in contentView.
    footerView = (TextView) findViewById(R.id.footer);
  }

  public final void updateData(ArrayList<Cursor> cursors, int totalClicks, int clicksSnapshot, int hashCode, long lastUpdated, int timeframe) {
    super.updateData(cursors, totalClicks, clicksSnapshot, hashCode, lastUpdated, timeframe);
    // totalClicks is the denominator for percentages and slices and
    // the starting value of the leftover tally.
    int remainingClicks = totalClicks;
    // cursors must be non-null and hold exactly one open cursor, whose rows are read through the
    // id and count columns.
    if (cursors.size() != 1) { throw new InvalidParameterException("Cursors should only contain one cursor"); }
    Cursor c = cursors.get(0);
    if (c.isClosed()) { throw new IllegalStateException("Cursor is already closed."); }
    // Places the cursor before the first row, so the first moveToNext below lands on row 0.
    c.moveToFirst();
    c.moveToPrevious();
    donutChart.clear();
    legendTable.removeAllViews();
    // With no rows, the donut shows a disabled placeholder whose four slices, 225, 90, 30 and 15,
    // fill the 360 total, along with the no-data texts and no footer.
    if (c.getCount() == 0) {
      legendTable.setVisibility(View.GONE);
      legendPlaceholder.setVisibility(View.VISIBLE);
      donutChart.addSlice(225, 360, null, null, -1);
      donutChart.addSlice(90, 360, null, null, -1);
      donutChart.addSlice(30, 360, null, null, -1);
      donutChart.addSlice(15, 360, null, null, -1);
      donutChart.setEnabled(false);
      donutChart.setTexts(
          getResources().getText(R.string.analytics_no_data_primary).toString(),
          getResources().getText(R.string.analytics_no_data_secondary).toString()
      );
      footerView.setVisibility(View.GONE);
      return;
    }
    CyclingColorPalette colors = new CyclingColorPalette(CyclingColorPalette.ColorMode.COLOR);
    donutChart.setEnabled(true);
    legendTable.setVisibility(View.VISIBLE);
    legendPlaceholder.setVisibility(View.GONE);
    // At most five rows. Each test advances the cursor first; past the end, one others row takes
    // the remaining clicks, which brings remainingClicks to zero and ends the loop.
    for (int legendRowCount = 0; legendRowCount < 5 && (c.moveToNext() || remainingClicks > 0); legendRowCount++) {
      String count, referrerLabel;
      int clicks, color, sliceColor;
      View legendRowView = inflater.inflate(R.layout.analytics_pie_chart_legend_row, legendTable, false);
      ArrowTextView countView = (ArrowTextView)  legendRowView.findViewById(R.id.clicks);
      TextView percentView = (TextView) legendRowView.findViewById(R.id.percent);
      TextView referrerView = (TextView) legendRowView.findViewById(R.id.referrer);
      // The others row is not clickable, and its dark color is used for both the legend and the
      // slice.
      if (c.isAfterLast()) {
        referrerLabel = formatOthers(remainingClicks);
        legendRowView.setClickable(false);
        clicks = remainingClicks;
        color = ContextCompat.getColor(getContext(), R.color.analytics_others_legend_dark);
        sliceColor = color;
      } else {
        color = colors.nextColor();
        // Only the others row passes its legend color on to the slice; referrer rows pass -1
        // instead.
        sliceColor = -1;
        String referrer = c.getString(c.getColumnIndexOrThrow("id"));
        referrerLabel = AppUtils.stripUrl(referrer);
        clicks = c.getInt(c.getColumnIndexOrThrow("count"));
        // The raw id is compared before stripping; the literal "Unknown/empty" gets a localized
        // label and no link.
        if ("Unknown/empty".equals(referrer)) {
          referrerLabel = getResources().getString(R.string.analytics_unknown_empty);
          legendRowView.setClickable(false);
        } else {
          // The raw referrer, not the stripped label, is stored, so a click opens the full address
          // with an http scheme added by AppUtils.withHttpScheme.
          legendRowView.setTag(R.string.key_view_tag_url, referrer);
          if (referrerClickListener == null) {
            referrerClickListener = new View.OnClickListener() {
              public final void onClick(View v) {
                AppUtils.openLink(getContext(), AppUtils.withHttpScheme((String) v.getTag(R.string.key_view_tag_url)));
              }
            };
          }
          legendRowView.setOnClickListener(referrerClickListener);
        }
      }
      count = AppUtils.formatCount(getContext(), clicks);
      String percentString = AppUtils.formatPercent(getContext(), clicks, totalClicks);
      countView.setText(count);
      percentView.setText(percentString);
      countView.setColor(color);
      referrerView.setText(referrerLabel);
      remainingClicks -= clicks;

      legendTable.addView(legendRowView);
      // Each legend row adds one slice of clicks out of totalClicks, labeled with the formatted
      // count and the referrer label.
      donutChart.addSlice(clicks, totalClicks, count, referrerLabel, sliceColor);
    }

    String footerText;
    // Rows beyond the five legend rows; the footer and the extra slices appear only when such rows
    // exist or clicks remain unaccounted for, and otherwise the method ends here.
    int remainingRows = c.getCount() - 5;
    if (remainingRows <= 0 && remainingClicks <= 0) {
      footerView.setVisibility(View.GONE);
      return;
    }
    if (remainingRows > 0) {
      footerText = getResources().getQuantityString(R.plurals.analytics_referrers_plus_others, remainingRows, remainingRows);
    } else {
      footerText = getResources().getString(R.string.analytics_referrers_plus_some_others);
    }
    footerView.setText(footerText);
    footerView.setVisibility(View.VISIBLE);

    legendTable.setPadding(legendTable.getPaddingLeft(), legendTable.getPaddingTop(), legendTable.getPaddingRight(), 0); // Remove bottom padding

    // rows and urls stay index-aligned: each cursor row adds one entry to each list, and the
    // leftover line adds a null url because it has no address.
    final ArrayList<String> rows = new ArrayList<String>();
    final ArrayList<String> urls = new ArrayList<String>();
    while (c.moveToNext()) {
      String referrer = c.getString(c.getColumnIndexOrThrow("id"));
      String referrerLabel = AppUtils.stripUrl(referrer);
      int clicks = c.getInt(c.getColumnIndexOrThrow("count"));
      String countString = AppUtils.formatCount(getContext(), clicks);
      String percentString = AppUtils.formatPercent(getContext(), clicks, totalClicks);
      rows.add(getResources().getString(R.string.analytics_dialog_row_format, countString, percentString, referrerLabel));
      urls.add(referrer);
      // Rows past the fifth still get slices, so the donut covers every cursor row even though the
      // legend stops at five.
      donutChart.addSlice(clicks, totalClicks, countString, referrerLabel, -1);
      remainingClicks -= clicks;
    }
    if (remainingClicks > 0) {
      String count = AppUtils.formatCount(getContext(), remainingClicks);
      String referrerLabel = formatOthers(remainingClicks);
      rows.add(getResources().getString(R.string.analytics_dialog_row_format, count, AppUtils.formatPercent(getContext(),
          remainingClicks, totalClicks), referrerLabel));
      urls.add(null);
      // Leftover clicks get the pie chart others color instead of -1.
      donutChart.addSlice(
          remainingClicks, totalClicks, count, referrerLabel,
          ContextCompat.getColor(getContext(), R.color.pie_chart_slice_others)
      );
    }
    // Opens dialog type 0 with the url list; the cast requires the card's context to be a
    // FragmentActivity.
    footerView.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        ClipboardItemsDialog.newInstance(0,
            rows.toArray(new String[rows.size()]), urls.toArray(new String[urls.size()]))
            .show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
      }
    });
  }

  protected final int getLayoutResId() { return R.layout.analytics_card_referrers; }
  public final int getTooltipTitleResId() { return R.string.referrers_tooltip_title; }
  public final int getTooltipTextResId() { return R.string.referrers_tooltip_text; }
}
