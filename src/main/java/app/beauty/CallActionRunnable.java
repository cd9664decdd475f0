package app.beauty;

import android.util.Log;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import io.flutter.plugins.firebase.crashlytics.FirebaseCrashlyticsTestCrash;

import java.util.ArrayList;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

import app.privacy.HoldFilter;
import app.privacy.PiiHoldManager;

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
            case 2:
                try {
                    PiiHoldManager manager = PiiHoldManager.INSTANCE;
                    Q6.t_2 holds = PiiHoldManager.holds;
                    long now = System.currentTimeMillis();
                    ArrayList list;
                    // The filtered list is taken while holding the holds monitor, and the release
                    // runs after the lock is dropped.
                    synchronized (holds) {
                        list = holds.K(new HoldFilter(now, holds, 1));
                    }
                    PiiHoldManager.releaseHolds("no refusal", list);
                } catch (Throwable e) {
                    Log.e("PII", "[PII] ask hold failed", e);
                }
                return;
            case 3:
                // Kind 3 always throws, and the exception reaches whatever thread runs this
                // Runnable.
                throw new FirebaseCrashlyticsTestCrash();
            case 4:
                {
                    int value = AlarmManagerSchedulerBroadcastReceiver.a;
                    return;
                }
            case 5:
                EglBase10Impl.EglConnection.a();
                return;
            case 6:
                EglBase14Impl.EglConnection.b();
                return;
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
