/*
 * Answers a Flutter method-channel call with one Boolean on whatever thread runs it, which the
 * shown callers put on the main handler.
 */
package app.facescan;

import io.flutter.plugin.common.MethodChannel.Result;

public final class BooleanResultTask implements Runnable {
    public final Result callback;
    public final int mode;

    public BooleanResultTask(Result resultCallback, int mode) {
        this.mode = mode;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Result resultCallback;
        Boolean reply;
        // Modes 0, 1 and 2 reply false and every other value replies true; FrameEncodeTask uses 0
        // to 2 for frames it did not encode and 3 for an encoded frame.
        switch (this.mode) {
            case 0:
                resultCallback = this.callback;
                reply = Boolean.FALSE;
                break;
            case 1:
                resultCallback = this.callback;
                reply = Boolean.FALSE;
                break;
            case 2:
                resultCallback = this.callback;
                reply = Boolean.FALSE;
                break;
            default:
                resultCallback = this.callback;
                reply = Boolean.TRUE;
                break;
        }
        resultCallback.success(reply);
    }
}
