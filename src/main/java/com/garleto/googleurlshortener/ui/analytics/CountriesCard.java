/*
 * Shows a link's clicks by country as a static map image with numbered pins, a legend of up to
 * five rows, and a footer that opens a dialog listing the rest. updateData reads one cursor of id
 * and count rows, fills the legend and builds the marker query into markerParams. loadMap fetches
 * the image only when markerParams is set and the map view has been laid out with a nonzero size,
 * so those two steps may happen in either order. buildMapUrl sizes the request from the view width
 * and the density scale that getMapScale returns.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.ArrowTextView;
import com.garleto.googleurlshortener.ui.CyclingColorPalette;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.image.ImageLoader;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class CountriesCard extends ChartCard {

  private static final String TAG = AppUtils.logTagOf(CountriesCard.class);

  /**
   * Pin addresses are indexed as [mapScale-1][markerNumber-1]: one row per map scale from
   * getMapScale, and one entry per numbered pin.
   */
  private static final String[][] markerUrls = {
      { // Scale 1
          "http://links.example/pin1-scale1",
          "http://links.example/pin2-scale1",
          "http://links.example/pin3-scale1",
          "http://links.example/pin4-scale1",
          "http://links.example/pin5-scale1",
          "http://links.example/pin6-scale1"
      },
      { // Scale 2
          "http://links.example/pin1-scale2",
          "http://links.example/pin2-scale2",
          "http://links.example/pin3-scale2",
          "http://links.example/pin4-scale2",
          "http://links.example/pin5-scale2",
          "http://links.example/pin6-scale2"
      }
  };

  /**
   * Same shape as markerUrls: one row per map scale, with six pin image addresses in each row.
   */
  private static String[][] markerIconUrls = {
      { // Scale 1
          "https://pins.example/ic_map_pin1_v1_scale1.png",
          "https://pins.example/ic_map_pin2_v1_scale1.png",
          "https://pins.example/ic_map_pin3_v1_scale1.png",
          "https://pins.example/ic_map_pin4_v1_scale1.png",
          "https://pins.example/ic_map_pin5_v1_scale1.png",
          "https://pins.example/ic_map_pin6_v1_scale1.png"
      },
      { // Scale 2
          "https://pins.example/ic_map_pin1_v1_scale2.png",
          "https://pins.example/ic_map_pin2_v1_scale2.png",
          "https://pins.example/ic_map_pin3_v1_scale2.png",
          "https://pins.example/ic_map_pin4_v1_scale2.png",
          "https://pins.example/ic_map_pin5_v1_scale2.png",
          "https://pins.example/ic_map_pin6_v1_scale2.png"
      }
  };

  /**
   * Indexed by legend row position 0 to 4, so the first country row shows the first pin, matching
   * marker number legendRowCount+1 in the map query.
   */
  private static int[] markerIconResIds = {
      R.drawable.ic_map_pin_with_shadow_1,
      R.drawable.ic_map_pin_with_shadow_2,
      R.drawable.ic_map_pin_with_shadow_3,
      R.drawable.ic_map_pin_with_shadow_4,
      R.drawable.ic_map_pin_with_shadow_5,
      R.drawable.ic_map_pin_with_shadow_6
  };

  private ImageView mapView;
  private LinearLayout legendTable;
  private View legendPlaceholder;
  private View emptyView;

  private TextView footerView;

  /**
   * Map height divided by width, read from a dimension resource; buildMapUrl multiplies the
   * request width by it to get the height.
   */
  private float aspectRatio;

  /**
   * Set once by the layout listener when the map view first has a nonzero size; loadMap waits for
   * it because buildMapUrl needs the view width.
   */
  private boolean laidOut = false;

  /**
   * Concatenated marker query appended to the map URL; it stays null until updateData builds it
   * from a non-empty cursor, and loadMap does nothing while it is null.
   */
  private String markerParams = null;

  public CountriesCard(Context context) {
    super(context);
    // The map view is looked up right after the superclass constructor, so the card's views must
    // already exist at that point.
    mapView = (ImageView) findViewById(R.id.map);
    mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout callbacks can arrive with a zero size; the first one with a positive width and
        // height unregisters the listener, so this path requests the map only once.
        if (!laidOut && view.getWidth() > 0 && view.getHeight() > 0) {
          mapView.removeOnLayoutChangeListener(this);
          laidOut = true;
          loadMap();
        }
      }
    });
    TypedValue tmpValue = new TypedValue();
    // resolveRefs is true, so a dimension that refers to another resource still yields its float
    // value.
    getResources().getValue(R.dimen.analytics_map_aspect_ratio, tmpValue, true);
    aspectRatio = tmpValue.getFloat();
    footerView = (TextView) findViewById(R.id.footer);
  }

  protected final void bindViews(View contentView) {
    super.bindViews(contentView);
    setTitle(R.string.countries_card_title);
    legendTable = (TableLayout) contentView.findViewById(R.id.chart_legend_table);
    legendPlaceholder = contentView.findViewById(R.id.chart_legend_placeholder);
    emptyView = contentView.findViewById(R.id.empty);
  }
  /**
   * totalClicks is the denominator for every percentage and
   * the starting value of the leftover tally.
   */
  public final void updateData(ArrayList<Cursor> cursors, int totalClicks, int clicksSnapshot, int hashCode, long lastUpdated, int timeframe) {
    super.updateData(cursors, totalClicks, clicksSnapshot, hashCode, lastUpdated, timeframe);
    // With null cursors the card stays as the superclass update left it.
    if (cursors == null) {
      return;
    }
    if (cursors.size() != 1) { throw new InvalidParameterException("Cursors should only contain one cursor"); }
    Cursor c = cursors.get(0);
    if (c.isClosed()) { throw new IllegalStateException("Cursor is already closed."); }
    // moveToFirst followed by moveToPrevious places the cursor before the first row, so the loop's
    // first moveToNext lands on row 0.
    c.moveToFirst();
    c.moveToPrevious();
    legendTable.removeAllViews();
    // With no rows, the map shows an error drawable and the empty view replaces the legend and
    // footer; markerParams is left as it was.
    if (c.getCount() == 0) {
      mapView.setImageResource(R.drawable.map_error);
      emptyView.setVisibility(View.VISIBLE);
      footerView.setVisibility(View.GONE);
      legendTable.setVisibility(View.GONE);
      legendPlaceholder.setVisibility(View.VISIBLE);
    } else {
      CyclingColorPalette colors = new CyclingColorPalette(CyclingColorPalette.ColorMode.COLOR);
      emptyView.setVisibility(View.GONE);
      legendTable.setVisibility(View.VISIBLE);
      legendPlaceholder.setVisibility(View.GONE);
      int mapScale = getMapScale();
      ArrayList<String> listOfMarkers = new ArrayList<String>();
      // Starts at totalClicks and drops by each row's count, so what is left is the clicks that no
      // listed country covers.
      int sumOfRemainingClicks = totalClicks;
      // At most five rows. moveToNext is tested first, so the cursor advances on every pass. Past
      // the end, one others row is still added if clicks remain, and that row brings the tally to
      // zero, which ends the loop. E.g. countries with 10, 5 and 3 clicks and totalClicks 20 give
      // four rows, the fourth being others with 2.
      for (int legendRowCount = 0; legendRowCount < 5 && (c.moveToNext() || sumOfRemainingClicks > 0); legendRowCount++) {
        String country;
        int count;
        int color;
        View legendRowView = inflater.inflate(R.layout.analytics_icon_legend_row, legendTable, false);
        ImageView iconView  = (ImageView) legendRowView.findViewById(R.id.legend_icon);
        ArrowTextView countView = (ArrowTextView)  legendRowView.findViewById(R.id.clicks);
        TextView percentView = (TextView) legendRowView.findViewById(R.id.percent);
        TextView countryView = (TextView) legendRowView.findViewById(R.id.country);
        // Past the last cursor row, this is the others row: it gets the dark others color and the
        // default pin, and adds no marker to the map.
        if (c.isAfterLast()) {
          country = formatOthers(sumOfRemainingClicks);
          color = ContextCompat.getColor(getContext(), R.color.analytics_others_legend_dark);
          count = sumOfRemainingClicks;
          iconView.setImageResource(R.drawable.ic_map_pin_with_shadow_default);
        } else {
          country = AppUtils.countryName(c.getString(c.getColumnIndexOrThrow("id")));
          count = c.getInt(c.getColumnIndexOrThrow("count"));
          int markerNumber = legendRowCount + 1;
          // These checks guard the array lookups below: the scale picks the markerUrls row and
          // markerNumber, which is 1 to 5 here, picks the pin.
          if (mapScale != 1 && mapScale != 2) {
            throw new InvalidParameterException("Scale must be either 1 or 2. Invalid value=" + mapScale + ".");
          }
          if (markerNumber <= 0 || markerNumber > 5) {
            throw new InvalidParameterException("Number must be in range [1-5]. Invalid value=" + markerNumber + ".");
          }
          // Colors are taken only for country rows, so the palette order follows the country
          // order.
          color = colors.nextColor();
          // The name is encoded for the query, e.g. "&" or "|" in it would end the marker parameter.
          listOfMarkers.add(getContext().getString(R.string.analytics_map_marker_format, markerUrls[mapScale-1][markerNumber-1], mapScale, Uri.encode(country, " ")));
          iconView.setImageResource(markerIconResIds[legendRowCount]);
        }
        String countString = AppUtils.formatCount(getContext(), count);
        // The percentage is of totalClicks, e.g. 5 of 20 clicks is 25 percent, as formatted by
        // AppUtils.formatPercent.
        String percentString = AppUtils.formatPercent(getContext(), count, totalClicks);
        countView.setText(countString);
        percentView.setText(percentString);
        countView.setColor(color);
        countryView.setText(country);
        sumOfRemainingClicks -= count;

        legendTable.addView(legendRowView);
      }

      // Markers are appended in reverse order of the legend rows
      StringBuilder builder = new StringBuilder();
      // i counts down from the list size to 1, so markers A, B, C are joined as C, B, A.
      for (int i = listOfMarkers.size(); i > 0; i--) {
        builder.append(listOfMarkers.get(i-1));
      }
      // Uri.encode left spaces in country names unencoded; every space becomes '+' here, e.g.
      // "United States" is sent as "United+States".
      markerParams = builder.toString().replace(' ', '+');
      // Requests the map now if the view is already laid out; otherwise the layout listener
      // requests it later.
      loadMap();
      // Cursor rows beyond the five legend rows. The footer shows when such rows exist or clicks
      // are still unaccounted for; e.g. five rows summing to 18 of 20 clicks give the "some
      // others" text.
      int remainingRows = c.getCount()-5;
      if (remainingRows <= 0 && sumOfRemainingClicks <= 0) {
        footerView.setVisibility(View.GONE);
      } else {
        String footerText;
        if (remainingRows > 0) {
          // remainingRows both picks the plural form and is inserted as the number.
          footerText = getResources().getQuantityString(R.plurals.analytics_countries_plus_others, remainingRows, remainingRows);
        } else {
          footerText = getResources().getString(R.string.analytics_countries_plus_some_others);
        }
        footerView.setText(footerText);
        footerView.setVisibility(View.VISIBLE);
        legendTable.setPadding(legendTable.getPaddingLeft(), legendTable.getPaddingTop(), legendTable.getPaddingRight(), 0); // Remove bottom padding

        // Dialog lines for rows outside the legend; the cursor continues from where the legend
        // loop stopped, and any leftover clicks become one final others line.
        final ArrayList<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
          String country = AppUtils.countryName(c.getString(c.getColumnIndexOrThrow("id")));
          int count = c.getInt(c.getColumnIndexOrThrow("count"));
          String countString = AppUtils.formatCount(getContext(), count);
          String percentString = AppUtils.formatPercent(getContext(), count, totalClicks);
          rows.add(getResources().getString(R.string.analytics_dialog_row_format, countString, percentString, country));
          sumOfRemainingClicks -= count;
        }
        if (sumOfRemainingClicks > 0) {
          String countString = AppUtils.formatCount(getContext(), sumOfRemainingClicks);
          String percentString = AppUtils.formatPercent(getContext(), sumOfRemainingClicks, totalClicks);
          rows.add(getResources().getString(R.string.analytics_dialog_row_format, countString, percentString,
              formatOthers(sumOfRemainingClicks)));
        }
        // Each update installs a new listener that captures that update's rows; the cast requires
        // the card's context to be a FragmentActivity.
        footerView.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View v) {
            ClipboardItemsDialog.newInstance(1, rows.toArray(new String[rows.size()]), null).show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
          }
        });
      }
    }
  }

  /**
   * Called from both the layout listener and updateData; only the call that finds both conditions
   * met goes on to request the map.
   */
  private void loadMap() {
    if (markerParams == null || !laidOut) { return; }
    int mapScale = getMapScale();
    String completeMapUrl = buildMapUrl(mapScale) + markerParams;
    // A failed load shows no error drawable because null is passed, and the image appears without
    // animation.
    ImageLoader.loadImage(getContext(), completeMapUrl).error((Drawable) null).dontAnimate().into(mapView);
  }

  private String buildMapUrl(int mapScale) {
    int mapWidth = mapView.getWidth();
    if (mapWidth == 0) { throw new IllegalStateException("View not created yet, aborting"); }
    // Width is in map units: view pixels divided by the scale, capped at 640. E.g. 1080 px at
    // scale 2 gives 540, and 1440 px at scale 2 gives 720, capped to 640. Height is aspectRatio
    // times the width, truncated; with a ratio of 0.6, a width of 540 gives 324.
    int width = Math.min(mapWidth/mapScale, 640);
    return getResources().getString(
        R.string.analytics_map_base_url,
        String.valueOf(width),
        String.valueOf((int) (aspectRatio * width)),
        String.valueOf(mapScale),
        AppUtils.getDefaultLocale()
    );
  }

  /**
   * Scale is 2 when densityDpi is 300 or more, e.g. 320 or 480, and 1 below that, e.g. 240.
   */
  private int getMapScale() {
    return getContext().getResources().getDisplayMetrics().densityDpi < 300
        ? 1 : 2;
  }

  protected int getLayoutResId() { return R.layout.analytics_card_countries; }
  public int getTooltipTitleResId() { return R.string.countries_tooltip_title; }
  public int getTooltipTextResId() { return R.string.countries_tooltip_text; }
}
