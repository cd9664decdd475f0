package app.beauty;

import android.util.Log;

import renvevex.com.android.IncomingCallRingerService;

/**
 * One Runnable type serves several unrelated posted actions; kind picks which one runs, and
 * unknown kinds only log.
 */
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
                    String str = IncomingCallRingerService.TAG;
                    // Kinds 0 and 1 do the same thing: both release the ringer with the same
                    // argument.
                    CallRingerBridge.releaseRinger(true);
                    return;
                }
            case 1:
                {
                    String str = IncomingCallRingerService.TAG;
                    CallRingerBridge.releaseRinger(true);
                    return;
                }
            // Kind 7 does nothing.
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
