/*
 * Creates an appear animator for one list child and its index.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.animation.Animator;
import android.view.View;

public interface AppearAnimatorFactory {
    Animator createAnimator(View child, int indexInList);
}
