package com.garleto.googleurlshortener.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class AnimationUtils2 {

	/**
	 * Cross-fades from one view to another.
	 * 
	 * @param fadeOut
	 *            view to hide
	 * @param fadeIn
	 *            view to show
	 * @param context
	 *            context
	 */
	public static void crossFade(final View fadeOut, final View fadeIn, final Context context) {
		// Stops view animations still set on either view before the new fades start.
		fadeOut.clearAnimation();
		fadeIn.clearAnimation();

		// Both fades share this platform duration and run at the same time.
		final int shortAnimTime = context.getResources()
				.getInteger(android.R.integer.config_shortAnimTime);

		// Set the content view to 0% opacity but visible, so that it is visible
		// (but fully transparent) during the animation.
		fadeIn.setAlpha(0f);
		fadeIn.setVisibility(View.VISIBLE);

		// Animate the content view to 100% opacity, and clear any
		// animation
		// listener set on the view.
		final ViewPropertyAnimator fadeInAnimator = fadeIn.animate().alpha(1f);
		fadeInAnimator.setDuration(shortAnimTime).setListener(null);

		// Animate the loading view to 0% opacity. After the animation ends,
		// set its visibility to GONE.
		fadeOut.animate().alpha(0f).setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {

			// prevents hiding the view after a cancelled animation
			boolean cancelled = false;

			@Override
			public final void onAnimationEnd(Animator animation) {
				// fadeOut becomes GONE only if its fade ran to completion. A cancelled fade leaves
				// it VISIBLE at whatever alpha it had reached.
				if (!cancelled) {
					fadeOut.setVisibility(View.GONE);

				}
			}

			@Override
			public final void onAnimationCancel(Animator animation) {
				cancelled = true;
			}
		});

	}
}
