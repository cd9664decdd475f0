package app.audio;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument callbacks by kind: 0 queues a 30 ms frame (short[], Long ms) of one side into the
 * evidence audio writer; 1 answers a chat-image check (category, error) on the main thread.
 */
public final class FrameCallback implements Function2 {
    public final int kind;
    public final Object target;
    public final Object extra;

    public FrameCallback(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                ((AudioChunkWriter) target).queue((ConnectionMode) extra, (short[]) p1, ((Number) p2).longValue());
                break;
            default:
                MethodChannel.Result result = (MethodChannel.Result) extra;
                ((Handler) target).post(() -> {
                    if (p2 != null) result.error("image", (String) p2, null);
                    else result.success(p1);
                });
                break;
        }
        return Unit.INSTANCE;
    }
}
