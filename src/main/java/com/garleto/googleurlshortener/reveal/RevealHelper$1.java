package com.garleto.googleurlshortener.reveal;

/**
 * Calls revealIn(); after any reveal or hide has begun it does nothing.
 */
final class RevealHelper$1 implements Runnable {

    final RevealHelper owner;

    RevealHelper$1(RevealHelper revealHelper) {
        this.owner = revealHelper;
    }

    @Override
    public final void run() {
        this.owner.revealIn();
    }
}
