package com.garleto.googleurlshortener.ui.disambig.targets;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Supplies an Intent and their visual key: title icon and label which describe
 * their publisher.
 */
public interface Target {
    /**
     * @return The prepared Intent to pass to Activity.startActivity(intent)
     */
    public Intent getIntent();

    /**
     * @return The package name publisher/identifier of this Target
     */
    public String getPackageName();

    /**
     * @return A text string suitable for perusal by humans.
     */
    public CharSequence getLabel();

    /**
     * @return A drawable ressource suitable for perusal by human's eyes
     */
    public Drawable getIcon();
}
