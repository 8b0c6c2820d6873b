/*
 * Builds an appear animation that fades a child in while sliding it up from half its height below
 * its resting place, with each later index starting a little later.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

public final class FadeSlideAnimatorFactory implements AppearAnimatorFactory {
    private final Interpolator interpolator;

    public FadeSlideAnimatorFactory() {
        interpolator = new android.support.v4.view.animation.LinearOutSlowInInterpolator();
    }

    @Override
    public Animator createAnimator(final View child, int indexInList) {
        // Hidden at once so the child does not show while the start delay runs.
        child.setAlpha(0);
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alpha = ObjectAnimator.ofFloat(child, View.ALPHA, 0f, 1f);
        ObjectAnimator translationY = ObjectAnimator
                .ofFloat(child, View.TRANSLATION_Y, child.getHeight() * 0.5f, 0);
        animatorSet.playTogether(alpha, translationY);

        animatorSet.setDuration(400);
        // Stagger: index 0 waits 75 ms, index 2 waits 225 ms.
        animatorSet.setStartDelay(75L + 75L * indexInList);
        animatorSet.setInterpolator(interpolator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the child back in its rest state even when the animation is canceled, since
                // onAnimationEnd also fires after cancel.
                child.setAlpha(1);
                child.setTranslationY(0);
            }
        });

        return animatorSet;
    }
}
