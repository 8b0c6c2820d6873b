/*
 * Supplies the timeframe choices for an action bar spinner from a fixed table of five entries. The
 * collapsed spinner view shows a shared title above the chosen entry's short name in upper case.
 * The drop-down lists the long names with the selected entry in bold. Callers pass timeframe
 * values, which indexOfTimeframe maps to table positions, and both setTimeframe and setTitle
 * trigger a redraw.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

import java.security.InvalidParameterException;

/**
 * Backs the timeframe action bar spinner.
 */
public final class TimeframeAdapter extends BaseAdapter implements SpinnerAdapter {
  /**
   * Ordered from the shortest span to all time, so positions run opposite to values: value 4 sits
   * at position 0 and value 0 at position 4.
   */
  private static final Timeframe[] TIMEFRAMES = new Timeframe[] {
      new Timeframe(4, R.string.analytics_timeframe_short_two_hours,
          R.string.analytics_timeframe_long_two_hours),
      new Timeframe(3, R.string.analytics_timeframe_short_day,
          R.string.analytics_timeframe_long_day),
      new Timeframe(2, R.string.analytics_timeframe_short_week,
          R.string.analytics_timeframe_long_week),
      new Timeframe(1, R.string.analytics_timeframe_short_month,
          R.string.analytics_timeframe_long_month),
      new Timeframe(0, R.string.analytics_timeframe_short_all_time,
          R.string.analytics_timeframe_long_all_time)
  };

  private String title = "";
  private Context context;

  /**
   * Stays -1 until setTimeframe is called, and while it does no drop-down row is bold.
   */
  private int selectedIndex = -1;

  public TimeframeAdapter(Context context) {
    this.context = context;
    setTitle(null); // Will also call notifyDataSetChanged().
  }

  public void setTimeframe(int timeframe) {
    int timeframeIndex = indexOfTimeframe(timeframe);

    // An unknown value throws inside indexOfTimeframe before the selection changes; setting the
    // current value again skips the redraw.
    if (timeframeIndex == selectedIndex) return;

    selectedIndex = timeframeIndex;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return TIMEFRAMES.length;
  }

  @Override
  public Object getItem(int position) {
    return TIMEFRAMES[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TextView textView = convertView == null
        ? (TextView) LayoutInflater.from(context).inflate(
            R.layout.analytics_action_bar_selector_item, parent, false)
        : (TextView) convertView;

    textView.setText(TIMEFRAMES[position].dropDownTextResId);

    // Deriving a NORMAL typeface first drops any bold left on a recycled view, so only the
    // selected row ends up bold.
    textView.setTypeface(
        Typeface.create(textView.getTypeface(), Typeface.NORMAL),
        position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);

    return textView;
  }

  static Timeframe timeframeAt(int position) {
    return TIMEFRAMES[position];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The subtitle shows the short name, upper-cased with the locale that AppUtils reports for the
    // context.
    View spinnerView =
        convertView == null
        ? LayoutInflater.from(context)
            .inflate(R.layout.analytics_action_bar_spinner_item, parent, false)
        : convertView;

    ((TextView) spinnerView.findViewById(R.id.title)).setText(title);

    ((TextView) spinnerView.findViewById(R.id.subtitle)).setText(
        context.getString(TIMEFRAMES[position].spinnerTextResId)
            .toUpperCase(AppUtils.getLocale(context)));

    return spinnerView;
  }

  public void setTitle(String title) {
    this.title = title;
    notifyDataSetChanged();
  }

  /**
   * Linear search over the table: value 2 returns index 2 and value 0 returns 4. Any other value
   * throws InvalidParameterException.
   */
  public static int indexOfTimeframe(int timeframe) {
    for (int i = 0; i < TIMEFRAMES.length; ++i) {
      if (TIMEFRAMES[i].value == timeframe) return i;
    }
    throw new InvalidParameterException("Invalid timeframe=" + timeframe);
  }

  /**
   * One spinner entry: the timeframe value and its short (spinner) and long (drop-down) names.
   */
  static final class Timeframe {
    final int value;
    final int spinnerTextResId;
    final int dropDownTextResId;

    Timeframe(int value, int spinnerTextResId, int dropDownTextResId) {
      this.value = value;
      this.spinnerTextResId = spinnerTextResId;
      this.dropDownTextResId = dropDownTextResId;
    }
  }
}
