/*
 * Licence screen that gives BaseLicenseActivity the raw licenses resource as content and no task
 * description.
 */
package com.garleto.googleurlshortener.ui;

import android.app.ActivityManager;

import com.garleto.googleurlshortener.R;

public class LicenseActivity extends BaseLicenseActivity {
    @Override
    protected final int getContentResId() {
        return R.raw.licenses;
    }

    @Override
    protected final ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }
}
