/*
 * Keeps a process-wide record of telecom connections and reports answered and declined calls to
 * Dart through the cached method channel. Each report is filtered first: empty or already-reported
 * call ids are dropped. It then goes through invokeDart, which posts to the main thread or, when
 * no channel is cached, runs a fallback that persists the action through writePendingAction into
 * the Flutter shared-preferences store. The release methods disconnect connections other than the
 * current call, and createDeclinePendingIntent registers the decline receiver once before building
 * each call's broadcast intent.
 */
package app.beauty;

import app.core.ChannelCallTask;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.DisconnectCause;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import platform.NotificationHelper;

/**
 * Tracks telecom connections and reports answer and decline events to Dart over the cached
 * channel. When Dart cannot be reached, the action is persisted to shared preferences instead.
 */
public final class TelecomRingManager {

    public static final TelecomRingManager INSTANCE = new TelecomRingManager();

    /**
     * Volatile because it is set from one thread and read by reporters on any thread. When it is
     * null, Dart is treated as unreachable.
     */
    public static volatile MethodChannel channel;
    /**
     * writePendingAction persists nothing while this is null.
     */
    public static volatile Context appContext;
    /**
     * Concurrent map from call id to connection. It is read by the release methods and may be
     * modified while they run.
     */
    public static final ConcurrentHashMap<String, PeppyConnection> connections =
            new ConcurrentHashMap<>();

    /**
     * Posts [method] to the cached Dart [channel] on the main thread. Without a channel, or
     * when posting fails, runs [fallback] instead. Returns true only when the call was posted.
     */
    public static boolean invokeDart(String method, Map<String, Object> args,
                                      Function0 fallback) {
        // Reads the volatile field once, so a concurrent reset to null cannot happen between the
        // check and the post.
        MethodChannel ch = channel;
        if (ch != null) {
            try {
                // Method-channel calls must be made on the main thread, so the call is queued
                // there. The fallback goes along so the task can use it as well.
                new Handler(Looper.getMainLooper()).post(
                        new ChannelCallTask(ch, method, args, fallback, 1));
            } catch (Throwable t) {
                // Posting can throw, for example when the main looper is shutting down. In that
                // case the fallback runs right here on the caller's thread.
                Log.w("TelecomRingManager",
                        "invokeDart(" + method + ") post failed: " + t
                        + " — using fallback");
                if (fallback != null) fallback.invoke();
                return false;
            }
            // True only means the task was queued. The outcome of the Dart call itself is not
            // known at this point.
            return true;
        }
        if (fallback != null) {
            fallback.invoke();
        }
        return false;
    }

    // Call ids already reported as answered.
    public static final ConcurrentHashMap.KeySetView<String, Boolean> answeredCallIds =
            ConcurrentHashMap.newKeySet();

    // Call ids answered by a tap; any other answer is reported as HEADSET.
    public static final ConcurrentHashMap.KeySetView<String, Boolean> tapCallIds =
            ConcurrentHashMap.newKeySet();

    // Call ids already reported as declined.
    public static final ConcurrentHashMap.KeySetView<String, Boolean> declinedCallIds =
            ConcurrentHashMap.newKeySet();

    /**
     * An empty callId is ignored. Set.add returns false for an id already reported, so each call
     * id is reported as answered at most once. Nothing in this class ever removes ids from
     * answeredCallIds.
     */
    public static void reportAnswered(String callId, String payloadJson, Function0<Unit> joinPrompt) {
        if (callId.length() == 0) {
            return;
        }
        if (!answeredCallIds.add(callId)) {
            return;
        }
        Log.i("TelecomRingManager",
                "onAnswered callId=" + callId + " (dartAlive=" + (channel != null) + ")");
        // remove both tests for and clears the tap marker. Any answer that was not marked as a tap
        // is reported as HEADSET.
        String answeredBy = tapCallIds.remove(callId) ? "TAP" : "HEADSET";
        // If Dart cannot be reached, TelecomAcceptAction persists TELECOM_ACCEPT and, for a
        // HEADSET answer, also runs joinPrompt.
        invokeDart(
                "telecomAnswered",
                MapsKt.mapOf(
                        new Pair("callId", callId),
                        new Pair("payloadJson", payloadJson),
                        new Pair("answeredBy", answeredBy)),
                new TelecomAcceptAction(
                        callId, payloadJson, answeredBy, joinPrompt));
    }

    public static void reportDeclined(String callId) {
        if (callId.length() == 0) {
            return;
        }
        // Deduplicated the same way as answers, using a separate set, so a call can be reported
        // both as answered and as declined.
        if (!declinedCallIds.add(callId)) {
            return;
        }
        Log.i("TelecomRingManager",
                "onDeclined callId=" + callId);
        // TelecomCallAction kind 0 is the fallback that persists TELECOM_DECLINE with an empty
        // payload.
        invokeDart(
                "telecomDeclined",
                MapsKt.mapOf(new Pair("callId", callId)),
                new TelecomCallAction(callId, 0));
    }

