/*
 * Specializes the bar chart card for browser statistics. It maps each browser id to a brand icon
 * pair by case-insensitive substring match, labels the "other" id as the localized others text,
 * and supplies the title, tooltip, plural and dialog-type resources. For the empty state it
 * provides four fixed placeholder bars and four blank grey legend rows with browser icons.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.CyclingColorPalette;

import java.security.InvalidParameterException;
import java.util.Locale;

public final class BrowsersChartCard extends BarChartCard {

    public BrowsersChartCard(Context context) {
        super(context);
    }

    @Override
    protected String formatLabel(String id, int clickCount) {
        // Only the real cursor rows reach this method, since BarChartCard labels its synthetic
        // Others row with formatOthers.
        if (id == null) {
            throw new InvalidParameterException("Id can't be null.");
        }
        // An id equal to "other" in any letter case is shown with the same localized others label
        // as the synthetic row, with its own count picking the plural form.
        return (id.toLowerCase(Locale.US).equals("other") ? formatOthers(clickCount) : id);
    }

    @Override
    protected Pair<Drawable, Drawable> getLegendIcons(String id) {
        // A value of 0 marks "no match yet" and triggers the fallback icon below.
        int iconResId = 0, bgResId = 0;
        if (id != null) {
            id = id.toLowerCase(Locale.US);
            // The checks run in order and the first match wins. Android and Dalvik come first, and
            // "mobile safari" is tested before the bare "safari". For example, "Mobile Safari"
            // lowercases to "mobile safari", passes the earlier checks without a match, and gets
            // the mobile safari icon, not the desktop one.
            if (id.contains("android") || id.contains("dalvik")) {
                iconResId = R.drawable.ic_browser_android;
                bgResId = R.drawable.ic_browser_android_bg;
            } else if (id.startsWith("bb") || id.contains("blackberry")) {
                iconResId = R.drawable.ic_browser_blackberry;
                bgResId = R.drawable.ic_browser_blackberry_bg;
            } else if (id.contains("chrome")) {
                iconResId = R.drawable.ic_browser_chrome;
                bgResId = R.drawable.ic_browser_chrome_bg;
            } else if (id.contains("fbsv")) {
                iconResId = R.drawable.ic_browser_facebook;
                bgResId = R.drawable.ic_browser_facebook_bg;
            } else if (id.contains("firefox")) {
                iconResId = R.drawable.ic_browser_firefox;
                bgResId = R.drawable.ic_browser_firefox_bg;
            } else if (id.contains("internet explorer")) {
                iconResId = R.drawable.ic_browser_internet_explorer;
                bgResId = R.drawable.ic_browser_internet_explorer_bg;
            } else if (id.contains("mobile safari")) {
                iconResId = R.drawable.ic_browser_mobile_safari;
                bgResId = R.drawable.ic_browser_mobile_safari_bg;
            } else if (id.contains("nokia")) {
                iconResId = R.drawable.ic_browser_nokia;
                bgResId = R.drawable.ic_browser_nokia_bg;
            } else if (id.contains("opera")) {
                iconResId = R.drawable.ic_browser_opera;
                bgResId = R.drawable.ic_browser_opera_bg;
            } else if (id.contains("safari")) {
                iconResId = R.drawable.ic_browser_safari;
                bgResId = R.drawable.ic_browser_safari_bg;
            } else if (id.contains("ucbrowser")) {
                iconResId = R.drawable.ic_browser_uc_browser;
                bgResId = R.drawable.ic_browser_uc_browser_bg;
            }
        }

        // A null id, such as the Others row, or an unrecognised browser falls back to the generic
        // icon pair.
        if (iconResId == 0) {
            iconResId = R.drawable.ic_browser_other;
            bgResId = R.drawable.ic_browser_other_bg;
        }

        final Context c = getContext();
        // The background goes first and the icon second, the order addLeftOverlayRow expects.
        return new Pair<>(ContextCompat.getDrawable(c, bgResId), ContextCompat.getDrawable(c, iconResId));
    }

    @Override
    protected void addBars(BarChart chart) {
        // These placeholder shares sum to 100 and are shown only in the disabled empty state.
        chart.addBar(65, 100, Color.WHITE);
        chart.addBar(20, 100, Color.WHITE);
        chart.addBar(10, 100, Color.WHITE);
        chart.addBar(5, 100, Color.WHITE);
    }

    @Override
    protected void addPlaceholderLegend() {
        // The grey palette gives each of the four placeholder rows its next shade.
        // addLeftOverlayRow tints the icons with it, and the blank text leaves the arrows without
        // numbers.
        final Context context = getContext();
        final CyclingColorPalette colorPalette =
                new CyclingColorPalette(CyclingColorPalette.ColorMode.GREY_DARK);
        addLeftOverlayRow("  ", colorPalette.nextColor(),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_chrome_bg),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_chrome));
        addLeftOverlayRow("  ", colorPalette.nextColor(),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_firefox_bg),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_firefox));
        addLeftOverlayRow("  ", colorPalette.nextColor(),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_internet_explorer_bg),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_internet_explorer));
        addLeftOverlayRow("  ", colorPalette.nextColor(),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_safari_bg),
                ContextCompat.getDrawable(context, R.drawable.ic_browser_safari));
    }

    @Override
    protected int getSomeOthersStringResId() {
        return R.string.analytics_browsers_plus_some_others;
    }

    @Override
    protected int getDialogType() {
        // The value is handed to ClipboardItemsDialog as is.
        return 3;
    }

    @Override
    protected int getOthersStringResId() {
        // A plurals resource, so the footer text agrees with the number of hidden rows.
        return R.plurals.analytics_browsers_plus_others;
    }

    @Override
    protected int getTitleResId() {
        return R.string.browsers_card_title;
    }

    @Override
    public int getTooltipTextResId() {
        return R.string.browsers_tooltip_text;
    }

    @Override
    public int getTooltipTitleResId() {
        return R.string.browsers_tooltip_title;
    }
}
