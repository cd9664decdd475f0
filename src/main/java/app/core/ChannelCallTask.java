package app.core;

import android.util.Log;

import app.beauty.ResultCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Calls a Dart method on the main thread (kind 1: a Telecom event). When Dart errs or does not
 * implement the method the fallback runs through {@link ResultCallback}; when the call itself
 * throws, the fallback runs here.
 */
public final class ChannelCallTask implements Runnable {
    public final MethodChannel channel;
    public final String method;
    public final Map<String, Object> args;
    public final Function0 fallback;
    public final int kind;

    public ChannelCallTask(MethodChannel channel, String method, Map<String, Object> args, Function0 fallback, int kind) {
        this.channel = channel;
        this.method = method;
        this.args = args;
        this.fallback = fallback;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            channel.invokeMethod(method, args, new ResultCallback(method, fallback));
        } catch (Throwable t) {
            Log.w("TelecomRingManager", "invokeMethod(" + method + ") threw: " + t + " — using fallback");
            if (fallback != null) fallback.invoke();
        }
    }
}
