/*
 * Plays a circular reveal or hide on the host's reveal container. revealIn and revealOut check the
 * two flags and call startAnimation, which creates the CircularRevealFactory on first use. The
 * factory reads the host's reveal view and the chain host's anchor or centre, cancels the animator
 * still running, and builds a circular reveal. When a fade or pan applies, it adds a fade of the
 * reveal view and a translation, all in one AnimatorSet. The helper keeps a single current
 * animator, so each new animation replaces the old one, and a HIDE tells the host to close when it
 * ends. saveState cancels whatever runs and stores the flags, and RevealInRunnable lets revealIn
 * be posted to run later.
 */
package com.garleto.googleurlshortener.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a circular reveal on the host's reveal container. Each direction starts only while its flag
 * is false. Only the two flags are saved in saveState, never the running animator.
 */
public final class RevealHelper {

    /**
     * Builds the animator for a mode, RevealAnimator.Mode.REVEAL or HIDE. The factory field only
     * ever holds a CircularRevealFactory.
     */
    public interface AnimatorFactory {
        /**
         * The returned animator is started by startAnimation and kept as currentAnimator, so the
         * factory itself does not start it.
         */
        Animator createAnimator(View view, RevealAnimator.Mode mode);
    }

    /**
     * The host supplies the container, the reveal view and the chain host; each is read again on
     * every call, so changes between animations take effect.
     */
    final RevealTarget host;
    /**
     * Public and writable, so outside code can set it to block or allow a later revealIn; revealIn
     * itself only ever sets it to true, after the animation has started.
     */
    public boolean revealedIn = false;
    /**
     * Set once a hide has started and never cleared in this class; it blocks both revealIn and a
     * second revealOut.
     */
    boolean revealedOut = false;

    /**
     * Null until the first startAnimation creates it; that same factory then builds every later
     * animation.
     */
    private AnimatorFactory factory;
    /**
     * The animator last started, kept so cancelAnimation can stop it; null before any start and
     * after a cancel.
     */
    private Animator currentAnimator;

    public RevealHelper(RevealTarget host) {
        this.host = host;
    }

    /**
     * Refused once a reveal or a hide has begun, or when there is no container. The flag is set
     * after starting, so a throw from the factory leaves it false.
     */
    public final boolean revealIn() {
        // revealedOut is checked too, so once a hide has begun the container cannot be revealed
        // again through this helper.
        if (revealedIn || revealedOut || this.host.getRevealContainer() == null) {
            return false;
        }
        startAnimation(RevealAnimator.Mode.REVEAL);
        this.revealedIn = true;
        return true;
    }

    /**
     * Allowed even if revealIn never ran; only a second hide or a missing container is refused.
     */
    public final boolean revealOut() {
        if (this.revealedOut || this.host.getRevealContainer() == null) {
            return false;
        }
        // If the reveal from revealIn is still running, the factory cancels it, listeners
        // stripped, before the hide is built.
        startAnimation(RevealAnimator.Mode.HIDE);
        this.revealedOut = true;
        return true;
    }

