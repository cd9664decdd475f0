package renvevex.bridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Handler of the Telecom channel (handler kind 0): every call is dispatched as an action of the call bridge. */
public final class TelecomCallHandler implements MethodChannel.MethodCallHandler {
    public final NativeCallPlugin plugin;
    public final int kind;

    public TelecomCallHandler(NativeCallPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        NativeCallPlugin.dispatchCall(1, call, result);
    }
}
