/*
 * Runs one call-related action chosen by the kind given at construction. Kinds 0 and 1 both call
 * CallRingerBridge.releaseRinger with true, kind 2 releases the asks held by the PII detector,
 * kind 7 does nothing, and any other kind only writes a debug log.
 */
package app.beauty;

import android.util.Log;

import java.util.ArrayList;

import app.holds.SharedCallStore;
import app.pii.PiiDetector;
import app.pii.ThresholdPredicate;

public final class CallActionRunnable implements Runnable {
    public final int kind;

    public CallActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    CallRingerBridge.releaseRinger(true);
                    return;
                }
            case 1:
                {
                    CallRingerBridge.releaseRinger(true);
                    return;
                }
            case 2:
                try {
                    // The held asks are taken under the store's own lock, using a
                    // ThresholdPredicate built from the current time, and released with the reason
                    // "no refusal" once the lock is dropped. Any failure is logged, so this branch
                    // never throws out of run.
                    SharedCallStore holds = PiiDetector.userAskHold;
                    long now = System.currentTimeMillis();
                    ArrayList held;
                    synchronized (holds) {
                        held = holds.takeHeld(new ThresholdPredicate(now, holds, 1));
                    }
                    PiiDetector.releaseHeldAsks("no refusal", held);
                } catch (Throwable e) {
                    Log.e("PII", "[PII] ask hold failed", e);
                }
                return;
            case 7:
                break;
            default:
                {
                    Log.d("Camera2CapturePipeline", "enableExternalFlashAeMode disabled");
                    break;
                }
        }
    }

    private final void clearState() {
    }
}
