package com.garleto.googleurlshortener.reveal;

/**
 * Calls revealIn(); after any reveal or hide has begun it does nothing.
 */
final class RevealAnimator2$1 implements Runnable {

    final RevealAnimator2 owner;

    RevealAnimator2$1(RevealAnimator2 revealAnimator2) {
        this.owner = revealAnimator2;
    }

    @Override
    public final void run() {
        this.owner.revealIn();
    }
}
