/*
 * Delivers a map, possibly null, to a Flutter callback as a success reply on whatever thread runs
 * it, which the shown callers put on the main handler.
 */
package app.facescan;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

public final class MapResultTask implements Runnable {
    public final int mode;
    public final Result callback;
    public final Map result;

    public MapResultTask(Result callback, Map result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // Each mode sends the same success(result) reply.
        switch (mode) {
            case 0:
                callback.success(result);
                break;
            default:
                callback.success(result);
                break;
        }
    }
}
