/*
 * Shows the privacy policy using the raw privacy_policy resource named by getContentResId.
 * onCreate adds a subtitle to the action bar after the base setup, and no task description is
 * supplied.
 */
package com.garleto.googleurlshortener.ui;

import android.app.ActivityManager;
import android.os.Bundle;

import com.garleto.googleurlshortener.R;

/**
 * Contains the apps privacy policy.
 */
public class PrivacyPolicyActivity extends BaseLicenseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set a subtitle for this page.
        actionBar.setSubtitle(R.string.privacy_policy_subtitle);
    }

    @Override
    protected final int getContentResId() {
        return R.raw.privacy_policy;
    }

    @Override
    protected final ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }
}
