/*
 * Handles the warning-vibration method channel. "start" cancels any pending stop, starts a
 * repeating pattern on the device vibrator, and either replies with the start time at once or
 * stores the reply until a VibrationStopTask posted to the main-thread handler fires after
 * durationMs. "stop" clears any pending work and cancels the vibrator. "isInCall" checks the audio
 * mode. The vibrator, startedAt, stopTask and pendingResult fields are shared state that
 * startVibration, stopVibration and cancelPending keep in step.
 */
package app.beauty;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import platform.NotificationHelper;

/** Starts and stops a repeating warning vibration pattern. */
@SuppressWarnings("deprecation")
public final class VibrationController implements MethodChannel.MethodCallHandler {

    public final Context context;
    public final Handler handler;
    public Vibrator vibrator;
    public long startedAt;
    public VibrationStopTask stopTask;
    /**
     * Holds the reply of a timed start until its stop task fires or a later call supersedes it.
     */
    public MethodChannel.Result pendingResult;
    public MethodChannel channel;

    public VibrationController(Context context) {
        this.context = context;
        // The handler is bound to the main looper, so stop tasks run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** True when the audio mode is in call, in communication or ringtone. */
    public boolean isInCall() {
        Object svc = context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager am = svc instanceof AudioManager ? (AudioManager) svc : null;
        if (am != null) {
            int mode = am.getMode();
            // MODE_RINGTONE also counts as in call, so an incoming ring reports true.
            return mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION
                    || mode == AudioManager.MODE_RINGTONE;
        }
        return false;
    }

    public long startVibration(long[] pattern) {
        try {
            Vibrator vib = null;
            // From Android 12 the default vibrator comes from VibratorManager. Older versions use
            // the Vibrator service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Object vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                VibratorManager mgr = vm instanceof VibratorManager ? (VibratorManager) vm : null;
                if (mgr != null) vib = mgr.getDefaultVibrator();
            } else {
                Object v = context.getSystemService(Context.VIBRATOR_SERVICE);
                vib = v instanceof Vibrator ? (Vibrator) v : null;
            }
            if (vib == null || !vib.hasVibrator()) {
                Log.w("WarningVibration", "start: no vibrator");
                // 0 signals that nothing is buzzing, and onMethodCall then replies at once.
                return 0;
            }
            // Stops the previous vibration before starting a new one, so two patterns never
            // overlap.
            if (vibrator != null) vibrator.cancel();
            long t = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(NotificationHelper.createWaveform(pattern));
            } else {
                // A repeat index of 0 loops the whole pattern from its first entry until cancel is
                // called.
                vib.vibrate(pattern, 0);
            }
            vibrator = vib;
            startedAt = t;
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < pattern.length; i++) {
                if (i > 0) joined.append(',');
                joined.append(pattern[i]);
            }
            Log.i("WarningVibration",
                    "start: buzzing "
                            + joined
                            + " (repeat) at " + t);
            // Returns the wall-clock start time, which the stop task receives as t.
            return t;
        } catch (Throwable e) {
            Log.w("WarningVibration", "start failed: " + e);
            return 0;
        }
    }

    public boolean stopVibration() {
        Vibrator vib = vibrator;
        // With nothing running, stopping counts as success.
        if (vib == null) return true;
        // The fields are cleared before cancel, so state is reset even if cancel throws.
        vibrator = null;
        startedAt = 0;
        try {
            vib.cancel();
            Log.i("WarningVibration", "stop");
            return true;
        } catch (Throwable e) {
            Log.w("WarningVibration", "stop failed: " + e);
            return false;
        }
    }

    public void cancelPending() {
        if (stopTask != null) {
            handler.removeCallbacks(stopTask);
        }
        stopTask = null;
        if (pendingResult != null) {
            // A superseded timed start gets 0 as its reply, so every result is answered exactly
            // once.
            pendingResult.success(0L);
        }
        pendingResult = null;
    }

    /**
     * start {pattern, durationMs}: answers the start time (0 when nothing buzzes) at once, or, with
     * a duration, once VibrationStopTask stops it; stop; isInCall.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "start": {
                List<?> values = call.argument("pattern");
                // A missing pattern gives an empty array, so t stays 0 and the reply is immediate.
                long[] pattern = new long[values != null ? values.size() : 0];
                for (int i = 0; i < pattern.length; i++) pattern[i] = ((Number) values.get(i)).longValue();
                Number duration = call.argument("durationMs");
                cancelPending();
                long t = pattern.length > 0 ? startVibration(pattern) : 0;
                // Example: pattern [0,500,300] with durationMs 3000 buzzes and replies only after
                // 3000 ms. With durationMs missing or ≤ 0, it replies with t at once and keeps
                // buzzing.
                if (t == 0 || duration == null || duration.longValue() <= 0) {
                    result.success(t);
                    return;
                }
                pendingResult = result;
                stopTask = new VibrationStopTask(this, t);
                // The pending result is answered later, either by the stop task or by the next
                // cancelPending.
                handler.postDelayed(stopTask, duration.longValue());
                return;
            }
            case "stop":
                cancelPending();
                result.success(stopVibration());
                return;
            case "isInCall":
                result.success(isInCall());
                return;
            default:
                result.notImplemented();
        }
    }
}
