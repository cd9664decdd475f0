/*
 * Answers two Flutter channels for native calls. handleCallQuery starts and stops the
 * incoming-call ringer. handleCallAction drives a self-managed Telecom phone account and the
 * PeppyConnection entries kept by TelecomRingManager. startRinging asks IncomingCallRingerService
 * to ring; if that service cannot start, startFallbackPlayback rings in-process, keeping its
 * player, vibrator and 32 s stop in IncomingCallRingerService's static fields, and releaseRinger
 * clears them all. runOnGlThread runs work on GpuPixelBeauty's GL executor and waits up to 2 s for
 * it. appContext must be set before either handler runs, since most branches read it.
 */
package app.beauty;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import app.common.RingtoneResolver;
import app.tasks.PiiModelTask;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import platform.NotificationHelper;

import renvevex.bridge.NativeCallPlugin;
import renvevex.com.android.IncomingCallRingerService;
import renvevex.com.android.PeppyConnectionService;

/**
 * The native call bridge (NativeCallBridge.handler): serves the ringer channel (queries) and the
 * Telecom channel (actions), starts the ringer service, and rings in-process when that service
 * cannot be started.
 */
public class CallRingerBridge {
    private static final String TAG = "CallRingerBridge";
    private static final String RINGER_CHANNEL_ID = "incoming_call_ringer_silent";

    public static final CallRingerBridge INSTANCE = new CallRingerBridge();
    public static volatile Context appContext;
    /** The call that the ringer service was last asked to ring for; its start may not have run. */
    public static volatile String requestedCallId = "";

    public CallRingerBridge() {
    }

    /** Ringer channel: startRinging {callId, callType}, stopRinging {callId}, releaseRinger. */
    public Object handleCallQuery(String method, Map<String, Object> args) {
        switch (method) {
            case "startRinging":
                // A missing callId becomes "", and a missing callType becomes "audio".
                startRinging(appContext, text(args, "callId", ""), text(args, "callType", "audio"));
                return true;
            case "stopRinging":
                CallRingerController.stopRinging(appContext, text(args, "callId", ""));
                return true;
            case "releaseRinger":
                releaseRinger(false);
                return true;
            default:
                // Unknown methods return the plugin's sentinel rather than false, so
                // not-implemented stays distinct from failure.
                return NativeCallPlugin.notImplementedSentinel;
        }
    }

