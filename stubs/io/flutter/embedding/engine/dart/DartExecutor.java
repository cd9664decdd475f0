// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (Flutter's embedding is not served).
// The engine's messenger: it routes method calls and events by channel name inside this process.
// The Dart side is whoever sets a DartSide (the start command plays it); with none set, calls to
// Dart answer notImplemented, as a Dart side with no handler does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    /** What Dart does with a message from the platform side. */
    public interface DartSide {
        void onMessage(String channel, MethodCall message, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall message, MethodChannel.Result reply) {
        DartSide side = dartSide;
        if (side != null) side.onMessage(channel, message, reply);
        else if (reply != null) reply.notImplemented();
    }

    /** A call from Dart: run on the main thread by the channel's handler, as the engine does. */
    public void dispatchFromDart(final String channel, final MethodCall call, final MethodChannel.Result reply) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                reply.error("error", String.valueOf(e.getMessage()), null);
            }
        });
    }
}
