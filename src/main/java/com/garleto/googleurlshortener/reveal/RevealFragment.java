package com.garleto.googleurlshortener.reveal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.garleto.googleurlshortener.util.AppUtils;

/**
 * On Lollipop and later, dismissal goes through a reveal animation. On older releases revealHelper
 * stays null, no listener is set and dismissal is immediate.
 */
public abstract class RevealFragment extends DialogFragment implements RevealTarget {

    //
    // Members
    //

    private RevealHelper revealHelper;

    private RevealHost revealHost;

    //
    // Public methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.isLollipop()) {
            this.revealHelper = new RevealHelper(this);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        RevealDialog buildDialog = createRevealDialog();
        if (AppUtils.isLollipop()) {
            // The listener is set only on Lollipop, so dismissing the dialog goes through dismiss()
            // and its animation check instead of closing it at once.
            buildDialog.dismissListener = new RevealDialog.DismissListener() {
                @Override
                public boolean onDismiss() {

                    RevealFragment.this.dismiss();
                    return true;
                }
            };
        }
        return buildDialog;
    }

    public abstract RevealDialog createRevealDialog();

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // tries to find a host which implements RevealHost
        revealHost = AppUtils.findHostFragment(this, RevealHost.class);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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

                    AppUtils.runOnceAfterLayout(view, new RevealHelper.RevealInRunnable(revealHelper));
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (revealHelper != null) {
            revealHelper.saveState(outState);
        }
    }

    @Override
    public final RevealHost getRevealHost() {
        return revealHost;
    }

    @Override
    public View getRevealContainer() {
        return getView();
    }

    @Override
    public final void closeReveal() {
        dismissReveal();
    }

    /**
     * On Lollipop, if revealOut() returns true, this returns and the animation handles the
     * closing.
     */
    @Override
    public final void dismiss() {
        // intercept the dismissal so as to provide the reveal animation
        if (AppUtils.isLollipop() &&
                !isDetached()) {
            RevealHelper revealHelper = this.revealHelper;
            if (revealHelper != null && revealHelper.revealOut()) {
                return;
            }
        }

        dismissReveal();
    }

    /**
     * The listener is cleared first so that a later dismiss() on the dialog closes it instead of
     * calling back into this fragment's dismiss().
     */
    public final void dismissReveal() {
        clearDismissListener();
        super.dismiss();
    }

    private void clearDismissListener() {
        // The cast is done only when the dialog is a RevealDialog.
        if (getDialog() instanceof RevealDialog) {
            RevealDialog.class.cast(getDialog()).dismissListener = null;
        }
    }
}
