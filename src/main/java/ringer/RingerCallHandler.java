package ringer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import renvevex.bridge.NativeCallPlugin;

/** Handler of the incoming-call ringer channel: every call is a query of the call bridge. */
public final class RingerCallHandler implements MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        NativeCallPlugin.dispatchCall(0, call, result);
    }
}
