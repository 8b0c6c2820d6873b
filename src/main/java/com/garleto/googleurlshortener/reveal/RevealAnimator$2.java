package com.garleto.googleurlshortener.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class RevealAnimator$2 extends AnimatorListenerAdapter {

    final RevealAnimator owner;

    RevealAnimator$2(RevealAnimator owner) {
        this.owner = owner;
    }

    /**
     * This runs at the start of the animation in either mode.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        // hide alpha layer
        owner.alphaView.setAlpha(0f);
    }

}
