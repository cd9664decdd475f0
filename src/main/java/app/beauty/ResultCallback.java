/*
 * Receives Dart's reply to a method-channel call. For kind 0 it ignores success, and on
 * notImplemented or error it logs the method name and runs the fallback Function0, so the host can
 * still act when Dart did not handle the call. Every other kind ignores all three replies.
 */
package app.beauty;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

/**
 * Method call result handler. Kind 0 runs a fallback when a Dart call fails; other kinds do
 * nothing.
 */
public final class ResultCallback implements MethodChannel.Result {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ResultCallback(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Builds a kind 0 handler: target holds the method name used in the log lines and payload
     * holds the fallback. A null fallback is logged but never run.
     */
    public ResultCallback(String method, Function0 fallback) {
        kind = 0;
        target = method;
        payload = fallback;
    }

    @Override
    public void success(Object result) {
        // A success reply means Dart handled the call, so the fallback must not run.
        switch (kind) {
            case 0:
                return;
        }
    }

    @Override
    public void notImplemented() {
        switch (kind) {
            case 0:
                Log.w("TelecomRingManager", "invokeMethod(" + target + ") notImplemented — using fallback");
                if (payload != null) ((Function0) payload).invoke();
                return;
        }
    }

    @Override
    public void error(String code, String message, Object details) {
        switch (kind) {
            case 0:
                Log.w("TelecomRingManager", "invokeMethod(" + target + ") error=" + code + " msg=" + message + " — using fallback");
                if (payload != null) ((Function0) payload).invoke();
                return;
        }
    }
}
