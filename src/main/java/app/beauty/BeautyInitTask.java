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
    public final String label;
    public final Object arg;
    public final MethodChannel.Result result;
    public final int index;

    // variant 0=Beauty
    public BeautyInitTask(BeautyFilterPlugin owner, Context context, String label, BeautySettings argRaw, MethodChannel.Result result, int index) {
        this.kind = 0;
        this.owner = owner;
        this.context = context;
        this.label = label;
        this.arg = argRaw;
        this.result = result;
        this.index = index;
    }

    // variant 1=MlkitProbe
    public BeautyInitTask(MlkitProbePlugin owner, String label, Side context, String argRaw, MethodChannel.Result result, int index) {
        this.kind = 1;
        this.owner = owner;
        this.label = label;
        this.context = context;
        this.arg = argRaw;
        this.result = result;
        this.index = index;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                BeautyFilterPlugin target = (BeautyFilterPlugin) owner;
                Context ctx = (Context) context;
                BeautySettings settings = (BeautySettings) arg;
                // The callee gets one less than the stored index: 3 arrives as 2, and 0 arrives as
                // -1.
                target.attachProcessor(ctx, label, settings, result, index - 1);
                return;
            }
            default: {
                MlkitProbePlugin target = (MlkitProbePlugin) owner;
                Side side = (Side) context;
                String argVal = (String) arg;
                // The same index - 1 rule applies on this path.
                target.attachTrack(label, side, argVal, result, index - 1);
                return;
            }
        }
    }

}
