// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (Flutter's embedding is not served).
// As in Flutter, Dart starts and ends a stream with the calls "listen" and "cancel" on the channel;
// events go back to Dart as the calls "event", "error" and "endOfStream".
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) { messenger.send(name, new MethodCall("event", event), null); }
                    public void error(String code, String message, Object details) {
                        messenger.send(name, new MethodCall("error", code + " " + message), null);
                    }
                    public void endOfStream() { messenger.send(name, new MethodCall("endOfStream", null), null); }
                });
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
