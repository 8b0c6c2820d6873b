/*
 * Supplies one QR page for each entry of COLORS, in an order that is shuffled once and then
 * persisted. The constructor reads a comma-separated index map from the SettingsActivity
 * preferences. It builds and saves a new map when none is stored or its length differs from
 * COLORS. getColor looks up a page's color through that map. Page refreshes use getItemPosition,
 * which the pager calls for each live page after notifyDataSetChanged.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * {@link android.support.v4.view.PagerAdapter} to hold QR code page.
 */
public final class QrPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    // 10 items, first one is 0 for black
    static final int[] COLORS = {
            0,                          // Black
            Color.parseColor("#757575"),// Greys
            Color.parseColor("#3e2723"),// Brown
            Color.parseColor("#e65100"),// Orange
            Color.parseColor("#827717"),// Alternate yellow
            Color.parseColor("#0d5302"),// Green
            Color.parseColor("#2a36b1"),// Indigo
            Color.parseColor("#4a148c"),// Purple
            Color.parseColor("#880e4f"),// Pink
            Color.parseColor("#B0120A") // Red
    };

    /**
     * positions[page] is the index into COLORS for that page; generated maps always hold 0 (black)
     * at page 0.
     */
    final int[] positions;

    public QrPagerAdapter(final Context context, final android.support.v4.app.FragmentManager fragmentManager) {
        super(fragmentManager);
        SharedPreferences prefs = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        int[] map = null;

        // Retrieve position map
        if (prefs.contains(context.getString(R.string.key_qr_code_position_map))) {
            // An empty string gives zero tokens and a wrong length, so a new map is built; a
            // non-numeric token makes parseInt throw NumberFormatException.
            String mapString = prefs.getString(context.getString(R.string.key_qr_code_position_map), "");
            StringTokenizer tokenizer = new StringTokenizer(mapString, ",");
            int size = tokenizer.countTokens();
            map = new int[size];
            for (int i = 0; i < size; i++) {
                String token = tokenizer.nextToken();
                map[i] = Integer.parseInt(token);
            }
        }

        // Create new map
        if (map == null || map.length != COLORS.length) {
            map = new int[COLORS.length];
            // Only indexes 1 to 9 are shuffled, so black stays first; a shuffle of [3, 1, …] gives
            // the map [0, 3, 1, …].
            List<Integer> positions = new ArrayList<>(COLORS.length - 1);
            // Populate Color map
            for (int i = 1; i < COLORS.length; i++) {
                positions.add(i);
            }
            Collections.shuffle(positions);
            map[0] = 0; // Black is first
            for (int i = 1; i < COLORS.length; i++) {
                map[i] = positions.get(i - 1);
            }
            // Saved so the page order stays the same each time the QR view opens.
            PrefsHelper.saveQrCodePositions(context, "SettingsActivity", map);
        }

        this.positions = map;
    }

    @Override
    public final android.support.v4.app.Fragment getItem(final int position) {
        return QrPageFragment.newInstance(getColor(position));
    }

    @Override
    public final int getCount() {
        return COLORS.length;
    }

    @Override
    public final long getItemId(final int position) {
        // Item ids are the positions themselves.
        return position;
    }

    public final int getColor(final int position) {
        return COLORS[positions[position]];
    }

    @Override
    public final int getItemPosition(final Object object) {
        // Redraws the page from the host's current bitmap, then returns the base result, which
        // keeps the page instead of recreating it.
        QrPageFragment page = (QrPageFragment) object;
        if (page != null) {
            page.refresh();
        }

        return super.getItemPosition(object);
    }
}
