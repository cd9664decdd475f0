/*
 * Keeps a foreground, silent notification up while it plays a looping ringtone through MediaPlayer
 * and a repeating vibration for one incoming call at a time. A start intent with the start action
 * records the call id in the static currentCallId, rebuilds the player and vibrator, and arms a
 * 32-second delayed task on a main-thread handler. Any other intent, including a null one, runs
 * stopRinging. startPlayback resolves the sound and retries once with the default sound when a
 * custom one cannot be set up. stopRinging and onDestroy both release the player, cancel
 * vibration, drop the pending timeout and clear currentCallId.
 */
package renvevex.com.android;

import app.beauty.CallRingerBridge;
import app.core.DispatchRunnable;
import calls.PlaybackErrorListener;
import calls.RingPreparedListener;

import platform.NotificationHelper;

import app.common.RingtoneResolver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Foreground service that plays the ringtone and vibrates for an incoming
 * call until it is told to stop or a 32-second safety timeout runs out.
 */
public final class IncomingCallRingerService extends Service {
    public static final String TAG = "IncomingCallRinger";
    private static final int NOTIFICATION_ID = 991471;
    private static final String ACTION_START = "renvevex.incoming_call_ringer.START";
    private static final String EXTRA_CALL_ID = "callId";
    private static final String EXTRA_CALL_TYPE = "callType";
    private static final String INCOMING_CALL_CHANNEL_ID = "incoming_call_ringer_silent";

    /**
     * These fields are static and volatile, so they belong to the process rather than to one
     * service instance, and a write on one thread is seen by reads on another.
     */
    public static volatile Ringtone sharedRingtone = null;
    public static volatile MediaPlayer sharedPlayer = null;
    public static volatile Vibrator sharedVibrator = null;
    public static volatile Handler sharedHandler = null;
    /**
     * Never null in this class: it starts as "" and is only assigned "" or a non-null call id.
     * onStartCommand relies on this when it calls equals on it.
     */
    public static volatile String currentCallId = "";
    public static volatile long ringingSince = 0L;
    public static volatile BluetoothHeadset bluetoothHeadset = null;

    /**
     * Set only after prepareAsync has been queued without throwing. A null player therefore means
     * no ringtone is set up, and the next start command retries playback even for the same call
     * id.
     */
    public MediaPlayer player;
    public Vibrator vibrator;
    /**
     * Bound to the main looper, so the timeout task runs on the main thread whichever thread posts
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a 32-second delay on each new ring and removed in stopRinging and onDestroy, so
     * a timeout armed for an earlier call does not linger past teardown.
     */
    public final Runnable timeoutTask = new DispatchRunnable(this, 16);

