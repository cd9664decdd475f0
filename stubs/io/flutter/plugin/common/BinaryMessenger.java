// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (Flutter's embedding is not served).
// Messages stay inside this process: a message is a MethodCall and its reply goes to a Result.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, clears) the platform handler of a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a message from the platform side to Dart; reply may be null. */
    void send(String channel, MethodCall message, MethodChannel.Result reply);
}