    /**
     * The factory cancels the previous animator before this one replaces it. Always returns true.
     */
    private boolean startAnimation(RevealAnimator.Mode mode) {
        if (this.factory == null) {
            this.factory = new CircularRevealFactory();
        }
        this.currentAnimator = this.factory.createAnimator(this.host.getRevealContainer(), mode);
        this.currentAnimator.start();
        // Only HIDE calls host.closeReveal() when the animation ends.
        if (mode == RevealAnimator.Mode.HIDE) {
            this.currentAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    RevealHelper.this.host.closeReveal();
                }
            });
        }
        return true;
    }

    /**
     * cancel() still fires onAnimationEnd, so the listeners are removed first; otherwise a
     * cancelled HIDE would still close the host.
     */
    final void cancelAnimation() {
        // With no animator held this does nothing, so it may run twice in a row, as saveState
        // followed by a new animation would do.
        if (this.currentAnimator != null) {
            this.currentAnimator.removeAllListeners();
            this.currentAnimator.cancel();
            this.currentAnimator = null;
        }
    }

    /**
     * Cancels first, so a hide in progress never reaches closeReveal(), yet the saved flag still
     * records it as done.
     */
    public final void saveState(Bundle outState) {
        cancelAnimation();
        // Whatever reads this state back must use the same "extra_revealed_in" and
        // "extra_revealed_out" keys.
        outState.putBoolean("extra_revealed_in", this.revealedIn);
        outState.putBoolean("extra_revealed_out", this.revealedOut);
    }

    /**
     * Turns the host's reveal settings into a circular reveal, with an optional fade and
     * translation played in one AnimatorSet.
     */
    final class CircularRevealFactory implements AnimatorFactory {
        /**
         * Private, yet reachable from the enclosing helper, which is the only place it is created.
         */
        private CircularRevealFactory() {
        }

        @Override
        public final Animator createAnimator(View animatedView, RevealAnimator.Mode mode) {
            // Fields not set below, such as startRadius, duration, startDelay, panEnabled and
            // maxTranslation, keep the values RevealAnimator starts with.
            RevealAnimator revealAnimator = new RevealAnimator();
            revealAnimator.mode = mode;
            revealAnimator.animatedView = animatedView;
            revealAnimator.alphaView = RevealHelper.this.host.getRevealView();
            // fadeEnabled mirrors whether an alpha view exists, and the fade branch below relies on
            // that.
            revealAnimator.fadeEnabled = revealAnimator.alphaView != null;
            // Without a chain host neither anchor nor centre is set, so the centre stays at
            // RevealAnimator's own values.
            RevealHost revealChainHost = RevealHelper.this.host.getRevealHost();
            if (revealChainHost != null) {
                // When an anchor exists it wins, and getRevealCenter() is not even asked.
                View anchorView = revealChainHost.getRevealAnchorView(RevealHelper.this.host);
                if (anchorView != null) {
                    revealAnimator.anchorView = anchorView;
                } else {
                    // Used only when the chain host gives no anchor view. A null array keeps
                    // RevealAnimator's own centerX and centerY.
                    int[] center = revealChainHost.getRevealCenter();
                    if (center != null) {
                        // Only indexes 0 and 1 are read, so a non-null array needs at least two
                        // entries.
                        revealAnimator.centerX = center[0];
                        revealAnimator.centerY = center[1];
                    }
                }
            }
            // Cancels the previous animator before building; startAnimation stores the new one
            // only after this returns.
            RevealHelper.this.cancelAnimation();
            if (AppUtils.isLollipop()) {
                boolean hasAlpha = revealAnimator.fadeEnabled;
                boolean hasPan = revealAnimator.panEnabled;
                int[] animatedViewPos = new int[2];
                // The animated view's screen position, used to turn a screen-space centre or
                // anchor into the view's own coordinates.
                revealAnimator.animatedView.getLocationOnScreen(animatedViewPos);
                View anchorView = revealAnimator.anchorView;
                // From here centerX and centerY hold the x and y of the reveal centre in
                // animatedView's coordinates, not the screen's.
                if (anchorView == null) {
                    // -1 means unset and picks the view's centre. Any other value is a screen
                    // coordinate: 300 with the view at screen x 100 gives 200.
                    if (revealAnimator.centerX == -1.0f) {
                        // Example: a view 320 px wide gives centerX 160.
                        revealAnimator.centerX = revealAnimator.animatedView.getWidth() / 2.0f;
                    } else {
                        revealAnimator.centerX = revealAnimator.centerX - animatedViewPos[0];
                    }
                    if (revealAnimator.centerY == -1.0f) {
                        revealAnimator.centerY = revealAnimator.animatedView.getHeight() / 2.0f;
                    } else {
                        revealAnimator.centerY = revealAnimator.centerY - animatedViewPos[1];
                    }
                } else {
                    int[] anchorPos = new int[2];
                    anchorView.getLocationOnScreen(anchorPos);
                    // Anchor centre relative to the view: anchor at screen (40, 60), 48 px square,
                    // view at (0, 24) gives (64, 60).
                    revealAnimator.centerX = (anchorPos[0] + (anchorView.getWidth() / 2.0f)) - animatedViewPos[0];
                    revealAnimator.centerY = (anchorPos[1] + (anchorView.getHeight() / 2.0f)) - animatedViewPos[1];
                }
                float x = revealAnimator.centerX;
                float y = revealAnimator.centerY;
                // A view not yet laid out has width and height 0, which collapses all four corners
                // onto its origin.
                float width = revealAnimator.animatedView.getWidth();
                float height = revealAnimator.animatedView.getHeight();
                // Largest of the distances to the four corners, so the circle covers the whole
                // view from any centre.
                float endRadius = Math.max(RevealAnimator.distance(x, y, 0.0f, 0.0f), Math.max(RevealAnimator.distance(x, y, width, 0.0f), Math.max(RevealAnimator.distance(x, y, 0.0f, height), RevealAnimator.distance(x, y, width, height))));
                // REVEAL grows from startRadius to that radius; HIDE shrinks from it back to
                // startRadius.
                float startRadius = revealAnimator.mode == RevealAnimator.Mode.REVEAL ? revealAnimator.startRadius : endRadius;
                if (revealAnimator.mode != RevealAnimator.Mode.REVEAL) {
                    endRadius = revealAnimator.startRadius;
                }
                if (revealAnimator.mode == RevealAnimator.Mode.REVEAL) {
                    // Only REVEAL zeroes the view's alpha here; bounds carries an
                    // AnimatedViewAlphaListener built from the same settings.
                    revealAnimator.animatedView.setAlpha(0.0f);
                }
                // The centre is truncated to int here; the float values are still used for the
                // offsets below.
                Animator bounds = ViewAnimationUtils.createCircularReveal(revealAnimator.animatedView, (int) revealAnimator.centerX, (int) revealAnimator.centerY, startRadius, endRadius);
                // The listener sits on bounds itself, so it is attached whether bounds is returned
                // bare or inside the set.
                bounds.addListener(new RevealAnimator.AnimatedViewAlphaListener(revealAnimator));
                bounds.setDuration(revealAnimator.duration);
                // Decelerating on REVEAL and accelerating on HIDE; one instance is shared by every
                // child once the set is built.
                BaseInterpolator interpolator = revealAnimator.mode == RevealAnimator.Mode.REVEAL ? new DecelerateInterpolator() : new AccelerateInterpolator();
                Animator alphaAnimation;
                if (hasAlpha || hasPan) {
                    Animator yAnimation;
                    if (hasAlpha) {
                        // Cannot fire while fadeEnabled is set only from alphaView != null.
                        if (revealAnimator.alphaView == null) {
                            throw new IllegalStateException();
                        }
                        switch (revealAnimator.mode) {
                            case REVEAL:
                                alphaAnimation = ObjectAnimator.ofFloat(revealAnimator.alphaView, View.ALPHA, new float[]{0.0f, 1.0f});
                                alphaAnimation.setDuration((int) (revealAnimator.duration * 0.5f));
                                // The fade fills the last half: a duration of 400 gives 200 ms,
                                // starting after 200 ms.
                                alphaAnimation.setStartDelay(revealAnimator.duration - alphaAnimation.getDuration());
                                break;
                            case HIDE:
                                alphaAnimation = ObjectAnimator.ofFloat(revealAnimator.alphaView, View.ALPHA, new float[]{1.0f, 0.0f});
                                alphaAnimation.setDuration((int) (revealAnimator.duration * 0.5f));
                                break;
                            default:
                                throw new UnsupportedOperationException();
                        }
                    } else {
                        // Without a fade the set may still be built, for the translation alone.
                        alphaAnimation = null;
                    }
                    // The view's own centre, in the same coordinates as centerX and centerY, so
                    // the offset is zero when the reveal starts in the middle.
                    float viewCenterX = revealAnimator.animatedView.getWidth() / 2.0f;
                    float viewCenterY = revealAnimator.animatedView.getHeight() / 2.0f;
                    // Offset from the reveal centre to the view centre.
                    float off_x = viewCenterX - revealAnimator.centerX;
                    float off_y = viewCenterY - revealAnimator.centerY;
                    // maxTranslation -1 picks the reveal_max_translation dimension; any other value
                    // is used as pixels.
                    float distance = revealAnimator.maxTranslation == -1 ? revealAnimator.animatedView.getContext().getResources().getDimensionPixelSize(R.dimen.reveal_max_translation) : revealAnimator.maxTranslation;
                    float dx = 0.0f;
                    float dy = 0.0f;
                    // The direction is scaled so its larger component is exactly ±1: an offset of
                    // (30, -10) gives dx 1 and dy -10/30, about -0.33; (0, -5) gives only dy -1.
                    if (off_x == 0.0f && off_y == 0.0f) {
                        // centered: no translation
                    } else if (off_x == 0.0f) {
                        dy = off_y >= 0.0f ? 1.0f : -1.0f;
                    } else if (off_y == 0.0f) {
                        dx = off_x >= 0.0f ? 1.0f : -1.0f;
                    } else if (Math.abs(off_x) > Math.abs(off_y)) {
                        dx = off_x >= 0.0f ? 1.0f : -1.0f;
                        dy = off_y / Math.abs(off_x);
                    } else {
                        // Ties such as (10, -10) land here and give (1, -1).
                        dx = off_x / Math.abs(off_y);
                        dy = off_y >= 0.0f ? 1.0f : -1.0f;
                    }
                    // dx and dy go with distance to RevealAnimator.createAnimator, one call per
                    // axis.
                    Animator xAnimation = revealAnimator.createAnimator(View.TRANSLATION_X, dx, distance);
                    yAnimation = revealAnimator.createAnimator(View.TRANSLATION_Y, dy, distance);
                    // createAnimator may return null; with nothing extra to play, the bare reveal
                    // is returned.
                    if (alphaAnimation == null && xAnimation == null && yAnimation == null) {
                        // Reached only with pan enabled, no fade, and no translation animator on
                        // either axis.
                        bounds.setInterpolator(interpolator);
                        return bounds;
                    }
                    AnimatorSet bundle = new AnimatorSet();
                    // bounds is always first; the fade and translations follow when present.
                    List<Animator> builder = new ArrayList<>();
                    builder.add(bounds);
                    if (alphaAnimation != null) {
                        builder.add(alphaAnimation);
                    }
                    if (xAnimation != null) {
                        builder.add(xAnimation);
                    }
                    if (yAnimation != null) {
                        builder.add(yAnimation);
                    }
                    bundle.playTogether(builder);
                    // Interpolator and duration apply to every child of the set; the start delay
                    // comes from startDelay.
                    bundle.setInterpolator(interpolator);
                    bundle.setDuration(revealAnimator.duration);
                    // Only the set receives startDelay; a bare bounds returned at 267 or 294
                    // starts with no delay.
                    bundle.setStartDelay(revealAnimator.startDelay);
                    // Only a REVEAL that has a fade gets this listener.
                    if (alphaAnimation != null && revealAnimator.mode == RevealAnimator.Mode.REVEAL) {
                        bundle.addListener(new RevealAnimator.AlphaViewHideListener(revealAnimator));
                    }
                    return bundle;
                }
                // Neither fade nor pan is enabled, so bounds plays alone with its own duration.
                bounds.setInterpolator(interpolator);
                return bounds;
            }
            // When AppUtils.isLollipop() is false, no animator is built, so revealIn and revealOut
            // throw here.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Calls revealIn(); after any reveal or hide has begun it does nothing.
     */
    static final class RevealInRunnable implements Runnable {

        /**
         * The helper whose revealIn is called; the runnable holds it for as long as it stays
         * posted.
         */
        final RevealHelper owner;

        RevealInRunnable(RevealHelper revealHelper) {
            this.owner = revealHelper;
        }

        @Override
        public final void run() {
            // revealIn's result is ignored, so a refused reveal passes silently.
            this.owner.revealIn();
        }
    }
}