    @Override
    public void onCreate() {
        super.onCreate();
        // Enter the foreground state right away, before any start command arrives.
        showForegroundOrFallback("onCreate", "audio");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {}
        handler.removeCallbacks(timeoutTask);
        currentCallId = "";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored so stopRinging can call stopSelf(startId), which stops the service only if no
        // newer start request has arrived since.
        this.startId = startId;
        // A null intent yields a null action and takes the stop branch. START_NOT_STICKY also
        // keeps the system from recreating the service with a null intent after it is killed.
        final String action = intent != null ? intent.getAction() : null;
        if (!ACTION_START.equals(action)) {
            // STOP or unknown action: tear down.
            stopRinging();
            return START_NOT_STICKY;
        }
        String callId = intent.getStringExtra(EXTRA_CALL_ID);
        if (callId == null) {
            callId = "";
        }
        final String callType = intent.getStringExtra(EXTRA_CALL_TYPE);
        // Runs on every start so the notification title follows the call type; a missing type is
        // shown as an audio call.
        showForegroundOrFallback("onStartCommand", callType != null ? callType : "audio");
        // Only (re)start ringing when nothing is playing or the call changed.
        if (player == null || !currentCallId.equals(callId)) {
            // Frees any player from an earlier call before the new call id is recorded and
            // playback starts.
            releasePlayer();
            currentCallId = callId;
            startPlayback(false);
            try {
                // API 31+ gets the vibrator through VibratorManager, and older releases use the
                // Vibrator service directly. A service of an unexpected type leaves vibrator null,
                // and vibration is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Object vObj = getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    VibratorManager vm = vObj instanceof VibratorManager ? (VibratorManager) vObj : null;
                    vibrator = vm != null ? vm.getDefaultVibrator() : null;
                } else {
                    Object vObj = getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator = vObj instanceof Vibrator ? (Vibrator) vObj : null;
                }
                // Off/on/off timings in milliseconds: no delay, one second of vibration, then one
                // second of pause.
                final long[] pattern = {0, 1000, 1000};
                if (Build.VERSION.SDK_INT >= 26) {
                    if (vibrator != null) vibrator.vibrate(NotificationHelper.createWaveform(pattern));
                } else {
                    // Repeat index 0 restarts the pattern from its first entry, so the one-second
                    // buzz and pause repeat until cancel() is called.
                    if (vibrator != null) vibrator.vibrate(pattern, 0);
                }
            } catch (Throwable ignored) {}
            // Safety timeout — if nobody stops the ringing in 32s, stop it here.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 32_000L);
        }
        return START_NOT_STICKY;
    }

    /**
     * source only labels the log lines. A failure in channel setup or startForeground falls back
     * to notify() with the same id, and a failure there is only logged, so this method does not
     * throw.
     */
    public void showForegroundOrFallback(@NonNull String source, @NonNull String callType) {
        try {
            CallRingerBridge.ensureNotificationChannel(this);
            startForeground(NOTIFICATION_ID, buildNotification(callType));
        } catch (Throwable e) {
            // startForeground can be denied; post the notification with a plain notify() instead.
            Log.w(TAG, "startForeground denied (" + source + "): " + e.getMessage()
                    + "; posting notify() fallback");
            try {
                Object service = getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationManager nm = service instanceof NotificationManager ? (NotificationManager) service : null;
                if (nm != null) {
                    nm.notify(NOTIFICATION_ID, buildNotification(callType));
                }
            } catch (Throwable e2) {
                Log.w(TAG, "notify() fallback also failed (" + source + "): " + e2.getMessage());
            }
        }
    }

    /**
     * Stops the player only if it is playing, then resets and releases it. Exceptions are
     * swallowed and the field is nulled in every case, so calling this twice in a row does nothing
     * the second time.
     */
    public void releasePlayer() {
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.reset();
                player.release();
            }
        } catch (Throwable ignored) {}
        player = null;
    }

    public void startPlayback(boolean defaultFallbackUsed) {
        // Trace: a first call with a user sound type resolves a uri that differs from the default
        // one, so resolvingCustom is true. On failure the retry passes true and uses "default",
        // which gets the default uri itself. resolvingCustom is then false and no further retry
        // happens, so the recursion stops at depth two.
        final String type = defaultFallbackUsed
                ? "default"
                : RingtoneResolver.defaultSoundType(this);
        Uri uri = RingtoneResolver.resolveUri(this, type);
        final Uri defaultUri = RingtoneResolver.resolveUri(this, "default");
        final boolean resolvingCustom = !uri.equals(defaultUri);
        final MediaPlayer p = new MediaPlayer();
        try {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            p.setAudioAttributes(attrs);
            p.setDataSource(this, uri);
            p.setLooping(true);
            // The flag returned here goes to the prepared listener along with this service. The
            // error listener gets the uri and whether it was a custom sound.
            final boolean btPinned = CallRingerBridge.pinRingToBluetooth(this, p);
            p.setOnPreparedListener(new RingPreparedListener(btPinned, this));
            p.setOnErrorListener(new PlaybackErrorListener(uri, resolvingCustom, this));
            // prepareAsync returns before preparation completes, so the player is stored while
            // still preparing. Errors during preparation go to the error listener, not to the
            // catch below.
            p.prepareAsync();
            player = p;
        } catch (Throwable t) {
            Log.w(TAG, "startPlayback failed: " + t.getMessage() + " uri=" + uri);
            // The new player is not in the field yet, so releasePlayer() would not free it.
            p.release();
            // A custom sound failed: fall back once to the default one.
            if (resolvingCustom) {
                // Clears the field, which may still hold an earlier player, before the retry
                // stores a new one.
                releasePlayer();
                startPlayback(true);
            }
        }
    }

    /**
     * Only "video", in any letter case, gives the video title. Any other type, including "audio",
     * gives "Incoming call".
     */
    public Notification buildNotification(@NonNull String callType) {
        final String title = callType.equalsIgnoreCase("video") ? "Incoming video call" : "Incoming call";
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, INCOMING_CALL_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText("Ringing…");
        builder.setSmallIcon(android.R.drawable.sym_call_incoming);
        builder.setOngoing(true);
        // Silent and low priority, so the notification makes no sound of its own; the audible part
        // comes from the player and vibrator started in onStartCommand.
        builder.setSilent(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        return builder.build();
    }

    public void stopRinging() {
        // Removes the timeout first so it cannot fire while the rest of the teardown runs.
        handler.removeCallbacks(timeoutTask);
        releasePlayer();
        CallRingerBridge.releaseRinger(false);
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Throwable ignored) {}
        vibrator = null;
        currentCallId = "";
        try {
            // STOP_FOREGROUND_REMOVE also takes down the foreground notification. The cast and
            // both calls share one try, so a missing notification service does not block stopSelf
            // below.
            stopForeground(STOP_FOREGROUND_REMOVE);
            // A notification posted by the notify() fallback is not a foreground one: cancel it too.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {}
        stopSelf(startId);
    }

    // Latest start id from onStartCommand, passed to stopSelf().
    public int startId;
}
