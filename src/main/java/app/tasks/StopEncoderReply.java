package app.tasks;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * Replies on the thread that runs it. Kind 12 answers stopEncoder: the MP4 path when the slot
 * holds true (the muxer wrote samples), else null.
 */
public final class StopEncoderReply implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object slot;

    public StopEncoderReply(Object target, Object value, Object slot, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.slot = slot;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                MethodChannel.Result deliver = (MethodChannel.Result) target;
                deliver.success(Boolean.TRUE.equals(((Ref.ObjectRef) slot).element) ? value : null);
        }
    }
}
