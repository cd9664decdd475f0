package app.beauty;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import renvevex.com.android.IncomingCallRingerService;

/** Stops the ringing of an incoming call: the ringer service and any in-process fallback ring. */
public final class CallRingerController {
    private CallRingerController() {
    }

    public static void stopRinging(Context context, String callId) {
        Log.i(IncomingCallRingerService.TAG, "stopRinging callId=" + callId);
        // Only the call that rings, or whose ring was last asked for and may not have started,
        // stops the ringer; ending another call leaves it ringing.
        if (!callId.equals(IncomingCallRingerService.currentCallId) && !callId.equals(CallRingerBridge.requestedCallId)) return;
        try {
            context.stopService(new Intent(context, IncomingCallRingerService.class));
        } catch (Throwable t) {
            Log.w(IncomingCallRingerService.TAG, "stopService failed: " + t);
        }
        CallRingerBridge.releaseRinger(false);
    }
}
