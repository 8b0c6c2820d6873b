package com.garleto.googleurlshortener.reveal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.d;
import android.view.View;

import com.garleto.googleurlshortener.util.AppUtils;

/**
 * On Lollipop and later, dismissal goes through a reveal animation. On older releases revealHelper
 * stays null, no listener is set and dismissal is immediate.
 */
public abstract class RevealFragment extends d implements RevealTarget {

    //
    // Members
    //

    private RevealAnimator2 revealHelper;

    private RevealHost revealHost;

    //
    // Public methods
    //

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        if (AppUtils.isLollipop()) {
            this.revealHelper = new RevealAnimator2(this);
        }
    }

    @Override
    public final Dialog a(Bundle savedInstanceState) {
        RevealDialog buildDialog = createRevealDialog();
        if (AppUtils.isLollipop()) {
            // The listener is set only on Lollipop, so dismissing the dialog goes through c() and
            // its animation check instead of closing it at once.
            buildDialog.dismissListener = new RevealDialog.DismissListener() {
                @Override
                public boolean onDismiss() {

                    RevealFragment.this.c();
                    return true;
                }
            };
        }
        return buildDialog;
    }

    public abstract RevealDialog createRevealDialog();

    @Override
    public final void a(Context context) {
        super.a(context);

        // tries to find a host which implements RevealHost
        revealHost = AppUtils.findHostFragment(this, RevealHost.class);
    }

    @Override
    public final void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        if (revealHelper != null) {
            // set revealed state
            revealHelper.cancelAnimation();
            // With no saved state, both flags are false and the reveal-in animation runs.
            revealHelper.revealedIn = savedInstanceState == null ? false : savedInstanceState.getBoolean(
                    "extra_revealed_in", false);
            revealHelper.revealedOut = savedInstanceState == null ? false : savedInstanceState.getBoolean
                    ("extra_revealed_out", false);

            // A target that was already revealed out before being recreated is closed at once
            // instead of animated again.
            if (revealHelper.revealedOut) {
                // directly close the target
                revealHelper.host.closeReveal();

            } else {

                // This runs only when reveal-in has not completed, and waits for layout before
                // starting.
                if (!revealHelper.revealedIn) {

                    AppUtils.runOnceAfterLayout(view, new RevealAnimator2$1(revealHelper));
                }
            }
        }
    }

    @Override
    public final void e(Bundle outState) {
        super.e(outState);

        if (revealHelper != null) {
            revealHelper.saveState(outState);
        }
    }

    @Override
    public final RevealHost getRevealHost() {
        return revealHost;
    }

    @Override
    public final void closeReveal() {
        dismissReveal();
    }

    /**
     * On Lollipop, if revealOut() returns true, this returns and the animation handles the
     * closing. A null helper also returns without dismissing.
     */
    @Override
    public final void c() {
        // intercept the dismissal so as to provide the reveal animation
        if (AppUtils.isLollipop() &&
                !L) {
            RevealAnimator2 revealHelper = this.revealHelper;
            if (revealHelper == null || revealHelper.revealOut()) {
                return;
            }
        }

        dismissReveal();
    }

    /**
     * The listener is cleared first so that a later dismiss() on the dialog closes it instead of
     * calling back into c().
     */
    public final void dismissReveal() {
        clearDismissListener();
        super.c();
    }

    private void clearDismissListener() {
        // The cast is done only when the dialog is a RevealDialog.
        if (this.f_3 instanceof RevealDialog) {
            ((RevealDialog) RevealDialog.class.cast(this.f_3)).dismissListener = null;
        }
    }
}