    /**
     * Telecom channel: registerPhoneAccount, reportIncomingCall {callId, callerName, callType,
     * payloadJson}, endCall {callId}, markTapAnswer {callId}, setAudioRoute {callId, route},
     * releaseStaleRinging {callId}, releaseLeakedConnections {callId}.
     */
    public Object handleCallAction(String method, Map<String, Object> args) {
        // Read once for every action; it is "" when absent.
        String callId = text(args, "callId", "");
        switch (method) {
            case "registerPhoneAccount": {
                // A self-managed account whose handle pairs PeppyConnectionService with the id
                // "peppy", the same handle that reportIncomingCall uses.
                PhoneAccount account = PhoneAccount.builder(phoneAccountHandle(appContext), "Renvevex")
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .build();
                telecomManager().registerPhoneAccount(account);
                return true;
            }
            case "reportIncomingCall": {
                Bundle call = new Bundle();
                call.putString("peppyCallId", callId);
                call.putString("peppyCallerName", text(args, "callerName", "Incoming call"));
                call.putString("peppyCallType", text(args, "callType", "audio"));
                call.putString("peppyPayloadJson", text(args, "payloadJson", ""));
                Bundle extras = new Bundle();
                // The call fields are nested under EXTRA_INCOMING_CALL_EXTRAS, where Telecom hands
                // them to the connection service for the new incoming call.
                extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, call);
                telecomManager().addNewIncomingCall(phoneAccountHandle(appContext), extras);
                return true;
            }
            case "endCall": {
                PeppyConnection connection = TelecomRingManager.connections.get(callId);
                // An id with no tracked connection answers false.
                if (connection == null) return false;
                connection.finishCall(new DisconnectCause(DisconnectCause.LOCAL));
                return true;
            }
            case "markTapAnswer":
                // An empty id is rejected instead of being added to the tap-answer set.
                if (callId.isEmpty()) return false;
                TelecomRingManager.tapCallIds.add(callId);
                return true;
            case "setAudioRoute": {
                PeppyConnection connection = TelecomRingManager.connections.get(callId);
                Integer route = route(text(args, "route", ""));
                // An unknown route name maps to null, and then nothing changes and the answer is
                // false.
                if (connection == null || route == null) return false;
                connection.audioRoute = route;
                connection.assertAppRoute("dart");
                return true;
            }
            case "releaseStaleRinging":
                return TelecomRingManager.releaseStaleRinging(callId);
            case "releaseLeakedConnections":
                return TelecomRingManager.releaseLeakedConnections(callId);
            default:
                return NativeCallPlugin.notImplementedSentinel;
        }
    }

    private static String text(Map<String, Object> args, String key, String fallback) {
        Object value = args.get(key);
        // Any non-null value is taken through toString: a number 42 becomes "42". Null or a
        // missing key gives the fallback.
        return value != null ? value.toString() : fallback;
    }

    private static Integer route(String name) {
        switch (name) {
            case "bluetooth": return CallAudioState.ROUTE_BLUETOOTH;
            case "speaker": return CallAudioState.ROUTE_SPEAKER;
            case "wired-headset": return CallAudioState.ROUTE_WIRED_HEADSET;
            case "earpiece": return CallAudioState.ROUTE_EARPIECE;
            // "wired-headset" must be spelled with its hyphen. Any other name, including "", gives
            // null.
            default: return null;
        }
    }

    private static TelecomManager telecomManager() {
        return (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);
    }

    public static PhoneAccountHandle phoneAccountHandle(Context context) {
        return new PhoneAccountHandle(new ComponentName(context, PeppyConnectionService.class), "peppy");
    }

    /** The silent channel of the ringer service's notification; the service plays the sound. */
    public static void ensureNotificationChannel(Context context) {
        // Notification channels exist only from Android O, so earlier versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so its settings are never rewritten.
        if (nm.getNotificationChannel(RINGER_CHANNEL_ID) != null) return;
        NotificationChannel ch = NotificationHelper.createChannel(RINGER_CHANNEL_ID, "Incoming call ringer",
                NotificationManager.IMPORTANCE_LOW);
        NotificationHelper.setSilent(ch);
        NotificationHelper.disableVibration(ch);
        NotificationHelper.setLockscreenVisible(ch);
        NotificationHelper.setIncomingCallDescription(ch);
        nm.createNotificationChannel(ch);
    }

    /**
     * Routes the ring to a connected Bluetooth headset. The headset proxy is asked for on first
     * use (BluetoothHeadsetListener keeps it); returns true when the ring was pinned to it.
     */
    public static boolean pinRingToBluetooth(Context context, MediaPlayer player) {
        try {
            if (IncomingCallRingerService.bluetoothHeadset == null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.getProfileProxy(context.getApplicationContext(), new BluetoothHeadsetListener(), BluetoothProfile.HEADSET);
                }
                // The first call only asks for the headset proxy and returns false, so a ring can
                // be pinned only on a later call, once the proxy is stored.
                return false;
            }
            if (IncomingCallRingerService.bluetoothHeadset.getConnectedDevices().isEmpty()) return false;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    // The first Bluetooth SCO or A2DP output wins, and setPreferredDevice's answer
                    // is returned as is.
                    return player.setPreferredDevice(device);
                }
            }
        } catch (Throwable t) {
            // Any failure counts as not pinned, so the ring stays on the default output.
            Log.w(TAG, "pinRingToBluetooth failed: " + t);
        }
        return false;
    }

    /** Stops the in-process ring (player, ringtone, vibration) and its safety stop. */
    public static void releaseRinger(boolean timedOut) {
        Log.i(TAG, "releaseRinger timedOut=" + timedOut);
        Handler handler = IncomingCallRingerService.sharedHandler;
        // Removing every pending callback also cancels the 32 s safety stop, so an old timeout
        // cannot cut a later ring short.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        IncomingCallRingerService.sharedHandler = null;
        // Each release is wrapped on its own, so one that throws does not keep the ringtone or
        // vibrator going.
        try {
            MediaPlayer player = IncomingCallRingerService.sharedPlayer;
            if (player != null) player.release();
        } catch (Throwable ignored) {}
        IncomingCallRingerService.sharedPlayer = null;
        try {
            if (IncomingCallRingerService.sharedRingtone != null) IncomingCallRingerService.sharedRingtone.stop();
        } catch (Throwable ignored) {}
        IncomingCallRingerService.sharedRingtone = null;
        try {
            if (IncomingCallRingerService.sharedVibrator != null) IncomingCallRingerService.sharedVibrator.cancel();
        } catch (Throwable ignored) {}
        IncomingCallRingerService.sharedVibrator = null;
        // A ringingSince of 0 marks that nothing is ringing.
        IncomingCallRingerService.ringingSince = 0L;
    }

    /** Starts the ringer service; when it may not start, rings in-process instead. */
    public static void startRinging(Context context, String callId, String mediaType) {
        requestedCallId = callId;
        Intent intent = new Intent(context, IncomingCallRingerService.class)
                .setAction("renvevex.incoming_call_ringer.START")
                .putExtra("callId", callId)
                .putExtra("callType", mediaType);
        try {
            // From Android O a service must be started with startForegroundService; before that,
            // plain startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "ringer service refused (" + t + "); ringing in-process callId=" + callId);
            // The fallback is posted to the main looper with the application context, so it does
            // not hold the caller's context.
            new Handler(Looper.getMainLooper()).post(new PiiModelTask(4, context.getApplicationContext(), callId));
        }
    }

    /** Rings in-process with the shared player and vibrator, stopped after 32 s at the latest. */
    public static void startFallbackPlayback(Context context, String callId, boolean vibrate) {
        // Any earlier ring is released first, so its player and vibrator are freed and its timeout
        // is cancelled.
        releaseRinger(false);
        IncomingCallRingerService.currentCallId = callId;
        try {
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, RingtoneResolver.resolveUri(context, RingtoneResolver.defaultSoundType(context)));
            player.setLooping(true);
            player.setOnPreparedListener(new PlayOnPrepareListener());
            // Playback is left to PlayOnPrepareListener, since prepareAsync returns before the
            // player is ready.
            player.prepareAsync();
            // Stored before it is prepared, so releaseRinger can release a player that has not
            // started yet.
            IncomingCallRingerService.sharedPlayer = player;
        } catch (Throwable t) {
            Log.w(TAG, "fallback playback failed: " + t);
        }
        if (vibrate) {
            try {
                Vibrator vibrator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                        : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // The waveform timings are no delay, then 1000 ms and 1000 ms.
                vibrator.vibrate(NotificationHelper.createWaveform(new long[] {0, 1000, 1000}));
                IncomingCallRingerService.sharedVibrator = vibrator;
            } catch (Throwable t) {
                Log.w(TAG, "fallback vibration failed: " + t);
            }
        }
        IncomingCallRingerService.ringingSince = SystemClock.elapsedRealtime();
        Handler handler = new Handler(Looper.getMainLooper());
        IncomingCallRingerService.sharedHandler = handler;
        // Safety stop: 32,000 ms after the start the ring is released with timedOut true, unless
        // releaseRinger has run first.
        handler.postDelayed(() -> releaseRinger(true), 32_000L);
    }

    // GL-thread role (GpuPixelBeauty, BeautyDispatchTask): GPUPixel's chain lives on the one
    // "gpupixel-gl" thread of GpuPixelBeauty.glExecutor.

    /** How long a caller waits for a GL task before giving up with a TimeoutException. */
    private static final long GL_TASK_TIMEOUT_MS = 2000L;

    /** Runs task on the GL thread and waits for it; its exception is rethrown to the caller. */
    public static void runOnGlThread(Runnable task) throws Exception {
        // Already on the GL thread, the task runs inline; submitting it and waiting would block
        // that thread on itself.
        if (Thread.currentThread().getId() == GpuPixelBeauty.glThreadId) {
            task.run();
            return;
        }
        GpuPixelBeauty.glThreadStarted = true;
        Future<?> done = GpuPixelBeauty.glExecutor.submit(() -> {
            // The id is recorded from inside the executor, so later calls made on that thread are
            // recognised.
            GpuPixelBeauty.glThreadId = Thread.currentThread().getId();
            task.run();
        });
        try {
            // A timeout throws TimeoutException without setting ready or failed, and the task is
            // not cancelled, so it may still run later.
            done.get(GL_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            GpuPixelBeauty.glThreadReady = true;
        } catch (ExecutionException e) {
            GpuPixelBeauty.glThreadFailed = true;
            // An Exception cause is rethrown as it is; an Error cause leaves the
            // ExecutionException to be thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** GPUPixel ships native code for arm64-v8a only. */
    public static boolean isSupported(Context context) {
        // Checks only the device's supported ABIs; context is not used.
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }
}
