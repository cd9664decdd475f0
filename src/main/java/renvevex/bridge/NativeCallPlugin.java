/*
 * Connects Flutter method channels to a process-wide native call handler. Each attached engine
 * gets a ringer channel served by RingerCallHandler and a Telecom channel served by
 * TelecomCallHandler. dispatchCall copies a call's arguments into a string-keyed map and passes
 * them to the registered CallRingerBridge as a query or an action. It then turns the outcome into
 * success, notImplemented or an error. The Telecom channel is published to the static
 * TelecomRingManager.channel only when activity attachment finds a channel that engine attachment
 * already created, and that static field is shared by every instance.
 */
package renvevex.bridge;

import app.beauty.CallRingerBridge;
import app.beauty.TelecomRingManager;

import app.common.NativeCallBridge;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import ringer.RingerCallHandler;

/**
 * Flutter plugin that registers the incoming-call ringer and Telecom method channels
 * on every engine it is attached to. The Telecom channel is handed to
 * {@link TelecomRingManager} only on the engine that is attached to an Activity, and
 * only while a {@link CallRingerBridge} handler is registered.
 */
public final class NativeCallPlugin implements FlutterPlugin, ActivityAware {

    private static final String TAG = "RenvevexCallNative";

    /**
     * Returned by a handler to answer {@code notImplemented}.
     */
    public static final Object notImplementedSentinel = new Object();

    /**
     * Shared dispatcher for channel handlers: kind 0 sends the call to handleCallQuery and any
     * other value to handleCallAction, and each path ends by answering the callback.
     */
    public static void dispatchCall(
            int kind,
            MethodCall call,
            MethodChannel.Result callback
    ) {
        // The static field is read once into a local, so the null check and the later call use the
        // same handler even if the field changes in between.
        final CallRingerBridge handler = NativeCallBridge.handler;
        if (handler == null) {
            Log.w(TAG, "No handler registered; dropping " + call.method);
            callback.error(
                    "NO_HANDLER",
                    "RenvevexCallNativeBridge.handler is null — the app did not register its native call "
                            + "bridge in Application.onCreate",
                    null
            );
            return;
        }

        Object arguments = call.arguments;
        // Non-map arguments such as null, a list or a scalar count as no arguments, so the handler
        // gets an empty map rather than a failed cast.
        if (!(arguments instanceof Map)) {
            arguments = null;
        }
        Map argsMap = (Map) arguments;
        Iterable entries;
        Map<String, Object> args;
        if (argsMap != null && (entries = argsMap.entrySet()) != null) {
            // The entry count (10 if unknown) is turned into a capacity by mapCapacity, and the
            // result is raised to at least 16, so a map of a few entries still gets a 16-slot
            // LinkedHashMap.
            int sizeHint = CollectionsKt.collectionSizeOrDefault(entries, 10);
            int capacity = MapsKt.mapCapacity(sizeHint);
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap destination = new LinkedHashMap(capacity);
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                Map.Entry entry = (Map.Entry) element;
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Keys go through String.valueOf, so a null key becomes "null" and keys that print
                // alike, such as 1 and "1", collapse into one with the later value winning;
                // insertion order is kept.
                destination.put(String.valueOf(key), value);
            }
            args = destination;
        } else {
            args = MapsKt.emptyMap();
        }

        try {
            // kind 0 is a query, anything else an action; the notImplemented
            // sentinel is mapped to the platform answer.
            Object result = (kind == 0)
                    ? handler.handleCallQuery(call.method, args)
                    : handler.handleCallAction(call.method, args);
            // The sentinel is matched by identity, so only that exact object, not an equal one,
            // yields notImplemented.
            if (result == notImplementedSentinel) {
                callback.notImplemented();
            } else {
                callback.success(result);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Handler threw for " + call.method, throwable);
            // Only the throwable's message is forwarded, and it can be null.
            callback.error("HANDLER_ERROR", throwable.getMessage(), null);
        }
    }

    /**
     * Set in onAttachedToEngine and set back to null in onDetachedFromEngine.
     */
    public MethodChannel ringerChannel;
    public MethodChannel telecomChannel;
    /**
     * Becomes true on the first activity attachment and is never reset here, not even by
     * onDetachedFromActivity.
     */
    public boolean uiEngineAttached;


    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        uiEngineAttached = true;
        MethodChannel channel = telecomChannel;
        // If no Telecom channel exists yet, only the flag is set; onAttachedToEngine does not
        // publish the channel later on its own.
        if (channel != null) {
            if (NativeCallBridge.handler != null) {
                // Each activity attachment overwrites the shared field, so the last engine
                // attached to an activity owns it.
                TelecomRingManager.channel = channel;
            }
            Log.i(TAG, "UI engine identified; Telecom callbacks bound to it");
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();

        MethodChannel ringer = new MethodChannel(messenger, "renvevex/incoming_call_ringer");
        ringer.setMethodCallHandler(new RingerCallHandler());
        this.ringerChannel = ringer;

        // The Telecom channel is only created here; it is bound to TelecomRingManager
        // once this engine is attached to an Activity (see onAttachedToActivity).
        MethodChannel telecom = new MethodChannel(messenger, "renvevex/telecom");
        telecom.setMethodCallHandler(new TelecomCallHandler(this, 0));
        this.telecomChannel = telecom;

        Log.i(TAG, "Channels registered on this engine (uiEngine=" + uiEngineAttached + ")");
    }

    @Override
    public final void onDetachedFromActivity() {
        // Keeps the current TelecomRingManager binding.
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clear the UI-engine binding only if we were it.
        if (uiEngineAttached && NativeCallBridge.handler != null) {
            // The check uses only this instance's flag, so the shared field is set to null
            // whichever channel it holds at that moment.
            TelecomRingManager.channel = null;
        }
        MethodChannel ringer = this.ringerChannel;
        if (ringer != null) {
            // Handlers are removed before the references are dropped, so calls arriving on this
            // engine's messenger no longer reach them.
            ringer.setMethodCallHandler(null);
        }
        MethodChannel telecom = telecomChannel;
        if (telecom != null) {
            telecom.setMethodCallHandler(null);
        }
        this.ringerChannel = null;
        telecomChannel = null;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // A configuration change re-runs the same publishing, and
        // onDetachedFromActivityForConfigChanges leaves the binding untouched in the meantime.
        onAttachedToActivity(binding);
    }
}
