/*
 * Broadcast receiver whose kind picks one of two jobs. Kind 0 turns picture-in-picture actions for
 * speaker, mute and end call into an onPipAction call on MainActivity.pipChannel, with the
 * matching string as argument. Any other kind handles a decline broadcast. It rejects the
 * connection registered for the intent's callId in TelecomRingManager, or reports the decline when
 * no connection is registered for that id.
 */
package app.beauty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import renvevex.com.android.MainActivity;

public final class PipActionReceiver extends BroadcastReceiver {
    public final int kind;

    public PipActionReceiver(int kind) {
        this.kind = kind;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                {
                    String action;
                    if (intent == null || (action = intent.getAction()) == null) {
                        return;
                    }
                    // The switch on the hash code only narrows the candidates. Each case still
                    // compares the full action string, so an unknown action with a colliding hash
                    // is ignored.
                    switch (action.hashCode()) {
                        case -1382073863:
                            if (action.equals("renvevex.com.android.PIP_ACTION_SPEAKER")) {
                                MethodChannel channel = MainActivity.pipChannel;
                                // When MainActivity.pipChannel is null the action is dropped,
                                // not queued.
                                if (channel != null) {
                                    // The strings speaker, mute and end_call are the argument the
                                    // Flutter side receives with onPipAction.
                                    channel.invokeMethod("onPipAction", "speaker", null);
                                    return;
                                }
                                return;
                            }
                            return;
                        case -14204353:
                            if (action.equals("renvevex.com.android.PIP_ACTION_MUTE")) {
                                MethodChannel channel = MainActivity.pipChannel;
                                if (channel != null) {
                                    channel.invokeMethod("onPipAction", "mute", null);
                                    return;
                                }
                                return;
                            }
                            return;
                        case -300330872:
                            if (action.equals("renvevex.com.android.PIP_ACTION_END_CALL")) {
                                MethodChannel channel = MainActivity.pipChannel;
                                if (channel != null) {
                                    channel.invokeMethod("onPipAction", "end_call", null);
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            default:
                // A null intent, or one without a callId extra, does nothing.
                if (intent != null) {
                    String callId = intent.getStringExtra("callId");
                    if (callId != null) {
                        Log.i("TelecomRingManager", "decline broadcast callId=".concat(callId));
                        // A registered connection goes through its own reject path. reportDeclined
                        // handles a callId that has no connection in the map.
                        PeppyConnection connection = TelecomRingManager.connections.get(callId);
                        if (connection != null) {
                            connection.onReject();
                        } else {
                            TelecomRingManager.reportDeclined(callId);
                        }
                    }
                }
                return;
        }
    }
}