    /**
     * Disconnects, as canceled, every ringing connection except the one for currentCallId.
     * A connection that fails to disconnect is dropped from the map. Returns the number released.
     */
    public static int releaseStaleRinging(String currentCallId) {
        if (connections.isEmpty()) return 0;
        int released = 0;
        // Iterates over a snapshot, so removals from connections during the loop (here or on other
        // threads) do not affect iteration. Example: with a and b ringing and c active,
        // releaseStaleRinging("a") cancels only b and returns 1.
        for (Map.Entry<String, PeppyConnection> entry : new ArrayList<>(connections.entrySet())) {
            String cid = entry.getKey();
            PeppyConnection peppyConn = entry.getValue();
            if (cid.equals(currentCallId)) continue;
            try {
                // If getState throws, the connection is skipped and left in the map.
                if (peppyConn.getState() != android.telecom.Connection.STATE_RINGING) continue;
            } catch (Throwable ignored) { continue; }
            Log.w("TelecomRingManager",
                    "releaseStaleRinging: releasing leaked ringing connection callId=" + cid);
            try {
                peppyConn.finishCall(
                        new android.telecom.DisconnectCause(
                                android.telecom.DisconnectCause.CANCELED));
            } catch (Throwable t) {
                Log.w("TelecomRingManager",
                        "releaseStaleRinging failed callId=" + cid + ": " + t);
                // The entry is removed only when finishCall throws. On success, the entry stays
                // unless finishCall removes it.
                connections.remove(cid);
            }
            // The counter also goes up when finishCall threw, so the result counts attempts rather
            // than confirmed disconnects.
            released++;
        }
        return released;
    }

    /**
     * Disconnects, as local, every connection except the one for {@code currentCallId},
     * whatever its state. A connection that fails to disconnect is dropped from the map.
     * Returns the number released.
     */
    public static int releaseLeakedConnections(String currentCallId) {
        if (connections.isEmpty()) return 0;
        int released = 0;
        for (Map.Entry<String, PeppyConnection> entry : new ArrayList<>(connections.entrySet())) {
            String cid = entry.getKey();
            PeppyConnection peppyConn = entry.getValue();
            if (cid.equals(currentCallId)) continue;
            // -1 appears in the log when getState throws. Unlike releaseStaleRinging, the
            // connection is released anyway.
            int state = -1;
            try { state = peppyConn.getState(); } catch (Throwable ignored) {}
            Log.w("TelecomRingManager",
                    "releaseAllLeaked: releasing leaked connection callId=" + cid
                    + " state=" + state);
            try {
                peppyConn.finishCall(
                        new android.telecom.DisconnectCause(
                                android.telecom.DisconnectCause.LOCAL));
            } catch (Throwable t) {
                Log.w("TelecomRingManager",
                        "releaseAllLeaked failed callId=" + cid + ": " + t);
                connections.remove(cid);
            }
            released++;
        }
        return released;
    }

    /**
     * Persists the call action, merged over the fields of payloadJson, to SharedPreferences
     * under flutter.host_pending_call_action_json so Dart can pick it up later.
     */
    public static void writePendingAction(String callId, String payloadJson, String action) {
        try {
            Map<String, Object> map = new LinkedHashMap<>();
            // An empty payload is skipped. Malformed JSON is swallowed, and the action is still
            // written with only the three fields below.
            if (payloadJson.length() > 0) {
                try {
                    JSONObject payload = new JSONObject(payloadJson);
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, payload.get(key));
                    }
                } catch (Throwable ignored) {
                }
            }
            // These three keys are written after the payload keys, so they override any payload
            // fields with the same names. LinkedHashMap keeps the payload keys in their original
            // order.
            map.put("callId", callId);
            map.put("action", action);
            map.put("actionAt", System.currentTimeMillis());
            String json = new JSONObject(map).toString();
            Context ctx = appContext;
            if (ctx != null) {
                // The file name and the "flutter." key prefix are the ones the Flutter
                // shared_preferences plugin reads, which lets Dart see this value.
                SharedPreferences sp = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                if (sp != null) {
                    // A single key holds the pending action, so each write replaces the previous
                    // one. commit writes synchronously before the method returns.
                    sp.edit().putString("flutter.host_pending_call_action_json", json).commit();
                    Log.i("TelecomRingManager",
                            "pending action persisted action=" + action + " callId=" + callId);
                }
            }
        } catch (Throwable t) {
            Log.w("TelecomRingManager", "writePendingAction failed: " + t);
        }
    }

    /**
     * Builds the broadcast PendingIntent that declines callId, registering the decline
     * receiver first.
     */
    public PendingIntent createDeclinePendingIntent(Context context, String callId) {
        // The receiver is registered on the application context, so it is not tied to the lifetime
        // of the caller's context.
        Context appCtx = context.getApplicationContext();
        registerDeclineReceiver(appCtx);
        Intent intent = new Intent("renvevex.telecom.DECLINE_BROADCAST");
        intent.setPackage(context.getPackageName());
        intent.putExtra("callId", callId);
        // The request code comes from the hash of "decline" plus callId, so different calls get
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same callId
        // is reused.
        return PendingIntent.getBroadcast(
                context,
                ("decline" + callId).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * synchronized together with the flag, so concurrent callers register the receiver only once.
     */
    public synchronized void registerDeclineReceiver(Context context) {
        if (receiverRegistered) return;
        PipActionReceiver receiver = new PipActionReceiver(1);
        // On Android 13 and later, registration goes through NotificationHelper instead of calling
        // registerReceiver directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.registerReceiver(
                    context, receiver, new IntentFilter("renvevex.telecom.DECLINE_BROADCAST"));
        } else {
            context.registerReceiver(receiver, new IntentFilter("renvevex.telecom.DECLINE_BROADCAST"));
        }
        receiverRegistered = true;
    }

    public static volatile boolean receiverRegistered;
}
