package com.garleto.googleurlshortener.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Alpha is forced to 1 at the start in both modes. Only HIDE sets it back to 0 at the end, so the
 * hidden view stays invisible.
 */
final class RevealAnimator$1 extends AnimatorListenerAdapter {

    final RevealAnimator owner;

    RevealAnimator$1(RevealAnimator owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        owner.animatedView.setAlpha(1f);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (owner.mode == RevealAnimator.Mode.HIDE) {
            owner.animatedView.setAlpha(0f);
        }
    }
}
