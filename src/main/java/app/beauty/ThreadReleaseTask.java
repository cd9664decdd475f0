package app.beauty;

import app.tone.ToneEngine;

/**
 * Tone engine task: kind 0 releases the engine, any other kind quits its
 * handler thread.
 */
public final class ThreadReleaseTask implements Runnable {

    /**
     * Any non-zero kind quits the thread, not only 1.
     */
    public final int kind; // 0=release 1=shutdown
    public final ToneEngine owner;

    public ThreadReleaseTask(int kind, ToneEngine owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: owner.release(); return;
            // quitSafely lets messages already due run first and drops the later ones.
            default: owner.thread.quitSafely(); return;
        }
    }

}
