/*
 * Sends an error reply on a pending MethodChannel.Result, using the throwable's message as the
 * error message and no details. Kinds 1, 2 and any unlisted kind all behave the same.
 */
package app.beauty;

import io.flutter.plugin.common.MethodChannel;

/**
 * Replies to a pending result with the error's message; {@link #kind}
 * selects the error code.
 */
public final class ErrorReplyTask implements Runnable {

    public final int kind; // 0 replies "tone_error", any other kind "FAILED"
    public final MethodChannel.Result result;
    public final Throwable error;

    /**
     * kind is the last parameter, after the result and the error.
     */
    public ErrorReplyTask(MethodChannel.Result result, Throwable error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // getMessage may return null, and the reply then carries a null message.
                String message = error.getMessage();
                result.error("tone_error", message, null);
                return;
            }
            case 1: {
                String message = error.getMessage();
                result.error("FAILED", message, null);
                return;
            }
            case 2: {
                String message = error.getMessage();
                result.error("FAILED", message, null);
                return;
            }
            default: {
                String message = error.getMessage();
                result.error("FAILED", message, null);
                return;
            }
        }
    }

}
