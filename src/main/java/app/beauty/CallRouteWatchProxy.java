/*
 * Answers calls on a dynamic proxy that stands in for a communication-device listener. A device
 * change sends the device type to the listener's event sink, and hashCode, equals and toString get
 * identity-based answers. Any other method returns null.
 */
package app.beauty;

import android.media.AudioDeviceInfo;
import android.util.Log;

import handlers.CallRouteWatchHandler;

import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;

/**
 * Invocation handler for a proxy of the communication-device-changed
 * listener; sends the new device's type (or -1) to the event sink.
 */
public final class CallRouteWatchProxy implements InvocationHandler {
    public final CallRouteWatchHandler listener;
    public CallRouteWatchProxy(final CallRouteWatchHandler listener) {
        this.listener = listener;
    }
    @Override
    public final Object invoke(final Object proxy, final Method method, final Object[] args) {
        final String name = method.getName();
        // Each case is matched on name.hashCode(), and the equals check inside it confirms the
        // name, since different strings can share a hash.
        switch (name != null ? name.hashCode() : -1) {
            case 147696667 : {
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                break;
            }
            case -726631289 : {
                if (name.equals("onCommunicationDeviceChanged")) {
                    final Object deviceObj = args != null ? ArraysKt.getOrNull(args, 0) : null;
                    final AudioDeviceInfo device = deviceObj instanceof AudioDeviceInfo ? (AudioDeviceInfo) deviceObj : null;
                    // The type is -1 when the first argument is missing, null or not an
                    // AudioDeviceInfo.
                    int type = device != null ? device.getType() : -1;
                    Log.i("CallRouteWatch", "communication device changed → type=" + type);
                    try {
                        final EventChannel.EventSink sink = listener.eventSink;
                        if (sink != null) {
                            sink.success(type);
                            return null;
                        }
                        return null;
                    } catch (final Throwable th) {
                        Log.w("CallRouteWatch", "sink emit failed: " + th);
                    }
                }
                break;
            }
            case -1295482945 : {
                if (name.equals("equals")) {
                    final Object other = args != null ? ArraysKt.getOrNull(args, 0) : null;
                    // Equality is reference identity with the proxy, which matches the identity
                    // hash used above.
                    return proxy == other;
                }
                break;
            }
            case -1776922004 : {
                if (name.equals("toString")) return "CallRouteWatchBridge.CommDeviceListenerProxy";
                break;
            }
        }
        return null;
    }
}
