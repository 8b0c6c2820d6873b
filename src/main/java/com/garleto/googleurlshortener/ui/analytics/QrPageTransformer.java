/*
 * ViewPager calls this for every attached page on each scroll step.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades and shrinks the colour pages as they move away from the centre.
 */
final class QrPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is 0 for the centred page and -1/1 one page to the left/right.
        float offset = Math.min(Math.abs(position), 1f);
        // At position 0.5 the scale is 0.9 and alpha 0.75; from one page away on they stay at 0.8
        // and 0.5.
        float scale = 1f - 0.2f * offset;
        page.setAlpha(1f - 0.5f * offset);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
