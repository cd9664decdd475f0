/*
 * onListen stores the event sink and, on API 31+, registers a communication-device listener once;
 * onCancel clears the sink and unregisters it. The listener is a java.lang.reflect.Proxy over the
 * platform interface, with a CallRouteWatchProxy that is given this handler as its invocation
 * handler.
 */
package handlers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import app.beauty.CallRouteWatchProxy;

import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.Proxy;

/**
 * Audio-device events ("CallRouteWatchBridge"): while Dart listens, each change of the
 * communication device (API 31+) is sent as the device type, or -1.
 */
public final class CallRouteWatchHandler implements EventChannel.StreamHandler {
    public final Context context;
    public EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    public Object listener;

    public CallRouteWatchHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        // Below API 31 only the sink is kept; a non-null listener stops a repeated listen from
        // registering twice.
        if (Build.VERSION.SDK_INT < 31 || listener != null) return;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Class<?> type = AudioManager.OnCommunicationDeviceChangedListener.class;
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new CallRouteWatchProxy(this));
            // Callbacks are delivered on the main thread through the context's main executor.
            am.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), (AudioManager.OnCommunicationDeviceChangedListener) proxy);
            // Set only after registration succeeds, so a failure leaves it null and the next
            // listen tries again.
            listener = proxy;
        } catch (Throwable t) {
            Log.w("CallRouteWatch", "register failed: " + t);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
        Object registered = listener;
        // Cleared before the removal, so a failed removal still leaves the handler in the
        // unregistered state.
        listener = null;
        if (registered == null) return;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) registered);
        } catch (Throwable t) {
            Log.w("CallRouteWatch", "unregister failed: " + t);
        }
    }
}
