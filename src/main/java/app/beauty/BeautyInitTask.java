package app.beauty;

import io.flutter.plugin.common.MethodChannel;

import android.content.Context;

import app.evidence.Side;
import app.scan.MlkitProbePlugin;

/**
 * Runnable that calls back into a plugin's attach method with the last
 * argument lowered by one; {@link #kind} selects the plugin.
 */
public final class BeautyInitTask implements Runnable {

    /**
     * Run casts the Object fields back by kind, so kind must match the constructor that filled
     * them. Any kind other than 0 takes the MlkitProbe path.
     */
    public final int kind; // 0=Beauty 1=MlkitProbe
    public final Object owner;
    public final Object context;
    public final String trackId;
    public final Object arg;
    public final MethodChannel.Result result;
    public final int attemptsLeft;

    // variant 0=Beauty
    public BeautyInitTask(BeautyFilterPlugin owner, Context context, String trackId, BeautySettings settings, MethodChannel.Result result, int attemptsLeft) {
        this.kind = 0;
        this.owner = owner;
        this.context = context;
        this.trackId = trackId;
        this.arg = settings;
        this.result = result;
        this.attemptsLeft = attemptsLeft;
    }

    // variant 1=MlkitProbe
    public BeautyInitTask(MlkitProbePlugin owner, String trackId, Side context, String callId, MethodChannel.Result result, int attemptsLeft) {
        this.kind = 1;
        this.owner = owner;
        this.trackId = trackId;
        this.context = context;
        this.arg = callId;
        this.result = result;
        this.attemptsLeft = attemptsLeft;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                BeautyFilterPlugin target = (BeautyFilterPlugin) owner;
                Context ctx = (Context) context;
                BeautySettings settings = (BeautySettings) arg;
                // The callee gets one less than the stored count: 3 arrives as 2, and 0 arrives as
                // -1.
                target.attachProcessor(ctx, trackId, settings, result, attemptsLeft - 1);
                return;
            }
            default: {
                MlkitProbePlugin target = (MlkitProbePlugin) owner;
                Side side = (Side) context;
                String callId = (String) arg;
                // The same attemptsLeft - 1 rule applies on this path.
                target.attachTrack(trackId, side, callId, result, attemptsLeft - 1);
                return;
            }
        }
    }

}
